/*
 * Holds the ids of the preference screen XML files. Two pairs are aliases for the same file:
 * ABOUT_PREFERENCES with aboutPreferences, and localDatabasePreferences with localDbPreferences.
 */
package app.cursorlist;

import com.service.meetingschedule.R;

/** Preference screens of the shared settings. */
public abstract class XmlResources {
    public static final int ABOUT_PREFERENCES = R.xml.pref_about;
    public static final int aboutPreferences = R.xml.pref_about;
    public static final int languagePreferences = R.xml.pref_language;
    public static final int localDatabasePreferences = R.xml.pref_local_database;
    public static final int localDbPreferences = R.xml.pref_local_database;
    public static final int onlineDatabasePreferences = R.xml.pref_online_database;
    public static final int securityPreferences = R.xml.pref_security;
}
