/*
 * Preference fragment for congregation tasks: onCreate inflates the tasks XML, then builds the
 * CongregationTasksPreference that drives it.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CongregationTasksPreferenceFragment extends PreferenceFragmentBase {
	private CongregationTasksPreference congregationTasksPreference;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come first, because the CongregationTasksPreference constructor looks up its
		// preferences at once.
		addPreferencesFromResource(R.xml.congregation_tasks);
		congregationTasksPreference = new CongregationTasksPreference(this);
		setPreferenceBase(congregationTasksPreference);
	}
}
