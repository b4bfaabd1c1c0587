/*
 * Preference fragment for export settings: onCreate inflates the export XML, then builds an
 * ExportPreference on this fragment and registers it through setPreferenceBase.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.export_preference);
		ExportPreference exportPreference = new ExportPreference(this);
		setPreferenceBase(exportPreference);
	}
}
