package com.elneren.activities.manager_products.edit_album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elneren.activities.manager_products.TextSelector;
import com.elneren.editor.AlbumPageView;
import com.elneren.editor.TextPageView;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.VIA_UtilsC;
import com.viaindice_chrismas.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits one page of an album (EDIT_ALBUM_PAGE_DATA), shown at its FACTOR: a photo opens EditPhoto,
 * a text opens TextSelector, texts are moved by dragging. Leaving writes the page back into the
 * album (HomeEditAlbum.updatePage) and returns to it.
 */
public class EditAlbumPage extends Activity {
    private static final int EDIT_PHOTO = 1, EDIT_TEXT = 2;
    private JSONObject page;
    private float factor;
    private AlbumPageView pageView;
    private int editing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_album_page);
        try {
            page = new JSONObject(FlowProcess.getInstance().getString("EDIT_ALBUM_PAGE_DATA", "{}"));
            factor = (float) page.optDouble("FACTOR", 1);
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error leyendo la pagina", e);
            FlowProcess.getInstance().pop(this);
            return;
        }
        showPage();
    }

    /** The page drawn at its factor, its texts editable. */
    private void showPage() {
        RelativeLayout workspace = findViewById(R.id.workspace);
        if (pageView != null) {
            keepTextPositions();
            workspace.removeView(pageView);
        }
        JSONObject scaled = page;
        try {
            scaled = new JSONObject(new VIA_UtilsC().makeRescalePage(page.toString(), new JSONObject()
                    .put("WIDTH", page.getInt("WIDTH") * factor).put("HEIGHT", page.getInt("HEIGHT") * factor).toString()));
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error escalando la pagina", e);
        }
        pageView = new AlbumPageView(this, scaled, true, true);
        for (int i = 0; i < pageView.getChildCount(); i++) {
            if (pageView.getChildAt(i) instanceof TextPageView)
                ((TextPageView) pageView.getChildAt(i)).setTextPageViewInterface(view -> editText((Integer) view.getTag()));
        }
        pageView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) editPhotoAt(event.getX() / factor, event.getY() / factor);
            return true;
        });
        workspace.addView(pageView);
    }

    /** Opens EditPhoto for the photo under the point (page coordinates). */
    private void editPhotoAt(float x, float y) {
        JSONArray fotos = page.optJSONArray("FOTOS");
        for (int i = 0; fotos != null && i < fotos.length(); i++) {
            JSONObject slot = fotos.optJSONObject(i);
            if (x >= slot.optInt("X") && x <= slot.optInt("X") + slot.optInt("WIDTH")
                    && y >= slot.optInt("Y") && y <= slot.optInt("Y") + slot.optInt("HEIGHT")
                    && slot.optJSONObject("IMAGE").optString("FILENAME").length() > 0) {
                try {
                    JSONObject data = new JSONObject(slot.toString());
                    data.put("FACTOR", factor);
                    data.put("FP_BASE", new JSONObject().put("WIDTH", slot.getInt("WIDTH")).put("HEIGHT", slot.getInt("HEIGHT")));
                    editing = i;
                    startActivityForResult(new Intent(this, EditPhoto.class).putExtra("EDIT_PHOTO_DATA", data.toString()), EDIT_PHOTO);
                } catch (Exception e) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error preparando la foto", e);
                }
                return;
            }
        }
    }

    private void editText(int index) {
        keepTextPositions();
        editing = index;
        startActivityForResult(new Intent(this, TextSelector.class)
                .putExtra("TEXT_DATA", page.optJSONArray("TEXTS").optJSONObject(index).toString()), EDIT_TEXT);
    }

    /** Where the texts were dragged to, back in page coordinates. */
    private void keepTextPositions() {
        JSONArray texts = page.optJSONArray("TEXTS");
        for (int i = 0; pageView != null && i < pageView.getChildCount(); i++) {
            if (!(pageView.getChildAt(i) instanceof TextPageView)) continue;
            TextPageView text = (TextPageView) pageView.getChildAt(i);
            if (!text.hasChanged()) continue;
            try {
                JSONObject data = texts.getJSONObject((Integer) text.getTag());
                data.put("X", Math.round(text.getPosition().x / factor));
                data.put("Y", Math.round(text.getPosition().y / factor));
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error guardando la posicion del texto", e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null) return;
        try {
            if (requestCode == EDIT_PHOTO)
                page.getJSONArray("FOTOS").put(editing, new JSONObject(data.getStringExtra("EDIT_PHOTO_DATA")));
            else if (requestCode == EDIT_TEXT)
                page.getJSONArray("TEXTS").put(editing, new JSONObject(data.getStringExtra("TEXT_DATA")));
            showPage();
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error aplicando la edicion", e);
        }
    }

    /** Writes the page back into the album and returns to it. */
    @Override
    public void onBackPressed() {
        keepTextPositions();
        try {
            JSONObject album = FlowProcess.getInstance().getItemJsonObject(HomeEditAlbum.class.getName(), "JSON", null);
            // Covers and inside pages are told apart by their layout
            String book = "INSIDE";
            for (String cover : new String[]{"COVER", "BACKCOVER"})
                if (album.has(cover) && album.getJSONArray(cover).getJSONObject(0).optInt("IDENTIFIER", -1) == page.optInt("IDENTIFIER", -2))
                    book = cover;
            HomeEditAlbum.updatePage(page, book, page.optInt("NUMBER_PAGE", 1));
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error guardando la pagina en el album", e);
        }
        FlowProcess.getInstance().pop(this);
    }
}
