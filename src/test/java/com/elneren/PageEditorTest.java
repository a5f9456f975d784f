/*
 * Drives the cover page editor under Robolectric with native graphics, where the test plays the
 * framework's part: find looks up views by type and tag, touch sends raw touch events, and
 * openForResult and answer start the requested screen and hand its result back. The test opens the
 * cover of a book made from five photos, taps the first photo slot, rotates it once in EditPhoto,
 * taps the title and sets its text and font in TextSelector, then goes back. It then checks the
 * cover stored in FlowProcess under "JSON" and the CHANGES flag.
 */
package com.elneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.elneren.activities.Home;
import com.elneren.activities.manager_products.TextSelector;
import com.elneren.activities.manager_products.edit_album.EditAlbumPage;
import com.elneren.activities.manager_products.edit_album.EditPhoto;
import com.elneren.activities.manager_products.edit_album.HomeEditAlbum;
import com.elneren.editor.AlbumPageView;
import com.elneren.editor.TextPageView;
import com.elneren.utilidades.FlowProcess;
import com.viaindice_chrismas.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageEditorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Depth-first search returning the first view of the type whose tag equals tag, or any such
     * view when tag is null, and null when none is found; tags are compared with equals, so a
     * Character 'B' and an Integer 0 only match tags of the same boxed type.
     */
    private static <T extends View> T find(View root, Class<T> type, Object tag) {
        if (type.isInstance(root) && (tag == null || tag.equals(root.getTag()))) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, tag);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Down time and event time are the same and meta state is 0; a DOWN followed by an UP at the
     * same point makes a tap.
     */
    private static void touch(View view, float x, float y, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The screen opened for a result from the editor, run until the user's answer comes back. */
    private static <T extends Activity> T openForResult(Activity from) {
        // Reads the activity that from started for a result and builds that class from the same
        // intent, set up and visible; each call takes the next pending request.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(from).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Shadows.shadowOf(request.intent).getIntentClass();
        return Robolectric.buildActivity(screen, request.intent).setup().visible().get();
    }

    private static void answer(Activity from, Activity screen) {
        // Sends the screen's result code and intent back to from, keyed by the screen's own
        // intent, which is the intent from started.
        Intent result = Shadows.shadowOf(screen).getResultIntent();
        Shadows.shadowOf(from).receiveResult(screen.getIntent(), Shadows.shadowOf(screen).getResultCode(), result);
    }

    @Test
    public void coverPhotoAndTextEditedGoBackIntoTheAlbum() throws Exception {
        File album = TestSupport.deviceGallery(temp.getRoot(), "Camera", 5);
        Home home = TestSupport.home();
        HomeEditAlbum editor = TestSupport.editBook(home, album);
        ViewPager pager = TestSupport.view(editor, R.id.pager);
        // The cover's AlbumPageView carries the tag 'B'; the test waits until the pager has built
        // it.
        TestSupport.waitFor(() -> find(pager, AlbumPageView.class, 'B') != null);
        find(pager, AlbumPageView.class, 'B').performClick();
        EditAlbumPage page = TestSupport.next(editor);

        // EDIT_ALBUM_PAGE_DATA holds the cover page being edited, with its scale FACTOR and its
        // photo slots in FOTOS.
        JSONObject cover = new JSONObject(FlowProcess.getInstance().getString("EDIT_ALBUM_PAGE_DATA", null));
        float factor = (float) cover.getDouble("FACTOR");
        JSONObject slot = cover.getJSONArray("FOTOS").getJSONObject(0);
        AlbumPageView pageView = find(page.getWindow().getDecorView(), AlbumPageView.class, null);
        // The slot's centre in page units times FACTOR gives view pixels, e.g. X 100, WIDTH 200
        // and factor 0.5 give x = (100 + 100) * 0.5 = 100.
        float x = (slot.getInt("X") + slot.getInt("WIDTH") / 2f) * factor, y = (slot.getInt("Y") + slot.getInt("HEIGHT") / 2f) * factor;
        touch(pageView, x, y, MotionEvent.ACTION_DOWN);
        touch(pageView, x, y, MotionEvent.ACTION_UP);
        EditPhoto photo = openForResult(page);
        // The photo must have loaded, shown by the progress bar going away, before it can be
        // rotated.
        TestSupport.waitFor(() -> photo.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        // One right rotation before OK is saved as ROTATIONS 90.
        photo.onOptionsItemSelected(new RoboMenuItem(R.id.action_rotate_right));
        photo.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        answer(page, photo);

        // The title is the TextPageView tagged Integer 0, tapped at (2, 2) near its top left
        // corner.
        TextPageView title = find(page.getWindow().getDecorView(), TextPageView.class, 0);
        touch(title, 2, 2, MotionEvent.ACTION_DOWN);
        touch(title, 2, 2, MotionEvent.ACTION_UP);
        TextSelector text = openForResult(page);
        ((EditText) text.findViewById(R.id.editText)).setText("Summer 2026");
        ((Spinner) text.findViewById(R.id.spinnerFont)).setSelection(1);
        text.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        answer(page, text);

        // Back from the page editor returns to HomeEditAlbum and writes the edited cover into the
        // album, so the asserts below read COVER index 0.
        page.onBackPressed();
        assertTrue(TestSupport.next(page) instanceof HomeEditAlbum);
        JSONObject saved = FlowProcess.getInstance().getJsonObject("JSON", null).getJSONArray("COVER").getJSONObject(0);
        assertEquals(90, saved.getJSONArray("FOTOS").getJSONObject(0).getInt("ROTATIONS"));
        assertEquals("Summer 2026", saved.getJSONArray("TEXTS").getJSONObject(0).getString("TEXT"));
        assertEquals("DejaVuSerif", saved.getJSONArray("TEXTS").getJSONObject(0).getJSONObject("FONT").getString("NAME"));
        assertTrue(FlowProcess.getInstance().getBoolean("CHANGES", false));
    }
}
