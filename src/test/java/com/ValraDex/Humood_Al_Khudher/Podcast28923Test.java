package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Podcast28923 and its episode screen, through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28923Test {
    @Before
    public void setUp() throws Exception {
        AndroidHost.boot();
    }

    @Test
    public void walksFromTheLauncherToAnEpisode() throws Exception {
        Screens.walk(28923);
    }

    @Test
    public void inDownloadModePlayDownloadsAndPlaysTheFileThatTheContextMenuDeletes() throws Exception {
        downloadPlayAndDelete(28923);
    }

    /**
     * The episode screen in download mode: Play downloads the first episode and plays the file once
     * it is there; the context menu's Delete (19) removes the file again.
     */
    static void downloadPlayAndDelete(int section) throws Exception {
        Activity list = Screens.openSection(section);
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = Screens.tapRow(list, 0);
        episode.findViewById(R.id.play).performClick();
        AndroidHost.pump();
        Screens.awaitPlaying(0);
        assertTrue(Screens.player().isPlayingFromCache());
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        String uri = "http://localhost:18089/audio/Podcast" + section + "-1.wav";
        File file = new File(cache.getFilePath(cache.getItem(uri).fileName));
        assertTrue(file.length() > 0);

        episode.onContextItemSelected(new RoboMenuItem(19));
        AndroidHost.await("the downloaded file deleted", 5000, () -> !cache.isDownloaded(uri));
        assertFalse(file.exists());
    }
}
