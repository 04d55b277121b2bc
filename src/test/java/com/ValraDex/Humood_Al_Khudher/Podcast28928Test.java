package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Section Podcast28928 from the launcher: its list and the episode screen it shares the model's code with. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28928Test {
    private static final int DELETE = 19;

    @Before
    public void setUp() {
        AndroidHost.boot();
    }

    @Test
    public void walksFromTheLauncherThroughTheListToTheEpisode() throws Exception {
        Screens.walk(28928);
    }

    @Test
    public void theListDeletesAnEpisodeThatTheEpisodeScreenDownloadedAndPlayed() throws Exception {
        Activity list = Screens.openSection(28928);
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = Screens.tapRow(list, 0);
        episode.findViewById(R.id.play).performClick();
        AndroidHost.pump();
        Screens.awaitPlaying(0);
        assertTrue(Screens.player().isPlayingFromCache());
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        String uri = "http://localhost:18089/audio/Podcast28928-1.wav";
        File file = new File(cache.getFilePath(cache.getItem(uri).fileName));
        assertTrue(file.exists());

        Screens.contextItem(list, DELETE, 0);
        AndroidHost.await("the download deleted", 5000, () -> !cache.isDownloaded(uri));
        assertFalse(file.exists());
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }
}
