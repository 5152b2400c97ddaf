/*
 * Downloads a Play Store APK through the system DownloadManager and gives the caller either an
 * input stream over the finished file or an error. downloadPlayStore registers this object for
 * download-complete broadcasts and picks the APK URI from the signing key of the installed Play
 * Store. It then arms a timeout and enqueues a hidden download. Broadcasts and the timeout are
 * both posted to the background handler, where they end in success or fail. Those two share the
 * downloadFinished flag, so the listener hears at most one outcome, and each cleans up before
 * calling the listener.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates downloading the Google Play Store.
 */
class PlayStoreDownloader extends BroadcastReceiver {
    interface DownloadCompleteListener {
        void onComplete(InputStream apkInputStream);
        void onFailure(WorkingEnvironmentCallback.Error error);
    }

    static final Uri PLAY_STORE_PROD_URI =
        Uri.parse("https://storage.googleapis.com/dpcsupport/play-store.apk");

    static final Uri PLAY_STORE_DEBUG_URI =
        Uri.parse("https://storage.googleapis.com/dpcsupport/play-store-debug.apk");

    private static final IntentFilter DOWNLOAD_COMPLETE_INTENT_FILTER =
        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

    /**
     * Ten hours, or 36,000,000 ms, counted from just before the download is enqueued.
     */
    static final long PLAY_STORE_DOWNLOAD_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(10, TimeUnit.HOURS);

    private final Context context;
    private final DownloadManager downloadManager;
    private final PackageManager packageManager;
    private final Handler backgroundHandler;

    /**
     * Null before enqueue and again after cleanup, so broadcasts for other downloads or stale ids
     * never match it.
     */
    private Long downloadId;
    private DownloadCompleteListener listener;
    /**
     * Set by whichever of success or fail runs first; any later call returns without touching the
     * listener.
     */
    private boolean downloadFinished;

    PlayStoreDownloader(Context context, Handler backgroundHandler) {
        this.context = context;
        this.backgroundHandler = backgroundHandler;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        packageManager = context.getPackageManager();
    }

    private void activateTimeout() {
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This may run after the download has already completed; the downloadFinished
                // flag makes fail() a no-op in that case.
                fail(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_TIMEOUT);
            }
        }, PLAY_STORE_DOWNLOAD_TIMEOUT_MS);
    }

    /**
     * Runs only after downloadPlayStore has registered the receiver, since unregistering a
     * receiver that is not registered throws.
     */
    private void cleanup() {
        context.unregisterReceiver(this);
        if (downloadId != null) {
            downloadManager.remove(downloadId);
            downloadId = null;
        }
    }

    private void fail(WorkingEnvironmentCallback.Error error) {
        if (downloadFinished) {
            // guard against completing the download more than once.
            return;
        }
        downloadFinished = true;
        cleanup();
        listener.onFailure(error);
    }

    /**
     * Returns null after it has already called fail, when the package is missing or no signature
     * matches, so the caller only has to stop.
     */
    private Uri getPlayStoreDownloadUri() {
        PackageInfo playStorePackageInfo;
        try {
            playStorePackageInfo = packageManager.getPackageInfo(
                "com.android.vending", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play Store was not installed", e);
            fail(WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_FOUND);
            return null;
        }

        // The first signature equal to either known key decides, and for each signature the
        // release key is tried before the debug key.
        for (Signature signature : playStorePackageInfo.signatures) {
            if (signature.equals(Constants.PLAY_STORE_RELEASE_KEY)) {
                return PLAY_STORE_PROD_URI;
            } else if (signature.equals(Constants.PLAY_STORE_DEBUG_KEY)) {
                return PLAY_STORE_DEBUG_URI;
            }
        }

        Log.e("dpcsupport", "No matching Play Store signature found.");
        fail(WorkingEnvironmentCallback.Error.PLAY_STORE_SIGNATURE_MISMATCH);
        return null;
    }

    /**
     * Runs on the background handler for each download-complete broadcast. The id is -1 when the
     * extra is absent, and any id other than the enqueued one is ignored, including every id after
     * cleanup has cleared the field.
     */
    private void processCompletedDownload(Long downloadId) {
        if (!downloadId.equals(this.downloadId)) {
            return;
        }

        int type;
        int reason;

        Cursor downloadCursor = null;
        try {
            downloadCursor = downloadManager.query(
                new DownloadManager.Query().setFilterById(this.downloadId));
            // The query is filtered to one id, so the first row holds that download's status and
            // reason.
            downloadCursor.moveToFirst();
            type = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            reason = downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        } finally {
            if (downloadCursor != null) {
                downloadCursor.close();
            }
        }

        if (type != DownloadManager.STATUS_SUCCESSFUL) {
            Log.e(
                "dpcsupport",
                new StringBuilder(40).append("Download failed with reason ").append(reason)
                    .append(".").toString());
            fail(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_FAILED);
            return;
        }

        ParcelFileDescriptor descriptor;
        try {
            descriptor = downloadManager.openDownloadedFile(this.downloadId);
        } catch (IOException e) {
            Log.e("dpcsupport", "Failed to open play store apk", e);
            fail(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_FAILED);
            return;
        }
        success(new FileInputStream(descriptor.getFileDescriptor()));
    }

    private void success(InputStream apkInputStream) {
        if (downloadFinished) {
            // guard against completing the download more than once.
            return;
        }
        downloadFinished = true;
        cleanup();
        listener.onComplete(apkInputStream);
    }

    /**
     * Asynchronously starts a download of the play store APK. The listener will receive a callback
     * when the download succeeds or fails. The download includes a 10 hour timeout, after which the
     * download is automatically failed.
     */
    void downloadPlayStore(DownloadCompleteListener downloadCompleteListener) {
        this.listener = downloadCompleteListener;
        // Registered before the URI lookup because the lookup may call fail, and fail unregisters
        // the receiver through cleanup.
        context.registerReceiver(this, DOWNLOAD_COMPLETE_INTENT_FILTER);
        Uri playStoreDownloadUri = getPlayStoreDownloadUri();
        if (playStoreDownloadUri == null) {
            return;
        }

        // Armed only when a URI was found, so a failed lookup leaves no timeout pending.
        activateTimeout();

        DownloadManager.Request request = new DownloadManager.Request(playStoreDownloadUri)
            .setVisibleInDownloadsUi(false)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        this.downloadId = downloadManager.enqueue(request);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // The work moves to the background handler, the same one the timeout uses, so the two run
        // one after the other on its looper and never at once.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                processCompletedDownload(
                    intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        });
    }
}
