/*
 * Writes the map registered for a cache file to that file on the IntentService worker thread and
 * reports SAVED or ERROR by local broadcast, with the file name attached. It runs as a foreground
 * service, and foregroundNotification is shared with AudioCacheUpdater, so both post under the
 * same notification id.
 */
package com.tormeren.camila_cabello_piano_music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file and broadcasts SAVED or ERROR with
 * FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.tormeren.camila_cabello_piano_music.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground services, on the channel that AudioCacheService
     * makes.
     */
    static Notification foregroundNotification(Context context) {
        // The notification is marked ongoing so it can't be swiped away while a service holds the
        // foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        // startForeground runs on the main thread for every start, before super queues the intent
        // for the worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fn = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(fn);
            // With no map registered, the file is left untouched and the result is ERROR.
            if (cache == null) {
                throw new IOException("No cache is registered as " + fn);
            }
            cache.writeTo(getFileStreamPath(fn));
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, fn);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
