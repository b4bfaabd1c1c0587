/*
 * Holds the layout ids that the shared list, drawer, file and input widgets inflate. Several names
 * drop the resource's prefix, for example header for group_list_header, so find the layout by the
 * right-hand side.
 */
package app.cursorlist;

import com.service.meetingschedule.R;

/** Layouts of the shared list, drawer, file and input widgets. */
public abstract class LayoutRes {
    public static final int VIEW_CAPTION = R.layout.view_caption;
    public static final int activityAuthentication = R.layout.activity_authentication;
    /**
     * The group_list_* layouts are the row kinds of the group list: app header, disabled item,
     * header, item, plain item, separator and titled item.
     */
    public static final int appHeader = R.layout.group_list_app_header;
    public static final int bottom_menu = R.layout.bottom_menu;
    public static final int bottom_menu_item = R.layout.bottom_menu_item;
    public static final int disabledItem = R.layout.group_list_disabled_item;
    public static final int drawerList = R.layout.navigation_drawer_list;
    public static final int editTextAutoComplete = R.layout.edit_text_auto_complete;
    public static final int editTextDate = R.layout.edit_text_date;
    public static final int fileGridCell = R.layout.file_grid_cell;
    public static final int fileListRow = R.layout.file_list_row;
    public static final int fragmentFileList = R.layout.fragment_file_list;
    public static final int header = R.layout.group_list_header;
    public static final int item = R.layout.group_list_item;
    public static final int listFooter = R.layout.file_list_footer;
    public static final int plainItem = R.layout.group_list_plain_item;
    public static final int separator = R.layout.group_list_separator;
    public static final int spinnerItem = R.layout.toolbar_spinner_item;
    public static final int spinnerView = R.layout.toolbar_spinner_view;
    public static final int titledItem = R.layout.group_list_titled_item;
    /**
     * This layout comes from the platform, not from the app's own resources.
     */
    public static final int twoLineListItem = android.R.layout.two_line_list_item;
}
