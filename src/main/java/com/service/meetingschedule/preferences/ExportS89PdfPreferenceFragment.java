/*
 * A preference fragment that loads the PDF export settings layout and attaches an
 * ExportS89PdfPreference to it.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(11)
public class ExportS89PdfPreferenceFragment extends PreferenceFragmentBase {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_export_s89_pdf);
        // Created after the XML is loaded, because its constructor looks up entries by key.
        setPreferenceBase(new ExportS89PdfPreference(this)); 
    }
}
