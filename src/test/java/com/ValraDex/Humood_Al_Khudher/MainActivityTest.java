/*
 * Checks that the launcher lists fourteen section titles in order and that tapping a row starts
 * that section's screen. Row p belongs to section 28916 + p, so row 2 opens Podcast28918.
 */
package com.ValraDex.Humood_Al_Khudher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        AndroidHost.boot();
    }

    @Test
    public void listsTheFourteenSectionsAndOpensTheOneTapped() {
        MainActivity activity = AndroidHost.start(MainActivity.class);
        ListView sections = (ListView) activity.findViewById(R.id.sections);
        assertEquals(14, sections.getCount());
        assertEquals(activity.getString(R.string.Podcast28916_activity_title), sections.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.Podcast28929_activity_title), sections.getItemAtPosition(13));

        shadowOf(sections).performItemClick(2);
        // The shadow records the started intent without launching it, so only the target class
        // name is checked.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".Podcast28918", started.getComponent().getClassName());
    }
}
