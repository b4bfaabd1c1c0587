/*
 * Groups two fixed int constants set in a static initializer and one menu resource id.
 */
package app.cursorlist;

import com.service.meetingschedule.R;

public abstract class StyleIds {
  public static final int styleA;
  public static final int styleB;

  static {
    styleA = 2131558403;
    styleB = 2131558404;
  }

  public static final int menuSearchOptions = R.menu.menu_search_options;
}
