/*
 * Hosts the About settings in a fragment. It loads the About preference XML first, then builds
 * AboutPreference, so that the key lookups find the loaded entries.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import app.cursorlist.XmlResources;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AboutPreferenceFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(XmlResources.ABOUT_PREFERENCES);
        setPreferenceBase(new AboutPreference(this));
    }
}
