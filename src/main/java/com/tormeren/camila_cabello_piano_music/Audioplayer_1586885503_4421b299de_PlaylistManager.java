/*
 * Runs playlist jobs on an IntentService's one worker thread: LOAD reads a playlist file and
 * checks its age, EXPAND builds a playlist from the current one plus four string-array resources,
 * and SAVE writes the current playlist to a file. Each job records its progress through setStatus,
 * both in a volatile field and in private shared preferences, so other components can poll
 * getStatus. Results go out as local broadcasts, and a playlist that loads or expands becomes the
 * static current playlist. A CANCEL intent is handled in onStartCommand on the main thread, which
 * flags and cancels the running loader or expander.
 */
package com.tormeren.camila_cabello_piano_music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586885503_4421b299de_PlaylistManager extends IntentService {
    private static final String PREFERENCES_FILE = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_4421b299de.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String LOAD = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_4421b299de.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_4421b299de.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_4421b299de.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_4421b299de.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_4421b299de.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_4421b299de.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_4421b299de.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_4421b299de.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_4421b299de.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.STATUS";
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;  // 1 day in milliseconds
    /**
     * Static, so it outlives any one service instance and is what EXPAND and SAVE read when they
     * have no playlist of their own.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent works on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audioplayer_1586885503_4421b299de_PlaylistManager() {
        super("Audioplayer_1586885503_4421b299de_PlaylistManager");
    }

    /**
     * The returned intent has to be started as a service by the caller. Because it sets the
     * maximum age to 0, loadPlaylist accepts the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audioplayer_1586885503_4421b299de_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // to ensure loading is not skipped, set freshness interval to 0
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus last committed, so it works from any component without a
     * reference to the running service. It returns UNKNOWN when the key is absent. A stored name
     * that is not a LoadStatus constant makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = LoadStatus.valueOf(preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPreferencesName() {
        return PREFERENCES_FILE + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586885503_4421b299de_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * The field feeds broadcastError and the not-loaded broadcast, and the preference feeds
     * getStatus. Callers therefore set the status before they broadcast.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String statusName, LoadStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                // commit writes synchronously, so a getStatus call made after this returns already
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because savePlaylist then reuses this field for
        // the playlist being written.
        if (status != LoadStatus.SAVING && loader != null && (loader.isPending()
                || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Intents arrive here one at a time, in the order they were queued.
        if (LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing the freshness window is DEFAULT_MAX_AGE. createLoadIntent
            // always passes 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // onStartCommand may have cancelled the loader while loadPlaylist was blocked. An
            // expander left cancelled by an earlier EXPAND also lands here.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
            return;
        }
        if (EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Expansion needs an earlier LOAD or EXPAND to have set the current playlist.
            // Otherwise it ends with ERROR_EXPANDING.
            Playlist template = getCurrentPlaylist();
            if (template == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = template.id;
            // An id of 0 is not a valid resource, and getStringArray throws
            // Resources.NotFoundException for it, so all four ids must be supplied.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables saving here. A missing filename passes this test,
            // and savePlaylist then ends with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is stored in a field before the blocking expand call, so a
                    // CANCEL can reach it through onStartCommand.
                    expander = new Playlist.PlaylistExpander(template.id, template.title);
                    String[] filenameTemplates = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // The template's metadata is copied over, so the expanded playlist keeps the
                    // template's description, category, author and image.
                    expander.description = template.description;
                    expander.category = template.category;
                    expander.author = template.author;
                    expander.image = template.image;
                    playlist = expander.expand(filenameTemplates, titles, descriptions, trackTypes)
                            .build();
                }
            }
            // Cancellation can happen during expand, so it is checked again after the call
            // returns.
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (playlist != null) {
                setStatus(LoadStatus.EXPANDED);
                // AudioService is told before the broadcast goes out and before the current
                // playlist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(expandedIntent);
                // The save runs on the same worker thread, so SAVED or ERROR_SAVING is broadcast
                // after PLAYLIST_EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
            return;
        }
        if (SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When no playlist is current, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
            return;
        }
        if (CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this on the main thread before queueing the intent. That lets CANCEL
        // reach a job already running in onHandleIntent, which it could not do from the queue.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // The flag is checked by LOAD after loading and by EXPAND before expanding.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued by super and later reaches onHandleIntent, where
        // nothing is done for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while load
        // blocks.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // The time is taken before the load, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // When the loader reports failure without throwing, no branch sets a status, so the
            // status stays LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // Here is a worked case with the default window of 86,400,000 ms: a file stamped
                // 1,000 ms before now has age 1,000 and is FRESH. A timestamp later than now gives
                // a negative age, which counts as STALE unless maxAgeMillis is 0 or less, because
                // then every age is accepted.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    // Only a fresh playlist is built and handed to AudioService. A stale one
                    // returns null with status STALE.
                    playlist = loader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(LoadStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Every path ends with exactly one broadcast. The only success path sends SAVED. A null
     * playlist, a null or empty filename, or an IOException sends ERROR_SAVING together with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(LoadStatus.SAVING);
                // The loader wraps the playlist to write it. It replaces the field, so a later
                // onDestroy or CANCEL sees this loader.
                loader = new Playlist.PlaylistLoader(playlist);
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so the error's cause is whatever setStatus recorded
        // just before this call. Filename and id are attached only when they are not null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
