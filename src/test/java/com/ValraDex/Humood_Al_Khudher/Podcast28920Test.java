package com.ValraDex.Humood_Al_Khudher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Section 28920 from the launcher: its list and its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28920Test {
    @Before
    public void setUp() throws Exception {
        AndroidHost.boot();
    }

    @Test
    public void listsStreamsAndOpensItsEpisodeScreen() throws Exception {
        Screens.walk(28920);
    }

    /** Its episode screen had its own foreign prefix on every action and broadcast. */
    @Test
    public void itsEpisodeScreenPlaysAndFollowsTheServicesBroadcasts() throws Exception {
        Screens.playAndPause(Screens.tapRow(Screens.openSection(28920), 2), 2);
    }
}
