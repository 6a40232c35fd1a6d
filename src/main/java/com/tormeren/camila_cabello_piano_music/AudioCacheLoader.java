/*
 * Runs one intent at a time on the IntentService worker thread, merging the named cache file into
 * the map registered for it or reading it into a new map that it then registers. The outcome goes
 * out by local broadcast as PREFIX plus LOADED, FILE_NOT_FOUND or ERROR, and the caller's
 * MERGE_AND_DELETE flag comes back unchanged.
 */
package com.tormeren.camila_cabello_piano_music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into the map registered under that name, or into a new one that
 * it registers, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.tormeren.camila_cabello_piano_music.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fn = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(fn);
            if (cache != null) {
                cache.readFrom(getFileStreamPath(fn));
            } else {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                cache.readFrom(getFileStreamPath(fn));
                // Registration happens only after a successful read, so a missing or unreadable
                // file leaves no map registered under the name.
                AudioCacheService.registerCache(fn, cache);
            }
        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException extends
            // it, which tells a missing file apart from a bad one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, fn);
        done.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
