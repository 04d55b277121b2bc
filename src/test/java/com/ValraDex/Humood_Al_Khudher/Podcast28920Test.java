package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.SeekBar;
import java.time.Duration;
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
        Activity episode = Screens.tapRow(Screens.openSection(28920), 2);
        episode.findViewById(R.id.play).performClick();
        AndroidHost.pump();
        Screens.awaitPlaying(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 2000);

        episode.findViewById(R.id.pause).performClick();
        AndroidHost.pump();
        assertTrue(Screens.player().isPaused());
    }
}
