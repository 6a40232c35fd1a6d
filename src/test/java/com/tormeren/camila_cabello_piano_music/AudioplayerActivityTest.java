/*
 * Drives AudioplayerActivity under Robolectric and checks three things: what the track grid shows,
 * what a long press on a track reports, and how a tap plays a track, whether cached or not. Each
 * test builds the activity through startAndShowTitles, which waits for the playlist broadcast
 * named as the expected outcome and then reads the titles off the laid-out grid. The tap tests
 * first save a one-track playlist that points at a locally served file, so the activity loads that
 * file instead of the arrays. The current playlist is static, so @Before clears it before any
 * activity is built.
 */
package com.tormeren.camila_cabello_piano_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AudioplayerActivityTest extends AppHost {
    /**
     * Broadcast actions hang off PlaylistManager's prefix. Tests await PLAYLIST_SAVED when the
     * grid was built from the arrays and PLAYLIST_LOADED when it came from a saved file.
     */
    private static final String PREFIX = PlaylistManager.getPrefix() + "broadcast.";
    /**
     * First track of the grid built from the arrays, titled Piano in A; the tag tests key their
     * metadata on this URL.
     */
    private static final String TRACK_A = "http://localhost:8000/piano_a.wav";
    private AudioplayerActivity activity;
    private RecyclerView grid;

    @Before
    public void startInANewProcess() {
        // The current playlist outlives a single test, so clearing it keeps one test from starting
        // with a playlist left by another.
        PlaylistManager.setCurrentPlaylist(null);
        listen(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_SAVED", AudioCacheService.BROADCAST_DOWNLOADED);
        // Android would start it as the activity binds it.
        service(AudioCacheService.class);
    }

    /**
     * Builds a fresh activity and waits for the given playlist broadcast. It then gives the main
     * looper 100 ms so the grid lays out its rows. Only laid-out children are read, so the list
     * holds what is on screen, not the whole adapter.
     */
    private List<String> startAndShowTitles(String outcome) {
        activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        await(outcome);
        grid = activity.findViewById(R.id.tracks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Starts on the arrays' playlist and long-presses its first row. The first dialog must be the
     * progress dialog; the track info follows later.
     */
    private void longPressTheFirstTrack() {
        startAndShowTitles(PREFIX + "PLAYLIST_SAVED");
        grid.getChildAt(0).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    // Dialog 2; dialog 3 is an AlertDialog too.
    private static AlertDialog trackInfoDialog() {
        // ProgressDialog extends AlertDialog, so the latest alert dialog is the progress one until
        // the info is ready. Returning null in that case makes until keep asking.
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest instanceof ProgressDialog ? null : latest;
    }

    /**
     * Metadata is keyed by data source, built here from the URL with an empty header map. A cached
     * track is keyed by its file path instead.
     */
    private void register(String source, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source, new HashMap<String, String>()), key, value);
    }

    @Test
    public void startsWithTheTracksOfItsArraysThenWithTheSavedPlaylist() {
        // The first start ends with PLAYLIST_SAVED. The second, run after the current playlist is
        // cleared, ends with PLAYLIST_LOADED from the file the first start wrote, and it must show
        // the same three titles.
        List<String> titles = Arrays.asList("Piano in A", "Piano in C", "Piano in E");
        assertEquals(titles, startAndShowTitles(PREFIX + "PLAYLIST_SAVED"));
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(titles, startAndShowTitles(PREFIX + "PLAYLIST_LOADED"));
    }

    @Test
    public void longPressShowsTheTrackTags() {
        register(TRACK_A, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A Pianist");
        register(TRACK_A, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Piano Notes");
        register(TRACK_A, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        // 217000 ms is 217 s, which the Details line shows as 3:37 after the year. The lines come
        // in the order artist, album, details, location.
        register(TRACK_A, MediaMetadataRetriever.METADATA_KEY_DURATION, "217000");
        longPressTheFirstTrack();
        AlertDialog info = until(AudioplayerActivityTest::trackInfoDialog, "track info");
        assertEquals("Piano in A", shadowOf(info).getTitle());
        assertEquals("Artist: A Pianist\nAlbum: Piano Notes\nDetails: 2018, 3:37\nLocation: " + TRACK_A,
                shadowOf(info).getMessage());
        assertTrue(activity.trackInfoDialogShown);
    }

    @Test
    public void aTrackWithoutTagsShowsTitleAndLocationOnly() {
        // A duration alone makes no Details line: with only 500 ms registered, the title is
        // followed by Location and nothing else.
        register(TRACK_A, MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        longPressTheFirstTrack();
        AlertDialog info = until(AudioplayerActivityTest::trackInfoDialog, "track info");
        assertEquals("Piano in A", shadowOf(info).getTitle());
        assertEquals("Location: " + TRACK_A, shadowOf(info).getMessage());
    }

    @Test
    public void anUnreadableTrackShowsAToast() {
        // Reading TRACK_A's tags throws, so the info step fails instead of showing a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK_A, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        longPressTheFirstTrack();
        // The failure is reported as a toast with this string, which appears only after the
        // progress dialog, hence until.
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                until(ShadowToast::getTextOfLatestToast, "toast"));
        // Dialog 3 is gone (Robolectric's removeDialog leaves the dialog itself up).
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(trackInfoDialog());
        // The exception's own message ends up in trackInfoMessage.
        assertTrue(activity.trackInfoMessage.contains("unreadable"));
    }

    // A saved playlist of one track served here, whose files the media player takes.
    private String startWithATrackAt(String path) throws Exception {
        // Serves a few bytes at path with status 200 and type audio/wav; the returned URL becomes
        // the playlist's only track.
        String url = serve(path, 200, "audio/wav", "RIFF a piano note".getBytes(), false);
        Playlist playlist = new Playlist("piano", "Piano Music");
        playlist.tracks.add(new AudioItem(url, "Served", null, null));
        // Saving before the activity starts makes it load this file, which is why PLAYLIST_LOADED
        // is awaited below.
        new Playlist.PlaylistLoader(playlist).save(app, AudioplayerActivity.PLAYLIST_FILE);
        // Robolectric's media player needs to be told each source's length: 500 ms, with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        startAndShowTitles(PREFIX + "PLAYLIST_LOADED");
        return url;
    }

    // Has the audio cache download the track, as a tap would, and gives its file.
    private String cache(String url) {
        // Starts the download directly rather than by a tap, then returns the local path carried
        // by the DOWNLOADED broadcast.
        start(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        return await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    private void assertPlays(String path) {
        // The player field stays null until something plays (see the last test), so until polls
        // for it.
        MediaPlayer player = until(() -> service(AudioService.class).player, "a player");
        // A cached track is played from its plain file path, not from its URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The toast names the track and the playlist title set in startWithATrackAt.
        assertEquals("Playing Served from Piano Music", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnACachedTrackPlaysItsCachedFile() throws Exception {
        String url = startWithATrackAt("/cached.wav");
        String path = cache(url);
        // Counts the intents started so far, so the first one started after the tap can be picked
        // out. It must go to AudioService, not start another download.
        int downloads = started.size();
        grid.getChildAt(0).performClick();
        assertPlays(path);
        assertEquals(AudioService.class.getName(), started.get(downloads).getComponent().getClassName());
    }

    @Test
    public void theTagsOfACachedTrackAreReadFromItsFile() throws Exception {
        String url = startWithATrackAt("/tagged.wav");
        String path = cache(url);
        // Keyed by the file path alone, so the artist is found only if the tags are read from the
        // cached file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cached");
        grid.getChildAt(0).performLongClick();
        AlertDialog info = until(AudioplayerActivityTest::trackInfoDialog, "track info");
        // The Location line still shows the track's URL, not the file.
        assertEquals("Artist: Cached\nLocation: " + url, shadowOf(info).getMessage());
    }

    @Test
    public void tapOnAnUncachedTrackDownloadsItThenPlaysIt() throws Exception {
        startWithATrackAt("/uncached.wav");
        grid.getChildAt(0).performClick();
        // The tap first downloads the track, and the path in that broadcast is what must then
        // play.
        assertPlays(await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void aPlayRequestOfATrackNotCachedPlaysNothing() {
        start(AudioService.createPlayIntent(app, new AudioItem(TRACK_A, "Piano in A", null, null)));
        // settle lets the request run its course; a player still null shows nothing was played for
        // a track never downloaded.
        settle();
        assertNull(service(AudioService.class).player);
    }
}
