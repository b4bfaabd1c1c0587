/*
 * Loads the pref_localcongregation preference XML in onCreate, then creates a
 * LocalCongregationPreference for this fragment and registers it through setPreferenceBase.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LocalCongregationPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_localcongregation);
		setPreferenceBase(new LocalCongregationPreference(this));
	}	
}
