/*
 * Holds one cache entry's mutable fields, which start as READY with an empty path, unsaved and
 * size 0, and AudioCacheMap guards them under its own lock and stores them as JSON.
 */
package com.tormeren.camila_cabello_piano_music;

/**
 * One track in the audio cache: where its file is, what is happening to it, whether the file is
 * saved, and its size.
 */
public class CacheItem {

    public enum CacheItemState {
        // An item at rest.
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public CacheItemState state = CacheItemState.READY;
    public boolean saved;
    public int sizeKb;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
