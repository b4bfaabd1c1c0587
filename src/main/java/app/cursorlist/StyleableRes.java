/*
 * Holds styleable arrays and attribute indexes: each int[] goes to obtainStyledAttributes, and
 * each int is an index into the TypedArray it returns.
 */
package app.cursorlist;

import com.service.meetingschedule.R;

/** Custom attributes of EditTextAutoComplete, EditTextDate and ViewCaption. */
public abstract class StyleableRes {
    public static final int[] EditTextAuto = R.styleable.EditTextAuto;
    public static final int EditTextAuto_android_enabled = R.styleable.EditTextAuto_android_enabled;
    public static final int EditTextAuto_android_inputType = R.styleable.EditTextAuto_android_inputType;
    public static final int EditTextAuto_hintText = R.styleable.EditTextAuto_hintText;
    public static final int[] VIEW_CAPTION = R.styleable.ViewCaption;
    /**
     * This index refers to the noMargin attribute of ViewCaption.
     */
    public static final int VIEW_CAPTION_FLAG = R.styleable.ViewCaption_noMargin;
    public static final int VIEW_CAPTION_TITLE = R.styleable.ViewCaption_captionTitle;
}
