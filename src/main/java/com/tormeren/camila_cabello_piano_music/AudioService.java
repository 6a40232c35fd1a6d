/*
 * A started, unbound service that binds to AudioCacheService when created and plays a track only
 * once the cache holds it saved. A play intent that arrives before the binding connects is parked
 * in pendingPlay and replayed from onServiceConnected, and only the latest one is kept. Each play
 * releases the previous MediaPlayer first, so at most one player exists. The static playlist is
 * set by the playlist callbacks and read here only for the toast's title.
 */
package com.tormeren.camila_cabello_piano_music;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

/**
 * The app's player service. A play intent names a track by its key (its URL, the key of the audio
 * cache's items) and its title; the service plays the track's cached file, asked of
 * AudioCacheService, in place of what played before. The playlist managers hand it the playlist
 * it plays from.
 */
public class AudioService extends Service {
    private static final String TAG = "AudioService";
    static final String ACTION_PLAY = "com.tormeren.camila_cabello_piano_music.AudioService.action.PLAY";

    // Set on the managers' worker threads.
    static volatile Playlist playlist;

    private AudioCacheService audioCache;
    private Intent pendingPlay;
    MediaPlayer player;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // ServiceConnection callbacks and onStartCommand all run on the main thread, so
            // pendingPlay needs no lock.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            if (pendingPlay != null) {
                play(pendingPlay);
                pendingPlay = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * @param expanded the playlist that the expansion built; it replaces the one it was built from
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent createPlayIntent(Context context, AudioItem item) {
        // The track URL travels as the intent's data, which play reads back with getDataString.
        return new Intent(ACTION_PLAY, Uri.parse(item.location), context, AudioService.class)
                .putExtra(Intent.EXTRA_TITLE, item.title);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            if (audioCache != null) {
                play(intent);
            } else {
                pendingPlay = intent;
            }
        }
        // The service is not sticky, so if the process dies, a parked or unplayed request is
        // dropped rather than redelivered.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        String key = intent.getDataString();
        // A track that is not cached has nothing to play yet.
        if (!audioCache.isItemSaved(key)) {
            return;
        }
        // The old player is released before the new one is built, so switching tracks never leaves
        // it playing.
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(audioCache.getItemPath(key));
            // prepare is synchronous, so the player is ready before start; the data source is the
            // locally cached file.
            player.prepare();
            player.start();
            Playlist current = playlist;
            Toast.makeText(this, getString(R.string.now_playing, intent.getStringExtra(Intent.EXTRA_TITLE),
                    current != null ? current.title : getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers MediaPlayer's IllegalStateException and
            // IllegalArgumentException, and either way the half-built player is released.
            Log.w(TAG, "Unable to play " + key, e);
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stop();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
