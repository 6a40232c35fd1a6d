/*
 * Splits into lookups, of the cache directory and of an item's saved flag, path and file name, and
 * setters of an item's state, flag and size, while CacheStatusListener hears of each state change
 * with the key and the state it left.
 */
package com.tormeren.camila_cabello_piano_music;

/**
 * Queries and item changes of the audio cache, as its service answers them. Items are keyed by
 * the track's URL.
 */
public interface AudioCacheApi {

    String getCacheDirectory();

    boolean isItemSaved(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    void setItemState(String fromUri, CacheItem.CacheItemState state);

    void setItemFlag(String fromUri, boolean flag);

    void setItemSize(String fromUri, int sizeKb);

    interface CacheStatusListener {
        /**
         * @param key        the item's key
         * @param prevStatus the item's state before the change
         */
        void onStatusChanged(String key, CacheItem.CacheItemState prevStatus);
    }
}
