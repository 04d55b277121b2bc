/*
 * Boots the app under Robolectric, opens the launcher screen and prints each section title. It can
 * then tap one section's row and move to the screen that row starts. Last, it draws the top window
 * into a bitmap and saves it as a PNG. Two system properties steer it: section picks the row, and
 * screenshot.out names the output file.
 */
package com.ValraDex.Humood_Al_Khudher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (not a surefire test; run through {@link Launcher}): shows the
 * launcher, prints the section titles, opens the section named by -Dsection (e.g. Podcast28918)
 * and writes a screenshot of the screen on top.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidHost.boot();
        Activity top = AndroidHost.start(MainActivity.class);
        ListView sections = (ListView) top.findViewById(R.id.sections);
        for (int i = 0; i < sections.getCount(); i++) {
            System.out.println(sections.getItemAtPosition(i));
        }
        String section = System.getProperty("section", "");
        if (!section.isEmpty()) {
            // Only the digits of the property count: "Podcast28918" gives 28918, and 28918 - 28916
            // is row 2, the row MainActivityTest shows opening Podcast28918. A value with no
            // digits makes parseInt throw.
            shadowOf(sections).performItemClick(Integer.parseInt(section.replaceAll("\\D", "")) - 28916);
            top = AndroidHost.startNext();
            System.out.println("opened " + top.getClass().getSimpleName());
        }
        View root = top.getWindow().getDecorView();
        // The decor view spans the whole window, so the image covers all of it; at xhdpi's 2x
        // scale the configured 360dp width is 720 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot.out", "target/screenshot.png"));
        // Creates the output folder (target by default) so the stream below can open the file.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot -> " + out);
    }
}
