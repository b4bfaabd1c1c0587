/*
 * Manages the export settings screen and the spreadsheet templates it relies on. Static getters
 * read the chosen files, folders and enabled flags from the default SharedPreferences, so other
 * code can use them without the screen. The two template builders fill a workbook in the asset
 * folder when the file is missing. The instance part binds the preference widgets in
 * LoadPreferences and starts pickers under request codes. onActivityResult then stores the picked
 * location and refreshes summaries, and onRequestPermissionsResult re-runs whichever open or reset
 * action asked for access.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.pdf.XlsExportPreferences;

import app.util.AppMessenger;
import app.util.StringUtils;

import app.share.FileUtils;

import data.Workbook;

/**
 * mActivity, mContext, findPreference, startActivityForResult and the save and release helpers
 * used below are not declared here, so they come through the superclass.
 */
public class ExportPreference extends XlsExportPreferences {
	// request codes
	private static final int GET_S89_FOLDER = 32;
	/**
	 * onActivityResult dispatches on these codes, so each must differ from the others and from
	 * 7642, the code it handles for the templates folder.
	 */
	private static final int GET_S99_FILE = 35;
	private static final int GET_S99_FOLDER = 36;
	private static final int GET_S89x1_FILE = 30;
	private static final int GET_S89x4_FILE = 31;
	private static final int GET_S89EXCEL_FOLDER = 112;
	private static final int GET_S140EXCEL_FOLDER = 515;
	// permission codes
	public static final int PERMISSION_OPEN_S89x4 = 124;
	/**
	 * These codes go to ensureAccess or resolveUri, and come back through
	 * onRequestPermissionsResult, which re-runs the matching open or reset action.
	 */
	public static final int PERMISSION_OPEN_S140 = 244;
	public static final int PERMISSION_RESET_S140 = 1140;
	public static final int PERMISSION_RESET_S89 = 1200;
	// preference keys
	public static final String KEY_prefExportS89FolderUri = "prefExportS89FolderUri";
	/**
	 * Keys come in pairs of a Uri key and a file key. FileTarget, resolvePrefFile, the picker
	 * intents and the save helpers all receive the same pair, so renaming one member means
	 * changing every call that uses it.
	 */
	public static final String KEY_prefExportS89x1Uri = "prefExportS89x1Uri";
	public static final String KEY_prefExportS89x4 = "prefExportS89x4";
	private static final String KEY_prefExportS89Excelx4 = "prefExportS89Excelx4";
	private static final String KEY_prefExportS89ExcelFolder = "prefExportS89ExcelFolder";
	private static final String KEY_prefExportS140Excel = "prefExportS140Excel";
	private static final String KEY_prefExportS140ExcelFolder = "prefExportS140ExcelFolder";
	public static final String KEY_prefExportS89x1 = "prefExportS89x1";
	public static final String KEY_prefExportS89x1File = "prefExportS89x1File";
	public static final String KEY_prefExportS89x4File = "prefExportS89x4File";
	public static final String KEY_prefExportS89x4Uri = "prefExportS89x4Uri";
	private static final String KEY_prefExportS89Folder = "prefExportS89Folder";
	public static final String KEY_prefExportS140ExcelFolderUri = "prefExportS140ExcelFolderUri";
	public static final String KEY_prefExportS89ExcelFolderUri = "prefExportS89ExcelFolderUri";
	public static final String KEY_prefExportS99 = "prefExportS99";
	public static final String KEY_prefExportS99FolderUri = "prefExportS99FolderUri";
	public static final String KEY_prefExportS99Uri = "prefExportS99Uri";
	public static final String KEY_prefExportS99File = "prefExportS99File";
	private static final String KEY_prefExportS99Folder = "prefExportS99Folder";
	// controls
	private PreferenceScreen prefExportS89Excelx4;
	/**
	 * Assigned only in LoadPreferences. The SetSummary and save methods dereference them, so they
	 * must not run before the constructor has finished LoadPreferences.
	 */
	private PreferenceScreen prefExportS89Folder;
	private PreferenceScreen prefExportS89ExcelFolder;
	private PreferenceScreen prefExportS99Folder;
	private PreferenceScreen prefExportS140Excel;
	private PreferenceScreen prefExportS140ExcelFolder;
	private PreferenceScreen prefExportTemplatesFolder;
	private CheckBoxPreference prefS89x1;
	private CheckBoxPreference prefS89x4;
	private CheckBoxPreference prefConfS99;

	/**
	 * Builds the target from the same key pair that the S89x1 picker intent and saveS89x1File use,
	 * so it reflects the last successful pick.
	 */
	public static FileUtils.FileTarget GetS89x1File(Context context) {
		return new FileUtils.FileTarget(context, KEY_prefExportS89x1Uri, KEY_prefExportS89x1File);
	}

	public static FileUtils.FileTarget GetS89x4File(Context context) {
		return new FileUtils.FileTarget(context, KEY_prefExportS89x4Uri, KEY_prefExportS89x4File);
	}

	public static FileUtils.FileTarget GetS99File(Context context) {
		return new FileUtils.FileTarget(context, KEY_prefExportS99Uri, KEY_prefExportS99File);
	}

	/**
	 * Defaults to false when the key was never written. The checkbox listener refuses a change to
	 * true, so the flag becomes true only when saveS89x1File calls setChecked(true) after a
	 * successful pick.
	 */
	public static boolean GetS89x1Enabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_prefExportS89x1, false);
	}

	public static boolean GetS89x4Enabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_prefExportS89x4, false);
	}

	public static boolean GetS99Enabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_prefExportS99, false);
	}

	/**
	 * Resolves the folder from the key pair written by saveS140ExcelFolder through
	 * saveSettingsFolderWrite.
	 */
	public static FileUtils.FileTarget GetExportS140ExcelFolder(Context context) {
		return FileUtils.resolvePrefFile(context, KEY_prefExportS140ExcelFolderUri, KEY_prefExportS140ExcelFolder);
	}

	public static FileUtils.FileTarget GetExportS89ExcelFolder(Context context) {
		return FileUtils.resolvePrefFile(context, KEY_prefExportS89ExcelFolderUri, KEY_prefExportS89ExcelFolder);
	}

	public static FileUtils.FileTarget GetExportS89PdfFolder(Context context) {
		return FileUtils.resolvePrefFile(context, KEY_prefExportS89FolderUri, KEY_prefExportS89Folder);
	}

	public static FileUtils.FileTarget GetExportS99Folder(Context context) {
		return FileUtils.resolvePrefFile(context, KEY_prefExportS99FolderUri, KEY_prefExportS99Folder);
	}

	/**
	 * Returns where the template is expected inside the asset folder without creating it. The
	 * summary, delete and reset code use this overload so they never trigger a build.
	 */
	private static FileUtils.FileTarget GetFileS140Excel(Context context) {
		return PreferenceBase.GetFolderAssetFileResult(context, "S140.xlsx");
	}

	/**
	 * When the template is absent, resolves its URI in the asset folder, writes the labels into
	 * the workbook there and returns a target on that URI. Otherwise the target from the
	 * one-argument overload comes back unchanged, existing or not, so callers must check exists2
	 * before using it.
	 */
	public static FileUtils.FileTarget GetFileS140Excel(Activity context, int requestCode) {
		FileUtils.FileTarget file = GetFileS140Excel(context);
		if (!file.exists2(context)) {
			// check if asset
			Uri asset = FileUtils.resolveUri(context, PreferenceBase.GetFolderAsset(context), "S140.xlsx", requestCode);
			// A null URI means nothing is built, and the missing target is returned at the end.
			if (asset != null) {
				try {
					// prepare the workbook
					Workbook workbook = new Workbook();
					// If the workbook cannot be read, return at once so nothing is saved over the
					// asset.
					if ((!workbook.readFromUri(context, asset))) {
						return file;
					}
					// rowSeparator is the row offset of the second block, which shares a sheet
					// with the first.
					com.service.meetingschedule.preferences.ExportS140ExcelPreference.SettingsCard settings = ExportS140ExcelPreference.GetSettingsCard(context);
					String cong = LocalCongregationPreference.getCongregationName(context);
					// Falls back to a fixed string resource when no congregation name is stored,
					// so the header cell is never left empty.
					if (StringUtils.isEmpty(cong)) {
						cong = context.getString(2131755504);
					}
					String speakerStudent4 = StringUtils.appendSuffix(context, context.getString(2131755568) + "/" + context.getString(2131755440));
					String speakerStudent = context.getString(2131755280)+"/"+context.getString(2131755280);
					String treasures = StringUtils.appendSuffix(context,
							context.getString(2131755455) + "/" + context.getString(2131755494));
					int halls = LocalCongregationPreference.getHalls(context);
					Workbook.Sheet s = null;
					// Fills three blocks. For example, with rowSeparator 32: x=1 writes sheet 1
					// from row 0, x=2 writes sheet 1 from row 32, and x=3 writes sheet 2 from row
					// 0. The loop must start at 1, because s stays null until the x=1 case sets
					// it.
					for (int x = 1; x <= 3; x++) {
						// the first and the third block start a new sheet
						boolean split = x == 1 || x == 3;
						// Only the middle block is offset. The first block of each sheet starts at
						// row 0.
						int row = split ? 0 : settings.rowSeparator;
						if (split)
							switch (x) {
								case 1: // -- page 1
									s = workbook.findSheet(1);
									// With no extra halls configured, column 10 is narrowed to
									// half its width on each sheet, for example from 20 to 10.
									// This happens once per sheet, because only split blocks reach
									// this switch.
									if (halls == 0)
										s.findColumn(10).setWidth(s.findColumn(10).getWidth() * 0.5f);
									break;
								case 3: // -- page 2
									s = workbook.findSheet(2);
									if (halls == 0)
										s.findColumn(10).setWidth(s.findColumn(10).getWidth() * 0.5f);
									break;
							}
						// Header cells go only into row 0 of each sheet, so the offset block on
						// sheet 1 does not repeat them.
						if (split) {
							s.setCellStringZeroBased(10, 0, context.getString(2131755509));
							s.setCellStringZeroBased(1, 0, cong);
						}
						// add formulas
						s.setCellStringZeroBased(1, row + 3, context.getString(2131755186).toUpperCase()
								+ " | " + context.getString(2131755513));
						s.setCellStringZeroBased(10, row + 3, context.getString(2131755280));
						s.setCellStringZeroBased(10, row + 4, context.getString(2131755280));
						s.setCellStringZeroBased(10, row + 5, context.getString(2131755280));
						s.setCellStringZeroBased(10, row + 7, context.getString(2131755280));
						s.setCellStringZeroBased(9, row + 3, StringUtils.appendSuffixRes(context, 2131755601));
						s.setCellStringZeroBased(9, row + 4, StringUtils.appendSuffixRes(context, 2131755505));
						s.setCellStringZeroBased(9, row + 5, StringUtils.appendSuffixRes(context, 2131755506));
						s.setCellStringZeroBased(9, row + 7, StringUtils.appendSuffixRes(context, 2131755481));
						s.setCellStringZeroBased(3, row + 7, context.getString(2131755510));
						// getTitleMin appends the formatted minutes to the title. For example, "1"
						// gives the title resource, a space, then the minute resource formatted
						// with 1.
						s.setCellStringZeroBased(3, row + 8, getTitleMin(context, 2131755508, "1"));
						s.setCellStringZeroBased(1, row + 10, context.getString(2131755474).toUpperCase());
						s.setCellStringZeroBased(3, row + 11, getTitleMin(context, 2131755512, "10"));
						s.setCellStringZeroBased(3, row + 12, getTitleMin(context, 2131755423, "10"));
						s.setCellStringZeroBased(3, row + 13, getTitleMin(context, 2131755523, "4"));
						s.setCellStringZeroBased(6, row + 10, context.getString(2131755665));
						s.setCellStringZeroBased(8, row + 10, context.getString(2131755663));
						s.setCellStringZeroBased(10, row + 10, context.getString(2131755662));
						s.setCellStringZeroBased(10, row + 11, context.getString(2131755280));
						s.setCellStringZeroBased(10, row + 12, context.getString(2131755280));
						s.setCellStringZeroBased(10, row + 13, context.getString(2131755280));
						s.setCellStringZeroBased(6, row + 13, context.getString(2131755280));
						s.setCellStringZeroBased(8, row + 13, context.getString(2131755280));
						s.setCellStringZeroBased(5, row + 13, StringUtils.appendSuffixRes(context, 2131755568));
						s.setCellStringZeroBased(1, row + 15, context.getString(2131755473).toUpperCase());
						// The same title is written with "X" and "XX" placeholders instead of a
						// number in these rows.
						s.setCellStringZeroBased(3, row + 16, getTitleMin(context, 2131755512, "X"));
						s.setCellStringZeroBased(3, row + 17, getTitleMin(context, 2131755512, "X"));
						s.setCellStringZeroBased(3, row + 18, getTitleMin(context, 2131755512, "X"));
						s.setCellStringZeroBased(3, row + 19, getTitleMin(context, 2131755512, "X"));
						s.setCellStringZeroBased(5, row + 16, speakerStudent4);
						s.setCellStringZeroBased(5, row + 17, speakerStudent4);
						s.setCellStringZeroBased(5, row + 18, speakerStudent4);
						s.setCellStringZeroBased(5, row + 19, speakerStudent4);
						s.setCellStringZeroBased(6, row + 16, speakerStudent);
						s.setCellStringZeroBased(6, row + 17, speakerStudent);
						s.setCellStringZeroBased(6, row + 18, speakerStudent);
						s.setCellStringZeroBased(6, row + 19, speakerStudent);
						s.setCellStringZeroBased(8, row + 16, speakerStudent);
						s.setCellStringZeroBased(8, row + 17, speakerStudent);
						s.setCellStringZeroBased(8, row + 18, speakerStudent);
						s.setCellStringZeroBased(8, row + 19, speakerStudent);
						s.setCellStringZeroBased(10, row + 16, speakerStudent);
						s.setCellStringZeroBased(10, row + 17, speakerStudent);
						s.setCellStringZeroBased(10, row + 18, speakerStudent);
						s.setCellStringZeroBased(10, row + 19, speakerStudent);
						s.setCellStringZeroBased(1, row + 21, context.getString(2131755472).toUpperCase());
						s.setCellStringZeroBased(3, row + 22, context.getString(2131755510));
						s.setCellStringZeroBased(3, row + 23, getTitleMin(context, 2131755512, "XX"));
						s.setCellStringZeroBased(3, row + 24, getTitleMin(context, 2131755512, "XX"));
						s.setCellStringZeroBased(3, row + 25, getTitleMin(context, 2131755512, "XX"));
						s.setCellStringZeroBased(3, row + 26, getTitleMin(context, 2131755421, "30"));
						s.setCellStringZeroBased(3, row + 27, getTitleMin(context, 2131755503, "3"));
						s.setCellStringZeroBased(3, row + 28, getTitleMin(context, 2131755512, "30"));
						s.setCellStringZeroBased(3, row + 29, context.getString(2131755510));
						s.setCellStringZeroBased(10, row + 23, context.getString(2131755280));
						s.setCellStringZeroBased(10, row + 24, context.getString(2131755280));
						s.setCellStringZeroBased(10, row + 25, context.getString(2131755280));
						s.setCellStringZeroBased(10, row + 26, speakerStudent);
						s.setCellStringZeroBased(9, row + 26, treasures);
						s.setCellStringZeroBased(10, row + 28, context.getString(2131755280));
						s.setCellStringZeroBased(10, row + 29, context.getString(2131755280));
						s.setCellStringZeroBased(9, row + 29, StringUtils.appendSuffixRes(context, 2131755481));
						// A page break on the block's last row keeps each block on its own printed
						// page.
						s.getRow(row + 29).pageBreak = 1;
					}
					// copy to location
					workbook.saveToUri(context, asset);
					return new FileUtils.FileTarget(asset);
				} catch (Error e) {
					AppMessenger.reportError(e, context);
				} catch (Exception e) {
					AppMessenger.reportActivityException(e, context);
				}
			}
		}
		return file;
	}

	private static FileUtils.FileTarget GetFileS89x4Excel(Context context) {
		return PreferenceBase.GetFolderAssetFileResult(context, "S89x4.xlsx");
	}

	/**
	 * Writes four copies of the same labels onto sheet 1 in a two-by-two grid placed by the stored
	 * separator position. The same rules apply as in the S140 builder: rebuild only when missing,
	 * return the untouched target on read failure or null URI.
	 */
	public static FileUtils.FileTarget GetFileS89x4Excel(Activity context, int requestCode) {
		FileUtils.FileTarget file = GetFileS89x4Excel(context);
		if (!file.exists2(context)) {
			// check if asset
			Uri asset = FileUtils.resolveUri(context, PreferenceBase.GetFolderAsset(context), "S89x4.xlsx", requestCode);
			if (asset != null) {
				try {
					// prepare the workbook
					Workbook workbook = new Workbook();
					if (!workbook.readFromUri(context, asset))
						return file;
					ExportS89ExcelPreference.SettingsCard.Position settings = ExportS89ExcelPreference.getSeparator(context);
					int pages = 4;
					int row = 0;
					int col = 0;
					// For example, with settings.Col 6 and settings.Row 22, the copies start at
					// cells (0,0), (6,0), (0,22) and (6,22).
					for (int x = 0; x < pages; x++) {
						switch (x) {
							case 0: {
								// -- page 1
								col = 0;
								row = 0;
								break;
							}
							case 1: {
								// -- page 2
								col = settings.Col;
								row = 0;
								break;
							}
							case 2: {
								// -- page 3
								col = 0;
								row = settings.Row;
								break;
							}
							case 3: {
								// -- page 4
								col = settings.Col;
								row = settings.Row;
								break;
							}
						}
						// All four copies use sheet 1. Only the column and row offsets differ
						// between iterations.
						Workbook.Sheet s = workbook.findSheet(1);
						s.setCellStringZeroBased(col, row, context.getString(2131755515));
						s.setCellStringZeroBased(col, row + 1, StringUtils.appendSuffixRes(context, 2131755280));
						s.setCellStringZeroBased(col, row + 2, StringUtils.appendSuffixRes(context, 2131755440));
						s.setCellStringZeroBased(col, row + 3, StringUtils.appendSuffixRes(context, 2131755186));
						s.setCellStringZeroBased(col, row + 4, StringUtils.appendSuffixRes(context, 2131755294));
						s.setCellStringZeroBased(col, row + 13, context.getString(2131755577));
						s.setCellStringZeroBased(col + 3, row + 14, context.getString(2131755662));
						s.setCellStringZeroBased(col + 3, row + 16, context.getString(2131755663));
						s.setCellStringZeroBased(col + 3, row + 18, context.getString(2131755665));
						// Three string resources are joined with single spaces into one cell.
						String spcer = context.getString(2131755516)
								+ " " + context.getString(2131755517)
								+ " " + context.getString(2131755518);
						s.setCellStringZeroBased(col, row + 20, spcer);
					}
					// copy to location
					workbook.saveToUri(context, asset);
					return new FileUtils.FileTarget(asset);
				} catch (Error e) {
					AppMessenger.reportError(e, context);
				} catch (Exception e) {
					AppMessenger.reportActivityException(e, context);
				}
			}
		}
		return file;
	}

	/**
	 * Resolves the resource ID to text, then delegates to the string overload.
	 */
	public static String getTitleMin(Context context, int hTalkPart, String min) {
		String res = context.getString(hTalkPart);
		return getTitleMin(context, res, min);
	}

	public static String getTitleMin(Context context, String res, String min) {
		// min is passed as the format argument of the minute resource and appended after a space,
		// so the title always comes first.
		return res + " " + context.getString(2131755507, min);
	}

	/**
	 * Uses the non-building overload, so only an already existing template is removed.
	 */
	public static void DeleteCurrentS140Excel(Context context) {
		FileUtils.FileTarget target = GetFileS140Excel(context);
		FileUtils.deleteIfExists(context, target);
	}

	public static void DeleteCurrentS89x4Excel(Context context) {
		FileUtils.FileTarget target = GetFileS89x4Excel(context);
		FileUtils.deleteIfExists(context, target);
	}

	/**
	 * LoadPreferences runs right after super, so the control fields are bound before any listener
	 * or summary method can touch them.
	 */
	public ExportPreference(PreferenceActivity mContext) {
		super(mContext);
		LoadPreferences();
	}

	public ExportPreference(PreferenceFragment mContext) {
		super(mContext);
		LoadPreferences();
	}

	/**
	 * When ensureAccess returns false, nothing changes here. A granted PERMISSION_RESET_S140
	 * result later re-enters this method through onRequestPermissionsResult.
	 */
	private void ResetS140() {
		FileUtils.FileTarget target = GetFileS140Excel(mActivity);
		if (target.ensureAccess(mActivity, PERMISSION_RESET_S140)) {
			if (target.exists2(mActivity)) {
				// remove the file
				if (!target.deleteTarget(mActivity)) {
					AppMessenger.showShortToastRes(mContext, 2131755210);
					return;
				}
			}
			// Removes every stored layout key for this template in one editor. apply writes
			// asynchronously, and the backup manager is notified afterwards.
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			prefs.remove("prefExport140Hall0Col");
			prefs.remove("prefExport140Hall1Col");
			prefs.remove("prefExport140Hall2Col");
			prefs.remove("prefExport140RowChairman");
			prefs.remove("prefExport140RowCounselor1");
			prefs.remove("prefExport140RowCounselor2");
			prefs.remove("prefExport140RowPrayerO");
			prefs.remove("prefExport140RowPrayerC");
			prefs.remove("prefExport140RowTreasures");
			prefs.remove("prefExport140RowGems");
			prefs.remove("prefExport140RowBibleReading");
			prefs.remove("prefExport140RowMinistry1");
			prefs.remove("prefExport140RowMinistry2");
			prefs.remove("prefExport140RowMinistry3");
			prefs.remove("prefExport140RowMinistry4");
			prefs.remove("prefExport140RowLiving1");
			prefs.remove("prefExport140RowLiving2");
			prefs.remove("prefExport140RowLiving3");
			prefs.remove("prefExport140RowCongregationBS");
			prefs.remove("prefExport140DateCol");
			prefs.remove("prefExport140DateRow");
			prefs.remove("prefExport140SepRow");
			prefs.apply();
			backupManagerDataChanged();
			AppMessenger.showShortToastRes(mContext, 2131755140);
		}
	}

	/**
	 * Follows the same order as ResetS140: check access, delete the template, then drop its layout
	 * keys. A refused delete leaves the keys in place.
	 */
	private void ResetS89() {
		FileUtils.FileTarget target = GetFileS89x4Excel(mActivity);
		if (target.ensureAccess(mActivity, PERMISSION_RESET_S89)) {
			if (target.exists2(mActivity)) {
				// remove the file
				if (!target.deleteTarget(mActivity)) {
					AppMessenger.showShortToastRes(mContext, 2131755210);
					return;
				}
			}
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			prefs.remove("prefExport89StudentCol");
			prefs.remove("prefExport89StudentRow");
			prefs.remove("prefExport89AssistantCol");
			prefs.remove("prefExport89AssistantRow");
			prefs.remove("prefExport89DateCol");
			prefs.remove("prefExport89DateRow");
			prefs.remove("prefExport89AssignmentCol");
			prefs.remove("prefExport89AssignmentRow");
			prefs.remove("prefExport89Hall0Col");
			prefs.remove("prefExport89Hall0Row");
			prefs.remove("prefExport89Hall1Col");
			prefs.remove("prefExport89Hall1Row");
			prefs.remove("prefExport89Hall2Col");
			prefs.remove("prefExport89Hall2Row");
			prefs.remove("prefExport89SepCol");
			prefs.remove("prefExport89SepRow");
			prefs.apply();
			backupManagerDataChanged();
			AppMessenger.showShortToastRes(mContext, 2131755140);
		}
	}

	/**
	 * Each summary method re-reads the current target rather than caching it, so calling it after
	 * any change shows the latest location.
	 */
	private void SetSummaryExportS140ExcelFile() {
		FileUtils.FileTarget target = GetFileS140Excel(mContext);
		prefExportS140Excel.setSummary(target.getDisplayLabel(mContext));
	}

	private void SetSummaryExportS140ExcelFolder() {
		FileUtils.FileTarget target = GetExportS140ExcelFolder(mContext);
		prefExportS140ExcelFolder.setSummary(target.getLastSegment());
	}

	private void SetSummaryExportS89ExcelFilex4() {
		FileUtils.FileTarget target = GetFileS89x4Excel(mContext);
		prefExportS89Excelx4.setSummary(target.getDisplayLabel(mContext));
	}

	private void SetSummaryExportS89ExcelFolder() {
		FileUtils.FileTarget target = GetExportS89ExcelFolder(mContext);
		prefExportS89ExcelFolder.setSummary(target.getLastSegment());
	}

	private void SetSummaryExportS89PdfFolder() {
		FileUtils.FileTarget target = GetExportS89PdfFolder(mContext);
		prefExportS89Folder.setSummary(target.getLastSegment());
	}

	private void SetSummaryExportS99Folder() {
		FileUtils.FileTarget target = GetExportS99Folder(mContext);
		prefExportS99Folder.setSummary(target.getLastSegment());
	}

	/**
	 * Shows the chosen folder's last segment, or a fixed string resource when no asset folder is
	 * set.
	 */
	private void SetSummaryExportTemplatesFolder() {
		if (PreferenceBase.HasFolderAsset(mContext)) {
			FileUtils.FileTarget target = PreferenceBase.GetPrefFolderAsset(mContext);
			prefExportTemplatesFolder.setSummary(target.getLastSegment());
		} else {
			prefExportTemplatesFolder.setSummary(2131755318);
		}
	}

	/**
	 * Only the checked-state summary is refreshed here. The unchecked summary is set once in
	 * LoadPreferences.
	 */
	private void SetSummaryS89x1File() {
		FileUtils.FileTarget target = GetS89x1File(mContext);
		prefS89x1.setSummaryOn(target.getTitle(mContext));
	}

	private void SetSummaryS89x4File() {
		FileUtils.FileTarget target = GetS89x4File(mContext);
		prefS89x4.setSummaryOn(target.getTitle(mContext));
	}

	private void SetSummaryS99() {
		FileUtils.FileTarget target = GetS99File(mContext);
		prefConfS99.setSummaryOn(target.getTitle(mContext));
	}

	/**
	 * Proceeds only when DefineFolderAsset returns false. The build carries PERMISSION_OPEN_S140
	 * so a permission grant can call this method again. The summary is refreshed after viewing
	 * because the template may have just been created.
	 */
	private void openS140Excel() {
		try {
			if (!DefineFolderAsset()) {
				FileUtils.FileTarget target = GetFileS140Excel(mActivity, PERMISSION_OPEN_S140);
				if (target.exists2(mContext)) {
					FileUtils.viewXls(target.getUriOrFile(mContext), mActivity, (String) prefExportS140Excel.getTitle());
					SetSummaryExportS140ExcelFile();
				}
			}
		} catch (Exception ex) {
			AppMessenger.reportActivityException(ex, mActivity);
		}
	}

	private void openS89Excelx4() {
		try {
			if (!DefineFolderAsset()) {
				FileUtils.FileTarget target = GetFileS89x4Excel(mActivity, PERMISSION_OPEN_S89x4);
				if (target.exists2(mContext)) {
					FileUtils.viewXls(target.getUriOrFile(mContext), mActivity, (String) prefExportS89Excelx4.getTitle());
					SetSummaryExportS89ExcelFilex4();
				}
			}
		} catch (Exception ex) {
			AppMessenger.reportActivityException(ex, mActivity);
		}
	}

	/**
	 * Saves the picked folder under the key pair the static getter reads, then shows it in the
	 * summary.
	 */
	private void saveS140ExcelFolder(Intent data) {
		saveSettingsFolderWrite(data, KEY_prefExportS140ExcelFolderUri, KEY_prefExportS140ExcelFolder);
		SetSummaryExportS140ExcelFolder();
	}

	private void saveS89ExcelFolder(Intent data) {
		saveSettingsFolderWrite(data, KEY_prefExportS89ExcelFolderUri, KEY_prefExportS89ExcelFolder);
		SetSummaryExportS89ExcelFolder();
	}

	private void saveS89PdfFolder(Intent data) {
		saveSettingsFolderWrite(data, KEY_prefExportS89FolderUri, KEY_prefExportS89Folder);
		SetSummaryExportS89PdfFolder();
	}

	/**
	 * The checkbox is checked only when the pick was saved, completing the change the listener
	 * refused. A failed save leaves it unchecked.
	 */
	private void saveS89x1File(Intent data) {
		if (saveSettingsFilePDF(data, KEY_prefExportS89x1Uri, KEY_prefExportS89x1File)) {
			SetSummaryS89x1File();
			prefS89x1.setChecked(true);
		}
	}

	private void saveS89x4File(Intent data) {
		if (saveSettingsFilePDF(data, KEY_prefExportS89x4Uri, KEY_prefExportS89x4File)) {
			SetSummaryS89x4File();
			prefS89x4.setChecked(true);
		}
	}

	private void saveS99File(Intent data) {
		if (saveSettingsFilePDF(data, KEY_prefExportS99Uri, KEY_prefExportS99File)) {
			SetSummaryS99();
			prefConfS99.setChecked(true);
		}
	}

	private void saveS99Folder(Intent data) {
		saveSettingsFolderWrite(data, KEY_prefExportS99FolderUri, KEY_prefExportS99Folder);
		SetSummaryExportS99Folder();
	}

	@Override
	protected void LoadPreferences() {
		super.LoadPreferences();
		// assets folder
		prefExportTemplatesFolder = (PreferenceScreen) findPreference("prefExportTemplatesFolder");
		// When the asset folder is not mandatory, the templates entry is removed from the
		// prefExportXls group and its click listener is never set.
		if (PreferenceBase.isFolderAssetMandatory()) {
			SetSummaryExportTemplatesFolder();
			prefExportTemplatesFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivityForFolderAsset();
					return true;
				}
			});
		} else
			removePreference("prefExportXls", prefExportTemplatesFolder);
		// S89x1
		prefS89x1 = (CheckBoxPreference) findPreference("prefExportS89x1");
		// The unchecked summary formats one string resource with another as its argument.
		prefS89x1.setSummaryOff(mContext.getString(2131755850, mContext.getString(2131755514)));
		SetSummaryS89x1File();
		// Turning the box on starts the file picker and returns false, so the box stays off until
		// saveS89x1File checks it. Turning it off releases the stored URI permission and lets
		// false be saved.
		prefS89x1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.equals(Boolean.TRUE)) {
					Intent intent = FileUtils.createDefaultPickerIntentNoType(mContext, KEY_prefExportS89x1Uri, KEY_prefExportS89x1File);
					startActivityForResult(intent, GET_S89x1_FILE);
					return false;
				}
				releasePersistableUriPermissionDocument(KEY_prefExportS89x1Uri);
				backupManagerDataChanged();
				return true;
			}
		});
		// S89x4
		prefS89x4 = (CheckBoxPreference) findPreference("prefExportS89x4");
		// S89x4 builds its unchecked summary through getSummaryPdfOff instead of formatting the
		// string directly.
		prefS89x4.setSummaryOff(getSummaryPdfOff(mContext, 2131755514));
		SetSummaryS89x4File();
		prefS89x4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.equals(Boolean.TRUE)) {
					Intent intent = FileUtils.createDefaultPickerIntentNoType(mContext, KEY_prefExportS89x4Uri, KEY_prefExportS89x4File);
					startActivityForResult(intent, GET_S89x4_FILE);
					return false;
				}
				releasePersistableUriPermissionDocument(KEY_prefExportS89x4Uri);
				backupManagerDataChanged();
				return true;
			}
		});
		// prefExportS89Folder
		prefExportS89Folder = (PreferenceScreen) findPreference("prefExportS89Folder");
		SetSummaryExportS89PdfFolder();
		prefExportS89Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The folder picker gets the stored key pair and the preference title, and its
				// result comes back under GET_S89_FOLDER.
				Intent intent = FileUtils.createTreeIntentForLollipop(
						mContext, KEY_prefExportS89FolderUri, KEY_prefExportS89Folder, (String) prefExportS89Folder.getTitle());
				startActivityForResult(intent, GET_S89_FOLDER);
				return true;
			}
		});
		((PreferenceScreen) findPreference("prefExportS89Conf")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The click counts as handled only as far as openPreference reports it.
				return openPreference("PREFS_EXPORT_S89_PDF");
			}
		});
		// prefExportS89ExcelFolder
		prefExportS89ExcelFolder = (PreferenceScreen) findPreference("prefExportS89ExcelFolder");
		SetSummaryExportS89ExcelFolder();
		prefExportS89ExcelFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = FileUtils.createTreeIntentForLollipop(
						mContext, KEY_prefExportS89ExcelFolderUri, KEY_prefExportS89ExcelFolder, (String) prefExportS89ExcelFolder.getTitle());
				startActivityForResult(intent, GET_S89EXCEL_FOLDER);
				return true;
			}
		});
		prefExportS89Excelx4 = (PreferenceScreen) findPreference("prefExportS89Excelx4");
		SetSummaryExportS89ExcelFilex4();
		// Clicking builds the template if it is missing, then opens it in a viewer.
		prefExportS89Excelx4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openS89Excelx4();
				return true;
			}
		});
		((PreferenceScreen) findPreference("prefExportS89ExcelConf")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return openPreference("PREFS_EXPORT_S89_EXCEL");
			}
		});
		PreferenceScreen prefResetS89 = (PreferenceScreen) findPreference("prefExportS89ExcelReset");
		prefResetS89.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Reset runs only from the OK button. Cancel or back dismisses the dialog with no
				// change.
				new AlertDialog.Builder(mContext)
					.setIcon(AppUtils.getSecondaryIcon(mContext)).setTitle(2131755521)
					.setMessage(StringUtils.joinResourceLines(mContext, 2131755549, 2131755180))
					.setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						ResetS89();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
				return true;
			}
		});
		// prefs S99
		prefConfS99 = (CheckBoxPreference) findPreference("prefExportS99");
		prefConfS99.setSummaryOff(mContext.getString(2131755850, mContext.getString(2131755522)));
		SetSummaryS99();
		prefConfS99.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.equals(Boolean.TRUE)) {
					Intent intent = FileUtils.createDefaultPickerIntentNoType(mContext, KEY_prefExportS99Uri, KEY_prefExportS99File);
					startActivityForResult(intent, GET_S99_FILE);
					return false;
				}
				// Unlike the S89 checkboxes, turning this one off also deletes the stored file
				// key.
				releasePersistableUriPermissionDocument(KEY_prefExportS99Uri);
				backupManagerDataChanged();
				deleteSettings(KEY_prefExportS99File);
				return true;
			}
		});
		// S99
		prefExportS99Folder = (PreferenceScreen) findPreference("prefExportS99Folder");
		SetSummaryExportS99Folder();
		prefExportS99Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = FileUtils.createTreeIntentForLollipop(
						mContext, KEY_prefExportS99FolderUri, KEY_prefExportS99Folder, (String) prefExportS99Folder.getTitle());
				startActivityForResult(intent, GET_S99_FOLDER);
				return true;
			}
		});
		((PreferenceScreen) findPreference("prefExportS99Conf")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return openPreference("PREFS_EXPORT_S99");
			}
		});
		// prefs S140
		prefExportS140ExcelFolder = (PreferenceScreen) findPreference("prefExportS140ExcelFolder");
		// Each folder entry reads its summary through the same key pair its picker result is saved
		// under.
		SetSummaryExportS140ExcelFolder();
		prefExportS140ExcelFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = FileUtils.createTreeIntentForLollipop(
						mContext, KEY_prefExportS140ExcelFolderUri, KEY_prefExportS140ExcelFolder, (String) prefExportS140ExcelFolder.getTitle());
				startActivityForResult(intent, GET_S140EXCEL_FOLDER);
				return true;
			}
		});
		prefExportS140Excel = (PreferenceScreen) findPreference("prefExportS140Excel");
		SetSummaryExportS140ExcelFile();
		prefExportS140Excel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openS140Excel();
				return true;
			}
		});
		((PreferenceScreen) findPreference("prefExportS140ExcelConf")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return openPreference("PREFS_EXPORT_S140_EXCEL");
			}
		});
		PreferenceScreen prefResetS140 = (PreferenceScreen) findPreference("prefExportS140ExcelReset");
		prefResetS140.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Same confirmation flow as the S89 reset, with its own title, calling ResetS140
				// on OK.
				new AlertDialog.Builder(mContext)
					.setIcon(AppUtils.getSecondaryIcon(mContext)).setTitle(2131755511)
					.setMessage(StringUtils.joinResourceLines(mContext, 2131755549, 2131755180))
					.setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						ResetS140();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
				return true;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// See which child activity is calling us back.
		if (resultCode == Activity.RESULT_OK) {
			// Each save is wrapped separately, so a bad result is reported instead of ending the
			// activity.
			switch (requestCode) {
			case GET_S140EXCEL_FOLDER:
				try {
					saveS140ExcelFolder(data);
				} catch (Exception ex) {
					AppMessenger.reportActivityException(ex, mActivity);
				}
				break;
			case GET_S89EXCEL_FOLDER:
				try {
					saveS89ExcelFolder(data);
				} catch (Exception ex) {
					AppMessenger.reportActivityException(ex, mActivity);
				}
				break;
			case GET_S89_FOLDER:
				try {
					saveS89PdfFolder(data);
				} catch (Exception ex) {
					AppMessenger.reportActivityException(ex, mActivity);
				}
				break;
			case GET_S89x1_FILE:
				try {
					saveS89x1File(data);
				} catch (Exception ex) {
					AppMessenger.reportActivityException(ex, mActivity);
				}
				break;
			case GET_S89x4_FILE:
				try {
					saveS89x4File(data);
				} catch (Exception ex) {
					AppMessenger.reportActivityException(ex, mActivity);
				}
				break;
			case GET_S99_FILE:
				try {
					saveS99File(data);
				} catch (Exception ex) {
					AppMessenger.reportActivityException(ex, mActivity);
				}
				break;
			case GET_S99_FOLDER:
				try {
					saveS99Folder(data);
				} catch (Exception ex) {
					AppMessenger.reportActivityException(ex, mActivity);
				}
				break;
			// After the templates folder changes, both template summaries are refreshed too,
			// because their targets are resolved inside that folder.
			case 7642:
				// templates folder chosen
				try {
					saveFolderAsset(data);
					SetSummaryExportTemplatesFolder();
					SetSummaryExportS89ExcelFilex4();
					SetSummaryExportS140ExcelFile();
				} catch (Exception ex) {
					AppMessenger.reportActivityException(ex, mActivity);
				}
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		if (AppUtils.handlePermissionResult(mActivity, requestCode, results)) {
			switch (requestCode) {
			case PERMISSION_OPEN_S140:
				openS140Excel();
				break;
			case PERMISSION_OPEN_S89x4:
				openS89Excelx4();
				break;
			case PERMISSION_RESET_S140:
				ResetS140();
				break;
			case PERMISSION_RESET_S89:
				ResetS89();
				break;
			}
		}
	}
}
