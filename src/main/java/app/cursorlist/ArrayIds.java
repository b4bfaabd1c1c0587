package app.cursorlist;

import com.service.meetingschedule.R;

/** Arrays of the language and security settings. */
public abstract class ArrayIds {
    /**
     * Aliases of the app's generated R ids; never store them, since they can differ between
     * builds.
     */
    public static final int languageCodes = R.array.languageCodes;
    public static final int languageNames = R.array.languageNames;
    public static final int securityTimeoutValues = R.array.securityTimeoutValues;
}
