/*
 * Records a finished download in a cache file that may not be the current one. It takes the map
 * registered for AUDIO_CACHE_FILENAME, or builds one from that file, stores KEY's path, saved flag
 * and DOWNLOADED state, and writes the file back. The broadcast copies every extra of the request,
 * so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT return with it.
 */
package com.tormeren.camila_cabello_piano_music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Finishes a download for a cache file that is no longer current: marks KEY downloaded and saved
 * at PATH in the map of AUDIO_CACHE_FILENAME (registered, or read from its file) and saves that
 * file. Broadcasts SAVED or ERROR, handing back the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.tormeren.camila_cabello_piano_music.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.tormeren.camila_cabello_piano_music.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fn = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fn);
            AudioCacheMap cache = AudioCacheService.findCache(fn);
            if (cache == null) {
                // A map built here is never registered and lives only for this write; when the
                // file doesn't exist, the write starts from an empty map.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            // The path and flag go in before the state, so a status listener on a registered map
            // sees the item already saved when it is told of the change.
            cache.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            cache.setFlag(key, true);
            cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            cache.writeTo(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done.putExtras(intent));
    }
}
