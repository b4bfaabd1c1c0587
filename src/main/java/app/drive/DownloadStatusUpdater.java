/*
 * Runs on the UI thread for each downloader callback and shows the download state in the owner's
 * progress dialog: a percentage while the download is in progress, and a summary of the file once
 * it is complete.
 */
package app.drive;

import app.cursorlist.StringIds;

import app.share.FileUtils;

import app.util.StringUtils;

import com.google.api.client.googleapis.media.MediaHttpDownloader;

class DownloadStatusUpdater implements Runnable {

    final DownloadListener listener;
    final MediaHttpDownloader progress;


    DownloadStatusUpdater(DownloadListener listener, MediaHttpDownloader progress) {
        this.listener = listener;
        this.progress = progress;
    }


    @Override
    public void run() {
        // Any state other than in-progress or complete, such as not started, leaves the dialog
        // unchanged.
        switch (progress.getDownloadState()) {
            case MEDIA_IN_PROGRESS:

                // The percentage is set by a further posted runnable, which reads the downloader's
                // progress when it runs.
                listener.owner.activity.runOnUiThread(new ProgressPercentUpdater(this));

                break;

            case MEDIA_COMPLETE:

                StringBuilder msgBuilder = new StringBuilder(listener.owner.context.getString(StringIds.downloadCompleted));
                msgBuilder.append(listener.owner.context.getString(StringIds.downloadDetails));

                // The description line is added only when the description differs from
                // DriveBackup.backupName, so a file with that description shows only its modified
                // time and size.
                if (!StringUtils.equalsNullSafe(listener.file.getDescription(), DriveBackup.backupName)) {
                    msgBuilder.append("\n   • ").append(listener.file.getDescription());
                }
                // append modifiedTime & size
                msgBuilder.append("\n   • ").append(listener.owner.formatModifiedTime(listener.file.getModifiedTime(), false))
                        .append("\n   • ").append(FileUtils.formatFileSize(listener.file.getSize(), true));

                listener.owner.progressDialog.setProgress(100);
                listener.owner.progressDialog.setMessage(msgBuilder.toString());

                break;

            default:
                break;
        }
    }
}
