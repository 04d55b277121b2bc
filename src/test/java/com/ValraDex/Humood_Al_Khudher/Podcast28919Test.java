package com.ValraDex.Humood_Al_Khudher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Section 28919 from the launcher: its list and its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28919Test {
    @Before
    public void setUp() throws Exception {
        AndroidHost.boot();
    }

    @Test
    public void listsStreamsAndOpensItsEpisodeScreen() throws Exception {
        Screens.walk(28919);
    }
}
