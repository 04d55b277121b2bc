package com.ValraDex.Humood_Al_Khudher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Podcast28921 (once on a foreign prefix) and its episode screen, the Podcast28918 one with this section's hooks. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28921Test {
    @Before
    public void setUp() {
        AndroidHost.boot();
    }

    @Test
    public void walkFromTheLauncher() throws Exception {
        Screens.walk(28921);
    }

    @Test
    public void inDownloadModeTheEpisodePlaysTheFileThroughThisSectionsPlayIntent() throws Exception {
        Screens.playDownloaded(Screens.openSection(28921), 1);
    }
}
