/*
 * Runs the app once and prints what it shows instead of asserting. It prints each grid row's title
 * and state once the playlist is ready, and again after the first track has been tapped,
 * downloaded and started, followed by the latest toast.
 */
package com.tormeren.camila_cabello_piano_music;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * README's example: starts the app with Robolectric as its Android host, prints the tracks that
 * the grid shows, then taps the first one, which is downloaded from the server that README starts
 * and played. Run with: mvn -q test -Dtest=StartExample
 */
public class StartExample extends AppHost {

    /**
     * Gives the main looper 100 ms to lay out the rows, then prints each visible row's title and
     * state on one line.
     */
    private void printGrid(RecyclerView grid) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText() + " - "
                    + ((TextView) grid.getChildAt(i).findViewById(R.id.track_state)).getText());
        }
    }

    @Test
    public void start() {
        String prefix = PlaylistManager.getPrefix() + "broadcast.";
        listen(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_SAVED", AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ERROR);
        service(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // Either broadcast ends the wait: SAVED when the playlist was built from the arrays,
        // LOADED when a saved file was found.
        await(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_SAVED");
        RecyclerView grid = activity.findViewById(R.id.tracks);
        printGrid(grid);

        // Robolectric's media player decodes nothing: it is told each file's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The tap downloads the track. After the download broadcast, settle lets playback start
        // before the grid and the toast are printed again.
        grid.getChildAt(0).performClick();
        await(AudioCacheService.BROADCAST_DOWNLOADED);
        settle();
        printGrid(grid);
        System.out.println(ShadowToast.getTextOfLatestToast());
    }
}
