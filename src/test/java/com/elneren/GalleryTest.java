/*
 * Exercises the device photo picker GalleryAndroid as the product flow and GalleryLauncher open
 * it. Each test takes the intent the opener started for a result and builds the gallery from it.
 * When a result is expected back, the test passes it to the opener by hand. The tests cover a
 * two-photo limit with a photo added during picking, a single choice that survives a recreate, and
 * a refused storage permission. The camera folder holds three photos set up in setUp.
 */
package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.ListView;

import com.elneren.activities.Home;
import com.elneren.activities.autofill.HomeGallery;
import com.elneren.activities.autofill.HomeTheme;
import com.elneren.activities.gallery.GalleryAndroid;
import com.elneren.editor.AppConfig;
import com.elneren.editor.GalleryLauncher;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Home home;
    private java.io.File camera;

    @Before
    public void setUp() throws Exception {
        camera = TestSupport.deviceGallery(temp.getRoot(), "Camera", 3);
        home = TestSupport.home();
    }

    /** The picker opened by request, with its first album open and its photos shown. */
    private GridView openFirstAlbum(GalleryAndroid gallery) throws Exception {
        // Waits for the single album "Camera", opens it, and then waits until its grid holds all
        // three photos.
        ListView albums = TestSupport.waitForView(gallery, android.R.id.list);
        TestSupport.waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 1);
        assertEquals("Camera", albums.getAdapter().getItem(0).toString());
        gallery.onAlbumSelected(0);
        GridView grid = TestSupport.waitForView(gallery, R.id.gridView);
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        return grid;
    }

    /**
     * Gets the cell from the adapter and clicks it, so a position works even when the grid has not
     * laid it out.
     */
    private static void tap(GridView grid, int position) {
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    @Test
    public void photosChosenForTheProductGoToTheTheme() throws Exception {
        FlowProcess.FlowParams params = new FlowProcess.FlowParams(HomeGallery.class.getName());
        // The limit given to the gallery step reaches the picker intent as
        // LIMIT_MULTIPLE_SELECTION, as asserted below.
        params.putExtra("KEY_LIMIT_IMAGES", 2);
        FlowProcess.getInstance().startScreenFromParams(home, params);
        HomeGallery step = TestSupport.next(home);
        // The first item of the step's source dialog starts the picker for a result, and that
        // request is built into the gallery below.
        Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(step).getNextStartedActivityForResult();
        assertEquals(2, request.intent.getIntExtra("LIMIT_MULTIPLE_SELECTION", 0));
        GalleryAndroid gallery = Robolectric.buildActivity(GalleryAndroid.class, request.intent).setup().visible().get();

        GridView grid = openFirstAlbum(gallery);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // After the main looper idles, all three cells are laid out and the first one ends within
        // the grid's height.
        assertTrue(grid.getChildCount() == 3 && grid.getChildAt(0).getBottom() <= grid.getHeight());
        tap(grid, 0);
        tap(grid, 1);
        // The third tap is over the limit of 2, and a dialog must then be showing.
        tap(grid, 2);
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        // A photo taken while picking: the grid shows it and the choices stay.
        java.nio.file.Files.copy(new java.io.File(camera, "photo0.png").toPath(), new java.io.File(camera, "photo9.png").toPath());
        // Announcing the change to the media images URI makes the grid reload and reach four
        // photos without losing the choices made.
        gallery.getContentResolver().notifyChange(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 4);
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));

        Intent result = Shadows.shadowOf(gallery).getResultIntent();
        // The picker's result code and intent are handed back to the step, which then moves on to
        // HomeTheme.
        Shadows.shadowOf(step).receiveResult(request.intent, Shadows.shadowOf(gallery).getResultCode(), result);
        assertTrue(TestSupport.next(step) instanceof HomeTheme);
        JSONArray images = new JSONArray(AppConfig.getValue("IMAGES"));
        // Only two images are stored: the over-limit tap and the new photo add nothing.
        assertEquals(2, images.length());
        assertTrue(images.getJSONObject(0).toString().contains("photo"));
    }

    @Test
    public void singleChoiceReturnsOnePhoto() throws Exception {
        new GalleryLauncher(home).startLocalGallery(false, 0);
        Intent request = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<GalleryAndroid> controller =
                Robolectric.buildActivity(GalleryAndroid.class, request).setup().visible();
        ListView albums = TestSupport.waitForView(controller.get(), android.R.id.list);
        TestSupport.waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 1);
        // Recreating after the album list has loaded checks that the recreated activity can still
        // open the album and pick.
        GalleryAndroid gallery = controller.recreate().get();
        // In single choice one tap ends the pick: the result is RESULT_OK with no add action.
        tap(openFirstAlbum(gallery), 1);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(gallery).getResultCode());
        // Here IMAGES_SELECTED holds a single JSON object rather than an array.
        JSONObject image = new JSONObject(Shadows.shadowOf(gallery).getResultIntent().getStringExtra("IMAGES_SELECTED"));
        assertTrue(image.toString().contains("photo"));
    }

    @Test
    public void deniedPermissionCancelsThePick() throws Exception {
        Shadows.shadowOf(home.getApplication()).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        new GalleryLauncher(home).startLocalGallery(true, 0);
        Intent request = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        GalleryAndroid gallery = Robolectric.buildActivity(GalleryAndroid.class, request).setup().get();
        // Answering the permission request with a denial finishes the gallery with
        // RESULT_CANCELED.
        gallery.onRequestPermissionsResult(10, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(gallery).getResultCode());
    }
}
