/*
 * Holds three fixed int constants; SearchToolbarActivity passes themeB to setTheme for selection.
 */
package app.cursorlist;

public abstract class ThemeIds {
  public static final int themeA;
  public static final int themeB;
  public static final int themeC;

  static {
    themeA = 2131820705;
    themeB = 2131820901;
    themeC = 2131820938;
  }
}
