package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Podcast28925 from the launcher: its list and its episode screen (the shared one, on this section's hooks). */
@RunWith(RobolectricTestRunner.class)
public class Podcast28925Test {
    @Before
    public void setUp() {
        AndroidHost.boot();
    }

    @Test
    public void walkFromTheLauncherToAnEpisode() throws Exception {
        Activity episode = Screens.walk(28925);
        assertEquals("Podcast 10", episode.getTitle().toString());
    }
}
