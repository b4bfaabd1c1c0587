/*
 * Builds the top-level settings screen as a fragment: it creates an empty PreferenceScreen and has
 * PreferenceBase.buildPreferenceScreen fill it, passing MainPreferencesBase as the activity class.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceScreen;

// -------------------------------------------------------------------------

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPreferencesBaseFragment extends PreferenceFragmentBase 
{
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    
		Activity activity = getActivity();
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(activity);		

	    setPreferenceScreen(PreferenceBase.buildPreferenceScreen(root, activity, MainPreferencesBase.class));
	}
}
