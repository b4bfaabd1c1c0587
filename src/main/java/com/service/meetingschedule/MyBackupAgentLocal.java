/*
 * Backs up fifteen named shared-preference files through one helper. After a restore, it
 * re-schedules the notification reminder and clears the export destinations from the default
 * preferences.
 */
package com.service.meetingschedule;

import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.cursorlist.SettingsBackupAgent;
import app.share.FileUtils;

import com.service.meetingschedule.preferences.GeneralPreference;

public class MyBackupAgentLocal extends SettingsBackupAgent {
	
	public MyBackupAgentLocal() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Registers the fifteen files together under the single helper key "prefLocal".
		addHelper("prefLocal", new SharedPreferencesBackupHelper(this,
				"meeting", "publictalk", "publictalks",
				"publictalksAssign", "schedule", "speaker", "SpeakersList", "Chairman",
				"Speakers", "Symposium", "Visiting", "specialEvents",
				"student", "students", "studentsS89"));
	}
	
	@Override
	public void onRestoreFinished() {
		super.onRestoreFinished();

		// The reminder is scheduled again from the restored settings before the export keys are
		// cleaned up.
		GeneralPreference.scheduleNotificationReminder(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Handles S89x1, S89x4 and S99 the same way. If a Uri was stored, both the setting and its
		// Uri are removed. If not, both the setting and its File path are removed on scoped
		// storage only. For example, with prefExportS89x1Uri present, prefExportS89x1File is left
		// untouched.
		if (prefs.contains("prefExportS89x1Uri")) {
			editor.remove("prefExportS89x1");
			editor.remove("prefExportS89x1Uri");
		} else if (FileUtils.isScopedStorage()) {
			editor.remove("prefExportS89x1");
			editor.remove("prefExportS89x1File");
		}
		if (prefs.contains("prefExportS89x4Uri")) {
			editor.remove("prefExportS89x4");
			editor.remove("prefExportS89x4Uri");
		} else if (FileUtils.isScopedStorage()) {
			editor.remove("prefExportS89x4");
			editor.remove("prefExportS89x4File");
		}
		// These folder Uris are removed unconditionally.
		editor.remove("prefExportS89FolderUri");
		editor.remove("prefExportS89ExcelFolderUri");
		if (prefs.contains("prefExportS99Uri")) {
			editor.remove("prefExportS99");
			editor.remove("prefExportS99Uri");
		} else if (FileUtils.isScopedStorage()) {
			editor.remove("prefExportS99");
			editor.remove("prefExportS99File");
		}
		editor.remove("prefExportS99FolderUri");
		editor.remove("prefOutlinesUri");
		// apply writes the removals asynchronously and does not report failure.
		editor.apply();
	}
}
