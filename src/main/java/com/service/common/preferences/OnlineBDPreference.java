/*
 * Connects the online database backup settings to DriveBackup: backing up, restoring, choosing a
 * default Drive account, automatic backup and clearing the backup. Actions that need an account
 * first try the stored default. Without one, they start a sign-in activity whose request code
 * records what to resume, and onActivityResult reads the returned email into myDriveAccount and
 * continues. The host must inflate the matching XML before construction, because LoadPreferences
 * looks up and casts the preferences at once. The default-account checkbox controls whether the
 * restore-menu and clear-backup entries are enabled.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;

import app.util.AppMessenger;
import app.util.StringUtils;

import app.cursorlist.StringIds;

import app.drive.DriveBackup;

import app.db.DatabaseAdapter;

// -------------------------------------------------------------------------

public class OnlineBDPreference extends PreferenceBase
{

	public static final String KeyPrefDBOnlineBackupAuto = "prefDBOnlineBackupAuto";
	public static final String KeyPrefDBOnlineRestoreMenu = "prefDBOnlineRestoreMenu";
	

// ---------------------------------------------------------------------------
/**
 * For a PreferenceActivity
 * @param activity
 */
// ---------------------------------------------------------------------------
    
public OnlineBDPreference(PreferenceActivity activity) 
{
	super(activity);
	
	LoadPreferences();
}


// ---------------------------------------------------------------------------
/**
 * For a PreferenceFragment
 * @param fragment
 */
// ---------------------------------------------------------------------------
    
public OnlineBDPreference(PreferenceFragment fragment) 
{
	super(fragment);
	
	LoadPreferences();
}


// ---------------------------------------------------------------------------

private void SetAccountDefault()
{
	// Syncs the dependent entries with the checkbox's current state; used at load time and after a
	// sign-in result.
	SetAccountDefault(prefDBOnlineAccountDefault.isChecked());
}


// ---------------------------------------------------------------------------

private void SetAccountDefault(boolean enabled)
{
	// The checked summary shows the account name from DriveBackup.getDefaultAccountName.
	prefDBOnlineAccountDefault.setSummaryOn(GetAccountDefault());
	prefDBOnlineRestoreMenu.setEnabled(enabled);
	prefDBOnlineBackupClear.setEnabled(enabled);
}


// ---------------------------------------------------------------------------

private void LoadPreferences()
{
	
	// Backup preference
	
	((PreferenceScreen)findPreference("prefDBOnlineBackup"))
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// A busy database only shows a toast. Otherwise the backup runs at once when a
				// default account exists, or after sign-in returns OK with request code 1003.
				if (DatabaseAdapter.isBusy(mActivity))
					AppMessenger.showShortToastRes(mContext, StringIds.databaseBusy);
				else if (readDefaultAccount(1003))
					saveFileToDrive();
				
				return true;
			}
		});

	
	// General restore preference
	
	((PreferenceScreen)findPreference("prefDBOnlineRestore"))
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Unlike backup, restore does no busy check. Without a default account it waits
				// for request code 1004.
				if (readDefaultAccount(1004))
					restoreFileFromDrive();
				
				return true;
			}
		});


	// Set Default Account preference
	
	prefDBOnlineAccountDefault = (CheckBoxPreference)findPreference("prefDBOnlineAccountDefault");
	prefDBOnlineAccountDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Returning false keeps the box unchecked for now. It is checked only in
			// onActivityResult, once sign-in with code 1005 yields a non-empty email.
			if (newValue.equals(true))
			{
				chooseDefaultAccount();
				return false;
			}
			else
			{
				// Unchecking also turns auto backup off and disables the restore-menu and clear
				// entries, since both depend on a default account.
				SetAccountDefault(false);
				prefDBOnlineBackupAuto.setChecked(false);
				
				backupManagerDataChanged();
				
				return true;
			}
		}
	});
	
	
	// Set auto backup preference
	
	prefDBOnlineBackupAuto = (CheckBoxPreference)findPreference(KeyPrefDBOnlineBackupAuto);
	prefDBOnlineBackupAuto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Returning false leaves auto backup unchecked here. With a default account,
			// connectAutoBackup takes over; otherwise sign-in starts first. Case 1009 in
			// onActivityResult is one place where it gets checked.
			if (newValue.equals(true))
			{
				if (prefDBOnlineAccountDefault.isChecked())
					connectAutoBackup();
				else
					chooseDefaultAccount();
				
				return false;
			}
			else
			{
				backupManagerDataChanged();
				return true;
			}
		}
	});

	// Set restore menu preference
	
	prefDBOnlineRestoreMenu = (CheckBoxPreference)findPreference(KeyPrefDBOnlineRestoreMenu);
	prefDBOnlineRestoreMenu.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Accepts every value and only stores it.
			return true;
		}
	});


	// Backup clear preference
	
	prefDBOnlineBackupClear = (Preference)findPreference("prefDBOnlineBackupClear");
	prefDBOnlineBackupClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			new AlertDialog.Builder(mContext).setIcon(AppUtils.getSecondaryIcon(mContext)).setTitle(StringIds.clearBackupTitle).setMessage(StringIds.clearBackupMessage)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new DriveBackup(mActivity).backup();
				}})
				.setNegativeButton(android.R.string.cancel, null).show();

			return false;
		}
	});
	
	
	// Runs last because it reads prefDBOnlineRestoreMenu and prefDBOnlineBackupClear, which are
	// assigned above.
	SetAccountDefault();
}


// ---------------------------------------------------------------------------

private void chooseDefaultAccount()
{
	// If Play services are unavailable nothing is launched and the checkbox keeps its state.
	// Failures to start sign-in are reported instead of thrown.
	if (DriveBackup.isPlayServicesAvailable(mActivity))
	{
		try
		{
			startActivityForResult(DriveBackup.getSignInIntent(mContext), 1005);
		}
		catch (Exception e)
			{ AppMessenger.reportActivityException(e, mActivity); }
	}
}


// ---------------------------------------------------------------------------

private void connectAutoBackup()
{
	// Disables the box and shows a connecting summary before handing the preference to
	// DriveBackup.updatePreference.
	prefDBOnlineBackupAuto.setEnabled(false);
	prefDBOnlineBackupAuto.setSummaryOff(StringIds.autoBackupConnecting);

	backupManagerDataChanged();
	
	new DriveBackup(mActivity).updatePreference(prefDBOnlineBackupAuto);
}


// ---------------------------------------------------------------------------

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
	// Non-OK results are ignored for every request code, so a cancelled sign-in leaves the screen
	// unchanged.
	if (resultCode == Activity.RESULT_OK)
		switch (requestCode)
		{
		case 1005:
			// Sign-in returning an email saves it as the default, checks the box and connects auto
			// backup. An empty email only refreshes the dependent entries.
			if (readAccount(data))
			{
				saveDefaultAccount();
				
				prefDBOnlineAccountDefault.setChecked(true);
				
				connectAutoBackup();
			}
			SetAccountDefault();
			break;
		
		case 1003:
			if (readAccount(data))
				saveFileToDrive();
			break;

		case 1004:
			if (readAccount(data))
				restoreFileFromDrive();
			break;
		
		case 1009:
			prefDBOnlineBackupAuto.setChecked(true);
			break;

		// Codes 1006 and 1007 rerun backup and restore with the account already held in
		// myDriveAccount.
		case 1006:
			saveFileToDrive();
			break;
		
		case 1007:
			restoreFileFromDrive();
			break;
		}
}


// ---------------------------------------------------------------------------
/**
 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
 */
// ---------------------------------------------------------------------------

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
{
	// Database verification runs only when AppUtils.handlePermissionResult returns true and the
	// request code is 24219.
	if (AppUtils.handlePermissionResult(mActivity, requestCode, grantResults))
		if (requestCode == 24219)
			DatabaseAdapter.verifyDatabase(mContext);
}


// ---------------------------------------------------------------------------

private boolean readAccount(Intent data)
{
	myDriveAccount = DriveBackup.getSignInAccountEmail(mContext, data);
	// A null or empty email counts as failure, so the caller skips the backup or restore.
	return !StringUtils.isEmpty(myDriveAccount);
}


// ---------------------------------------------------------------------------

private boolean readDefaultAccount(int requestCode)
{
	// Returns true only when a default account is stored. Otherwise it may launch sign-in with
	// requestCode and returns false, and the caller continues in onActivityResult.
	myDriveAccount = GetAccountDefault();
	if (!StringUtils.isEmpty(myDriveAccount))
		return true;
		
	
	if (DriveBackup.isPlayServicesAvailable(mActivity))
	{
		try
		{
			startActivityForResult(DriveBackup.getSignInIntent(mContext), requestCode);
		}
		catch (Exception e)
			{ AppMessenger.reportActivityException(e, mActivity); }
	}
	
	return false;
}


// ---------------------------------------------------------------------------

private String GetAccountDefault()
{
	return DriveBackup.getDefaultAccountName(mContext);
}


// ---------------------------------------------------------------------------

private void restoreFileFromDrive()
{
	new DriveBackup(mActivity, myDriveAccount).restore();
}


// ---------------------------------------------------------------------------

private void saveFileToDrive()
{
	AppMessenger.showShortToastRes(mActivity, StringIds.backupStarted);
	
	new DriveBackup(mActivity, myDriveAccount).backupWithProgress(false);
}


// ---------------------------------------------------------------------------

public void saveDefaultAccount()
{
	// Stores myDriveAccount through saveSettings, so readAccount must have set it first.
	saveSettings("prefAccounDefault", myDriveAccount);
}







/**
 * Set by readAccount or readDefaultAccount, and read by the backup and restore calls.
 */
private String 			myDriveAccount;              // Email

private CheckBoxPreference prefDBOnlineAccountDefault;
private CheckBoxPreference	prefDBOnlineBackupAuto;
private CheckBoxPreference prefDBOnlineRestoreMenu;
private Preference 			prefDBOnlineBackupClear;
}
