package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Section 28929: launcher → Podcast28929 → its episode screen, and its own row menu rule. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28929Test {
    @Before
    public void setUp() {
        AndroidHost.boot();
    }

    @Test
    public void walksFromTheLauncherToAnEpisode() throws Exception {
        Screens.walk(28929);
    }

    /** This copy picks the row menu's branch by item.isLocalFile() (written isStream there). */
    @Test
    public void aRemoteRowOffersStreamAndPauseAndStopWhileItPlays() throws Exception {
        Activity list = Screens.openSection(28929);
        assertEquals(List.of(Screens.STREAM), rowMenu(list, 0));
        Screens.contextItem(list, Screens.STREAM, 0);
        Screens.awaitPlaying(0);
        assertTrue(rowMenu(list, 0).containsAll(List.of(Screens.PAUSE, Screens.STOP)));
    }

    /** The action groups of the context menu a long press on a row builds. */
    private static List<Integer> rowMenu(Activity list, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        Screens.rowTitle(list, row);
        Screens.recycler(list).getChildAt(row).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }
}
