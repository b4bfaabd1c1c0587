/*
 * Configures Android key/value backup for the app's preference files and clears a few restored
 * keys afterwards. onCreate registers helpers only when BackupHelper.hasBackup() returns true, and
 * onRestoreFinished runs after the framework restores data. Both methods report any Error or
 * Exception through AppMessenger instead of letting it escape the backup agent.
 */
package app.cursorlist;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import app.util.AppMessenger;

public abstract class SettingsBackupAgent extends BackupAgentHelper {
    /**
     * From API 24 the framework supplies the default preferences name; older releases use the
     * package name plus _preferences, which is the same default file.
     */
    private String getPreferencesName() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? PreferenceManager.getDefaultSharedPreferencesName(this) : getPackageName() + "_preferences";
    }

    private boolean isRestoreEnabled() {
        return false;
    }

    @Override // android.app.backup.BackupAgentHelper
    public void onCreate() {
        try {
            if (!BackupHelper.hasBackup()) {
                return;
            }
            if (isRestoreEnabled()) {
                addHelper("dbs", new FileBackupHelper(this, "../databases/datas"));
                addHelper("prefSecurity", new SharedPreferencesBackupHelper(this, "PREF_SECURITY", "PREF_DATARESET"));
            }
            // Each extra argument names another preference file; concatenation yields names such
            // as files2x0 and files2x-1 for the 0 and -1 suffixes.
            addHelper("prefhelper", new SharedPreferencesBackupHelper(this, getPreferencesName(), "", "files2x", "files2x" + 0, "files2x" + -1, "files2x" + 2, "files2x" + 4, "files2x" + 8, "files2x" + 16, "files2x" + 128, "files2x" + 32, "files2x" + 256, "files2x" + 512, "files2x" + 64, "files2x" + 72));
        } catch (Error e) {
            AppMessenger.reportError(e, this);
        } catch (Exception e2) {
            AppMessenger.reportException(e2, this);
        }
    }

    @Override // android.app.backup.BackupAgentHelper, android.app.backup.BackupAgent
    public void onRestoreFinished() {
        try {
            super.onRestoreFinished();
            Log.w("TAG **************", "onRestoreFinished: ");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // These keys are dropped from the default preferences after a restore, and apply
            // writes the removal asynchronously.
            edit.remove("prefDBLocalUriTree");
            edit.remove("prefExportXlsUri");
            edit.remove("FirstTimeNotification");
            edit.apply();
            isRestoreEnabled();
        } catch (Error e) {
            AppMessenger.reportError(e, this);
        } catch (Exception e2) {
            AppMessenger.reportException(e2, this);
        }
    }
}
