/*
 * Holds the app's colour resource ids for the shared widgets; each is resolved at run time, for
 * instance through AppUtils.getColorCompat.
 */
package app.cursorlist;

import com.service.meetingschedule.R;

/** Colours of the shared widgets. */
public abstract class ColorRes {
    public static final int errorColor = R.color.errorColor;
    public static final int hintColor = R.color.hintColor;
    public static final int hintDisabled = R.color.hintDisabled;
    public static final int hintEnabled = R.color.hintEnabled;
    public static final int itemChecked = R.color.itemChecked;
    public static final int menu_divider = R.color.menu_divider;
    public static final int pageDivider = R.color.pageDivider;
    public static final int successColor = R.color.successColor;
    public static final int tabStripBackground = R.color.tabStripBackground;
    public static final int tabStripText = R.color.tabStripText;
    /**
     * These two Java names differ from their resource names, text_disabled and text_normal.
     */
    public static final int textDisabled = R.color.text_disabled;
    public static final int textEnabled = R.color.text_normal;
}
