/*
 * Hosts the S-89 Excel cell map settings screen: onCreate first builds the preferences from their
 * XML resource, then hands this fragment to ExportS89ExcelPreference, which works on that screen.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

/**
 * Fragment host for the S-89 Excel cell map settings screen.
 */
@TargetApi(11)
public class ExportS89ExcelPreferenceFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_export_s89_excel);
        setPreferenceBase(new ExportS89ExcelPreference(this));
    }
}
