package app.cursorlist;

/**
 * Resource ids for styles; each value must match the generated resource table.
 */
public abstract class StyleIds {
  public static final int styleA;
  public static final int styleB;

  static {
    styleA = 2131558403;
    styleB = 2131558404;
  }
}
