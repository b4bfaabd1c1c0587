/*
 * Manages the local database backup screen: it creates, finds, verifies, restores and shares a
 * single backup file whose name is built from two application keys. Each lookup checks locations
 * in a fixed order: first a persisted document-tree folder (Lollipop and later), then the
 * MediaStore Documents/backups folder under scoped storage, and otherwise a plain folder on
 * external storage. GetBackupUri and GetRestoreUri wrap the outcome in a BackupResult, which click
 * handlers, activity results and permission callbacks all pass along. When an action needs a
 * storage permission, onRequestPermissionsResult re-runs it under the same request code once the
 * permission is granted.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.db.DatabaseAdapter;
import app.share.FileUtils;
import app.util.AppMessenger;
import app.util.StringUtils;
import app.cursorlist.StringIds;
import app.cursorlist.SecurityApplication;

import com.service.common.AppUtils;
import com.service.common.DateUtils;

import java.io.File;

@SuppressWarnings("deprecation")
public class LocalBDPreference extends PreferenceBase
{
	/**
	 * MIME type used when creating a backup document, when filtering the file picker, and as the
	 * share type when the provider reports none.
	 */
	private static final String defaultBackupMimeType = "application/octet-stream";
	private static final String Backups = "backups";
	public static final String KeyPrefDBLocalFolder = "prefDBLocalFolder";
	public static final String KeyPrefDBLocalUriTree = "prefDBLocalUriTree";
	public static final String KeyPrefDBLocalBackupAuto = "prefDBLocalBackupAuto";
	/**
	 * Permission request codes; onRequestPermissionsResult maps each one back to the action that
	 * asked for it.
	 */
	public static final int PERMISSION_BACKUP_REQUEST = 3;
	public static final int PERMISSION_RESTORE_REQUEST = 4;
	public static final int PERMISSION_SEND_REQUEST = 5;
	public static final int PERMISSION_AUTOBACKUP_REQUEST = 6;
	
	/**
	 * Request codes for startActivityForResult, read only in onActivityResult and kept apart from
	 * the permission codes above.
	 */
	private static final int GET_FOLDER = 2;
	private static final int GET_FILE = 3;
	/**
	 * Uri carried across recreation by onSaveInstanceState and onRestoreInstanceState.
	 */
	private Uri data;
	private CheckBoxPreference prefDBLocalBackupAuto;
	private PreferenceScreen prefDBLocalBackup;
	private PreferenceScreen prefDBLocalRestore;
	private PreferenceScreen prefBackupFolder;
	
	public static final String Key_Data = "data";

	/**
	 * Listeners are bound right away, so the preference XML must already be loaded into the host.
	 */
	public LocalBDPreference(PreferenceActivity activity)
	{
		super(activity);
		LoadPreferences();
	}

	public LocalBDPreference(PreferenceFragment fragment)
	{
		super(fragment);
		LoadPreferences();
	}
	
	/**
	 * Uses PERMISSION_BACKUP_REQUEST so a later grant re-enters here; on success the summaries are
	 * refreshed so the date and the restore entry reflect the new file.
	 */
	private void BackupFile()
	{
		if (DatabaseAdapter.restoreBackup(mActivity, PERMISSION_BACKUP_REQUEST, false, true))
			SetSummaryBackup();
	}
	
	/**
	 * Returns the outcome instead of refreshing summaries; SendBackup calls it with its own
	 * request code.
	 */
	private boolean BackupFile(int PermissionCode, boolean cancel)
	{
		return DatabaseAdapter.restoreBackup(mActivity, PermissionCode, false, cancel);
	}
	
	/*
	 * Looks up the backup and, when none exists yet, creates a new backup document.
	 */
	public static BackupResult GetBackupUri(Context context)
	{
		// Starts from the backup-side lookup (restore = false), so the legacy folder branch does
		// not fall back to the default external folder.
		BackupResult backupResult = GetBackupUri(context, false);
		try
		{
			// A new document is created only when nothing was found; an existing backup is reused
			// as is.
			if (!backupResult.exists())
			{
				String name = GetDefaultBackupFileName(context);
				if (FileUtils.isLollipopOrLater())
				{
					Uri uriTree = getPrefBackupTreeUri(context);
					// With a tree folder available, the document is created in the tree root and
					// returned at once, and MediaStore is skipped.
					if (uriTree != null)
					{
						Uri folder = DocumentsContract.buildDocumentUriUsingTree(uriTree, DocumentsContract.getTreeDocumentId(uriTree));
						Uri document = DocumentsContract.createDocument(context.getContentResolver(), folder, defaultBackupMimeType, name);
						backupResult.backupUri = document;
						// createDocument can return null; backupUri then stays null and exists()
						// is false, though date is still set.
						if (document != null)
							backupResult.pathUri = FileUtils.getUriFileName(document);
						backupResult.date = System.currentTimeMillis();
						return backupResult;
					}
				}
				// Reached with no persisted tree or before Lollipop; inserts a MediaStore row in
				// Documents/backups sized to the current database file.
				if (FileUtils.isScopedStorage())
				{
					ContentValues values = FileUtils.buildContentValues(context, name, StringUtils.joinResources(context, StringIds.backupTitle, StringIds.backupFilePrompt), null);
					values.put(MediaStore.MediaColumns.MIME_TYPE, defaultBackupMimeType);
					values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(DatabaseAdapter.getDatabaseFile(context).length()));
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, getMediaStoreFolderBackup());
					backupResult.backupUri = context.getContentResolver().insert(FileUtils.getMediaFilesUri(), values);
					backupResult.pathUri = getMediaStoreFolderBackup() + File.separator + name;
					backupResult.date = System.currentTimeMillis();
					backupResult.fromMediaStore = true;
				}
			}
		}
		catch (Exception e)
		{
			// Failures are reported and the partly filled result is returned, so callers must
			// check exists().
			AppMessenger.reportException(e, context);
		}
		return backupResult;
	}
	
	public static void RestoreBackupFile(Activity activity, int PermissionCode)
	{
		RestoreBackupFile(activity, PermissionCode, GetRestoreUri(activity));
	}
	
	/**
	 * Example: if the persisted tree has a child named exactly like the backup, that document's
	 * URI, path and last-modified time are returned; if the tree lacks it, only pathUri is set to
	 * the folder name and exists() is false. An exception in the tree query falls through to the
	 * MediaStore or file branch.
	 */
	private static BackupResult GetBackupUri(Context context, boolean restore)
	{
	    BackupResult backupResult = new BackupResult();
		String name = GetDefaultBackupFileName(context);
		
		if (FileUtils.isLollipopOrLater())
			{
			Uri uriTree = getPrefBackupTreeUri(context);
			if (uriTree != null)
			{
			    Cursor c = null;
			    try
			    {
			        Uri docchild = DocumentsContract.buildChildDocumentsUriUsingTree(uriTree, DocumentsContract.getTreeDocumentId(uriTree));
			        String[] projection = new String[] {
			            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
			            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
			            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
			        };
			        // Filter on the exact display name; the loop below compares each name again,
			        // so the result holds even if the provider returns unfiltered children.
			        String like = DocumentsContract.Document.COLUMN_DISPLAY_NAME + " = ? ";
			        String[] args = new String[] {name};
			        c = context.getContentResolver().query(docchild, projection, like, args, null);
			        if (c != null && c.moveToFirst())
					{
				        final int documentIdIndex = c.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
				        final int displayNameIndex = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
				        final int dateModifiedIndex = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
				        do
				        {
						    String displayName = c.getString(displayNameIndex);
	                        if (name.equals(displayName))
	                        {
	                        	backupResult.backupUri = DocumentsContract.buildDocumentUriUsingTree(uriTree, c.getString(documentIdIndex));
	                        	backupResult.pathUri = FileUtils.getUriFileName(backupResult.backupUri);;
	                        	backupResult.date = c.getLong(dateModifiedIndex);
						        return backupResult;
	                        }
				        }
				        while (c.moveToNext());
			        }
					// The tree is there but holds no backup: the folder name is kept for messages
					// and backupUri stays null.
					backupResult.pathUri = FileUtils.getUriFileName(uriTree);;
					return backupResult;
			    }
			    catch (SecurityException e)
			    {
			    	AppMessenger.reportException(e, context);
			    }
			    catch (Exception e)
			    {
			    	AppMessenger.reportException(e, context);
			    }
			    finally
			    {
			    	FileUtils.closeQuietly(c);
			    }
			}
			}
		// Under scoped storage only MediaStore is searched; otherwise a File is built in the
		// legacy folder.
		if (FileUtils.isScopedStorage())
		{
			Cursor c = null;
			try
			{
				String[] projection = new String[] {
						MediaStore.Files.FileColumns._ID,
						MediaStore.Files.FileColumns.RELATIVE_PATH,
						MediaStore.Files.FileColumns.DATE_MODIFIED,
						MediaStore.Files.FileColumns.DISPLAY_NAME,
						};
		        // Every dot gets a wildcard before it, so "a.b" becomes "a%.b" and also matches a
		        // name such as "a (1).b".
		        String like = MediaStore.Files.FileColumns.DISPLAY_NAME + " Like " + "'" + name.replace(".", "%.") + "'";

				c = context.getContentResolver().query(FileUtils.getMediaFilesUri(), projection, like, null, null);
				// Only the first matching row is used; the query sets no sort order.
				if (c != null && c.moveToFirst())
				{
					// Columns are read by projection position: 0 id, 1 relative path, 2 date
					// modified, 3 display name.
					backupResult.backupUri = ContentUris.withAppendedId(FileUtils.getMediaFilesUri(), c.getInt(0));
				    backupResult.pathUri = c.getString(1) + c.getString(3);
				    // DATE_MODIFIED is in seconds; times 1000 gives the milliseconds GetDateTime
				    // expects.
				    backupResult.date = c.getLong(2) * 1000;
				    backupResult.fromMediaStore = true;
				}
			}
		    catch (Exception e)
		    {
		    	AppMessenger.reportException(e, context);
		    }
			finally
		    {
		    	FileUtils.closeQuietly(c);
		    }
		}
		else
		{
			File file = new File(GetBackupFolderFile(context), name);
			// For restore only, a file missing from the configured folder is looked for in
			// external storage/backups instead.
			backupResult.backupFile = (restore && !file.exists()) ? new File(GetBackupFolderDefaultExt(), name) : file;
		}
		return backupResult;
	}
	
	/**
	 * Asks for confirmation before restoring; with no backup found it shows a toast and returns.
	 */
	public static void RestoreFile(Activity activity, int PermissionCode, BackupResult backupResult)
	{
		if (!backupResult.exists())
		{
        	AppMessenger.showShortToastRes(activity, StringIds.backupNotFound);
			return;
		}
		
	    new AlertDialog.Builder(activity)
	    .setIcon(AppUtils.getSecondaryIcon(activity))
	    .setTitle(StringIds.restoreTitle)
	    .setMessage(getMessageRestoring(activity, backupResult))
	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	// Goes through the overload that checks existence and read permission first.
	        	RestoreBackupFile(activity, PermissionCode, backupResult);
	        }
	        
	    })
	    .setNegativeButton(android.R.string.cancel, null)
	    .setCancelable(false)
	    .show();
	}
	
	/**
	 * Handles a document chosen in the picker; returns true only when the confirmation dialog was
	 * shown.
	 */
	public static boolean RestoringFile(Activity activity, Intent data)
	{
		if (data != null && data.getData() != null)
		{
			final BackupResult backupResult = new BackupResult(activity, data.getData());
			// A null display path leaves the request unhandled, with no dialog.
			if (backupResult.pathUri == null)
			{
				return false;
			}
			// Clearing the Intent's data makes any repeat call with the same Intent return false
			// at the first check.
			data.setData(null);
		    new AlertDialog.Builder(activity)
		    .setIcon(AppUtils.getSecondaryIcon(activity))
		    .setTitle(StringIds.restoreTitle)
		    .setMessage(getMessageRestoring(activity, backupResult))
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	// Skips the permission overload; this result holds only a URI, for which
		        	// CheckPermissionRead would return true anyway.
		        	RestoreBackupFile(activity, backupResult);
		        }
		        
		    })
		    .setNegativeButton(android.R.string.cancel, null)
		    .setCancelable(false)
		    .show();
		    return true;
		}
		return false;
	}

	/**
	 * existsBackup shows a toast when missing; CheckPermissionRead asks for media permission only
	 * for file-based results. When it returns false nothing is restored here, and a grant arrives
	 * as PERMISSION_RESTORE_REQUEST, which looks up the backup again.
	 */
	private static void RestoreBackupFile(Activity activity, int PermissionCode, BackupResult backupResult)
	{
		try
		{
		    if (backupResult.existsBackup(activity))
		    if (backupResult.CheckPermissionRead(activity, PermissionCode))
		    {
		    	RestoreBackupFile(activity, backupResult);
		    }
		}
		catch (Exception e)
		{
			AppMessenger.reportActivityException(e, activity);
		}
	}

	/**
	 * A File takes precedence; otherwise the URI is turned into a File through FileUtils. Returns
	 * false when neither is set.
	 */
	private static boolean RestoreBackupFile(Activity activity, BackupResult backupResult)
	{
	    try
	    {
	    	File backupFile = backupResult.backupFile;
	        if (backupFile == null)
	        {
	        	Uri backupUri = backupResult.backupUri;
	        	if (backupUri == null)
	        		return false;
	        	backupFile = FileUtils.getFileFromUri(activity, backupUri);
	        }
	        // The file is checked first, so an invalid one only shows a toast and restoreFromFile
	        // is never called.
	        if (verifyBackup(activity, backupFile))
	        	return DatabaseAdapter.restoreFromFile(activity, (activity instanceof DatabaseAdapter.ImportListener) ? (DatabaseAdapter.ImportListener)activity : null, backupFile);
	        else
		        AppMessenger.showLongToastRes(activity, StringIds.invalidBackup);
	    }
	    catch (Exception e)
		{
			AppMessenger.reportActivityException(e, activity);
		}
	    return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // A cancelled picker is ignored for both request codes.
        if (resultCode != Activity.RESULT_OK)
        	return;
		switch (requestCode)
		{
		case GET_FILE:
	        try
	        {
	        	RestoringFile(mActivity, data);
	        }
	        catch (Exception e)
	        {
	        	AppMessenger.reportActivityException(e, mActivity);
	        }
			break;
		case GET_FOLDER:
	        try
	        {
	        	saveUriBackup(data);
	        }
	        catch (Exception e)
	        {
	        	AppMessenger.reportActivityException(e, mActivity);
	        }
			break;
		}
	}
	
	/**
	 * Below API 19 the first SECONDARY_STORAGE entry is preferred, e.g.
	 * "/storage/sdcard1:/storage/usb" gives /storage/sdcard1/backups; otherwise the external
	 * storage root's backups folder.
	 */
	private static File GetBackupFolderDefault()
	{
		if (AppUtils.getSdkVersion() < 19)
		{
			File file = GetBackupFolderDefaultSd();
			if (file != null)
				return file;
		}
		return GetBackupFolderDefaultExt();
	}
	
	private static File GetBackupFolderDefaultExt()
	{
		return new File(Environment.getExternalStorageDirectory(), Backups);
	}
	
	private static File GetBackupFolderDefaultSd()
	{
		String secondaryStorage = System.getenv("SECONDARY_STORAGE");
		if (secondaryStorage != null)
		{
			String[] secondaryStorages = secondaryStorage.split(File.pathSeparator);
			if (secondaryStorages.length > 0)
			{
				return new File(secondaryStorages[0], Backups);
			}
		}
		return null;
	}

	/**
	 * Uses the folder stored in preferences, or the default when it is empty, and creates it on
	 * every call, including calls that only build summaries.
	 */
	private static File GetBackupFolderFile(Context context)
	{
		File folder;
		String str = getPrefBackupFolder(context);
        if (StringUtils.isEmpty(str))
        	folder = GetBackupFolderDefault();
        else
        	folder = new File(str);
        FileUtils.makeDirs(folder);
		return folder;
	}
	
	/**
	 * Folder text for the summary, following the same order as the lookup: tree, then MediaStore,
	 * then legacy folder.
	 */
	private static String GetBackupPath(Context context)
	{
		if (FileUtils.isLollipopOrLater())
		{
			Uri uriTree = getPrefBackupTreeUri(context);
			if (uriTree != null)
			{
				return FileUtils.getUriFileName(uriTree);
			}
		}
		if (FileUtils.isScopedStorage())
		{
			return getMediaStoreFolderBackup();
		}
		return GetBackupFolderFile(context).getAbsolutePath();
	}

	/**
	 * Name is the salt key, a dot and the preference key; if either changes, earlier backups are
	 * no longer found by name.
	 */
	private static String GetDefaultBackupFileName(Context context)
	{
		SecurityApplication application = ((SecurityApplication)context.getApplicationContext());
        return application.getSaltKey().concat(".").concat(application.getPreferenceKey());
	}
	
	/**
	 * Differs from the backup-side lookup only in the legacy file fallback.
	 */
	public static BackupResult GetRestoreUri(Context context)
	{
		return GetBackupUri(context, true);
	}
	
	private void LoadPreferences()
	{
        // Each found preference is cast and used with no null check, so every key must exist in
        // the loaded XML.
        PreferenceScreen prefDBLocalWarning = (PreferenceScreen)findPreference("prefDBLocalWarning");
        prefDBLocalWarning.setSummary(StringUtils.joinResourcesSpaced(mContext, StringIds.localWarning1, StringIds.localWarning2, StringIds.localWarning3));
		prefDBLocalBackup = (PreferenceScreen)findPreference("prefDBLocalBackup");
		prefDBLocalBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
            	BackupFile();
                return true;
            }
        });
		prefDBLocalRestore = (PreferenceScreen)findPreference("prefDBLocalRestore");
		prefDBLocalRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                RestoreFile(mActivity, PERMISSION_RESTORE_REQUEST, GetRestoreUri(mActivity));
                return true;
            }
        });
		// Needs both prefDBLocalBackup and prefDBLocalRestore assigned above, since it sets and
		// enables them.
		SetSummaryBackup();
		
		PreferenceScreen prefDBLocalSend = (PreferenceScreen)findPreference("prefDBLocalSend");
		prefDBLocalSend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
            	SendBackup();
                return true;
            }
        });
		prefDBLocalBackupAuto = (CheckBoxPreference)findPreference(KeyPrefDBLocalBackupAuto);
		prefDBLocalBackupAuto.setOnPreferenceChangeListener(new CheckBoxPreference.OnPreferenceChangeListener()
		{
			 public boolean onPreferenceChange(Preference preference, Object newValue)
			 {
			     // Turning the box on needs write-storage permission; returning false leaves it
			     // unchecked until a grant checks it in onRequestPermissionsResult. Turning it off
			     // needs no permission.
			     if (newValue.equals(Boolean.TRUE))
			     {
			    	 if (!AppUtils.checkWriteStorage(mActivity, PERMISSION_AUTOBACKUP_REQUEST))
						return false;
			     }
			     // Called for both on and off once the change is accepted.
			     backupManagerDataChanged();
			     return true;
			 }
		});
		prefBackupFolder = (PreferenceScreen)findPreference("prefDBLocalFolder");
		SetSummaryBackupFolder();
		prefBackupFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                try
                {
		            // The folder picker intent is built from the two preference keys; its result
		            // is stored by saveUriBackup.
		            Intent intent = FileUtils.createTreeIntentForLollipop(mContext, KeyPrefDBLocalUriTree, KeyPrefDBLocalFolder, mContext.getString(StringIds.backupFolderPrompt));
		            startActivityForResult(intent, GET_FOLDER);
                }
                catch (Exception e)
                {
                	AppMessenger.reportActivityException(e, mActivity);
                }
                return true;
            }
        });
		PreferenceScreen prefDBLocalSelectFile = (PreferenceScreen)findPreference("prefDBLocalSelectFile");
		// ACTION_OPEN_DOCUMENT exists only from KitKat, so the entry is removed on older versions.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
		{
			PreferenceCategory prefDBLocalMain = (PreferenceCategory)findPreference("prefDBLocalMain");
			prefDBLocalMain.removePreference(prefDBLocalSelectFile);
		}
		else
		{
			prefDBLocalSelectFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	        {
	            public boolean onPreferenceClick(Preference preference)
	            {
	                try
	    		    {
				        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				        intent.setType("*/*");
				        // setType allows every type, then EXTRA_MIME_TYPES narrows the picker to
				        // these two.
				        String[] mimetypes = {"text/message", defaultBackupMimeType}; 
				        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes); 
				        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					    	intent.putExtra("android.provider.extra.PROMPT", mContext.getString(StringIds.backupFilePrompt));
					   if (Build.VERSION.SDK_INT >= 26) // Build.VERSION_CODES.O
					   {
						   // Opens the picker at the stored tree string, which is empty when no
						   // folder has been chosen.
						   intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, getPrefBackupTreeString(mContext));
					   }
				        startActivityForResult(intent, GET_FILE);
	                }
	                catch (Exception e)
	                {
	                	AppMessenger.reportActivityException(e, mActivity);
	                }
	                return true;
	            }
	        });
		}
	}

	private static String getMessageRestoring(Context context, BackupResult backupResult)
	{
		// Lines: restore message, the indented path, a spacer, then the confirmation question.
		return StringUtils.joinLinesAll(context.getString(StringIds.restoreMessage), "  ".concat(backupResult.getPath()), " ", context.getString(StringIds.restoreConfirm));		
	}
	
	@TargetApi(29)
	private static String getMediaStoreFolderBackup()
	{
		// Relative MediaStore path, i.e. Documents/backups.
		return Environment.DIRECTORY_DOCUMENTS + File.separator + Backups;
	}

	private static String getPrefBackupFolder(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDBLocalFolder, "");
	}
	
	/*
	 * Preference
	 */
	private static String getPrefBackupTreeString(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDBLocalUriTree, "");
	}
	
	@TargetApi(19)
	private static Uri getPrefBackupTreeUri(Context context)
	{
		// A null result makes every caller skip the tree branch.
		return FileUtils.getPersistedUri(context, getPrefBackupTreeString(context));
	}

	  @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    // An empty or missing value leaves data unchanged.
	    String uriString = savedInstanceState.getString(Key_Data);
	    if (!StringUtils.isEmpty(uriString))
	    {
	    	data = Uri.parse(uriString);
	    }
	}

	  @Override
	protected void onSaveInstanceState(Bundle outState)
	{
	  	if (data != null)
	  		outState.putString(Key_Data, data.toString());
	}

	 @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    // Nothing runs when the result is denied or not handled.
	    if (!AppUtils.handlePermissionResult(mActivity, requestCode, grantResults))
	    	return;
        switch (requestCode)
        {
            case PERMISSION_BACKUP_REQUEST:
            	BackupFile();
                break;
            case PERMISSION_SEND_REQUEST:
            	SendBackup();
                break;
            case PERMISSION_RESTORE_REQUEST:
            	// Looks up the restore location again rather than reusing the result from before
            	// the prompt.
            	LocalBDPreference.RestoreBackupFile(mActivity, requestCode);
                break;
            case PERMISSION_AUTOBACKUP_REQUEST:
    			// Completes the checkbox change that was rejected while the permission was
    			// pending.
    			prefDBLocalBackupAuto.setChecked(true);
                break;
            case 24219:
            {
            	DatabaseAdapter.verifyDatabase(mContext);
                break;
            }
        }
	}
	
	private void saveUriBackup(Intent data)
	{
		// Saves the picked folder under both keys, then refreshes both summaries because the
		// folder decides which backup is found.
		saveSettingsFolderWrite(data, KeyPrefDBLocalUriTree, KeyPrefDBLocalFolder);
		SetSummaryBackupFolder();
		SetSummaryBackup();
	}
	
	/**
	 * A file passes if it opens read-only as SQLite and the table named by getBackupFileName can
	 * be queried; limit 1 keeps it cheap, and an empty table still passes since only a non-null
	 * cursor is required.
	 */
	private static boolean verifyBackup(Context context, File file)
	{
		SQLiteDatabase database = null;
		Cursor cursor;
		try
		{
		    String BackupTable = ((SecurityApplication)context.getApplicationContext()).getBackupFileName();
		    database = SQLiteDatabase.openDatabase(file.toString(), null, SQLiteDatabase.OPEN_READONLY);
		    String limit = "1";
		    cursor = database.query(BackupTable, new String[] { "_id" }, null, null, null, null, null, limit);
		}
		catch (Exception e)
		{
			// Any Exception means invalid; other Throwables are rethrown after closing.
			if (database != null)
			    database.close();
			return false;
		}
		catch (Throwable e)
		{
			if (database != null)
			    database.close();
			throw e;
		}
		boolean success = (cursor != null);
		if (cursor != null)
		    cursor.close();
		database.close();
		return success;
	}
	
	private void SendBackup()
	{
		try
		{
        	// A fresh backup is written first; only when that succeeds is it located and shared.
        	if (BackupFile(PERMISSION_SEND_REQUEST, false))
        	{
        		BackupResult result = LocalBDPreference.GetRestoreUri(mContext);
        		if(result.existsBackup(mContext))
        		{
        			// File results are turned into a shareable Uri by FileUtils; document and
        			// MediaStore URIs are passed unchanged.
        			Uri backupUri = result.getUriFile(mContext);
	        	    ApplicationInfo applicationInfo = mActivity.getApplicationInfo();
	        	    // The app's label resource gives the chooser title and subject.
	        	    int stringId = applicationInfo.labelRes;
	        	    String title = mActivity.getText(stringId).toString();
		        	Intent intent = new Intent();
		        	intent.setAction(Intent.ACTION_SEND);
		    		String mimeType = FileUtils.getDocumentMimeType(mContext, backupUri);
		    		if (mimeType == null)
		    			mimeType = defaultBackupMimeType;
		        	intent.setType(mimeType);
				    intent.putExtra(Intent.EXTRA_STREAM, backupUri);
				    // Gives the receiving app read access to the stream URI.
				    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			        intent.putExtra(Intent.EXTRA_SUBJECT, title);
		            intent.putExtra(Intent.EXTRA_TITLE, title);
		
		            Intent chooser = Intent.createChooser(intent, title);
	
		            mContext.startActivity(chooser);
        		}
        	}
		}
		catch (Exception e)
		{
        	AppMessenger.reportException(e, mContext);
		}
	}

    /**
     * Restore is enabled only when a backup exists; the backup entry shows its date and the
     * restore entry its path.
     */
    private void SetSummaryBackup()
    {
		String summary;
		String backupDate;
		BackupResult result = LocalBDPreference.GetRestoreUri(mContext);
        if (result.exists())
        {
        	summary = StringUtils.formatDateTimeText(mContext.getString(StringIds.lastBackupFormat), result.GetDateTime());
        	backupDate = result.getPath();
        	prefDBLocalRestore.setEnabled(true);
        }
        else
        {
        	summary = mContext.getString(StringIds.noBackup);
        	backupDate = summary;
        	prefDBLocalRestore.setEnabled(false);
        }
		prefDBLocalBackup.setSummary(summary);
		prefDBLocalRestore.setSummary(backupDate);
    }
	
	private void SetSummaryBackupFolder()
	{
		prefBackupFolder.setSummary(getSummaryTip(GetBackupPath(mContext), mContext.getString(StringIds.backupFolderTip)));
	}

	/**
	 * Where a backup is or would be, taken either from a File (legacy folder) or a Uri (tree,
	 * MediaStore or picker); when backupFile is set, every accessor uses it over the URI fields.
	 */
	public static class BackupResult
	{
		public Uri backupUri;
		public File backupFile;
		public boolean fromMediaStore;
		/**
		 * Display text for URI results; date is in milliseconds and stays 0 when not known.
		 */
		String pathUri;
		long date;

		public boolean CheckPermissionRead(Activity activity, int PermissionCode)
		{
	    	// Only plain files need the media permission; URI results pass.
	    	if (backupFile != null)
	    		return AppUtils.checkMediaPermission(activity, PermissionCode);
	    	return true;
		}
		
	    public BackupResult()
	    {
		}

		/**
		 * A result built from the picker has no date, so GetDateTime formats 0.
		 */
		public BackupResult(Context context, Uri backupFileUri)
		{
			backupUri = backupFileUri;
			pathUri = FileUtils.getDisplayPath(context, backupFileUri);
		}

		public String GetDateTime()
		{
			long time = (backupFile != null) ? backupFile.lastModified() : date;
			return DateUtils.formatDateTime(time);
		}

		public boolean exists()
		{
			// Files are checked on disk, but a URI counts as existing just by being non-null.
			if (backupFile != null)
				return backupFile.exists();
			return backupUri != null;
		}

		public boolean existsBackup(Context context)
		{
			boolean exists = exists();
			if (!exists)
	        	AppMessenger.showLongToast(context, StringUtils.joinWithSpace(context.getString(StringIds.backupFileNotFound), getPath()));
			return exists;
		}

		public String getPath()
		{
			if (backupFile != null)
				return backupFile.getAbsolutePath();
			return pathUri;
		}

		public Uri getUriFile(Context context)
		{
			if (backupFile != null)
				return FileUtils.getFileUri(context, backupFile);
			return backupUri;
		}
	}
}
