/*
 * Exercises PlaylistManager through its intents (load, expand, save and cancel), each answered by
 * a broadcast that the tests await and inspect. Action and extra names are spelled out from the
 * manager's prefix and extra prefix. Loading reads JSON files written here with a chosen
 * timestamp. Expanding fills the current playlist from the track arrays and can save it. Both
 * leave the very same playlist instance in AudioService. The expand test is repeated against the
 * other manager classes, each under its own prefix.
 */
package com.tormeren.camila_cabello_piano_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

public class PlaylistManagerTest extends AppHost {
    private static final String PREFIX = PlaylistManager.getPrefix();
    private static final String EXTRA = "com.tormeren.camila_cabello_piano_music.PlaylistManager.extra.";

    @Before
    public void listenToManager() {
        // Listens to all five outcomes, so a test can await either success or ERROR. The static
        // current playlist is then cleared for each test.
        listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.ERROR");
        PlaylistManager.setCurrentPlaylist(null);
    }

    private void writeFile(String name, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name.
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private void writePlaylist(String name, long timestamp) throws Exception {
        // The timestamp is what a load compares with the max age; the track list is empty.
        writeFile(name, "{\"timestamp\":" + timestamp + ",\"id\":\"p1\",\"title\":\"Piano\",\"tracks\":[]}");
    }

    /**
     * Returns the outcome of one load. That is the broadcast's STATUS extra when it has one,
     * otherwise the status the manager stored, read back with readStatus. A max age of 0 or less
     * sends no extra, so createLoadIntent's own value applies.
     */
    private String loadStatus(String filename, long maxAge) {
        Intent load = PlaylistManager.createLoadIntent(app, filename);
        if (maxAge > 0) {
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        start(load);
        Intent result = await(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.ERROR");
        return result.hasExtra(EXTRA + "STATUS") ? result.getStringExtra(EXTRA + "STATUS")
                : PlaylistManager.readStatus(app).name();
    }

    private Intent expandIntent(String filename) {
        // Asks the manager to fill the current playlist from the three track arrays and then save
        // it under filename.
        return new Intent(PREFIX + "action.EXPAND", null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        writePlaylist("saved.json", System.currentTimeMillis());
        start(PlaylistManager.createLoadIntent(app, "saved.json"));
        Intent loaded = await(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Piano", PlaylistManager.getCurrentPlaylist().title);
        assertEquals(LoadStatus.FRESH, PlaylistManager.readStatus(app));
        // Loading hands AudioService the same object as the current playlist.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadOutcomesFollowTheFileAndItsAge() throws Exception {
        long now = System.currentTimeMillis();
        // old.json is 90,000,000 ms (25 hours) old, and future.json lies one minute ahead. With a
        // 24-hour max age (86,400,000 ms) the old file is STALE; with 90,060,000 ms, one minute
        // over its age, it is FRESH. The future file is STALE too.
        writePlaylist("old.json", now - 90000000L);
        writePlaylist("future.json", now + 60000L);
        writeFile("corrupt.json", "{\"id\":");
        assertEquals("NOT_FOUND", loadStatus("missing.json", 0));
        assertEquals("STALE", loadStatus("old.json", 86400000L));
        assertEquals("FRESH", loadStatus("old.json", 90060000L));
        assertEquals("STALE", loadStatus("future.json", 86400000L));
        // createLoadIntent's max age of 0 takes a file of any age.
        assertEquals("FRESH", loadStatus("old.json", 0));
        assertEquals("ERROR_LOADING", loadStatus("corrupt.json", 0));
        // An empty name fails as ERROR_LOADING, unlike a missing file, which is NOT_FOUND.
        assertEquals("ERROR_LOADING", loadStatus("", 0));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        // Expanding needs a current playlist; this empty one gets the three array tracks added.
        Playlist empty = new Playlist("p1", "Piano");
        PlaylistManager.setCurrentPlaylist(empty);
        start(expandIntent("expanded.json"));
        // EXPANDED arrives first, then SAVED, because SAVE_AFTER_EXPANDING is set.
        assertEquals("p1", await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        await(PREFIX + "broadcast.PLAYLIST_SAVED");
        assertEquals(3, PlaylistManager.getCurrentPlaylist().tracks.size());
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // Reads the file back to check the title and the second array track, Piano in C.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.json");
        Playlist saved = loader.getPlaylist(app);
        assertEquals("Piano", saved.title);
        assertEquals("http://localhost:8000/piano_c.wav", saved.tracks.get(1).location);
        assertEquals("Piano in C", saved.tracks.get(1).title);
    }

    /**
     * Sends the expand intent to another manager class under its own action prefix and returns how
     * many tracks AudioService then holds. That prefix's broadcast is listened to first.
     */
    private int tracksHandedToAudioService(Class<?> manager, String prefix) {
        listen(prefix + "broadcast.PLAYLIST_EXPANDED");
        start(expandIntent("").setComponent(new ComponentName(app, manager)).setAction(prefix + "action.EXPAND"));
        await(prefix + "broadcast.PLAYLIST_EXPANDED");
        return AudioService.playlist.tracks.size();
    }

    @Test
    public void theOtherManagersHandAudioServiceTheExpandedPlaylistToo() {
        // Each manager keeps its own current playlist, so each is given one before expanding.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("p1", "Piano"));
        Audioplayer_1586885503_4421b299de_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Piano"));
        Audioplayer_1586885502_e707e23f2e_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Piano"));
        assertEquals(3, tracksHandedToAudioService(AudioplayerPlaylistManager.class,
                AudioplayerPlaylistManager.getActionPrefix()));
        assertEquals(3, tracksHandedToAudioService(Audioplayer_1586885503_4421b299de_PlaylistManager.class,
                "com.tormeren.camila_cabello_piano_music.Audioplayer_1586885503_4421b299de.PlaylistManager."));
        assertEquals(3, tracksHandedToAudioService(Audioplayer_1586885502_e707e23f2e_PlaylistManager.class,
                Audioplayer_1586885502_e707e23f2e_PlaylistManager.getActionPrefix()));
    }

    @Test
    public void expandingFailsWithoutACurrentPlaylistOrWithArraysThatDontFit() {
        // No current playlist yet, so this expand fails.
        start(expandIntent("expanded.json"));
        assertEquals("ERROR_EXPANDING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Piano"));
        // Swaps the titles for a platform array that does not fit the three files; the error still
        // names the playlist's id.
        start(expandIntent("expanded.json").putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes));
        Intent error = await(PREFIX + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("p1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        Intent save = new Intent(PREFIX + "action.SAVE", null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "current.json");
        start(save);
        // With no current playlist, the save fails; the same intent is then reused once one is
        // set.
        assertEquals("ERROR_SAVING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        PlaylistManager.setCurrentPlaylist(new Playlist("p2", "Saved"));
        start(save);
        assertEquals("current.json", await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "current.json");
        assertEquals("p2", loader.getPlaylist(app).id);
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        writePlaylist("saved.json", System.currentTimeMillis());
        // The running manager's worker looper is reached through its private mServiceLooper field.
        PlaylistManager manager = service(PlaylistManager.class);
        // Holds the worker, so the load is still under way when the cancel comes.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        start(PlaylistManager.createLoadIntent(app, "saved.json"));
        // The cancel is sent while the load still sits in the paused worker.
        start(new Intent(PREFIX + "action.CANCEL", null, app, PlaylistManager.class));
        shadowOf(worker).unPause();
        // Once the worker resumes, the load ends as CANCELLED_LOADING and leaves no current
        // playlist.
        assertEquals("CANCELLED_LOADING", await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }
}
