/*
 * A thread that opens the source with MediaMetadataRetriever, copies six metadata fields into a
 * TrackInfo and hands it to the listener. On a failure, onStatus reports a code telling which step
 * threw, and onLoaded(null) follows. cancel suppresses only onLoaded.
 */
package com.tormeren.camila_cabello_piano_music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags off the main thread, from a file path or a URL, and hands them to its
 * listener on its own thread: null after a failure, which onStatus reports first.
 */
public class TrackInfoLoader extends Thread {

    // The source couldn't be opened.
    static final int STATUS_UNREADABLE = -3;
    // Reading the tags failed.
    static final int STATUS_ERROR = -1;

    /**
     * Both methods are called on the loader thread.
     */
    public interface LoadListener {
        void onLoaded(TrackInfo info);

        void onStatus(String message, int code);
    }

    private final String source;
    private final LoadListener listener;
    private volatile boolean cancelled;

    public TrackInfoLoader(String source, LoadListener listener) {
        super("TrackInfoLoader");
        this.source = source;
        this.listener = listener;
    }

    /**
     * Doesn't stop the reading: it only keeps onLoaded from being called, and onStatus may still
     * come.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = new TrackInfo();
        // Stays UNREADABLE if setDataSource throws and becomes ERROR once it has returned. For
        // example, an unopenable source gives -3 and a failed tag read gives -1.
        int failure = STATUS_UNREADABLE;
        try {
            // URLs go through the overload that takes a header map, here empty; anything else is
            // taken as a local path.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            failure = STATUS_ERROR;
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            listener.onStatus(e.toString(), failure);
            info = null;
        }
        // Runs after a failure too, so the retriever is always released before the result goes
        // out.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to read from it.
        }
        if (!cancelled) {
            listener.onLoaded(info);
        }
    }
}
