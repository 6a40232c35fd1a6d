/*
 * Keeps cache items in a LinkedHashMap in access order, capped at size, and on overflow evicts the
 * least recently used entry and deletes its saved file. Reads go through getItem, which never
 * returns null, and writes go through itemOf, which creates the item on first use. Every access to
 * items holds the map's monitor, while the two listeners are volatile fields read once per call.
 * readFrom and writeTo move the whole map to and from a JSON object holding an items array.
 */
package com.tormeren.camila_cabello_piano_music;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by key (the track's URL), at most {@code size} of them: past that the
 * least recently used one is dropped, and its file deleted if it was saved. The loader, saver and
 * updater services read and write a map to its file as JSON, with {@link #readFrom} and
 * {@link #writeTo}.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onResult(String key, String path, boolean success);
    }

    /**
     * With size 0 each insert evicts itself at once, so EMPTY never keeps an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile DeleteResultListener deleteListener;
    public volatile AudioCacheApi.CacheStatusListener statusListener;

    private final int size;
    // In access order, so the eldest entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This runs inside put, after the new entry is in, so with size 3 the fourth key
            // evicts the one used longest ago; the delete listener then runs on that caller's
            // thread with the map's lock held.
            if (size() <= AudioCacheMap.this.size) {
                return false;
            }
            CacheItem item = eldest.getValue();
            // Only a saved item with a path has a file to delete, and the entry is dropped either
            // way, even when the delete fails.
            if (item.saved && item.path.length() > 0) {
                boolean success = new File(item.path).delete();
                DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onResult(eldest.getKey(), item.path, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteResultListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Where downloaded tracks go. The map is built before its service has a context; on Android,
     * java.io.tmpdir is the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A new file path in {@link #getDirectory()} for a download of the key, named after it.
     */
    public String createTempPath(String key) {
        // Keeps the last path segment and turns every character other than a letter, digit, dot,
        // underscore or dash into an underscore, so a key ending in /my song.mp3 gives
        // my_song.mp3. The millisecond prefix keeps two downloads of one key apart.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), System.currentTimeMillis() + "_" + name).getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key yields a fresh CacheItem that is not in the map, so changes made to it are
     * lost and only the setters change stored items. A hit counts as a use and moves the key to
     * the newest end.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public boolean isSaved(String key) {
        return getItem(key).saved;
    }

    public synchronized void setPath(String key, String path) {
        itemOf(key).path = path;
    }

    public synchronized void setFlag(String key, boolean saved) {
        itemOf(key).saved = saved;
    }

    public synchronized void setSize(String key, int sizeKb) {
        itemOf(key).sizeKb = sizeKb;
    }

    public void setState(String key, CacheItem.CacheItemState state) {
        CacheItem.CacheItemState previous;
        synchronized (this) {
            CacheItem item = itemOf(key);
            previous = item.state;
            item.state = state;
        }
        // The listener is read once and called after the lock is released, so it runs without
        // blocking other threads that use the map.
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, previous);
        }
    }

    public void setSizeAndState(String key, int sizeKb, CacheItem.CacheItemState state) {
        setSize(key, sizeKb);
        setState(key, state);
    }

    /**
     * Adds the other map's items that this one doesn't hold.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies the other map's entries under its lock, then inserts them under this map's lock,
        // never holding both locks at once, so merges in both directions can't deadlock. The
        // CacheItem objects are shared rather than copied, and each put can evict this map's
        // eldest item.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Adds the file's items that this map doesn't hold.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if it can't be read or holds no cache
     */
    public void readFrom(File file) throws IOException {
        // The file is parsed into a separate map first, so a file that fails halfway adds nothing,
        // and the merge keeps this map's own entries for keys it already holds.
        AudioCacheMap read = new AudioCacheMap(size, null);
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                text.write(buffer, 0, count);
            }
            JSONArray array = new JSONObject(text.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = read.itemOf(json.getString("key"));
                item.path = json.getString("path");
                // valueOf throws IllegalArgumentException for an unknown state name, and the catch
                // below turns that, like a JSON error, into an IOException.
                item.state = CacheItem.CacheItemState.valueOf(json.getString("state"));
                item.saved = json.getBoolean("saved");
                item.sizeKb = json.getInt("sizeKb");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(file + " holds no audio cache", e);
        }
        mergeFrom(read);
    }

    public void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The lock is held only while the snapshot is built, not during the file write.
            // Entries go out eldest first, so reading them back in order restores the order of
            // use.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                            .put("state", item.state.name()).put("saved", item.saved).put("sizeKb", item.sizeKb));
                }
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // Called with the lock held.
    private CacheItem itemOf(String key) {
        // Inserting a new key can evict the eldest item, and looking up an existing key moves it
        // to the newest end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
