/*
 * Preference fragment that inflates the language preference XML first and then builds a
 * LanguagePreference on it, so the preferences exist before LoadPreferences looks them up.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import app.cursorlist.XmlResources;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LanguagePreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlResources.languagePreferences);
        
		LanguagePreference lp = new LanguagePreference(this);
		setPreferenceBase(lp);
	}
}
