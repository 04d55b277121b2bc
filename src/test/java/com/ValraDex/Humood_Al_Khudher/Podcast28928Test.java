/*
 * Walks section 28928 from the launcher, then downloads and plays its first episode through the
 * episode screen and deletes the file from the list's row menu, checking the toast.
 */
package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Section Podcast28928 from the launcher: its list and the episode screen it shares the model's code with. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28928Test {
    /**
     * Group id of the row menu's Delete action; the episode screen's menu uses the same number in
     * Screens.downloadPlayAndDelete.
     */
    private static final int DELETE = 19;

    @Before
    public void setUp() {
        AndroidHost.boot();
    }

    @Test
    public void walksFromTheLauncherThroughTheListToTheEpisode() throws Exception {
        Screens.walk(28928);
    }

    @Test
    public void theListDeletesAnEpisodeThatTheEpisodeScreenDownloadedAndPlayed() throws Exception {
        Activity list = Screens.openSection(28928);
        Screens.playDownloaded(list, 0);
        File file = Screens.downloadedFile(28928);
        assertTrue(file.exists());

        Screens.contextItem(list, DELETE, 0);
        // The delete finishes asynchronously, so the cache service is polled for up to 5000 ms
        // before the file itself is checked.
        AndroidHost.await("the download deleted", 5000,
                () -> !AndroidHost.service(AudioCacheService.class).isDownloaded(Screens.firstEpisode(28928)));
        assertFalse(file.exists());
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }
}
