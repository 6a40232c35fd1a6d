package com.tormeren.camila_cabello_piano_music;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's player service. The playlist managers hand it the playlist it plays from.
 */
public class AudioService extends Service {

    // Set on the managers' worker threads.
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * @param expanded the playlist that the expansion replaces; the new one keeps its id and title
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
