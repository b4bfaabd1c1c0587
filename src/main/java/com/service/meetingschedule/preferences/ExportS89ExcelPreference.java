/*
 * Holds the cell positions used by a spreadsheet export: a column key and a row key for each of
 * student, assistant, date, assignment, three halls and a separator. GetSettingsCard reads each
 * key from the default shared preferences as text and substitutes an integer resource, as text,
 * when the value is absent or blank. It then parses each pair into a Position. The separator can
 * also be read alone through getSeparator, which uses the same helper as the full card. Building
 * an instance from an activity or fragment registers all sixteen keys with the PreferenceBase
 * helper and a shared backup change listener.
 */
package com.service.meetingschedule.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;

public class ExportS89ExcelPreference extends PreferenceBase {

	public static class SettingsCard {
		/**
		 * A column and row pair parsed from two preference strings; both become ints after
		 * unboxing.
		 */
		public static class Position {
			public int Col;
			public int Row;
			
			/**
			 * Integer.valueOf throws NumberFormatException for non-numeric text, so one bad stored
			 * value makes the whole settings card fail to build. Empty values are replaced by their
			 * defaults before they reach here.
			 */
			public Position(String col, String row) {
				this.Col = Integer.valueOf(col);
				this.Row = Integer.valueOf(row);
			}
		}
		
		/**
		 * GetSettingsCard fills each of these positions, so none is null when it returns normally.
		 */
		public Position Student;
		public Position Assistant;
		public Position Date;
		public Position Assignment;
		public Position Hall0;
		public Position Hall1;
		public Position Hall2;
		public Position Separator;
	}
	
	/**
	 * Keys come in Col and Row pairs, one pair per Position field, and their values are stored as
	 * strings.
	 */
	public static final String	prefExport89StudentCol			= "prefExport89StudentCol";
	public static final String	prefExport89StudentRow			= "prefExport89StudentRow";
	public static final String	prefExport89AssistantCol		= "prefExport89AssistantCol";
	public static final String	prefExport89AssistantRow		= "prefExport89AssistantRow";
	public static final String	prefExport89DateCol				= "prefExport89DateCol";
	public static final String	prefExport89DateRow				= "prefExport89DateRow";	
	public static final String	prefExport89AssignmentCol		= "prefExport89AssignmentCol";
	public static final String	prefExport89AssignmentRow		= "prefExport89AssignmentRow";	
	public static final String	prefExport89Hall0Col			= "prefExport89Hall0Col";
	public static final String	prefExport89Hall0Row			= "prefExport89Hall0Row";	
	public static final String	prefExport89Hall1Col			= "prefExport89Hall1Col";
	public static final String	prefExport89Hall1Row			= "prefExport89Hall1Row";	
	public static final String	prefExport89Hall2Col			= "prefExport89Hall2Col";
	public static final String	prefExport89Hall2Row			= "prefExport89Hall2Row";	
	public static final String	prefExport89SepCol				= "prefExport89SepCol";
	public static final String	prefExport89SepRow				= "prefExport89SepRow";
	
	/**
	 * Reads only the separator position, without parsing the other seven, from the default shared
	 * preferences and the context's resources.
	 */
	public static SettingsCard.Position getSeparator(Context context) {
		return getSeparator(PreferenceManager.getDefaultSharedPreferences(context), context.getResources());
	}

	private static String getPrefValue(SharedPreferences sp, String key, Resources r, int defId) {
		String value = sp.getString(key, "");
		// The blank test uses a trimmed copy, but the untrimmed text is returned. So "   " becomes
		// the resource default as a string, while " 7" is returned as is and Integer.valueOf then
		// throws. Turning the default into text lets Position parse stored and default values the
		// same way.
		return value == null || value.trim().length() == 0 ? String.valueOf(r.getInteger(defId)) : value;
	}

	private static SettingsCard.Position getSeparator(SharedPreferences sp, Resources r) {
		// Column comes first and row second, matching the order of the Position constructor's
		// parameters.
		return new SettingsCard.Position(getPrefValue(sp, prefExport89SepCol, r, R.integer.default_Export89ExcelSepCol),
				getPrefValue(sp, prefExport89SepRow, r, R.integer.default_Export89ExcelSepRow));
	}

	/**
	 * Reads the sixteen keys one by one. A NumberFormatException from any pair stops the build,
	 * and no card is returned.
	 */
	public static SettingsCard GetSettingsCard(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Resources r = context.getResources();
		SettingsCard settCard = new SettingsCard();
		
		// Column and row are separate keys, and each falls back to its own default when it is
		// absent or empty.
		settCard.Student = new SettingsCard.Position(getPrefValue(sp, prefExport89StudentCol, r, R.integer.default_Export89ExcelStudentCol),
				getPrefValue(sp, prefExport89StudentRow, r, R.integer.default_Export89ExcelStudentRow));
		settCard.Assistant = new SettingsCard.Position(getPrefValue(sp, prefExport89AssistantCol, r, R.integer.default_Export89ExcelAssistantCol),
				getPrefValue(sp, prefExport89AssistantRow, r, R.integer.default_Export89ExcelAssistantRow));
		settCard.Date = new SettingsCard.Position(getPrefValue(sp, prefExport89DateCol, r, R.integer.default_Export89ExcelDateCol), 
				getPrefValue(sp, prefExport89DateRow, r, R.integer.default_Export89ExcelDateRow));
		settCard.Assignment = new SettingsCard.Position(getPrefValue(sp, prefExport89AssignmentCol, r, R.integer.default_Export89ExcelAssignmentCol), 
				getPrefValue(sp, prefExport89AssignmentRow, r, R.integer.default_Export89ExcelAssignmentRow));
		settCard.Hall0 = new SettingsCard.Position(getPrefValue(sp, prefExport89Hall0Col, r, R.integer.default_Export89ExcelHall0Col),
				getPrefValue(sp, prefExport89Hall0Row, r, R.integer.default_Export89ExcelHall0Row));
		settCard.Hall1 = new SettingsCard.Position(getPrefValue(sp, prefExport89Hall1Col, r, R.integer.default_Export89ExcelHall1Col),
				getPrefValue(sp, prefExport89Hall1Row, r, R.integer.default_Export89ExcelHall1Row));
		settCard.Hall2 = new SettingsCard.Position(getPrefValue(sp, prefExport89Hall2Col, r, R.integer.default_Export89ExcelHall2Col),
				getPrefValue(sp, prefExport89Hall2Row, r, R.integer.default_Export89ExcelHall2Row));
		// Uses the private getSeparator, so the card's separator always matches what the public
		// getSeparator returns for the same stored values.
		settCard.Separator = getSeparator(sp, r);
		
		return settCard;
	}
	
	/**
	 * Suppresses deprecation warnings for the constructor that takes a PreferenceActivity.
	 */
	@SuppressWarnings("deprecation")
	public ExportS89ExcelPreference(PreferenceActivity activity) {
		super(activity);
		// LoadPreferences reads the inherited mActivity, so it is called only after the base
		// constructor.
		LoadPreferences();
	}

	public ExportS89ExcelPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	private void LoadPreferences() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);

		// The same listener is shared by all sixteen registrations below.
		Preference.OnPreferenceChangeListener backupChangeListener = getPrefBackupChangeListener();
		// Registration follows the order of the key declarations, and each Col and Row key is
		// handed over separately.
		setPreparePreference(sp, backupChangeListener, prefExport89StudentCol);
		setPreparePreference(sp, backupChangeListener, prefExport89StudentRow);
		setPreparePreference(sp, backupChangeListener, prefExport89AssistantCol);
		setPreparePreference(sp, backupChangeListener, prefExport89AssistantRow);
		setPreparePreference(sp, backupChangeListener, prefExport89DateCol);
		setPreparePreference(sp, backupChangeListener, prefExport89DateRow);
		setPreparePreference(sp, backupChangeListener, prefExport89AssignmentCol);
		setPreparePreference(sp, backupChangeListener, prefExport89AssignmentRow);
		setPreparePreference(sp, backupChangeListener, prefExport89Hall0Col);
		setPreparePreference(sp, backupChangeListener, prefExport89Hall0Row);
		setPreparePreference(sp, backupChangeListener, prefExport89Hall1Col);
		setPreparePreference(sp, backupChangeListener, prefExport89Hall1Row);
		setPreparePreference(sp, backupChangeListener, prefExport89Hall2Col);
		setPreparePreference(sp, backupChangeListener, prefExport89Hall2Row);
		setPreparePreference(sp, backupChangeListener, prefExport89SepCol);
		setPreparePreference(sp, backupChangeListener, prefExport89SepRow);
	}
}
