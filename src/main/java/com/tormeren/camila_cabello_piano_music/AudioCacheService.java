/*
 * Keeps one in-memory AudioCacheMap as the active cache, tied to a named cache file, and serves
 * start commands and bound calls that download, delete, query and change its items. Downloading,
 * loading, saving and updating another file's data run in other services. The four inner receivers
 * take those services' local broadcasts, update the active map and the shared bookkeeping fields,
 * and report results under this class's BROADCAST_ actions. A static registry maps file names to
 * maps, so the loader and saver services work on the same objects as this service; startSaver and
 * switchToFile register a map before starting the service that uses it. A foreground notification
 * stays up while foregroundCount is above zero, and the last download to finish saves any changes
 * made since the last successful save.
 */
package com.tormeren.camila_cabello_piano_music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the {@link AudioCacheMap} in memory and, on disk, the file that stores it.
 * Handles switching between multiple cache files. Maintains a central registry of per-file
 * instances of {@code AudioCacheMap}, which is accessed by the file load/save services in
 * addition to this service.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Start intent action for launching the service.
     */
    public static final String ACTION_START = "com.tormeren.camila_cabello_piano_music.AudioCache.action.START";

    /**
     * Intent action for saving current cache, defaulting to current filename.
     */
    public static final String ACTION_SAVE_CACHE = "com.tormeren.camila_cabello_piano_music.AudioCache.action.SAVE_CACHE";

    /**
     * Intent action for loading a cache file, specified by FILENAME.
     */
    public static final String ACTION_LOAD_CACHE = "com.tormeren.camila_cabello_piano_music.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM = "com.tormeren.camila_cabello_piano_music.AudioCache.action.SET_ITEM";

    /**
     * Start action: onStartCommand reads EXTRA_FROM_URI, an overwrite flag, EXTRA_AUTOPLAY and
     * EXTRA_AUTOPLAY_INTENT from the intent and passes them to startDownload.
     */
    public static final String ACTION_DOWNLOAD = "com.tormeren.camila_cabello_piano_music.AudioCache.action.DOWNLOAD";

    /**
     * Start action handled by deleteItem, with the item key in EXTRA_FROM_URI.
     */
    public static final String ACTION_DELETE = "com.tormeren.camila_cabello_piano_music.AudioCache.action.DELETE";

    /**
     * Names the cache file in load and save requests and in SAVED, LOADED and CANCELLED
     * broadcasts; saver and loader replies are matched against savingFile and loadingFile by this
     * extra.
     */
    public static final String EXTRA_FILENAME = "com.tormeren.camila_cabello_piano_music.extra.FILENAME";

    /**
     * Boolean on ACTION_SAVE_CACHE: when true, the save starts only if hasUnsavedChanges reports
     * that lastUpdateTime is later than lastSaveTime.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.tormeren.camila_cabello_piano_music.extra.ONLY_IF_CHANGED";

    /**
     * Marks a loader request, and the loader's replies to it, as belonging to mergeAndDelete
     * rather than to a normal file switch, which changes how LOADED, FILE_NOT_FOUND and ERROR are
     * handled.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.tormeren.camila_cabello_piano_music.extra.MERGE_AND_DELETE";
    /**
     * When true on a DOWNLOADED or updater SAVED reply, the PendingIntent in EXTRA_AUTOPLAY_INTENT
     * is sent; a cancelled PendingIntent is silently skipped.
     */
    public static final String EXTRA_AUTOPLAY = "com.tormeren.camila_cabello_piano_music.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.tormeren.camila_cabello_piano_music.extra.AUTOPLAY_INTENT";
    /**
     * Sent on every item status change, with the state the item left in EXTRA_STATUS and the item
     * key in EXTRA_FILE; the new state has to be read from the cache.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.tormeren.camila_cabello_piano_music.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Carries EXTRA_FILENAME of the file whose save succeeded.
     */
    public static final String BROADCAST_SAVED = "com.tormeren.camila_cabello_piano_music.AudioCache.broadcast.SAVED";
    /**
     * Carries EXTRA_FILENAME of the file whose load or merge completed.
     */
    public static final String BROADCAST_LOADED = "com.tormeren.camila_cabello_piano_music.AudioCache.broadcast.LOADED";

    /**
     * Used for cancelled saves and loads only; a cancelled download just has its item state set to
     * CANCELLED and sends no broadcast of this kind.
     */
    public static final String BROADCAST_CANCELLED =
            "com.tormeren.camila_cabello_piano_music.AudioCache.broadcast.CANCELLED";
    /**
     * Sent when the downloader reports that an item started, with EXTRA_FROM_URI and
     * EXTRA_TO_PATH.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.tormeren.camila_cabello_piano_music.AudioCache.broadcast.DOWNLOADING";

    /**
     * Download complete.
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.tormeren.camila_cabello_piano_music.AudioCache.broadcast.DOWNLOADED";

    /**
     * Deletion complete.
     */
    public static final String BROADCAST_DELETED =
            "com.tormeren.camila_cabello_piano_music.AudioCache.broadcast.DELETED";

    /**
     * Item is already in the cache.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.tormeren.camila_cabello_piano_music.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Item key, the source location of a download; used by download, delete and item broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.tormeren.camila_cabello_piano_music.extra.FROM_URI";

    /**
     * Local path the item is, or will be, written to.
     */
    public static final String EXTRA_TO_PATH = "com.tormeren.camila_cabello_piano_music.extra.TO_PATH";

    /**
     * Always carries EXTRA_FILE, which is an empty string when no item applies, and carries
     * EXTRA_ERROR_MESSAGE only when a message is known.
     */
    public static final String BROADCAST_ERROR =
            "com.tormeren.camila_cabello_piano_music.AudioCache.broadcast.ERROR";

    public static final String EXTRA_ERROR_MESSAGE = "com.tormeren.camila_cabello_piano_music.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.tormeren.camila_cabello_piano_music.extra.FILE";
    public static final String EXTRA_STATUS = "com.tormeren.camila_cabello_piano_music.extra.STATUS";

    /**
     * Built lazily by getNotificationBuilder and reused, so progress updates change one
     * notification instead of making a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts downloads started by startDownload that have not finished; showForeground raises it,
     * and each DOWNLOADED, CANCELLED or ERROR for a pending or current-file key lowers it, clamped
     * at zero.
     */
    private int foregroundCount;

    /**
     * Each receiver is registered on the local broadcaster in onCreate and unregistered in
     * onDestroy; the null checks in both keep one from being registered or unregistered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Keys of downloads seen starting and not yet seen finishing; it is null rather than empty
     * when none are left, so every use checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Compared by hasUnsavedChanges: lastUpdateTime moves on every status change and after a load,
     * lastSaveTime only when a save succeeds.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * Time startSaver launched the save now running.
     */
    private long saveStartTime;

    /**
     * Obtained in onCreate; every receiver and outgoing broadcast here goes through it, so
     * messages stay inside the app process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Empty until the first selectFile; ACTION_SAVE_CACHE and ACTION_LOAD_CACHE fall back to it
     * when their intent names no file.
     */
    private String currentFile = "";
    /**
     * Name of the file a saver is writing, or empty; saver replies for any other name are ignored
     * and a second save of the same name is not started.
     */
    private String savingFile;
    /**
     * Name of the file a loader is reading, or empty; used the same way for loader replies and for
     * repeat load requests.
     */
    private String loadingFile;
    /**
     * A file to load once the running save ends, whatever its result; startLoader clears it when
     * it starts that name.
     */
    private String queuedFile = "";
    /**
     * When not null, receives each status change after the local broadcast has been sent.
     */
    private AudioCacheApi.CacheStatusListener externalListener;

    /**
     * Given to every map this service makes active, so deletions a map reports go out as
     * BROADCAST_DELETED on success or as BROADCAST_ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteResultListener itemDeleteListener =
            new AudioCacheMap.DeleteResultListener() {
                @Override
                public final void onResult(String key, String path, boolean success) {
                    if ( success ) {
                        broadcastDeleted(key, path);

                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
                    }
                }
            };

    /**
     * Static, so it outlives any one service instance and other classes reach it through
     * registerCache and findCache. It is created on first registration as a ConcurrentHashMap,
     * which allows reads and writes from several threads at once.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Starts as an empty map with the default capacity; onCreate attaches the status listener, and
     * switchToFile or a merge load replaces it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), itemDeleteListener);
    /**
     * Attached to each map made active; it stamps lastUpdateTime so the next saveIfChanged sees
     * unsaved changes, then informs local receivers and externalListener.
     */
    private AudioCacheApi.CacheStatusListener cacheStatusListener =
            new AudioCacheApi.CacheStatusListener() {
                @Override
                public final void onStatusChanged(
                        String path,
                        CacheItem.CacheItemState prevStatus) {
                    // Mark current time on cache update.
                    lastUpdateTime = System.currentTimeMillis();

                    // Broadcast change to anyone.
                    Intent changeIntent = new Intent();
                    changeIntent.setAction(BROADCAST_STATUS_CHANGE);
                    changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    changeIntent.putExtra(EXTRA_STATUS, prevStatus.name());
                    changeIntent.putExtra(EXTRA_FILE, path);
                    broadcaster.sendBroadcast(changeIntent);

                    if ( externalListener != null ) {
                        externalListener.onStatusChanged(path, prevStatus);
                    }
                }
            };

    /**
     * Capacity given to every new AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles the downloader's start, progress and result broadcasts. An item message is applied
     * to the active map only when it names the current cache file or its key is already in that
     * map. A DOWNLOADED result for another file is also passed to AudioCacheUpdater so that file's
     * data can be updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ensure the update should be applied to the current file:
            String fn = intent.getStringExtra("com.tormeren.camila_cabello_piano_music.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such messages are applied only if their key is
            // already in the active map.
            boolean currentFileMatch =
                    fn != null && fn.equals(currentFile);
            if ( "com.tormeren.camila_cabello_piano_music.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fromUri != null && fromUri.length() > 0 ) {
                    // Ensure the item is in the current cache, if not current file:
                    if ( currentFileMatch || currentCache.contains(fromUri) ) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        // Marks the key as pending even when startDownload did not start it here,
                        // so its later result still lowers foregroundCount through the isPending
                        // checks.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ( "com.tormeren.camila_cabello_piano_music.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fromUri != null && fromUri.length() > 0 ) {
                    // Ensure the item is in the current cache, if not current file:
                    if ( currentFileMatch || currentCache.contains(fromUri) ) {
                        final String toPath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        // deleteItem clears this flag after removing the file, so a true flag goes
                        // with a finished file on disk.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        // Autoplay runs right after the state becomes DOWNLOADED and before
                        // BROADCAST_DOWNLOADED is sent.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if ( autoplay ) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if ( autoplayIntent != null ) {
                                try {
                                    autoplayIntent.send();

                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Only a result for the current file or for a pending key lowers the
                        // count; a result for a key from another file that is merely present in
                        // the active map leaves it alone.
                        boolean deregister = false;
                        if ( currentFileMatch || isPending(fromUri) ) {
                            deregister = true;
                        }

                        // Here the key leaves the pending set whether or not deregister is true,
                        // and an emptied set returns to null.
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(fromUri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if ( deregister ) {
                            // Each download that startDownload really started raised
                            // foregroundCount by one, and each finished, cancelled or failed
                            // download lowers it. Clamping at zero keeps a stray or duplicate
                            // result from driving it negative. Only the last one saves and drops
                            // the foreground notification, for example 3 downloads give 3, 2, 1, 0
                            // and then stop.
                            foregroundCount--;
                            if ( foregroundCount <= 0 ) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every DOWNLOADED naming another file or none, whether or not the
                    // key is in the active map. The request goes out only when file name, key and
                    // path are all non-empty, so a message without a file name is never forwarded.
                    if ( !currentFileMatch ) {
                        final String toPath =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        if ( fn != null && fn.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0 ) {
                            Intent update =
                                    new Intent(
                                            "com.tormeren.camila_cabello_piano_music.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, autoplay ones included, are copied first; the
                            // three explicit extras then add the file, key and path under the
                            // updater's own extra names.
                            update.putExtras(intent.getExtras());
                            update.putExtra("com.tormeren.camila_cabello_piano_music.extra.AUDIO_CACHE_FILENAME", fn);
                            update.putExtra("com.tormeren.camila_cabello_piano_music.extra.KEY", fromUri);
                            update.putExtra("com.tormeren.camila_cabello_piano_music.extra.PATH", toPath);
                            // Launched with startForegroundService, which lets a service start
                            // while the app is in the background on Android 8.0 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            if ( "com.tormeren.camila_cabello_piano_music.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fromUri != null && fromUri.length() > 0 ) {
                    // Ensure the item is in the current cache, if not current file:
                    if ( currentFileMatch || currentCache.contains(fromUri) ) {
                        final long progress =
                                intent.getLongExtra("com.tormeren.camila_cabello_piano_music.extra.PROGRESS_BYTES", 0);
                        final long total =
                                intent.getLongExtra("com.tormeren.camila_cabello_piano_music.extra.TOTAL_BYTES", 0);
                        String path =
                                intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";
                        if ( path != null ) {
                            // Takes the part after the last slash, or after the last backslash
                            // when there is no slash; a path with neither is shown whole, for
                            // example /data/a/song.mp3 shows song.mp3.
                            int separator = path.lastIndexOf('/');
                            if ( separator < 0 ) {
                                separator = path.lastIndexOf('\\');
                            }
                            if ( separator >= 0 ) {
                                filename = path.substring(separator+1);

                            } else {
                                filename = path;
                            }
                        }
                        // Uses the same notification id as startForeground, so each progress
                        // message rewrites the one foreground notification's text and bar in
                        // place.
                        Notification n =
                                getNotificationBuilder().
                                        setContentText(filename).
                                        setProgress((int)total, (int)progress, false).
                                        build();

                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            // A cancelled download only changes the item state and the bookkeeping; unlike an
            // error it sends no broadcast of its own.
            if ( "com.tormeren.camila_cabello_piano_music.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fromUri != null && fromUri.length() > 0 ) {
                    // Ensure the item is in the current cache, if not current file:
                    if ( currentFileMatch || currentCache.contains(fromUri) ) {
                        currentCache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                        boolean deregister = false;
                        if ( currentFileMatch || isPending(fromUri) ) {
                            deregister = true;
                        }
                        if ( deregister ) {
                            // Unlike the DOWNLOADED branch, the key leaves the pending set only
                            // when deregister is true.
                            if ( pendingDownloads != null ) {
                                pendingDownloads.remove(fromUri);
                                if ( pendingDownloads.isEmpty() ) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if ( foregroundCount <= 0 ) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ( "com.tormeren.camila_cabello_piano_music.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fromUri != null && fromUri.length() > 0 ) {
                    // Ensure the item is in the current cache, if not current file:
                    if ( currentFileMatch || currentCache.contains(fromUri) ) {
                        currentCache.setState(fromUri, CacheItem.CacheItemState.ERROR);
                        String errorMessage =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message from the downloader is forwarded with the item key; without
                        // one, broadcastError sends an error whose EXTRA_FILE is empty.
                        if ( errorMessage != null && errorMessage.length() > 0 ) {
                            Intent error = new Intent();
                            error.setAction(BROADCAST_ERROR);
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            error.putExtra(EXTRA_FILE, fromUri);
                            broadcaster.sendBroadcast(error);

                        } else {
                            broadcastError();
                        }
                        boolean deregister = false;
                        if ( currentFileMatch || isPending(fromUri) ) {
                            deregister = true;
                        }
                        if ( deregister ) {
                            if ( pendingDownloads != null ) {
                                pendingDownloads.remove(fromUri);
                                if ( pendingDownloads.isEmpty() ) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if ( foregroundCount <= 0 ) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Raises the count before calling startForeground; every call uses the same notification id,
     * so any number of downloads share one notification.
     */
    private void showForeground(Notification n) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Handles replies from AudioCacheSaver. A reply counts only if its file name equals
     * savingFile; for a counted reply, whatever its result, savingFile is cleared and any queued
     * file is loaded next.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.tormeren.camila_cabello_piano_music.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if ( fn != null && fn.equals(savingFile) ) {
                    // Only a successful save moves lastSaveTime, to the time it started, so changes
                    // made while it ran stay unsaved. After a cancel or an error, hasUnsavedChanges
                    // stays true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fn);
                    savingFile = "";
                    // A queued file starts loading only after the save has ended with a success,
                    // cancel or error reply.
                    if ( queuedFile != null && queuedFile.length() > 0 ) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ( "com.tormeren.camila_cabello_piano_music.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if ( fn != null && fn.equals(savingFile) ) {
                    broadcastCancelled(fn);
                    savingFile = "";
                    if ( queuedFile != null && queuedFile.length() > 0 ) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ( "com.tormeren.camila_cabello_piano_music.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if ( fn != null && fn.equals(savingFile) ) {
                    broadcastError();
                    savingFile = "";
                    if ( queuedFile != null && queuedFile.length() > 0 ) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A normal load makes the loaded file's map active; a
     * merge-and-delete load folds the active map's items into the loaded map, makes that map
     * active under the current file name and removes the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.tormeren.camila_cabello_piano_music.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if ( fn != null && fn.length() > 0 ) {
                    if ( intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) ) {
                        // A merge reply for the current file is ignored, as is one whose file has
                        // no map in the registry.
                        if ( !fn.equals(currentFile) ) {
                            AudioCacheMap pending = findCache(fn);
                            if ( pending != null ) {
                                pending.deleteListener = itemDeleteListener;
                                pending.statusListener = cacheStatusListener;
                                if ( pending != currentCache && currentCache != null ) {
                                    // The old active map's items go into the loaded map rather
                                    // than the reverse, and the loaded map is the one kept.
                                    pending.mergeFrom(currentCache);
                                }
                                currentCache = pending;
                                // Registered under currentFile, not fn, so the merged map stays
                                // attached to the file already in use and the next save writes it
                                // there.
                                registerCache(currentFile, currentCache);
                                // getFileStreamPath resolves fn inside the app's private files
                                // directory; the file is deleted in the background and its result
                                // is ignored.
                                File f = getFileStreamPath(fn);
                                final String path = f.getAbsolutePath();
                                if ( f.exists() ) {
                                    FileDeleteTask deleteTask =
                                            new FileDeleteTask(
                                                    new FileDeleteTask.FileDeleteCallback() {
                                                        @Override
                                                        public void onResult(boolean success) {
                                                        }
                                                    });
                                    deleteTask.execute(path);
                                }
                                // Recording the name as not found makes later mergeAndDelete calls
                                // for it return early, so the same file is not merged twice.
                                markNotFound(AudioCacheService.this, fn);
                                // Drops the merged file's own registry entry; the map itself stays
                                // active under currentFile.
                                if ( cacheRegistry != null ) {
                                    cacheRegistry.remove(fn);
                                }
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(fn);
                            }
                        }

                    } else {
                        // A normal load is applied only if currentFile still names it;
                        // switchToFile then looks fn up in the registry and merges the active map
                        // into that entry when it is a different object.
                        if (fn.equals(currentFile)) {
                            switchToFile(fn, true);
                            if (fn.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fn);
                            loadingFile = "";
                        }
                    }
                }
            }
            if ( "com.tormeren.camila_cabello_piano_music.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if ( fn != null && fn.equals(loadingFile) ) {
                    broadcastCancelled(fn);
                    loadingFile = "";
                }
            }
            // For a merge request the missing file is remembered so mergeAndDelete will not ask
            // for it again; for a normal load it is reported as an error only when it matches
            // loadingFile.
            if ( "com.tormeren.camila_cabello_piano_music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                if ( intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)  ) {
                    markNotFound(AudioCacheService.this, fn);

                } else {
                    if ( fn != null && fn.equals(loadingFile) ) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ( "com.tormeren.camila_cabello_piano_music.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during merge-and-delete send no broadcast and record nothing, so a later
                // mergeAndDelete for the same file tries again.
                if ( !intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)  ) {
                    if ( fn != null && fn.equals(loadingFile) ) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which is started for downloads that finished for
     * another cache file. Only a key still pending lowers foregroundCount; SAVED sends
     * BROADCAST_DOWNLOADED in either case and first sends the autoplay intent when asked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.tormeren.camila_cabello_piano_music.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String key = intent.getStringExtra("com.tormeren.camila_cabello_piano_music.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    String toPath = intent.getStringExtra("com.tormeren.camila_cabello_piano_music.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();

                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }

            if ( "com.tormeren.camila_cabello_piano_music.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.tormeren.camila_cabello_piano_music.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    if ( isPending(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if ( foregroundCount <= 0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ( "com.tormeren.camila_cabello_piano_music.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.tormeren.camila_cabello_piano_music.extra.KEY");
                if ( key != null && key.length() > 0 ) {
                    if ( isPending(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(key);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if ( foregroundCount <= 0 ) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT and sends through the local broadcaster, so only
     * receivers in this process that match the action get it.
     */
    final void broadcastLoaded(String filename) {
        Intent load = new Intent();
        load.setAction(BROADCAST_LOADED);
        load.addCategory(Intent.CATEGORY_DEFAULT);
        load.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(load);
    }

    private void broadcastSaved(String file) {
        Intent save = new Intent();
        save.setAction(BROADCAST_SAVED);
        save.addCategory(Intent.CATEGORY_DEFAULT);
        save.putExtra(EXTRA_FILENAME, file);
        broadcaster.sendBroadcast(save);
    }

    /**
     * Callers pass the item key first and the deleted file's path second.
     */
    final void broadcastDeleted(String path, String originalPath) {
        Intent delete = new Intent();
        delete.setAction(BROADCAST_DELETED);
        delete.addCategory(Intent.CATEGORY_DEFAULT);
        delete.putExtra(EXTRA_FROM_URI, path);
        delete.putExtra(EXTRA_TO_PATH, originalPath);
        broadcaster.sendBroadcast(delete);
    }

    private void broadcastDownloading(String fromUrl, String toPath) {
        Intent download = new Intent();
        download.setAction(BROADCAST_DOWNLOADING);
        download.addCategory(Intent.CATEGORY_DEFAULT);
        download.putExtra(EXTRA_FROM_URI, fromUrl);
        download.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(download);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent download = new Intent();
        download.setAction(BROADCAST_DOWNLOADED);
        download.addCategory(Intent.CATEGORY_DEFAULT);
        download.putExtra(EXTRA_FROM_URI, fromUrl);
        download.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(download);
    }

    /**
     * Sent by startDownload in place of starting a download when a saved item's file still exists.
     */
    private void broadcastAlreadyCached(String fromUrl, String toPath) {
        Intent cached = new Intent();
        cached.setAction(BROADCAST_ALREADY_IN_CACHE);
        cached.addCategory(Intent.CATEGORY_DEFAULT);
        cached.putExtra(EXTRA_FROM_URI, fromUrl);
        cached.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(cached);
    }

    /**
     * EXTRA_FILE is set to an empty string so the extra is present even when no item applies.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(error);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        error.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(error);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(cancelled);
    }

    /**
     * Creates the registry on first use. A null map removes the name's entry, a new map replaces
     * the old one, and a null or empty name does nothing.
     */
    public static void registerCache(String fn, AudioCacheMap cache) {
        if ( fn != null && fn.length() > 0 ) {
            if ( cacheRegistry == null ) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if ( cache != null ) {
                cacheRegistry.put(fn, cache);

            } else {
                cacheRegistry.remove(fn);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for an
     * unknown name.
     */
    public static AudioCacheMap findCache(String fn) {
        if ( fn != null && fn.length() > 0 ) {
            return cacheRegistry != null ? cacheRegistry.get(fn) : null;
        }
        return null;
    }

    /**
     * Preferences file recording cache files the loader could not find, one boolean per file under
     * PREFIX_NOTFOUND plus the name; for example a file cacheA is stored as notfound_cacheA.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREFIX_NOTFOUND = "notfound_";

    private static void markNotFound(Context context, String fileName) {
        if ( fileName != null && fileName.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor edit = prefs.edit();
                if ( edit != null ) {
                    edit.putBoolean(PREFIX_NOTFOUND + fileName, true);
                    // apply writes to disk in the background, so the call returns without waiting.
                    edit.apply();
                }
            }
        }
    }

    /**
     * Registers the map before starting AudioCacheSaver, which reads it from the registry. A
     * request for the file already being saved is dropped; a save of a different file replaces
     * savingFile, after which replies from the earlier save are ignored.
     */
    private void startSaver(String fn, AudioCacheMap cache) {
        if ( fn != null && fn.length() > 0 ) {
            if ( cache != null ) {
                if ( !fn.equals(savingFile) ) {
                    Intent saver = new Intent(this, AudioCacheSaver.class);
                    registerCache(fn, cache);
                    saver.putExtra(EXTRA_FILENAME, fn);
                    savingFile = fn;
                    // Stamped before the saver starts, so any status change from this moment on
                    // stays newer than lastSaveTime once the save succeeds.
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, saver);
                }
            }
        }
    }

    private void saveCache(String fn) {
        startSaver(fn, currentCache);
    }

    /**
     * Unlike startSaver it registers no map; switchToFile registers an empty one under the name
     * before calling it. A name already loading is not requested twice.
     */
    final void startLoader(String fn) {
        if ( fn != null && fn.length() > 0 ) {
            if ( !fn.equals(loadingFile) ) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra(EXTRA_FILENAME, fn);
                loadingFile = fn;
                startService(loader);
                // Clears the queue entry so the same file is not loaded again when the running
                // save ends.
                if ( fn.equals(queuedFile) ) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * With no registered map, a fresh empty map becomes active and is registered before the loader
     * starts; with a registered map, that map becomes active and takes in the old map's items when
     * merge is true. Either way currentFile changes at once, before any load completes.
     */
    private void switchToFile(String fn, boolean merge) {
        AudioCacheMap pending = findCache(fn);
        if ( pending == null ) {
            // The fresh map gets the delete listener through its constructor and the status
            // listener on the next line.
            currentCache = new AudioCacheMap(defaultCacheSize(), itemDeleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(fn, currentCache);
            startLoader(fn);

        } else {
            // Listeners are reapplied each time a file is switched to:
            pending.deleteListener = itemDeleteListener;
            pending.statusListener = cacheStatusListener;
            if ( merge && currentCache != null && pending != currentCache ) {
                pending.mergeFrom(currentCache);
            }
            currentCache = pending;
        }
        currentFile = fn;
    }

    /**
     * Saves to currentFile only; an empty currentFile makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if ( hasUnsavedChanges() ) {
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * For example, an item changes at time 5000 and a save starts at 6000 and succeeds, so
     * lastSaveTime becomes 6000 and this returns false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here because startDownload and deleteItem consult NetworkStatus.isConnected.
        NetworkStatus.init(this);
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 on. The id audio_cache matches the one
        // getNotificationBuilder uses; the channel has low importance, no badge, lights or
        // vibration, and is hidden on the lock screen.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel nc =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            // vibration
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }

        // A null map or the shared EMPTY map is replaced by a fresh one before the status listener
        // is attached.
        if ( currentCache == null || currentCache == AudioCacheMap.EMPTY ) {
            currentCache = new AudioCacheMap(defaultCacheSize(), itemDeleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        // All five downloader actions share one receiver, which tells them apart by action.
        if ( downloaderReceiver == null ) {
            IntentFilter filter =
                    new IntentFilter("com.tormeren.camila_cabello_piano_music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tormeren.camila_cabello_piano_music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tormeren.camila_cabello_piano_music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tormeren.camila_cabello_piano_music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tormeren.camila_cabello_piano_music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if ( saverReceiver == null ) {
            IntentFilter filter =
                    new IntentFilter("com.tormeren.camila_cabello_piano_music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tormeren.camila_cabello_piano_music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tormeren.camila_cabello_piano_music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            // The service starts with no save or load in progress.
            savingFile = "";
        }

        if ( loaderReceiver == null ) {
            IntentFilter filter =
                    new IntentFilter("com.tormeren.camila_cabello_piano_music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tormeren.camila_cabello_piano_music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tormeren.camila_cabello_piano_music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tormeren.camila_cabello_piano_music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if ( updaterReceiver == null ) {
            IntentFilter filter =
                    new IntentFilter("com.tormeren.camila_cabello_piano_music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tormeren.camila_cabello_piano_music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tormeren.camila_cabello_piano_music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action checks run one after another rather than as else-if; an intent has a single
        // action, so at most one branch runs.
        String action = intent.getAction();
        if ( action.equals(ACTION_START) ) {
        }
        if ( action.equals(ACTION_SAVE_CACHE) ) {
            String fn = intent.getStringExtra(EXTRA_FILENAME);
            // A null or empty name falls back to currentFile; if both are empty, startSaver
            // receives no usable name and does nothing.
            if ( (fn == null || fn.length() == 0) && currentFile != null && currentFile.length() > 0 ) {
                fn = currentFile;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the save starts even when nothing has changed.
            if ( !onlyIfChanged || hasUnsavedChanges() ) {
                saveCache(fn);
            }
        }
        // Calls startLoader directly, without switchToFile, so currentFile stays as it is and the
        // LOADED reply is applied only if the name already equals currentFile.
        if ( action.equals(ACTION_LOAD_CACHE) ) {
            String fn = intent.getStringExtra(EXTRA_FILENAME);
            if ( (fn == null || fn.length() == 0) && currentFile != null && currentFile.length() > 0 ) {
                fn = currentFile;
            }
            // Start a loader service:
            startLoader(fn);
        }
        if ( action.equals(ACTION_SET_ITEM) ) {

        }
        if ( action.equals(ACTION_DOWNLOAD) ) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwriteConfirmed =
                    intent.getBooleanExtra("com.tormeren.camila_cabello_piano_music.extra.OVERWRITE",false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwriteConfirmed,
                    autoplay, autoplayIntent);
        }

        if ( action.equals(ACTION_DELETE) ) {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // With START_NOT_STICKY, the system does not restart the service to redeliver commands
        // after its process is killed.
        return START_NOT_STICKY;
    }

    final boolean isPending(String fromUrl) {
        return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
    }

    /**
     * Created on the first key; adding a key that is already there leaves a single entry.
     */
    private void addPending(String fromUrl) {
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUrl);
    }

    /**
     * Settings are applied once; callers change only the content text and progress before each
     * build. Ongoing keeps the notification from being swiped away, and alert-once keeps progress
     * updates silent after the first.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {

            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache").
                            setContentTitle(getString(R.string.status_downloading)).
                            setCategory(Notification.CATEGORY_SERVICE).
                            setSmallIcon(android.R.drawable.stat_sys_download).
                            setTicker("").
                            setOnlyAlertOnce(true).
                            setOngoing(true).
                            setShowWhen(false);
        }
        return notificationBuilder;
    }

    // overwrite = ignore an existing copy and re-download
    public final boolean startDownload(
            String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {
        // A key already pending returns true without starting a second download or raising
        // foregroundCount.
        if ( isPending(fromUri) ) {
            return true;
        }
        if ( currentCache != null ) {
            if ( fromUri != null && fromUri.length() > 0 ) {
                // Unless overwrite is set, an item saved in the map whose file still exists is
                // marked READY and reported as already cached; if its file is gone, the item is
                // downloaded again.
                if ( !overwrite && currentCache.isSaved(fromUri) ) {
                    String toPath = currentCache.getPath(fromUri);
                    File f = new File(toPath);
                    if ( f.exists() ) {
                        currentCache.setState(
                                fromUri,
                                CacheItem.CacheItemState.READY);
                        broadcastAlreadyCached(fromUri, toPath);
                        return true;
                    }
                }
                // Without a network connection the method returns false and leaves the item's
                // state unchanged.
                if ( NetworkStatus.isConnected() ) {
                    currentCache.setState(
                            fromUri,
                            CacheItem.CacheItemState.QUEUED);
                    // Creates the cache directory first; mkdirs returns false without error when
                    // it already exists.
                    File dir = new File(currentCache.getDirectory());
                    dir.mkdirs();
                    // The item's path moves to a fresh temporary path before the download,
                    // replacing any path stored for it.
                    String path = currentCache.createTempPath(fromUri);
                    currentCache.setPath(fromUri, path);
                    // Start background download to the temp file:
                    Intent fdl =
                            new Intent(this, FileDownloader.class);
                    fdl.putExtra(EXTRA_FROM_URI, fromUri);
                    fdl.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
                    fdl.putExtra("com.tormeren.camila_cabello_piano_music.extra.ACCEPT_HEADER", "audio/*");
                    fdl.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tags the request with the current file so FileDownloaderReceiver can tell
                    // its results apart after the user switches to another file.
                    fdl.putExtra("com.tormeren.camila_cabello_piano_music.extra.AUDIO_CACHE_FILENAME", currentFile);
                    fdl.putExtra("com.tormeren.camila_cabello_piano_music.extra.TIMESTAMP", System.currentTimeMillis());
                    if ( autoplayIntent != null ) {
                        fdl.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader always gets false here; the caller's overwrite only bypasses
                    // the already-cached check above.
                    fdl.putExtra("com.tormeren.camila_cabello_piano_music.extra.OVERWRITE", false);
                    // Tells the downloader to reject HTML responses, such as an error page served
                    // in place of audio.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    fdl.putStringArrayListExtra(
                            "com.tormeren.camila_cabello_piano_music.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);

                    // The foreground notification and count are raised only for a download
                    // really started: its DOWNLOADED, CANCELLED or ERROR result lowers them.
                    Notification n = getNotificationBuilder().
                            setContentText("").
                            build();
                    showForeground(n);
                    startService(fdl);
                    addPending(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    // Asks the downloader to cancel a queued or running download.
    public final void cancelDownload(String fromUri) {
        if ( currentCache != null ) {
            if ( fromUri != null && fromUri.length() > 0 ) {
                CacheItem.CacheItemState state =
                        currentCache.getState(fromUri);
                // Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED reply
                // later sets the state and lowers foregroundCount.
                if ( state == CacheItem.CacheItemState.QUEUED ||
                        state == CacheItem.CacheItemState.DOWNLOADING ) {
                    Intent fdl =
                            new Intent(
                                    "com.tormeren.camila_cabello_piano_music.FileDownloader.action.CANCEL",
                                    null, getApplicationContext(), FileDownloader.class);
                    fdl.putExtra(EXTRA_FROM_URI, fromUri);
                    fdl.putExtra("com.tormeren.camila_cabello_piano_music.extra.TIMESTAMP", System.currentTimeMillis());
                    fdl.putExtra("com.tormeren.camila_cabello_piano_music.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(
                            fdl);
                }
            }
        }
    }

    /**
     * Shorthand for startDownload with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(
                fromUri,
                false,
                false,
                null);
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so replies to the save started below are not handled by
        // this instance.
        if ( downloaderReceiver != null ) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if ( saverReceiver != null ) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if ( loaderReceiver != null ) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if ( updaterReceiver != null ) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save in AudioCacheSaver if anything changed since the last successful save;
        // startSaver registers the map for it under currentFile.
        saveIfChanged();

        if ( currentCache != null ) {
            // The listeners are detached because the map stays in the static registry after this
            // service is gone.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    /**
     * Deletes the downloaded file of a saved item and resets the item.
     * Requires network connectivity.
     *
     * @param key key of the item in the current cache
     * @return true if the item is saved in the cache and its deletion was started
     */
    public final boolean deleteItem(final String key) {
        if ( currentCache != null ) {
            if ( key != null && key.length() > 0 ) {
                if ( NetworkStatus.isConnected() ) {
                    if ( currentCache.isSaved(key) ) {
                        final String path = currentCache.getPath(key);
                        if ( path != null && path.length() > 0 ) {
                            File f = new File(path);
                            // A file already gone resets the item at once without a broadcast; an
                            // existing file is deleted in the background and the callback resets
                            // the item and reports the result.
                            if ( f.exists() ) {
                                FileDeleteTask deleteTask =
                                        new FileDeleteTask(
                                                new FileDeleteTask.FileDeleteCallback() {
                                                    @Override
                                                    public void onResult(boolean success) {
                                                        if ( success ) {
                                                            currentCache.setFlag(key, false);
                                                            currentCache.setState(key, CacheItem.CacheItemState.READY);
                                                            broadcastDeleted(key, path);

                                                        } else {
                                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,path));
                                                        }
                                                    }
                                                });
                                deleteTask.execute(path);
                            } else {
                                currentCache.setFlag(key, false);
                                currentCache.setState(key, CacheItem.CacheItemState.READY);
                            }
                        }
                        // True means deletion was started or the item reset, not that the file is
                        // gone yet; a saved item with an empty path also returns true and is left
                        // unchanged.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Retrieves a reference to the current in-memory representation of an item of the cache.
     *
     * @param fromUri original location of the item
     * @return the {@link CacheItem} holding item state, or an empty item if there is no cache
     */
    public final CacheItem getItem(String fromUri) {
        // Once onDestroy has cleared currentCache, this and the getters below return their empty
        // results: CacheItem.empty(), false or an empty string.
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Returns true if this item is known to the cache.
     *
     * @param fromUri original location of the item
     * @return true if such an item exists, false if there is no cache or
     * an item matching the given {@code fromUri} is not found in the cache
     */
    public final boolean hasItem(String fromUri) {
        return currentCache != null ? currentCache.contains(fromUri) : false;
    }

    @Override
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public final boolean isItemSaved(String fromUri) {
        return currentCache != null ? currentCache.isSaved(fromUri) : false;
    }

    @Override
    public final String getItemPath(String fromUri) {
        return currentCache != null ? currentCache.getPath(fromUri) : "";
    }

    @Override
    public final String getItemFileName(String fromUri) {
        return currentCache != null ? currentCache.getFileName(fromUri) : "";
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.CacheItemState state) {
        // Setters do nothing once currentCache has been cleared.
        if ( currentCache != null ) {
            currentCache.setState(fromUri, state);
        }
    }

    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if ( currentCache != null ) {
            currentCache.setFlag(fromUri, flag);
        }
    }

    @Override
    public final void setItemSize(String fromUri, int sizeKb) {
        if ( currentCache != null ) {
            currentCache.setSize(fromUri, sizeKb);
        }
    }

    public final void setItemSizeAndState(String fromUri, int sizeKb, CacheItem.CacheItemState state) {
        if ( currentCache != null ) {
            currentCache.setSizeAndState(fromUri, sizeKb, state);
        }
    }

    /**
     * Switching away from a named file registers and saves it first, then switches without
     * merging, so the two files' items stay apart. The first selection, while no file is current,
     * merges the items gathered so far into the selected file's map. An empty path does nothing,
     * and selecting the current file returns early.
     */
    public final void selectFile(String path) {
        if ( path.length() > 0 ) {
            if ( currentCache != null ) {
                if ( path.equals(currentFile) ) {
                    return;
                }
                if ( currentFile != null && currentFile.length() > 0 ) {
                    // Save the current file before switching.
                    registerCache(currentFile, currentCache);
                    saveCache(currentFile);
                } else {
                    switchToFile(path, true);
                    return;
                }
            }
            switchToFile(path, false);
        }
    }

    /**
     * Asks the loader to read another cache file for merging into the active map; the LOADED reply
     * does the merge and deletes the file. Files the loader once reported missing, and the current
     * file, are skipped. Nothing is recorded when the request is sent, so a second call before the
     * reply starts a second load.
     */
    public final void mergeAndDelete(String path) {
        if ( path.length() > 0 ) {
            boolean knownNotFound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if ( prefs != null ) {
                knownNotFound = prefs.getBoolean(PREFIX_NOTFOUND + path, false);
            }
            if ( !knownNotFound ) {
                if ( !path.equals(currentFile) ) {
                    Intent loader = new Intent(this, AudioCacheLoader.class);
                    loader.putExtra(EXTRA_FILENAME, path);
                    loader.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(loader);
                }
            }
        }
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Allow rebind by other, new components.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
