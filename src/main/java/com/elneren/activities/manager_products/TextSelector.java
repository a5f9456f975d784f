package com.elneren.activities.manager_products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.elneren.database.DatabaseManager;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.viaindice_chrismas.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The text editor of a page, and the font helpers that the page views and the renderer share.
 */
public class TextSelector extends Activity {
    private JSONObject text;
    private String[] fonts;
    private boolean showSaveAction;

    /** The text object (TEXT_DATA) to edit: its text and font; its colours are shown as they are. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_selector);
        showSaveAction = (Boolean) AppConfiguration.getAppItem("ALLOW_TEXT_SELECTOR_SHOW_SAVE", false);
        try {
            text = new JSONObject(getIntent().getStringExtra("TEXT_DATA"));
            fonts = getAssets().list(AppConfiguration.systemPath + "fonts");
            for (int i = 0; i < fonts.length; i++) fonts[i] = fonts[i].replaceAll("\\.ttf$", "");
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error leyendo el texto", e);
            finish();
            return;
        }
        JSONObject font = text.optJSONObject("FONT");
        EditText edit = findViewById(R.id.editText);
        edit.setText(text.optString("TEXT"));
        if (font != null) {
            String[] color = font.optString("FORECOLOR", "0,0,0,255").split(",");
            edit.setTextColor(Color.argb(Integer.parseInt(color[3]), Integer.parseInt(color[0]), Integer.parseInt(color[1]), Integer.parseInt(color[2])));
        }
        Spinner spinner = findViewById(R.id.spinnerFont);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, fonts));
        spinner.setSelection(Math.max(0, Arrays.asList(fonts).indexOf(font == null ? "" : font.optString("NAME"))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.text_selector, menu);
        menu.findItem(R.id.action_ok).setVisible(showSaveAction);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            saveAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** With the save action shown, back discards the changes; else back keeps them. */
    @Override
    public void onBackPressed() {
        if (showSaveAction) super.onBackPressed();
        else saveAndFinish();
    }

    private void saveAndFinish() {
        try {
            text.put("TEXT", ((EditText) findViewById(R.id.editText)).getText().toString());
            if (text.optJSONObject("FONT") != null)
                text.getJSONObject("FONT").put("NAME", fonts[((Spinner) findViewById(R.id.spinnerFont)).getSelectedItemPosition()]);
            setResult(RESULT_OK, new Intent().putExtra("TEXT_DATA", text.toString()));
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error guardando el texto", e);
        }
        finish();
    }

    /** A file of the font fontName (shipped as system/fonts/fontName.ttf), for Typeface.createFromFile. */
    public static synchronized String getFontPath(String fontName) {
        Context context = DatabaseManager.getInstance().getContext();
        File font = new File(context.getCacheDir(), "fonts" + File.separator + fontName + ".ttf");
        if (!font.exists()) {
            font.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(AppConfiguration.systemPath + "fonts/" + fontName + ".ttf");
                 FileOutputStream out = new FileOutputStream(font)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable("TextSelector", "Error copiando la fuente " + fontName, e);
            }
        }
        return font.getAbsolutePath();
    }

    /** The largest size up to size at which text fits in width x height. */
    public static float getFitTextSize(Typeface typeface, String text, float size, int width, int height) {
        float fit = size;
        Rect bounds = getTextBounds(typeface, text, fit);
        while (fit > 1 && (bounds.width() > width || bounds.height() > height)) {
            fit -= 1;
            bounds = getTextBounds(typeface, text, fit);
        }
        return fit;
    }

    public static Rect getTextBounds(Typeface typeface, String text, float size) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }
}
