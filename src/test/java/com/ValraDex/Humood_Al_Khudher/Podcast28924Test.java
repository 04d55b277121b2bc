/*
 * Walks section 28924 from the launcher to an episode, then plays its first episode in download
 * mode and deletes the file again.
 */
package com.ValraDex.Humood_Al_Khudher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Podcast28924 and its episode screen, through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28924Test {
    @Before
    public void setUp() throws Exception {
        AndroidHost.boot();
    }

    @Test
    public void walksFromTheLauncherToAnEpisode() throws Exception {
        Screens.walk(28924);
    }

    @Test
    public void inDownloadModePlayDownloadsAndPlaysTheFileThatTheContextMenuDeletes() throws Exception {
        // The file must be non-empty before Delete and gone once the cache service stops reporting
        // it.
        Screens.downloadPlayAndDelete(28924);
    }
}
