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

/** The section Podcast28917 and its own episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28917Test {
    @Before
    public void setUp() {
        AndroidHost.boot();
    }

    @Test
    public void walksFromTheLauncherToAnEpisode() throws Exception {
        Screens.walk(28917);
    }

    /** The episode screen's download mode plays the file once it arrives; its Delete entry removes it. */
    @Test
    public void inDownloadModeTheEpisodePlaysTheDownloadedFileWhichDeleteRemoves() throws Exception {
        Activity list = Screens.openSection(28917);
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = Screens.tapRow(list, 0);
        episode.findViewById(R.id.play).performClick();
        AndroidHost.pump();
        Screens.awaitPlaying(0);
        assertTrue(Screens.player().isPlayingFromCache());
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        String uri = "http://localhost:18089/audio/Podcast28917-1.wav";
        File file = new File(cache.getFilePath(cache.getItem(uri).fileName));
        assertTrue(file.length() > 0);

        episode.onContextItemSelected(new RoboMenuItem(19));
        AndroidHost.await("the download deleted", 5000, () -> !cache.isDownloaded(uri));
        assertFalse(file.exists());
    }
}
