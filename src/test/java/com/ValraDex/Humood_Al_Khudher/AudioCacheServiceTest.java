/*
 * Tests the audio cache service against a local podcast host: downloads, cancels, deletes and
 * failures are started through intents or direct calls, and each test waits on the service's own
 * state for the outcome. Every test starts from a booted app whose two cache files are
 * unregistered, with audio_cache.dat current. The last test checks that positions and states
 * written to two files come back in a freshly built service after one file is merged into the
 * other.
 */
package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String H = "com.ValraDex.Humood_Al_Khudher.";
    /**
     * A stub host is expected on port 18089; the first test compares the downloaded file with the
     * same file under stubs/podcast-host.
     */
    private static final String EPISODE = "http://localhost:18089/audio/Podcast28918-1.wav";
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = AndroidHost.boot();
        // a new process: no cache file is registered yet
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast28918_cache.dat", null);
        cache = AndroidHost.service(AudioCacheService.class);
        // setCurrentFile needs the instance that service() returned, and the tests rely on
        // audio_cache.dat being current unless they switch it themselves.
        cache.setCurrentFile("audio_cache.dat");
        AndroidHost.pump();
    }

    private void send(String action, String uri) {
        // For example, send("DELETE", EPISODE) starts the service with action H +
        // "AudioCache.action.DELETE"; every request made here carries AUTOPLAY false.
        app.startService(new Intent(H + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(H + "extra.FROM_URI", uri).putExtra(H + "extra.AUTOPLAY", false));
    }

    private void download(String uri, CacheItem.CacheState end) {
        send("DOWNLOAD", uri);
        // end need not be a final state: DOWNLOADING is passed to catch a transfer that is still
        // running, and the state's name labels the wait.
        AndroidHost.await(end.name(), 10000, () -> cache.getState(uri) == end);
    }

    @Test
    public void downloadStoresTheFileAndSavesItsState() throws Exception {
        download(EPISODE, CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getPath(EPISODE));
        assertEquals(new File("stubs/podcast-host/audio/Podcast28918-1.wav").length(), file.length());

        // Reading the file into a new map shows the state reached disk, not just the service's
        // memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(app, "audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(EPISODE));
        assertTrue(saved.isDownloaded(EPISODE));
        assertEquals(file.getPath(), cache.getFilePath(saved.getItem(EPISODE).fileName));
    }

    @Test
    public void cancelStopsTheDownload() {
        // The test relies on the ?slow query keeping the transfer in DOWNLOADING long enough to
        // cancel it.
        String slow = EPISODE + "?slow";
        download(slow, CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(slow);
        AndroidHost.await("CANCELLED", 5000, () -> cache.getState(slow) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(slow));
        // Cancelling must also leave no partial file at the download's path.
        assertFalse(new File(cache.getPath(slow)).exists());
    }

    /** The cancel's reply lands after the user switched to another cache file, which lacks the episode. */
    @Test
    public void aCancelRepliedAfterASwitchOfCacheFileStillEndsTheDownload() {
        String slow = EPISODE + "?slow";
        download(slow, CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(slow);
        cache.setCurrentFile("Podcast28918_cache.dat");
        // Only the end of isDownloading is checked, because the newly current file holds no entry
        // for the episode.
        AndroidHost.await("the download released", 5000, () -> !cache.isDownloading(slow));
    }

    @Test
    public void deleteRemovesTheFile() {
        download(EPISODE, CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getPath(EPISODE));
        send("DELETE", EPISODE);
        AndroidHost.await("deleted", 5000, () -> !cache.isDownloaded(EPISODE));
        assertFalse(file.exists());
        // A deleted episode goes back to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getState(EPISODE));
    }

    @Test
    public void unreachableOrMissingEpisodesEndInErrorWithTheirMessage() {
        List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(H + "AudioCache.broadcast.ERROR");
        // An intent that has categories matches a filter only if the filter holds all of them, so
        // DEFAULT is added in case the service's broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // The first is expected to fail to connect on port 1 and the second to get a 404 from the
        // host; exactly one ERROR broadcast per failure, in this order, is required.
        String[] uris = {"http://localhost:1/x.wav", "http://localhost:18089/audio/missing.wav"};
        for (String uri : uris) {
            download(uri, CacheItem.CacheState.ERROR);
        }
        assertEquals(2, errors.size());
        for (int n = 0; n < 2; n++) {
            assertEquals(uris[n], errors.get(n).getStringExtra(H + "extra.FROM_URI"));
            assertTrue(errors.get(n).getStringExtra(H + "extra.ERROR_MESSAGE").length() > 0);
        }
        assertTrue(errors.get(1).getStringExtra(H + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void positionsAndStatesSurviveARestart() {
        // an earlier run kept one episode in the section's file and one in the shared file
        String other = "http://localhost:18089/audio/Podcast28918-2.wav";
        cache.setCurrentFile("Podcast28918_cache.dat");
        cache.setValue(EPISODE, 1234, CacheItem.CacheState.PAUSED);
        cache.setCurrentFile("audio_cache.dat");
        cache.setValue(other, 99, CacheItem.CacheState.STOPPED);
        // The test relies on onDestroy and the pump writing both files, as the end of a process
        // would.
        cache.onDestroy();
        AndroidHost.pump();

        // the process ends; a new one starts the service and opens the files as a screen does
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast28918_cache.dat", null);
        // Built directly rather than through AndroidHost, so this is a second instance that has
        // only the files to go on.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("audio_cache.dat");
        fresh.mergeAndDeleteFile("Podcast28918_cache.dat");
        // The section file disappearing marks the merge as done; values are read only after that.
        AndroidHost.await("merged", 5000, () -> !app.getFileStreamPath("Podcast28918_cache.dat").exists());
        assertEquals(1234, fresh.getValue(EPISODE));
        assertEquals(CacheItem.CacheState.PAUSED, fresh.getState(EPISODE));
        assertEquals(99, fresh.getValue(other));
        assertEquals(CacheItem.CacheState.STOPPED, fresh.getState(other));
    }
}
