package com.tormeren.camila_cabello_piano_music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService (a RPC style IPC mechanism) that loads, expands and saves playlists
 * asynchronously. All output takes the form of local broadcasts, with the broadcast intent
 * including an extras bundle that supplies information about the playlist operation (id of
 * resulting playlist, the playlist file name or any error status).
 * <p/>
 * The following Android Actions for this service are supported (in all cases, the input is an
 * Intent with appropriate extras):
 * <ul>
 * <li>ACTION_LOAD - load a playlist from a file</li>
 * <li>ACTION_EXPAND - expand a playlist</li>
 * <li>ACTION_SAVE - save a playlist to a file</li>
 * <li>ACTION_CANCEL - cancel any running load or expand operation</li>
 * </ul>
 * <p/>
 * The following Android Actions for this service are broadcast:
 * <ul>
 * <li>PLAYLIST_LOADED - sent when a playlist is loaded ok</li>
 * <li>PLAYLIST_NOT_LOADED - sent when a playlist is not loaded ok</li>
 * <li>PLAYLIST_EXPANDED - sent when a playlist is expanded ok</li>
 * <li>PLAYLIST_SAVED - sent when a playlist is saved ok</li>
 * <li>ERROR - sent in the event of an error, ie when a load, save or expand operation fails
 *    to produce a result</li>
 * </ul>
 * <p/>
 * The caller of this service must register a broadcast receiver and set appropriate
 * intent filters to receive these local broadcasts from this service.
 */
public class PlaylistManager extends IntentService
{
    /**
     * Action strings carry a longer prefix than the extra keys, so callers must use these
     * constants rather than build names from PREFIX.
     */
    private static final String ACTION_LOAD =
        "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_2b0b2a984a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_2b0b2a984a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_2b0b2a984a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_2b0b2a984a.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED =
        "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_2b0b2a984a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
        "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_2b0b2a984a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
        "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_2b0b2a984a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
        "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_2b0b2a984a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR =
        "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_2b0b2a984a.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFIX =
        "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_2b0b2a984a.PlaylistManager.";
    private static final String PREFS_REPOSITORY =
        "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885502_2b0b2a984a.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // Maximum file age used when a load intent has no age extra (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Created in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    // Note: status and cancelled are volatile because they are accessed from multiple threads.
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Static, so it is shared by all service instances and outlives the service within the
     * process; receivers read it after a loaded or expanded broadcast.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is never cleared,
     * so it affects every later intent this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Creates a PlaylistManager instance - there is no need to call this constructor directly,
     * as the Android service framework will do this before onCreate is called.
     */
    public PlaylistManager()
    {
        super("Audioplayer_1586885502_2b0b2a984a_PlaylistManager");
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Loads a playlist from a file. The resulting status is written out via setStatus.
     *
     * @param filename        the name of the file to load
     * @param maxFileAgeMilli return null if the file is older than this specified time in ms
     *                        (no limit if this is 0 or less)
     * @return the loaded playlist or null if there was an error or the file was too old
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMilli)
    {
        // The field is replaced so a cancel arriving from onStartCommand reaches this load.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        try
        {
            // The time is taken before loading, so the time spent reading the file does not
            // add to the age.
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load writes no status here and returns null;
            // onHandleIntent then decides between the cancelled, loaded and not-loaded
            // outcomes.
            if(!loader.isCancelled() && !loader.hasFailed())
            {
                // Example: with the default limit of 86400000 and an age of 90000000 the file
                // is STALE, the result stays null and a not-loaded broadcast follows.
                long age = currentTime - loader.timestamp;
                // A time stamp in the future (negative age) also counts as stale
                if(maxFileAgeMilli <= 0 || (age >= 0 && age <= maxFileAgeMilli))
                {
                    result = loader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService is told as soon as the load succeeds, even if a cancel then
                    // makes onHandleIntent report the load as cancelled.
                    AudioService.onPlaylistLoaded(result);
                }
                else
                {
                    setStatus(LoadStatus.STALE);
                }
            }
        }
        catch(FileNotFoundException e)
        {
            setStatus(LoadStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String newPlaylistFileName)
    {
        // A null or empty name is rejected before a loader is created, so no file is touched.
        if(playlist == null || newPlaylistFileName == null || "".equals(newPlaylistFileName))
        {
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(newPlaylistFileName, null);
        }
        else
        {
            // SAVING is set before the save so that onDestroy leaves the loader running while it
            // writes.
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try
            {
                loader.save(this, newPlaylistFileName);
                setStatus(LoadStatus.SAVED);
                sendSavedBroadcast(newPlaylistFileName);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                sendErrorBroadcast(newPlaylistFileName, null);
            }
        }
    }

    /**
     * Called when the service is first created, before any other callbacks including onStartCommand.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            if(ACTION_CANCEL.equals(intent.getAction()))
            {
                // onStartCommand runs on the main thread while onHandleIntent runs on the worker
                // thread, so the flag and the loader and expander states are how a running job
                // sees the cancel.
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent, so the cancel intent also reaches
        // the worker, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called by the OS when the service is no longer used and is being destroyed.
     * Any running load (unless a save is in progress) and any running expansion is cancelled.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is never cancelled on destroy; only a pending or running load is.
        if(status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called when an intent request is received asking this service to load, expand or
     * save a playlist. This method is executed on the service's worker thread.
     *
     * @param intent the intent triggering this request for the service to load, expand or
     *               or save a playlist - must contain appropriate attributes for the action
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day. createLoadIntent sends 0, which turns the
                // age check off.
                long maxFileAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxFileAgeMilliSecs);
                    // Cancellation is checked before the result, so even a playlist that did load
                    // is reported with CANCELLED_LOADING and an error broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        sendPlaylistLoadedBroadcast(playlist, filename);
                    } else {
                        // Stale, missing and unreadable files all end here; the receiver tells
                        // them apart by the status extra.
                        sendPlaylistNotLoadedBroadcast(filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion always works on the current playlist, so a load must have succeeded
                // first. Without one, the error broadcast carries neither a file name nor an id.
                Playlist loadedPlaylist = PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    String id = loadedPlaylist.id;
                    // A missing id gives 0, which is not a valid resource id, so getStringArray
                    // throws; callers must send all four ids.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylistAfterExpanding = false;
                    // Only an empty file name disables saving after expansion.
                    if (!"".equals(filename)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, loadedPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // The volatile field is read once into a local, so every following
                            // step uses the same expander.
                            Playlist.PlaylistExpander currentExpander = expander;
                            // Carry the loaded playlist's details over to the expanded one
                            currentExpander.description = loadedPlaylist.description;
                            currentExpander.category = loadedPlaylist.category;
                            currentExpander.author = loadedPlaylist.author;
                            currentExpander.image = loadedPlaylist.image;
                            playlist = currentExpander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation takes precedence over a built playlist, matching the load path.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        sendPlaylistExpandedBroadcast(playlist);
                        // The save runs after the expanded broadcast, so a failed save produces a
                        // separate ERROR broadcast after PLAYLIST_EXPANDED.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // With no current playlist, savePlaylist sets ERROR_SAVING and sends an error
                // broadcast.
                savePlaylist(PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel action is handled by onStartCommand, not by this method
            }
        }
    }

    /**
     * Writes the status out to the preferences repository.
     *
     * @param status the new status to write out to the preferences repository
     */
    private void setStatus(LoadStatus status)
    {
        // The field is set first because the broadcast helpers put this.status into their extras;
        // setStatus must therefore precede each send.
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    /**
     * Reads the status from a preferences repository common to all instances of a
     * service and its associated activity. This method should be called from within
     * an activity bound to the service which wants to check the status.
     *
     * @param parent the parent context from which to retrieve the status
     * @return the status of the service as written out to the preferences repository
     */
    static LoadStatus readStatus(ContextWrapper parent)
    {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = parent.getSharedPreferences(
            PREFS_REPOSITORY, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(KEY_STATUS))
        {
            // valueOf throws for an unknown name, so renaming a LoadStatus constant breaks reading
            // a previously stored status.
            result = LoadStatus.valueOf(
                prefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Writes the specified status out to the preferences repository common to all
     * instances of this service and its associated activity.
     *
     * @param key    KEY_STATUS - the status key in the preferences repository
     * @param status the status to write out to the preferences repository
     */
    private void writeStatus(String key, LoadStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
            PREFS_REPOSITORY, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows and readStatus elsewhere sees it.
                editor.commit();
            }
        }
    }

    /**
     * These checks read the stored status, so they reflect the last status written even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper parent)
    {
        LoadStatus status = readStatus(parent);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper parent)
    {
        LoadStatus status = readStatus(parent);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper parent)
    {
        LoadStatus status = readStatus(parent);
        return status == LoadStatus.EXPANDING;
    }

    /**
     * Creates an Intent to load a named playlist. No maximum file age is set, so a file
     * of any age is accepted.
     *
     * @param parent       the parent context from which this intent is being invoked
     * @param resourcePath the full path of the playlist to be loaded
     * @return the loadPlaylist Intent
     */
    static Intent createLoadIntent(Context parent, String resourcePath)
    {
        Intent intent = new Intent(ACTION_LOAD, null, parent,
            PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, resourcePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcasts the loaded playlist's id to all intent recipients. The playlist itself
     * becomes the current playlist.
     *
     * @param playlist      the loaded playlist
     * @param newPlaylistFileName the name of the file that was loaded
     */
    private void sendPlaylistLoadedBroadcast(Playlist playlist, String newPlaylistFileName)
    {
        if(playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers calling getCurrentPlaylist
            // see the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, newPlaylistFileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts notification of the playlist not being loaded to all intent recipients.
     * The extras bundle holds the service status and the file name.
     *
     * @param newPlaylistFileName the name of the file that was not loaded
     */
    private void sendPlaylistNotLoadedBroadcast(String newPlaylistFileName)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, newPlaylistFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the expanded playlist's id to all intent recipients. The playlist itself
     * becomes the current playlist.
     *
     * @param playlist the expanded playlist
     */
    private void sendPlaylistExpandedBroadcast(Playlist playlist)
    {
        if(playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the loaded playlist with the expanded one before receivers are notified.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts the final saved playlist name to all intent recipients.
     *
     * @param filename the final saved playlist name
     */
    private void sendSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a message indicating an error attempting to load, expand or save a playlist.
     * The intent contains the status and the key filename and/or the playlist id.
     *
     * @param newPlaylistFileName the filename being loaded if there was one
     * @param playlistId the playlist id of the playlist being expanded if there was one
     */
    private void sendErrorBroadcast(String newPlaylistFileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so the caller must call setStatus before sending.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(newPlaylistFileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, newPlaylistFileName);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
