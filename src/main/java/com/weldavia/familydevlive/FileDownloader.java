/*
 * Splits its work across two threads. onStartCommand runs on the main thread and records a cancel
 * in the shared set at once, while every intent, cancels included, is queued for onHandleIntent on
 * the single worker. A running download polls that set between blocks. When the queued cancel
 * itself comes up, it removes the URI again, so a download of that URI queued after the cancel
 * starts fresh.
 */
package com.weldavia.familydevlive;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request at a time on a worker thread,
 * sending ACCEPT_HEADER and refusing an answer whose type is in UNACCEPTABLE_MIME_TYPES. It
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each with the request's
 * extras. ACTION_CANCEL for a URI acts at once, stopping that download before its next block.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.weldavia.familydevlive.FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR. The cache test sends the DOWNLOADED action as a literal string, so the two must
     * agree.
     */
    static final String BROADCAST_PREFIX = "com.weldavia.familydevlive.FileDownloader.broadcast.";
    static final String EXTRA_ACCEPT_HEADER = "com.weldavia.familydevlive.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.weldavia.familydevlive.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.weldavia.familydevlive.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_PROGRESS_BYTES = "com.weldavia.familydevlive.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.weldavia.familydevlive.extra.TOTAL_BYTES";

    /** URIs whose cancel came in; a cancel is forgotten once its own intent is handled. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, which is how a cancel reaches a download already
        // running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        send(result(BROADCAST_PREFIX + "DOWNLOADING", intent));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Integer division accepts any 2xx status: 206 / 100 is 2 and passes, while 304 /
                // 100 is 3 and throws.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException(fromUri + ": HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                // Keeps only the media type, so "text/html; charset=utf-8" becomes "text/html". A
                // missing header becomes "" and is refused only if the list holds "".
                type = type == null ? "" : type.split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(type)) {
                    throw new IOException(fromUri + ": unacceptable type " + type);
                }
                // This is -1 when the server sends no length, and TOTAL_BYTES carries it
                // unchanged.
                long total = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked after a block is read but before it is written, so the block in
                        // hand when the cancel is seen is dropped; the partial file is deleted
                        // below.
                        if (cancelled.contains(fromUri)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Sends one PROGRESS per block of at most 8192 bytes, so a 20000-byte body
                        // sends at least three, the last with 20000 done.
                        send(result(BROADCAST_PREFIX + "PROGRESS", intent).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Checked again after the copy, so a cancel that lands after the last block still
            // deletes the finished file and sends CANCELLED instead of DOWNLOADED.
            if (cancelled.contains(fromUri)) {
                file.delete();
                send(result(BROADCAST_PREFIX + "CANCELLED", intent));
            } else {
                send(result(BROADCAST_PREFIX + "DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Any IOException, whether from the URL, the status, the type check or the copy,
            // deletes what was written and sends ERROR. String.valueOf turns a null message into
            // "null".
            file.delete();
            send(result(BROADCAST_PREFIX + "ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        }
    }

    /** A broadcast of a request's result, carrying the request's extras. */
    static Intent result(String action, Intent request) {
        Intent broadcast = new Intent(action);
        // An IntentFilter matches only if it lists every category of the intent, so receivers of
        // these broadcasts must register with CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so each broadcast carries the source URI, the
        // target path and the cache file name it was sent with.
        return broadcast.putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
