/*
 * Holds the view ids that the shared widgets look up with findViewById, under the names the shared
 * code uses. Most fields match their resource names, but a few don't. Check the right-hand side
 * before renaming a view id in a layout.
 */
package app.cursorlist;

import com.service.meetingschedule.R;

/** View ids looked up by the shared widgets. */
public abstract class IdRes {
    /**
     * TITLE refers to captionTitle, not to titleText further down.
     */
    public static final int TITLE = R.id.captionTitle;
    public static final int appName = R.id.appName;
    public static final int backButton = R.id.backButton;
    public static final int btnDate = R.id.btnDate;
    public static final int btnSearch = R.id.btnSearch;
    public static final int disabledIcon = R.id.disabledIcon;
    public static final int fileDate = R.id.fileDate;
    public static final int fileGrid = R.id.fileGrid;
    public static final int fileIcon = R.id.fileIcon;
    public static final int fileName = R.id.fileName;
    public static final int fileSize = R.id.fileSize;
    public static final int fingerprintIcon = R.id.fingerprintIcon;
    public static final int fingerprintText = R.id.fingerprintText;
    public static final int footerCount = R.id.footerCount;
    public static final int iconImage = R.id.iconImage;
    public static final int image = R.id.image;
    public static final int imgCheck = R.id.imgCheck;
    public static final int menu_background = R.id.menu_background;
    public static final int menu_item_icon = R.id.menu_item_icon;
    public static final int menu_item_text = R.id.menu_item_text;
    public static final int menu_items = R.id.menu_items;
    public static final int mnuClear = R.id.mnuClear;
    public static final int mnuSelect = R.id.mnuSelect;
    public static final int mnuSelectOther = R.id.mnuSelectOther;
    /**
     * nextButton maps to next_button; the other ids keep their camel-case resource names.
     */
    public static final int nextButton = R.id.next_button;
    /**
     * pinDot1 to pinDot4 are the four dots of the PIN entry, in that order.
     */
    public static final int pinDot1 = R.id.pinDot1;
    public static final int pinDot2 = R.id.pinDot2;
    public static final int pinDot3 = R.id.pinDot3;
    public static final int pinDot4 = R.id.pinDot4;
    public static final int spinnerSubtitle = R.id.spinnerSubtitle;
    public static final int spinnerTitle = R.id.spinnerTitle;
    public static final int tabStrip = R.id.tabStrip;
    public static final int titleText = R.id.titleText;
    /**
     * toolbar maps to the resource named toolbarId.
     */
    public static final int toolbar = R.id.toolbarId;
    public static final int txtAutoComplete = R.id.txtAutoComplete;
    /**
     * txtDate maps to txtDateText, not to a resource named txtDate.
     */
    public static final int txtDate = R.id.txtDateText;
}
