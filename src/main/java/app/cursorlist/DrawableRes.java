/*
 * Holds the app's drawable resource ids for the shared widgets, the file list and the PIN screen.
 * Several names differ from their resource files, for example datIcon for ic_file_dat, so search
 * by the right-hand side when renaming a drawable.
 */
package app.cursorlist;

import com.service.meetingschedule.R;

/** Icons of the shared widgets, file list and PIN screen. */
public abstract class DrawableRes {
    public static final int contactPlaceholder = R.drawable.contact_placeholder;
    public static final int datIcon = R.drawable.ic_file_dat;
    public static final int excelIcon = R.drawable.ic_excel;
    public static final int exportIcon = R.drawable.ic_export;
    public static final int fileIcon = R.drawable.ic_file;
    /**
     * These three drawables are the fingerprint states: error, idle and success.
     */
    public static final int fingerprintError = R.drawable.ic_fingerprint_error;
    public static final int fingerprintIdle = R.drawable.ic_fingerprint;
    public static final int fingerprintSuccess = R.drawable.ic_fingerprint_success;
    public static final int folderIcon = R.drawable.ic_folder;
    public static final int icMoreOptions = R.drawable.ic_more_options;
    public static final int icSelect = R.drawable.ic_select;
    public static final int ic_share = R.drawable.ic_share_black_24dp;
    public static final int imageIcon = R.drawable.ic_file_image;
    public static final int kmlIcon = R.drawable.ic_file_kml;
    public static final int moreIcon = R.drawable.ic_more;
    public static final int pdfIcon = R.drawable.ic_file_pdf;
    public static final int pinDotEmpty = R.drawable.pin_dot_empty;
    public static final int pinDotFilled = R.drawable.pin_dot_filled;
    public static final int upIcon = R.drawable.ic_folder_up;
}
