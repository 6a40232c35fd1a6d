/*
 * Streams each requested URL to its file on the IntentService worker thread, one request at a
 * time, and broadcasts progress and the outcome locally. A cancel is seen at once in
 * onStartCommand on the main thread, which adds its URI to the shared set. The worker checks that
 * set before a download starts and after each read. The cancel intent's own later turn in the
 * queue clears the URI again.
 */
package com.tormeren.camila_cabello_piano_music;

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
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Each broadcast hands back the request's extras (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). The action CANCEL stops the download of
 * FROM_URI, queued or running, and removes its partial file.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.tormeren.camila_cabello_piano_music.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.tormeren.camila_cabello_piano_music.extra.";
    /**
     * Progress broadcasts come at most once per this many milliseconds: a 1 MB body read in 8 KB
     * chunks over 2 seconds yields about 8 progress broadcasts rather than 128.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    // Keys whose downloads are to stop: added on the main thread, read by the worker.
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, as the worker reaches the cancel only after the download it stops.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            cancelled.remove(fromUri);
            return;
        }
        // A cancel taken in onStartCommand while this request still waited in the queue ends it
        // here, before any connection opens.
        if (cancelled.contains(fromUri)) {
            broadcaster.sendBroadcast(result("CANCELLED", intent));
            return;
        }
        broadcaster.sendBroadcast(result("DOWNLOADING", intent));
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, such as 404, becomes an IOException and so an ERROR
            // broadcast carrying its message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, so text/html; charset=utf-8 matches a listed
            // text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(fromUri + " is " + type);
            }
            // This is -1 when the response gives no length, and it is passed on unchanged in
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            long lastReport = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Each chunk is read before the cancel check, so a cancel found here drops that
                // chunk unwritten; the loop also ends at end of stream, where read returns -1.
                while ((count = in.read(buffer)) > 0 && !cancelled.contains(fromUri)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLISECS) {
                        lastReport = System.currentTimeMillis();
                        broadcaster.sendBroadcast(progress(intent, progress, total));
                    }
                }
            }
            // The loop ends the same way on a cancel and on a finished body, so the set tells them
            // apart; a cancelled file is incomplete and is removed.
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcaster.sendBroadcast(result("CANCELLED", intent));
                return;
            }
            // A final progress broadcast gives the full count, which the throttle may have
            // skipped.
            broadcaster.sendBroadcast(progress(intent, progress, total));
            broadcaster.sendBroadcast(result("DOWNLOADED", intent));
        } catch (IOException e) {
            // The error can come after the file was opened, so a partial file is removed too.
            file.delete();
            broadcaster.sendBroadcast(result("ERROR", intent)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent progress(Intent request, long progress, long total) {
        return result("PROGRESS", request).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
    }

    /**
     * The action is PREFIX plus broadcast. plus the name. The default category means a receiver's
     * filter must list CATEGORY_DEFAULT to match, and putExtras copies every request extra.
     */
    private static Intent result(String broadcast, Intent request) {
        Intent result = new Intent(PREFIX + "broadcast." + broadcast);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result.putExtras(request);
    }
}
