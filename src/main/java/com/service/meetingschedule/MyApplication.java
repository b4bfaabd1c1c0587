/*
 * Configures the meeting-schedule app on top of SecurityApplication by supplying its settings
 * pages, its database and a set of fixed strings and resource ids. Ten string entry keys tie the
 * settings code together: the bind methods put six of them on a preference screen, and
 * createPreference, createFragment and encryptValue each turn any of the ten into an inflated
 * page, a new fragment or a fragment class name. An unknown key makes each of those three lookups
 * return null. loadEntries and collectEntries build header lists for the same import/export and
 * general groupings that the bind methods use.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.cursorlist.SecurityApplication;
import app.db.DatabaseAdapter;
import setup.SetupWizard;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.preferences.CongregationTasksPreference;
import com.service.meetingschedule.preferences.CongregationTasksPreferenceFragment;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.ExportPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS140ExcelPreference;
import com.service.meetingschedule.preferences.ExportS140ExcelPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS89ExcelPreference;
import com.service.meetingschedule.preferences.ExportS89ExcelPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS89PdfPreference;
import com.service.meetingschedule.preferences.ExportS89PdfPreferenceFragment;
import com.service.meetingschedule.preferences.ExportS99Preference;
import com.service.meetingschedule.preferences.ExportS99PreferenceFragment;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.GeneralPreferenceFragment;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.ImportPreferenceFragment;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreferenceFragment;
import com.service.meetingschedule.preferences.PredefinedTextsPreference;
import com.service.meetingschedule.preferences.PredefinedTextsPreferenceFragment;

import java.lang.reflect.Field;
import java.util.List;

public class MyApplication extends SecurityApplication {
	
	/**
	 * The super call has to come first, because the application has no base context until it
	 * returns, and SetupWizard.install receives the application itself.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		SetupWizard.install(this);
	}

	/**
	 * Adds the import and export entries, in that order, to the given screen. Each entry carries
	 * the key that createPreference or createFragment resolves later.
	 */
	@Override
	public void bindAuthPreference(PreferenceScreen prefScreen, Activity activity,
	                               Class fragment, Preference.OnPreferenceClickListener listener) {
		prefScreen.addPreference(PreferenceBase.getPreference(R.string.title_pref_import,
				"PREFS_IMPORT", activity, fragment, listener));
        prefScreen.addPreference(PreferenceBase.getPreference(R.string.title_pref_export,
		        "PREFS_EXPORT", activity, fragment, listener));
	}

	/**
	 * Adds the four general settings entries in display order. These keys match the first branch
	 * group of createPreference and createFragment.
	 */
	@Override
	public void bindResetPreference(PreferenceScreen prefScreen, Activity activity,
	                                Class fragment, Preference.OnPreferenceClickListener listener) {
		prefScreen.addPreference(PreferenceBase.getPreference(R.string.title_pref_general,
				"PREFS_GENERAL", activity, fragment, listener));
        prefScreen.addPreference(PreferenceBase.getPreference(R.string.title_pref_local_schedule,
                "PREFS_LOCALCONGREGATION", activity, fragment, listener));
        prefScreen.addPreference(PreferenceBase.getPreference(R.string.title_pref_congregation_tasks,
                "PREFS_CONGREGATION_TASKS", activity, fragment, listener));
        prefScreen.addPreference(PreferenceBase.getPreference(R.string.title_pref_predefined_texts,
                "PREFS_PREDEFINED_TEXTS", activity, fragment, listener));
	}

	@Override
	public String getPreferenceKey() {
		return "bks";
	}
	
	/**
	 * Builds a new database object on every call and sets its default ordering before handing it
	 * back, so callers never see it unordered.
	 */
	@Override
	public DatabaseAdapter openDatabase(Context context, boolean writeable) {
		MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, writeable);
		db.setDefaultOrder();
		return db;
	}
	
	@Override
	public String getSaltKey() {
		return "dataMeeting";
	}

	/**
	 * For a known key, inflates that page's XML into the activity and then returns the matching
	 * preference wrapper. An unknown key inflates nothing and returns null. A null entry throws
	 * NullPointerException at the first equals call.
	 */
	@Override
	public PreferenceBase createPreference(PreferenceActivity activity, String entry) {
		if (entry.equals("PREFS_GENERAL")) {
			activity.addPreferencesFromResource(R.xml.preferences2);
			return new GeneralPreference(activity);
		} else if (entry.equals("PREFS_LOCALCONGREGATION")) {
            activity.addPreferencesFromResource(R.xml.preferences3);
            return new LocalCongregationPreference(activity);
        } else if (entry.equals("PREFS_CONGREGATION_TASKS")) {
            activity.addPreferencesFromResource(R.xml.preferences_tasks);
            return new CongregationTasksPreference(activity);
        } else if (entry.equals("PREFS_PREDEFINED_TEXTS")) {
            activity.addPreferencesFromResource(R.xml.preferences4);
            return new PredefinedTextsPreference(activity);
        }
		// This chain is reached only when none of the four general keys matched, because every
		// earlier branch returns.
		if (entry.equals("PREFS_IMPORT")) {
            activity.addPreferencesFromResource(R.xml.preferences_import);
            return new ImportPreference(activity);
        } else if (entry.equals("PREFS_EXPORT")) {
            activity.addPreferencesFromResource(R.xml.preferences_export);
            return new ExportPreference(activity);
        } else if (entry.equals("PREFS_EXPORT_S89_PDF")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s89_pdf);
            return new ExportS89PdfPreference(activity);
        } else if (entry.equals("PREFS_EXPORT_S89_EXCEL")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s89_excel);
            return new ExportS89ExcelPreference(activity);
        } else if (entry.equals("PREFS_EXPORT_S99")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s99);
            return new ExportS99Preference(activity);
        } else if (entry.equals("PREFS_EXPORT_S140_EXCEL")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s140_excel);
            return new ExportS140ExcelPreference(activity);
        }
        return null;
	}

	/**
	 * Mirrors createPreference key for key but inflates no XML. It creates a fresh fragment on
	 * each call.
	 */
	@Override
	public PreferenceFragmentBase createFragment(String entry) {
		if (entry.equals("PREFS_GENERAL")) {
			return new GeneralPreferenceFragment();
		} else if (entry.equals("PREFS_LOCALCONGREGATION")) {
            return new LocalCongregationPreferenceFragment();
        } else if (entry.equals("PREFS_CONGREGATION_TASKS")) {
            return new CongregationTasksPreferenceFragment();
        } else if (entry.equals("PREFS_PREDEFINED_TEXTS")) {
            return new PredefinedTextsPreferenceFragment();
        }
        if (entry.equals("PREFS_IMPORT")) {
            return new ImportPreferenceFragment();
        } else if (entry.equals("PREFS_EXPORT")) {
            return new ExportPreferenceFragment();
        } else if (entry.equals("PREFS_EXPORT_S89_PDF")) {
            return new ExportS89PdfPreferenceFragment();
        } else if (entry.equals("PREFS_EXPORT_S89_EXCEL")) {
            return new ExportS89ExcelPreferenceFragment();
        } else if (entry.equals("PREFS_EXPORT_S99")) {
            return new ExportS99PreferenceFragment();
        } else if (entry.equals("PREFS_EXPORT_S140_EXCEL")) {
            return new ExportS140ExcelPreferenceFragment();
        }
        return null;
	}

	/**
	 * Maps a key to its fragment's fully qualified class name and returns null for other keys. For
	 * example, "PREFS_IMPORT" yields ImportPreferenceFragment.class.getName(), the same string
	 * loadEntries stores in a header's fragment field.
	 */
	@Override
	public String encryptValue(String entry) {
		Class<?> cls;
		if (entry.equals("PREFS_GENERAL")) {
            cls = GeneralPreferenceFragment.class;
		} else if (entry.equals("PREFS_LOCALCONGREGATION")) {
            cls = LocalCongregationPreferenceFragment.class;
        } else if (entry.equals("PREFS_CONGREGATION_TASKS")) {
            cls = CongregationTasksPreferenceFragment.class;
        } else if (entry.equals("PREFS_PREDEFINED_TEXTS")) {
            cls = PredefinedTextsPreferenceFragment.class;
        } else if (entry.equals("PREFS_IMPORT")) {
            cls = ImportPreferenceFragment.class;
        } else if (entry.equals("PREFS_EXPORT")) {
            cls = ExportPreferenceFragment.class;
        } else if (entry.equals("PREFS_EXPORT_S89_PDF")) {
            cls = ExportS89PdfPreferenceFragment.class;
        } else if (entry.equals("PREFS_EXPORT_S89_EXCEL")) {
            cls = ExportS89ExcelPreferenceFragment.class;
        } else if (entry.equals("PREFS_EXPORT_S99")) {
            cls = ExportS99PreferenceFragment.class;
        } else if (entry.equals("PREFS_EXPORT_S140_EXCEL")) {
            cls = ExportS140ExcelPreferenceFragment.class;
        } else {
			return null;
		}
		return cls.getName();
	}
	
	@Override
	public String getDatabasePath(Context context) {
		return "http://app.example/meetings/privacy-policy";
	}
	
	/**
	 * This and the next three getters return R.integer resource identifiers, not the integer
	 * values those resources hold.
	 */
	@Override
	public int getMinPinLength() {
		return R.integer.min_pin_length;
	}
	
	@Override
	public int getMaxPinLength() {
		return R.integer.max_pin_length;
	}
	
	@Override
	public int getDefaultTimeout() {
		return R.integer.timeout_default;
	}
	
	@Override
	public int getRetryLimit() {
		return R.integer.retry_limit;
	}
	
	/**
	 * Uses reflection to list the public static fields of R.string, one for each string resource
	 * id in this module.
	 */
	@Override
	public Field[] getResourceFields() {
		return R.string.class.getFields();
	}
	
	@Override
	public String getBackupFileName() {
		return "invitations_talks";
	}

	@Override
	public boolean isSecurityEnabled(Context context) {
		// When the reminder is off, the result is false. FLAG_NO_CREATE makes the lookup return
		// null instead of creating an intent, so this check registers nothing.
		if (GeneralPreference.isPublictalkReminderEnabled(context)) {
			// true when the reminder is enabled but no alarm is registered yet
			return AlarmReceiver.getNotifyIntentWithCode(context, PendingIntent.FLAG_NO_CREATE) == null;
		}
		return false;
	}

	/**
	 * Appends an import header and then an export header. The raw List must accept
	 * PreferenceActivity.Header objects.
	 */
	@Override
	public void loadEntries(List target, Context context) {
		PreferenceActivity.Header header = new PreferenceActivity.Header();
		header.fragment = ImportPreferenceFragment.class.getName();
		header.titleRes = R.string.title_pref_import;
		target.add(header);

		header = new PreferenceActivity.Header();
		header.fragment = ExportPreferenceFragment.class.getName();
		header.titleRes = R.string.title_pref_export;
		target.add(header);
	}

	/**
	 * Appends the general, local schedule, congregation tasks and predefined texts headers in that
	 * order. This matches the order used by bindResetPreference.
	 */
	@Override
	public void collectEntries(List target) {
		PreferenceActivity.Header header = new PreferenceActivity.Header();
		header.fragment = GeneralPreferenceFragment.class.getName();
		header.titleRes = R.string.title_pref_general;
		target.add(header);

		header = new PreferenceActivity.Header();
		header.fragment = LocalCongregationPreferenceFragment.class.getName();
		header.titleRes = R.string.title_pref_local_schedule;
		target.add(header);

		header = new PreferenceActivity.Header();
		header.fragment = CongregationTasksPreferenceFragment.class.getName();
		header.titleRes = R.string.title_pref_congregation_tasks;
		target.add(header);

		header = new PreferenceActivity.Header();
		header.fragment = PredefinedTextsPreferenceFragment.class.getName();
		header.titleRes = R.string.title_pref_predefined_texts;
		target.add(header);
	}
}
