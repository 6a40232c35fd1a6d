/*
 * Shows the current playlist as a two-column grid and drives the other services from it. It starts
 * and binds AudioCacheService, asks PlaylistManager to load the playlist file or to expand one
 * from resources, and redraws on their local broadcasts. A tap starts AudioService directly, or
 * asks the cache to download first with a PendingIntent that plays afterwards. A long press runs a
 * TrackInfoLoader whose results are posted to the main thread and fill the fields dialog 2 shows,
 * and those fields survive restarts through the saved instance state.
 */
package com.tormeren.camila_cabello_piano_music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a grid of the playlist's tracks. A tap plays a track, downloading it into the audio
 * cache first if need be; a long press shows its tags (dialog 2, with dialog 3 while they are read).
 */
public class AudioplayerActivity extends Activity {
    private static final String TAG = "AudioplayerActivity";
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    private static final String EXTRA = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.";
    /**
     * These are the ids passed to showDialog, and onCreateDialog builds the matching dialog for
     * each.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING = 3;

    // What dialog 2 shows, filled by ResultCallbackHandler and ShowTrackRunnable.
    String trackInfoMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDetails;
    String trackComment;
    String trackLocation;
    /**
     * This flag is saved along with the title and text, onCreate restores those two only when it
     * was true, and the dialog's OK button clears it.
     */
    boolean trackInfoDialogShown;
    private String trackInfoText;
    private TrackInfoLoader trackInfoLoader;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final Receiver receiver = new Receiver();
    private final CacheConnection cacheConnection = new CacheConnection();
    /**
     * This is null until the binding connects and again after it drops, and isCached treats null
     * as not cached.
     */
    AudioCacheService audioCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        // Dialog 2 is built again after a restart, so what it shows is kept.
        if (savedInstanceState != null && savedInstanceState.getBoolean("trackInfoDialogShown")) {
            trackInfoDialogShown = true;
            trackTitle = savedInstanceState.getString("trackTitle");
            trackInfoText = savedInstanceState.getString("trackInfoText");
        }

        // The filter must list CATEGORY_DEFAULT, because a broadcast carrying a category the
        // filter lacks does not match it.
        String prefix = PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // The service is started as well as bound, so it keeps running after this activity unbinds
        // in onDestroy.
        startService(new Intent(this, AudioCacheService.class).setAction(AudioCacheService.ACTION_START));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // A playlist kept from an earlier activity instance is shown at once; otherwise Receiver
        // shows the tracks on PLAYLIST_LOADED and expands a playlist on PLAYLIST_NOT_LOADED.
        if (PlaylistManager.getCurrentPlaylist() != null) {
            showTracks(PlaylistManager.getCurrentPlaylist());
        } else {
            startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("trackInfoDialogShown", trackInfoDialogShown);
        outState.putString("trackTitle", trackTitle);
        outState.putString("trackInfoText", trackInfoText);
    }

    @Override
    protected void onDestroy() {
        cancelTrackInfoLoader(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void showTracks(Playlist playlist) {
        // The list is refilled in place because the adapter reads tracks directly, and a null
        // playlist leaves the grid empty.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Expands an empty playlist from the track arrays and saves it, for a first start.
     */
    private void expandPlaylist() {
        // The empty playlist is made current first; the expand request then names the four
        // resource arrays and the file to save the result to.
        PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        startService(new Intent(PlaylistManager.getPrefix() + "action.EXPAND", null, this, PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private boolean isCached(AudioItem item) {
        return audioCache != null && audioCache.isItemSaved(item.location);
    }

    /**
     * Plays a cached track at once; has any other downloaded first, with AudioService started on it
     * when the download ends.
     */
    void play(AudioItem item) {
        Intent play = AudioService.createPlayIntent(this, item);
        // A cached track plays at once. Otherwise the cache service downloads it and, with
        // AUTOPLAY set, receives this play intent wrapped in a PendingIntent so it can start
        // AudioService itself.
        if (isCached(item)) {
            startService(play);
        } else {
            // FLAG_IMMUTABLE exists from API 23 (M), and below that no flag is passed.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            startService(new Intent(this, AudioCacheService.class)
                    .setAction(AudioCacheService.ACTION_DOWNLOAD)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, item.location)
                    .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                    .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getService(this, 0, play, flags)));
        }
    }

    /**
     * Reads the track's tags, from its cached file if there is one, with dialog 3 up meanwhile.
     */
    void showTrackInfo(AudioItem item) {
        // A new long press cancels the earlier loader first, so only one loader runs and
        // trackInfoMessage starts empty.
        cancelTrackInfoLoader(this);
        trackInfoMessage = null;
        showDialog(DIALOG_READING);
        // A cached track is read from its local file, and any other track from its URL.
        trackInfoLoader = new TrackInfoLoader(isCached(item) ? audioCache.getItemPath(item.location) : item.location,
                new TrackInfoLoadListener(this, item));
        trackInfoLoader.start();
    }

    /**
     * On the loader's thread: has ResultCallbackHandler take the tags on the main thread,
     * ShowTrackRunnable a track without tags, TrackInfoErrorRunnable a failure.
     */
    static void onTrackInfoLoaded(AudioplayerActivity activity, AudioItem item, TrackInfo info) {
        // A null info means the read failed, and trackInfoMessage is logged as the reason.
        if (info == null) {
            Log.w(TAG, "Unable to get the track info of " + item.location + ": " + activity.trackInfoMessage);
            activity.runOnUiThread(new TrackInfoErrorRunnable(activity));
        } else if (!info.hasTags()) {
            activity.runOnUiThread(new ShowTrackRunnable(activity, item));
        } else {
            // Only the non-empty details are joined, with commas: year null, genre Pop and
            // duration 185000 give "Pop, 3:05".
            StringBuilder details = new StringBuilder();
            for (String detail : new String[] {info.year, info.genre, duration(info.duration)}) {
                if (detail != null && detail.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(detail);
                }
            }
            final ResultInfo result = new ResultInfo(info.artist, info.album, details.toString());
            final ResultCallback callback = new ResultCallbackHandler(activity, item);
            // ResultInfo and the callback are built on the loader thread, and only
            // callback.onResult runs on the main thread.
            activity.runOnUiThread(() -> callback.onResult(result));
        }
    }

    // Milliseconds as m:ss.
    private static String duration(String millis) {
        try {
            // 185000 ms is 185 s, shown as 3:05, while a null or non-numeric value throws
            // NumberFormatException and yields null, which the caller skips.
            long seconds = Long.parseLong(millis) / 1000;
            return String.format("%d:%02d", seconds / 60, seconds % 60);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Fills dialog 2's text from the track fields.
    static void fillTrackInfoText(AudioplayerActivity activity) {
        // Each non-empty field becomes one line formatted through its label string, so missing
        // tags leave no blank lines, and the result is what onCreateDialog shows and
        // onSaveInstanceState keeps.
        StringBuilder text = new StringBuilder();
        int[] labels = {R.string.track_artist, R.string.track_album, R.string.track_details,
                R.string.track_comment, R.string.track_location};
        String[] values = {activity.trackArtist, activity.trackAlbum, activity.trackDetails,
                activity.trackComment, activity.trackLocation};
        for (int i = 0; i < labels.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(activity.getString(labels[i], values[i]));
            }
        }
        activity.trackInfoText = text.toString();
    }

    // Stops the loader of an earlier track info.
    static void cancelTrackInfoLoader(AudioplayerActivity activity) {
        if (activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel();
            activity.trackInfoLoader = null;
        }
    }

    // Drops the old dialog 2, so that it is built again with the new text.
    static void removeTrackInfoDialog(AudioplayerActivity activity) {
        // Managed dialogs are built once by onCreateDialog and then reused by showDialog, so
        // without this the old title and text would appear again.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_READING) {
            ProgressDialog reading = new ProgressDialog(this);
            reading.setMessage(getString(R.string.reading_track_info));
            // Cancelling the progress dialog also cancels the loader it is waiting on.
            reading.setOnCancelListener(dialog -> cancelTrackInfoLoader(this));
            return reading;
        }
        if (id == DIALOG_TRACK_INFO) {
            // The dialog takes trackTitle and trackInfoText only when it is created, and OK clears
            // trackInfoDialogShown so a restart does not bring it back.
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> trackInfoDialogShown = false)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are matched by suffix because the PlaylistManager prefix comes from
            // getPrefix at runtime, and a playlist that fails to load leads to expanding one from
            // resources.
            if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
                showTracks(PlaylistManager.getCurrentPlaylist());
            } else {
                // A track's cache state changed.
                adapter.notifyDataSetChanged();
            }
        }
    }

    final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Tells the service which cache file this activity uses, then redraws so that rows,
            // all shown as not cached while unbound, show their real state.
            audioCache.selectFile(CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            state = view.findViewById(R.id.track_state);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // The label is recomputed from the cache service on every bind, which is why a cache
            // broadcast redraws every row.
            holder.state.setText(isCached(item) ? R.string.cached : R.string.not_cached);
            // Listeners are set again on each bind because holders are reused for other positions,
            // and the lambdas capture this position's item.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
