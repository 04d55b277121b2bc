package com.ValraDex.Humood_Al_Khudher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The section Podcast28916 and its episode screen (the Podcast28918 one, pointed at this section). */
@RunWith(RobolectricTestRunner.class)
public class Podcast28916Test {
    @Before
    public void setUp() {
        AndroidHost.boot();
    }

    @Test
    public void walksFromTheLauncherToAnEpisode() throws Exception {
        Screens.walk(28916);
    }
}
