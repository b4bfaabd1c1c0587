/*
 * Holds the app's boolean resource ids under the names the shared code uses; each value is read at
 * run time with getBoolean.
 */
package app.cursorlist;

import com.service.meetingschedule.R;

/** Configuration flags. */
public abstract class BoolRes {
    public static final int CATEGORY_SETUP = R.bool.categorySetup;
    public static final int PRIVACY_TITLE_OVERRIDE = R.bool.privacyTitleOverride;
    public static final int bool_config_backup_default = R.bool.bool_config_backup_default;
    public static final int bool_lastname_first = R.bool.bool_lastname_first;
    public static final int dateFormatEnabled = R.bool.dateFormatEnabled;
}
