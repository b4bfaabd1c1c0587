/*
 * Sets the owner's dialog progress to the downloader's fraction scaled to percent and truncated,
 * so 0.429 becomes 42.
 */
package app.drive;

class ProgressPercentUpdater implements Runnable {
    final DownloadStatusUpdater updater;

    ProgressPercentUpdater(DownloadStatusUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        updater.listener.owner.progressDialog.setProgress((int) (100 * updater.progress.getProgress()));
    }
}
