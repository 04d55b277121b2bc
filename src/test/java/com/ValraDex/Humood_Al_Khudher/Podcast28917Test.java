package com.ValraDex.Humood_Al_Khudher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Screens.downloadPlayAndDelete(28917);
    }
}
