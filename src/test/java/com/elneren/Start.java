/*
 * Runs the app's start for a person to look at rather than to check anything, since it makes no
 * assertion. Its results are the menu titles printed to standard output and the PNG screenshot.
 */
package com.elneren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elneren.activities.Home;
import com.viaindice_chrismas.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

import stubs.lab.LabServer;

/**
 * The program's start under Robolectric (README): starts the lab stand-in, points the app at it,
 * registers the media store stand-in over target/start-gallery,
 * boots the launcher, prints what the main menu shows and saves it as target/start.png. Run with
 * -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Setting -Dstart.log=true sends Robolectric's log to standard output, which is how the
        // Log.i line at the end becomes visible.
        if (Boolean.getBoolean("start.log")) ShadowLog.stream = System.out;
        LabServer lab = LabSupport.startLab();
        LabSupport.pointAppAt(RuntimeEnvironment.getApplication(), lab.url());
        System.out.println("Lab stand-in on " + lab.url());
        TestSupport.deviceGallery(new java.io.File("target/start-gallery"), "Camera", 3);
        // visible() lays out the decor view at the 360x640dp size from @Config, so it has the
        // width and height used for the screenshot below.
        Home home = Robolectric.buildActivity(Home.class).setup().visible().get();
        ViewGroup menu = TestSupport.view(home, R.id.menu);
        TestSupport.waitFor(() -> menu.getChildCount() > 0);

        System.out.println("Main menu:");
        // Each menu child is cast to TextView, so a child of another type would throw here.
        for (int i = 0; i < menu.getChildCount(); i++)
            System.out.println("  [" + ((TextView) menu.getChildAt(i)).getText() + "]");

        View root = home.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Log.i("Start", "Saved target/start.png");
        lab.stop();
    }
}
