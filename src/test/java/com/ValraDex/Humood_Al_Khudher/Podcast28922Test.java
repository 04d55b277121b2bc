/*
 * Drives section 28922 from the launcher, checking that a row's Pause menu entry acts only on the
 * row that is playing, and that download mode plays the downloaded file.
 */
package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Podcast28922 and its own episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28922Test {
    @Before
    public void setUp() {
        AndroidHost.boot();
    }

    @Test
    public void walkFromTheLauncher() throws Exception {
        Screens.walk(28922);
    }

    @Test
    public void pauseInARowsMenuActsOnlyOnThePlayingRow() throws Exception {
        Activity list = Screens.openSection(28922);
        Screens.contextItem(list, Screens.STREAM, 2);
        Screens.awaitPlaying(2);
        // Row 1 is not the playing row, so its Pause leaves track 2 playing.
        Screens.contextItem(list, Screens.PAUSE, 1);
        assertTrue(Screens.player().isPlaying());
        Screens.contextItem(list, Screens.PAUSE, 2);
        assertTrue(Screens.player().isPaused());
    }

    @Test
    public void inDownloadModeTheEpisodeDownloadsThenPlaysTheFile() throws Exception {
        // Row 1 is tapped, so the awaited track is index 1.
        Screens.playDownloaded(Screens.openSection(28922), 1);
    }
}
