/*
 * Holds a playlist's details and tracks, plus two helpers that produce one. PlaylistLoader reads
 * or writes the whole playlist as one UTF-8 JSON object in a private app file, together with a
 * save timestamp. PlaylistExpander assembles one from four parallel string arrays. Both keep their
 * progress in a volatile LoaderState so another thread can cancel them. Both move PENDING to
 * RUNNING to DONE only from the expected state, so a CANCELLED set in the meantime survives.
 */
package com.tormeren.camila_cabello_piano_music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks. {@link PlaylistLoader} reads and writes it as JSON in the
 * app's private files; {@link PlaylistExpander} builds it from the track arrays in resources.
 */
public class Playlist {
    public final String id;
    public final String title;
    /**
     * These optional details are null when not set or when absent from a loaded file.
     */
    public String description;
    public String category;
    public String author;
    public String image;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist file ({@code new PlaylistLoader()}, load, then getPlaylist and timestamp)
     * or saves one ({@code new PlaylistLoader(playlist)}, save). Setting {@code state} to
     * CANCELLED from another thread stops a running load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the next check in
         * load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // When the loaded file was saved, in wall-clock milliseconds.
        public long timestamp;
        /**
         * The playlist to save, or the loaded one; null until a load finishes.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file can't be read or is no playlist
         */
        public void load(Context context, String filename) throws IOException {
            start();
            // A missing file throws FileNotFoundException, which the IOException catch marks
            // FAILED and rethrows.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // A cancel returns without an exception and leaves playlist unset, so callers
                    // must check isCancelled rather than treat a normal return as a loaded
                    // playlist.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.write(buffer, 0, count);
                }
                // Bytes are decoded only after all are read, so a UTF-8 character split across two
                // buffers still decodes whole.
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                // id, tracks, each track's location and timestamp are required and throw
                // JSONException when missing; the other fields fall back to null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.image = json.optString("image", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.getString("location"),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("trackType", null)));
                }
                // playlist is assigned only after every field has parsed, so a failed load leaves
                // it as it was.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // finish leaves CANCELLED in place if a cancel came during parsing, even though
                // playlist is already set.
                finish();
            } catch (JSONException e) {
                // FAILED replaces any state, including CANCELLED.
                state = LoaderState.FAILED;
                throw new IOException(filename + " holds no playlist", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Requires a loader built with a playlist; otherwise playlist is null here.
            start();
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // JSONObject.put with a null value stores no key, so null fields are written
                    // as absent and read back as null through optString's fallback.
                    tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // The timestamp is stored in the file, so a later load reports the save time, not
                // the load time.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("image", playlist.image).put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Returns whatever playlist holds: the given one, the last loaded one, or null.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        // A cancel that came before the start is kept.
        private void start() {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and title from parallel arrays of track files, titles,
     * descriptions and types.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String description;
        public String category;
        public String author;
        public String image;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Becomes false once expand gets arrays that don't line up; build then returns null.
         */
        private boolean fits = true;
        /**
         * Reuses PlaylistLoader's states, but FAILED is never set here.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // Same rule as PlaylistLoader.start: a cancel made before expand is kept.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // One track per entry, so the four arrays must be of one length.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                // No tracks are added for mismatched arrays, for example 3 files with 2 titles.
                fits = false;
                return this;
            }
            // Cancellation is checked per track, so a cancel stops adding; build then returns null
            // and ignores the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            // Returns itself so the call can go straight on to build; a second expand appends to
            // the same tracks.
            return this;
        }

        /**
         * @return the playlist, or null if the arrays didn't fit together or it was cancelled
         */
        public Playlist build() {
            if (!fits || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.image = image;
            // Copies the list's entries, so later expand calls don't change a playlist already
            // built.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
