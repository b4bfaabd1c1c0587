/*
 * Wraps an Android BackupManager so callers can report changed data; create returns null instead
 * of throwing when construction fails.
 */
package app.cursorlist;

import android.app.backup.BackupManager;
import android.content.Context;

public class BackupHelper {
  private Context context = null;
  private BackupManager backupManager = null;

  public BackupHelper(Context someContext) {
    context = someContext;
    backupManager = new BackupManager(someContext);
  }

  public static boolean hasBackup() {
    return true;
  }

  /**
   * Any Throwable from the constructor is swallowed, so callers must handle a null result.
   */
  public static BackupHelper create(Context context) {
    BackupHelper backupHelper = null;
    try {
      backupHelper = new BackupHelper(context);
    } catch (Throwable e) {
    }
    return backupHelper;
  }

  public void notifyDataChanged() {
    if (backupManager != null)
      backupManager.dataChanged();
  }
}
