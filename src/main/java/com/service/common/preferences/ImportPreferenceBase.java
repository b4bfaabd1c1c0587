/*
 * Imports data from a user-picked file into the app and explains to the user how such a file must
 * be laid out. LoadPreferences wires two preferences. One opens a file picker whose result reaches
 * onActivityResult. The other shows how-to text built by the subclass's iStringBuilder list. A
 * picked file goes through CheckReadyToImport, which matches workbook sheet names or file type to
 * ImportItem entries and shows a selection dialog; then a contacts-permission check, then
 * ConfirmDialogImport, which runs the subclass listener for each checked item on a worker thread.
 * Progress and the final summary flow from ProgressImport through Handler messages to a
 * ProgressDialog, while fileResult and itemsDialog carry the pending import across the permission
 * request and saved instance state.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.service.common.DateUtils;
import com.service.common.AppUtils;
import com.service.common.widgets.ButtonContact;

import app.util.AppMessenger;
import app.util.StringUtils;

import app.cursorlist.DrawableIds;
import app.cursorlist.StringIds;

import app.share.FileUtils;

import app.db.DatabaseAdapter;

import data.Workbook;
import data.Workbook.Sheet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ImportPreferenceBase extends PreferenceBase {
	/**
	 * Builds the localized how-to text for one table, labelling each described column with the
	 * next letter of alfabet; isPdf and isJWPUB choose the layout in ShowHowImport and the file
	 * types LoadPreferences offers.
	 */
	public static class iStringBuilder {
		private final Context context;
		private final StringBuilder text;
		/**
		 * Index into alfabet, advanced by appendColumn and skipColumn; alfabet holds 26 letters,
		 * so a 27th column would make charAt throw StringIndexOutOfBoundsException.
		 */
		private int column;
		private final String alfabet;
		public boolean isPdf = false;
		public boolean isJWPUB = false;
		
		public iStringBuilder(Context ctx) {
			context = ctx;
			text = new StringBuilder();
			column = 0;
			alfabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		}
		
		/**
		 * Formats the columnName resource with the current letter, so after two appendColumn calls
		 * the next label uses 'C'.
		 */
		private String GetColumnName() {
			return context.getString(StringIds.columnName, alfabet.charAt(column));
		}
		public iStringBuilder append(int resId) {
			text.append(context.getString(resId));
			return this;
		}
		public iStringBuilder append(String str) {
			text.append(str);
			return this;
		}
		public iStringBuilder appendColumn(int resId) {
			return appendColumn(context.getString(resId));
		}
		public iStringBuilder appendColumn(String str) {
			// A first call with "Name" appends a newline, a bullet, the label for column A, the
			// separator and " Name", then moves the counter on to B.
			text.append("\n \u2022 ").append(GetColumnName()).append(context.getString(StringIds.labelSeparator)).append(" ").append(str);
			column++;
			return this;
		}
		public iStringBuilder appendInfo(int resId) {
			text.append(" (").append(context.getString(resId)).append(")");
			return this;
		}
		public iStringBuilder appendInfoLong(int resId) {
			return appendInfoLong(context.getString(resId));
		}
		/**
		 * Adds a semicolon and an indented continuation line under the current column entry.
		 */
		public iStringBuilder appendInfoLong(String str) {
			text.append(";\n   ").append(str);
			return this;
		}
		public iStringBuilder appendManWoman() { return appendInfoLong(StringIds.infoManWoman); }
		public iStringBuilder appendNewLine() {
			text.append("\n");
			return this;
		}
		public iStringBuilder appendTitle(int resId) {
			return appendTitle(context.getString(resId));
		}
		public iStringBuilder appendTitle(String str) {
			text.append(str).append(context.getString(StringIds.labelSeparator));
			return this;
		}
		public iStringBuilder appendYesNo() { return appendInfoLong(StringIds.infoYesNo); }
		public iStringBuilder setJWPUB(boolean value) {
			isJWPUB = value;
			return this;
		}
		public iStringBuilder setPdf(boolean value) {
			isPdf = value;
			return this;
		}
		/**
		 * Leaves a letter unused so the following columns keep the letters they have in the sheet.
		 */
		public iStringBuilder skipColumn() {
			column++;
			return this;
		}
		@Override
		public String toString() {
			return text.toString();
		}
	}
	
	/**
	 * One importable table: index is handed to the listener as iTypeImport, resTitle labels
	 * dialogs, key is compared with sheet names, and sheetId, rowsCount and isChecked are filled
	 * in while the file is examined and the user chooses.
	 */
	public static class ImportItem {
		/**
		 * Each key gets the item's position appended, e.g. "key0" and "key1", so a whole list fits
		 * in one Bundle without collisions.
		 */
		private static final String Key_index = "index";
		private static final String Key_resTitle = "resTitle";
		private static final String Key_key = "key";
		private static final String Key_isChecked = "isChecked";
		private static final String Key_sheetId = "sheetId";
		private static final String Key_checkContactPermission = "checkContactPermission";
		private static final String Key_rowsCount = "rowsCount";
		public enum Type { XLSX, PDF,JWPUB }
		
		int resTitle;
		int index;
		String key;
		boolean isChecked;
		int sheetId;
		boolean checkContactPermission = false;
		public int rowsCount;
		Type type;
		
		public ImportItem(int index, int resTitle, String key) {
			this.index = index;
			this.resTitle = resTitle;
			this.key = key;
			this.type = Type.XLSX;
		}
		public ImportItem(int index, int resTitle, String key, boolean checkContactPermission) {
			this(index, resTitle, key);
			this.checkContactPermission = checkContactPermission;
		}
		
		public ImportItem(int index, int resTitle, String key, Type reportType) {
			this(index, resTitle, key);
			this.type = reportType;
		}
		
		/**
		 * Reads back what saveInstanceState wrote under the same suffix; an absent key yields the
		 * Bundle default of 0, null or false.
		 */
		public ImportItem(Bundle savedState, int index1) {
			index = savedState.getInt(Key_index + index1);
			resTitle = savedState.getInt(Key_resTitle + index1);
			key = savedState.getString(Key_key + index1);
			isChecked = savedState.getBoolean(Key_isChecked + index1);
			sheetId = savedState.getInt(Key_sheetId + index1);
			checkContactPermission = savedState.getBoolean(Key_checkContactPermission + index1);
			rowsCount = savedState.getInt(Key_rowsCount + index1);
		}
		
		public void saveInstanceState(Bundle b, int index1) {
			b.putInt(Key_index + index1, index);
			b.putInt(Key_resTitle + index1, resTitle);
			b.putString(Key_key + index1, key);
			b.putBoolean(Key_isChecked + index1, isChecked);
			b.putInt(Key_sheetId + index1, sheetId);
			b.putBoolean(Key_checkContactPermission + index1, checkContactPermission);
			b.putInt(Key_rowsCount + index1, rowsCount);
		}
	}

	/**
	 * An activity implementing this is asked to refresh once the import summary has been shown.
	 */
	public interface CallbacksRefresh {
		void onRefresh();
	}

	/**
	 * Request code passed with the READ_CONTACTS request and matched again in
	 * onRequestPermissionsResult.
	 */
	public static final int PERMISSION_READ_CONTACT = 2874;

	// <editor-fold defaultstate="collapsed" desc="Async Progress Message">
	private static class MyHandler extends Handler {

		/**
		 * Weak references let a queued message arrive after the activity is gone without keeping
		 * it or the dialog alive; such messages are then ignored.
		 */
		private final WeakReference<Activity> wActivity;
		private final WeakReference<ProgressDialog> wProgressDlg;

		public MyHandler(Activity activity, ProgressDialog dlg) {
			wActivity = new WeakReference<Activity>(activity);
			wProgressDlg = new WeakReference<ProgressDialog>(dlg);
		}

		/**
		 * Runs on the looper of the thread that created the handler, the UI thread via
		 * ConfirmDialogImport, so messages sent by the import thread may touch views here.
		 */
		@Override
		public void handleMessage(Message msg) {

			Activity activity = wActivity.get();
			if(activity != null) {
				ProgressDialog dlg = wProgressDlg.get();
				switch(msg.what){
					case Key_Close:
						if(dlg != null)
							dlg.dismiss();
						// Both values come from CloseProgressBar, which puts Failed into arg1 and
						// Imported into arg2.
						int countSkipped = msg.arg2;
						int countImported = msg.arg1;
						StringBuilder sb = new StringBuilder();
						// A positive arg2 gives a plural message with that count; otherwise an
						// arg1 of zero gives the nothing-changed text, and otherwise the first
						// line stays empty.
						if(countSkipped > 0) {
							String msgSkipped =  activity.getResources().getQuantityString(DrawableIds.rowsImported, countSkipped, countSkipped);
							sb.append(msgSkipped);
						} else if(countImported == 0) {
							String msgNothingChanged = activity.getString(StringIds.importNothingChanged);
							sb.append(msgNothingChanged);
						}
						// obj holds the failed row numbers; when present the summary becomes a
						// modal alert, with bullets added only if a first line exists, e.g. " •
						// <count line>\n • <failed label> 3, 7".
						if(msg.obj != null) {
							if(sb.length() > 0) {
								sb.insert(0, " \u2022 ")
										.append("\n \u2022 ");
							}
							sb.append(activity.getString(StringIds.importRowsFailed))
									.append(msg.obj);
							AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
							alertbox
									.setIcon(AppUtils.getAppIcon(activity))
									.setTitle(StringIds.importTitle)
									.setMessage(sb.toString())
									.setCancelable(false)
									.setPositiveButton(android.R.string.ok, null)
									.show();
						} else {
							// Without failed rows a positive arg1 adds a second plural line and
							// everything is shown as a long toast.
							if(countImported > 0) {
								if(sb.length() > 0)
									sb.append("\n");
								sb.append(activity.getResources().getQuantityString(DrawableIds.rowsFailed, countImported, countImported));
							}
							AppMessenger.showLongToast(activity, sb.toString());
						}
						if (activity instanceof CallbacksRefresh) {
							((CallbacksRefresh)activity).onRefresh();
						}
						break;
					// arg1 is a string resource id, taken from ImportItem.resTitle.
					case Key_UpdateTitle:
						if(dlg != null)
							dlg.setTitle(msg.arg1);
						break;
					case Key_UpdateMax:
						if(dlg != null)
							dlg.setMax(msg.arg1);
						break;
					case Key_Progress:
						if(dlg != null)
							dlg.incrementProgressBy(1);
						break;
				}
			}
		}
	}
	// </editor-fold>

	public static class ProgressImport {
		/**
		 * Shared between the worker thread and the UI: the listener calls Performstep per row,
		 * addRowFailed on bad rows and may raise Imported, and every dialog change goes through
		 * Handler messages so the worker never touches views.
		 */
		public int Imported = 0;
		private int Failed = 0;
		private StringBuilder strFailed;
		private Context context;
		private final Handler progressHandler;
		
		/**
		 * The initial maximum is the sum of rowsCount over checked items; a listener that learns
		 * the real total later can reset it with UpdateMax.
		 */
		public ProgressImport(Activity activity, List<ImportItem> items) {
			context = activity;
			int countForImport = 0;
			for(ImportItem item : items) {
				if(item.isChecked)
					countForImport += item.rowsCount;
			}
			// The dialog is created and shown here, so this constructor must run on the UI thread.
			ProgressDialog p = new ProgressDialog(activity);
			p.setIcon(AppUtils.getDefaultIcon(activity));
			p.setMessage(activity.getString(StringIds.importProgress));
			p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			p.setProgress(0);
			p.setTitle(StringIds.importProgress);
			p.setMax(countForImport);
			p.show();
			progressHandler = new MyHandler(activity, p);
		}
		
		/**
		 * Sent once from the finally block of the import runnable, whether or not the import
		 * threw.
		 */
		private void CloseProgressBar() {
			Message confirmSuccess = progressHandler.obtainMessage();
			confirmSuccess.what = Key_Close;
			confirmSuccess.arg1 = Failed;
			confirmSuccess.arg2 = Imported;
			if(strFailed != null)
				confirmSuccess.obj = strFailed.toString();
			progressHandler.sendMessage(confirmSuccess);
		}
		
		private void UpdateTitle(int resImport){
			Message title = progressHandler.obtainMessage();
			title.what = Key_UpdateTitle;
			title.arg1 = resImport;
			progressHandler.sendMessage(title);
		}
		
		public void UpdateMax(int max){
			Message updateMax = progressHandler.obtainMessage();
			updateMax.what = Key_UpdateMax;
			updateMax.arg1 = max;
			progressHandler.sendMessage(updateMax);
		}
		
		public void Performstep(){
			Message msg = progressHandler.obtainMessage();
			msg.what = Key_Progress;
			progressHandler.sendMessage(msg);
		}
		
		/**
		 * Builds a comma-separated list of row numbers; rows 3 then 7 give " 3, 7", while Failed
		 * counts them.
		 */
		public void addRowFailed(int rowIndex){
			Failed++;
			if(strFailed == null)
				strFailed = new StringBuilder();
			else
				strFailed.append(",");
			strFailed.append(" ").append(rowIndex);
		}
		
		public void addRowFailed(Sheet.Row row) {
			addRowFailed(row.rowNumber);
		}
	}
	
	/**
	 * Tries the email first, then each non-empty phone in order, stopping at the first match;
	 * returns null when all are empty or none resolve.
	 */
	public static String getContactUri(Context context, String email, String... arrPhones) {
		String photoUri = null;
		if(!StringUtils.isEmpty(email))
			photoUri = getContactUriFromEmail(email, context);
		if(photoUri == null)
			for(String phone : arrPhones) {
				if(!StringUtils.isEmpty(phone)) {
					photoUri = getContactUriFromPhone(phone, context);
					if(photoUri != null)
						break;
				}
			}
		return photoUri;
	}
	
	
	/**
	 * Asks another installed package for data by an ordered broadcast and imports the URI it
	 * returns as result data.
	 */
	public static void callImport(final Activity activity, String packageNameFrom) {
		callImport(activity, null, packageNameFrom);
	}
	
	public static void callImport(final Activity activity, PreferenceFragment pref, String packageNameFrom) {
		Intent intent = new Intent();
		
		// The receiver class is named from the target package, e.g. "com.x" gives
		// "com.x.AlarmReceiver".
		String activityClass = packageNameFrom + ".AlarmReceiver";
		intent.setClassName(packageNameFrom, activityClass);
		intent.setAction("com.service.import");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("fromPackage", activity.getPackageName());

		// The anonymous receiver is the final receiver, so it runs after every other one and reads
		// the result data they set; -1 is the initial result code.
		activity.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String resultData = getResultData();
					if (StringUtils.isEmpty(resultData))
						AppMessenger.showShortToastRes(activity, StringIds.importNoResult);
					else {
						DatabaseAdapter.ImportListener callbackImport = activity instanceof DatabaseAdapter.ImportListener
								? (DatabaseAdapter.ImportListener)activity : null;
						Uri uri = Uri.parse(resultData);
						DatabaseAdapter.importFromUri(activity, callbackImport, uri);
						// The package-scoped revokeUriPermission overload exists from API 26,
						// hence the version check.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							activity.revokeUriPermission(activity.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				} catch (Exception e) {
					AppMessenger.reportException(e, context);
				}
			}

		}, null, -1, null, null);
	}
	/**
	 * Takes the lookup key and id of the first matching row and builds a CONTENT_LOOKUP_URI of the
	 * form .../lookup/<key>/<id>; no row or any exception, including a null cursor, yields null.
	 */
	private static String getContactUri(Uri uri, Context context) {
		Cursor cursor = null;
		try {
			String[] projection = new String[] {
					ContactsContract.Contacts.LOOKUP_KEY, BaseColumns._ID
			};
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if(cursor.moveToFirst()) {
				Uri lookup = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cursor.getString(0));
				Uri result = ContentUris.withAppendedId(lookup, cursor.getInt(1));
				return result.toString();
			}
		} catch (Exception e) {
			AppMessenger.reportException(e, context);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Titles follow list order, so a dialog position equals the index into items.
	 */
	private static CharSequence[] getCharSequence(Context context, List<ImportItem> items) {
		CharSequence[] names = new CharSequence[items.size()];
		int i = 0;
		for(ImportItem item : items) {
			names[i++] = context.getText(item.resTitle);
		}
		return names;
	}
	/**
	 * Expects the eight-digit text already accepted by IsFormatYYYYDDMM; one is subtracted from
	 * the month to match SimpleDate's zero-based month, as in the 1899,11,30 base below.
	 */
	private static DateUtils.SimpleDate getValueDate(String strValue) {
		int year = Integer.parseInt(strValue.substring(0,4));
		int month = Integer.parseInt(strValue.substring(4,6)) - 1;
		int day = Integer.parseInt(strValue.substring(6));
		return new DateUtils.SimpleDate(year, month, day);
	}
	/**
	 * Reads characters 0-3 as year 1900-2199, 4-5 as month 1-12 and 6-7 as day 1-31; the day is
	 * not checked against the month's length.
	 */
	private static boolean IsFormatYYYYDDMM(String strValue) {
		boolean result = false;
		if(StringUtils.isNumeric(strValue) && strValue.length() == 8) {
			int year = Integer.parseInt(strValue.substring(0,4));
			int month = Integer.parseInt(strValue.substring(4,6));
			int day = Integer.parseInt(strValue.substring(6));
			result = year >= 1900 && year <= 2199 && month >= 1 && month <= 12 && day >= 1 && day <= 31;
		}
		return result;
	}
	/**
	 * Dots and hyphens become spaces, then the result is trimmed; a result that is empty becomes
	 * null, and null or empty input is returned unchanged.
	 */
	public static String getPhoneNumber(String phones) {
		String mobile = phones;
		if(!StringUtils.isEmpty(phones)) {
			mobile = phones.replace(".", " ").replace("-", " ").trim();
			if(mobile.equals(""))
				mobile = null;
		}
		return mobile;
	}

	/**
	 * Never returns null: a cell yielding no date gives a default-constructed SimpleDate.
	 */
	public static DateUtils.SimpleDate getValueDate(Context context, Sheet.Row row, int index) {
		DateUtils.SimpleDate dateValue = null;
		if(row != null)
			switch(row.getCellType(index)) {
				case Date:
					Date date = row.getDate(index);
					// An epoch time of zero marks an empty date cell.
					if(date.getTime() != 0)
						dateValue = new DateUtils.SimpleDate(row.getDate(index));
					break;
				case Boolean:
					break;
				case Number:
					int flagNum = row.getInt(index, 0);
					if(flagNum != 0) {
						String fullNum = String.valueOf(flagNum);
						// An eight-digit number in year-month-day form is read as such; any other
						// value counts days from the spreadsheet base, so 1 gives one day after
						// that base.
						if(IsFormatYYYYDDMM(fullNum))
							dateValue = getValueDate(fullNum);
						else {
							dateValue = new DateUtils.SimpleDate(1899,11,30);
							dateValue.addDays(flagNum);
						}
					}
					break;
				default:
					// Text is tried first as eight digits, then handed to SimpleDate's own parser
					// with the context.
					String sValue = row.getString(index,"");
					if(IsFormatYYYYDDMM(sValue))
						dateValue =  getValueDate(sValue);
					else
						dateValue = new DateUtils.SimpleDate(sValue, context);
					break;
			}
		if(dateValue == null)
			dateValue = new DateUtils.SimpleDate();
		return dateValue;
    }
	/**
	 * Returns "hours:minutes" text from the cell, or null when it is empty or zero.
	 */
	public static String getValueTime(Sheet.Row row, int index) {
		String strMinute = null;
		if(row != null)
			switch(row.getCellType(index)) {
				case Date:
					Date date = row.getDate(index);
					if(date.getTime() != 0)
						strMinute = new DateUtils.TimeOfDay(date.getHours(), date.getMinutes()).toHourMinuteString();
					break;
				case Boolean:
					break;
				case Number:
					double number = row.getNumber(index, 0);
					if(number != 0) {
						// E.g. 0.5 gives 0.5*24*60 = 720 minutes, which TimeOfDay(0, 720) turns
						// into twelve hours.
						int flagNum = (int)(number * 24d * 60d);// fraction of a day to minutes
						strMinute = new DateUtils.TimeOfDay(0,flagNum).toHourMinuteString();
					}
					break;
				default:
					String sValue = row.getString(index, "");
					DateUtils.TimeOfDay time = new DateUtils.TimeOfDay(sValue);
					if(!time.isZero())
						strMinute = time.toHourMinuteString();
					break;
			}
		return strMinute;
	}
	/**
	 * Returns the contact's thumbnail URI as text, or null when no contact URI is given or
	 * ButtonContact finds no thumbnail.
	 */
	public static String getPhotoUri(Context mContext, String lookupContactUri) {
		if(!StringUtils.isEmpty(lookupContactUri)) {
			Uri uriImage = ButtonContact.queryThumbnailUri(mContext, Uri.parse(lookupContactUri));
			if(uriImage != null) {
				return uriImage.toString();
			}
		}
		return null;
	}
	public static String getContactUriFromPhone(String phone, Context context) {
		// Uri.encode keeps characters such as '+' or spaces inside a single path segment of the
		// filter URI.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		return getContactUri(uri, context);
	}
	public static String getContactUriFromEmail(String email, Context context) {
		Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email));
		return getContactUri(uri, context);
	}

	/**
	 * Overload that shows no toast when nothing is found.
	 */
	private static boolean CheckReadyToImport(Activity activity, List<ImportItem> items, FileUtils.FileTarget result, List<ImportItem> allItemsForShow, OnClickImportListener callListener) {
		return  CheckReadyToImport(activity, items, result, allItemsForShow, callListener, false);
	}
	/**
	 * Fills items from allItemsForShow and shows the selection dialog; it returns true only when
	 * that dialog was shown. Type code 8 selects PDF-typed items and 512 JWPUB-typed ones; any
	 * other file is read as a workbook and each sheet is matched by name to the first item whose
	 * key equals it.
	 */
	public static boolean CheckReadyToImport(Activity activity, List<ImportItem> items, FileUtils.FileTarget result, List<ImportItem> allItemsForShow, OnClickImportListener callListener, boolean messageForNonImport) {
		boolean isReadyForImport = false;
		try {
			int rowsCount = 0;
			if(result.isType(activity, 8)) {
				for(ImportItem it : allItemsForShow) {
					if(it.type == ImportItem.Type.PDF)
						items.add(it);
				}
			} else if(result.isType(activity, 512)) {
				for(ImportItem it : allItemsForShow) {
					if(it.type == ImportItem.Type.JWPUB)
						items.add(it);
				}
			} else {
				Workbook workbook = new Workbook();
				if(!result.exportTo(activity, workbook))
					return false;
				for(int i = 0; i < workbook.getSheetCount(); i++) {
					Sheet sheet = workbook.getSheet(i);
					// After the loop this holds the last sheet's row count, which the no-match
					// branch copies into every item.
					rowsCount = sheet.getRowCount();
					for(ImportItem it : allItemsForShow)
						if(StringUtils.equalsNullSafe(it.key, sheet.name)) {
							it.sheetId = sheet.getSheetId();
							it.isChecked = true;
							it.rowsCount = rowsCount;
							items.add(it);
							break;
						}
				}
			}
			// A single candidate is checked by default, since PDF and JWPUB items are not checked
			// by the code above.
			if(items.size() == 1)
				items.get(0).isChecked = true;
			// UI
			if(items.size() > 0) {
				// The listener writes each toggle back into items, so the OK handler sees the
				// user's final choice.
				boolean[] checkSheet = new boolean[items.size()];
				for(int i = 0; i < items.size(); i++)
					checkSheet[i] = items.get(i).isChecked;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(AppUtils.getDefaultIcon(activity))
				       .setTitle(StringUtils.joinResourceText(activity, StringIds.importTitle, "\n" + result.getDisplayNameOf(activity)))
				       .setMultiChoiceItems(getCharSequence(activity, items), checkSheet,
				                            new DialogInterface.OnMultiChoiceClickListener() {
					                            public void onClick(DialogInterface dialog, int index, boolean isChecked) {
						                            items.get(index).isChecked = isChecked;
					                            }
				                            })
				       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int which) {
						       ConfirmDialogImportCheckPermission(activity, items, result, callListener);
					       }
				       })
				       .setNegativeButton(android.R.string.cancel, null);
				builder.setCancelable(false).show();
				isReadyForImport = true;
			} else if(messageForNonImport)
				AppMessenger.showLongToastRes(activity, StringIds.importNothingFound);
			else
				for(ImportItem it : allItemsForShow)
					it.rowsCount = rowsCount;
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, activity);
		}
		// False means nothing matched, the file could not be read or an exception was reported;
		// ConfirmImport then offers a manual choice.
		return isReadyForImport;
	}
	
	/**
	 * Only the first checked item needing contacts is looked at; if permission is missing it is
	 * requested and the import resumes from onRequestPermissionsResult with itemsDialog and
	 * fileResult.
	 */
	private static void ConfirmDialogImportCheckPermission(Activity activity, List<ImportItem> items, FileUtils.FileTarget result, OnClickImportListener callListener) {
		for(ImportItem it : items) {
			if (it.isChecked && it.checkContactPermission) {
				if (!AppUtils.checkPermissions(activity, PERMISSION_READ_CONTACT, android.Manifest.permission.READ_CONTACTS)) // returns false and requests permissions, else returns true
					return;
				else
					break;
			}
		}
		ConfirmDialogImport(activity, items, result, callListener); // ready to import
	}

	/**
	 * The progress dialog is built on the calling UI thread, then the import runs on a new thread.
	 */
	public static void ConfirmDialogImport(Activity activity, List<ImportItem> items, FileUtils.FileTarget fileResult, OnClickImportListener callListener) {
		ProgressImport pi = new ProgressImport(activity, items);
		Runnable run = GetRunnableImport(activity, items, fileResult, callListener, pi);
		new Thread(run).start();
	}

	/**
	 * Calls the listener for each checked item in list order on the worker thread; on success the
	 * ImportListener is notified on the UI thread, and the finally block closes the progress
	 * dialog even after an exception.
	 */
	private static Runnable GetRunnableImport(final Activity activity, final List<ImportItem> items,  final FileUtils.FileTarget fileResult, final OnClickImportListener callListener, final ProgressImport pi) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					for(ImportItem it : items) {
						if(it.isChecked){
							pi.UpdateTitle(it.resTitle);
							callListener.onClick(fileResult, it.index, it.sheetId, pi);
						}
					}
					if(activity instanceof DatabaseAdapter.ImportListener) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DatabaseAdapter.ImportListener callback = (DatabaseAdapter.ImportListener)activity;
								callback.onSuccess();
							}
						});
					}
				} catch (Exception e) {
					AppMessenger.reportActivityException(e, activity);
				} finally {
					pi.CloseProgressBar();
				}
			}
		};
	}
	private CharSequence[] getCharSequence(List<ImportItem> items ) {
		return getCharSequence(mContext, items);
	}

	public abstract List<iStringBuilder> getHowToImport();

	/**
	 * The how-to chooser lists getItemsToImport titles and passes the chosen position here, so
	 * getHowToImport must return its builders in the same order and number.
	 */
	private void ShowHowImport(int which) {
		ImportPreferenceBase.iStringBuilder builder = getHowToImport().get(which);
		// PDF and JWPUB share the shorter layout.
		if (builder.isPdf) {
			ShowHowImportFilePDF(builder.toString());
		} else if (builder.isJWPUB) {
			ShowHowImportFilePDF(builder.toString());
		} else
			ShowHowImportFileExcel(builder.toString());
	}
	private void ShowHowImportFile(StringBuilder strMessage) {
		new AlertDialog.Builder(mContext)
		.setTitle(StringIds.howToImportTitle)
		.setIcon(AppUtils.getAppIcon(mContext))
		.setMessage(strMessage.toString())
		.setPositiveButton(android.R.string.ok, null)
		.setCancelable(true).show();
	}
	/**
	 * The sheet description is inserted between step 2 and step 3 of the eight numbered steps.
	 */
	private void ShowHowImportFileExcel(String howToImportSheet) {
		StringBuilder strMessage = new StringBuilder();
		strMessage.append(mContext.getString(StringIds.howToImportHeader)).append("\n\n");
		strMessage.append("1- ").append(StringUtils.joinResourceLines(mContext, StringIds.howToImportStep1, StringIds.howToImportStep1Details)).append("\n\n");
		strMessage.append("2- ").append(mContext.getString(StringIds.howToImportStep2)).append("\n\n");
		strMessage.append(howToImportSheet).append("\n\n");
		strMessage.append("3- ").append(mContext.getString(StringIds.howToImportStep3)).append("\n\n");
		strMessage.append("4- ").append(mContext.getString(StringIds.howToImportStep4)).append("\n\n");
		strMessage.append("5- ").append(mContext.getString(StringIds.howToImportStep5)).append("\n\n");
		strMessage.append("6- ").append(mContext.getString(StringIds.howToImportStep6)).append("\n\n");
		strMessage.append("7- ").append(mContext.getString(StringIds.howToImportStep7)).append("\n\n");
		strMessage.append("8- ").append(mContext.getString(StringIds.howToImportStep8));
		ShowHowImportFile(strMessage);
	}
	/**
	 * The description comes first, followed by steps 4-7 renumbered 1-4.
	 */
	private void ShowHowImportFilePDF(String howToImportSheet) {
		StringBuilder strMessage = new StringBuilder();
		strMessage.append(howToImportSheet).append("\n\n");
		strMessage.append(mContext.getString(StringIds.howToImportHeader)).append("\n\n");
		strMessage.append("1- ").append(mContext.getString(StringIds.howToImportStep4)).append("\n\n");
		strMessage.append("2- ").append(mContext.getString(StringIds.howToImportStep5)).append("\n\n");
		strMessage.append("3- ").append(mContext.getString(StringIds.howToImportStep6)).append("\n\n");
		strMessage.append("4- ").append(mContext.getString(StringIds.howToImportStep7));
		ShowHowImportFile(strMessage);
	}

	public abstract OnClickImportListener GetImportListener();
	
	/**
	 * Request code of the file picker, checked in onActivityResult.
	 */
	protected static final int RESULT_GETFILE = 36;
	public static final String Key_itemsDialogSize = "itemsDialogSize";
	
	/**
	 * Message codes that ProgressImport sends and MyHandler switches on.
	 */
	private static final int Key_UpdateTitle = 101;
	private static final int Key_UpdateMax = 102;
	private static final int Key_Progress = 103;
	private static final int Key_Close = 104;
	
	/**
	 * Set in LoadPreferences from the how-to builders; they decide which extra file types the
	 * picker offers.
	 */
	private boolean hasPdf = false;
	private boolean hasJWPUB = false;
	
	/**
	 * Kept so the permission callback and restored state can resume the import of the same file.
	 */
	protected FileUtils.FileTarget fileResult;
	
	/**
	 * Items chosen for the current file; replaced for every picked file and saved or restored
	 * through the Bundle.
	 */
	private List<ImportItem> itemsDialog;
	
	/**
	 * LoadPreferences, and with it getHowToImport, runs inside this constructor before subclass
	 * field initializers, so the subclass result must not depend on its instance fields.
	 */
	public ImportPreferenceBase(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}
	public ImportPreferenceBase(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}
	/**
	 * The summary names the Excel type plus PDF and JWPUB once each if any how-to builder needs
	 * them.
	 */
	protected void LoadPreferences() {
		PreferenceScreen spref = (PreferenceScreen) findPreference("prefImportTables");
		StringBuilder strFT = new StringBuilder();
		strFT.append("XSLX"); // default type file (Excel)
		for(iStringBuilder how : getHowToImport())
			if(!hasPdf && how.isPdf) {
				hasPdf = true;
				strFT.append(", PDF");
			} else if(!hasJWPUB && how.isJWPUB) {
				hasJWPUB = true;
				strFT.append(", JWPUB");
			}
		spref.setSummary(mContext.getString(StringIds.importTablesSummary, strFT));
		spref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Code 64 is always offered; 8 and 512 are added alongside the PDF and JWPUB
				// flags.
				List<Integer> typeFiles = new ArrayList<>();
				typeFiles.add(64);
				if(ImportPreferenceBase.this.hasPdf) typeFiles.add(8);
				if(ImportPreferenceBase.this.hasJWPUB) typeFiles.add(512);
				Intent intentOpenFile = FileUtils.createPickerIntentForTypes(mContext, typeFiles);
				try {
					// The chosen file comes back through onActivityResult under RESULT_GETFILE.
					startActivityForResult(intentOpenFile, RESULT_GETFILE);
				} catch (Exception e) {
					AppMessenger.reportActivityException(e, mActivity);
				}
				return true;
			}
		});
		spref = (PreferenceScreen) findPreference("prefImportHowTo");
		spref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				List<ImportItem> allTables = getItemsToImport();
				// With one table the chooser is skipped.
				if(allTables.size() == 1)
					ShowHowImport(0);
				else {
					new AlertDialog.Builder(mActivity).setTitle(StringIds.howToImportTitle).setIcon(AppUtils.getAppIcon(mActivity))
					                                  .setSingleChoiceItems(getCharSequence(allTables), 0, null)
					                                  .setPositiveButton(android.R.string.ok,
					                                                     new DialogInterface.OnClickListener() {
						                                                     public void onClick(DialogInterface dialog, int which) {
							                                                     // Position 0 is preselected, so OK without a change
							                                                     // shows the first table.
							                                                     int userSelect = AppUtils.getCheckedPosition(dialog);
							                                                     ShowHowImport(userSelect);
						                                                     }
					                                                     })
					                                  .setCancelable(true)
					                                  .setNegativeButton(android.R.string.cancel, null).show();
				}
				return true;
			}
		});
	}
	public abstract List<ImportItem> getItemsToImport();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick is handled; a fresh itemsDialog discards any selection from an
		// earlier file.
		if(resultCode == Activity.RESULT_OK && requestCode == RESULT_GETFILE)
			try {
				fileResult = FileUtils.getFileFromIntent(data);
				itemsDialog = new ArrayList<>();
				ConfirmImport(fileResult);
			} catch (Exception e) {
				AppMessenger.reportActivityException(e, mActivity);
			}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Import resumes only when handlePermissionResult returns true and the code is the
		// contacts request.
		if(AppUtils.handlePermissionResult(mActivity, requestCode, grantResults)) {
			if (requestCode == PERMISSION_READ_CONTACT)
				ConfirmDialogImport(mActivity, itemsDialog, fileResult, GetImportListener()); // ready to import
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		// fileResult is always rebuilt from the Bundle, while itemsDialog is recreated only if a
		// positive size was saved.
		fileResult = new FileUtils.FileTarget(savedState);
		int iSize = savedState.getInt(Key_itemsDialogSize, 0);
		if(iSize > 0) {
			itemsDialog = new ArrayList<>();
			RestoreInstanceState(savedState, iSize, itemsDialog);
		}
	}
	/**
	 * Reads items 0 to iSize-1 written by SaveInstanceState and appends them to items.
	 */
	public static void RestoreInstanceState(Bundle savedState, int iSize, List<ImportItem> items) {
		for(int i = 0; i < iSize; i++) {
			ImportPreferenceBase.ImportItem it = new ImportPreferenceBase.ImportItem(savedState, i);
			items.add(it);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle b) {
		// The size key is written only when the list exists, so a missing list restores as none.
		if(fileResult != null)
			fileResult.saveState(b);
		SaveInstanceState(b, itemsDialog);
	}
	public static void SaveInstanceState(Bundle b, List<ImportPreferenceBase.ImportItem> items) {
		if(items != null) {
			b.putInt(Key_itemsDialogSize, items.size());
			int i = 0;
			for(ImportPreferenceBase.ImportItem it : items)
				it.saveInstanceState(b, i++);
		}
	}

	@Override
	public void close() {
		dispose();
	}
	
	/**
	 * When no selection dialog could be shown, the user picks one table by hand; it is forced to
	 * sheet id 1, checked, added to itemsDialog and passed on to the permission check, and OK
	 * without a pick (-1) does nothing.
	 */
	private void ConfirmImport(FileUtils.FileTarget fileResult) {
		List<ImportItem> allItemsForShow = this.getItemsToImport();
		OnClickImportListener callListener = GetImportListener();
		if(!CheckReadyToImport(mActivity, itemsDialog, fileResult, allItemsForShow, callListener)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setIcon(AppUtils.getDefaultIcon(mContext))
			       .setTitle(StringUtils.joinResourceText(mContext, StringIds.importTitle, "\n" + fileResult.getDisplayNameOf(mContext)))
			       .setSingleChoiceItems(getCharSequence(allItemsForShow), -1, null)
			       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
					       int userSelect = AppUtils.getCheckedPosition(dialog);
					       if(userSelect >= 0 && userSelect < allItemsForShow.size()) {
						       ImportItem it = allItemsForShow.get(userSelect);
						       it.sheetId = 1;
						       it.isChecked = true;
						       itemsDialog.add(it);
						       ConfirmDialogImportCheckPermission(mActivity, itemsDialog, fileResult, callListener);
					       }
				       }
			       })
			       .setNegativeButton(android.R.string.cancel, null).setCancelable(true).show();
		}
	}

	/**
	 * Provided by the subclass: iTypeImport is ImportItem.index, iSheet the matched sheet id, and
	 * pi receives per-row progress and failures.
	 */
	public interface OnClickImportListener {
		void onClick(FileUtils.FileTarget fileResult, int iTypeImport, int iSheet, ProgressImport pi);
	}

}
