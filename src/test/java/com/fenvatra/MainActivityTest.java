/*
 * Starts MainActivity under the shadow classes listed in @Config and native graphics mode, checks
 * that each tab hosts the expected screen, and saves the drawn start screen as a PNG.
 */
package com.fenvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The launcher and its three tabs. It also leaves a picture of the start screen at target/screen.png (the README's start). */
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealActivityGroup.class,
        TabShadows.RealTabActivity.class, TabShadows.NoSdkSandbox.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends BoxTest {
    @Test
    public void startsWithTheThreeTabs() throws Exception {
        addLight("3", "Lamp", 5);
        TabActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The lights tab's activity is found by its tab tag, and the light saved above must
        // already appear in its grid.
        Activity lights = main.getLocalActivityManager().getActivity("lights");
        assertTrue(lights instanceof SelectActivity);
        assertNotNull(gridButton(lights, "Lamp"));

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the target directory must already exist
        // or the stream fails to open.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Tabs are selected by index in the order MainActivity added them.
        main.getTabHost().setCurrentTab(1);
        assertTrue(main.getCurrentActivity() instanceof MonitorActivity);
        main.getTabHost().setCurrentTab(2);
        assertTrue(main.getCurrentActivity() instanceof SetActivity);
        assertEquals(3, main.getTabWidget().getTabCount());
    }
}
