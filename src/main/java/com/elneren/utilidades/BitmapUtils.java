/*
 * Turns a photo's path, orientation and optional download URL into a bitmap no larger than a
 * requested box. Both loadBitmap overloads choose URL or file and pass to load, which downloads
 * through openUrlStream or decodes through loadScaledBitmap, then rotates, crops square or fits.
 * loadScaledBitmap reads the bounds first, samples by a power of two with sampleSize and shrinks
 * the rest with fit.
 */
package com.elneren.utilidades;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.elneren.editor.Photo;
import com.elneren.editor.SelectedImage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes the photos (device files, or Google Photos through their base URL) and the theme
 * pictures at the size they are shown.
 */
public class BitmapUtils {
    /**
     * Public and writable, shared by every caller; DialogHelper passes both as the box of its
     * full-screen zoom.
     */
    public static int screenWidth = 1080;
    public static int screenHeight = 1920;

    /**
     * The photo fitted within maxWidth x maxHeight; with square, cut to fill it; with rotate,
     * turned upright by its orientation. Null when it can't be read.
     */
    public static Bitmap loadBitmap(ContentResolver resolver, Photo photo, int maxWidth, int maxHeight,
                                    boolean square, boolean rotate) {
        String path = photo.getPath();
        // Only a path starting with GoogleFotos- is downloaded, through the photo's base URL; any
        // other path is read as a file.
        return load(path.startsWith("GoogleFotos-") ? photo.getBaseUrl() : null, path,
                photo.getOrientation(), maxWidth, maxHeight, square, rotate);
    }

    public static Bitmap loadBitmap(ContentResolver resolver, SelectedImage image, int maxWidth, int maxHeight,
                                    boolean square, boolean rotate) {
        // A SelectedImage is downloaded when it has a Google id and a non-empty URL, else read
        // from its path.
        return load(image.getGoogleId() != null && image.getUrl().length() > 0 ? image.getUrl() : null,
                image.getPath(), image.getOrientation(), maxWidth, maxHeight, square, rotate);
    }

    /** A file decoded with the largest power-of-two sampling that keeps it over maxWidth x maxHeight; null when it can't be read. */
    public static Bitmap loadScaledBitmap(String path, int maxWidth, int maxHeight) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // With inJustDecodeBounds only the size is read, no pixels; a missing or undecodable file
        // leaves a non-positive size and gives null.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return fit(BitmapFactory.decodeFile(path, options), maxWidth, maxHeight);
    }

    /** The body of an http(s) answer. */
    public static InputStream openUrlStream(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        // Any status other than 200 throws, so callers only ever read the body of a successful
        // answer.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("HTTP " + connection.getResponseCode() + " " + url);
        return connection.getInputStream();
    }

    private static Bitmap load(String baseUrl, String path, int orientation, int maxWidth, int maxHeight,
                               boolean square, boolean rotate) {
        Bitmap bitmap;
        if (baseUrl != null) {
            // The =wW-hH suffix asks the Google Photos server for an image already sized to the
            // box.
            try (InputStream in = openUrlStream(baseUrl + "=w" + maxWidth + "-h" + maxHeight)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable("BitmapUtils", "Error descargando " + baseUrl, e);
                return null;
            }
        } else {
            bitmap = loadScaledBitmap(path, maxWidth, maxHeight);
        }
        if (bitmap == null) return null;
        // Multiples of 360 skip rotation; -90 still rotates, as -90 % 360 is -90.
        if (rotate && orientation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        if (square) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // The centre square is cut, then scaled to exactly maxWidth x maxHeight whatever the
            // box's ratio; 4000x3000 gives a 3000x3000 cut starting at x=500.
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
        }
        return fit(bitmap, maxWidth, maxHeight);
    }

    /**
     * Sampling stops before either side would drop under the box; 4000x3000 into 1080x1920:
     * 3000/2=1500<1920, so sample stays 1 and fit scales by min(0.27, 0.64) to 1080x810.
     */
    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) sample *= 2;
        return sample;
    }

    private static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Bitmaps already within the box come back unchanged, never enlarged; Math.max(1, ...)
        // keeps a very thin image from a zero side.
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) return bitmap;
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
