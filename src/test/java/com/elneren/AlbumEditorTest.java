/*
 * Robolectric tests that drive the album editor against a device gallery of nine photos created in
 * a temporary folder. setUp opens a composed book through TestSupport and keeps its ViewPager.
 * album() reads the live album JSON that the editor keeps in FlowProcess under "JSON", and rebuild
 * waits until both that JSON and the pager reflect a page change. The tests check the initial
 * spreads, adding and removing pages within the minimum, saving the composition and its preview,
 * and exporting a page as a 16-part zip.
 */
package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import com.elneren.activities.Home;
import com.elneren.activities.manager_products.edit_album.HomeEditAlbum;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Native graphics makes draw calls produce real pixels, which showsAPhoto and the export check
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumEditorTest {
    /**
     * Holds the generated gallery; the export test also takes Camera/photo8.png from it as a mask
     * image.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private HomeEditAlbum editor;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        File album = TestSupport.deviceGallery(temp.getRoot(), "Camera", 9);
        Home home = TestSupport.home();
        editor = TestSupport.editBook(home, album);
        pager = TestSupport.view(editor, R.id.pager);
    }

    private JSONObject album() {
        return FlowProcess.getInstance().getJsonObject("JSON", null);
    }

    /** Runs an editor action that changes the pages, and waits until the spreads show them. */
    private void rebuild(Runnable action, int insidePages) throws Exception {
        action.run();
        // Pager items are insidePages/2 + 2, so 20 pages give 12 items and 22 pages give 13.
        TestSupport.waitFor(() -> album().optInt("INSIDE_PAGES") == insidePages
                && pager.getVisibility() == android.view.View.VISIBLE && pager.getAdapter().getCount() == insidePages / 2 + 2);
    }

    /** Whether the view, drawn, shows one of the test's (blue) photos. */
    private static boolean showsAPhoto(android.view.View view) {
        // Samples every second pixel on both axes. A strongly blue, low-red pixel counts as one of
        // the test photos.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        for (int x = 0; x < drawn.getWidth(); x += 2)
            for (int y = 0; y < drawn.getHeight(); y += 2)
                if (Color.blue(drawn.getPixel(x, y)) > 150 && Color.red(drawn.getPixel(x, y)) < 80) return true;
        return false;
    }

    @Test
    public void composedAlbumOpensWithItsSpreads() throws Exception {
        assertEquals(20, album().getInt("INSIDE_PAGES"));
        // 20 inside pages give 20/2 + 2 = 12 pager items.
        assertEquals(12, pager.getAdapter().getCount());
        TestSupport.waitFor(() -> showsAPhoto(pager));
        pager.setCurrentItem(2);
        // Item 2 shows pages 3-4. By the same pattern item k shows pages 2k-1 and 2k, which is why
        // item 3 below holds pages 5-6.
        assertEquals("Page 3-4 of 20", ((android.widget.TextView) TestSupport.view(editor, R.id.textItem)).getText().toString());
    }

    @Test
    public void addedPagesAreNumberedAndRemovedWithinTheLimits() throws Exception {
        pager.setCurrentItem(3);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        double factor = album().getJSONArray("INSIDE").getJSONObject(0).getDouble("FACTOR");
        for (int id : new int[]{R.id.action_remove, R.id.action_save, R.id.action_buy}) {
            android.view.View button = editor.findViewById(id);
            // Each toolbar button must have a width and its right edge must stay within 360 px of
            // its parent's left edge.
            assertTrue(button.getWidth() > 0 && button.getRight() + ((android.view.View) button.getParent()).getLeft() <= 360);
        }
        // Adding on item 3 inserts one spread, taking the album from 20 to 22 inside pages.
        rebuild(() -> editor.findViewById(R.id.action_add).performClick(), 22);
        JSONArray inside = album().getJSONArray("INSIDE");
        for (int i = 0; i < inside.length(); i++) assertEquals(i + 1, inside.getJSONObject(i).getInt("NUMBER_PAGE"));
        // Index 4 is the first of the two new pages at item 3 (pages 5-6). A new page has an empty
        // FILENAME in its first slot.
        assertEquals(0, inside.getJSONObject(4).getJSONArray("FOTOS").getJSONObject(0).getJSONObject("IMAGE").getString("FILENAME").length());

        pager.setCurrentItem(3);
        ((ImageButton) TestSupport.view(editor, R.id.action_remove)).performClick();
        // Removing needs confirmation, so the dialog's positive button triggers the rebuild back
        // to 20 pages.
        rebuild(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(), 20);
        assertTrue(album().getJSONArray("INSIDE").getJSONObject(4).getJSONArray("FOTOS").getJSONObject(0)
                .getJSONObject("IMAGE").getString("FILENAME").length() > 0);
        assertEquals(factor, album().getJSONArray("INSIDE").getJSONObject(0).getDouble("FACTOR"), 1e-6);

        pager.setCurrentItem(3);
        editor.findViewById(R.id.action_remove).performClick();
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        // At 20 pages a further removal is refused with the AVIS_MIN_PAGES message, so 20 is the
        // minimum here.
        assertEquals(editor.getString(R.string.AVIS_MIN_PAGES), org.robolectric.Shadows.shadowOf(refusal).getMessage().toString());
    }

    @Test
    public void savingWritesTheCompositionAndItsPreview() throws Exception {
        editor.onBackPressed();
        // Back press shows a popup, which is dismissed before saving.
        Shadows.shadowOf(editor.getApplication()).getLatestPopupWindow().dismiss();
        editor.findViewById(R.id.action_save).performClick();
        // Saving clears the CHANGES flag, whose default here is true.
        TestSupport.waitFor(() -> !FlowProcess.getInstance().getBoolean("CHANGES", true));
        TestSupport.waitFor(() -> Shadows.shadowOf(editor.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag("CONTINUE") != null);
        String name = FlowProcess.getInstance().getString("DATA", null);
        // The saved album and its preview image share the name stored under "DATA", with .json and
        // .img extensions.
        File saved = new File(AppConfiguration.libraryPath, name + ".json");
        assertTrue(saved.exists());
        assertEquals(20, new JSONObject(new String(java.nio.file.Files.readAllBytes(saved.toPath()))).getInt("INSIDE_PAGES"));
        File preview = new File(AppConfiguration.libraryPath, name + ".img");
        assertNotNull(BitmapFactory.decodeFile(preview.getAbsolutePath()));
    }

    @Test
    public void exportWritesSixteenPartsHoldingThePhotos() throws Exception {
        // A mask under the photos, in the page's bottom right corner; the photos stay.
        JSONObject first = album().getJSONArray("INSIDE").getJSONObject(0);
        // A zero crop is given for the mask image.
        JSONObject maskImage = new JSONObject().put("FILENAME", new File(temp.getRoot(), "Camera/photo8.png").getAbsolutePath())
                .put("X", 0).put("Y", 0).put("WIDTH", 0).put("HEIGHT", 0);
        // A 20×20 mask in the bottom-right corner, behind the photos (IN_DEPTH 1), so the
        // background check at (5,5) is not covered by it.
        first.put("MASKS", new JSONArray().put(new JSONObject().put("X", first.getInt("WIDTH") - 20).put("Y", first.getInt("HEIGHT") - 20)
                .put("WIDTH", 20).put("HEIGHT", 20).put("IMAGE", maskImage).put("IN_DEPTH", 1).put("ORDER", 1)));
        pager.setCurrentItem(1);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        File zip = new File(AppConfiguration.debugPath, "IMG_0.zip");
        // The test waits for both IMG_0.zip and IMG_1.zip before reading the first one.
        TestSupport.waitFor(() -> zip.exists() && new File(AppConfiguration.debugPath, "IMG_1.zip").exists());

        JSONObject page = album().getJSONArray("INSIDE").getJSONObject(0);
        int width = page.getInt("WIDTH"), height = page.getInt("HEIGHT");
        Bitmap whole = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(whole);
        try (ZipFile parts = new ZipFile(zip)) {
            assertEquals(16, parts.size());
            int left = 0, top = 0;
            // The parts are stitched two per row over eight rows: left advances by each piece's
            // width and resets after every odd part, while top moves down by that piece's height.
            for (int part = 0; part < 16; part++) {
                ZipEntry entry = parts.getEntry("parte" + part + ".jpg");
                Bitmap piece = BitmapFactory.decodeStream(parts.getInputStream(entry));
                canvas.drawBitmap(piece, left, top, null);
                left += piece.getWidth();
                if (part % 2 == 1) {
                    left = 0;
                    top += piece.getHeight();
                }
            }
        }
        JSONObject slot = page.getJSONArray("FOTOS").getJSONObject(0);
        // The centre of the first photo slot must show a test photo's blue.
        int pixel = whole.getPixel(slot.getInt("X") + slot.getInt("WIDTH") / 2, slot.getInt("Y") + slot.getInt("HEIGHT") / 2);
        assertTrue(Color.blue(pixel) > 150 && Color.red(pixel) < 80);
        int background = whole.getPixel(5, 5);
        // The top-left corner must stay near white, which shows the background is not painted
        // over.
        assertTrue(Color.red(background) > 200 && Color.green(background) > 200 && Color.blue(background) > 200);
    }
}
