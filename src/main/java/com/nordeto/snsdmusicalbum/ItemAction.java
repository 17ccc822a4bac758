/*
 * Runs one track download from request to result. start registers a local receiver for the audio
 * cache's DOWNLOADED, ALREADY_IN_CACHE, ERROR and STATUS_CHANGE broadcasts, then asks the cache to
 * download the URL. The receiver ignores broadcasts about other URLs and ends on success, on error
 * or on a CANCELLED status. finish unregisters the receiver and then tells the listener.
 */
package com.nordeto.snsdmusicalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads a track into the bound audio cache and follows the cache's broadcasts for its URL
 * until the download ends. A failure is told with code -1 and a cancellation with code -3, each
 * with its text; the result is told once, at the end.
 */
final class ItemAction {

    interface ItemActionListener {
        void onResult(ActionResult result);

        void onMessage(String text, int code);
    }

    private static final String BROADCAST = "com.nordeto.snsdmusicalbum.AudioCache.broadcast.";
    private static final String EXTRA = "com.nordeto.snsdmusicalbum.extra.";

    private final Context context;
    private final AudioCacheApi cache;
    private final String url;
    private final ItemActionListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Success broadcasts name the URL in FROM_URI, while error and status broadcasts name
            // it in FILE.
            if ((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
                if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    finish(ActionResult.SUCCESS);
                }
            } else if ((BROADCAST + "ERROR").equals(action)) {
                if (url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                    listener.onMessage(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1);
                    finish(ActionResult.FAILED);
                }
            } else if (url.equals(intent.getStringExtra(EXTRA + "FILE"))
                    && CacheItem.DownloadStatus.CANCELLED.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                listener.onMessage(context.getString(R.string.download_cancelled), -3);
                finish(ActionResult.CANCELLED);
            }
        }
    };

    ItemAction(Context context, AudioCacheApi cache, String url, ItemActionListener listener) {
        this.context = context;
        this.cache = cache;
        this.url = url;
        this.listener = listener;
    }

    void start() {
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before download is called, so a result broadcast sent during
        // or right after the request is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // A false return means the cache did not accept the request, and the action ends at once
        // with code -1.
        if (!cache.download(url)) {
            listener.onMessage(context.getString(R.string.download_unavailable), -1);
            finish(ActionResult.FAILED);
        }
    }

    private void finish(ActionResult result) {
        // Unregistering before telling the listener means no later broadcast can call finish a
        // second time.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        listener.onResult(result);
    }
}
