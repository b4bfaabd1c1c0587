/*
 * Uploads each file in the app's private files directory whose name starts with "backup@" to a
 * Drive account taken from that file name, as a WorkManager background job. doWork passes the
 * application context to uploadPendingBackups, which scans the directory and hands each matching
 * file to uploadBackupFile. One failed upload or any exception makes the whole run report failure,
 * but the other files are still tried.
 */
package com.service.common.drive;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

import app.drive.DriveBackup;
import app.util.AppMessenger;

public class UploadWorker extends Worker {

    public UploadWorker(Context context, WorkerParameters workerParameters){
        super(context, workerParameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        if( uploadPendingBackups( getApplicationContext() ) ) {
            return Result.success();
        }
        // Result.failure() tells WorkManager this run failed and should not be retried.
        return Result.failure();
    }

    public boolean uploadPendingBackups(Context context) {
        boolean success = true;
        try {
            File databaseDir = context.getFilesDir();
            if (databaseDir != null) {
                File[] databases = databaseDir.listFiles();
                if (databases != null) {
                    for (final File file : databases) {
                        if( file.getName().startsWith("backup@")) {
                            if (uploadBackupFile(context, file) == false) {
                                // The loop keeps going after a failed file, so later backups are
                                // still uploaded.
                                success = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppMessenger.reportException(ex, context);
            // An exception ends the scan early, so files not yet reached in this run are skipped.
            success = false;
        }
        return success;
    }

    private static boolean uploadBackupFile(Context context, File file) {
        if( !file.exists() ) {
            // A file deleted between listing and upload counts as success.
            return true;
        }
        String name = file.getName();
        // backup file names carry the account name after the '@'
        String emailAddressName = name.split("@")[1];
        // For example, "backup@name" yields "name", and a fixed mail domain is appended to form
        // the account.
        DriveBackup driveBackup = new DriveBackup(context, emailAddressName+"@gmail.com");
        return driveBackup.uploadFile(file);
    }

}
