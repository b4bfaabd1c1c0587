/*
 * Shows the online database settings as a fragment. It inflates the XML first because
 * OnlineBDPreference looks up those preferences in its constructor, then registers the helper with
 * setPreferenceBase.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import app.cursorlist.XmlResources;

// -------------------------------------------------------------------------

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OnlineBDPreferenceFragment extends PreferenceFragmentBase 
{
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    
		addPreferencesFromResource(XmlResources.onlineDatabasePreferences);
		
		setPreferenceBase(new OnlineBDPreference(this));
	}
}
