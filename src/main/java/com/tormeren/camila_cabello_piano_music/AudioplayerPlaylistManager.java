/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Each step records a LoadStatus
 * both in the volatile status field and in private shared preferences, so other components can
 * check progress through the static query helpers without binding to the service. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * read as their input. Cancel requests are acted on in onStartCommand on the main thread, because
 * the worker queue would reach them only after the current job ends.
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

public class AudioplayerPlaylistManager
        extends IntentService {
    /**
     * Preferences file holding the last status under the key "STATUS"; getStoredStatus reads it
     * back.
     */
    private static final String PREFS_NAME = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_1f9bcb96e7.PlaylistManager";
    private static final String ACTION_PREFIX = "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_1f9bcb96e7.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Applies only when a load intent lacks the max-age extra; createLoadIntent always sets 0,
     * which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Loader and expander of the current job, volatile so a cancel on the main thread can reach
     * them while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance; it is the input for expand and save
     * requests and is returned by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService
     */
    public AudioplayerPlaylistManager() {
        super("Audioplayer_1586885503_1f9bcb96e7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, before the intent is queued, so it can reach a job already
            // running; the intent is still passed to super, and onHandleIntent does nothing with
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is marked by setting its state directly, the expander through
                    // cancel(); onHandleIntent checks both once its job returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the saved file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 hours, so a file saved 25 hours before the
                // load is reported STALE and no playlist is returned.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so a playlist read before the cancel arrived
                    // is neither made current nor broadcast.
                    if (cancelled || loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers can
                        // fetch it through getCurrentPlaylist straight away.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is an error and no read is attempted.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The static playlist is read once into a local, and the rest of this branch uses
                // only that copy.
                Playlist cp = currentPlaylist;
                if (cp != null) {
                    String playlistId = cp.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename that is not empty; a
                    // null filename still passes here and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cp.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id, title, description,
                            // category, author and image, and is fed the four string arrays read
                            // from the given resource ids.
                            expander = new Playlist.PlaylistExpander(cp.id, cp.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = cp.description;
                            expander.category = cp.category;
                            expander.author = cp.author;
                            expander.image = cp.image;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that arrives during expansion wins over any playlist the expander
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // The audio service is told before the broadcast and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving comes after the expanded broadcast, so listeners hear of the
                        // expansion even if the save then fails.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Called immediately before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless a save is in progress; an
        // expander that is pending or running is cancelled in either case.
        if (status != LoadStatus.SAVING &&
                loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each status change is committed to preferences synchronously, so the static query helpers
     * see it as soon as setStatus returns.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, LoadStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are optional extras, while the status from the field as last set is
     * always included.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only when the read neither failed nor was cancelled and the file is
     * young enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            final long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Age is the start of the read minus the loader's timestamp; for example, a start
                // of 100000 and a timestamp of 40000 give 60000 ms, which passes any limit of at
                // least 60000. A negative age, from a timestamp later than the start, is STALE
                // unless the limit is 0 or less.
                final long fileAgeMillisecs = startTime - loader.timestamp;
                if (maxAgeMillisecs <= 0L ||
                        fileAgeMillisecs >= 0L &&
                                fileAgeMillisecs <= maxAgeMillisecs) {
                    playlist = loader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(LoadStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is caught before the wider IOException so a missing file is
            // reported as NOT_FOUND, not ERROR_LOADING.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Both a bad argument and a failed write set ERROR_SAVING and broadcast an error; success sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // The save replaces the loader field, so onDestroy and cancel then see this saving
            // loader and no longer the one from the last load.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet.
     */
    static LoadStatus getStoredStatus(ContextWrapper context) {
        LoadStatus result = LoadStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null &&
                settings.contains("STATUS")) {
            result = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These checks read the stored status, so they report the last request even after the service
     * has stopped; a finished status such as FRESH or SAVED makes them all false.
     */
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = getStoredStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStoredStatus(context);
        return status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStoredStatus(context);
        return status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING;
    }
}
