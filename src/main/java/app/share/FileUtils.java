/*
 * Resolves where exported files go and moves data in and out of them, covering both plain
 * file-system paths and content or document URIs. It also builds picker intents, posts share or
 * view notifications, and writes cursor rows into spreadsheet workbooks. FileTarget holds one
 * location, either a URI (pickUri) or a path (pickPath). Preference helpers build that location,
 * createOutput opens a stream for it, and the stream's URI (outputUri) is handed to the share
 * helpers. The cursor export chain runs from writeCursorTable through exportCursorTable and
 * buildCursorFile into fillTable, then back through exportXlsx to notify and launch a viewer or
 * send intent.
 */
package app.share;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.service.common.AppUtils;
import com.service.common.CursorColumnTypes;
import com.service.common.DateUtils;
import com.service.common.FileListActivity;
import com.service.common.preferences.PreferenceBase;

import app.cursorlist.DrawableRes;
import app.cursorlist.SecurityApplication;
import app.cursorlist.StringIds;

import app.db.HeaderCursorAdapter;

import app.notification.NotificationHelper;

import app.util.AppMessenger;
import app.util.StringUtils;

import data.CellVisitor;
import data.CursorTable;
import data.Workbook;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public abstract class FileUtils {
	/**
	 * MIME strings returned by getMimeTypeForCode, keyed by numeric type codes that are distinct
	 * powers of two. PrefFirstTime is the default-preferences key checkNotificationPermission uses
	 * to ask for notification permission only on its first call.
	 */
	private static final String TypeExcel = "application/vnd.ms-excel",
			TypeExcelX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			TypeDat = "text/dat",
			TypeKml = "application/vnd.google-earth.kml+xml",
			TypeXml = "text/xml",
			TypeIcs = "text/calendar",
			TypeEpub = "application/epub+zip",
			TypeBin = "application/octet-stream",
			TypePdf = "application/pdf",
			TypeImage = "image/*",
			PrefFirstTime = "FirstTimeNotification";

	/**
	 * Returns the same API 30 test as isScopedStorage, so the two names can be used
	 * interchangeably.
	 */
	public static boolean isAndroid11OrLater() {
		return isScopedStorage();
	}

	public static boolean isScopedStorage() {
		return android.os.Build.VERSION.SDK_INT >= 30; // Build.VERSION_CODES.R
	}

	/**
	 * One storage location that is either a content/document URI (pickUri) or a file-system path
	 * (pickPath). Most methods branch on pickUri != null first and fall back to the path. tempFile
	 * and outputUri are written by createOutput/createOutputUri and read back by exportExcel,
	 * getOutputUri and deleteTempFile. An instance is therefore stateful between those calls and
	 * should not be shared across concurrent exports.
	 */
	public static class FileTarget {
		private File tempFile;
		private Uri outputUri;
		/**
		 * Top-level shared folder used by getTreeFolder when pickPath does not already point into
		 * Downloads or Documents. It defaults to Environment.DIRECTORY_DOWNLOADS.
		 */
		private String folderName = Environment.DIRECTORY_DOWNLOADS;
		Uri pickUri;
		String pickPath;

		public FileTarget(Uri uri) {
			this.pickUri = uri;
		}

		public FileTarget(String path) {
			this.pickPath = path;
		}

		public FileTarget(File file) {
			this(file.getAbsolutePath());
		}

		/**
		 * Reads back what saveState wrote. If "PickUri" is present the target becomes a URI
		 * target, otherwise the "PickFile" string becomes the path.
		 */
		public FileTarget(Bundle bundle) {
			if (bundle.containsKey("PickUri"))
				pickUri = Uri.parse(bundle.getString("PickUri"));
			else
				pickPath = bundle.getString("PickFile");
		}

		public FileTarget(Context context, String prefUri, String prefPath) {
			this(context, PreferenceManager.getDefaultSharedPreferences(context), prefUri, prefPath);
		}

		/**
		 * On API 30 and later only the URI preference is read, and it becomes null unless a
		 * persisted permission for it still exists. Below API 30 only the path preference is read,
		 * with "" as the default.
		 */
		public FileTarget(Context context, SharedPreferences sharedPreferences, String prefUri, String prefPath) {
			if (isAndroid11OrLater())
				pickUri = getPersistedUri(context, sharedPreferences.getString(prefUri, ""));
			else
				pickPath = sharedPreferences.getString(prefPath, "");
		}

		/**
		 * Starts from the directory's absolute path and overrides the shared folder that
		 * getTreeFolder falls back to.
		 */
		public FileTarget(File dir, String folderName) {
			this(dir);
			this.folderName = folderName;
		}

		public Uri getPickUri() {
			return pickUri;
		}

		/**
		 * True only for a non-empty path. A URI target reports false here even though it is not
		 * empty.
		 */
		public boolean hasPickedFile() {
			return !StringUtils.isEmpty(pickPath);
		}

		public boolean hasUri() {
			return pickUri != null;
		}

		public boolean isEmpty() {
			// A target built from "" or null with no URI counts as empty. findOrCreate returns
			// such a target to mean "nothing found".
			return pickUri == null && StringUtils.isEmpty(pickPath);
		}

		/**
		 * A URI target is checked by its document MIME type equalling application/pdf. A path
		 * target is checked by a case-sensitive ".pdf" suffix, so "X.PDF" gives false.
		 */
		public boolean isPdf(Context context) {
			if (pickUri != null)
				return StringUtils.equalsNullSafe(getDocumentMimeType(context, pickUri), TypePdf);
			return isPdfFile(pickPath);
		}

		/**
		 * Returns 0 when the DocumentFile cannot be built or the target is empty. For a path,
		 * File.length() also yields 0 when the file does not exist.
		 */
		public long getSize(Context context) {
			if (pickUri != null) {
				DocumentFile documentEntry = DocumentFile.fromSingleUri(context, pickUri);
				if (documentEntry != null)
					return documentEntry.length();
			}
			else if (!isEmpty())
				return getFile().length();
			return 0;
		}

		/**
		 * Maps the MIME type to a numeric code with getMimeTypeCode and compares it with type. An
		 * unknown or null MIME type gives -2, so it matches no positive code.
		 */
		public boolean isType(Context context, int type) {
			String mimeType = pickUri != null ? getDocumentMimeType(context, pickUri) :
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(pickPath));

			return getMimeTypeCode(mimeType) == type;
		}

		/**
		 * Despite the name, this fills the given workbook by reading from this target's URI or
		 * path. Exceptions are reported and an OutOfMemoryError only shows a toast; both return
		 * false.
		 */
		public boolean exportTo(Context context, Workbook workbook) {
			try {
				if (pickUri != null)
					return workbook.readFromUri(context, pickUri);
				else
					return workbook.readFromPath(pickPath);
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
			catch (OutOfMemoryError ex) {
				AppMessenger.showShortToastRes(context, StringIds.out_of_memory);
			}
			return false;
		}

		/**
		 * Pairs with the Bundle constructor. A URI target is stored under "PickUri", otherwise the
		 * path (possibly null) under "PickFile".
		 */
		public void saveState(Bundle bundle) {
			if (pickUri != null)
				bundle.putString("PickUri", pickUri.toString());
			else
				bundle.putString("PickFile", pickPath);
		}

		/**
		 * The name is sanitized before ".xlsx" is appended because sanitizeFileName strips dots.
		 * Example: "Sales: Q1.v2" becomes "Sales Q1v2.xlsx". The returned URI is the outputUri
		 * that createOutput set, or null if opening failed.
		 */
		public Uri exportExcel(Context context, Workbook workbook, String fileName) {
			try {
				fileName = sanitizeFileName(fileName);
				OutputStream output = createOutput(context, fileName + ".xlsx");
				workbook.writePackage(context, output);
				return outputUri;
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
			return null;
		}

		/**
		 * Prefixes the file name with the subdirectory name joined by an underscore. No directory
		 * is created.
		 */
		public Uri exportExcelNamed(Context context, Workbook workbook, String subDirName, String fileName) {
			return exportExcel(context, workbook, FileUtils.joinWithUnderscore(subDirName, fileName));
		}

		/**
		 * Only a path target on pre-API 30 storage needs the runtime write-storage check. URI
		 * targets and scoped storage return true without asking.
		 */
		public boolean ensureAccess(Activity activity, int requestCode) {
			if (!isScopedStorage() && pickUri == null)
				return AppUtils.checkWriteStorage(activity, requestCode);

			return true;
		}

		/**
		 * Every ShareAction maps to the same request code, so the action does not change the
		 * permission request.
		 */
		public boolean ensureAccessFor(Activity activity, ShareAction action) {
			return ensureAccess(activity, getRequestCode(action));
		}

		/**
		 * Hands the last file written through tempFile to the media scanner as a PDF and clears
		 * the reference. The file stays on disk.
		 */
		public void deleteTempFile(Context context) {
			if (tempFile != null) {
				scanPdfFile(context, tempFile);
				tempFile = null;
			}
		}

		/**
		 * Document targets pass when the DocumentFile exists. Path targets pass when the file
		 * exists and is readable. Empty targets return false without a message.
		 */
		public boolean ensureWritable(Context context, boolean reportError) {
			if (pickUri != null)
				return checkDocumentExists(DocumentFile.fromSingleUri(context, pickUri), context, reportError);
			if (!isEmpty())
				return checkFileReadable(getFile(), context, reportError);
			return false;
		}

		/**
		 * Path targets are deleted with File.delete. URI targets are deleted through DocumentFile,
		 * and false is returned if it cannot be built.
		 */
		public boolean deleteTarget(Context context) {
			try {
				if (pickUri == null)
					return getFile().delete();
				else {
					DocumentFile documentEntry = DocumentFile.fromSingleUri(context, pickUri);
					if (documentEntry != null)
						return documentEntry.delete();
				}
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
			return false;
		}

		public boolean exists2(Context context) {
			if (pickUri != null) {
				DocumentFile documentEntry = DocumentFile.fromSingleUri(context, pickUri);
				if (documentEntry != null)
					return documentEntry.exists();
			}
			else if (!isEmpty())
				return getFile().exists();
			return false;
		}

		/**
		 * new File(null) throws, so callers check isEmpty or hasUri before relying on this.
		 */
		public File getFile() {
			return new File(pickPath);
		}

		/**
		 * Exceptions are reported and turned into a null result rather than thrown.
		 */
		public String getDisplayNameOf(Context context) {
			try {
				if (pickUri != null)
					return FileUtils.getDisplayName(context, pickUri);
				else
					return new File(pickPath).getName();
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
				return null;
			}
		}

		/**
		 * Looks up fileName beside this target. With a tree URI on Lollipop+, the tree's children
		 * are queried and a document target is returned, or an empty target. On scoped storage, an
		 * existing readable path file is returned when create is false; when create is true,
		 * MediaStore is searched in getTreeFolder. Otherwise a path target under pickPath is
		 * returned unchecked. An empty FileTarget("") means nothing was found.
		 */
		public FileTarget findOrCreate(Context context, String fileName, boolean create) {
			if (isLollipopOrLater() && pickUri != null) {
				Cursor cursor = null;
				try {
					// getTreeDocumentId throws for a URI that is not a tree URI. The catch below
					// reports that and the method returns an empty target.
					Uri docUri = DocumentsContract.buildChildDocumentsUriUsingTree(pickUri,
							DocumentsContract.getTreeDocumentId(pickUri));
					String[] projection = new String[]{
							DocumentsContract.Document.COLUMN_DOCUMENT_ID,
							DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					};
					// Each "." becomes "%." so the LIKE pattern is loose. For example
					// "report.xlsx" becomes "report%.xlsx", which also matches "report (1).xlsx".
					// The exact equals check in the loop then picks the real match. The name is
					// spliced into the SQL text, not bound as a parameter.
					String sql = DocumentsContract.Document.COLUMN_DISPLAY_NAME
							+ " Like '" + fileName.replace(".", "%.") + "'";
					cursor = context.getContentResolver().query(docUri, projection, sql, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						int docIdIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
						int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
						do {
							if (fileName.equals(cursor.getString(nameIndex)))
								return new FileTarget(DocumentsContract.buildDocumentUriUsingTree(pickUri, cursor.getString(docIdIndex)));
						}
						while (cursor.moveToNext());
					}
				}
				catch (Exception ex) {
					AppMessenger.reportException(ex, context);
				}
				finally {
					closeQuietly(cursor);
				}
				// Reached when no child had exactly this name or the query failed. The tree branch
				// never falls through to the path logic.
				return new FileTarget("");
			}

			if (FileUtils.isScopedStorage()) {
				// Reading an existing file needs a stored path. The two checks that follow test
				// the same file, and the first success returns.
				if (!create && !StringUtils.isEmpty(pickPath)) {
					File testFile = new File(pickPath, fileName);
					if (testFile.exists() && testFile.canRead())
						return new FileTarget(new File(pickPath, fileName));

					if (testFile.exists() && testFile.canRead())
						return new FileTarget(testFile);
				}

				// For create, an existing MediaStore row with a matching name in the same
				// RELATIVE_PATH is reused. createOutput then opens it with "wt", which overwrites
				// it instead of adding a duplicate entry.
				if (create) {
					Cursor cursor = null;
					try {
						String[] projection = new String[]{
								MediaStore.MediaColumns._ID,
								MediaStore.MediaColumns.RELATIVE_PATH,
						};
						String sql = MediaStore.MediaColumns.DISPLAY_NAME + " Like ?"
								+ " And " + MediaStore.MediaColumns.RELATIVE_PATH + "=? ";
						// Same "%." LIKE pattern as the tree query, but bound as a parameter.
						// RELATIVE_PATH must equal getTreeFolder exactly, including the trailing
						// separator.
						String[] params = new String[]{ fileName.replace(".", "%."), getTreeFolder(context) };
						cursor = context.getContentResolver().query(getMediaFilesUri(), projection, sql, params,
								MediaStore.MediaColumns.DATE_ADDED);
						if (cursor != null && cursor.moveToFirst()) {
							// Column 0 is _ID from the projection. Rows sort by DATE_ADDED
							// ascending, so the earliest added match wins.
							int docIdIndex = 0;
							return new FileTarget(ContentUris.withAppendedId(getMediaFilesUri(), cursor.getInt(docIdIndex)));
						}
					}
					catch (Exception ex) {
						AppMessenger.reportException(ex, context);
					}
					finally {
						closeQuietly(cursor);
					}
				}
			}
			else
				return new FileTarget(new File(pickPath, fileName));

			return new FileTarget("");
		}

		/**
		 * A path target opens a FileInputStream on pickPath and throws FileNotFoundException if
		 * the file is missing.
		 */
		public InputStream openInput(Context context) throws FileNotFoundException {
			if (pickUri != null)
				return context.getContentResolver().openInputStream(pickUri);

			return new FileInputStream(getFile());
		}

		public String getMimeType(Context context) {
			if (pickUri != null)
				return getDocumentMimeType(context, pickUri);
			return getMimeTypeFromName(pickPath);
		}

		public String getName2(Context context) {
			if (pickUri != null)
				return getDisplayName(context, pickUri);
			return getFile().getName();
		}

		/**
		 * For a URI this is the last path segment. For a path target it is the whole stored path,
		 * not just the file name.
		 */
		public String getLastSegment() {
			if (pickUri != null)
				return getUriFileName(pickUri);
			return pickPath;
		}

		/**
		 * Shows the readable path for a URI, the raw path, or the "file not found" string when the
		 * target is empty.
		 */
		public String getTitle(Context context) {
			if (pickUri != null)
				return getDisplayPath(context, pickUri);
			else if (!StringUtils.isEmpty(pickPath))
				return pickPath;
			return context.getString(StringIds.file_not_found);
		}

		/**
		 * On scoped storage without a selected folder asset, the "folder not selected" text takes
		 * priority over any stored URI or path.
		 */
		public String getDisplayLabel(Context context) {
			if (isScopedStorage() && !PreferenceBase.HasFolderAsset(context))
				return context.getString(StringIds.folder_not_selected);
			if (pickUri != null)
				return getDisplayPath(context, pickUri);
			else if (!StringUtils.isEmpty(pickPath))
				return pickPath;
			return context.getString(StringIds.default_folder);
		}

		/**
		 * On scoped storage a path target shows the "shared storage" label instead of its path.
		 */
		public String getDisplayTitle(Context context) {
			if (pickUri != null)
				return getUriFileName(pickUri);
			else if (isScopedStorage())
				return context.getString(StringIds.shared_storage);
			return pickPath;
		}

		/**
		 * Builds the MediaStore RELATIVE_PATH for inserts and lookups. Example: pickPath
		 * "/storage/emulated/0/Download/Reports" gains a trailing "/", "/Download" is found at
		 * index 19, and "Download/Reports/" is returned. Without a Downloads or Documents segment
		 * the result is folderName + "/" + app folder name + "/".
		 */
		public String getTreeFolder(Context context) {
			if (hasPickedFile()) {
				String treeName = pickPath;
				if (!treeName.endsWith(File.separator))
					treeName += File.separator;

				int pos = treeName.indexOf(File.separator + Environment.DIRECTORY_DOWNLOADS);
				// The +1 skips the leading separator, since MediaStore relative paths do not start
				// with one.
				if (pos >= 0)
					return treeName.substring(pos + 1);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					pos = treeName.indexOf(File.separator + Environment.DIRECTORY_DOCUMENTS);
					if (pos >= 0)
						return treeName.substring(pos + 1);
				}
			}
			return folderName + File.separator + getAppFolderName(context) + File.separator;
		}

		/**
		 * Resets tempFile first so a previous export's file is not reused. A path result is
		 * written through FileOutputStream on tempFile. A content URI is opened in "wt" mode,
		 * which truncates an existing document. Returns null and clears outputUri when the target
		 * cannot be opened.
		 */
		public OutputStream createOutput(Context context, String fileName) {
			OutputStream output = null;
			try {
				tempFile = null;
				outputUri = createOutputUri(context, fileName);
				if (tempFile != null)
					output = new FileOutputStream(tempFile);
				else if (outputUri != null) {
					output = context.getContentResolver().openOutputStream(outputUri, "wt");
				}
			}
			catch (FileNotFoundException ex) {
				outputUri = null;
				AppMessenger.showShortToastRes(context, StringIds.file_not_found);
			}

			return output;
		}

		public Uri getOutputUri() {
			return outputUri;
		}

		/**
		 * Resolves the output URI in priority order. An existing match from findOrCreate is
		 * reused. Otherwise a new document is created in the picked tree, or a MediaStore row is
		 * inserted on scoped storage. Finally, with a stored path, tempFile is set to that path
		 * plus the file name and its FileProvider URI is returned.
		 */
		public Uri createOutputUri(Context context, String fileName) {
			try {
				FileTarget targetFile = findOrCreate(context, fileName, true);
				if (targetFile.isEmpty()) {
					Uri uri = null;
					if (isLollipopOrLater() && (pickUri != null)) {
						uri = DocumentsContract.buildDocumentUriUsingTree(pickUri,
								DocumentsContract.getTreeDocumentId(pickUri));
						try {
							// If document creation fails, it is only logged, and control falls
							// through to the scoped-storage insert or the path fallback.
							return DocumentsContract.createDocument(context.getContentResolver(), uri,
									getMimeTypeFromName(fileName), fileName);
						}
						catch (FileNotFoundException ex) {
							AppMessenger.logException(ex);
						}
					}
					if (isScopedStorage()) {
						// RELATIVE_PATH is what places the new MediaStore row in the intended
						// shared folder. Without it the insert uses the collection's default
						// location.
						ContentValues contentValues = createContentValues(context, fileName, FileUtils.getFileExtension(fileName));
						contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, getTreeFolder(context));
						return context.getContentResolver().insert(getMediaFilesUri(), contentValues);
					}
				}
				else if (targetFile.getPickUri() != null)
					return targetFile.getPickUri();

				// The assignment sets tempFile as a side effect, which is how createOutput knows
				// to write through a FileOutputStream instead of the ContentResolver.
				if (!StringUtils.isEmpty(pickPath))
					return getFileUri(context, tempFile = new File(pickPath, fileName));
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
			return null;
		}

		/**
		 * Path targets are exposed through the FileProvider so other apps can read them, and need
		 * the provider set up for that directory.
		 */
		public Uri getUriOrFile(Context context) {
			return pickUri != null ? pickUri : getFileUri(context, getFile());
		}

		// Build FileTarget from path . . .
		public static FileTarget fromPath(String path) {
			// Strings beginning with "content" are parsed as URIs. Everything else, including
			// null, becomes a path target.
			if ((path != null) && path.startsWith("content"))
				return new FileTarget(Uri.parse(path));
			else
				return new FileTarget(path);
		}

		public static FileTarget fromPrefs(Context context, SharedPreferences sharedPreferences, String prefUri, String prefPath) {
			boolean scoped = isScopedStorage();
			return fromPrefsWithUri(context, sharedPreferences, prefUri, prefPath, scoped);
		}

		/**
		 * The URI preference is used only when scoped is true and a URI key is given. A stored URI
		 * without a persisted permission yields a target whose pickUri is null, which is empty
		 * unless something fills pickPath.
		 */
		public static FileTarget fromPrefsWithUri(Context context, SharedPreferences sharedPreferences, String prefUri,
				String prefPath, boolean scoped) {
			if (scoped && prefUri != null)
				return new FileTarget(getPersistedUri(context, sharedPreferences.getString(prefUri, "")));
			else
				return new FileTarget(sharedPreferences.getString(prefPath, ""));
		}

		// Build FileTarget depending on Android SDK
		public static FileTarget fromPrefsLollipop(Context context, SharedPreferences sharedPreferences, String prefUri, String prefPath) {
			// Same as fromPrefsWithUri but switches on Lollipop instead of API 30. resolvePrefFile
			// relies on it to prefer picked document trees on most devices.
			if (isLollipopOrLater())
				return new FileTarget(getPersistedUri(context, sharedPreferences.getString(prefUri, "")));
			else
				return new FileTarget(sharedPreferences.getString(prefPath, ""));
		}
	} // class FileTarget

	/**
	 * Takes a persistable URI grant, retrying once after freeing room. The retry is needed because
	 * taking a grant fails with SecurityException once the app holds 512 persisted grants. Below
	 * KitKat nothing is taken and true is returned.
	 */
	@SuppressLint("NewApi")
	private static boolean takeUriPermissionRetry(Context context, Uri uri, int flags, boolean retry) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			try {
				context.getContentResolver().takePersistableUriPermission(uri, flags);
			}
			catch (SecurityException ex) {
				if (retry) {
					// Release the oldest grant when the persisted limit is reached, then try once more
					List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
					// Only when the limit is reached is the first listed grant released and the
					// call repeated with retry false, so it recurses at most once.
					if (list.size() >= 512) {
						UriPermission permission = list.get(0);
						if (releaseUriPermission(context, permission.getUri(), flags))
							return takeUriPermissionRetry(context, uri, flags, false);
					}
				}
				// Also reached when the limit was not the cause or the release failed. The failure
				// is reported and false is returned.
				AppMessenger.reportException(ex, context);
				return false;
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
				return false;
			}
		}
		return true;
	}

	public static boolean takeUriPermission(Context context, Uri uri, int flags) {
		return takeUriPermissionRetry(context, uri, flags, true);
	}

	@SuppressLint("NewApi")
	public static boolean releaseUriPermission(Context context, Uri uri, int flags) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			try {
				context.getContentResolver().releasePersistableUriPermission(uri, flags);
			}
			catch (Throwable ignore) {
				return false;
			}
		}
		return true;
	}

	@SuppressLint("NewApi")
	public static boolean takeReadUriPermission(Context context, Uri uri) {
		return takeUriPermission(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	@SuppressLint("NewApi")
	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public static Intent createDefaultPickerIntent(Context context, String prefUri, String prefPath, int... groups) {
		return createFileListIntent(context, prefUri, prefPath, null, groups);
	}

	/**
	 * Closes a possibly null descriptor and ignores close failures so cleanup code cannot throw.
	 */
	public static void closeDescriptor(ParcelFileDescriptor fd) {
		if (fd == null)
			return;
		try {
			fd.close();
		}
		catch (Throwable ignore) {
		}
	}

	/**
	 * Used in finally blocks for streams, cursors and channels. Null is allowed and any Throwable
	 * from close is swallowed.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		}
		catch (Throwable ignore) {
		}
	}

	@SuppressLint("NewApi")
	public static String getDocumentMimeType(Context context, Uri uri) {
		if (uri != null) {
			try {
				DocumentFile documentEntry = DocumentFile.fromSingleUri(context, uri);
				if (documentEntry != null)
					return documentEntry.getType();
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
		}
		return null;
	}

	@SuppressLint("NewApi")
	public static String getDisplayName(Context context, Uri uri) {
		if (uri != null) {
			try {
				DocumentFile documentEntry = DocumentFile.fromSingleUri(context, uri);
				if (documentEntry != null)
					return documentEntry.getName();
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
		}
		return null;
	}

	/**
	 * Distinguishes an unbuildable entry (short "not found" message) from a missing one (message
	 * with its readable path). Messages appear only when reportError is set.
	 */
	private static boolean checkDocumentExists(DocumentFile documentEntry, Context context, boolean reportError) {
		if (documentEntry == null) {
			if (reportError)
				AppMessenger.showLongToastRes(context, StringIds.file_not_found);
		}
		else if (documentEntry.exists())
			return true;
		else if (reportError)
			AppMessenger.showLongToast(context, StringUtils.joinLines(
					context.getString(StringIds.file_not_found), getDisplayPath(context, documentEntry.getUri())));
		return false;
	}

	@SuppressLint("NewApi")
	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public static String getDisplayPath(Context context, Uri uri) {
		if (uri != null) {
			try {
				String path = getPathFromUri(context, uri);
				if (path != null)
					return path;

				String lastPathSegment = uri.getLastPathSegment();
				if (lastPathSegment != null && lastPathSegment.contains(":") &&
						lastPathSegment.contains(File.separator))
					return lastPathSegment;

				String displayName = "";
				DocumentFile documentEntry = DocumentFile.fromSingleUri(context, uri);
				if (documentEntry != null)
					displayName = documentEntry.getName();
				if (StringUtils.isEmpty(displayName))
					return context.getString(StringIds.file_not_found);

				String authority = uri.getEncodedAuthority();

				// Only these two authorities get a label. All others get an empty prefix, so the
				// result is just the rewritten path.
				if (authority.equals("com.google.android.apps.docs.storage"))
					authority = "Drive";
				else if (authority.contains("dropbox"))
					authority = "Dropbox";
				else
					authority = "";

				// lastPathSegment is non-null here in practice, because a URI with no segments
				// gives no display name and returned earlier.
				return authority + uri.getPath().replace(lastPathSegment, displayName);
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
		}
		return null;
	}

	/**
	 * Queries the _data column first and falls back to RELATIVE_PATH when _data is null. Providers
	 * that reject these columns throw, which is reported and returns null. The cursor is closed in
	 * the outer finally whatever happens.
	 */
	public static String getPathFromUri(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			if (uri != null) {
				try {
					String[] projection = new String[] {
							MediaStore.MediaColumns.DATA,
							MediaStore.MediaColumns.RELATIVE_PATH,
							MediaStore.MediaColumns._ID,
					};

					cursor = context.getContentResolver().query(uri, projection, null, null, null);
					// Column 0 is DATA and column 1 is RELATIVE_PATH, in projection order.
					if ((cursor != null) && cursor.moveToFirst() && (cursor.getColumnCount() > 0)) {
						int columnIndex = 0;
						if (cursor.isNull(columnIndex))
							return cursor.getString(1);

						return cursor.getString(columnIndex);
					}
				}
				catch (Exception ex) {
					AppMessenger.reportException(ex, context);
				}
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Overwrites the file with the input stream's contents after the writability check. Only the
	 * output stream is closed here; the input stays open for the caller to close.
	 */
	public static boolean writeInputToFile(
			InputStream inputStream,
			File file,
			Context context,
			boolean reportError) {
		if (checkFileWritable(file, context, reportError)) {
			OutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(file);
				copyStream(inputStream, outputStream);
				return true;
			}
			catch (FileNotFoundException ex) {
				AppMessenger.showShortToastRes(context, StringIds.file_not_found);
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
			catch (Error ex) {
				AppMessenger.reportError(ex, context);
			}
			finally {
				closeQuietly(outputStream);
			}
		}
		return false;
	}

	/**
	 * Writes the whole in-memory buffer to the file in one call, with the same checks and error
	 * handling as writeInputToFile.
	 */
	public static boolean writeStreamToFile(
			ByteArrayOutputStream outByteStream,
			File file,
			Context context,
			boolean reportError) {
		if (checkFileWritable(file, context, reportError)) {
			OutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(file);
				outByteStream.writeTo(outputStream);
				return true;
			}
			catch (FileNotFoundException ex) {
				AppMessenger.showShortToastRes(context, StringIds.file_not_found);
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
			catch (Error ex) {
				AppMessenger.reportError(ex, context);
			}
			finally {
				closeQuietly(outputStream);
			}
		}
		return false;
	}

	/**
	 * Both streams are closed in finally. The result is copyStream's, which is false when the
	 * provider returned a null input stream.
	 */
	public static boolean copyUriToFile(
			Uri srcUri,
			File dstFile,
			Context context,
			boolean reportError) {
		if (FileUtils.checkFileWritable(dstFile, context, reportError)) {
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				inputStream = context.getContentResolver().openInputStream(srcUri);
				outputStream = new FileOutputStream(dstFile);
				return copyStream(inputStream, outputStream);
			}
			catch (FileNotFoundException ex) {
				AppMessenger.showShortToastRes(context, StringIds.file_not_found);
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
			catch (Error ex) {
				AppMessenger.reportError(ex, context);
			}
			finally {
				closeQuietly(inputStream);
				closeQuietly(outputStream);
			}
		}
		return false;
	}

	/**
	 * Fills the caller's view and send intents in place so shareOrExport can launch them after
	 * this returns. A true result means the caller may launch an activity. False covers a null
	 * URI, a permission prompt just shown (Asked), or an exception.
	 */
	private static boolean postExportNotification(Intent viewIntent, Intent sendIntent, Uri uri, final Activity activity,
			String title, String subTitle, int requestCode, int smallIcon, Bitmap largeIcon,
			String mimeType, String groupKey, String... recipients) {
		if (uri == null)
			return false;
		try {
			viewIntent.setAction(Intent.ACTION_VIEW);
			viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			viewIntent.setDataAndType(uri, mimeType);
			// The view intent uses -requestCode and the chooser uses +requestCode. The two
			// PendingIntents therefore stay distinct, and FLAG_UPDATE_CURRENT refreshes each one's
			// extras instead of creating duplicates.
			PendingIntent resultPendingIntent = AppUtils.activityIntent(activity, -requestCode, viewIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType(mimeType);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			sendIntent.putExtra(Intent.EXTRA_TITLE, title);
			// Recipients are attached only when the first one is non-empty, so passing "" as the
			// only recipient leaves EXTRA_EMAIL unset.
			if ((recipients.length > 0) && !StringUtils.isEmpty(recipients[0]))
				sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);

			Intent chooserIntent = Intent.createChooser(sendIntent, title);

			NotificationPermission notificationPermission =
					checkNotificationPermission(activity);
			// The permission request was just shown, so nothing is posted and nothing is launched.
			if (notificationPermission == NotificationPermission.Asked)
				return false;

			// Without notification permission the notification is skipped, but true still lets the
			// caller open the file or send sheet directly.
			if (notificationPermission == NotificationPermission.Denied)
				return true;

			PendingIntent sendPendingIntent = AppUtils.activityIntent(activity, requestCode, chooserIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationHelper.CompatAction shareAction = new NotificationHelper.CompatAction(DrawableRes.ic_share,
					activity.getString(StringIds.share), sendPendingIntent);
			NotificationChannel channel = createNotificationChannel(activity);

			NotificationHelper.CompatNotificationBuilder builder = new NotificationHelper.CompatNotificationBuilder(activity, channel)
					.setContentTitle(title)
					.setContentText(subTitle)
					.setTicker(subTitle)
					.setSmallIcon(smallIcon)
					.setColor(AppUtils.getAccentColor(activity))
					.setContentIntent(resultPendingIntent)
					.addAction(shareAction)
					.setCategory("service")
					.setGroup(groupKey)
					.setWhen(System.currentTimeMillis());
			if (largeIcon != null)
				builder.setLargeIcon(largeIcon);

			builder.show(activity, requestCode);
			return true;
		}
		catch (Exception ex) {
			AppMessenger.reportActivityException(ex, activity);
			return false;
		}
	}

	/**
	 * Takes the text after the last dot of the whole string, lower-cased. Example: "Report.XLSX"
	 * gives "xlsx" and a name without a dot gives "". A dot in a directory name counts too, so
	 * "/a.b/file" gives "b/file".
	 */
	public static String getFileExtension(String filePath) {
		if (filePath == null)
			return "";

		int dotIndex = filePath.lastIndexOf('.');
		if (dotIndex >= 0)
			return filePath.substring(dotIndex + 1).toLowerCase();
		return "";
	}

	public enum ShareAction { Export, Share, Send }

	public enum NotificationPermission { Asked, Denied, Granted }

	/**
	 * Only API 33+ is gated. The first call clears the first-time flag, then asks with request
	 * code 8502 and returns Asked unless permission was already there. Later calls return Denied
	 * when permission is missing, without asking again. Older versions always get Granted.
	 */
	public static NotificationPermission checkNotificationPermission(Activity activity) {
		if (AppUtils.isAndroid13OrLater()) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
			if (sharedPreferences.getBoolean(PrefFirstTime, true)) {
				sharedPreferences.edit().putBoolean(PrefFirstTime, false).apply();

				if (!AppUtils.checkNotificationPermissionCode(activity, 8502))
					return NotificationPermission.Asked;
			}
			else if (!AppUtils.hasNotificationPermission(activity))
				return NotificationPermission.Denied;
		}
		return NotificationPermission.Granted;
	}

	/**
	 * The action is ignored and 8501 is returned for each value.
	 */
	public static int getRequestCode(ShareAction action) {
		return 8501;
	}

	@SuppressLint("NewApi")
	public static Uri getPersistedUri(Context context, String prefValue) {
		if (!StringUtils.isEmpty(prefValue)) {
			Uri uri = Uri.parse(prefValue);
			for (UriPermission entry : context.getContentResolver().getPersistedUriPermissions()) {
				if (entry.getUri().equals(uri))
					return uri;
			}
		}
		return null;
	}

	/**
	 * Uses the app storage directory as the path and Downloads as the shared folder for scoped
	 * inserts.
	 */
	public static FileTarget getDownloadsTarget(Context context) {
		return new FileTarget(getAppStorageDir(context), Environment.DIRECTORY_DOWNLOADS);
	}

	@SuppressLint("NewApi")
	public static File getAppStorageDir(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT &&
				Environment.isExternalStorageEmulated())
			return context.getExternalFilesDir(null);
		return context.getFilesDir();
	}

	/**
	 * KitKat+ pickers return a URI in the data. The older in-app list activity returns a path in
	 * the "FileName" extra, and a missing extras bundle would throw.
	 */
	public static FileTarget getFileFromIntent(Intent returnIntent) {
		if (isKitKatOrLater())
			return new FileTarget(returnIntent.getData());
		else {
			String targetPath = returnIntent.getExtras().getString("FileName");
			return new FileTarget(targetPath);
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public static ContentValues createContentValues(Context context, String displayName, String extension) {
		return buildContentValues(context, displayName, displayName, extension);
	}

	@SuppressLint("NewApi")
	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public static ContentValues buildContentValues(Context context, String fileName, String title, String extension) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		if (!StringUtils.isEmpty(extension))
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension));
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
			values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, context.getPackageName());
		return values;
	}

	@SuppressLint("NewApi")
	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public static Uri getFileUri(Context context, File file) {
		if (file == null)
			return null;
		else
			return FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".provider", file);
	}

	private static Intent createOpenableIntent(String action, int... groups) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (groups.length == 1)
			intent.setType(getMimeTypeForCode(groups[0]));
		else if (groups.length > 1) {
			intent.setType("*/*");
			String[] items = new String[groups.length];
			int index = 0;
			for (int group : groups) {
				items[index++] = getMimeTypeForCode(group);
			}
			intent.putExtra(Intent.EXTRA_MIME_TYPES, items);
		}
		return intent;
	}

	@SuppressLint("NewApi")
	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public static Intent createDefaultPickerIntentNoType(Context context, String prefUri, String prefPath) {
		// Code 8 is the PDF code in getMimeTypeForCode, so this picker is limited to PDFs.
		return createDefaultPickerIntent(context, prefUri, prefPath, 8);
	}

	@SuppressLint("NewApi")
	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	public static Intent createTreeIntent(Context context, String prefUri, String prefPath, String title) {
		return createFolderIntent(context, prefUri, prefPath, title, Intent.FLAG_GRANT_READ_URI_PERMISSION,
				isScopedStorage());
	}

	@SuppressLint("NewApi")
	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	public static boolean isLollipopOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
	}

	@SuppressLint("NewApi")
	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	public static Intent createTreeIntentForLollipop(Context context, String prefUri, String prefPath, String title) {
		return createFolderIntent(context, prefUri, prefPath, title, Intent.FLAG_GRANT_READ_URI_PERMISSION |
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION, isLollipopOrLater());
	}

	@SuppressLint("NewApi")
	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	public static Intent createFileListIntent(Context context, String prefUri, String prefPath, String title, int... groups) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (isAndroid11OrLater() && (prefUri != null))
			return createOpenDocumentIntent(title, sharedPreferences.getString(prefUri, ""), groups);
		else {
			int fileType = 0;

			for (int group : groups) {
				fileType += group;
			}

			Intent intent = new Intent(context, FileListActivity.class);
			intent.putExtra("DefaultFolder", sharedPreferences.getString(prefPath, ""));
			intent.putExtra("FilterTypeFile", fileType);
			return intent;
		}
	}

	/**
	 * KitKat+ uses ACTION_GET_CONTENT with CATEGORY_OPENABLE. Older versions use the in-app list
	 * with the summed type mask.
	 */
	public static Intent createPickerIntent(Context context, int... groups) {
		Intent intent;
		if (isKitKatOrLater()) {
			intent = createOpenableIntent(Intent.ACTION_GET_CONTENT, groups);
		}
		else {
			int fileType = 0;

			for (int group : groups) {
				fileType += group;
			}

			intent = new Intent(context, FileListActivity.class);
			intent.putExtra("FilterTypeFile", fileType);
		}
		return intent;
	}

	public static Intent createPickerIntentForTypes(Context context, List<Integer> types) {
		int[] groups = new int[types.size()];
		for (int i = 0; i < types.size(); i++) {
			groups[i] = types.get(i);
		}
		return createPickerIntent(context, groups);
	}

	@SuppressLint("NewApi")
	public static boolean isKitKatOrLater() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
	}

	/**
	 * The tree picker is used only when treeMode is true, a URI key is given and the device is
	 * Lollipop+. Otherwise the in-app list is shown with FilterTypeFile -1 and the stored folder
	 * path.
	 */
	private static Intent createFolderIntent(Context context, String prefUri, String prefPath, String prompt,
			int flags, boolean treeMode) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		Intent intent;
		if (treeMode && (prefUri != null) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			// PERSISTABLE lets the result be kept with takePersistableUriPermission. PREFIX
			// extends the grant to documents inside the chosen tree.
			intent.addFlags(flags | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
					| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
					!StringUtils.isEmpty(prompt))
				intent.putExtra(DocumentsContract.EXTRA_PROMPT, prompt);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
						sharedPreferences.getString(prefUri, ""));
			}
		}
		else {
			intent = new Intent(context, FileListActivity.class);
			intent.putExtra("FilterTypeFile", -1);
			intent.putExtra("DefaultFolder", sharedPreferences.getString(prefPath, ""));
		}
		return intent;
	}

	@SuppressLint("NewApi")
	public static Intent createOpenDocumentIntent(String prompt, String initialUri, int... types) {
		Intent intent = createOpenableIntent(Intent.ACTION_OPEN_DOCUMENT, types);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !StringUtils.isEmpty(prompt))
			intent.putExtra(DocumentsContract.EXTRA_PROMPT, prompt);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !StringUtils.isEmpty(initialUri))
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
		return intent;
	}

	/**
	 * Checks existence first so a missing target returns false without a delete attempt.
	 * Exceptions are reported, not thrown.
	 */
	public static boolean deleteIfExists(Context context, FileTarget target) {
		try {
			if (target != null && target.exists2(context))
				return target.deleteTarget(context);
		}
		catch (Exception ex) {
			AppMessenger.reportException(ex, context);
		}
		return false;
	}

	public static boolean deleteFile(Context context, File file) {
		try {
			if (file != null && file.exists())
				return file.delete();
		}
		catch (Exception ex) {
			AppMessenger.reportException(ex, context);
		}
		return false;
	}

	@SuppressLint("NewApi")
	public static String getMimeTypeForCode(int type) {
		switch (type) {
			case 32:
				return TypeDat;
			case 2:
				return TypeImage;
			case 8:
				return TypePdf;
			case 4:
				return TypeExcel;
			case 64:
				return TypeExcelX;
			case 16:
				return TypeKml;
			case 128:
				return TypeXml;
			case 256:
				return TypeEpub;
			case 1024:
				return TypeIcs;
			case 512:
				return TypeBin;
			default:
				return "*/*";
		}
	}

	public static int getMimeTypeCode(String mimeType) {
		if (StringUtils.equalsNullSafe(mimeType, "image/jpeg") ||
				StringUtils.equalsNullSafe(mimeType, "image/png") ||
				StringUtils.equalsNullSafe(mimeType, "image/gif") ||
				StringUtils.equalsNullSafe(mimeType, "image/bmp") ||
				StringUtils.equalsNullSafe(mimeType, "image/jpg") ||
				StringUtils.equalsNullSafe(mimeType, "image/webp"))
			return 2;
		else if (StringUtils.equalsNullSafe(mimeType, getMimeTypeForCode(64)))
			return 64;
		else if (StringUtils.equalsNullSafe(mimeType, getMimeTypeForCode(4)))
			return 4;
		else if (StringUtils.equalsNullSafe(mimeType, getMimeTypeForCode(8)))
			return 8;
		else if (StringUtils.equalsNullSafe(mimeType, getMimeTypeForCode(16)))
			return 16;
		else if (StringUtils.equalsNullSafe(mimeType, getMimeTypeForCode(128)))
			return 128;
		else if (StringUtils.equalsNullSafe(mimeType, getMimeTypeForCode(32)))
			return 32;
		else if (StringUtils.equalsNullSafe(mimeType, getMimeTypeForCode(1024)))
			return 1024;
		else if (StringUtils.equalsNullSafe(mimeType, getMimeTypeForCode(256)))
			return 256;
		else if (StringUtils.equalsNullSafe(mimeType, getMimeTypeForCode(512)))
			return 512;
		else
			return -2;
	}

	public static String getMimeTypeFromName(String fileName) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExtension(fileName));
	}

	/**
	 * An existing regular file yields its parent directory. A directory or a path that does not
	 * exist is returned as its absolute path. Null or "" gives null.
	 */
	public static String getParentPath(String filePath) {
		if (!StringUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.isFile())
				return file.getParent();
			else
				return file.getAbsolutePath();
		}
		return null;
	}

	@SuppressLint("NewApi")
	public static String getUriFileName(Uri fileUri) {
		if (fileUri == null)
			return null;
		return fileUri.getLastPathSegment();
	}

	/**
	 * Always targets the primary external volume's Files collection, for both queries and inserts.
	 */
	public static Uri getMediaFilesUri() {
		return MediaStore.Files.getContentUri("external_primary");
	}

	@SuppressLint("NewApi")
	public static String removeExtension(String fileName) {
		int dotPos = fileName.lastIndexOf('.');
		if (dotPos >= 0)
			return fileName.substring(0, dotPos);
		return fileName;
	}

	public static boolean isPdfFile(String fileName) {
		return fileName != null && fileName.endsWith(".pdf");
	}

	public static String joinWithUnderscore(String first, String second) {
		return StringUtils.join(first, "_", second);
	}

	public static String joinNameParts(String name, String subTitle, String filter) {
		return joinWithUnderscore(name, StringUtils.join(subTitle, "_", filter));
	}

	/**
	 * Removes each listed character outright rather than replacing it. Example: "Sales:
	 * Q1/2024.v2" becomes "Sales Q12024v2". Dots are removed as well, so an extension must be
	 * added after sanitizing.
	 */
	public static String sanitizeFileName(String fileName) {
		String[] replaceChar = new String[] {
				"|",
				"\\",
				"?",
				"*",
				"<",
				"\"",
				"/",
				":",
				">",
				";",
				",",
				".",
				"=",
				"+",
		};
		for (String ch : replaceChar) {
			fileName = fileName.replace(ch, "");
		}
		return fileName;
	}

	public static boolean shareFile(ShareAction action, Uri exportUri, Activity activity, String title,
			String subtitle, int requestCode, int smallIcon, Bitmap largeIcon, String extension, String groupKey,
			String... recipients) {
		// Passes an empty message, so no EXTRA_TEXT is added to the send intent.
		return shareWithMimeType(action, exportUri, activity, title, subtitle, "", requestCode, smallIcon,
				largeIcon, extension, groupKey, recipients);
	}

	public static boolean shareWithMimeType(ShareAction action, Uri exportUri, Activity activity, String title,
			String subtitle, String message, int requestCode, int smallIcon, Bitmap largeIcon, String extension,
			String groupKey, String... recipients) {
		// An unknown extension gives a null MIME type, which is passed through to the intents
		// unchanged.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return shareOrExport(action, exportUri, activity, title, subtitle, message, requestCode,
				mimeType, smallIcon, largeIcon, groupKey, recipients);
	}

	/**
	 * Export launches the view intent; Share and Send launch the send intent directly rather than
	 * the chooser built for the notification. Nothing is launched when postExportNotification
	 * returns false, for example right after the permission prompt.
	 */
	public static boolean shareOrExport(ShareAction action, Uri exportUri, Activity activity, String title,
			String subtitle, String message, int requestCode, String mimeType, int smallIcon, Bitmap largeIcon,
			String groupKey, String... recipients) {
		try {
			Intent viewIntent = new Intent();
			Intent sendIntent = new Intent();
			if (postExportNotification(viewIntent, sendIntent, exportUri, activity, title, subtitle, requestCode,
					smallIcon, largeIcon, mimeType, groupKey, recipients)) {
				if (action == ShareAction.Export)
					activity.startActivity(viewIntent);
				else {
					if (!StringUtils.isEmpty(message))
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					activity.startActivity(sendIntent);
				}
				return true;
			}
		}
		catch (Exception ex) {
			AppMessenger.reportActivityException(ex, activity);
		}
		return false;
	}

	public static boolean exportKml(ShareAction action, Uri exportUri, Activity activity, String title,
			String subtitle, int requestCode, int smallIcon, Bitmap largeIcon, String groupKey) {
		return shareFile(action, exportUri, activity, title, subtitle, requestCode, smallIcon,
				largeIcon, "kml", groupKey);
	}

	private static String getAppFolderName(Context context) {
		// The app folder name comes from the application's getSaltKey, and the cast requires the
		// application to be a SecurityApplication.
		return ((SecurityApplication) (context.getApplicationContext())).getSaltKey();
	}

	/**
	 * SDK 8 and later use the Downloads folder inside the app storage directory; older versions
	 * use Downloads at the external storage root.
	 */
	public static File getDefaultDir(Context context) {
		if (AppUtils.getSdkVersion() >= 8)
			return new File(getAppStorageDir(context), Environment.DIRECTORY_DOWNLOADS);
		else
			return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
	}

	public static Uri shareCursorTable(Activity activity, int permission, String folderName, String companyName,
			String subTitle, Cursor cursor, CursorTable cursorTable, CellVisitor visitor) {
		// The export file name is built as company name, subtitle and the table's filter joined
		// with underscores.
		String subject = joinNameParts(companyName, subTitle, cursorTable.filter);
		return exportCursorTable(activity, permission, folderName, companyName, subTitle, cursor, cursorTable,
				visitor, subject);
	}

	public static void writeCursorTable(ShareAction action, Cursor cursor, CursorTable cursorTable,
			String excelTitle, CellVisitor visitor, Activity activity, int permission, String textTitle,
			String textSubtitle, int requestCode, int smallIcon, Bitmap largeIcon, String groupKey,
			String... recipients) {
		// The notification text combines the subtitle and filter with a bullet. The request code
		// passed to exportXlsx is the caller's, separate from the permission code.
		String text = StringUtils.joinWithBullet(textSubtitle, cursorTable.filter);
		Uri exportUri = shareCursorTable(activity, permission, excelTitle, textTitle,
				textSubtitle, cursor, cursorTable, visitor);
		exportXlsx(action, exportUri, activity, textTitle, text, requestCode, smallIcon,
				largeIcon, groupKey, recipients);
	}

	public static void shareCursorWithTitle(ShareAction action, Cursor cursor, CursorTable cursorTable,
			String excelTitle, CellVisitor visitor, Activity activity, String textTitle, String textSubtitle,
			int requestCode, int smallIcon, Bitmap largeIcon) {
		exportCursorFile(action, cursor, cursorTable, excelTitle, visitor, activity, textTitle,
				textSubtitle, requestCode, smallIcon, largeIcon, "");
	}

	public static void exportCursorFile(ShareAction action, Cursor cursor, CursorTable cursorTable,
			String folderName, CellVisitor visitor, Activity activity, String textTitle, String textSubtitle,
			int requestCode, int smallIcon, Bitmap largeIcon, String groupKey, String... recipients) {
		// Derives the permission request code from the action and passes folderName on as the
		// spreadsheet's sheet title.
		writeCursorTable(action, cursor, cursorTable, folderName, visitor, activity,
				getRequestCode(action), textTitle, textSubtitle, requestCode, smallIcon, largeIcon, groupKey, recipients);
	}

	public static void exportCursor(ShareAction action, Cursor cursor, CursorTable cursorTable, Activity activity,
			String textTitle, String textSubtitle, int requestCode, int smallIcon, Bitmap largeIcon, String groupKey) {
		// Null sheet title and null cell visitor, so columns are written only by their detected
		// types.
		exportCursorFile(action, cursor, cursorTable, null, null, activity, textTitle,
				textSubtitle, requestCode, smallIcon, largeIcon, groupKey);
	}

	public static void showMessageList(final Activity activity, ArrayList messages, int subjectRes) {
		try {
			AppMessenger.shareMultipleFiles(activity, activity.getString(StringIds.share),
					activity.getString(subjectRes), null, messages);
		}
		catch (Exception ex) {
			AppMessenger.reportActivityException(ex, activity);
		}
	}

	public static boolean exportXlsx(ShareAction action, Uri exportUri, Activity activity, String title,
			String subtitle, int requestCode, int smallIcon, Bitmap largeIcon, String groupKey,
			String... recipients) {
		return shareFile(action, exportUri, activity, title, subtitle, requestCode, smallIcon,
				largeIcon, "xlsx", groupKey, recipients);
	}

	public static boolean sharePdf(ShareAction action, Uri exportUri, Activity activity, String title,
			String subtitle, String message, int requestCode, int smallIcon, Bitmap largeIcon, String groupKey,
			String... recipients) {
		return shareWithMimeType(action, exportUri, activity, title, subtitle, message,
				requestCode, smallIcon, largeIcon, "pdf", groupKey, recipients);
	}

	public static boolean sharePdfNoText(ShareAction action, Uri exportUri, Activity activity, String title,
			String subtitle, int requestCode, int smallIcon, Bitmap largeIcon, String groupKey,
			String... recipients) {
		return sharePdf(action, exportUri, activity, title, subtitle, "", requestCode, smallIcon,
				largeIcon, groupKey, recipients);
	}

	public static boolean exportXlsNoBitmap(ShareAction action, Uri exportUri, Activity activity, String title,
			String subtitle, int requestCode, int smallIcon) {
		return exportXlsWithBitmap(action, exportUri, activity, title, subtitle, requestCode,
				smallIcon, null);
	}

	public static boolean exportXlsWithBitmap(ShareAction action, Uri exportUri, Activity activity, String title,
			String subtitle, int requestCode, int smallIcon, Bitmap largeIcon) {
		return exportXlsx(action, exportUri, activity, title, subtitle, requestCode,
				smallIcon, largeIcon, "");
	}

	/**
	 * Uses the export folder from preferences. If write permission still has to be requested,
	 * returns null before any cursor is read. Otherwise it shows the "exporting" toast and builds
	 * the file.
	 */
	public static Uri exportCursorTable(Activity activity, int permission, String folderName,
			String companyName, String subTitle, Cursor cursor, CursorTable cursorTable, CellVisitor visitor,
			String subject) {
		FileTarget targetFile = getFileForExport(activity);
		if (targetFile.ensureAccess(activity, permission)) {
			AppMessenger.showShortToast(activity, activity.getString(StringIds.exporting));
			return buildCursorFile(activity, folderName, companyName, subTitle, cursor,
					cursorTable, visitor, subject, targetFile);
		}
		return null;
	}

	/**
	 * Takes ownership of the cursor: it is closed in finally even when writing fails. Hidden
	 * tables skip the title rows by stepping currentRow back. Others get a big title, then either
	 * the subtitle or a labeled filter value in the last column. The subtitle is dropped for
	 * ascending tables.
	 */
	public static Uri buildCursorFile(Activity activity, String excelTitle, String companyName,
			String subTitle, Cursor cursor, CursorTable cursorTable, CellVisitor visitor, String subject,
			FileTarget targetFile) {
		if (cursor != null) {
			try {
				Workbook workbook = new Workbook();
				Workbook.Sheet sheet = workbook.addSheetNamed(excelTitle);
				if (cursorTable.hidden)
					--sheet.currentRow;
				else {
					sheet.addBigTitleRow(companyName);
					if (cursorTable.ascending)
						subTitle = null;
					if (cursorTable.hasFilter()) {
						int column = cursorTable.getLastColumnIndex();
						sheet.addLabeledValue(subTitle, cursorTable.filter, column);
					}
					else
						sheet.addTitleRow(subTitle);
				}
				fillTable(activity, sheet, cursor, cursorTable, visitor);
				return targetFile.exportExcel(activity, workbook, subject);
			}
			catch (Exception ex) {
				AppMessenger.reportActivityException(ex, activity);
			}
			finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Uses the PDF MIME type so the scanner indexes the file as a document.
	 */
	public static void scanPdfFile(Context context, File file) {
		scanMediaFile(context, file, getMimeTypeForCode(8));
	}

	/**
	 * No completion callback is given, so scanning runs without notifying the caller. A null file
	 * is skipped.
	 */
	private static void scanMediaFile(Context context, File path, String mimeType) {
		if (path != null) {
			try {
				MediaScannerConnection.scanFile(
						context,
						new String[]{path.toString()},
						new String[]{ mimeType },
						null);
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
		}
	}

	/**
	 * An empty folder name resolves to the app folder under app storage (SDK 19+) or the external
	 * storage root. Any other value is used as a full path. The directory is created either way.
	 */
	private static File getOutputFile(Context context, String appFolderName) {
		File downloadFolder;
		if (StringUtils.isEmpty(appFolderName)) {
			File sdFolder;
			if (AppUtils.getSdkVersion() >= 19) {
				sdFolder = getAppStorageDir(context);
			}
			else
				sdFolder = Environment.getExternalStorageDirectory();

			downloadFolder = new File(sdFolder, getAppFolderName(context));
		}
		else
			downloadFolder = new File(appFolderName);

		makeDirs(downloadFolder);
		return downloadFolder;
	}

	/**
	 * File-scheme URIs map directly to their path. Anything else is copied to a temporary file,
	 * and null is returned if that copy fails.
	 */
	public static File getFileFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return new File(uri.getPath());
		return copyUriToTempFile(context, uri);
	}

	/**
	 * Copies a bundled asset through createOutput, so on success fileTarget's outputUri or
	 * tempFile points at the written copy. A null output stream makes copyStream return false.
	 */
	public static boolean copyAssetToFile(
			Context context,
			String assetName,
			FileTarget fileTarget,
			String outputFileName) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			AssetManager assetManager = context.getAssets();
			inputStream = assetManager.open(assetName);
			outputStream = fileTarget.createOutput(context, outputFileName);
			return copyStream(inputStream, outputStream);
		}
		catch (IOException ex) {
			AppMessenger.reportException(ex, context);
		}
		catch (Exception ex) {
			AppMessenger.reportException(ex, context);
		}
		finally {
			closeQuietly(inputStream);
			closeQuietly(outputStream);
		}
		return false;
	}

	/**
	 * Copies in 1 KB chunks until end of stream. Neither stream is flushed or closed here, so
	 * callers must close them. A null stream returns false instead of throwing.
	 */
	public static boolean copyStream(InputStream in, OutputStream out) throws IOException {
		if ((in == null) || (out == null))
			return false;

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return true;
	}

	/**
	 * The output is opened without a mode, so the provider's default write mode applies.
	 */
	public static boolean copyFileToUri(
			File srcFile,
			Uri dstUri,
			Context context,
			boolean reportError) {
		if (checkFileReadable(srcFile, context, reportError)) {
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				inputStream = new FileInputStream(srcFile);
				outputStream = context.getContentResolver().openOutputStream(dstUri);
				return copyStream(inputStream, outputStream);
			}
			catch (FileNotFoundException ex) {
				AppMessenger.showShortToastRes(context, StringIds.file_not_found);
			}
			catch (Exception ex) {
				AppMessenger.reportException(ex, context);
			}
			catch (Error ex) {
				AppMessenger.reportError(ex, context);
			}
			finally {
				closeQuietly(inputStream);
				closeQuietly(outputStream);
			}
		}
		return false;
	}


	/**
	 * Checks the source is readable and the destination writable before opening streams, then
	 * copies through file channels.
	 */
	public static boolean copyFile(
			File srcFile,
			File dstFile,
			Context context,
			boolean reportError) {
		if (checkFileReadable(srcFile, context, reportError)) {
			if (checkFileWritable(dstFile, context, reportError)) {
				FileInputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					inputStream = new FileInputStream(srcFile);
					outputStream = new FileOutputStream(dstFile);
					return copyChannel(inputStream, outputStream, context);
				}
				catch (FileNotFoundException ex) {
					AppMessenger.showShortToastRes(context, StringIds.file_not_found);
				}
				catch (Exception ex) {
					AppMessenger.reportException(ex, context);
				}
				catch (Error ex) {
					AppMessenger.reportError(ex, context);
				}
				finally {
					closeQuietly(inputStream);
					closeQuietly(outputStream);
				}
			}
		}
		return false;
	}

	private static boolean copyChannel(
			FileInputStream inputStream,
			FileOutputStream outputStream,
			Context context) {
		FileChannel sourceChannel = null;
		FileChannel targetChannel = null;
		try {
			sourceChannel = inputStream.getChannel();
			targetChannel = outputStream.getChannel();
			// Transfers sourceChannel.size() bytes in one call starting at destination position 0.
			// The byte count transferred is not checked.
			targetChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
			return true;
		}
		catch (FileNotFoundException ex) {
			AppMessenger.showShortToastRes(context, StringIds.file_not_found);
		}
		catch (Exception ex) {
			AppMessenger.reportException(ex, context);
		}
		finally {
			closeQuietly(sourceChannel);
			closeQuietly(targetChannel);
		}
		return false;
	}

	public static boolean makeDirsForPath(String filePath) {
		return makeDirs(new File(filePath));
	}

	/**
	 * Creates missing ancestors first, recursing until an existing directory is found. Example:
	 * for "/a/b/c" with only "/a" present, "/a/b" then "/a/b/c" are created. A path with no
	 * existing ancestor reaches a null parent and returns false.
	 */
	public static boolean makeDirs(File filePath) {
		if (null == filePath)
			return false;
		if (!filePath.exists()) {
			return makeDirs(filePath.getParentFile()) && filePath.mkdir();
		}
		return true;
	}

	/**
	 * The app folder is placed under the default Downloads directory.
	 */
	private static File getDefaultFile(Context context) {
		File dir = getDefaultDir(context);
		String appFolder = getAppFolderName(context);
		return new File(dir, appFolder);
	}

	private static File copyUriToTempFile(Context context, Uri uri) {
		try {
			// A null directory puts the file in the system temp directory. deleteOnExit removes it
			// only when the VM exits normally.
			File tempFile = File.createTempFile("temp", ".bk", null);
			tempFile.deleteOnExit();
			boolean saved = FileUtils.copyUriToFile(uri, tempFile, context, true);
			if (saved)
				return tempFile;
		}
		catch (Exception ex) {
			AppMessenger.reportException(ex, context);
		}
		return null;
	}

	/**
	 * Shows a different message for a missing file, an unreadable file despite storage permission,
	 * or missing storage permission. Only an existing readable file returns true.
	 */
	public static boolean checkFileReadable(
			File file,
			Context context,
			boolean reportError) {
		if (file != null) {
			if (!file.exists()) {
				if (reportError)
					AppMessenger.showLongToast(context, StringUtils.joinLines(
							context.getString(StringIds.file_not_found), file.getAbsolutePath()));
			}
			else if (!file.canRead()) {
				if (AppUtils.hasStoragePermission(context)) {
					if (reportError)
						AppMessenger.showLongToast(context, StringUtils.joinLines(
								context.getString(StringIds.file_not_readable), file.getAbsolutePath()));
				}
				else if (reportError)
					AppMessenger.showLongToastRes(context, StringIds.storage_permission_needed);
			}
			else
				return true;
		}
		else if (reportError) {
			AppMessenger.showLongToastRes(context, StringIds.file_not_found);
		}
		return false;
	}

	public static boolean checkFileWritable(
			File file,
			Context context,
			boolean reportError) {
		if (file != null) {
			// A missing or writable file is judged by whether its parent directory is writable,
			// and a path without a parent returns false. An existing file that is not writable
			// skips to the message, which then names the file itself rather than its parent.
			if ((!file.exists() || file.canWrite())) {
				file = file.getParentFile();
				if (file == null)
					return false;

				if (file.canWrite())
					return true;
			}

			if (reportError)
				AppMessenger.showLongToast(context, StringUtils.joinLines(
						context.getString(StringIds.file_not_writable), file.getAbsolutePath()));
		}
		return false;
	}

	public static Uri resolveUri(Activity activity, FileTarget fileTarget, String sourceFile, int permissionId) {
		return resolveUriFor(activity, fileTarget, sourceFile, sourceFile, permissionId);
	}

	/**
	 * Copies the asset into the target under destinationFile, then returns the URI recorded by
	 * createOutput. Null means access is still pending or the copy failed.
	 */
	public static Uri resolveUriFor(Activity activity, FileTarget fileTarget, String sourceFile,
			String destinationFile, int permissionId) {
		try {
			if (fileTarget.ensureAccess(activity, permissionId))
				if (copyAssetToFile(activity, sourceFile, fileTarget, destinationFile))
					return fileTarget.getOutputUri();
		}
		catch (Exception ex) {
			AppMessenger.reportActivityException(ex, activity);
		}
		return null;
	}

	public static FileTarget getFileForExport(Context context) {
		// Export location comes from the prefExportXlsUri tree preference or the
		// prefExportXlsFolder path preference.
		return resolvePrefFile(context, "prefExportXlsUri", "prefExportXlsFolder");
	}

	/**
	 * Uses the API 30 preference rule. When no location is stored, it falls back to the app folder
	 * path from getOutputFile, which already creates that directory.
	 */
	public static FileTarget createPrefFile(Context context, String prefUri, String prefPath) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		FileTarget fileTarget = FileTarget.fromPrefs(context, sharedPreferences, prefUri, prefPath);
		if (fileTarget.isEmpty()) {
			File defaultFile = getOutputFile(context, null);
			String defaultPath = defaultFile.getAbsolutePath();
			boolean scoped = isScopedStorage();
			fileTarget.pickPath = defaultPath;
			if (!scoped)
				makeDirsForPath(defaultPath);
		}
		return fileTarget;
	}

	// Resolve a content uri from preference . . .
	public static FileTarget resolvePrefFile(Context context, String prefUri, String prefPath) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		FileTarget fileTarget = FileTarget.fromPrefsLollipop(context, sharedPreferences, prefUri, prefPath);
		boolean ok = !fileTarget.isEmpty();
		if (ok) {
			Uri uri = fileTarget.getPickUri();
			if (uri != null) {
				DocumentFile entry = DocumentFile.fromTreeUri(context, uri);
				if (entry == null || !entry.canRead()) {
					fileTarget = new FileTarget("");
					ok = false;
				}
			}
		}

		if (!ok) {
			File file = getDefaultFile(context);
			String filePath = file.getAbsolutePath();
			boolean scoped = isScopedStorage();
			fileTarget.pickPath = filePath;
			if (!scoped)
				makeDirsForPath(filePath);
		}
		return fileTarget;
	}

	public static boolean isXlsxIntent(Intent returnIntent) {
		return (returnIntent != null) && StringUtils.equalsNullSafe(returnIntent.getType(), TypeExcelX);
	}

	// Open the spreadsheet with a chooser . . .
	public static void viewXls(final Uri path, final Activity context, String dialogTitle) {
		try {
			if (path != null) {
				final Intent xlsIntent = new Intent(Intent.ACTION_VIEW);
				final String mimeType = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension("xls");
				xlsIntent.setDataAndType(path, mimeType);
				xlsIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(Intent.createChooser(xlsIntent, dialogTitle));
			}
			else
				AppMessenger.showShortToastRes(context, StringIds.file_unavailable);
		}
		catch (Exception ex) {
			AppMessenger.reportActivityException(ex, context);
		}
	}

	/**
	 * Picks the largest unit not above the value. Example: 1536 with si false gives exp 1 and "1.5
	 * KiB"; 1500 with si true gives "1.5 kB". Values below the unit print as plain bytes. The
	 * decimal separator follows the default locale.
	 */
	public static String formatFileSize(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * A low-importance channel with id "Document" backs every export notification.
	 */
	public static NotificationChannel createNotificationChannel(Context context) {
		return NotificationHelper.createLowImportanceChannel(context, "Document", StringIds.channel_documents);
	}

	/**
	 * Writes the cursor into the sheet starting after its current row. It adds an optional header
	 * row, sizes each column, then writes one row per cursor record. Records with a zero id and a
	 * group description become merged group rows. When a visitor is given, it can take over cells
	 * and gets a final summary row.
	 */
	public static void fillTable(
			Context context,
			Workbook.Sheet sheet,
			Cursor data,
			CursorTable cursorTable,
			CellVisitor cellVisitor) {
		Workbook.Sheet.Cell cell;

		// Add a header row . . .
		Workbook.Sheet.Row headerRow = null;
		Workbook.CellFormat headerFormat = null;
		// A header row is created only if at least one column has a name, and it sits two rows
		// below the sheet's current row.
		for (CursorTable.ColumnSpec columnSpec : cursorTable.columns) {
			if (!StringUtils.isEmpty(columnSpec.name)) {
				headerRow = sheet.createRow(sheet.currentRow + 2);
				headerRow.setHeightOffset(5.0f);
				headerFormat = sheet.getHeaderStyleValue();
				break;
			}
		}

		// Adjust column widths for export . . .
		int columnIndex = 0;

		// Positions on the first record so the visitor's handle call and the isFirst test below
		// see row data. For an empty cursor isFirst is false, so no data rows are written.
		data.moveToFirst();
		for (CursorTable.ColumnSpec columnSpec : cursorTable.columns) {
			// Width is weight times 8. A weight of 0 gives a zero-width column that is also marked
			// hidden.
			Workbook.Sheet.Column column = sheet.createColumn(columnIndex, columnSpec.weight * 8.0f);
			if (columnSpec.weight == 0) {
				column.hidden = 1;
			}

			cell = null;
			if (headerRow != null) {
				cell = headerRow.setString(columnIndex, columnSpec.name);
				cell.setStyle(headerFormat);
			}

			if ((cellVisitor != null) && data.isFirst())
				cellVisitor.handle(sheet, data, columnSpec.columnIndex, cell, headerRow);
			++columnIndex;
		}

		// rowIndex is read after the header row was created. Without a header the data starts one
		// row further down.
		int rowIndex = sheet.currentRow;
		if (headerRow == null)
			++rowIndex;

		++rowIndex;
		if (data.isFirst()) {
			boolean useGroupHeaders = false;
			Workbook.CellFormat groupFormat = null;
			int idColumn = data.getColumnIndex("_id");
			int groupColumn = data.getColumnIndex("GroupDesc");
			// Group rows need an _id column and a GroupDesc column that is not the first column
			// (index above 0).
			if ((idColumn >= 0) && (groupColumn > 0))
				useGroupHeaders = true;

			if (useGroupHeaders) {
				groupFormat = sheet.newDefaultStyle();
				Workbook.Font font = sheet.workbook.copyDefaultFont();
				groupFormat.font = font;
				font.bold = true;
				font.italic = true;
				groupFormat.fill = sheet.createSolidFill("#d9e5fa");
			}

			// Column types are detected once and cached per cursor column. NULL entries are
			// re-resolved below on SDK 11+ and written back so later rows reuse the result.
			int[] columnTypes = AppUtils.getColumnTypes(data);
			for (; ; ) {
				Workbook.Sheet.Row row = sheet.createRow(rowIndex);
				if (useGroupHeaders && !data.isNull(idColumn) &&
						HeaderCursorAdapter.isZeroId(data.getLong(idColumn)) &&
						!data.isNull(groupColumn)) {
					// Group header row spanning all columns
					columnIndex = 0;
					for (CursorTable.ColumnSpec cs : cursorTable.columns) {
						if (columnIndex == 0) {
							String label = "  " + data.getString(groupColumn);
							row.setString(columnIndex, label).setStyle(groupFormat);
							row.setHeightOffset(3.f);
						}
						else
							row.createCell(columnIndex).setStyle(groupFormat);
						++columnIndex;
					}
					// Merges from the first to the last exported column on this row, so the
					// indented label spans the whole table width.
					sheet.mergeCells(0, rowIndex, cursorTable.columns.size() - 1, rowIndex);
					++rowIndex;
				}
				else {
					columnIndex = 0;
					for (CursorTable.ColumnSpec columnSpec : cursorTable.columns) {
						if ((cellVisitor == null) ||
								!cellVisitor.accept(sheet, data, columnSpec.columnIndex, columnIndex, row)) {
							if (columnTypes[columnSpec.columnIndex] == Cursor.FIELD_TYPE_NULL &&
									AppUtils.getSdkVersion() >= 11) {
								String columnName = data.getColumnName(columnSpec.columnIndex);
								columnTypes[columnSpec.columnIndex] = CursorColumnTypes.getColumnType(
										data, columnName, columnSpec.columnIndex);
							}

							switch (columnTypes[columnSpec.columnIndex]) {
								case android.database.Cursor.FIELD_TYPE_INTEGER: {
									String columnName = data.getColumnName(columnSpec.columnIndex);
									// Integer columns whose names start with "Year" are rendered
									// as formatted dates. The "Year" prefix is stripped, e.g.
									// "YearBirth" becomes "Birth", and that base name is passed to
									// SimpleDate with the cursor.
									if (columnName.startsWith("Year")) {
										columnName = data.getColumnName(
												columnSpec.columnIndex).substring(4);
										DateUtils.SimpleDate date = new DateUtils.SimpleDate(data, columnName);
										String text = date.formatDate(context);
										row.setString(columnIndex, text);
									}
									else
										row.setInt(
												columnIndex,
												data.getInt(columnSpec.columnIndex));
								}
								break;
								case android.database.Cursor.FIELD_TYPE_FLOAT: {
									double value = data.getFloat(columnSpec.columnIndex);
									row.setNumber(columnIndex, value);
								}
								break;
								case android.database.Cursor.FIELD_TYPE_STRING: {
									String value = data.getString(columnSpec.columnIndex);
									row.setString(columnIndex, value);
								}
								break;
								// Code 8 is not a standard Cursor field type. Such columns format
								// as dates when the lower-cased name starts with "data", and as
								// numbers otherwise. Types not listed, including NULL columns that
								// stay unresolved, leave the cell empty.
								case 8:
									boolean isDate = data.getColumnName(columnSpec.columnIndex).toLowerCase().startsWith("data");
									if (isDate) {
										DateUtils.SimpleDate date = new DateUtils.SimpleDate(
												Long.valueOf(data.getLong(columnSpec.columnIndex)));
										String text = date.formatDate(context);
										row.setString(columnIndex, text);
									}
									else {
										long value = data.getLong(columnSpec.columnIndex);
										row.setNumber(columnIndex, value);
									}
									break;
							} // switch type
						} // not handled by visitor
						++columnIndex;
						// After each column the next row index is recomputed from the sheet's
						// currentRow, so following rows are placed relative to the last row the
						// sheet recorded.
						rowIndex = sheet.currentRow + 1;
					} // addRow columns

				}

				if (!data.moveToNext())
					break;
			}

			// The visitor gets one more row for totals or summaries, one finish call per column,
			// after the cursor has moved past the last record.
			if (cellVisitor != null) {
				Workbook.Sheet.Row row = sheet.createRow(rowIndex);
				columnIndex = 0;
				for (CursorTable.ColumnSpec columnSpec : cursorTable.columns) {
					cellVisitor.finish(sheet, data, columnSpec.columnIndex, columnIndex, row);
					++columnIndex;
				}
				rowIndex = sheet.currentRow;
			}

			// Creates a row three below the last used index, leaving trailing space at the end of
			// the table.
			sheet.createRow(rowIndex + 3);
		}
	}

} // class FileUtils
