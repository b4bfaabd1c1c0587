/*
 * Shows the security settings in a fragment: it adds the security preference XML, then builds
 * SecurityPreference over it and registers that with the base class. The XML must be added first,
 * because the SecurityPreference constructor looks the preferences up at once.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import app.cursorlist.XmlResources;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SecurityPreferenceFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlResources.securityPreferences);
        SecurityPreference securityPreference = new SecurityPreference(this);
        setPreferenceBase(securityPreference);
    }

}
