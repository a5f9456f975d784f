package com.elneren;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elneren.activities.Home;
import com.elneren.activities.autofill.HomeProcessing;
import com.elneren.activities.manager_products.HomeManagerPrints;
import com.elneren.activities.manager_products.edit_album.HomeEditAlbum;
import com.elneren.editor.AppConfig;
import com.elneren.editor.SelectedImage;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.FlowProcess;

import org.json.JSONArray;
import org.json.JSONObject;
import com.viaindice_chrismas.R;

import android.Manifest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.mediastore.MediaStoreStandIn;
import org.robolectric.Shadows;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Helpers shared by the tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until condition holds (background tasks post their results to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Builds the screen that from started last, from its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no screen was started from " + from.getClass().getSimpleName());
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Forgets the screens started so far (Robolectric keeps them for the whole app, latest first). */
    public static void forgetStarted(Activity from) {
        while (Shadows.shadowOf(from).getNextStartedActivity() != null) ;
    }

    /** The launcher, once its start has shown the main menu. */
    public static Home home() throws Exception {
        LabSupport.newProcess();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ViewGroup menu = view(home, R.id.menu);
        waitFor(() -> menu.getChildCount() > 0);
        return home;
    }

    /** The prints screen from the main menu, once it has loaded its list. */
    public static HomeManagerPrints openPrints(Home home) throws Exception {
        clickMenu(home, "Prints");
        HomeManagerPrints prints = next(home);
        waitFor(() -> prints.findViewById(R.id.progress_bar_frame).getVisibility() != View.VISIBLE);
        return prints;
    }

    /** Clicks the main menu's entry with that title. */
    public static void clickMenu(Home home, String title) {
        ViewGroup menu = view(home, R.id.menu);
        for (int i = 0; i < menu.getChildCount(); i++)
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(title)) {
                menu.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no entry " + title);
    }

    /** A folder of albums (sub-folders) with count solid images each, served as the device's media store. */
    public static File deviceGallery(File root, String album, int count) throws Exception {
        File folder = new File(root, album);
        folder.mkdirs();
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(40 + 10 * i, 30, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new java.awt.Color(0x20, 0x40 + 2 * i, 0xc0));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            File file = new File(folder, "photo" + i + ".png");
            ImageIO.write(image, "png", file);
            file.setLastModified(1_700_000_000_000L + i * 1000L);
        }
        MediaStoreStandIn.register(root);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return folder;
    }

    /** The view once the screen shows it. */
    public static <T extends View> T waitForView(Activity activity, int id) throws InterruptedException {
        waitFor(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    /**
     * A book of the album's photos (the first on the cover) with the classic white theme, composed
     * by HomeProcessing and opened in the album editor, its spreads shown.
     */
    public static HomeEditAlbum editBook(Home home, File album) throws Exception {
        JSONArray images = new JSONArray();
        File[] files = album.listFiles();
        java.util.Arrays.sort(files);
        for (int i = 0; i < files.length; i++)
            images.put(new SelectedImage(files[i].getAbsolutePath(), "0", 0, i + 1).toJson());
        String[][] choices = {{"PRODUCT", "2"}, {"PRODUCT_OPTION", "hard_1"}, {"FORMAT", "101"}, {"ORIENTATION", "h"},
                {"LAYOUT_COVER", "c_h_2.json"}, {"LAYOUT_INSIDE", "i_h_2.json"}, {"LAYOUT_BACKCOVER", "b_h_2.json"},
                {"MIN_MAX", "1-4"}, {"THEME", "classic"}, {"STYLE", "classic_white"}, {"DATE", null},
                {"IMAGES", images.toString()}, {"IMAGE_COVER", images.getJSONObject(0).toString()}, {"IMAGE_BACKCOVER", null}};
        for (String[] choice : choices) AppConfig.setValue(choice[0], choice[1]);
        JSONObject style = new AppUtilities().parseJsonStream(home.getAssets().open("system/textures.json")).getJSONObject("classic_white");
        AppConfig.setValue("OBJECT_STYLE", style.put("NAME", "classic_white").toString());

        FlowProcess.getInstance().startScreen(home, HomeProcessing.class.getName());
        HomeProcessing processing = next(home);
        waitFor(() -> Shadows.shadowOf(processing).peekNextStartedActivity() != null);
        HomeEditAlbum editor = next(processing);
        ViewPager pager = waitForView(editor, R.id.pager);
        waitFor(() -> pager.getAdapter() != null && pager.getVisibility() == View.VISIBLE);
        return editor;
    }

    public static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
