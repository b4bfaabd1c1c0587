/*
 * Groups int constants: three fixed values set once in the static initializer, and three plural
 * resource ids read from the generated R class.
 */
package app.cursorlist;

import com.service.meetingschedule.R;

public abstract class DrawableIds {
  public static final int drawableA;
  public static final int drawableB;
  public static final int drawableC;

  static {
    drawableA = 2131689474;
    drawableB = 2131689478;
    drawableC = 2131689479;
  }

  public static final int deletedFilesPlural = R.plurals.deletedFiles;
  public static final int rowsImported = R.plurals.rowsImported;
  public static final int rowsFailed = R.plurals.rowsFailed;
}
