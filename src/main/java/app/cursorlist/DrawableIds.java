package app.cursorlist;

/**
 * Resource ids for drawables; values must match the generated resource table.
 */
public abstract class DrawableIds {
  public static final int drawableA;
  public static final int drawableB;
  public static final int drawableC;

  static {
    drawableA = 2131689474;
    drawableB = 2131689478;
    drawableC = 2131689479;
  }
}
