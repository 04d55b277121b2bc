package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Section Podcast28927 from the launcher: its list and its own episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28927Test {
    @Before
    public void setUp() {
        AndroidHost.boot();
    }

    @Test
    public void walksFromTheLauncherThroughTheListToTheEpisode() throws Exception {
        Screens.walk(28927);
    }

    @Test
    public void inDownloadModeTheEpisodeDownloadsTheFileThenPlaysIt() throws Exception {
        Activity list = Screens.openSection(28927);
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = Screens.tapRow(list, 0);
        episode.findViewById(R.id.play).performClick();
        AndroidHost.pump();
        Screens.awaitPlaying(0);
        assertTrue(Screens.player().isPlayingFromCache());
    }
}
