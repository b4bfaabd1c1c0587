/*
 * Hosts the predefined-texts screens in a fragment. It adds the preferences XML first and only
 * then builds PredefinedTextsPreference, whose constructor looks those screens up by key.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PredefinedTextsPreferenceFragment extends PreferenceFragmentBase
{	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_predefined_texts);
		setPreferenceBase(new PredefinedTextsPreference(this));
	}
}
