/*
 * Hosts the local database backup preferences in a fragment: it inflates the preference XML, then
 * attaches a LocalBDPreference that wires up its entries.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import app.cursorlist.XmlResources;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LocalBDPreferenceFragment extends PreferenceFragmentBase
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(XmlResources.localDbPreferences);
	    setPreferenceBase(new LocalBDPreference(this));
	}
}
