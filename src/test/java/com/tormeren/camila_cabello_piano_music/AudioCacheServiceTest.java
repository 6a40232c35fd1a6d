/*
 * Drives AudioCacheService through AppHost against a local HTTP server, checking the broadcasts,
 * item states, files on disk and notifications it produces. Each test starts from the service
 * created in startCache, with its broadcasts recorded. await and settle run FileDownloader and any
 * other started services between steps. Held responses keep a download mid-body until release
 * opens, so a test can cancel it, switch files or check the foreground while it runs.
 */
package com.tormeren.camila_cabello_piano_music;

import static com.tormeren.camila_cabello_piano_music.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class AudioCacheServiceTest extends AppHost {
    /**
     * Matches FileDownloader's PREFIX plus broadcast., for its CANCELLED and PROGRESS actions.
     */
    private static final String DOWNLOADER = "com.tormeren.camila_cabello_piano_music.FileDownloader.broadcast.";
    /**
     * The served body; downloaded files are compared byte for byte against it.
     */
    private static final byte[] TRACK = "RIFF a piano note".getBytes();
    private AudioCacheService cache;
    /**
     * The download notification as last seen during a PROGRESS broadcast.
     */
    private Notification progress;

    @Before
    public void startCache() {
        // CANCELLED from FileDownloader is recorded too, since the cancel test waits for it.
        listen(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED,
                BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ERROR, BROADCAST_STATUS_CHANGE, DOWNLOADER + "CANCELLED");
        cache = service(AudioCacheService.class);
        // The progress notification is replaced by the end of the download, so it is caught here.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }, new IntentFilter(DOWNLOADER + "PROGRESS") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
    }

    private Intent command(String action, String fromUri) {
        return new Intent(app, AudioCacheService.class).setAction(action).putExtra(EXTRA_FROM_URI, fromUri);
    }

    /**
     * Serves path, downloads it through the service and waits until it is in the cache; returns
     * its URL.
     */
    private String downloaded(String path) throws Exception {
        String url = serve(path, 200, "audio/wav", TRACK, false);
        start(command(ACTION_DOWNLOAD, url));
        await(BROADCAST_DOWNLOADED);
        return url;
    }

    /**
     * Builds a second service outside AppHost's one-per-class map and points it at file, to check
     * what a separate instance reads back.
     */
    private AudioCacheService restartedOn(String file) {
        registerCache(file, null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.selectFile(file);
        return restarted;
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        String url = serve("/a.wav", 200, "audio/wav", TRACK, false);
        // An autoplay intent for AudioService, which is expected to be started when the download
        // ends.
        PendingIntent autoplay = PendingIntent.getService(app, 0,
                AudioService.createPlayIntent(app, new AudioItem(url, "A", null, null)), PendingIntent.FLAG_IMMUTABLE);
        start(command(ACTION_DOWNLOAD, url).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));
        assertEquals(url, await(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));
        String path = await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertEquals(path, cache.getItemPath(url));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isItemSaved(url));
        // The autoplay intent made AudioService the last started component.
        assertEquals(AudioService.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        // The cached file keeps the URL's file name, a.wav.
        assertEquals("a.wav", path.substring(path.length() - 5));
        assertNotNull(progress);

        // A second request for a saved URL is answered from the cache with the same path.
        start(command(ACTION_DOWNLOAD, url));
        assertEquals(path, await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));

        // Without an active network, download refuses at once and adds no item.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(url + "?again"));
        settle();
        assertFalse(cache.hasItem(url + "?again"));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // hold keeps the download after its first byte until release, so the cancel lands
        // mid-body.
        String url = serve("/slow.wav", 200, "audio/wav", TRACK, true);
        start(command(ACTION_DOWNLOAD, url));
        await(BROADCAST_DOWNLOADING);
        cache.cancelDownload(url);
        // settle runs before release, so whatever the cancel started is handled while the body is
        // still held; FileDownloader then finds the URI in its set after the next read.
        settle();
        release.countDown();
        await(DOWNLOADER + "CANCELLED");
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getItemPath(url)).exists());
    }

    @Test
    public void refusedDownloadsEndInError() throws Exception {
        // One refusal by status and one by media type; FileDownloader strips the charset suffix
        // before it compares types.
        for (String url : new String[] {serve("/gone.wav", 404, "text/plain", TRACK, false),
                serve("/page.wav", 200, "text/html; charset=utf-8", TRACK, false)}) {
            start(command(ACTION_DOWNLOAD, url));
            assertTrue(await(BROADCAST_ERROR).getStringExtra(EXTRA_FILE).contains(url));
            assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(url).state);
            assertFalse(new File(cache.getItemPath(url)).exists());
        }
    }

    @Test
    public void deletesASavedTrack() throws Exception {
        String url = downloaded("/d.wav");
        String path = cache.getItemPath(url);
        start(command(ACTION_DELETE, url));
        assertEquals(path, await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemSaved(url));
        // A delete keeps the item but returns it to READY.
        assertEquals(CacheItem.CacheItemState.READY, cache.getItem(url).state);
    }

    @Test
    public void savesTheIndexAndLoadsItBack() throws Exception {
        // Selecting a file that has not yet been written is expected to broadcast ERROR first.
        cache.selectFile("index5");
        await(BROADCAST_ERROR);
        String url = downloaded("/s.wav");
        start(new Intent(app, AudioCacheService.class).setAction(ACTION_SAVE_CACHE));
        assertEquals("index5", await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        // Nothing changed since: nothing is saved.
        start(new Intent(app, AudioCacheService.class).setAction(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        settle();
        // The save command is still the last started intent, so nothing further was started.
        assertEquals(AudioCacheService.class.getName(), started.get(started.size() - 1).getComponent().getClassName());

        // A separate instance reading index5 finds the item saved, at the same path.
        AudioCacheService restarted = restartedOn("index5");
        assertEquals("index5", await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(restarted.isItemSaved(url));
        assertEquals(cache.getItemPath(url), restarted.getItemPath(url));
    }

    @Test
    public void switchesFilesAndMergesOneIn() throws Exception {
        // Items belong to the selected file: switching saves the current file and loads the other,
        // so k1 and k2 are not seen together until the merge.
        cache.selectFile("a6");
        cache.setItemState("k1", CacheItem.CacheItemState.READY);
        cache.selectFile("b6");
        await(BROADCAST_SAVED);
        assertFalse(cache.hasItem("k1"));
        cache.setItemState("k2", CacheItem.CacheItemState.READY);
        cache.selectFile("a6");
        await(BROADCAST_SAVED);
        assertTrue(cache.hasItem("k1"));
        assertFalse(cache.hasItem("k2"));

        // Merging b6 into a6 loads its items into the current file and deletes b6 afterwards, so
        // the test settles until the file is gone.
        cache.mergeAndDelete("b6");
        assertEquals("b6", await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(cache.hasItem("k1") && cache.hasItem("k2"));
        while (app.getFileStreamPath("b6").exists()) {
            settle();
        }
        assertNull(findCache("b6"));
    }

    @Test
    public void aDownloadForAFileNoLongerCurrentIsSavedInThatFile() throws Exception {
        // A download started under a7 ends after b7 has become current; it must land in a7, not in
        // b7.
        cache.selectFile("a7");
        String url = serve("/late.wav", 200, "audio/wav", TRACK, true);
        start(command(ACTION_DOWNLOAD, url));
        await(BROADCAST_DOWNLOADING);
        cache.selectFile("b7");
        await(BROADCAST_SAVED);
        release.countDown();
        String path = await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertFalse(cache.hasItem(url));

        AudioCacheService restarted = restartedOn("a7");
        await(BROADCAST_LOADED);
        assertTrue(restarted.isItemSaved(url));
        assertEquals(path, restarted.getItemPath(url));
    }

    @Test
    public void answersThroughItsBinder() {
        @SuppressWarnings("unchecked")
        AudioCacheService api = ((ServiceBinder<AudioCacheService>) cache.onBind(new Intent())).getService();
        // As these asserts expect, a status change broadcasts the state before it: a new item
        // counts as READY, so QUEUED reports READY and DOWNLOADING then reports QUEUED.
        api.setItemSizeAndState("http://localhost/k.wav", 120, CacheItem.CacheItemState.QUEUED);
        Intent change = await(BROADCAST_STATUS_CHANGE);
        assertEquals("READY", change.getStringExtra(EXTRA_STATUS));
        assertEquals("http://localhost/k.wav", change.getStringExtra(EXTRA_FILE));
        assertTrue(api.hasItem("http://localhost/k.wav"));
        assertEquals(120, api.getItem("http://localhost/k.wav").sizeKb);
        api.setItemState("http://localhost/k.wav", CacheItem.CacheItemState.DOWNLOADING);
        assertEquals("QUEUED", await(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
        api.setItemFlag("http://localhost/k.wav", true);
        assertTrue(api.isItemSaved("http://localhost/k.wav"));
        assertEquals("", api.getItemPath("http://localhost/none.wav"));
    }

    @Test
    public void theMapPastItsSizeDeletesItsLeastRecentlyUsedFile() throws Exception {
        String url = downloaded("/old.wav");
        String path = cache.getItemPath(url);
        // Counting the downloaded item, defaultCacheSize new keys put the map one past its size,
        // and the downloaded item is the least recently used.
        for (int i = 0; i < defaultCacheSize(); i++) {
            cache.setItemState("k" + i, CacheItem.CacheItemState.READY);
        }
        Intent deleted = await(BROADCAST_DELETED);
        assertEquals(url, deleted.getStringExtra(EXTRA_FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasItem(url));
    }

    @Test
    public void theLastOfSeveralDownloadsEndsTheForegroundAndSaves() throws Exception {
        cache.selectFile("index10");
        String first = serve("/one.wav", 200, "audio/wav", TRACK, false);
        // Only the second body is held, so the first download finishes while another is still
        // running.
        String second = serve("/two.wav", 200, "audio/wav", TRACK, true);
        start(command(ACTION_DOWNLOAD, first));
        start(command(ACTION_DOWNLOAD, second));
        await(BROADCAST_DOWNLOADED);
        // The foreground stays while a download remains and ends with the last one, which also
        // saves index10.
        assertFalse(shadowOf(cache).isForegroundStopped());
        release.countDown();
        await(BROADCAST_DOWNLOADED);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("index10", await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void aDownloadThatDoesNotStartRaisesNoForeground() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline attempt.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(command(ACTION_DOWNLOAD, "http://localhost/offline.wav"));
        // A download refused for being offline never reached the foreground.
        assertNull(shadowOf(cache).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        downloaded("/online.wav");
        // The later successful download still ends its foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
