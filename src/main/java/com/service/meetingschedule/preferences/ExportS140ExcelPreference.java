/*
 * Describes where a spreadsheet export places its data: column keys for three halls, one row key
 * per meeting part, a date cell and a separator row. GetSettingsCard reads back only the separator
 * row from the default shared preferences, and uses an integer resource when nothing usable is
 * stored. Building an instance from an activity or a fragment hands every declared key, with one
 * shared backup change listener, to the PreferenceBase helper. The static reader and the instance
 * setup share only the key strings and the default SharedPreferences file.
 */
package com.service.meetingschedule.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;

import app.util.StringUtils;

public class ExportS140ExcelPreference extends PreferenceBase {

	/**
	 * Only the separator row is carried here, read from the stored preference with the integer
	 * resource as the default.
	 */
	public static class SettingsCard {
		/**
		 * A plain int with no range check here, so callers get whatever the parse or the resource
		 * yields.
		 */
		public int rowSeparator;	
	}
	
	/**
	 * These keys hold their values as strings. Within this class only prefExport140SepRow is read
	 * back; the others are only registered in LoadPreferences.
	 */
	public static final String	prefExport140Hall0Col				= "prefExport140Hall0Col";
	public static final String	prefExport140Hall1Col				= "prefExport140Hall1Col";
	public static final String	prefExport140Hall2Col				= "prefExport140Hall2Col";
	
	public static final String	prefExport140RowChairman			= "prefExport140RowChairman";
	public static final String	prefExport140RowCounselor1			= "prefExport140RowCounselor1";
	public static final String	prefExport140RowCounselor2			= "prefExport140RowCounselor2";
	public static final String	prefExport140RowPrayerO				= "prefExport140RowPrayerO";
	public static final String	prefExport140RowPrayerC				= "prefExport140RowPrayerC";
	public static final String	prefExport140RowTreasures			= "prefExport140RowTreasures";
	public static final String	prefExport140RowGems				= "prefExport140RowGems";
	public static final String	prefExport140RowBibleReading		= "prefExport140RowBibleReading";
	public static final String	prefExport140RowMinistry1			= "prefExport140RowMinistry1";
	public static final String	prefExport140RowMinistry2			= "prefExport140RowMinistry2";
	public static final String	prefExport140RowMinistry3			= "prefExport140RowMinistry3";
	public static final String	prefExport140RowMinistry4			= "prefExport140RowMinistry4";
	public static final String	prefExport140RowLiving1				= "prefExport140RowLiving1";
	public static final String	prefExport140RowLiving2				= "prefExport140RowLiving2";
	public static final String	prefExport140RowLiving3				= "prefExport140RowLiving3";
	public static final String	prefExport140RowCongregationBS		= "prefExport140RowCongregationBS";
	
	public static final String	prefExport140DateCol				= "prefExport140DateCol";
	public static final String	prefExport140DateRow				= "prefExport140DateRow";
	public static final String	prefExport140SepRow					= "prefExport140SepRow";

	// Falls back to the integer resource when the stored value is empty
	private static int getIntSettings(
			Context context,
			SharedPreferences sp,
			String key,
			int defaultRes
	) {
		// Passing an empty default sends a missing key and a stored empty string down the same
		// branch below.
		String sValue = sp.getString(key, "");

		// For example, a stored "12" goes to AppUtils.parseIntSafe, while an absent key returns
		// the resource integer without any parsing. That helper decides what non-numeric text
		// yields.
		return StringUtils.isEmpty(sValue) ? context.getResources().getInteger(defaultRes) : AppUtils.parseIntSafe(sValue);
	}

	/**
	 * Reads the separator row stored under prefExport140SepRow, falling back to the resource
	 * default when it is empty.
	 */
	public static SettingsCard GetSettingsCard(Context context) {
		// A new card is built on every call, so each call rereads the stored value and reflects
		// the latest edit.
		SettingsCard settCard = new SettingsCard();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		settCard.rowSeparator = getIntSettings(context, sp, prefExport140SepRow, R.integer.default_Export140Excel97SepRow);
		
		return settCard;
	}
	
	@SuppressWarnings("deprecation")
	public ExportS140ExcelPreference(PreferenceActivity activity) {
		super(activity);
		// LoadPreferences uses the inherited mActivity, so it runs only after the base
		// constructor.
		LoadPreferences();
	}

	public ExportS140ExcelPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	private void LoadPreferences() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);

		// One listener instance is shared by every key registered below.
		Preference.OnPreferenceChangeListener backupChangeListener = getPrefBackupChangeListener();
		// Every key declared above is passed here exactly once. A newly added key needs its own
		// call, or it gets no setPreparePreference call and no listener from this class.
		setPreparePreference(sp, backupChangeListener, prefExport140Hall0Col);
		setPreparePreference(sp, backupChangeListener, prefExport140Hall1Col);
		setPreparePreference(sp, backupChangeListener, prefExport140Hall2Col);
		
		setPreparePreference(sp, backupChangeListener, prefExport140RowChairman);
		setPreparePreference(sp, backupChangeListener, prefExport140RowCounselor1);
		setPreparePreference(sp, backupChangeListener, prefExport140RowCounselor2);
		setPreparePreference(sp, backupChangeListener, prefExport140RowPrayerO);
		setPreparePreference(sp, backupChangeListener, prefExport140RowPrayerC);
		setPreparePreference(sp, backupChangeListener, prefExport140RowTreasures);
		setPreparePreference(sp, backupChangeListener, prefExport140RowGems);
		setPreparePreference(sp, backupChangeListener, prefExport140RowBibleReading);
		
		setPreparePreference(sp, backupChangeListener, prefExport140RowMinistry1);
		setPreparePreference(sp, backupChangeListener, prefExport140RowMinistry2);
		setPreparePreference(sp, backupChangeListener, prefExport140RowMinistry3);
		setPreparePreference(sp, backupChangeListener, prefExport140RowMinistry4);
		setPreparePreference(sp, backupChangeListener, prefExport140RowLiving1);
		setPreparePreference(sp, backupChangeListener, prefExport140RowLiving2);
		setPreparePreference(sp, backupChangeListener, prefExport140RowLiving3);
		setPreparePreference(sp, backupChangeListener, prefExport140RowCongregationBS);

		setPreparePreference(sp, backupChangeListener, prefExport140DateCol);
		setPreparePreference(sp, backupChangeListener, prefExport140DateRow);
		setPreparePreference(sp, backupChangeListener, prefExport140SepRow);
	}
}
