/*
 * A preference fragment that loads its PDF export settings layout and attaches an
 * ExportS99Preference to it.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(11)
public class ExportS99PreferenceFragment extends PreferenceFragmentBase {

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_export_s99);
        // Created only after the XML is loaded, since its constructor finds the size and reset
        // entries by key.
        setPreferenceBase(new ExportS99Preference(this));
    }
}
