/*
 * Walks section 28927 from the launcher through its list to the episode screen, and checks that
 * download mode plays row 0 from the cache.
 */
package com.ValraDex.Humood_Al_Khudher;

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
        // Row 0 is used, so the track awaited is index 0.
        Screens.playDownloaded(Screens.openSection(28927), 0);
    }
}
