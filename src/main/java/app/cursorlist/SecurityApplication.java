/*
 * Supplies application-wide security logic on top of abstract hooks that subclasses implement,
 * chiefly openDatabase. Each database operation here opens an adapter, reads or toggles its backup
 * flag and shortcut state, closes the adapter in a finally block, and reports SQL errors instead
 * of throwing. migratePasswordToPrefs copies stored password and salt rows into the security and
 * reset preference files. It then starts PermissionCheckTask, which clears the backup flag off the
 * main thread and finally demands authentication from the activity. Boot handling and
 * startIfRequired both reach the same updateSecuritySetting routine, the latter on a new thread.
 */
package app.cursorlist;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import app.db.DatabaseAdapter;
import app.util.AppMessenger;
import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.security.AuthenticationActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

public abstract class SecurityApplication extends Application {

    /**
     * Holds the activity and listener weakly so a pending task does not keep them alive; once
     * either is collected, the matching step is skipped.
     */
    protected class PermissionCheckTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<Activity> activityRef;
        private final WeakReference<DatabaseAdapter.ImportListener> listenerRef;

        public PermissionCheckTask(Activity activity, DatabaseAdapter.ImportListener importListener) {
            this.activityRef = new WeakReference<>(activity);
            this.listenerRef = new WeakReference<>(importListener);
        }

        @Override // android.os.AsyncTask
        protected Boolean doInBackground(Void... voidArr) {
            boolean z = true;
            boolean z2 = false;
            if (this.activityRef == null) {
                return false;
            }
            Activity activity = this.activityRef.get();
            if (activity == null) {
                return false;
            }
            DatabaseAdapter databaseAdapter = null;
            try {
                databaseAdapter = openDatabase(activity, false);
                if (!databaseAdapter.isBackupEnabled()) {
                    if (databaseAdapter.needsContactsPermission()) {
                        AppUtils.checkPermissions(activity, 24219, "android.permission.READ_CONTACTS");
                    }
                    z = false;
                }
                // From here on the result is kept even if resetting the state fails.
                z2 = z;
                databaseAdapter.setBackupEnabled(false);
                databaseAdapter.refreshShortcuts();
            } catch (SQLException e) {
                AppMessenger.reportActivityException(e, activity);
            } finally {
                if (databaseAdapter != null) {
                    databaseAdapter.closeDatabases();
                }
            }
            return Boolean.valueOf(z2);
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Boolean bool) {
            DatabaseAdapter.ImportListener importListener;
            if (this.listenerRef != null && (importListener = this.listenerRef.get()) != null && bool.booleanValue()) {
                importListener.onFailure();
            }
            if (this.activityRef != null) {
                Activity activity = this.activityRef.get();
                if (activity != null) {
                    AuthenticationActivity.requireAuthentication(activity);
                }
            }
        }
    }

    private DatabaseAdapter cachedDatabase = null;


    /**
     * Wraps updateSecuritySetting so startUpdateInBackground can run it on a worker thread with
     * the captured context and flag.
     */
    private Runnable createRefreshRunnable(final Context context, final boolean z) {
        return new Runnable() {
            @Override
            public void run() {
                SecurityApplication.this.updateSecuritySetting(context, z);
            }
        };
    }

    public static void shareAppLink(Context context) {
        // The shared text is the app label resource followed by a store listing URL built from the
        // package name.
        String string = context.getString(context.getApplicationInfo().labelRes);
        AppMessenger.shareTextRes(context, StringIds.shareTitle, string, "\nhttps://play.google.com/store/apps/details?id=".concat(context.getPackageName()));
    }

    public abstract void bindAuthPreference(PreferenceScreen preferenceScreen, Activity activity, Class cls, Preference.OnPreferenceClickListener onPreferenceClickListener);

    public abstract void bindResetPreference(PreferenceScreen preferenceScreen, Activity activity, Class cls, Preference.OnPreferenceClickListener onPreferenceClickListener);

    /**
     * Copies credentials first, then calls onSuccess right after starting the task, so onSuccess
     * fires before the task's own onFailure callback can arrive. An SQL error is reported, and the
     * method still goes on to start the task and call onSuccess.
     */
    public void migratePasswordToPrefs(Activity activity, DatabaseAdapter.ImportListener importListener) {
        Cursor cursor = null;
        DatabaseAdapter databaseAdapter = null;
        try {
            databaseAdapter = openDatabase(activity, true);
            cursor = databaseAdapter.securityCursor();
            // Only a cursor already positioned on its first row is copied; a null, empty or
            // still-unpositioned cursor leaves the preferences untouched.
            if (cursor != null && cursor.isFirst()) {
                String salt = cursor.getString(cursor.getColumnIndex("Salt"));
                String password = cursor.getString(cursor.getColumnIndex("Password"));
                SharedPreferences.Editor editor = AuthenticationActivity.getSecurityPrefs(activity).edit();
                editor.putString("password", password);
                editor.putString("salt", salt);
                // Only the security preferences get needFirstPin set; the reset copy below stores
                // password and salt alone.
                editor.putBoolean("needFirstPin", true);
                editor.commit();
            }
            if (cursor != null) {
                // The first cursor must be closed here because the variable is reassigned below,
                // and the finally block only sees the second cursor.
                cursor.close();
            }
            cursor = databaseAdapter.resetCursor();
            if (cursor != null && cursor.isFirst()) {
                String salt = cursor.getString(cursor.getColumnIndex("Salt"));
                String password = cursor.getString(cursor.getColumnIndex("Password"));
                SharedPreferences.Editor editor = AuthenticationActivity.getResetPrefs(activity).edit();
                editor.putString("password", password);
                editor.putString("salt", salt);
                editor.commit();
            }
        } catch (SQLException e) {
            AppMessenger.reportActivityException(e, activity);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (databaseAdapter != null) {
                databaseAdapter.closeDatabases();
            }
        }
        new PermissionCheckTask(activity, importListener).execute();
        if (importListener != null) {
            importListener.onSuccess();
        }
    }

    public abstract void collectEntries(List list);

    public abstract PreferenceFragmentBase createFragment(String str);

    public abstract PreferenceBase createPreference(PreferenceActivity preferenceActivity, String str);

    public abstract String encryptValue(String str);

    public abstract int getDefaultTimeout();

    public abstract String getBackupFileName();

    public abstract String getDatabasePath(Context context);

    public abstract int getMaxPinLength();

    public abstract int getMinPinLength();

    public abstract String getPreferenceKey();

    public abstract Field[] getResourceFields();

    public abstract String getSaltKey();

    public abstract int getRetryLimit();

    public abstract boolean isSecurityEnabled(Context context);

    public abstract void loadEntries(List list, Context context);

    /**
     * Callers here pass true, except PermissionCheckTask, which passes false; each caller closes
     * the returned adapter with closeDatabases.
     */
    public abstract DatabaseAdapter openDatabase(Context context, boolean z);

    /**
     * Returns the adapter's isRefreshNeeded value, or false when opening or querying throws an
     * SQLException.
     */
    public boolean isPinEnabled(Context context) {
        boolean isRefreshNeeded;
        DatabaseAdapter databaseAdapter = null;
        try {
            databaseAdapter = openDatabase(context, true);
            isRefreshNeeded = databaseAdapter.isRefreshNeeded();
        } catch (SQLException e2) {
            AppMessenger.reportException(e2, context);
            isRefreshNeeded = false;
        } finally {
            if (databaseAdapter != null) {
                databaseAdapter.closeDatabases();
            }
        }
        return isRefreshNeeded;
    }

    public void onSetupPreferences(Activity activity, PreferenceCategory preferenceCategory, PreferenceScreen preferenceScreen) {
    }

    /**
     * Closes and forgets the cached adapter; a second call finds null and does nothing.
     */
    public void releaseDatabase() {
        DatabaseAdapter databaseAdapter = this.cachedDatabase;
        if (databaseAdapter != null) {
            databaseAdapter.closeDatabases();
            this.cachedDatabase = null;
        }
    }

    /**
     * Clears the backup flag and refreshes shortcuts, the same reset PermissionCheckTask performs,
     * but without reading the flag first. The return inside the catch still runs the finally
     * block. Exceptions other than SQLException propagate to the caller after the adapter is
     * closed.
     */
    public void resetSecurityState(Context context) {
    DatabaseAdapter databaseAdapter = null;
        try {
            try {
                databaseAdapter = openDatabase(context, true);
                databaseAdapter.setBackupEnabled(false);
                databaseAdapter.refreshShortcuts();
            } catch (SQLException e2) {
                AppMessenger.reportException(e2, context);
                if (databaseAdapter == null) {
                    return;
                }
            }
        } finally {
            if (databaseAdapter != null) {
                databaseAdapter.closeDatabases();
            }
        }
    }

    public void shareApp(Context context) {
        shareAppLink(context);
    }

    public void startIfRequired(Context context) {
        if (isSecurityEnabled(context)) {
            startUpdateInBackground(context, false);
        }
    }

    /**
     * Each call starts its own thread, so overlapping calls may run updateSecuritySetting
     * concurrently with no ordering between them.
     */
    public void startUpdateInBackground(Context context, boolean z) {
        new Thread(createRefreshRunnable(context, z)).start();
    }

    /**
     * Writes z as the backup flag. Unlike resetSecurityState, it also catches every other
     * Exception, so nothing escapes to boot receivers or background threads.
     */
    public void updateSecuritySetting(Context context, boolean z) {
        DatabaseAdapter databaseAdapter = null;
        try {
            try {
                databaseAdapter = openDatabase(context, true);
                databaseAdapter.setBackupEnabled(z);
            } catch (SQLException e2) {
                AppMessenger.reportException(e2, context);
                if (databaseAdapter == null) {
                    return;
                }
            } catch (Exception e3) {
                AppMessenger.reportException(e3, context);
                if (databaseAdapter == null) {
                    return;
                }
            }
        } finally {
            if (databaseAdapter != null) {
                databaseAdapter.closeDatabases();
            }
        }
    }
}
