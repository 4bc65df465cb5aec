/*
 * Downloads one URL to a local file for each queued intent on the IntentService worker thread, and
 * reports each stage as a local broadcast: DOWNLOADING, then PROGRESS while bytes arrive, then
 * DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the request extras and calls downloadFile,
 * which resolves the target path, holds a Wi-Fi lock and hands the transfer to
 * DownloadUtils.download with a DownloadProgressListener. Cancel requests are read in
 * onStartCommand on the main thread, which sets the shared volatile cancelled flags on the service
 * and on the current listener; onProgress returns that flag to DownloadUtils. Broadcasts carry the
 * request intent's extras so receivers can match them to their request.
 */
package com.bravenix.campursari.mp3.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate, so it is null until the service has been created.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written from the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * downloadUri and timestamp describe the request now in progress, so that onStartCommand can
     * match a cancel request against it.
     */
    private volatile String downloadUri;
    private volatile long timestamp;

    /**
     * A new listener is made for each download; cancelling marks whichever one is current.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null if from or to is null, or after an IOException that has already been broadcast
     * as ERROR. When to is a directory, the file name is guessed from the URL: from ".../song.mp3"
     * with to "/sdcard/Music" gives "/sdcard/Music/song.mp3".
     */
    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File downloadedFile = null;
        if (from == null || to == null) {
            return downloadedFile;
        }
        File toFile = new File(to);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(from, null, null);
            if (filename == null) {
                // This unchecked exception is not caught here or in onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // An existing file is returned without downloading or broadcasting DOWNLOADING, and the
        // caller still reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Keep Wi-Fi awake while the download runs.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
        try {
            if (wl != null) {
                // Without reference counting, the single release in finally undoes the acquire.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String toPath = toFile.getAbsolutePath();
            Intent downloadingIntent;
            downloadingIntent = new Intent();
            downloadingIntent.setAction("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                downloadingIntent.putExtras(originalIntent.getExtras());
            }
            downloadingIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", from);
            downloadingIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH", toPath);
            // Sent before any bytes are fetched, with the resolved absolute path rather than the
            // requested one.
            broadcastManager.sendBroadcast(downloadingIntent);

            // The listener gets a copy of the request intent, so later changes to originalIntent
            // do not affect its progress extras.
            progressListener = new DownloadProgressListener(from, new Intent(originalIntent));
            DownloadUtils.download(from, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            downloadedFile = toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // downloadedFile stays null, which tells onHandleIntent not to send DOWNLOADED.
            broadcastError(from, e.getMessage(), originalIntent);
        } finally {
            // Runs on success and on any exception thrown inside the try, so the lock is never
            // left held.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

        return downloadedFile;
    }

    private void broadcastCancelled(String from, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other broadcasts, this one also checks for null extras before copying them.
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", from);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String from, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", from);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent originalIntent) {
        // Cancel requests take effect in onStartCommand; when the queued copy reaches the worker
        // thread it is simply dropped.
        if ("com.bravenix.campursari.mp3.populer.FileDownloader.action.CANCEL".equals(originalIntent.getAction())) {
            return;
        }
        downloadUri = originalIntent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI");
        // 0 means no timestamp, and onStartCommand then treats any cancel for this URI as
        // matching.
        timestamp = originalIntent.getLongExtra("com.bravenix.campursari.mp3.populer.extra.TIMESTAMP", 0);
        String toUri = originalIntent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH");
        String acceptHeader = originalIntent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = originalIntent.getStringArrayListExtra("com.bravenix.campursari.mp3.populer.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = originalIntent.getBooleanExtra("com.bravenix.campursari.mp3.populer.extra.OVERWRITE", true);

        if (downloadUri == null || toUri == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), originalIntent);
        } else {
            File file = downloadFile(downloadUri, toUri, acceptHeader, unacceptableMimeTypes, overwrite, originalIntent);
            // Checked before the result, so a cancel that arrives after the bytes finish still
            // reports CANCELLED instead of DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(downloadUri, originalIntent);
            } else if (file != null) {
                String from = downloadUri;
                String toPath = file.getAbsolutePath();

                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    downloadedIntent.putExtras(originalIntent.getExtras());
                }
                downloadedIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", from);
                downloadedIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.bravenix.campursari.mp3.populer.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI");
                long ts = intent.getLongExtra("com.bravenix.campursari.mp3.populer.extra.TIMESTAMP", 0);
                // A cancel older than the current request is ignored. With a current timestamp of
                // 1000, a cancel with ts 900 does nothing, while ts 1000 or ts 0 cancels.
                boolean stopService = ts == 0 || this.timestamp == 0 || ts >= this.timestamp;
                // A null URI cancels whatever is running; an empty URI never matches.
                if (uri == null || (uri.length() > 0 && uri.equals(this.downloadUri) && stopService)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.downloadUri, intent);
                    stopSelf();
                }
            }
        }
        // The intent is still queued, including CANCEL, which onHandleIntent then discards.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called by DownloadUtils while it transfers data; it turns progress callbacks into PROGRESS
     * broadcasts and reports cancellation back.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        volatile boolean cancelled;

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Either 5% of the total or 2 MiB, whichever is larger. For example, 100 MiB gives 5
            // MiB, while 10 MiB gives 2 MiB, and so does a total that is still 0.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no progress is broadcast, and returning true tells DownloadUtils
            // that a cancel was flagged.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.bravenix.campursari.mp3.populer.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }
    }
}
