/*
 * Backs up the app database to the Drive app-data space, restores it from there, and lists
 * ordinary Drive folders for a file picker. Backup, restore and upload entry points first rebuild
 * driveService for the scope they need, then submit Drive calls to a single-thread executor as
 * Tasks whose listeners update toasts, dialogs or preferences. A restore lists the newest backups,
 * lets the user pick one when there is more than one, downloads it into memory while
 * DownloadListener feeds the progress dialog, and imports it through DatabaseAdapter. An upload
 * replaces a backup from the current three-hour window or creates a new one, and with no network
 * is handed to a WorkManager job. backup() itself only deletes the listed app-data files and
 * reports the counts.
 */
package app.drive;

import app.cursorlist.LayoutRes;
import app.cursorlist.SecurityApplication;
import app.cursorlist.DrawableIds;
import app.cursorlist.StringIds;

import app.db.DatabaseAdapter;

import app.googleapi.LocalAccountCredential;

import app.share.FileUtils;

import app.util.AppMessenger;
import app.util.StringUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.api.client.http.FileContent;

import com.google.api.client.http.javanet.NetHttpTransport;

import com.google.api.client.json.gson.GsonFactory;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import com.google.android.gms.common.GoogleApiAvailability;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.common.AppUtils;
import com.service.common.DateUtils;
import com.service.common.FileListFragment;
import com.service.common.drive.UploadWorker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Drive work runs on the executor thread, while Task listeners added without an executor run on
 * the main thread, so the dialog and toast calls inside them happen there.
 */
public class DriveBackup {

    /**
     * Compared with a downloaded file's description in DownloadStatusUpdater; a match leaves the
     * description out of the completion message.
     */
    static String backupName = "Backup";

    /**
     * Receives the import outcome from DatabaseAdapter.importFromStream; it stays null unless the
     * (Activity, ImportListener) constructor was used.
     */
    private DatabaseAdapter.ImportListener callback;
    /**
     * Both formats are assigned in restore() and read by formatDate. They stay null until
     * restore() runs, so formatModifiedTime cannot be called before then.
     */
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    /**
     * Raw list of MIME type strings filled by setMimeFilter; while it is null or empty,
     * buildDriveQuery adds no MIME clause.
     */
    private List mimeTypeFilter;
    /**
     * Null when the instance was built with a Context constructor; auth resolution, isOnline() and
     * the Play services error dialog need it.
     */
    Activity activity;
    Context context;
    /**
     * Created by showProgressDialog. While it is null, a restore imports the download without
     * asking and no download progress is tracked.
     */
    ProgressDialog progressDialog;
    /**
     * Set by backupWithProgress and read later by its upload listeners on the main thread.
     */
    private boolean notifyUser;


    /**
     * Replaced by each init*DriveService call and shared by all Drive Tasks, which read it only
     * when they run on the executor.
     */
    private Drive driveService;

    private String accountName;
    /**
     * Page size for listRecentBackups, so the restore chooser offers at most eight backups.
     */
    private final int keepCount = 8;

    /**
     * One worker thread, so Drive Tasks run one at a time in the order they were submitted and off
     * the main thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public DriveBackup(Context context) {
        this(context, getDefaultAccountName(context));
    }

    public DriveBackup(Activity activity) {
        this(activity, getDefaultAccountName(activity));
    }

    /**
     * Chains to the Activity constructor, then stores the listener that is passed on when a
     * downloaded backup is imported.
     */
    public DriveBackup(Activity activity, DatabaseAdapter.ImportListener callback) {
        this(activity);
        this.callback = callback;
    }

    /**
     * Leaves activity null, which suits paths that never touch it, such as uploadFile; Play
     * services errors then produce only a toast.
     */
    public DriveBackup(Context context, String accountName) {
        this.activity = null;
        this.context = context;
        this.accountName = accountName;
    }

    public DriveBackup(Activity activity, String accountName) {
        this.activity = activity;
        this.context = activity;
        this.accountName = accountName;
    }

    /**
     * Passes the stored activity, which may be null; with no activity a resolvable error gives
     * only the toast.
     */
    private boolean checkPlayServices() {
        return resolvePlayServices(context, activity);
    }

    public static boolean isPlayServicesAvailable(Activity activity) {
        return resolvePlayServices(activity, activity);
    }

    /**
     * Returns true only when Play services report success (0). With an activity and a
     * user-resolvable error, it shows the platform's error dialog under request code 1010 and
     * returns false with no toast. Every other case, including an exception thrown while the
     * dialog is built or shown, falls through to the toast.
     */
    private static boolean resolvePlayServices(Context context, Activity activity) {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (googleAPI != null) {

            int result = googleAPI.isGooglePlayServicesAvailable(context);
            // 0 means the services are available
            if (result == 0) {
                return true;
            }

            try {
                if (activity != null && googleAPI.isUserResolvableError(result)) {
                    Dialog dialog = googleAPI.getErrorDialog(
                            activity, result, 1010);
                    dialog.show();
                    return false;
                }
            } catch (Exception e) {
            }
        }

        AppMessenger.showLongToast(context, "Latest version of Google Play Service not found!");

        return false;
    }


    /**
     * Counts filled by deleteAllAppDataFiles: totalCount files listed, deletedCount removed,
     * failedCount whose delete threw; deleted plus failed always equals total.
     */
    private class DeleteResult {
        int totalCount;
        int deletedCount;
        int failedCount;
    }

    /**
     * Keeps the eight most recently modified app-data files. listAppDataFiles sorts oldest first,
     * so indices below size minus 8 are the oldest; with 11 files, indices 0 to 2 are deleted.
     * With 8 files or fewer the bound is zero or negative and nothing is deleted. A delete that
     * throws stops the loop and fails the Task.
     */
    private Task deleteOldBackups() {
        return Tasks.call(executor, new Callable<Integer>() {
            @Override
            public Integer call() throws IOException {
                int deleted = 0;

                FileList result = listAppDataFiles();

                for (int i = 0; i < result.getFiles().size() - 8; i++) {
                    driveService.files().delete(result.getFiles().get(i).getId()).execute();
                    deleted++;
                }

                return deleted;
            }
        });
    }

    /**
     * Builds a new Drive client for the account and scope and stores it in driveService, returning
     * false after reporting if construction throws. ExceptionInInitializerError is an Error, not
     * an Exception, so it needs its own catch or it would escape.
     */
    private boolean initDriveService(Account account, String permission) {

        try {
            driveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                    createCredential(account, permission))
                    .setApplicationName(context.getString(context.getApplicationInfo().labelRes))
                    .setRootUrl(getApiRootUrl(context, Drive.DEFAULT_ROOT_URL))
                    .build();

            return true;
        } catch (ExceptionInInitializerError ie) {
            AppMessenger.reportError(ie, context);
            return false;
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        }

        return false;
    }

    /**
     * The app-data scope, used by backup, restore, upload and updatePreference.
     */
    private boolean initAppDataDriveService(Account account) {
        return initDriveService(account, "https://www.googleapis.com/auth/drive.appdata");
    }

    /**
     * Read-only scope, used only by hasDriveAccess and, through it, by setAccountName.
     */
    private boolean initReadonlyDriveService(Account account) {
        return initDriveService(account, "https://www.googleapis.com/auth/drive.readonly");
    }

    /**
     * Deletes each listed app-data file and counts failures instead of stopping, so one failed
     * delete does not abort the rest. Only a failure of the listing itself fails the Task. A null
     * or empty list returns all counts at zero.
     */
    private Task deleteAllAppDataFiles() {

        return Tasks.call(executor, new Callable<DeleteResult>() {
                    @Override
                    public DeleteResult call() throws IOException {
                        DeleteResult result = new DeleteResult();
                        result.deletedCount = 0;
                        result.failedCount = 0;
                        result.totalCount = 0;

                        FileList fileList = listAppDataFiles();

                        if (fileList != null && fileList.getFiles().size() > 0) {

                            result.totalCount = fileList.getFiles().size();
                            for (File file : fileList.getFiles()) {
                                try {
                                    driveService.files().delete(file.getId()).execute();
                                    result.deletedCount++;
                                } catch (Exception e) {
                                    AppMessenger.logException(e);
                                    result.failedCount++;
                                }
                            }
                        }

                        return result;
                    }
                });
    }

    /**
     * Runs the prepared request on the executor and buffers the whole file in memory; the stream
     * becomes the Task result, which restoreFile later imports or closes.
     */
    private Task downloadFile(Drive.Files.Get fileRequest) {

        return Tasks.call(executor, new Callable<ByteArrayOutputStream>() {
            @Override
            public ByteArrayOutputStream call() throws IOException {

                ByteArrayOutputStream os = new ByteArrayOutputStream();

                fileRequest.executeMediaAndDownloadTo(os);

                return os;
            }
        });
    }

    /**
     * Downloads one backup and imports it. Without a progress dialog, the import starts as soon as
     * the download succeeds. With a dialog, the OK button is revealed and the import waits for the
     * user, while cancel closes the buffer. When hasNetwork reports false, nothing is downloaded
     * and no message is shown.
     */
    private void restoreFile(final File backupFile) {

        //create and track progress
        DownloadListener progressListener = progressDialog != null ? new DownloadListener(this, backupFile) : null;

        try {

            if (AppUtils.hasNetwork(context, true)) {

                Drive.Files.Get fileRequest = driveService.files().get(backupFile.getId());

                // The chunk size sets how much is fetched per request, and so how often the
                // listener receives progress.
                fileRequest.getMediaHttpDownloader()
                        .setChunkSize(chooseChunkSize(backupFile))
                        .setProgressListener(progressListener);

                downloadFile(fileRequest)
                        .addOnSuccessListener(new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object o) {
                                onDownloaded((ByteArrayOutputStream) o);
                            }

                            public void onDownloaded(final ByteArrayOutputStream downloadStream) {

                                if (progressDialog == null) {
                                    writeBackupFile(downloadStream);
                                } else {
                                    View applyButton = progressDialog.getButton(Dialog.BUTTON_POSITIVE);
                                    applyButton.setVisibility(View.VISIBLE);
                                    // A View click listener on the dialog button replaces the
                                    // dialog's own handling, so the dialog stays open until
                                    // dismissProgress closes it.
                                    applyButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            writeBackupFile(downloadStream);
                                            dismissProgress();
                                        }
                                    });

                                    // dismiss progress
                                    progressDialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Cancel discards the buffered download without
                                            // importing it.
                                            FileUtils.closeQuietly(downloadStream);
                                            dismissProgress();
                                        }
                                    });
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Any download failure goes through dismissProgress, which applies
                                // its own conditions, and is then reported.
                                dismissProgress();
                                AppMessenger.reportException(e, context);
                            }
                        });
            }
        } catch (Exception e) {
            // Catches exceptions thrown while the request is built, before any Task exists.
            dismissProgress();
            AppMessenger.reportException(e, context);
        }
    }

    /**
     * Fetches at most one app-data file id. The result only shows that the account can reach the
     * app-data space; no backup is read.
     */
    private Task listOneBackup() {
        return Tasks.call(executor,
                new Callable<FileList>() {
                    @Override
                    public FileList call() throws IOException {
                        // Retrieve a page of Files.
                        return driveService.files().list().setSpaces("appDataFolder")
                                .setFields("files(id)")
                                .setPageSize(1)
                                .execute();
                    }
                });
    }

    /**
     * Returns up to keepCount backups, newest first, with the fields that the chooser rows and the
     * completion message display.
     */
    private Task listRecentBackups() {

        return Tasks.call(executor, new Callable<FileList>() {
            @Override
            public FileList call() throws IOException {

                // Retrieve a page of Files.
                return driveService.files().list().setSpaces("appDataFolder")
                        .setFields("files(id, description,size,modifiedTime)")
                        .setPageSize(keepCount)
                        .setOrderBy("modifiedTime desc")
                        .execute();
            }
        });
    }

    /**
     * Picks a download chunk size from the file size. Up to 0.1 MiB (104857.6 bytes), one 32 MiB
     * chunk covers the file. Above that and up to 2 MiB, the file is split into 2, 3, 4 or 6 parts
     * by size band, each part plus one byte. Larger files use a fixed 419430 bytes. For 300000
     * bytes: the size is above 262144 but within 524288, so the chunk is 300000 / 3 + 1 = 100001.
     */
    private int chooseChunkSize(File backupFile) {

        long fileSize = backupFile.getSize();
        double sizeInD = (double) fileSize;

        if (sizeInD <= 0.1 * 1024.0 * 1024) {
            return 32 * 1024 * 1024;
        } else if (sizeInD <= 256.0 * 1024) {
            return (int) (fileSize / 2) + 1;
        } else if (sizeInD <= 512.0 * 1024) {
            return (int) (fileSize / 3) + 1;
        } else if (fileSize <= 1024 * 1024) {
            return (int) (fileSize / 4) + 1;
        } else if (fileSize <= 2 * 1024 * 1024) {
            return (int) (fileSize / 6) + 1;
        }

        return 419430;
    }

    private GoogleAccountCredential createCredential(Account account, String scope) {

        return createCredential(context, account, scope);
    }

    /**
     * Uses LocalAccountCredential whenever prefGoogleApiRootUrl holds any value, and otherwise the
     * standard OAuth2 credential for the single scope; in both cases the given account is
     * selected.
     */
    public static GoogleAccountCredential createCredential(Context context, Account account, String scope) {

        GoogleAccountCredential credential = getApiRootUrl(context, null) != null
                ? new LocalAccountCredential(context, scope)
                : GoogleAccountCredential.usingOAuth2(context, Collections.singleton(scope));
        credential.setSelectedAccount(account);

        return credential;
    }

    /**
     * The Google API server the clients call: the library's own, unless the setting
     * "prefGoogleApiRootUrl" names another (the local stand-in server, stubs/app/googleapi).
     */
    public static String getApiRootUrl(Context context, String defaultRootUrl) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("prefGoogleApiRootUrl", defaultRootUrl);
    }

    /**
     * Account of type com.google for the current accountName.
     */
    private Account getSelectedAccount() {
        return new Account(accountName, "com.google");
    }

    /**
     * Returns the stored default account only while prefDBOnlineAccountDefault is true; otherwise
     * it returns an empty name even if prefAccounDefault holds a value.
     */
    public static String getDefaultAccountName(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        boolean isDefaultAccount = sp.getBoolean("prefDBOnlineAccountDefault", false);

        if (isDefaultAccount)
            return sp.getString("prefAccounDefault", "");
        else
            return "";
    }

    /**
     * One page of picker entries plus the token for the next page; the token stays null for
     * unpaged listings.
     */
    public class FileListResult {
        public List files;
        public String nextPageToken;
    }


    /**
     * Lists one Drive folder, excluding trashed files and filtered by buildDriveQuery, with
     * folders first and then by name, and wraps each file in a FileEntry under parent. When
     * includeFolder is true, pages hold 100 files, a listing continues from nextPageToken, and the
     * next token is returned. When it is false, no page size or token is set and the result's
     * token stays null.
     */
    private Task listFiles(final FileListFragment.FileEntry parent, final String folderId, final String nextPageToken, final boolean includeFolder) {

        return Tasks.call(executor,
                new Callable<FileListResult>() {
                    @Override
                    public FileListResult call() throws IOException {

                        Drive.Files.List list = driveService.files().list().setSpaces("drive")
                                .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, parents)")
                                .setQ(buildDriveQuery(folderId))
                                .setOrderBy("folder, name");

                        if (includeFolder) {
                            list.setPageSize(100);

                            if (nextPageToken != null) {
                                list.setPageToken(nextPageToken);
                            }
                        }
                        FileList result = list.execute();

                        FileListResult listResult = new FileListResult();
                        listResult.files = new ArrayList();

                        // An entry built from parent leads the list only on the first page, or
                        // always when unpaged, and never for the root folder, so continuation
                        // pages do not repeat it.
                        if ((!includeFolder || nextPageToken == null) && !StringUtils.equalsNullSafe(folderId, "root")) {
                            listResult.files.add(new FileListFragment.FileEntry(parent));
                        }

                        if (includeFolder) {
                            listResult.nextPageToken = result.getNextPageToken();
                        }

                        for (File file : result.getFiles()) {
                            // A missing size becomes 0.
                            long fileSize = file.getSize() != null ? file.getSize() : 0;

                            // The folder flag is true only for the Drive folder MIME type.
                            FileListFragment.FileEntry entry = new FileListFragment.FileEntry(file.getId(), file.getName(), file.getModifiedTime().getValue(), fileSize,
                                    StringUtils.equalsNullSafe(file.getMimeType(), "application/vnd.google-apps.folder"), parent);

                            listResult.files.add(entry);
                        }

                        // A full page of 100 may mean more files remain, so an extra entry built
                        // with (parent, true) is appended.
                        if (includeFolder && result.getFiles().size() == 100) {
                            listResult.files.add(new FileListFragment.FileEntry(parent, true));
                        }

                        return listResult;
                    }
                });
    }

    /**
     * Lists oldest first by modification time, ids only; deleteOldBackups depends on this order.
     * Both callers run it inside executor Tasks, since it does network I/O on the calling thread.
     */
    private FileList listAppDataFiles() throws IOException {

        // Retrieve entire list
        return driveService.files().list().setSpaces("appDataFolder")
                .setFields("files(id)")
                .setOrderBy("modifiedTime")
                .execute();
    }

    /**
     * Example: folderId root with a filter holding only application/pdf gives trashed=false and
     * 'root' in parents and (mimeType='application/vnd.google-apps.folder' or mimeType =
     * 'application/pdf'). Folders are always admitted when filtering, so the user can still move
     * between folders.
     */
    private String buildDriveQuery(String folderId) {

        StringBuilder query = new StringBuilder();
        query.append(" trashed=false ");
        query.append(" and '").append(folderId).append("'").append(" in parents");

        if (mimeTypeFilter != null && mimeTypeFilter.size() > 0) {
            query.append(" and (mimeType='").append("application/vnd.google-apps.folder").append("'");
            for (String mimeType : (List<String>) mimeTypeFilter) {
                query.append(" or mimeType = '").append(mimeType).append("'");
            }
            query.append(")");
        }

        return query.toString();
    }

    /**
     * Dismisses only a dialog that exists and is showing, and only while isOnline() reports false;
     * otherwise the call does nothing.
     */
    private void dismissProgress() {

        if (progressDialog != null && progressDialog.isShowing() && !isOnline()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Converts a Drive DateTime to local date and time text; small selects the bullet separator.
     */
    final String formatModifiedTime(DateTime datetime, boolean small) {
        return formatDate(new Date(datetime.getValue()), small);
    }


    /**
     * Imports the buffered backup through DatabaseAdapter with the stored callback; the stream is
     * closed only when the import does not throw.
     */
    private void writeBackupFile(ByteArrayOutputStream os) {
        try {
            DatabaseAdapter.importFromStream(activity, callback, os);
            FileUtils.closeQuietly(os);
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        }
    }


    /**
     * With bShort the parts are joined as date, two spaces, a bullet, two spaces, then time;
     * otherwise as date, a comma, two spaces, then time.
     */
    private String formatDate(Date date, boolean bShort) {

        String dateStr;
        if (bShort) {
            dateStr = dateFormat.format(date) + "  •  " + timeFormat.format(date);
        } else {
            dateStr = dateFormat.format(date) + ",  " + timeFormat.format(date);
        }

        return dateStr;
    }

    /**
     * Requests the given Drive scope plus the email, and calls signOut on the client before
     * returning its sign-in intent.
     */
    private static Intent buildSignInIntent(Context context, String scope) {

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(scope))
                .requestEmail();
        GoogleSignInOptions gso = builder.build();

        GoogleSignInClient client = GoogleSignIn.getClient(context, gso);
        client.signOut();

        return client.getSignInIntent();
    }

    /**
     * Matches the scope used by initAppDataDriveService.
     */
    public static Intent getSignInIntent(Context context) {
        return buildSignInIntent(context, "https://www.googleapis.com/auth/drive.appdata");
    }


    /**
     * Matches the scope used by initReadonlyDriveService.
     */
    public static Intent getReadonlySignInIntent(Context context) {
        return buildSignInIntent(context, "https://www.googleapis.com/auth/drive.readonly");
    }

    /**
     * Stored as a new backup's description, which the restore chooser shows as the row's first
     * line.
     */
    private String deviceDescription() {
        return Build.BRAND + " - " + Build.MODEL;
    }

    /**
     * Launches the consent screen carried by the auth exception, with the result returned to the
     * activity under requestCode; it needs a non-null activity.
     */
    private void startResolution(UserRecoverableAuthIOException authException, int requestCode) {

        activity.startActivityForResult(authException.getIntent(), requestCode);
    }

    /**
     * Shown in toasts to name where backups are kept for the current account.
     */
    private String getDriveFolderTitle() {
        return "My App Drive (" + accountName + ")";
    }

    /**
     * Returns AppUtils.isPaidVersion for the activity; dismissProgress and showRestoreChooser act
     * only while it is false.
     */
    private boolean isOnline() {

        return AppUtils.isPaidVersion(activity);
    }

    /**
     * Replaces progressDialog with a new non-cancelable horizontal dialog that runs from 0 to 100.
     */
    private void showProgressDialog() {

        // clear any running earlier dialog
        dismissProgress();

        progressDialog = new ProgressDialog(context);

        progressDialog.setCancelable(false);
        progressDialog.setIcon(AppUtils.getDefaultIcon(context));
        progressDialog.setTitle(StringIds.backupTitle);
        progressDialog.setMessage(context.getString(StringIds.progressMessage));

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);

        // The apply button initially hidden, shows up when downloaded
        progressDialog.setButton(Dialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);

        // cancel button to close and dismiss the progress.
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                dismissProgress();
            }
        });

        progressDialog.show();

        // The button view exists only after show(), so it can be hidden only at this point;
        // restoreFile reveals it when the download finishes.
        progressDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    /**
     * Reads the account from the sign-in result intent and returns its email, or null when the
     * Task yields no account; a failed sign-in is logged and reported by the failure listener.
     */
    public static String getSignInAccountEmail(Context context, Intent result) {

        GoogleSignIn.getLastSignedInAccount(context);

        Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(result).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("ContentValues", "Unable to sign in.", e);
                AppMessenger.reportException(e, context);
            }
        });
        GoogleSignInAccount newAccount = (GoogleSignInAccount) ((Task) getAccountTask).getResult();
        if (newAccount == null) {
            return null;
        }
        return newAccount.getEmail();
    }

    /**
     * Chooses the toast text in this order: the storage quota resource text when the first error
     * reason is storageQuotaExceeded, else the API error's message field, else the exception's own
     * message. The chosen text is joined below the errorPrefix resource.
     */
    private void showError(Exception e) {

        String message = null;

        if (e instanceof GoogleJsonResponseException) {
            GoogleJsonResponseException apiException = (GoogleJsonResponseException) e;

            GoogleJsonError error = apiException.getDetails();
            if (error != null) {
                List<GoogleJsonError.ErrorInfo> errors = error.getErrors();

                if (errors != null && errors.size() > 0) {

                    Object reason = errors.get(0).get("reason");

                    if (reason != null && reason instanceof String) {
                        String reasonStr = (String) reason;
                        if (StringUtils.equalsNullSafe(reasonStr, "storageQuotaExceeded")) {
                            message = StringUtils.joinResourceLines(context, StringIds.storageQuotaTitle, StringIds.storageQuotaText);
                        }
                    }
                }

                if (StringUtils.isEmpty(message)) {
                    Object obj = error.get("message");

                    if (obj != null && obj instanceof String) {
                        message = (String) obj;
                    }
                }
            }
        }

        if (StringUtils.isEmpty(message)) {
            message = e.getMessage();
        }
        AppMessenger.showLongToast(context,
                StringUtils.joinLines(StringUtils.appendSuffixRes(context, StringIds.errorPrefix), message));
    }

    /**
     * Offline path of backupWithProgress: it passes the local backup file to
     * DatabaseAdapter.restoreFile, then leaves the upload to WorkManager.
     */
    private void scheduleBackupWorker() {

        DatabaseAdapter.restoreFile(context, true, false, getLocalBackupFile());

        // enqueue work to upload backup to drive
        enqueueUploadWork();
    }

    /**
     * Re-enables the preference without changing its checked state.
     */
    private void resetPreference(CheckBoxPreference preference) {

        preference.setEnabled(true);
        preference.setSummaryOff(StringIds.summaryOff);
    }

    /**
     * Marks the preference checked once the account has reached the app-data space.
     */
    private void enablePreference(CheckBoxPreference preference) {

        preference.setEnabled(true);
        preference.setChecked(true);
        preference.setSummaryOff(StringIds.summaryOff);
    }

    /**
     * Cancels pending work tagged Backup first, so a newer request replaces an older one; the new
     * job runs UploadWorker once a network connection exists.
     */
    private void enqueueUploadWork() {

        WorkManager workManager = WorkManager.getInstance(context);

        workManager.cancelAllWorkByTag("Backup");

        Constraints backupConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest uploadWork = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setConstraints(backupConstraints)
                .addTag("Backup")
                .build();

        workManager.enqueue(uploadWork);
    }

    /**
     * Lists the recent backups as two-line rows, with the description on top and the short
     * modified time and size below; picking a row starts restoreFile for that file. The dialog is
     * built only while isOnline() is false.
     */
    private void showRestoreChooser(final List files) {

        ArrayAdapter<File> adapter = new ArrayAdapter<File>(context, LayoutRes.twoLineListItem, android.R.id.text1, files) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                TextView text2 = (TextView) view.findViewById(android.R.id.text2);

                // Reads from files directly, the same list that was handed to the adapter.
                File file = (File) files.get(position);

                text1.setText(file.getDescription());

                // append modifiedTime & size
                StringBuilder sb = new StringBuilder(formatModifiedTime(file.getModifiedTime(), true));
                sb.append("   (").append(FileUtils.formatFileSize(file.getSize(), true)).append(")");

                text2.setText(sb);

                return view;
            }
        };

        if (!isOnline()) {
            new AlertDialog.Builder(context)
                    .setIcon(AppUtils.getDefaultIcon(context))
                    .setTitle(StringIds.backupTitle)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int itemIndex) {
                            restoreFile((File) files.get(itemIndex));
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            dismissProgress();
                        }
                    })
                    .show();
        }
    }

    /**
     * Uploads the database file through uploadOrUpdateFile on the executor; the Task result is the
     * created or updated Drive file.
     */
    private Task uploadLocalFile() {

        return Tasks.call(executor, new Callable<File>() {

            @Override
            public File call() throws IOException {

                java.io.File backupFile = DatabaseAdapter.getDatabaseFile(context);

                return uploadOrUpdateFile(backupFile);
            }
        });
    }


    /**
     * Deletes the listed app-data files through deleteAllAppDataFiles and reports the counts in a
     * toast; nothing is uploaded here.
     */
    public void backup() {

        try {
            if (checkPlayServices() && AppUtils.hasNetwork(context, true)) {

                if (initAppDataDriveService(getSelectedAccount())) {

                    AppMessenger.showShortToastRes(context, StringIds.backupStarted);

                    deleteAllAppDataFiles().addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            onDeleted((DeleteResult) o);
                        }

                        public void onDeleted(DeleteResult deleteResult) {

                            // The cases are checked in this order: nothing listed, all deleted,
                            // all failed. Any mix shows the failure text with a plural count of
                            // failures; for example, 2 failures out of 5 shows the count 2.
                            if (deleteResult.totalCount == 0) {
                                AppMessenger.showShortToastRes(context, StringIds.noFilesToDelete);
                            } else if (deleteResult.deletedCount == deleteResult.totalCount) {
                                AppMessenger.showShortToastRes(context, StringIds.allFilesDeleted);
                            } else if (deleteResult.failedCount == deleteResult.totalCount) {
                                AppMessenger.showShortToastRes(context, StringIds.allDeleteFailed);
                            } else {
                                AppMessenger.showShortToast(context,
                                        StringUtils.joinLines(context.getString(StringIds.deleteFailed),
                                                context.getResources().getQuantityString(DrawableIds.deletedFilesPlural, deleteResult.failedCount, deleteResult.failedCount)));
                            }
                        }
                    })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    AppMessenger.reportException(e, context);
                                }
                            });
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        }
    }

    /**
     * True when a read-only client could be built for the selected account. It replaces
     * driveService, so app-data operations afterwards rebuild their own client.
     */
    public boolean hasDriveAccess() {
        return initReadonlyDriveService(getSelectedAccount());
    }

    /**
     * Switches the account used by later calls and returns hasDriveAccess for it.
     */
    public boolean setAccountName(String accountName) {
        this.accountName = accountName;
        return hasDriveAccess();
    }

    /**
     * Enables and checks the preference once a one-file app-data listing succeeds. On failure it
     * resets the preference and passes the exception to handleAuthError with request code 1009.
     */
    public void updatePreference(final CheckBoxPreference preference) {
        try {
            if (checkPlayServices() && AppUtils.hasNetwork(context, true)) {

                if (initAppDataDriveService(getSelectedAccount())) {
                    listOneBackup()
                            .addOnSuccessListener(new OnSuccessListener() {
                                @Override
                                public void onSuccess(Object o) {
                                    onListed((FileList) o);
                                }

                                public void onListed(FileList result) {
                                    enablePreference(preference);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    resetPreference(preference);
                                    handleAuthError(e, 1009);
                                }
                            });

                    // The outcome is left to the listeners; every path that cannot start the
                    // listing falls through to resetPreference.
                    return;
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        }

        resetPreference(preference);
    }


    /**
     * File in the app's private files directory, named backup@ followed by the part of the account
     * name before its first @.
     */
    public java.io.File getLocalBackupFile() {

        String fileName = "backup@" + accountName.split("@")[0];
        return new java.io.File(context.getFilesDir(), fileName);
    }

    /**
     * paged is forwarded as listFiles' includeFolder flag, which turns on pages of 100 and
     * next-page tokens.
     */
    public Task listDriveFiles(final FileListFragment.FileEntry parent, final String folderId, final String nextPageToken, final boolean paged) {

        return listFiles(parent, folderId, nextPageToken, paged);
    }

    /**
     * Recoverable auth errors start the consent flow under requestCode; any other exception is
     * reported.
     */
    public void handleAuthError(Exception e, int requestCode) {

        if (e instanceof UserRecoverableAuthIOException) {
            startResolution((UserRecoverableAuthIOException) e, requestCode);
        } else {
            AppMessenger.reportException(e, context);
        }
    }

    /**
     * Each call replaces the filter. Bit 2 adds images; bits 4 and 64 add spreadsheet types; 8
     * adds PDF; 16 KML; 32 text/dat plus octet-stream; 128 XML; 256 EPUB; 512 octet-stream. With
     * both 32 and 512 set, octet-stream is listed twice. Example: 10 (2 + 8) gives six image types
     * and PDF. A value of 0 leaves the list empty, so no MIME clause is added.
     */
    public void setMimeFilter(int filterMode) {

        // each bit of filterMode selects a group of MIME types
        mimeTypeFilter = new ArrayList();

        if ((filterMode & 2) == 2) {

            mimeTypeFilter.add("image/jpeg");

            mimeTypeFilter.add("image/png");
            mimeTypeFilter.add("image/gif");
            mimeTypeFilter.add("image/bmp");

            mimeTypeFilter.add("image/jpg");
            mimeTypeFilter.add("image/webp");
        }

        if ((filterMode & 64) == 64) {
            mimeTypeFilter.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        }

        if ((filterMode & 4) == 4) {
            mimeTypeFilter.add("application/vnd.ms-excel");
        }

        if ((filterMode & 8) == 8) {
            mimeTypeFilter.add("application/pdf");
        }

        if ((filterMode & 16) == 16) {
            mimeTypeFilter.add("application/vnd.google-earth.kml+xml");
        }

        if ((filterMode & 128) == 128) {
            mimeTypeFilter.add("text/xml");
        }

        if ((filterMode & 256) == 256) {
            mimeTypeFilter.add("application/epub+zip");
        }

        if ((filterMode & 512) == 512) {
            mimeTypeFilter.add("application/octet-stream");
        }

        if ((filterMode & 32) == 32) {
            mimeTypeFilter.add("text/dat");
            mimeTypeFilter.add("application/octet-stream");
        }
    }

    /**
     * Restores with the progress dialog shown.
     */
    public void restore() {

        restore(true);
    }

    /**
     * Shows the progress dialog first when asked, then lists recent backups. An empty list gives a
     * hint toast and closes the dialog, exactly one backup is restored directly, and more than one
     * opens the chooser. A listing failure closes the dialog and goes to handleAuthError with
     * request code 1007.
     */
    public void restore(final boolean bShowDialog) {
        try {
            if (checkPlayServices() && AppUtils.hasNetwork(context, true)) {

                if (bShowDialog) {
                    showProgressDialog();
                }

                if (initAppDataDriveService(getSelectedAccount())) {

                    // Set before any listing result arrives, because the chooser rows and the
                    // completion message format times with them.
                    dateFormat = DateUtils.getDateFormat(context);
                    timeFormat = android.text.format.DateFormat.getTimeFormat(context);

                    listRecentBackups()
                            .addOnSuccessListener(new OnSuccessListener() {
                                @Override
                                public void onSuccess(Object o) {
                                    onListed((FileList) o);
                                }

                                public void onListed(FileList result) {

                                    if (result == null || result.getFiles().size() == 0) {

                                        AppMessenger.showLongToast(context,
                                                StringUtils.joinLinesAll(context.getString(StringIds.noBackup),
                                                        getDriveFolderTitle(), context.getString(StringIds.backupHint)));
                                        dismissProgress();
                                    } else {
                                        if (result.getFiles().size() > 1) {
                                            showRestoreChooser(result.getFiles());
                                        } else {
                                            restoreFile(result.getFiles().get(0));
                                        }
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    dismissProgress();
                                    handleAuthError(e, 1007);
                                }
                            });
                }
            }
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        }
    }

    /**
     * Uploads the database file when hasNetwork reports a network; otherwise the upload is
     * deferred through scheduleBackupWorker. With bNotify true, the success toast is skipped, and
     * a recoverable auth failure turns off prefDBOnlineBackupAuto instead of opening the consent
     * screen.
     */
    public void backupWithProgress(final boolean bNotify) {

        if (checkPlayServices()) {

            notifyUser = bNotify;

            if (AppUtils.hasNetwork(context, false)) {

                if (initAppDataDriveService(getSelectedAccount())) {

                    uploadLocalFile()
                            .addOnSuccessListener(new OnSuccessListener() {
                                @Override
                                public void onSuccess(Object o) {
                                    onUploaded((File) o);
                                }

                                public void onUploaded(File driveFile) {
                                    Log.i("ContentValues", "Backup drive Success!");

                                    // delete local backup
                                    FileUtils.deleteFile(context, getLocalBackupFile());

                                    if (!notifyUser) {
                                        AppMessenger.showShortToast(context, StringUtils.joinLines(context.getString(StringIds.backupSuccess), getDriveFolderTitle()));
                                    }

                                    // Prunes the app-data space to the newest eight files after
                                    // each upload.
                                    deleteOldBackups();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {

                                    if (e instanceof UserRecoverableAuthIOException) {
                                        if (!notifyUser) {
                                            startResolution((UserRecoverableAuthIOException) e, 1006);
                                        } else {

                                            AppMessenger.showShortToast(context, StringUtils.joinLines(context.getString(StringIds.autoBackupError), e.getMessage()));

                                            // failed automatic sync to drive, disable the preference
                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                            editor.putBoolean("prefDBOnlineBackupAuto", false);
                                            // commit writes synchronously, so the setting is
                                            // stored before the listener returns.
                                            editor.commit();
                                        }
                                    } else {
                                        AppMessenger.logException(e);
                                        DriveBackup.this.showError(e);
                                    }
                                }
                            });
                }
            } else {
                // no network

                scheduleBackupWorker();
            }
        }
    }

    /**
     * Uploads on the calling thread without the executor, so it must not run on the main thread.
     * It returns true once the app-data client is built, whether or not the file existed. It
     * returns false when init fails or the upload throws IOException, and in that case the file is
     * kept.
     */
    public boolean uploadFile(java.io.File backupFile) {

        try {
            if (checkPlayServices() && initAppDataDriveService(getSelectedAccount())) {

                if (backupFile.exists()) {
                    uploadOrUpdateFile(backupFile);
                    FileUtils.deleteFile(context, backupFile);
                }

                return true;
            }
        } catch (IOException e) {
            AppMessenger.logException(e);
        }

        return false;
    }


    /**
     * Keeps one backup per three-hour window. If an app-data file was modified at or after the
     * window start, the newest such file has its content replaced and its modified time set to
     * now; otherwise a new file is created. It runs on the calling thread.
     */
    public File uploadOrUpdateFile(java.io.File backupFile) throws IOException {

        File driveFile;

        long now = System.currentTimeMillis();
        long oneHour = 1 * 3600L * 1000L;
        long threeHours = 3 * oneHour;

        // The window start is now rounded down to a multiple of three hours since the epoch; for
        // example, now = 25,000,000 ms gives 25,000,000 / 10,800,000 = 2, so the window starts at
        // 21,600,000.
        DateTime timestamp = new DateTime(now / threeHours * threeHours);

        FileList result = driveService.files().list().setSpaces("appDataFolder")
                .setFields("files(id, description,size,modifiedTime)")
                .setPageSize(1)
                .setQ("modifiedTime >= '" + timestamp.toStringRfc3339() + "'")
                .setOrderBy("modifiedTime desc")
                .execute();

        // application/ plus the application's preference key; the application context must be a
        // SecurityApplication or the cast throws.
        String mimeType = "application/" + ((SecurityApplication) context.getApplicationContext()).getPreferenceKey();

        // create the content to upload
        FileContent mediaContent = new FileContent(mimeType, backupFile);

        if (result.getFiles().size() == 0) {

            // create drive file
            File fileMetadata = new File();
            // New files go into appDataFolder and carry the device description that the chooser
            // shows.
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            fileMetadata.setName(backupFile.getName());
            fileMetadata.setDescription(deviceDescription());

            driveFile = driveService.files()
                    .create(fileMetadata, mediaContent)
                    .execute();
        } else {

            File existingFile = result.getFiles().get(0);

            // update drive file
            File fileMetadata = new File();
            // Only modifiedTime is set in the update metadata; the new content comes from
            // mediaContent.
            fileMetadata.setModifiedTime(new DateTime(System.currentTimeMillis()));

            driveFile = driveService.files().update(existingFile.getId(), fileMetadata, mediaContent)
                    .execute();
        }

        return driveFile;
    }
}
