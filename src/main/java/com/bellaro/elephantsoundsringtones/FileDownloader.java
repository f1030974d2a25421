/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every broadcast
 * carries the request's extras plus the source URI. onHandleIntent reads the request, and
 * downloadFile holds a Wi-Fi lock while Downloader.download writes the file. A DownloadListener
 * relays progress and returns the cancel flag. Cancel requests are handled on the main thread in
 * onStartCommand, which talks to the worker through the volatile fields cancelled, fromUri and
 * timestamp.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Replaced for each download in downloadFile; the cancel paths set its flag so the running
     * transfer sees it at its next progress callback.
     */
    DownloadListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * The main thread writes this flag in onStartCommand and onDestroy, and the worker reads it
     * after the download returns.
     */
    private volatile boolean cancelled;
    /**
     * Source URI of the request the worker is handling, compared against incoming cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks both flags, so a running transfer stops at its next callback and is then reported
        // as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is handled in onStartCommand; its queued copy is ignored here.
        if ("com.bellaro.elephantsoundsringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.bellaro.elephantsoundsringtones.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.bellaro.elephantsoundsringtones.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.bellaro.elephantsoundsringtones.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.bellaro.elephantsoundsringtones.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.bellaro.elephantsoundsringtones.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.bellaro.elephantsoundsringtones.extra.OVERWRITE", true);

        // Without a source or destination nothing is downloaded, and only an ERROR broadcast is
        // sent.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag wins: a transfer that finished is still reported CANCELLED if the flag
        // was set. A null result without cancellation means downloadFile has already sent ERROR.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (result != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The request extras are copied first, so the FROM_URI and TO_PATH written after
                // them take precedence; TO_PATH becomes the resolved absolute file path.
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.bellaro.elephantsoundsringtones.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.bellaro.elephantsoundsringtones.extra.TO_PATH", result.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle a cancel request
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.bellaro.elephantsoundsringtones.FileDownloader.action.CANCEL")) {
                // cancel the download if the fromUri matches our fromUri
                String fromUri = intent.getStringExtra("com.bellaro.elephantsoundsringtones.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.bellaro.elephantsoundsringtones.extra.TIMESTAMP", 0);
                boolean clearToCancel = true;
                // For example, a cancel stamped 100 against a running download stamped 200 is too
                // old and is refused. If either stamp is 0, the check is skipped.
                if (timestamp != 0 && this.timestamp != 0) {
                    // a cancel request older than the current download must not cancel it
                    if (timestamp < this.timestamp) {
                        clearToCancel = false;
                    }
                }
                // && binds tighter than ||, so a null URI cancels unconditionally and skips the
                // age check. Otherwise the URI must be non-empty, equal the running one, and pass
                // the age check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri)) && clearToCancel) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the running download's URI rather than the one in the request; it is
                    // null if no download has started yet.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUrl, String toPath, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUrl == null || toPath == null) return null;
        File f = new File(toPath);
        if (f.isDirectory()) {
            // A directory target gets a name guessed from the source URL. A null guess throws, and
            // nothing here catches it.
            String guess = URLUtil.guessFileName(fromUrl, null, null);
            if (guess == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            f = new File(f, guess);
        }
        // With overwrite off, an existing file is returned with no transfer and no DOWNLOADING
        // broadcast, so the caller reports DOWNLOADED at once.
        if (!overwrite && f.exists()) {
            return f;
        }
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is not reference-counted, so one release frees it. If acquiring it throws, the
        // error is logged and the download goes ahead without the lock.
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String absolutePath = f.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.bellaro.elephantsoundsringtones.extra.FROM_URI", fromUrl);
            broadcast.putExtra("com.bellaro.elephantsoundsringtones.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(broadcast);
            // Each download gets a fresh listener that holds a copy of the request intent.
            progressListener = new DownloadListener(fromUrl, new Intent(intent));
            Downloader.download(fromUrl, f, accept, unacceptableMimeTypes, progressListener);
            // f is returned even when the listener stopped the transfer; onHandleIntent decides
            // from the cancelled flag.
            return f;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUrl, e.getMessage(), intent);
        } finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }

    /**
     * Callback from Downloader that broadcasts PROGRESS with the request extras and hands back the
     * cancel flag set by the service.
     */
    final class DownloadListener implements Downloader.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        DownloadListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but never below 2 MiB. For example, 100,000,000
            // bytes gives 5,000,000. Before setTotalBytes is called the total is 0, which gives
            // 2,097,152.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the true return value
            // passes the cancellation to Downloader.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.bellaro.elephantsoundsringtones.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.bellaro.elephantsoundsringtones.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.bellaro.elephantsoundsringtones.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until Downloader reports a size; it sets the buffer size and the TOTAL_BYTES
            // extra.
            this.totalBytes = totalBytes;
        }
    }

    /**
     * The request extras go in first, and FROM_URI then replaces any value they carried.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.bellaro.elephantsoundsringtones.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bellaro.elephantsoundsringtones.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.bellaro.elephantsoundsringtones.extra.FROM_URI", fromUri);
        // e.getMessage() may be null, so receivers can get an ERROR with no message.
        broadcast.putExtra("com.bellaro.elephantsoundsringtones.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }
}
