/*
 * Sets up a settings screen for two PDF page sizes. Both size entries share the base class's size
 * click listener, and their summaries are filled at load. A reset entry asks for confirmation,
 * then writes the default sizes back, notifies the backup manager and refreshes the summaries.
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

public class ExportS89PdfPreference extends DialogPreferenceBase {
	
	/**
	 * Both keys are used for the lookup, the summaries and the reset, so they must match the keys
	 * in the loaded XML.
	 */
	public static final String	KEY_prefExportS89ConfSizeReports			= "prefExportS89ConfSizeReports";
	public static final String	KEY_prefExportS89ConfSizeOther				= "prefExportS89ConfSizeOther";
	
	@SuppressWarnings("deprecation")
	public ExportS89PdfPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public ExportS89PdfPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	private void LoadPreferences() {
		Preference.OnPreferenceClickListener sizeClickListener = getSizeClickListener();
		
		((PreferenceScreen)findPreference(KEY_prefExportS89ConfSizeReports)).setOnPreferenceClickListener(sizeClickListener);
		((PreferenceScreen)findPreference(KEY_prefExportS89ConfSizeOther)).setOnPreferenceClickListener(sizeClickListener);
		setSummarySize();
        
		((PreferenceScreen)findPreference("prefExportS89Reset")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				new AlertDialog.Builder(mContext).setIcon(AppUtils.getSecondaryIcon(mContext)).setTitle(R.string.pdf_reset_to_defaults).setMessage(R.string.pdf_reset_to_defaults_message)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor e = sp.edit(); 
						
						e.putString(KEY_prefExportS89ConfSizeReports, mContext.getString(R.string.default_PdfSize_A4));
						e.putString(KEY_prefExportS89ConfSizeOther, mContext.getString(R.string.default_PdfSize_A5));
						// apply writes to disk in the background but updates the in-memory values
						// at once, so setSummarySize below already sees the defaults.
						e.apply();

						// The backup is notified only after the defaults are written.
						backupManagerDataChanged();
						setSummarySize();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
				
				// Returning true reports the click as handled; cancelling the dialog writes
				// nothing.
				return true;
			}
        	
        });
	}

	private void setSummarySize() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Each summary uses the same default string resource that the reset writes, so an unset
		// key and a reset key display alike.
		setSummarySize(sp, KEY_prefExportS89ConfSizeReports, R.string.default_PdfSize_A4);
		setSummarySize(sp, KEY_prefExportS89ConfSizeOther, R.string.default_PdfSize_A5);
	}
}
