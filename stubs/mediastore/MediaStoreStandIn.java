/*
 * Stand-in for Android's media store, which Robolectric does not have: a ContentProvider for the
 * authority "media" over a folder of images. Each sub-folder is a bucket (album); each image file a
 * row with the columns the gallery and Photo query (_id, _data, bucket_id, bucket_display_name,
 * orientation, datetaken, date_added, date_modified). Selections, arguments and sort orders are run
 * by SQLite over those rows. The tests and the start run register it with register(folder).
 */
package stubs.mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

public class MediaStoreStandIn extends ContentProvider {
    private static File folder;

    /** Serves the images under root (one sub-folder per album) as the device's media store. */
    public static void register(File root) {
        folder = root;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER, bucket_display_name TEXT, "
                + "orientation INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER)");
        File[] albums = folder == null ? null : folder.listFiles(File::isDirectory);
        int id = 0;
        for (int a = 0; albums != null && a < albums.length; a++) {
            File[] images = albums[a].listFiles((dir, name) -> name.matches("(?i).*\\.(jpe?g|png)"));
            for (int i = 0; images != null && i < images.length; i++) {
                ContentValues row = new ContentValues();
                row.put("_id", ++id);
                row.put("_data", images[i].getAbsolutePath());
                row.put("bucket_id", albums[a].getAbsolutePath().hashCode());
                row.put("bucket_display_name", albums[a].getName());
                row.put("orientation", 0);
                row.put("datetaken", images[i].lastModified());
                row.put("date_added", images[i].lastModified() / 1000);
                row.put("date_modified", images[i].lastModified() / 1000);
                db.insert("images", null, row);
            }
        }
        // Like the media store's, the rows are queried again when a change is notified on the uri.
        Cursor rows = db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        rows.setNotificationUri(getContext().getContentResolver(), uri);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
