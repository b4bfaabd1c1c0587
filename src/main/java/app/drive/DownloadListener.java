/*
 * Receives each progress callback from the media downloader for one Drive file and posts a
 * DownloadStatusUpdater to the owner's activity UI thread, where the owner's progress dialog is
 * updated.
 */
package app.drive;

import com.google.api.services.drive.model.File;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;

class DownloadListener implements MediaHttpDownloaderProgressListener {

    final DriveBackup owner;
    final File file;

    DownloadListener(DriveBackup owner, File file) {

        this.owner = owner;
        this.file = file;
    }

    @Override
    public void progressChanged(MediaHttpDownloader progress) {
        owner.activity.runOnUiThread(new DownloadStatusUpdater(this, progress));
    }
}
