/*
 * Gathers the helpers the app's screens share and chains several of them into flows. The group
 * dialogs run from showCursorDialog, which copies a cursor's rows, to showGroupEditor, whose OK
 * button validates the name, calls a GroupEditListener and then notifyActivityRefresh. The
 * permission helpers ask only when something is missing and leave the answer to
 * handlePermissionResult, which the activity's result callback calls. Edit screens copy a record
 * with cursorRowToBundle and later compare each view with that bundle through the *Changed methods
 * to tell whether anything was edited. Many public methods only forward to another one under a
 * different name.
 */
package com.service.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.PreferenceBase;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.AppMessenger;
import app.util.StringUtils;

/**
 * Shared helpers of the screens: dialogs, permissions, loaders, view values and the values that
 * go between views, bundles and cursors.
 */
public class AppUtils extends CursorColumnTypes {

	/**
	 * An entry of a toolbar spinner or tab list; -2 is "all", -3 "current". The callers' flag marks
	 * the first entry of a section of their lists; the spinners draw no sections.
	 */
	public static class GroupSelection {
		/**
		 * Both fields hold the same value: -2 and -3 mark the pseudo entries, and getGroupIdOrZero
		 * treats only positive values as real groups.
		 */
		public final long groupId;
		public final long id;
		/**
		 * name and label form the list text through toString; title, once setNames sets it,
		 * replaces that text only in getName.
		 */
		private String name, label, title;
		private boolean disabled;

		public GroupSelection(long groupId) {
			// The shorter constructors pass a null name or label and a false flag on to the
			// four-argument one.
			this(groupId, null, null, false);
		}

		public GroupSelection(long groupId, String name) {
			this(groupId, name, null, false);
		}

		public GroupSelection(long groupId, String name, boolean separated) {
			this(groupId, name, null, separated);
		}

		public GroupSelection(long groupId, String name, String label) {
			this(groupId, name, label, false);
		}

		/**
		 * disabled starts false and title starts null, so getName falls back to toString until
		 * setNames is called.
		 */
		public GroupSelection(long groupId, String name, String label, boolean separated) {
			this.groupId = groupId;
			this.id = groupId;
			this.name = name;
			this.label = label;
		}

		/** The toolbar title of the entry. */
		public String getName() {
			// Without a title, the toolbar shows the same joined name and label that the list
			// shows.
			return title != null ? title : toString();
		}

		/** The toolbar title and the text in the list. */
		public void setNames(String title, String name) {
			// The label is cleared, so toString now shows the new name alone while getName shows
			// the title.
			this.title = title;
			this.name = name;
			this.label = null;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public boolean isAllItems() {
			return groupId == -2;
		}

		public boolean isSpecial() {
			return groupId == -3;
		}

		public boolean isDisabled() {
			return disabled;
		}

		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}

		/** The group a new record goes to: none for "all", "current" and the other pseudo entries. */
		public long getGroupIdOrZero() {
			// For example, 12 gives 12, while -2 ("all") and -3 ("current") both give 0.
			return groupId > 0 ? groupId : 0;
		}

		/** Adds the group id as a query argument; "all" filters nothing. */
		public void addSelectionArgs(List args) {
			// The caller's selection clause must contain the group placeholder only when the entry
			// isn't "all"; otherwise the argument count won't match.
			if (!isAllItems())
				args.add(String.valueOf(groupId));
		}

		@Override
		public String toString() {
			// nullToEmpty turns a null join into "", so adapters that show this text never get
			// null.
			return StringUtils.nullToEmpty(StringUtils.joinWithSpace(name, label));
		}
	}

	public interface OkClickListener {
		/**
		 * dialogId tells one callback which dialog's OK was pressed; showEditDialog trims the text
		 * before it arrives.
		 */
		void onOkClicked(int dialogId, String text);
	}

	public interface ViewReadyCallback {
		void onViewReady(View view);
	}

	public interface GroupEditListener {
		/**
		 * Returns the new group's id; showGroupEditor counts any value above 0 as saved and then
		 * refreshes the activity.
		 */
		long onNewGroup(String name, View view);

		/**
		 * True means the edit was saved, which also triggers the activity refresh.
		 */
		boolean onEditGroup(long id, String newName, View view);

		boolean onDeleteGroup(long id);

		/**
		 * Only the editor's Cancel button calls this; closing the dialog with Back or a tap
		 * outside it doesn't.
		 */
		void onCancel();

		/**
		 * The editor's member-picking button calls this with the group's id, or with -2 for a
		 * group not yet created.
		 */
		void onSearchClick(long id);
	}

	/** Callbacks of the group dialogs; only creation is required. */
	public static abstract class GroupCreateListener implements GroupEditListener {
		/**
		 * The defaults refuse editing and deletion by returning false, so a create-only listener
		 * never causes a refresh through them.
		 */
		public boolean onEditGroup(long id, String newName, View view) {
			return false;
		}

		public boolean onDeleteGroup(long id) {
			return false;
		}

		public void onCancel() {
		}

		public void onSearchClick(long id) {
		}
	}

	/** A group listener whose dialogs offer picking the group's members. */
	public static abstract class SearchableGroupListener extends GroupCreateListener {
	}

	public interface ActivityCallback {
		/**
		 * notifyActivityRefresh calls this after a group is saved, so the activity reloads what it
		 * shows.
		 */
		void refreshUi();
	}

	public interface ConfirmableActivity {
		/**
		 * notifyActivityRefresh asks this before it calls refreshUi.
		 */
		boolean shouldConfirm();
	}

	public interface DbUpgradeHandler {
		void onDbOpen(SQLiteDatabase db);

		boolean onVersionCheck(SQLiteDatabase db, int oldVersion, int newVersion);

		void onDbMigrate(SQLiteDatabase db, int version);
	}

	// ---- licence ----

	public static boolean isPaidVersion(Context context) {
		// Always false, so callers of this method and of isContextPaid take the free path.
		return false;
	}

	public static boolean isContextPaid(Context context) {
		return isPaidVersion(context);
	}

	// ---- numbers and text ----

	public static int booleanToInt(boolean value) {
		// Booleans are stored as 1 or 0 in integer columns; isOne reads them back and treats any
		// value other than 1 as false.
		return value ? 1 : 0;
	}

	public static int favoriteToInt(boolean favorite) {
		return booleanToInt(favorite);
	}

	public static int checkedToInt(CheckBox checkBox) {
		return booleanToInt(checkBox.isChecked());
	}

	public static int toInt(CheckBox checkBox) {
		return checkedToInt(checkBox);
	}

	public static boolean isOne(int value) {
		return value == 1;
	}

	public static String integerToString(int value) {
		return String.valueOf(value);
	}

	public static String longToString(long value) {
		return String.valueOf(value);
	}

	public static int parseIntOrDefault(String text, int defaultValue) {
		try {
			// trim lets " 42 " parse as 42; null, empty or non-numeric text throws inside the try
			// and gives defaultValue.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int parseIntSafe(String text) {
		return parseIntOrDefault(text, 0);
	}

	public static int parseInt(String text) {
		return parseIntSafe(text);
	}

	public static long parseLongOrZero(String text) {
		try {
			// Follows the same rules as parseIntOrDefault with 0 as the fallback; text beyond the
			// long range also gives 0.
			return Long.parseLong(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Reads a decimal typed with either a point or a comma; anything else gives 0. */
	public static float parseFloatDefault(String text) {
		try {
			// For example, "3,5" and " 3.5 " both give 3.5, and null or empty text gives 0.
			return Float.parseFloat(text.trim().replace(',', '.'));
		} catch (Exception e) {
			return 0f;
		}
	}

	public static String roundTo(double value, int decimals) {
		// HALF_UP rounds 2.345 at 2 decimals to 2.35. stripTrailingZeros then turns 2.50 into
		// "2.5", and toPlainString keeps 100 as "100" instead of "1E+2".
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	public static String formatZeroPadded(int number, int width) {
		// The pattern is built from width: width 3 gives "%03d", which turns 7 into "007".
		// Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%0" + width + "d", number);
	}

	public static Uri parseUriSafe(String text) {
		// Null or empty text gives null, not an empty Uri.
		return StringUtils.isEmpty(text) ? null : Uri.parse(text);
	}

	public static Locale parseLocale(String code) {
		// Accepts "_" or "-" between language and country, so "pt_BR" and "pt-BR" both give
		// language pt and country BR. Any parts after the second are ignored.
		String[] parts = code.split("[_-]");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	public static Locale getSystemLocale() {
		Configuration conf = Resources.getSystem().getConfiguration();
		// From Android N on, the configuration holds a list of locales and the first one is used;
		// earlier versions have only the single locale field.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? conf.getLocales().get(0) : conf.locale;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isAndroid13OrLater() {
		return Build.VERSION.SDK_INT >= 33;
	}

	/** Notification and request ids: a base per kind plus a value unique within that kind. */
	public static int combineHash(long base, int offset) {
		// Adds the kind's base to the value, for example base 1000 and offset 703 give 1703. The
		// sum is cast to int.
		return (int) (base + offset);
	}

	public static int hashKey(int base, long id, int position) {
		// The id fills the hundreds and the position the units. For example, base 1000, id 7 and
		// position 3 give 1000 + 703 = 1703, so positions from 0 to 99 keep the ids of one record
		// apart.
		return combineHash(base, (int) id * 100 + position);
	}

	public static int computeRecordHash(int base, DateUtils.SimpleDate date, int position) {
		// The date becomes one number, (year * 12 + month) * 31 + day, which is scaled by 100 to
		// leave room for the position, so entries of the same date differ by their position.
		return combineHash(base, ((date.year * 12 + date.month) * 31 + date.day) * 100 + position);
	}

	public static String htmlColor(String text, String color) {
		return "<font color=\"" + color + "\">" + text + "</font>";
	}

	public static String wrapHtmlColor(Context context, int textRes, String color) {
		return htmlColor(context.getString(textRes), color);
	}

	public static String colorizeText(Context context, String text, int colorRes) {
		// The 0xFFFFFF mask drops the alpha byte, so the opaque colour 0xFF336699 becomes
		// "#336699", six hex digits.
		return htmlColor(text, String.format("#%06X", 0xFFFFFF & getColorCompat(context, colorRes)));
	}

	/** Reports use of the launcher shortcut of a section and gives the section's title. */
	public static String trackAndGetString(Context context, String shortcutId, int titleRes, int iconRes, int drawerId) {
		// ShortcutManager exists from Android 7.1 (N_MR1); on older versions the method only
		// returns the title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			ShortcutManager manager = context.getSystemService(ShortcutManager.class);
			if (manager != null)
				manager.reportShortcutUsed(shortcutId);
		}
		return context.getString(titleRes);
	}

	public static String getDisplayName(Context context, Bundle bundle) {
		// A stored full name wins; without one, the first and last names are joined.
		String fullName = bundle.getString("FullName");
		return StringUtils.isEmpty(fullName)
				? StringUtils.joinWithSpace(bundle.getString("FirstName"), bundle.getString("LastName")) : fullName;
	}

	public static String formatFullName(Context context, Bundle bundle) {
		return getDisplayName(context, bundle);
	}

	public static String joinTexts(Context context, EditText first, EditText second) {
		return StringUtils.joinWithSpace(first.getText().toString().trim(), second.getText().toString().trim());
	}

	// ---- cursors and bundles ----

	/** Copies the current row: id columns as long, other integers as int, "dbl" columns as double. */
	public static Bundle cursorRowToBundle(Cursor cursor) {
		// Only a cursor on a real row is copied; a null cursor, or one before the first or after
		// the last row, gives null rather than an empty bundle.
		if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast())
			return null;
		Bundle bundle = new Bundle();
		String[] names = cursor.getColumnNames();
		for (int i = 0; i < names.length; i++) {
			// Codes 8 and 9 are the id and "dbl" column kinds described above. A code that no case
			// matches adds no key, so that column is absent from the bundle.
			switch (getColumnType(cursor, names[i], i)) {
				case 8:
					bundle.putLong(names[i], cursor.getLong(i));
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					bundle.putInt(names[i], cursor.getInt(i));
					break;
				case 9:
					bundle.putDouble(names[i], cursor.getDouble(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					bundle.putFloat(names[i], cursor.getFloat(i));
					break;
				case Cursor.FIELD_TYPE_STRING:
					bundle.putString(names[i], cursor.getString(i));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					bundle.putByteArray(names[i], cursor.getBlob(i));
					break;
			}
		}
		return bundle;
	}

	public static Bundle bundleFromCursor(Cursor cursor) {
		return cursorRowToBundle(cursor);
	}

	public static String getCheckedItemText(ListView listView) {
		return Build.VERSION.SDK_INT >= 8 ? CheckedItemsUtil.joinCheckedItemIds(listView) : CursorWindowTypes.joinCheckedIds(listView);
	}

	public static int getCheckedPositionCompat(ListView listView) {
		return Build.VERSION.SDK_INT >= 11 ? getCheckedCount(listView) : CursorWindowTypes.countChecked(listView);
	}

	public static int getCheckedPosition(DialogInterface dialog) {
		// Meant for an AlertDialog built with a single-choice list; it gives
		// ListView.INVALID_POSITION when nothing is checked.
		return ((AlertDialog) dialog).getListView().getCheckedItemPosition();
	}

	public static int getSelectedListPosition(DialogInterface dialog) {
		return getCheckedPosition(dialog);
	}

	// ---- resources ----

	public static float dpToPx(Context context, float dp) {
		// Scales by the display density, so 16 dp at density 1.5 is 24 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int dpToPxInt(Context context, int dp) {
		// Truncates: 15 dp at density 1.33 is 19.95 px, which gives 19 here and 20 from
		// dpToPxRounded.
		return (int) dpToPx(context, dp);
	}

	public static int dpToPxRounded(Context context, float dp) {
		return Math.round(dpToPx(context, dp));
	}

	public static int getScreenWidthDp(Context context) {
		return context.getResources().getConfiguration().screenWidthDp;
	}

	public static boolean isSmallScreen(Context context) {
		// Small and normal screens count as small; large and xlarge screens don't.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				< Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static int getColorCompat(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	/** Takes a colour resource or a theme attribute. */
	public static int getColor(Context context, int resId) {
		TypedValue value = new TypedValue();
		// A theme attribute resolves either to an inline colour, returned as it is, or to a colour
		// resource, which is then looked up. A plain colour resource id doesn't resolve as an
		// attribute and falls through to the last line.
		if (context.getTheme().resolveAttribute(resId, value, true)) {
			if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
				return value.data;
			if (value.resourceId != 0)
				return getColorCompat(context, value.resourceId);
		}
		return getColorCompat(context, resId);
	}

	public static int getAccentColor(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
		// A non-zero resourceId means the attribute points to a colour resource; otherwise data
		// holds the colour itself.
		return value.resourceId != 0 ? getColorCompat(context, value.resourceId) : value.data;
	}

	public static View inflateLayout(Context context, int layoutRes) {
		// With a null parent, the root's layout params from XML are dropped; callers set their own
		// when they add the view.
		return LayoutInflater.from(context).inflate(layoutRes, null);
	}

	public static ArrayAdapter<CharSequence> createStringAdapter(Context context, int arrayRes) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, arrayRes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/** A spinner adapter over the "Name" column of a group cursor. */
	public static SimpleCursorAdapter createNamedCursorAdapter(Context context, Cursor cursor) {
		// The cursor needs a "Name" column and, as SimpleCursorAdapter requires, an "_id" column.
		// Flags 0 registers no content observer, so the adapter doesn't requery by itself.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, cursor,
				new String[]{"Name"}, new int[]{android.R.id.text1}, 0);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	public static SimpleCursorAdapter createCursorAdapter(Context context, Cursor cursor) {
		return createNamedCursorAdapter(context, cursor);
	}

	// ---- icons ----

	public static Drawable getAppIcon(Context context) {
		return context.getApplicationInfo().loadIcon(context.getPackageManager());
	}

	public static Drawable getDefaultIcon(Context context) {
		return getAppIcon(context);
	}

	public static Drawable getSecondaryIcon(Context context) {
		return getTintedIconDefault(context, android.R.drawable.ic_dialog_alert);
	}

	public static Drawable getAlertIcon(Context context) {
		return ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_alert);
	}

	public static Drawable getTintedIcon(Context context, int drawableRes, int colorRes) {
		// mutate gives this drawable its own state, so the tint doesn't change other users of the
		// same resource.
		Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
		DrawableCompat.setTint(drawable, getColorCompat(context, colorRes));
		return drawable;
	}

	public static Drawable getTintedIcon(Context context, int drawableRes) {
		return getTintedIconDefault(context, drawableRes);
	}

	public static Drawable getTintedIconDefault(Context context, int drawableRes) {
		Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
		DrawableCompat.setTint(drawable, getAccentColor(context));
		return drawable;
	}

	public static Drawable getTintedDrawable(Context context, int drawableRes) {
		return getTintedIconDefault(context, drawableRes);
	}

	/** A disabled button's icon is drawn faded. */
	public static Drawable getIconDrawable(Context context, int drawableRes, boolean enabled) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
		// 97 of 255 is about 38% opacity.
		drawable.setAlpha(enabled ? 255 : 97);
		return drawable;
	}

	public static StateListDrawable getButtonStateDrawable(Context context) {
		StateListDrawable states = new StateListDrawable();
		// Keeps the accent's RGB and sets alpha 0x40, which is 64 of 255, about 25%. The empty
		// state set is added last because a StateListDrawable uses the first matching entry, and
		// an empty set matches every state.
		ColorDrawable pressed = new ColorDrawable((getAccentColor(context) & 0x00FFFFFF) | 0x40000000);
		states.addState(new int[]{android.R.attr.state_pressed}, pressed);
		states.addState(new int[]{android.R.attr.state_focused}, pressed);
		states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
		return states;
	}

	// ---- views ----

	public static boolean setTextOrHide(TextView view, String text) {
		// Empty text hides the view with GONE and leaves its old text in place; the return value
		// tells the caller whether the view shows.
		boolean visible = !StringUtils.isEmpty(text);
		if (visible)
			view.setText(text);
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		return visible;
	}

	public static void setFormattedText(TextView view, String value, Context context, int captionRes) {
		// No value hides the line; otherwise the caption resource is joined with the value.
		setTextOrHide(view, StringUtils.isEmpty(value) ? null
				: StringUtils.joinWithLabel(context, context.getString(captionRes), value));
	}

	public static void bindRecordText(TextView view, DateUtils.SimpleDate date, Context context, int captionRes) {
		// An unset date hides the line instead of showing a blank date.
		setFormattedText(view, date.isUnset() ? null : date.formatDate(context), context, captionRes);
	}

	public static void setSpinnerSelection(Spinner spinner, int position) {
		// An out-of-range position, including -1 from a failed lookup, leaves the selection
		// unchanged.
		if (position >= 0 && position < spinner.getCount())
			spinner.setSelection(position);
	}

	public static long getSelectedItemIdSafe(Spinner spinner) {
		long id = spinner.getSelectedItemId();
		// No selection gives 0 instead of AdapterView.INVALID_ROW_ID.
		return id == AdapterView.INVALID_ROW_ID ? 0 : id;
	}

	public static int getIntText(EditText editText) {
		return parseIntSafe(editText.getText().toString());
	}

	public static int getIntValue(EditText editText) {
		return getIntText(editText);
	}

	public static double getDoubleText(EditText editText) {
		try {
			// Follows the same point-or-comma rule as parseFloatDefault, in double precision.
			return Double.parseDouble(editText.getText().toString().trim().replace(',', '.'));
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isEmptyText(EditTextAutoComplete field) {
		return StringUtils.isCharSequenceEmpty(field.getText());
	}

	public static boolean isFieldEmpty(EditTextAutoComplete field) {
		return isEmptyText(field);
	}

	public static boolean textChanged(EditText editText, String key, Bundle saved) {
		// A missing key counts as "", so an empty field matches a record with no value.
		return !StringUtils.equalsNullSafe(editText.getText().toString(), StringUtils.nullToEmpty(saved.getString(key)));
	}

	public static boolean numberChanged(EditText editText, String key, Bundle saved) {
		// getInt gives 0 for a missing key, and getIntText gives 0 for empty text, so the two
		// empty cases count as unchanged.
		return getIntText(editText) != saved.getInt(key);
	}

	public static boolean checkboxChanged(CheckBox checkBox, String key, Bundle saved) {
		// A stored 1 means checked; any other value means unchecked.
		return checkBox.isChecked() != isOne(saved.getInt(key));
	}

	public static boolean spinnerChanged(Spinner spinner, String key, Bundle saved) {
		// No selection reads as 0, which matches a missing key, since getLong also gives 0 for
		// one.
		return getSelectedItemIdSafe(spinner) != saved.getLong(key);
	}

	public static boolean isSpinnerChanged(Spinner spinner, String key, Bundle saved) {
		return spinnerChanged(spinner, key, saved);
	}

	public static boolean dateChangedByKey(EditTextDate dateField, String key, Bundle saved) {
		return !dateField.getDate().sameAs(new DateUtils.SimpleDate(saved, key));
	}

	public static boolean dateChanged(EditTextDate dateField, Bundle saved) {
		return dateChangedByKey(dateField, "", saved);
	}

	/** Marks an empty field; the first invalid field of a form gets the focus. */
	public static boolean validateRequired(EditText editText, Context context, boolean focus) {
		if (StringUtils.isEditTextEmpty(editText)) {
			// Puts the required-value error on the field; only the first invalid field of a form
			// should pass focus = true.
			editText.setError(context.getString(R.string.error_value_required));
			if (focus)
				editText.requestFocus();
			return false;
		}
		// Clearing here removes an error left over from an earlier failed check.
		editText.setError(null);
		return true;
	}

	public static boolean validateNotEmpty(EditText editText, Context context) {
		return validateRequired(editText, context, true);
	}

	public static boolean validateRadioGroup(Context context, boolean focus, RadioButton first, RadioButton second) {
		if (first.isChecked() || second.isChecked()) {
			// Only the second button carries the error, so it is the one that gets cleared.
			second.setError(null);
			return true;
		}
		second.setError(context.getString(R.string.error_value_required));
		if (focus)
			second.requestFocus();
		return false;
	}

	public static boolean validateSpinner(Spinner spinner, Context context, boolean focus) {
		if (spinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION)
			return true;
		// Without a selection the spinner may show no view, or one that isn't a TextView; then
		// only the focus points at it.
		if (spinner.getSelectedView() instanceof TextView)
			((TextView) spinner.getSelectedView()).setError(context.getString(R.string.error_value_required));
		if (focus)
			spinner.requestFocus();
		return false;
	}

	public static View wrapInLayout(EditText editText, Context context) {
		int padding = dpToPxInt(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The padding is 16 dp at the sides and half that on top. The message view gets the id
		// txtMessage so that callers such as showGroupEditor can fill it.
		layout.setPadding(padding, padding / 2, padding, 0);
		TextView message = new TextView(context);
		message.setId(R.id.txtMessage);
		layout.addView(message);
		layout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	/** Multi-line text that starts each sentence with a capital. */
	public static int getSentencesTextInputType() {
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
	}

	public static boolean copyToClipboard(Context context, String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Without a clipboard service nothing is copied and no toast is shown.
		if (clipboard == null)
			return false;
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
		AppMessenger.showShortToastRes(context, R.string.core_copied);
		return true;
	}

	// ---- activities ----

	public static void applyLanguagePref(Activity activity) {
		String code = PreferenceManager.getDefaultSharedPreferences(activity).getString("prefConflanguage", "");
		// An empty setting or "0" follows the system language; any other value is a code such as
		// "de" or "pt_BR", read by parseLocale.
		Locale locale = StringUtils.isEmpty(code) || code.equals("0") ? getSystemLocale() : parseLocale(code);
		Resources resources = activity.getResources();
		Configuration conf = resources.getConfiguration();
		conf.setLocale(locale);
		// Changes the activity's resources in place, so it must run before views are inflated or
		// titles are read for the new language to show.
		resources.updateConfiguration(conf, resources.getDisplayMetrics());
	}

	public static void setTitleAndLanguage(Activity activity, int titleRes) {
		applyLanguagePref(activity);
		activity.setTitle(titleRes);
	}

	public static void initActivity(Activity activity, int titleRes) {
		setTitleAndLanguage(activity, titleRes);
		// The Up arrow is shown only when the activity has a support action bar.
		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
			((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/** Sets the layout, makes its toolbar the action bar, and sets the title and the Up arrow. */
	public static void setTitleFromResource(AppCompatActivity activity, int layoutRes, int titleRes, boolean homeAsUp) {
		applyLanguagePref(activity);
		// Runs after the language is applied, so the inflated texts use that language.
		activity.setContentView(layoutRes);
		Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
		// A toolbar from the layout is adopted only when there is no action bar yet, because
		// AppCompat refuses a toolbar when the window already has its own action bar.
		if (toolbar != null && activity.getSupportActionBar() == null)
			activity.setSupportActionBar(toolbar);
		activity.setTitle(titleRes);
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	private static Toolbar findToolbar(View view) {
		// Searches the view tree depth-first; the first toolbar in child order wins.
		if (view instanceof Toolbar)
			return (Toolbar) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Toolbar toolbar = findToolbar(((ViewGroup) view).getChildAt(i));
				if (toolbar != null)
					return toolbar;
			}
		return null;
	}

	public static String getSearchQuery(Activity activity) {
		// Null when the activity wasn't started by a search.
		return activity.getIntent().getStringExtra(SearchManager.QUERY);
	}

	public static void setKeyboardAdjust(Activity activity) {
		// The keyboard starts hidden and, when it opens, the window shrinks so the focused field
		// stays visible.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	public static void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding needs the focused view's window token, so without a focused view nothing happens.
		if (focus != null && manager != null)
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/** Tells the activity that its data changed, so it reloads its lists. */
	public static void notifyActivityRefresh(Activity activity) {
		// Both interfaces are optional; an activity that implements neither is left as it is.
		if (activity instanceof ConfirmableActivity)
			((ConfirmableActivity) activity).shouldConfirm();
		if (activity instanceof ActivityCallback)
			((ActivityCallback) activity).refreshUi();
	}

	public static void openSettingsPage(Activity activity, String preferenceKey) {
		activity.startActivity(PreferenceBase.getIntentPreference(preferenceKey, activity, MainPreferencesBase.class));
	}

	public static void openHelp(Activity activity) {
		// The settings key of the about screen.
		openSettingsPage(activity, "PREFS_ABOUT");
	}

	public static void showWhatsNew(Context context) {
		// The title is the app name, and the message is the version text filled with the installed
		// version name.
		new AlertDialog.Builder(context).setIcon(getAppIcon(context)).setTitle(R.string.app_name)
				.setMessage(context.getString(R.string.core_version, AppMessenger.getVersionName(context)))
				.setPositiveButton(android.R.string.ok, null).show();
	}

	private static void startView(Context context, Uri uri, String packageName) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (packageName != null)
				intent.setPackage(packageName);
			// Starting from a context that isn't an activity needs a new task. A missing app or a
			// bad URI is reported instead of thrown.
			if (!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			AppMessenger.reportException(e, context);
		}
	}

	public static void openStoreListing(Context context, String packageName) {
		Uri market = Uri.parse("market://details?id=" + packageName);
		// Uses the web listing when no app handles market: links.
		if (context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, market), 0).isEmpty())
			startView(context, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName), null);
		else
			startView(context, market, null);
	}

	public static void openStorePage(Context context) {
		openStoreListing(context, context.getPackageName());
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			// Throws NameNotFoundException for a package that isn't installed or isn't visible to
			// this app.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isWhatsAppInstalled(Context context) {
		return isInstalled(context, "com.whatsapp");
	}

	public static boolean hasMessagingApp(Context context) {
		return isWhatsAppInstalled(context);
	}

	/** Opens a WhatsApp chat with the number (digits only, with country code) and the text typed in. */
	public static void openWhatsAppChat(Activity activity, String phone, String text) {
		try {
			// Every non-digit is removed, so "+12 345-67" becomes "1234567". The text is
			// URL-encoded so that spaces and symbols survive in the link.
			startView(activity, Uri.parse("https://wa.me/" + StringUtils.nullToEmpty(phone).replaceAll("[^0-9]", "")
					+ "?text=" + URLEncoder.encode(StringUtils.nullToEmpty(text), "UTF-8")), "com.whatsapp");
		} catch (Exception e) {
			AppMessenger.reportException(e, activity);
		}
	}

	public static void sendDirectMessage(Activity activity, String phone, String text) {
		openWhatsAppChat(activity, phone, text);
	}

	public static boolean hasSmsApp(Context context) {
		// Null when no default SMS app is set.
		return Telephony.Sms.getDefaultSmsPackage(context) != null;
	}

	/** Writes the message in the default SMS app. */
	public static void sendSmsByApp(Activity activity, String phone, String text) {
		try {
			// ACTION_SENDTO with an smsto: URI opens a new message to the number, and sms_body
			// fills in its text.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + StringUtils.nullToEmpty(phone)));
			intent.putExtra("sms_body", text);
			// Limited to the default SMS app; a null package leaves the choice to the system.
			intent.setPackage(Telephony.Sms.getDefaultSmsPackage(activity));
			activity.startActivity(intent);
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, activity);
		}
	}

	private static int immutable(int flags) {
		// FLAG_IMMUTABLE exists from Android M; from Android 12 on, a pending intent must state
		// its mutability or its creation fails.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
	}

	public static PendingIntent activityIntent(Context context, int requestCode, Intent intent, int flags) {
		return PendingIntent.getActivity(context, requestCode, intent, immutable(flags));
	}

	public static PendingIntent broadcastIntent(Context context, int requestCode, Intent intent, int flags) {
		return PendingIntent.getBroadcast(context, requestCode, intent, immutable(flags));
	}

	public static PendingIntent getBroadcastIntent(Context context, int requestCode, Intent intent, int flags) {
		return broadcastIntent(context, requestCode, intent, flags);
	}

	// ---- device state and permissions ----

	/** With showMessage the user is told when there is no connection. */
	public static boolean hasNetwork(Context context, boolean showMessage) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service counts as no connection.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		boolean connected = info != null && info.isConnected();
		if (!connected && showMessage)
			AppMessenger.showLongToastRes(context, R.string.core_no_network);
		return connected;
	}

	public static boolean supportsOpenGlEs2(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0.
		return manager != null && manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}

	public static boolean canRunInBackground(Context context) {
		// Background restriction exists from Android P on; before it, the app may always run in
		// the background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
			return true;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// A missing service is treated as no restriction.
		return manager == null || !manager.isBackgroundRestricted();
	}

	/** Sends the user to the app's system settings when background work is restricted. */
	public static void checkBackgroundApps(Context context) {
		if (!canRunInBackground(context)) {
			// Opens this app's details page, where the user can lift the restriction; a context
			// that isn't an activity needs a new task.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
			if (!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	private static boolean hasPermissions(Context context, String... permissions) {
		// Every permission must be granted; an empty list counts as granted.
		for (String permission : permissions)
			if (!hasPermission(context, permission))
				return false;
		return true;
	}

	/** True when granted; otherwise asks for the permissions and gives false. */
	public static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
		if (hasPermissions(activity, permissions))
			return true;
		// Asks for all of the permissions again, including any already granted. The answer arrives
		// in onRequestPermissionsResult with requestCode, where handlePermissionResult checks it.
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
		return false;
	}

	public static boolean checkFragmentPermissions(Activity activity, Fragment fragment, int requestCode, String... permissions) {
		if (hasPermissions(activity, permissions))
			return true;
		// Through the fragment, the answer goes to the fragment's own callback instead of the
		// activity's.
		if (fragment != null)
			fragment.requestPermissions(permissions, requestCode);
		else
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		return false;
	}

	public static void requestContactsPermission(Activity activity) {
		checkPermissions(activity, 24219, Manifest.permission.READ_CONTACTS);
	}

	/** Shared storage needs no permission from Android 10 on (scoped storage). */
	public static boolean hasWriteStoragePermission(Context context) {
		// From Android 10 (Q) on, writing counts as allowed without asking.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean hasStoragePermission(Context context) {
		// From Android 13 on, media permissions replace READ_EXTERNAL_STORAGE, so this check
		// counts it as held.
		return Build.VERSION.SDK_INT >= 33 || hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public static boolean checkWriteStorage(Activity activity, int requestCode) {
		return hasWriteStoragePermission(activity)
				|| checkPermissions(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean checkMediaPermission(Activity activity, int requestCode) {
		// && binds before ||, so when either permission is missing both are asked for together.
		return hasWriteStoragePermission(activity) && hasStoragePermission(activity)
				|| checkPermissions(activity, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean hasNotificationPermission(Context context) {
		// Before Android 13 there is no runtime permission, so the user's notification switch for
		// the app decides.
		return Build.VERSION.SDK_INT >= 33 ? hasPermission(context, "android.permission.POST_NOTIFICATIONS")
				: NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	public static boolean checkNotificationPermissionCode(Activity activity, int requestCode) {
		// Below Android 13 nothing needs asking, so the result is true.
		return Build.VERSION.SDK_INT < 33 || checkPermissions(activity, requestCode, "android.permission.POST_NOTIFICATIONS");
	}

	/** True when every asked permission was granted; a refusal is told to the user. */
	public static boolean handlePermissionResult(Activity activity, int requestCode, int[] grantResults) {
		// An empty result, as when the request was cancelled, counts as refused.
		boolean granted = grantResults.length > 0;
		// A single refusal makes the result false.
		for (int result : grantResults)
			granted &= result == PackageManager.PERMISSION_GRANTED;
		if (!granted)
			AppMessenger.showShortToastRes(activity, R.string.core_permission_denied);
		return granted;
	}

	public static boolean isPermissionGranted(Activity activity, int requestCode, int[] grantResults) {
		return handlePermissionResult(activity, requestCode, grantResults);
	}

	public static boolean permissionsGranted(Activity activity, int requestCode, int[] grantResults) {
		return handlePermissionResult(activity, requestCode, grantResults);
	}

	public static boolean checkPermissionResult(Activity activity, int requestCode, int[] grantResults) {
		return handlePermissionResult(activity, requestCode, grantResults);
	}

	// ---- loaders ----

	private static <D> void startLoader(LoaderManager manager, int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks, boolean keepExisting) {
		// With keepExisting, an existing loader is kept along with its data and the new args are
		// ignored. Otherwise an existing loader restarts with args, so its query sees the new
		// filter.
		if (keepExisting || manager.getLoader(id) == null)
			manager.initLoader(id, args, callbacks);
		else
			manager.restartLoader(id, args, callbacks);
	}

	/** Starts the loader, or restarts it with the new arguments when it exists. */
	public static <D> void initLoader(FragmentActivity activity, int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks) {
		startLoader(LoaderManager.getInstance(activity), id, args, callbacks, false);
	}

	public static <D> void initLoaderWithStart(FragmentActivity activity, int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks, boolean keepExisting) {
		startLoader(LoaderManager.getInstance(activity), id, args, callbacks, keepExisting);
	}

	public static <D> void initFragmentLoader(Fragment fragment, int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks, boolean keepExisting) {
		startLoader(LoaderManager.getInstance(fragment), id, args, callbacks, keepExisting);
	}

	public static <D> void restartLoader(Fragment fragment, int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks, boolean keepExisting) {
		initFragmentLoader(fragment, id, args, callbacks, keepExisting);
	}

	// ---- message dialogs ----

	private static void confirm(Context context, String title, String message, DialogInterface.OnClickListener listener) {
		// OK hands the click to the listener; Cancel only closes the dialog.
		new AlertDialog.Builder(context).setTitle(title).setIcon(getSecondaryIcon(context)).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	public static void showMessage(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
		confirm(activity, title, message, listener);
	}

	public static void showConfirmation(Activity activity, String title, String message, DialogInterface.OnClickListener listener) {
		confirm(activity, title, message, listener);
	}

	public static void showMessageDialog(Context context, String title, int messageRes, DialogInterface.OnClickListener listener) {
		confirm(context, title, context.getString(messageRes), listener);
	}

	public static void showConfirmDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
		// The dialog is titled with the app name.
		confirm(activity, activity.getString(R.string.app_name), message, listener);
	}

	/** Asks before a record is deleted. */
	public static void showPlainMessage(Activity activity, String title, DialogInterface.OnClickListener listener) {
		confirm(activity, title, activity.getString(R.string.core_confirm_delete), listener);
	}

	public static void showDeleteDialog(Activity activity, String title, DialogInterface.OnClickListener listener) {
		showPlainMessage(activity, title, listener);
	}

	public static void showDeleteMessage(Activity activity, String title, DialogInterface.OnClickListener listener) {
		showPlainMessage(activity, title, listener);
	}

	public static void confirmDelete(Activity activity, String title, DialogInterface.OnClickListener listener) {
		showPlainMessage(activity, title, listener);
	}

	public static void confirmDeletion(Activity activity, String title, DialogInterface.OnClickListener listener) {
		showPlainMessage(activity, title, listener);
	}

	/** Asks before a record is taken off a list without being deleted. */
	public static void showMessageAlt(Activity activity, String title, DialogInterface.OnClickListener listener) {
		confirm(activity, title, activity.getString(R.string.core_confirm_remove), listener);
	}

	public static void confirmRemoval(Activity activity, String title, DialogInterface.OnClickListener listener) {
		showMessageAlt(activity, title, listener);
	}

	/** Shows the message the first time only. */
	public static void showDialogOnce(Activity activity, int titleRes, String message, String prefKey) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The flag is stored before the dialog shows, so the message counts as shown even if the
		// dialog is closed at once.
		if (prefs.getBoolean(prefKey, false))
			return;
		prefs.edit().putBoolean(prefKey, true).apply();
		new AlertDialog.Builder(activity).setIcon(getAppIcon(activity)).setTitle(titleRes).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** The message offers "don't show again", which sets the key in the given settings. */
	public static void showDialogIfNotSuppressed(Context context, int iconRes, String message, final SharedPreferences settings,
												 final String key, final DialogInterface.OnClickListener listener) {
		// The key isn't read here, so the caller must check it before asking for the dialog.
		final CheckBox suppress = new CheckBox(context);
		suppress.setText(R.string.core_dont_show_again);
		int padding = dpToPxInt(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(padding, 0, padding, 0);
		layout.addView(suppress);
		new AlertDialog.Builder(context).setIcon(iconRes).setTitle(R.string.app_name).setMessage(message).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The key is stored only when OK is pressed, so Cancel discards the tick.
						// listener is called on every OK and must not be null.
						if (suppress.isChecked())
							settings.edit().putBoolean(key, true).apply();
						listener.onClick(dialog, which);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	// ---- text input dialogs ----

	public static void showDialogWithKeyboard(AlertDialog.Builder builder, EditText editText) {
		AlertDialog dialog = builder.create();
		// The soft input mode is set on the window before show, so the keyboard opens together
		// with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		editText.requestFocus();
		// Puts the cursor after the existing text.
		editText.setSelection(editText.getText().length());
	}

	/** Edits a text; OK hands the typed text with dialogId to the listener. */
	public static void showEditDialogPlain(View view, final EditText editText, String value, String hint, String title,
										   Activity activity, final int dialogId, final OkClickListener listener) {
		showEditDialog(null, view, editText, value, hint, title, activity, dialogId, listener);
	}

	private static void showEditDialog(Drawable icon, View view, final EditText editText, String value, String hint, String title,
									   Activity activity, final int dialogId, final OkClickListener listener) {
		// Fills the field before the dialog shows; a null icon falls back to the app icon.
		editText.setText(value);
		editText.setHint(hint);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(view)
				.setIcon(icon != null ? icon : getAppIcon(activity))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The trimmed text goes out with dialogId, so one listener can serve
						// several dialogs.
						listener.onOkClicked(dialogId, editText.getText().toString().trim());
					}
				}).setNegativeButton(android.R.string.cancel, null);
		showDialogWithKeyboard(builder, editText);
	}

	public static void showTextInputDialog(Drawable icon, int inputType, String value, String title, String hint,
										   Activity activity, int dialogId, OkClickListener listener) {
		EditText editText = new EditText(activity);
		editText.setInputType(inputType);
		showEditDialog(icon, wrapInLayout(editText, activity), editText, value, hint, title, activity, dialogId, listener);
	}

	public static void showTextInputNumeric(String value, String hint, String title, Activity activity, int dialogId, OkClickListener listener) {
		// Allows digits with a decimal separator; the result still arrives as text.
		showTextInputDialog(null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, value, title, hint,
				activity, dialogId, listener);
	}

	/** A name: each word starts with a capital. */
	public static void showInputDialog(String value, int titleRes, int hintRes, Activity activity, int dialogId, OkClickListener listener) {
		showTextInputDialog(null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, value,
				activity.getString(titleRes), activity.getString(hintRes), activity, dialogId, listener);
	}

	/** Free text such as an address or a meeting id. */
	public static void showInputDialogAlt(String value, int titleRes, int hintRes, Activity activity, int dialogId, OkClickListener listener) {
		showTextInputDialog(null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, value,
				activity.getString(titleRes), activity.getString(hintRes), activity, dialogId, listener);
	}

	// ---- group dialogs ----

	/**
	 * Creates (id -2) or renames a group. An existing group can also be deleted, after a second
	 * confirmation, and a searchable group opens the picking of its members.
	 */
	private static void showGroupEditor(final Activity activity, final String title, String hint, String name, final long id,
										final View extraView, final GroupCreateListener listener, boolean pickMembers) {
		// -2 marks a group not yet created: its editor has no Delete button, and OK calls
		// onNewGroup instead of onEditGroup.
		final boolean isNew = id == -2;
		final EditText nameInput = new EditText(activity);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		View content = wrapInLayout(nameInput, activity);
		((TextView) content.findViewById(R.id.txtMessage)).setText(R.string.core_group_name);
		if (extraView != null) {
			// A view can have only one parent and addView throws otherwise, so an extra view
			// reused from an earlier dialog is first taken off its old parent.
			if (extraView.getParent() instanceof ViewGroup)
				((ViewGroup) extraView.getParent()).removeView(extraView);
			((LinearLayout) content).addView(extraView);
		}
		// A one-element array lets the listeners reach the dialog, which is created only after
		// them.
		final AlertDialog[] shown = new AlertDialog[1];
		if (pickMembers) {
			Button pick = new Button(activity);
			pick.setText(R.string.core_select_members);
			pick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isNew) shown[0].dismiss(); // a new group's editor stays open, its OK links the picked members
					listener.onSearchClick(id);
				}
			});
			((LinearLayout) content).addView(pick);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setIcon(getAppIcon(activity)).setView(content)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				});
		if (!isNew)
			builder.setNeutralButton(R.string.core_delete, new DeleteConfirmListener(activity, title, listener, id));
		nameInput.setText(name);
		nameInput.setHint(hint);
		shown[0] = builder.create();
		shown[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		shown[0].show();
		// The OK listener is replaced after show, because getButton gives null before it. The
		// replacement stops the automatic dismiss, so an empty name keeps the dialog open with its
		// error.
		shown[0].getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!validateRequired(nameInput, activity, true))
					return;
				String newName = nameInput.getText().toString().trim();
				// A new group counts as saved when the returned id is above 0; an edit counts when
				// onEditGroup returns true.
				boolean saved = isNew ? listener.onNewGroup(newName, extraView) > 0 : listener.onEditGroup(id, newName, extraView);
				// The dialog closes even when saving failed; only a successful save refreshes the
				// activity.
				shown[0].dismiss();
				if (saved)
					notifyActivityRefresh(activity);
			}
		});
	}

	public static void showGroupDialog(String name, long id, Activity activity, int titleRes, int hintRes, View view, GroupCreateListener listener) {
		// Member picking is offered when the listener is a SearchableGroupListener.
		showGroupEditor(activity, activity.getString(titleRes), activity.getString(hintRes), name, id, view, listener,
				listener instanceof SearchableGroupListener);
	}

	public static void showGroupDialogWithView(String name, long id, Activity activity, String title, View view, GroupCreateListener listener) {
		// This editor has no hint and no member picking.
		showGroupEditor(activity, title, null, name, id, view, listener, false);
	}

	public static void showNewGroupDialogDefault(Activity activity, GroupCreateListener listener) {
		showGroupEditor(activity, activity.getString(R.string.core_new_group), null, null, -2, null, listener, false);
	}

	public static void editServiceGroup(String name, long id, Activity activity, String title, SearchableGroupListener listener) {
		showGroupEditor(activity, title, null, name, id, null, listener, true);
	}

	/**
	 * Lists the groups of the cursor ("_id", "Name"): a tap edits one, "new" adds one. The rows are
	 * read at once, so the cursor may close with its database.
	 */
	public static void showCursorDialog(Cursor cursor, final int titleRes, final int hintRes, final Activity activity,
										final GroupCreateListener listener) {
		final List<Long> ids = new ArrayList<Long>();
		final List<String> names = new ArrayList<String>();
		// Ids and names are copied into lists up front. The cursor is left after its last row and
		// isn't closed here.
		if (cursor != null && cursor.moveToFirst()) {
			int nameColumn = cursor.getColumnIndex("Name");
			do {
				ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
				// Without a "Name" column, the second column (index 1) is taken as the name.
				names.add(cursor.getString(nameColumn >= 0 ? nameColumn : 1));
			} while (cursor.moveToNext());
		}
		final String title = activity.getString(titleRes);
		// A hint resource of 0 means no hint.
		final String hint = hintRes != 0 ? activity.getString(hintRes) : null;
		new AlertDialog.Builder(activity).setTitle(title).setIcon(getAppIcon(activity))
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the editor with the id and name of the tapped row.
						showGroupEditor(activity, title, hint, names.get(which), ids.get(which), null, listener,
								listener instanceof SearchableGroupListener);
					}
				})
				.setPositiveButton(R.string.core_new_group, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// -2 opens the editor for a new group.
						showGroupEditor(activity, title, hint, null, -2, null, listener,
								listener instanceof SearchableGroupListener);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void showCursorDialogSimple(Cursor cursor, int titleRes, Activity activity, GroupCreateListener listener) {
		// Passes 0 as the hint resource, so the editors it opens show no hint.
		showCursorDialog(cursor, titleRes, 0, activity, listener);
	}
}
