/*
 * Exercises Google Photos sign-in and use across prints, cart, checkout, page drawing and the
 * product flow. setUp fills a folder with a 60-photo Trip album and a 2-photo Home album. It
 * serves that folder through GooglePhotosStandIn, starts a LabServer, and points the app at both.
 * signInAnswer forges the sign-in result, and signedIn feeds it to the prints screen and waits for
 * GooglePhotosAuth.photosClient. The tests then pick Google photos, drop removed ones, check cart
 * prints, send a Google print to the lab, draw a page, and handle token expiry.
 */
package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ListView;

import android.app.AlertDialog;

import com.elneren.activities.Home;
import com.elneren.activities.autofill.HomeGallery;
import com.elneren.activities.autofill.HomeTheme;
import com.elneren.editor.AppConfig;
import com.elneren.utilidades.FlowProcess;
import org.robolectric.shadows.ShadowDialog;
import com.elneren.activities.gallery.GalleryAndroid;
import com.elneren.activities.manager_products.HomeManagerPrints;
import com.elneren.editor.AlbumPageView;
import com.elneren.editor.Photo;
import com.elneren.utilidades.GooglePhotosAuth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.viaindice_chrismas.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

import com.elneren.activities.sale_process.SaleProcessSend;
import com.elneren.activities.sale_process.SaleProcessWebView;
import com.elneren.activities.shopping_cart.ShoppingCartMain;
import com.elneren.cart2.CartTable;
import com.elneren.database.DatabaseManager;

import stubs.google.GooglePhotosStandIn;
import stubs.lab.LabServer;

/**
 * Native graphics give bitmaps real pixels, which getPixel and decodeByteArray below need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GooglePhotosTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private GooglePhotosStandIn google;
    private LabServer lab;
    private File photos;

    @Before
    public void setUp() throws Exception {
        photos = temp.newFolder("google");
        TestSupport.deviceGallery(photos, "Trip", 60);
        TestSupport.deviceGallery(photos, "Home", 2);
        google = new GooglePhotosStandIn(photos);
        lab = LabSupport.startLab();
        LabSupport.pointAppAt(RuntimeEnvironment.getApplication(), lab.url(), google);
    }

    @After
    public void tearDown() {
        google.stop();
        lab.stop();
    }

    /** Google's answer to the sign-in, as the host hands it to the app: an account with a server auth code. */
    private Intent signInAnswer() throws Exception {
        // Each answer carries a fresh auth code from google. The expiry is the current time in
        // seconds plus 3600, which is one hour ahead.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", "user-1").put("email", "user@example.com")
                .put("serverAuthCode", google.newAuthCode()).put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", "user-1").put("grantedScopes", new JSONArray().put("https://www.googleapis.com/auth/photoslibrary.readonly"))
                .toString());
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** The prints screen, once the user signed in with Google from it and the token came. */
    private HomeManagerPrints signedIn(Home home) throws Exception {
        // The add-from-Google menu item starts the sign-in request, and answering it RESULT_OK
        // sets the photos client that the test waits for.
        HomeManagerPrints prints = TestSupport.openPrints(home);
        prints.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_google));
        ShadowActivity.IntentForResult signIn = Shadows.shadowOf(prints).getNextStartedActivityForResult();
        Shadows.shadowOf(prints).receiveResult(signIn.intent, Activity.RESULT_OK, signInAnswer());
        TestSupport.waitFor(() -> GooglePhotosAuth.photosClient != null);
        return prints;
    }

    private static int rows(HomeManagerPrints prints) {
        return ((ListView) TestSupport.view(prints, R.id.listItems)).getAdapter().getCount();
    }

    @Test
    public void signedInUserPicksGooglePhotosForPrintsAndRemovedOnesAreDropped() throws Exception {
        Home home = TestSupport.home();
        HomeManagerPrints prints = signedIn(home);
        ShadowActivity.IntentForResult pick;
        // The prints screen may start other requests first, so requests are taken until one has
        // code 5001, which is the one that carries GOOGLE_PHOTOS.
        do {
            ShadowActivity.IntentForResult[] started = {null};
            TestSupport.waitFor(() -> (started[0] = Shadows.shadowOf(prints).getNextStartedActivityForResult()) != null);
            pick = started[0];
        } while (pick.requestCode != 5001);
        assertEquals("true", pick.intent.getStringExtra("GOOGLE_PHOTOS"));
        GalleryAndroid gallery = Robolectric.buildActivity(GalleryAndroid.class, pick.intent).setup().visible().get();
        ListView albums = TestSupport.waitForView(gallery, android.R.id.list);
        // The picker lists three albums, and Trip is the third one.
        TestSupport.waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 3);
        assertEquals("Trip", albums.getAdapter().getItem(2).toString());
        gallery.onAlbumSelected(2);
        GridView grid = TestSupport.waitForView(gallery, R.id.gridView);
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getCount() == 60);
        grid.getAdapter().getView(3, null, grid).performClick();
        // Positions 3 and 58 are built from the adapter, so the far cell does not need to be laid
        // out.
        grid.getAdapter().getView(58, null, grid).performClick();
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        JSONArray chosen = new JSONArray(Shadows.shadowOf(gallery).getResultIntent().getStringExtra("IMAGES_SELECTED"));
        // Chosen photos carry a Google id starting "Trip-" and a URL on the loopback address.
        assertTrue(chosen.getJSONObject(0).getString("idGooglePhotos").startsWith("Trip-"));
        assertTrue(chosen.getJSONObject(0).getString("url").startsWith("http://127.0.0.1"));
        Shadows.shadowOf(prints).receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(gallery).getResultIntent());
        assertEquals(2, rows(prints));

        prints.onBackPressed();
        TestSupport.waitFor(prints::isFinishing);
        String removed = chosen.getJSONObject(0).getString("idGooglePhotos");
        // The id maps back to its file. For example, "Trip-photo5_png" drops its first five
        // characters, and _png becomes .png, giving Trip/photo5.png.
        assertTrue(new File(photos, "Trip/" + removed.substring(5).replace("_png", ".png")).delete());
        HomeManagerPrints again = TestSupport.openPrints(home);
        // After the file is deleted, the reopened prints screen drops that photo and keeps one
        // row.
        assertEquals(1, rows(again));
    }

    @Test
    public void cartPrintsCheckDropsAMissingDevicePhotoAndChecksTheGoogleOne() throws Exception {
        File device = new File(TestSupport.deviceGallery(temp.newFolder("device"), "Camera", 1), "photo0.png");
        Home home = TestSupport.home();
        // Signing in first means the cart check below can reach the Google print without asking to
        // sign in.
        signedIn(home);
        ArrayList<Photo> prints = new ArrayList<>();
        prints.add(new Photo(1, 1, device.getAbsolutePath(), 1));
        prints.add(new Photo(1, "Trip-photo5_png", 60, 30, 1));
        ((CartTable) DatabaseManager.getInstance().getTable((short) 6)).replaceItems(prints);
        // The device photo is deleted after it is stored in the cart, so the check finds it
        // missing.
        assertTrue(device.delete());

        FlowProcess.FlowParams params = new FlowProcess.FlowParams(HomeManagerPrints.class.getName());
        // Opening prints with data_source 2 runs the cart check, which is done once the progress
        // frame hides.
        params.putExtra("data_source", 2);
        FlowProcess.getInstance().startScreenFromParams(home, params);
        HomeManagerPrints check = TestSupport.next(home);
        TestSupport.waitFor(() -> check.findViewById(R.id.progress_bar_frame).getVisibility() != android.view.View.VISIBLE);
        assertEquals(1, rows(check));
        // No started request may use code 9001, the sign-in request answered in the other tests.
        for (ShadowActivity.IntentForResult started; (started = Shadows.shadowOf(check).getNextStartedActivityForResult()) != null; )
            assertTrue(started.requestCode != 9001);
    }

    @Test
    public void googlePrintReachesTheLabAfterSigningInFromTheCart() throws Exception {
        // Home is built directly here, and the test waits until its menu has children before
        // filling the cart.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        TestSupport.waitFor(() -> ((android.view.ViewGroup) home.findViewById(R.id.menu)).getChildCount() > 0);
        ArrayList<Photo> prints = new ArrayList<>();
        prints.add(new Photo(1, "Trip-photo5_png", 60, 30, 2));
        ((CartTable) DatabaseManager.getInstance().getTable((short) 6)).replaceItems(prints);
        FlowProcess.getInstance().startScreen(home, ShoppingCartMain.class.getName());
        ShoppingCartMain cart = TestSupport.next(home);
        cart.findViewById(R.id.buttonProduct).performClick();
        ShadowActivity.IntentForResult[] signIn = {null};
        // Checkout with a Google print while signed out starts sign-in with code 9001, and the
        // test answers it.
        TestSupport.waitFor(() -> (signIn[0] = Shadows.shadowOf(cart).getNextStartedActivityForResult()) != null && signIn[0].requestCode == 9001);
        Shadows.shadowOf(cart).receiveResult(signIn[0].intent, Activity.RESULT_OK, signInAnswer());
        TestSupport.waitFor(() -> GooglePhotosAuth.photosClient != null);

        // After sign-in the cart moves on by itself to the checkout web view.
        TestSupport.waitFor(() -> Shadows.shadowOf(cart).peekNextStartedActivity() != null);
        SaleProcessWebView web = TestSupport.next(cart);
        TestSupport.forgetStarted(web);
        // The order is created on the lab as the web page would create it, and the web view then
        // starts SaleProcessSend.
        int order = LabSupport.createOrderAsThePageDoes(lab, web);
        SaleProcessSend send = Robolectric.buildActivity(SaleProcessSend.class, Shadows.shadowOf(web).getNextStartedActivity())
                .setup().visible().get();
        // Sending is complete once the send screen starts its next activity.
        TestSupport.waitFor(() -> Shadows.shadowOf(send).peekNextStartedActivity() != null);
        byte[] received = lab.files(order).get("0.P10x15/(2)foto100.jpg");
        // If the file is absent, the failure message lists every key the lab received. The bytes
        // must then decode as an image.
        assertNotNull(lab.files(order).keySet().toString(), received);
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(received, 0, received.length));
    }

    @Test
    public void pageWithAGooglePhotoRendersItsPixels() throws Exception {
        Home home = TestSupport.home();
        HomeManagerPrints prints = signedIn(home);

        JSONObject image = new JSONObject().put("FILENAME", "GoogleFotos-Home-photo1_png").put("X", 0).put("Y", 0).put("WIDTH", 0).put("HEIGHT", 0);
        // The 200x100 page has one slot covering its right half, from X 100, holding the Home
        // album's second photo.
        JSONObject page = new JSONObject().put("WIDTH", 200).put("HEIGHT", 100).put("FOTOS", new JSONArray()
                .put(new JSONObject().put("X", 100).put("Y", 0).put("WIDTH", 100).put("HEIGHT", 100).put("IMAGE", image)));
        AlbumPageView view = new AlbumPageView(home, page, false, false);
        Bitmap drawn = ((BitmapDrawable) view.getBackground()).getBitmap();
        // The empty left half is white, and the slot's pixel is strongly blue with little red, so
        // the photo was drawn.
        assertEquals(Color.WHITE, drawn.getPixel(50, 50));
        assertTrue(Color.blue(drawn.getPixel(150, 50)) > 150 && Color.red(drawn.getPixel(150, 50)) < 80);

        // With tokens expired, reading the size refreshes once and then returns the real width of
        // 60.
        google.expireTokens();
        Photo photo = new Photo(1, "Trip-photo2_png", 0, 0, 0);
        assertEquals(60, photo.getWidth());
        assertEquals(1, google.refreshes());

        // Refused again at once: no second refresh, the size stays unknown and nothing loops.
        google.expireTokens();
        assertEquals(0, new Photo(1, "Trip-photo1_png", 0, 0, 0).getWidth());
        assertEquals(1, google.refreshes());
    }

    @Test
    public void productPhotosComeFromGooglePhotosAfterSigningIn() throws Exception {
        Home home = TestSupport.home();
        FlowProcess.getInstance().startScreen(home, HomeGallery.class.getName());
        HomeGallery step = TestSupport.next(home);
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult signIn = Shadows.shadowOf(step).getNextStartedActivityForResult();
        Shadows.shadowOf(step).receiveResult(signIn.intent, Activity.RESULT_OK, signInAnswer());
        TestSupport.waitFor(() -> GooglePhotosAuth.photosClient != null);
        ShadowActivity.IntentForResult[] pick = {null};
        TestSupport.waitFor(() -> (pick[0] = Shadows.shadowOf(step).getNextStartedActivityForResult()) != null && pick[0].requestCode == 5001);

        GalleryAndroid gallery = Robolectric.buildActivity(GalleryAndroid.class, pick[0].intent).setup().visible().get();
        ListView albums = TestSupport.waitForView(gallery, android.R.id.list);
        TestSupport.waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 3);
        gallery.onAlbumSelected(1);
        GridView grid = TestSupport.waitForView(gallery, R.id.gridView);
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.getAdapter().getView(0, null, grid).performClick();
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Shadows.shadowOf(step).receiveResult(pick[0].intent, Activity.RESULT_OK, Shadows.shadowOf(gallery).getResultIntent());

        assertTrue(TestSupport.next(step) instanceof HomeTheme);
        assertTrue(new JSONArray(AppConfig.getValue("IMAGES")).getJSONObject(0).getString("path").startsWith("GoogleFotos-Home-"));
    }
}
