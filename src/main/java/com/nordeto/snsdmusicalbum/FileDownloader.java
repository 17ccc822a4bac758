/*
 * Downloads one URL to one file per intent on the IntentService worker thread, streaming in 16 KiB
 * chunks. onStartCommand records cancels in cancelTimes on the main thread, because queued intents
 * wait behind the download that is running. The worker checks that map before connecting, after
 * each read and once the streams close. Each outcome is a local broadcast whose action ends in the
 * state name; its extras copy the request's, plus an error message or byte counts where they
 * apply.
 */
package com.nordeto.snsdmusicalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one intent at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts that carry back the request's
 * extras. A download that fails or is cancelled leaves no file. A CANCEL intent stops the
 * download of its FROM_URI that was requested before it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.nordeto.snsdmusicalbum.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.nordeto.snsdmusicalbum.FileDownloader.broadcast.";
    private static final String EXTRA = "com.nordeto.snsdmusicalbum.extra.";

    // The time of the latest cancel request for each URL.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here, on the main thread, so that it reaches a download under way.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // A cancel without TIMESTAMP takes the current time, so it stops every request for
                // the URL stamped up to now.
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand, so their turn in the queue does
        // nothing.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(path);
        HttpURLConnection connection = null;
        try {
            // This check comes first, so a download cancelled while it was queued never connects
            // or touches the target.
            if (isCancelled(intent, url)) {
                report(intent, "CANCELLED", null, null);
                return;
            }
            // Without OVERWRITE, an existing file is left alone and reported as ERROR, before any
            // connection is opened.
            if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                report(intent, "ERROR", EXTRA + "ERROR_MESSAGE", getString(R.string.download_error, path + " exists"));
                return;
            }
            report(intent, "DOWNLOADING", null, null);
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Both timeouts are in milliseconds: 15 s to connect and 30 s between reads. Either
            // one expiring throws an IOException, which is handled below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // Only 200 is accepted. Any other code becomes an ERROR that names the code, and no
            // file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                report(intent, "ERROR", EXTRA + "ERROR_MESSAGE", getString(R.string.download_error_http, code));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without its parameters and in lower case, so text/html;
            // charset=UTF-8 matches a list entry of text/html. List entries match only if they are
            // lower case.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                report(intent, "ERROR", EXTRA + "ERROR_MESSAGE", getString(R.string.download_error_type, type));
                return;
            }
            // The length is -1 when the server gives none, which selects the 64 KiB steps below.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at -1 makes the first chunk always send a report.
            long reported = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // On a cancel, the chunk just read is dropped and the loop stops. The streams
                    // then close and the file is deleted below.
                    if (isCancelled(intent, url)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // One report for each percent, or for each 64 KiB when the size is unknown.
                    long step = total > 0 ? done * 100 / total : done >> 16;
                    // For a 1,000,000-byte file, 250,000 bytes done gives step 25. Without a
                    // length, 200,000 bytes gives step 3, since 200000 >> 16 is 3.
                    if (step != reported) {
                        reported = step;
                        Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // This runs after the streams close, whether the loop ended by a cancel or at end of
            // stream. Either way, a cancel recorded by now deletes the file.
            if (isCancelled(intent, url)) {
                target.delete();
                report(intent, "CANCELLED", null, null);
            } else {
                report(intent, "DOWNLOADED", null, null);
            }
        } catch (IOException e) {
            // Any I/O failure, a malformed URL or a timeout included, deletes the target and
            // reports the exception text.
            target.delete();
            report(intent, "ERROR", EXTRA + "ERROR_MESSAGE", getString(R.string.download_error, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A cancel counts for the downloads requested before it.
    private boolean isCancelled(Intent request, String url) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    /**
     * Every request extra is copied, so receivers get FROM_URI, TO_PATH and anything else the
     * sender added.
     */
    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    /**
     * The extra is null for plain state reports, and only errors attach ERROR_MESSAGE.
     */
    private void report(Intent request, String name, String extra, String value) {
        Intent intent = broadcast(request, name);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
