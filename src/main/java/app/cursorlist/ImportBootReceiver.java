/*
 * Handles boot-related and import broadcasts. Boot and alarm-permission actions turn the security
 * setting off through the application's updateSecuritySetting. The import action restores a cache
 * file and returns its content URI to the caller as the broadcast result. Static helpers set and
 * cancel one-shot AlarmManager alarms from a PendingIntent, reporting failures instead of
 * throwing.
 */
package app.cursorlist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.db.DatabaseAdapter;
import app.share.FileUtils;
import app.util.AppMessenger;

import java.io.File;
import java.util.Calendar;

public abstract class ImportBootReceiver extends BroadcastReceiver {

    /**
     * The result code is -1 in every path. The data string is the shared URI when restoreFile
     * reports success, and stays empty when it fails or throws, so callers must test the string.
     */
    private void importDataFile(Context context, Intent intent) {
        String absolutePath = "";
        try {
            File file = new File(context.getCacheDir(), "ImportData.imp");
            if (DatabaseAdapter.restoreFile(context, false, false, file)) {
                Uri fileUri = FileUtils.getFileUri(context, file);
                absolutePath = fileUri.toString();
                // Flag 0x1 grants read-only URI access to the package named in the fromPackage
                // extra.
                context.grantUriPermission(intent.getStringExtra("fromPackage"), fileUri, 0x1);
            }
        } catch (Exception e) {
            AppMessenger.showExceptionToast(context, e);
        }
        setResult(-1, absolutePath, null);
    }

    public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        try {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            // Cancelling the PendingIntent as well makes it unusable, so it must be recreated
            // before it is scheduled again.
            pendingIntent.cancel();
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        }
    }

    /**
     * Type 0 is RTC_WAKEUP: triggerTime is in wall-clock milliseconds and the alarm wakes the
     * device.
     */
    public static void scheduleAlarm(Context context, long triggerTime, PendingIntent pendingIntent) {
        try {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(0, triggerTime, pendingIntent);
        } catch (Exception e) {
            AppMessenger.reportException(e, context);
        }
    }

    public static void scheduleAlarmAt(Context context, Calendar calendar, PendingIntent pendingIntent) {
        scheduleAlarm(context, calendar.getTimeInMillis(), pendingIntent);
    }

    public void resetOnBoot(Context context) {
        ((SecurityApplication) context.getApplicationContext()).updateSecuritySetting(context, false);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action.equals("android.intent.action.REBOOT") || action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals("com.htc.intent.action.QUICKBOOT_POWERON")
                    || action.equals("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")) {
                resetOnBoot(context);
            } else if (action.equals("com.service.import")) {
                importDataFile(context, intent);
            }
        } catch (Exception e) {
            AppMessenger.showExceptionToast(context, e);
        }
    }
}
