/*
 * Backs a screen of language and date settings and exports the app's translatable strings to a
 * spreadsheet. Both constructors wire the language, date-format, first-day-of-week and
 * translate-to list preferences. Picking a translate source opens a target-language dialog. That
 * choice is kept in two fields, carried through saved instance state, and then drives a background
 * export thread. The export switches the shared Resources locale to read each string in both
 * languages, writes them into a workbook with formulas that track changes, and then reapplies the
 * user's language setting. Static getters read the stored date preferences.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.AbsListView;

import app.cursorlist.ArrayIds;
import app.cursorlist.BoolRes;
import app.cursorlist.DrawableRes;
import app.cursorlist.SecurityApplication;
import app.cursorlist.StringIds;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;
import com.service.common.AppUtils;
import data.Workbook;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LanguagePreference extends PreferenceBase {

	public LanguagePreference(PreferenceActivity activity) {
		super(activity);

		LoadPreferences();
	}

	public LanguagePreference(PreferenceFragment fragment) {
		super(fragment);

		LoadPreferences();
	}

	public static final String KeyPrefConflanguage = "prefConflanguage";
	private static final String KEY_TranslateFrom = "TranslateFrom";
	private static final String KEY_TranslateTo = "TranslateTo";
	private static final String KeyPrefDateFirstDay = "prefDateFirstDay";
	private static final String KeyPrefDateFormat = "prefDateFormat";
	/**
	 * Stored values of the date-format list; each one is the index of the matching entry in
	 * getEntriesPattern and getEntriesDialog, and getDateFormatPattern relies on that match.
	 */
	private static final String DateFormatSystem = "0";
	private static final String DateFormatDDMMYYYY = "1";
	private static final String DateFormatYYYYMMDD = "2";
	private static final String DateFormatMMDDYYYY = "3";
	private ListPreference prefDateFirstDay;
	private ListPreference prefDateFormat;
	/**
	 * Export choice held between the dialog and the export thread, and kept in saved instance
	 * state so a permission callback can start the same export again; exportTranslationTo is a
	 * position in the shifted dialog list, not in languageCodes.
	 */
	private String exportTranslationFrom;
	private int exportTranslationTo;

	/**
	 * Maps a position in the target dialog list to a language code; the dialog list is
	 * languageNames shifted left by one, so position p reads entry p + 1, e.g. position 0 returns
	 * languageCodes[1]. The last position returns Other instead.
	 */
	private String getLanguage(int localePos) {
		if (isOtherLanguage(localePos))
			return Other;
		else {
			String[] valueLanguages = mContext.getResources().getStringArray(
					ArrayIds.languageCodes);
			return valueLanguages[localePos + 1];
		}
	}

	private void ExportExcelTranslation() {
		Thread thread = new Thread(GetRunnableExport(mActivity,
				exportTranslationFrom, exportTranslationTo));
		thread.start();
	}

	/**
	 * Same mapping as getLanguage, but returns the display name passed to the share step.
	 */
	private String getLanguageName(int localePos) {
		if (isOtherLanguage(localePos))
			return Other;
		else {
			String[] valueLanguages = mContext.getResources().getStringArray(
					ArrayIds.languageNames);
			return valueLanguages[localePos + 1];
		}
	}

	/**
	 * True for the last dialog position, which the translate dialog fills with the Other (ISO
	 * 639-1) entry rather than a language.
	 */
	private boolean isOtherLanguage(int item) {
		String[] valueLanguages = mContext.getResources().getStringArray(
				ArrayIds.languageCodes);
		return item == (valueLanguages.length - 1);
	}

	/**
	 * Only string resources whose names start with one of these prefixes go into the export; every
	 * other field is skipped.
	 */
	private static boolean translateResource(String resourceName) {
		return resourceName.startsWith("com_")
				|| resourceName.startsWith("loc_")
				|| resourceName.startsWith("pdf_")
				|| resourceName.startsWith("gps_")
				|| resourceName.startsWith("scan_")
				|| resourceName.startsWith("scan_com_")
				|| resourceName.startsWith("bil_")
				|| resourceName.startsWith("ads_")
				|| resourceName.startsWith("pub_")
				|| resourceName.startsWith("rpt_");
	}

	/**
	 * The first-day-of-week preference is offered only on API 21 and newer; below that,
	 * LoadPreferences removes it from the date category.
	 */
	public static boolean FirstDayOfWeekAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Runs on a worker thread. Only when ensureAccess reports write access to the export file does
	 * it show a toast, build the workbook and share it under the target language name; otherwise
	 * onRequestPermissionsResult can start the export again. Errors and exceptions are both
	 * reported to the activity instead of escaping the thread.
	 */
	private Runnable GetRunnableExport(final Activity mActivity, final String from_locale, final int to_locale) {
		return new Runnable() {

			@Override
			public void run() {
				try {
					FileUtils.FileTarget fileToExport = FileUtils
							.getFileForExport(mActivity);
					// 8501 is the permission request code handled in onRequestPermissionsResult
					if (fileToExport.ensureAccess(mActivity, 8501)) {
						AppMessenger
								.showShortToastRes(
										mContext,
										StringIds.exporting);
						String shareTitle = mActivity.getString(StringIds.exportTitle);
						Uri share_uri = ExportResourcesToXLSX(mActivity, from_locale, to_locale,fileToExport);
						// A null Uri means the export failed and was already reported, so nothing
						// is shared.
						if (share_uri != null)
							FileUtils.exportXlsNoBitmap(FileUtils.ShareAction.Export,
									share_uri, mActivity, shareTitle,
									getLanguageName(to_locale),
									0, DrawableRes.exportIcon);
					}
				} catch (Error el) {
					AppMessenger.reportError(el, mActivity);
				} catch (Exception el) {
					AppMessenger.reportActivityException(el, mActivity);
				}
			}
		};
	}

	/**
	 * Returns the Uri of the written file, or null after reporting an exception. LastKey and
	 * LastId track the field being read, so the log names the resource that failed.
	 */
	private Uri ExportResourcesToXLSX(Activity mActivity, final String from_locale,
			final int to_locale, FileUtils.FileTarget fileToExport) {
		String LastKey = null;
		int LastId = 0;
		try {
			SecurityApplication App = (SecurityApplication) mContext
					.getApplicationContext();
			// Switches the shared Resources to the source locale so getString below yields source
			// text; the finally block reapplies the user's language afterwards.
			Configuration conf = new Configuration();
			conf.locale = AppUtils.parseLocale(from_locale);
			Resources resources = mContext.getResources();
			resources.updateConfiguration(conf, null);

			List<ResourceItem> resourceItems = new ArrayList<ResourceItem>();
			Field[] myresourceFields = App.getResourceFields();
			final int len = myresourceFields.length;
			// Each reflected field's static int value is read as the string resource id, and its
			// name becomes the key in column A.
			for (int i = 0; i < len; i++) {
				Field field = myresourceFields[i];
				LastKey = field.getName();
				if (translateResource(LastKey)) {
					LastId = field.getInt(StringIds.class);

					ResourceItem item = new ResourceItem(LastId, LastKey,
							resources.getString(LastId));
					resourceItems.add(item);
				}
			}

			String locale_language = getLanguage(to_locale);
			// For the Other position there is no target locale, so ValueTo stays null and the
			// translation columns are left empty.
			if (!isOtherLanguage(to_locale)) {
				conf.locale = AppUtils.parseLocale(locale_language);
				resources.updateConfiguration(conf, null);

				// Quantity picks how the target text is read: -1 means an element of a string
				// array at Index, any other nonzero value means a plural form for that count, and
				// 0 means a plain string. Items built in the loop above always take the
				// plain-string path.
				for (ResourceItem item : resourceItems) {
					int quantity = item.Quantity;
					if (quantity == -1)
						item.setValueTo(resources.getStringArray(item.Id)[item.Index]);
					else if (quantity != 0)
						item.setValueTo(resources.getQuantityString(item.Id,
								quantity));
					else
						item.setValueTo(resources.getString(item.Id));
				}
			}

			Workbook workbook = new Workbook();
			Workbook.Sheet sheet = workbook.addSheetNamed("Strings");

			// The default style wraps text so long strings stay readable in the 32-wide columns.
			Workbook.CellFormat defaultCellFormat = workbook.createDefaultStyle();
			defaultCellFormat.alignment = new Workbook.Alignment(
					Workbook.Alignment.HorizontalAlignment.Automatic);
			defaultCellFormat.alignment.wrapText = 1;

			Workbook.Font font = workbook.copyDefaultFont();
			font.bold = true;
			font.color = new Workbook.Color(
					Workbook.Color.NamedColor.Red);

			// Bold red centred style for the Changes column, so an X marking an edited translation
			// stands out.
			Workbook.CellFormat longCellStype = workbook
					.createStyleWithFont(font);
			longCellStype.alignment = new Workbook.Alignment(
					Workbook.Alignment.HorizontalAlignment.Center);
			Workbook.Font fontChanges = workbook.copyDefaultFont();
			longCellStype.font = fontChanges;
			fontChanges.bold = true;
			fontChanges.color = new Workbook.Color(
					Workbook.Color.NamedColor.Red);

			// Column layout: A holds the key and is hidden; B source, C target and D notes are
			// visible; E original target, F change marker and G XML line are hidden helper
			// columns.
			sheet.createColumn(0, 0).hidden = 1;

			sheet.createColumn(1, 32).setStyle(defaultCellFormat);
			sheet.createColumn(2, 32).setStyle(defaultCellFormat);
			sheet.createColumn(3, 32).setStyle(defaultCellFormat);
			sheet.createColumn(4, 0).hidden = 1;
			Workbook.Sheet.Column columnChanges = sheet.createColumn(5, 0);
			columnChanges.hidden = 1;
			columnChanges.setStyle(longCellStype);
			sheet.createColumn(6, 0).hidden = 1;

			Workbook.Font fontTitle = workbook.copyDefaultFont();
			fontTitle.bold = true;

			Workbook.Border border = workbook.createBorder();
			Workbook.BorderSide borderSide = border.bottom;
			borderSide.style = Workbook.BorderSide.BorderStyle.thin;
			Workbook.CellFormat styleTitle = workbook.createStyleWithFont(fontTitle);
			styleTitle.border = border;

			// Header row; every data row below follows the same column order.
			Workbook.Sheet.Row rowTitle = sheet.addRow();
			rowTitle.setString(0, "Key").setStyle(styleTitle);
			rowTitle.setString(1, from_locale).setStyle(styleTitle);
			rowTitle.setString(2, locale_language).setStyle(styleTitle);
			rowTitle.setString(3, resources.getString(StringIds.notes))
					.setStyle(styleTitle);
			rowTitle.setString(4, "Original String").setStyle(styleTitle);
			rowTitle.setString(5, "Changes").setStyle(styleTitle);
			rowTitle.setString(6, "Key String").setStyle(styleTitle);
			rowTitle.setString(7, "to submit, please send to translations@mail.example");

			for (ResourceItem item : resourceItems) {
				Workbook.Sheet.Row row = sheet.addRow();
				row.setString(0, item.Key);
				row.setString(1, item.ValueFrom).setStyle(defaultCellFormat);
				row.setString(2, item.ValueTo).setStyle(defaultCellFormat);
				row.setString(3, item.Obs).setStyle(defaultCellFormat);

				// Column E keeps an untouched copy of the target text, so the formula in F can
				// detect edits to column C.
				row.setString(4, item.ValueTo);

				// Formulas address cells by the row's own number; for rowNumber 12 the F formula
				// is IF(EXACT(C12,E12), "", "X"), which shows X once C no longer matches E.
				String rowExcel = String.valueOf(row.rowNumber);
				String formulaDiff = "IF(EXACT(C".concat(rowExcel).concat(",E").concat(rowExcel).concat("), \"\", \"X\")");
				row.setFormula(5, formulaDiff).setStyle(longCellStype);
				
				// Column G rebuilds a resource line from key and translation, e.g. key com_ok with
				// C = Ok gives <string name="com_ok">Ok</string>; it stays empty while C is empty.
				formulaDiff = "IF(C" + rowExcel + "=\"\", \"\", CONCATENATE(\"<string name=\"\"\", A" + rowExcel + ", \"\"\">\", C" + rowExcel + ", \"</string>\"))";
				row.setFormula(6, formulaDiff);
			}

			Workbook.Sheet.Row row = sheet.addRow();
			row.setString(7,
					"to submit, please send to translations@mail.example");

			sheet.createRow(row.rowNumber + 5);

			// The file name joins the source code and the target code, e.g. Strings_from_en_to_pt;
			// for the Other position the target part is Other.
			String path = "Strings_from_".concat(from_locale).concat("_").concat("to_").concat(locale_language);
			return fileToExport.exportExcel(mActivity, workbook, path);
		} catch (Exception el) {
			Log.e("Error", "Key=" + LastKey);
			Log.e("Error", "Id=" + LastId);
			AppMessenger.reportActivityException(el, mActivity);
			return null;
		} finally {
			// Runs on success and on failure alike, undoing the locale switches made above.
			AppUtils.applyLanguagePref(mActivity);
		}
	}

	/**
	 * Requests 8501 and 8502 start the export again once handlePermissionResult returns true; for
	 * 8502 the export also starts when it returns false, while 8501 then does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (AppUtils.handlePermissionResult(mActivity, requestCode, grantResults))
		{
			if (requestCode == 8501 || requestCode == 8502)
				ExportExcelTranslation();
		}
		else if (requestCode == 8502)
			ExportExcelTranslation();
	}
	
	/**
	 * Looks up and configures each preference on the screen; it runs from both constructors right
	 * after super.
	 */
	private void LoadPreferences() {
		final String Other_ISO = "Other (ISO 639-1)";

		SecurityApplication App = ((SecurityApplication) mContext
				.getApplicationContext());

		ListPreference prefLanguage = (ListPreference) findPreference(KeyPrefConflanguage);
		prefLanguage.setEntries(ArrayIds.languageNames);
		prefLanguage.setEntryValues(ArrayIds.languageCodes);

		// A stored value missing from languageCodes has no entry, so the first language is
		// selected to give the summary a value.
		if (prefLanguage.getEntry() == null)
			prefLanguage.setValueIndex(0);

		prefLanguage.setSummary(prefLanguage.getEntry());

		// Returning true accepts the choice after a backup is flagged and restartActivity is
		// called.
		prefLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				backupManagerDataChanged();
				restartActivity();
				return true;
			}
		});

		// The whole date category is shown only when the dateFormatEnabled flag is true; otherwise
		// it is removed from the screen.
		if (mContext.getResources().getBoolean(BoolRes.dateFormatEnabled)) {
			prefDateFormat = (ListPreference) findPreference(KeyPrefDateFormat);
			LoadPrefDateFormatEntries();
			setSummaryPrefDateFormat();
			prefDateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// The summary is set from newValue because the preference still holds its old
					// value while this listener runs.
					setSummaryPrefDateFormat((String) newValue);
					backupManagerDataChanged();
					return true;
				}
			});

			prefDateFirstDay = (ListPreference) findPreference(KeyPrefDateFirstDay);
			if (FirstDayOfWeekAvailable()) {
				LoadPrefDateFirstDayEntries();
				setSummaryPrefDateFirstDay();
				prefDateFirstDay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						setSummaryPrefDateFirstDay((String) newValue);
						backupManagerDataChanged();
						return true;
					}
				});
			} else {
				PreferenceCategory prefCategory = (PreferenceCategory) findPreference("prefDate");
				prefCategory.removePreference(prefDateFirstDay);
			}
		} else {
			PreferenceCategory prefCategory = (PreferenceCategory) findPreference("prefDate");
			removePreference(prefCategory);
		}

		// Used as an action rather than a setting: its value is cleared so no language appears
		// selected, and each pick opens the target dialog.
		ListPreference prefTranslateTo = (ListPreference) findPreference("prefLanguageTranslate");
		prefTranslateTo.setEntries(ArrayIds.languageNames);
		prefTranslateTo.setEntryValues(ArrayIds.languageCodes);
		prefTranslateTo.setValue(null);

		prefTranslateTo
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(
							final Preference prefFrom_locale, Object newValue) {

						final ListPreference prefTo_locale = (ListPreference) prefFrom_locale;
						final String from_locale = (String) newValue;

						Resources resources = mContext.getResources();
						// The target list drops the first name and appends Other_ISO, e.g. names
						// [A, B, C] become [B, C, Other (ISO 639-1)], which is why getLanguage
						// adds one to the position.
						final String[] entries = resources.getStringArray(ArrayIds.languageNames);
						for (int i = 0; i < entries.length - 1; i++)
							entries[i] = entries[i + 1];
						entries[entries.length - 1] = Other_ISO;

						// Preselects the last item, Other_ISO.
						int to_locale = entries.length - 1;

						// Preparing content alert dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						// The title shows the source language name, looked up from the chosen
						// code.
						builder.setTitle(mContext
								.getString(StringIds.translateFrom, prefTo_locale
										.getEntries()[prefTo_locale
										.findIndexOfValue(from_locale)]));
						builder.setSingleChoiceItems(entries, to_locale, null);
						builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										AlertDialog alert = (AlertDialog) dialog;
										final AbsListView lv = alert
												.getListView();
										// The fields are set before exporting, so a later
										// permission callback or a saved instance state reuses
										// this choice.
										exportTranslationFrom = from_locale;
										exportTranslationTo = lv.getCheckedItemPosition();
										ExportExcelTranslation();
									}
								});
						builder.setCancelable(true);
						builder.setNegativeButton(android.R.string.cancel, null);
						builder.show();

						return true;
					}
				});
	}

	private void setSummaryPrefDateFirstDay() {
		setSummaryPrefDateFirstDay(prefDateFirstDay.getValue());
	}

	private void setSummaryPrefDateFormat() {
		setSummaryPrefDateFormat(prefDateFormat.getValue());
	}

	private void setSummaryPrefDateFirstDay(String value) {
		setSummaryPrefDateFirstDay(value, prefDateFirstDay);
	}

	private void setSummaryPrefDateFormat(String value) {
		setSummaryPrefDateFirstDay(value, prefDateFormat);
	}

	/**
	 * Shared summary helper for both date lists despite its name: an unknown value falls back to
	 * the first entry, and the bound check skips the summary when the list has no entries.
	 */
	private static void setSummaryPrefDateFirstDay(String value,
			ListPreference preference) {
		int index = preference.findIndexOfValue(value);
		if (index < 0)
			index = 0;
		if (index < preference.getEntries().length)
			preference.setSummary(preference.getEntries()[index]);
	}

	private static CharSequence[] getEntriesFirstDay(Context mContext) {
		return new CharSequence[] {
				mContext.getString(StringIds.sunday),
				mContext.getString(StringIds.monday) };
	}
	
	/**
	 * Entry positions match the stored date-format values, and getDateFormatPattern turns these
	 * uppercase masks into formatter patterns.
	 */
	private static CharSequence[] getEntriesPattern(Context mContext) {
		return new CharSequence[] {
				mContext.getString(StringIds.systemDefault),
				"DD/MM/YYYY", "YYYY/MM/DD", "MM/DD/YYYY" };
	}
	
	/**
	 * Labels shown in the date-format list, built from the localized day, month and year words in
	 * the same order as getEntriesPattern.
	 */
	private static CharSequence[] getEntriesDialog(Context mContext) {
		String day = mContext.getString(StringIds.day).toUpperCase();
		String month = mContext.getString(StringIds.month).toUpperCase();
		String year = mContext.getString(StringIds.year).toUpperCase();
		
		return new CharSequence[] {
				mContext.getString(StringIds.systemDefault), 
				day.concat("/").concat(month).concat("/").concat(year),
				year.concat("/").concat(month).concat("/").concat(day),
				month.concat("/").concat(day).concat("/").concat(year)};
	}
	
	private void LoadPrefDateFirstDayEntries() {
		prefDateFirstDay.setEntries(getEntriesFirstDay(mContext));

		// Values are Calendar day constants stored as strings and read back by getFirstDayOfWeek.
		CharSequence entryValues[] = { String.valueOf(Calendar.SUNDAY),
				String.valueOf(Calendar.MONDAY) };
		prefDateFirstDay.setEntryValues(entryValues);
	}

	private void LoadPrefDateFormatEntries() {
		prefDateFormat.setEntries(getEntriesDialog(mContext));

		CharSequence entryValues[] = { DateFormatSystem,
				DateFormatDDMMYYYY, DateFormatYYYYMMDD,
				DateFormatMMDDYYYY };
		prefDateFormat.setEntryValues(entryValues);
	}

	/**
	 * Returns a Calendar day constant. An empty or unparsed stored value uses MONDAY as the
	 * default passed to parseIntOrDefault, and any result outside SUNDAY..SATURDAY also becomes
	 * MONDAY.
	 */
	public static int getFirstDayOfWeek(Context mContext) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String strCalendar = preferences.getString(KeyPrefDateFirstDay, "");
		int calendar = AppUtils.parseIntOrDefault(strCalendar,
				Calendar.MONDAY);

		if (calendar < Calendar.SUNDAY || calendar > Calendar.SATURDAY)
			calendar = Calendar.MONDAY;

		return calendar;
	}
	
	
	/**
	 * Returns the d, M, y order for a fixed format; the system value, an empty value or an unknown
	 * value fall back to the platform order for the context.
	 */
	public static char[] getDateFormatOrder(Context mContext) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String strFormat = preferences.getString(KeyPrefDateFormat,
				DateFormatSystem);

		if (!StringUtils.isEmpty(strFormat) && !strFormat.equals(DateFormatSystem))
			switch (strFormat) {
			case DateFormatDDMMYYYY:
				return new char[] { 'd', 'M', 'y' };
			case DateFormatYYYYMMDD:
				return new char[] { 'y', 'M', 'd' };
			case DateFormatMMDDYYYY:
				return new char[] { 'M', 'd', 'y' };
			}


		return DateFormat.getDateFormatOrder(mContext);
	}
	
	/**
	 * Returns a formatter pattern for a fixed format, or null for the system default; e.g. stored
	 * 1 picks DD/MM/YYYY, which becomes dd/MM/yyyy, and MM is kept as it stands.
	 */
	public static String getDateFormatPattern(Context mContext) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String strFormat = preferences.getString(KeyPrefDateFormat,
				DateFormatSystem);

		if (!StringUtils.isEmpty(strFormat) && !strFormat.equals(DateFormatSystem))
		{
			CharSequence[] entries=getEntriesPattern(mContext);
			int position = AppUtils.parseIntSafe(strFormat);
			if (position < entries.length)
			{
				return entries [position].toString().replaceAll("Y{4}", "yyyy").replaceAll("D{2}", "dd");
			}
		}		
		return null;
	}

	/**
	 * Restores the pending export choice so onRequestPermissionsResult can run the export with it
	 * after the activity is recreated.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		exportTranslationFrom = savedInstanceState.getString(KEY_TranslateFrom);
		exportTranslationTo = savedInstanceState.getInt(KEY_TranslateTo);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_TranslateFrom, exportTranslationFrom);
		outState.putInt(KEY_TranslateTo, exportTranslationTo);
	}

	private static final String Other = "Other";

	/**
	 * One exported string: its id and key, the source and target text with newlines escaped, and a
	 * notes text for translators.
	 */
	private static class ResourceItem {
		public int Id;
		public int Quantity;
		public int Index;
		public String Key;
		public String ValueFrom;
		public String ValueTo;
		public String Obs;

		public ResourceItem(int id, String key, String valueFrom) {
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(valueFrom);
			Quantity = 0;
			Index = -1;
			StringBuilder obs = new StringBuilder();

			// Notes combine one hint from the key suffix with hints for line breaks and format
			// parameters in the source; e.g. key x_plural with text %d items gives (plural; %d is
			// a numeric parameter).
			if (key.endsWith("_plural")) {
				obs.append("plural; ");
			} else if (key.endsWith("_short")) {
				obs.append("if too long, use shorter word; ");
			} else if (key.endsWith("_abrev")) {
				obs.append("abbreviated; ");
			} else if (key.endsWith("_feminine")) {
				obs.append("feminine; ");
			}

			// Checks for the two-character escape, because GetStringRes has already turned real
			// newlines into \n.
			if (ValueFrom.contains("\\n"))
				obs.append("\\n is a break line; ");
			if (ValueFrom.contains("%d"))
				obs.append("%d is a numeric parameter; ");
			if (ValueFrom.contains("%s"))
				obs.append("%s is a parameter; ");
			if (obs.length() > 0) {
				obs.insert(0, "(");
				// Wraps the notes in parentheses and drops the trailing "; " of the last hint.
				Obs = obs.substring(0, obs.length() - 2).concat(")");
			}
		}

		public ResourceItem(int id, String key, String valueFrom, int quantity) {
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(valueFrom);
			Quantity = quantity;
			Index = -1;
			Obs = quantity == 1 ? "=1" : ">1";
		}

		public ResourceItem(int id, String key, String[] valueFrom, int index) {
			Id = id;
			Key = key;
			ValueFrom = GetStringRes(valueFrom[index]);
			Quantity = -1;
			Index = index;
		}

		private String GetStringRes(String s) {
			return s.replace("\n", "\\n");
		}

		/**
		 * A target equal to the source is blanked, so untranslated strings leave column C empty.
		 */
		public void setValueTo(String value) {
			ValueTo = GetStringRes(value);
			if (ValueTo.equals(ValueFrom))
				ValueTo = "";
		}
	}
}
