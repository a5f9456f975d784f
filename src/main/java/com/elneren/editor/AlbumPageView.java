/*
 * Builds a view for one album page from its JSON, sized by WIDTH and HEIGHT. The text children are
 * added at once; the page picture is rendered into one bitmap and set as the view's background,
 * either by an AsyncTask or during construction. Rendering draws the background colour or theme
 * picture, then every photo, then every mask on top, then the month grids through
 * CompositionStorage. Any failure in rendering is logged and leaves the plain white background.
 */
package com.elneren.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;

/**
 * One page of an album drawn at its size (WIDTH x HEIGHT): background colour or picture, photos
 * cropped and turned as their IMAGE says, masks and calendar grids, with its texts as TextPageView
 * children (editable ones can be moved). Drawn at once, or in the background when asynchronous.
 */
public class AlbumPageView extends RelativeLayout {
    /**
     * Read both by the constructor and by render, which may run on a background thread.
     */
    protected final JSONObject page;
    /**
     * Passed to each TextPageView to decide whether its text can be moved.
     */
    private final boolean editable;

    public AlbumPageView(Context context, JSONObject page) {
        // Defaults to a read-only page rendered in the background.
        this(context, page, false, true);
    }

    public AlbumPageView(Context context, JSONObject page, boolean editable, boolean asynchronous) {
        super(context);
        this.page = page;
        this.editable = editable;
        // A missing size reads as 0 and gives a 0 x 0 layout.
        setLayoutParams(new RelativeLayout.LayoutParams(page.optInt("WIDTH"), page.optInt("HEIGHT")));
        setBackgroundColor(Color.WHITE);
        setDrawingCacheEnabled(true);
        // Texts are added before rendering so they appear while the picture is still loading.
        addTexts();
        // Pages with neither FOTOS nor BACKGROUNDS are not rendered and stay white, even when they
        // have masks or month grids.
        if (!page.has("FOTOS") && !page.has("BACKGROUNDS")) return;
        if (asynchronous) {
            new AsyncTask<Object, Object, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Object... params) {
                    return render();
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A null bitmap means render failed, so the white background is kept.
                    if (bitmap != null) setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            }.execute();
        } else {
            Bitmap bitmap = render();
            if (bitmap != null) setBackground(new BitmapDrawable(getResources(), bitmap));
        }
    }

    /** The texts of the page, as views over it. */
    private void addTexts() {
        JSONArray texts = page.optJSONArray("TEXTS");
        for (int i = 0; texts != null && i < texts.length(); i++) {
            TextPageView text = new TextPageView(getContext(), texts.optJSONObject(i), editable);
            // The tag is the text's index in TEXTS.
            text.setTag(i);
            addView(text);
        }
    }

    /** The page's picture: background, photos and masks, then the month grids. */
    private Bitmap render() {
        try {
            // Math.max keeps the bitmap at least 1 px wide and high, since createBitmap rejects a
            // size of 0; WIDTH 0 gives a 1-pixel-wide bitmap.
            int width = Math.max(1, page.getInt("WIDTH")), height = Math.max(1, page.getInt("HEIGHT"));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawBackground(canvas, page.optJSONObject("BACKGROUNDS"), width, height);
            // MASKS come after FOTOS so masks are drawn over the photos.
            for (String key : new String[]{"FOTOS", "MASKS"}) {
                JSONArray items = page.optJSONArray(key);
                for (int i = 0; items != null && i < items.length(); i++) drawImage(canvas, items.getJSONObject(i), key.equals("MASKS"));
            }
            JSONArray grids = page.optJSONArray("MONTH_GRIDS");
            for (int i = 0; grids != null && i < grids.length(); i++) {
                JSONObject grid = grids.getJSONObject(i);
                // Each grid is drawn into the page bitmap at its X, Y with its own WIDTH and
                // HEIGHT.
                new CompositionStorage().drawCalendarItem(grid, new Rect(0, 0, grid.getInt("WIDTH"), grid.getInt("HEIGHT")),
                        bitmap, new Point(grid.getInt("X"), grid.getInt("Y")));
            }
            return bitmap;
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(AlbumPageView.class.getName(), "Error dibujando la pagina", e);
            return null;
        }
    }

    private void drawBackground(Canvas canvas, JSONObject background, int width, int height) throws Exception {
        // With no background, or a filename that is missing or "[COLOR]", the page is filled with
        // a colour; channels default to 255, so missing ones give opaque white.
        if (background == null || background.optString("filename", "[COLOR]").equals("[COLOR]")) {
            canvas.drawColor(background == null ? Color.WHITE : Color.argb(background.optInt("ALPHA_I", 255),
                    background.optInt("RED_I", 255), background.optInt("GREEN_I", 255), background.optInt("BLUE_I", 255)));
            return;
        }
        // The theme file name wraps the filename, e.g. "snow" with no extension set gives
        // xdroid_snow_prnt.jpg.
        String path = new AppUtilities().getThemeImagePath(getContext(), "background",
                "xdroid_" + background.getString("filename") + "_prnt." + background.optString("extensio_composer", "jpg"));
        Bitmap picture = BitmapUtils.loadScaledBitmap(path, width, height);
        // The picture is stretched over the whole page; if it cannot be loaded the page is filled
        // white.
        if (picture != null) canvas.drawBitmap(picture, null, new Rect(0, 0, width, height), null);
        else canvas.drawColor(Color.WHITE);
    }

    /** A photo (or mask) of the page: its IMAGE crop, turned by its rotations, fills its frame. */
    private void drawImage(Canvas canvas, JSONObject item, boolean mask) throws Exception {
        JSONObject image = item.getJSONObject("IMAGE");
        String file = image.getString("FILENAME");
        // An item without a file name leaves its frame empty.
        if (file.isEmpty()) return;
        Rect frame = new Rect(item.getInt("X"), item.getInt("Y"), item.getInt("X") + item.getInt("WIDTH"), item.getInt("Y") + item.getInt("HEIGHT"));
        // Both rotations are summed and folded into 0..359; for example -90 gives 270 and 450
        // gives 90.
        int rotation = ((image.optInt("ROTATIONS") + item.optInt("ROTATIONS")) % 360 + 360) % 360;

        // Masks map to the theme's layout_images with ".png" stripped and "_prnt.png" appended,
        // e.g. heart.png gives heart_prnt.png; photos use FILENAME as the path.
        String path = mask ? new AppUtilities().getThemeImagePath(getContext(), "layout_images",
                file.replaceAll("\\.png$", "") + "_prnt.png") : file;
        Bitmap source;
        int sample = 1;
        // The 12-character "GoogleFotos-" prefix is cut off and the rest is used as the photo id.
        // The photo is fetched in full from its base URL with "=d" appended, so sample stays 1.
        if (path.startsWith("GoogleFotos-")) {
            Photo photo = new Photo(0, path.substring(12), 0, 0, 0);
            try (InputStream in = BitmapUtils.openUrlStream(photo.getBaseUrl() + "=d")) {
                source = BitmapFactory.decodeStream(in);
            }
        } else {
            // A missing local file is skipped without drawing anything.
            if (!new File(path).exists()) return;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image size first, so the sample factor can be chosen before decoding
            // any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // The crop width is IMAGE.WIDTH when set, else the image's longer side.
            int cropWidth = image.optInt("WIDTH") > 0 ? image.getInt("WIDTH") : Math.max(options.outWidth, options.outHeight);
            while (cropWidth / (sample * 2) >= Math.max(1, frame.width())) sample *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            source = BitmapFactory.decodeFile(path, options);
        }
        if (source == null) return;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // The turn is applied before cropping, so the IMAGE crop is read in the turned image's
            // coordinates.
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        // Crop values are divided by the sample to match the smaller decoded bitmap; for example X
        // 800 with sample 4 becomes 200.
        int x = image.optInt("X") / sample, y = image.optInt("Y") / sample;
        // Without a WIDTH or HEIGHT, the crop runs to the bitmap's edge.
        int w = image.optInt("WIDTH") > 0 ? image.getInt("WIDTH") / sample : source.getWidth() - x;
        int h = image.optInt("HEIGHT") > 0 ? image.getInt("HEIGHT") / sample : source.getHeight() - y;
        // The crop is clamped to the bitmap and then stretched into the frame, so the aspect ratio
        // is not preserved.
        Rect crop = new Rect(x, y, Math.min(source.getWidth(), x + w), Math.min(source.getHeight(), y + h));
        canvas.drawBitmap(source, crop, frame, null);
    }
}
