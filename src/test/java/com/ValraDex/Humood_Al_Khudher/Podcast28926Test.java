/*
 * Walks section 28926 from the launcher, then on its own episode screen checks playback with the
 * seek bar and times, and the download-then-play path.
 */
package com.ValraDex.Humood_Al_Khudher;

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
        // Row 1 opens the second episode, and playAndPause waits for track 1 to play before it
        // reads the seek bar.
        Screens.playAndPause(Screens.tapRow(Screens.openSection(28926), 1), 1);
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeThenPlaysTheFile() throws Exception {
        Screens.playDownloaded(Screens.openSection(28926), 0);
    }
}
