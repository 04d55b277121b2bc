package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Podcast28926 from the launcher: its list and its own episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28926Test {
    @Before
    public void setUp() {
        AndroidHost.boot();
    }

    @Test
    public void walkFromTheLauncherToAnEpisode() throws Exception {
        Screens.walk(28926);
    }

    @Test
    public void theEpisodePlaysAndPausesWithTheSeekBarFollowing() throws Exception {
        Activity episode = Screens.tapRow(Screens.openSection(28926), 1);
        episode.findViewById(R.id.play).performClick();
        AndroidHost.pump();
        Screens.awaitPlaying(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("1:00", Screens.text(episode, R.id.time_total));

        episode.findViewById(R.id.pause).performClick();
        AndroidHost.pump();
        assertTrue(Screens.player().isPaused());
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheFile() throws Exception {
        Activity list = Screens.openSection(28926);
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = Screens.tapRow(list, 0);
        episode.findViewById(R.id.play).performClick();
        AndroidHost.pump();
        Screens.awaitPlaying(0);
        assertTrue(Screens.player().isPlayingFromCache());
        assertTrue(AndroidHost.service(AudioCacheService.class).isDownloaded("http://localhost:18089/audio/Podcast28926-1.wav"));
    }
}
