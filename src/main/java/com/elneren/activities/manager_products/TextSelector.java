package com.elneren.activities.manager_products;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.elneren.database.DatabaseManager;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The text editor of a page, and the font helpers that the page views and the renderer share.
 */
public class TextSelector extends Activity {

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
