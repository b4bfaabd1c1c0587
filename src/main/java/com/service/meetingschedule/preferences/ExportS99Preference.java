/*
 * Sets up a settings screen for one PDF page size. The size entry uses the base class's size click
 * listener, and its summary is set at load. A confirmed reset writes the default size, notifies
 * the backup manager and refreshes the summary.
 */
package com.service.meetingschedule.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;
import com.service.meetingschedule.R;
import com.service.pdf.DialogPreferenceBase;

public class ExportS99Preference extends DialogPreferenceBase {
	
	/**
	 * Used for the lookup, the summary and the reset, so it must match the key in the loaded XML.
	 */
	public static final String	KEY_prefExportS99ConfSizeReports			= "prefExportS99ConfSizeReports";
	
	@SuppressWarnings("deprecation")
	public ExportS99Preference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}
	
	public ExportS99Preference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}
	
	private void LoadPreferences() {
		Preference.OnPreferenceClickListener sizeClickListener = getSizeClickListener();
		
		((PreferenceScreen)findPreference(KEY_prefExportS99ConfSizeReports)).setOnPreferenceClickListener(sizeClickListener);
		setSummarySize();
		
		((PreferenceScreen)findPreference("prefExportS99Reset")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				new AlertDialog.Builder(mContext).setIcon(AppUtils.getSecondaryIcon(mContext)).setTitle(R.string.pdf_reset_to_defaults).setMessage(R.string.pdf_reset_to_defaults_message)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor e = sp.edit(); 
						
						e.putString(KEY_prefExportS99ConfSizeReports, mContext.getString(R.string.default_PdfSizeS99Reports));
						// apply updates the in-memory value at once, so the summary refreshed
						// below shows the default.
						e.apply();
						
						backupManagerDataChanged();
						setSummarySize();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
				
				// Returning true reports the click as handled; cancel only closes the dialog.
				return true;
			}
			
		});
	}
	
	private void setSummarySize() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// The summary's default is the same resource that the reset writes.
		setSummarySize(sp, KEY_prefExportS99ConfSizeReports, R.string.default_PdfSizeS99Reports);
	}
}
