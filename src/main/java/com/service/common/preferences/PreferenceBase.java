/*
 * Wraps either a PreferenceActivity or a PreferenceFragment so settings screens can find, add and
 * remove preferences, start activities and write settings through one object. Each settings writer
 * stores into the default SharedPreferences and then notifies the backup helper, if initialize
 * created one at construction. A user-picked folder is stored as either a URI string or a file
 * name under a pair of keys, and the save methods keep only one of the two while taking or
 * releasing persistable URI grants as the choice changes. Static helpers build a top-level screen
 * whose entries launch a given activity class with the entry key as the intent action. After
 * dispose the host references are null, so only calls that do not touch the context still work.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;

import app.util.AppMessenger;
import app.util.StringUtils;

import app.cursorlist.StringIds;
import app.cursorlist.BackupHelper;
import app.cursorlist.SecurityApplication;

import app.share.FileUtils;

/**
 * Exactly one of aPreference and fPreference is set, depending on the constructor used; subclasses
 * override the empty result and state hooks.
 */
public abstract class PreferenceBase {

	public static final String ACTION_PREFS_SECURITY = "PREFS_SECURITY";
	public static final String ACTION_PREFS_LANGUAGES = "PREFS_LANGUAGES";
	public static final String ACTION_PREFS_ONLINEBD = "PREFS_ONLINEBD";
	public static final String ACTION_PREFS_LOCALBD = "PREFS_LOCALBD";
	public static final String ACTION_PREFS_ABOUT = "PREFS_ABOUT";

	/**
	 * Request code for launched preference screens, used by openPreference and by the click
	 * listener built in buildPreferenceScreen.
	 */
	public static final int RESULT_INTENT_PREFERENCE = 96;
	/**
	 * Request code of the folder tree picker started by startActivityForFolderAsset; a subclass
	 * matches it in onActivityResult before calling saveFolderAsset.
	 */
	protected static final int GET_FOLDER_ASSET = 7642;

	/**
	 * Key for the picked folder's URI string, paired with prefFolderAssetFile; saveSettingsUri and
	 * saveSettingsFile each remove the other key of the pair.
	 */
	private static final String prefFolderAssetUri = "prefFolderAssetUri";
	private static final String prefFolderAssetFile = "prefFolderAssetFile";
	/**
	 * Extra set to true on the result intent by setActivityRestart.
	 */
	public static final String KEY_RESTART_ACTIVITY = "RESTART_ACTIVITY";


	private PreferenceActivity aPreference;
	protected PreferenceFragment fPreference;
	public Activity mActivity;
	public Context mContext;
	private BackupHelper backupManager;

	public PreferenceBase(PreferenceActivity activity) {
		aPreference = activity;
		mContext = mActivity = activity;
		initialize();
	}

	@TargetApi(11)
	public PreferenceBase(PreferenceFragment activity) {
		fPreference = activity;
		mContext = mActivity = activity.getActivity();
		initialize();
	}

	/**
	 * Under scoped storage the stored folder wins when one exists; otherwise, and whenever storage
	 * is not scoped, the downloads target is returned.
	 */
	public static FileUtils.FileTarget GetFolderAsset(Context context) {
		if (FileUtils.isScopedStorage()) {
			FileUtils.FileTarget result = GetPrefFolderAsset(context);
			if (!result.isEmpty()) {
				return result;
			}
		}
		return FileUtils.getDownloadsTarget(context);
	}

	public static FileUtils.FileTarget GetFolderAssetFileResult(Context context, String file) {
		return GetFolderAsset(context).findOrCreate(context, file, false);
	}

	/**
	 * Unlike GetFolderAsset, checks the stored folder whatever the storage mode.
	 */
	public static boolean HasFolderAsset(Context context) {
		FileUtils.FileTarget result = GetPrefFolderAsset(context);
		return !result.isEmpty();
	}

	protected static boolean isFolderAssetMandatory() {
		return FileUtils.isScopedStorage();
	}

	protected static FileUtils.FileTarget GetPrefFolderAsset(Context context) {
		return FileUtils.FileTarget.fromPrefsLollipop(context, PreferenceManager.getDefaultSharedPreferences(context),
				prefFolderAssetUri, prefFolderAssetFile);
	}


	private String getSummaryWarning(int title, int text) {
		return getTipSummary(title, text, StringIds.warning);
	}

	protected String getSummaryTip(int title, int text) {
		return getTipSummary(title, text, StringIds.tip);
	}

	/**
	 * Resolves both string resources, then builds the text with the String overload.
	 */
	private String getTipSummary(int title, int text, int tip) {
		return getTipSummary(mContext.getString(title), mContext.getString(text), tip);
	}

	protected String getSummaryWarning(String title, String text) {
		return getTipSummary(title, text, StringIds.warning);
	}

	protected String getSummaryTip(String title, String text) {
		return getTipSummary(title, text, StringIds.tip);
	}

	/**
	 * The result is the title on one line, then the tip or warning label passed through
	 * appendSuffixSpacedRes and joined with the text.
	 */
	private String getTipSummary(String title, String text, int tip) {
		return StringUtils.joinLines(title,
				StringUtils.joinLines(StringUtils.appendSuffixSpacedRes(mContext, tip), text));
	}

	/**
	 * Persistable grants exist only from API 19, so older devices skip the call; a failure is
	 * reported rather than thrown.
	 */
	protected void releasePersistableUriPermission(Uri uri, int permission) {
		try {
			if (uri != null && Build.VERSION.SDK_INT >= 19) {
				mActivity.getContentResolver().releasePersistableUriPermission(uri, permission);
			}
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, mActivity);
		}
	}

	/**
	 * getSettingsUri gives null for a missing or empty value, and then nothing is released.
	 */
	protected void releasePersistableUriPermission(String key, int permission) {
		releasePersistableUriPermission(getSettingsUri(key), permission);
	}

	protected void releasePersistableUriPermissionDocument(String key) {
		releasePersistableUriPermission(key, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	/**
	 * No-op once dispose has cleared both hosts.
	 */
	public void addPreference(PreferenceCategory preferenceCategory) {
		PreferenceScreen preferenceScreen;
		if (aPreference != null) {
			preferenceScreen = aPreference.getPreferenceScreen();
		} else if (fPreference != null) {
			preferenceScreen = fPreference.getPreferenceScreen();
		} else {
			return;
		}
		preferenceScreen.addPreference(preferenceCategory);
	}

	public void removePreference(PreferenceCategory preferenceCategory) {
		PreferenceScreen preferenceScreen;
		if (aPreference != null) {
			preferenceScreen = aPreference.getPreferenceScreen();
		} else if (fPreference != null) {
			preferenceScreen = fPreference.getPreferenceScreen();
		} else {
			return;
		}
		preferenceScreen.removePreference(preferenceCategory);
	}

	/**
	 * The key must name a PreferenceCategory: another type fails the cast, and a missing key makes
	 * the removePreference call throw.
	 */
	public void removePreference(String key, Preference preference) {
		PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(key);
		preferenceCategory.removePreference(preference);
	}

	/**
	 * Sets the summary first, then attaches the listener; a missing key does neither.
	 */
	public void setPreparePreference(SharedPreferences sharedPreferences,
			OnPreferenceChangeListener onPreferenceChangeListener, String key) {
		Preference preference = setSummaryValue(sharedPreferences, key);
		if (preference != null) {
			preference.setOnPreferenceChangeListener(onPreferenceChangeListener);
		}
	}

	public static void setActivityRestart(Activity activity) {
		setActivityRestart(activity, true);
	}

	/**
	 * Reuses the activity's own intent, so the caller gets its original extras plus the restart
	 * flag with RESULT_OK.
	 */
	public static void setActivityRestart(Activity activity, boolean finish) {
		Intent intent = activity.getIntent();
		if (intent == null) {
			intent = new Intent();
		}
		intent.putExtra(KEY_RESTART_ACTIVITY, true);
		activity.setResult(Activity.RESULT_OK, intent);
		if (finish) {
			activity.finish();
		}
	}

	/**
	 * getIntent returns the same object that setActivityRestart marks, so the relaunched screen
	 * keeps its original action and also carries KEY_RESTART_ACTIVITY.
	 */
	public void restartActivity() {
		Intent intent = mActivity.getIntent();
		setActivityRestart(mActivity);
		startActivity(intent);
	}

	/**
	 * Null when neither host is set, including after dispose.
	 */
	public Preference findPreference(CharSequence key) {
		if (aPreference != null) {
			return aPreference.findPreference(key);
		}
		if (fPreference != null) {
			return fPreference.findPreference(key);
		}
		return null;
	}

	protected void onSaveInstanceState(Bundle outState) {

	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}


	@TargetApi(11)
	public boolean openPreference(String keyPreference) {
		if (AppUtils.isSmallScreen(mContext)) {
			mActivity.startActivityForResult(getIntentPreference(keyPreference, mContext, MainPreferencesBase.class),
					RESULT_INTENT_PREFERENCE);
			return true;
		}
		return false;
	}


	/**
	 * Launches from the host so the result comes back to that host's onActivityResult; unlike
	 * startActivity, exceptions are caught and reported.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			if (aPreference != null) {
				aPreference.startActivityForResult(intent, requestCode);
			}
			else if (fPreference != null) {
				fPreference.startActivityForResult(intent, requestCode);
			}
		} catch (Exception e) {
			AppMessenger.reportActivityException(e, mActivity);
		}
	}

	public void startActivity(Intent intent) {
		if (aPreference != null) {
			aPreference.startActivity(intent);
		}
		else if (fPreference != null) {
			fPreference.startActivity(intent);
		}
	}

	/**
	 * The picker's result comes back with GET_FOLDER_ASSET.
	 */
	protected void startActivityForFolderAsset() {
		startActivityForResult(FileUtils.createTreeIntentForLollipop(mContext,
				prefFolderAssetUri, prefFolderAssetFile, mContext.getString(StringIds.folderAsset)),
				GET_FOLDER_ASSET);
	}

	private void takePersistableUriPermission(Uri uri, int sign) {
		FileUtils.takeUriPermission(mContext, uri, sign);
	}

	/**
	 * 
	 * @return true if the folder selection has been started
	 */
	protected boolean DefineFolderAsset() {
		if (isFolderAssetMandatory() && !HasFolderAsset(mContext)) {
			startActivityForFolderAsset();
			return true;
		}
		return false;
	}

	/**
	 * The grant is released before the keys are removed, because afterwards the URI can no longer
	 * be read; this path does not notify the backup helper.
	 */
	protected void DeleteFolderAsset() {
		releasePersistableUriPermission(prefFolderAssetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.remove(prefFolderAssetUri).remove(prefFolderAssetFile);
		editor.apply();
	}

	protected void saveFolderAsset(Intent data) {
		saveSettingsFolderWrite(data, prefFolderAssetUri, prefFolderAssetFile);
	}

	/**
	 * The URI path is used only under scoped storage and only read access is kept, whereas the
	 * write variant uses URIs from Lollipop on with read and write grants.
	 */
	protected void saveSettingsFolderRead(Intent data, String keyUri, String keyFile) {
		saveSettingsFolder(data, keyUri, keyFile, FileUtils.isScopedStorage(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	protected void saveSettingsFolderWrite(Intent data, String keyUri, String keyFile) {
		saveSettingsFolder(data, keyUri, keyFile, FileUtils.isLollipopOrLater(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	/**
	 * Null data, as from a cancelled picker, writes nothing. Without URI mode, or with no URI key,
	 * the "FileName" extra is stored, so data must carry extras. Picking the stored URI again only
	 * retakes its grant and leaves preferences as they are; a different URI releases the old
	 * grant, then takes and stores the new one.
	 */
	private void saveSettingsFolder(Intent data, String keyUri, String keyFile, boolean useUri, int flags) {
		if (data != null) {
			if (!useUri || keyUri == null) {
				saveSettingsFile(keyUri, keyFile, data.getExtras().getString("FileName"));
			} else {
				Uri uri = data.getData();
				Uri settingsUri = getSettingsUri(keyUri);
				if (settingsUri != null) {
					if (uri.equals(settingsUri)) {
						takePersistableUriPermission(uri, flags);
						return;
					} else {
						releasePersistableUriPermission(settingsUri, flags);
					}
				}
				takePersistableUriPermission(uri, flags);
				saveSettingsUri(keyUri, keyFile, uri.toString());
			}
		}
	}

	/**
	 * Removing the URI key leaves the file name as the only stored choice for this pair.
	 */
	protected void saveSettingsFile(String keyUri, String keyFile, String file) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefs.remove(keyUri);
		prefs.putString(keyFile, file);
		prefs.apply();
		backupManagerDataChanged();
	}

	/**
	 * 
	 * @param intent result of activity, may be null
	 * @param uriTree key to store uri (used on scope storage), may be null
	 * @param fileTree key to store file
	 * @return true is the result data is valid and has been saved
	 */
	public boolean saveSettingsFile(Intent intent, String uriTree, String fileTree) {
		if (intent != null) {
			if (FileUtils.isAndroid11OrLater()) {
				Uri uri = intent.getData();
				FileUtils.takeReadUriPermission(mContext, uri);
				saveSettingsUri(uriTree, fileTree, uri.toString());
			} else {
				saveSettingsFile(uriTree, fileTree, intent.getExtras().getString("FileName"));
			}
			return true;
		}
		return false;
	}

	/**
	 * Mirror of saveSettingsFile: the URI replaces any stored file name.
	 */
	protected void saveSettingsUri(String keyUri, String keyFile, String uri) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefs.putString(keyUri, uri);
		prefs.remove(keyFile);
		prefs.apply();
		backupManagerDataChanged();
	}


	/**
	 * Each writer applies asynchronously with apply, then notifies the backup helper.
	 */
	protected void saveSettings(String key, String value) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefs.putString(key, value);
		prefs.apply();
		backupManagerDataChanged();
	}

	protected void saveSettings(String key, int value) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefs.putInt(key, value);
		prefs.apply();
		backupManagerDataChanged();
	}

	protected void saveSettings(String key, float value) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefs.putFloat(key, value);
		prefs.apply();
		backupManagerDataChanged();
	}

	protected void deleteSettings(String key) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefs.remove(key);
		prefs.apply();
		backupManagerDataChanged();
	}

	/**
	 * backupManager stays null when BackupHelper.hasBackup was false at construction.
	 */
	protected void backupManagerDataChanged() {
		if (backupManager != null) {
			backupManager.notifyDataChanged();
		}
	}

	/**
	 * A missing or empty value gives null rather than an empty Uri, so callers test for null.
	 */
	protected Uri getSettingsUri(String keyUri) {
		String uri = PreferenceManager.getDefaultSharedPreferences(mContext).getString(keyUri, "");
		if (StringUtils.isEmpty(uri)) {
			return null;
		}
		return Uri.parse(uri);
	}

	public void close() {
		dispose();

	}

	/**
	 * After this, findPreference returns null and add or remove do nothing, but methods that use
	 * mContext or mActivity fail; backupManager is kept.
	 */
	public void dispose() {
		mActivity = null;
		mContext = null;
		aPreference = null;
		fPreference = null;
	}

	/**
	 * Runs in both constructors after mContext is assigned.
	 */
	private void initialize() {
		if (BackupHelper.hasBackup()) {
			backupManager = new BackupHelper(mContext);
		}
	}

	/**
	 * Returning true lets the change be saved; the listener runs before the new value is
	 * persisted.
	 */
	public OnPreferenceChangeListener getPrefBackupChangeListener() {
		return new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				backupManagerDataChanged();
				return true;
			}
		};
	}

	/**
	 * One shared listener replaces any existing change listener on each found key; missing keys
	 * are skipped.
	 */
	public void addBackupChangeListener(String... keyPrefs) {
		OnPreferenceChangeListener onPreferenceChangeListener = getPrefBackupChangeListener();
		for (String key : keyPrefs) {
			Preference pref = findPreference(key);
			if (pref != null) {
				pref.setOnPreferenceChangeListener(onPreferenceChangeListener);
			}
		}
	}

	/**
	 * Checkboxes are skipped because getString throws for a stored boolean. For an
	 * EditTextPreference with a dialog message, the summary joins that message with the stored
	 * value; otherwise it is the stored value alone, or empty when unset.
	 */
	public Preference setSummaryValue(SharedPreferences sharedPrefs, String key) {
		Preference pref = findPreference(key);
		if (pref != null && !(pref instanceof CheckBoxPreference)) {
			String summIn = null;
			if (pref instanceof EditTextPreference) {
				summIn = (String) ((EditTextPreference) pref).getDialogMessage();
			}

			pref.setSummary((StringUtils.isEmpty(summIn) ? sharedPrefs.getString(key, "")
					: StringUtils.joinWithSuffix(mContext, summIn, sharedPrefs.getString(key, ""))));
		}
		return pref;
	}


	public static Preference getPreference(int title, String action, Activity activity, Class<?> cls,
			OnPreferenceClickListener onPreferenceClickListener) {
		return getPreference(activity.getString(title), action, activity, cls, onPreferenceClickListener);
	}

	/**
	 * The key and the intent action both equal action, so the launched activity can read getAction
	 * to pick which screen to show.
	 */
	public static Preference getPreference(String title, String action, Activity activity, Class<?> cls,
			OnPreferenceClickListener onPreferenceClickListener) {
		Preference result = new Preference(activity);
		result.setKey(action);
		result.setTitle(title);
		result.setIntent(PreferenceBase.getIntentPreference(action, activity, cls));
		result.setOnPreferenceClickListener(onPreferenceClickListener);
		return result;
	}

	/**
	 * Entries are added in a fixed order, and the application may insert its own entries at the
	 * two bind calls. The application context must be a SecurityApplication or the cast throws.
	 * The click listener launches each entry's intent with RESULT_INTENT_PREFERENCE and reports
	 * both Exceptions and Errors, returning false on failure.
	 */
	public static PreferenceScreen buildPreferenceScreen(PreferenceScreen result, final Activity activity, Class<?> cls) {
		OnPreferenceClickListener onPreferenceClickListener = new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					activity.startActivityForResult(preference.getIntent(), RESULT_INTENT_PREFERENCE);
					return true;
				} catch (Exception e) {
					AppMessenger.reportActivityException(e, activity);
				} catch (Error e) {
					AppMessenger.reportError(e, activity);
				}
				return false;
			}
		};
		result.addPreference(
				getPreference(StringIds.languages, ACTION_PREFS_LANGUAGES, activity, cls, onPreferenceClickListener));
		SecurityApplication securityApplication = (SecurityApplication) activity.getApplicationContext();
		securityApplication.bindResetPreference(result, activity, cls, onPreferenceClickListener);
		result.addPreference(
				getPreference(StringIds.onlineDatabase, ACTION_PREFS_ONLINEBD, activity, cls, onPreferenceClickListener));
		result.addPreference(
				getPreference(StringIds.localDatabase, ACTION_PREFS_LOCALBD, activity, cls, onPreferenceClickListener));
		securityApplication.bindAuthPreference(result, activity, cls, onPreferenceClickListener);
		result.addPreference(
				getPreference(StringIds.security, ACTION_PREFS_SECURITY, activity, cls, onPreferenceClickListener));
		result.addPreference(getPreference(StringIds.about, ACTION_PREFS_ABOUT, activity, cls, onPreferenceClickListener));
		return result;
	}

	/**
	 * The action string carries the preference key to the launched class.
	 */
	public static Intent getIntentPreference(String keyPreference, Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		intent.setAction(keyPreference);
		return intent;
	}

}
