/*
 * Shows a grid of selectable images taken either from one device media bucket or from pages of
 * Google Photos search results, depending on the flag given to setSource. onResume starts a
 * CursorLoader. onLoadFinished then either reads the cursor in the background or reads the first
 * Google pages directly. Both paths build a fresh adapter over the shared photos list and attach
 * it in updateAlbum. The adapter loads each thumbnail in its own AsyncTask tracked in
 * runningTasks; in Google mode, once no tracked task is pending, more pages are read from
 * currentPage until googleReadComplete. Selection state lives on each SelectedImage and is
 * mirrored to the host through AlbumCallbacks, so setSource must run before the loader starts.
 */
package com.elneren.activities.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.exifinterface.media.ExifInterface;
import com.google.photos.library.v1.internal.InternalPhotosLibraryClient;
import com.google.photos.types.proto.MediaItem;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elneren.editor.SelectedImage;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.viaindice_chrismas.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The fragment registers itself as the loader callbacks in onResume, so onCreateLoader and
 * onLoadFinished are driven by the loader with id 1.
 */
public class GalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Backing list of the current adapter; prepareAdapter replaces it on every load, and the load
     * paths fill it before updateAlbum is called.
     */
    private ArrayList<SelectedImage> photos;
    private ArrayAdapter<SelectedImage> adapter;
    private GridView gridView;
    private AlbumCallbacks callbacks;
    private boolean googleEnabled;
    /**
     * Maps each grid item's root view to the task loading its thumbnail; a finished task leaves
     * its image view mapped to null, which onImageTasksChanged and onDestroy skip.
     */
    private HashMap<View, AsyncTask<Object, Object, Object[]>> runningTasks;
    /**
     * Thumbnail size in pixels, read from a dimension resource and passed to loadBitmap as both
     * width and height.
     */
    private int imageWidth;
    /**
     * Google result page still to be read; the first fetch in onLoadFinished and each later
     * loadGooglePhotos call advance it, so reading resumes where the previous batch stopped.
     */
    private InternalPhotosLibraryClient.SearchMediaItemsPage currentPage;
    /**
     * Set once the last Google page has been read; it stops both page loops, and onLoadFinished
     * clears it before a new first fetch.
     */
    private boolean googleReadComplete;

    /**
     * Called after each thumbnail task finishes. In Google mode it reads the next batch of pages
     * only when no tracked task is still pending, so more items are added after the visible
     * thumbnails have loaded.
     */
    private void onImageTasksChanged() {
        if (googleEnabled) {
            Boolean isLoaded = true;

            // Cuando todas las tareas estan completas o no quedan tareas
            if (runningTasks != null && runningTasks.size() > 0) {
                for (AsyncTask<Object, Object, Object[]> task : runningTasks.values()) {
                    // Null entries are finished tasks, and cancelled tasks never reach
                    // onPostExecute to remove themselves, so both count as done here.
                    if (task != null && !task.isCancelled()) isLoaded = false;
                }
            }
            // After the last page this still runs, but the page loop exits at once and only
            // updateAlbum is called.
            if (isLoaded) loadGooglePhotos();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] from;
        // DATE_TAKEN is projected only from Q onwards, matching the version check that reads its
        // column index in loadDataCursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            from = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_TAKEN
            };
        } else {
            from = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.ORIENTATION,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.Media.DATA
            };
        }
        // The bucket id goes through a ? placeholder and selectionArgs instead of being joined
        // into the SQL text.
        String where = MediaStore.Images.Media.BUCKET_ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(callbacks.getBucketId())};
        String orderBy = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";
        return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, from, where, selectionArgs, orderBy);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * Rebuilds photos from the cursor and gives each image a date as a millisecond string. The
     * sources are tried in this order: EXIF DateTimeOriginal, then DATE_TAKEN, then DATE_MODIFIED,
     * then EXIF DateTime, and finally DATE_ADDED. The list is then sorted with sortByDate.
     */
    private void loadDataCursor(Cursor cursor) {
        String path = "";
        String dateDateTaken = "";
        String dateDateTimeOriginal = "";
        String dateDateModif = "";
        int columnIndexDateAdded;
        long date;
        int orientation;
        int id;
        int columnData;
        int columnDateModif;
        int columnOrientation;
        int columnId;
        // A value of 0 marks DATE_TAKEN as unavailable; it stays 0 below Q, where the column is
        // not projected.
        int columnDateTaken = 0;
        // Used only to turn millisecond values into readable text for debug logs.
        SimpleDateFormat formatImageString = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        // The three parse patterns differ only in the date separator: colon as EXIF writes it,
        // then slash, then dash, tried in that order.
        SimpleDateFormat formatDateTimeExifString = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat formatDateTimeSlashString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat formatDateTimeDashString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // A closed cursor leaves photos and its order untouched.
        if (!cursor.isClosed()) {
            columnIndexDateAdded = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
            columnDateModif = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
            columnOrientation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            columnId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            columnData = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                columnDateTaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            }

            // Reseteamos el array de fotos en Local y volvemos a cargar
            photos.clear();

            if (cursor.getCount() > 0) {
                // moveToFirst followed by do/while visits each row once; the count check keeps an
                // empty cursor from reaching the row reads.
                cursor.moveToFirst();
                do {
                    // Obtenemos los datos de la foto local actual
                    path = cursor.getString(columnData);
                    // Both EXIF values are reset for each row, so a failed read cannot carry the
                    // previous image's dates forward.
                    dateDateTimeOriginal = "";
                    dateDateModif = "";
                    try {
                        ExifInterface exif = new ExifInterface(path);
                        // DateTime: fecha y hora en que se modifico por ultima vez
                        dateDateModif = exif.getAttribute("DateTime");
                        // DateTimeOriginal is read only on N and later; below that the date always
                        // comes from the cursor columns or EXIF DateTime.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            dateDateTimeOriginal = exif.getAttribute("DateTimeOriginal");
                        }

                    } catch (IOException exc) {
                        AppUtilities.logErrorWithThrowable(getClass().getName() + ".loadDataCursor", "Error cargando EXIF information: " + path, exc);
                    }


                    if (dateDateTimeOriginal == "" || dateDateTimeOriginal == null) {
                        //no tiene o no hay informacion de TAG_DATETIME_ORIGINAL
                        if (columnDateTaken != 0 && cursor.getString(columnDateTaken) != null) {
                            dateDateTaken = cursor.getString(columnDateTaken);
                            // DATE_TAKEN is already in milliseconds and is used unchanged.
                            dateDateModif = dateDateTaken;
                            AppUtilities.logDebug(" DATE_TAKEN: ", formatImageString.format(new Date(Long.parseLong(dateDateTaken))));

                        } else if (cursor.getString(columnDateModif) != null) {
                            // DATE_MODIFIED is in seconds; appending 000 turns it into
                            // milliseconds as text without parsing, so 1700000000 becomes
                            // 1700000000000.
                            dateDateModif = cursor.getString(columnDateModif) + "000";
                            AppUtilities.logDebug(" DATE_MODIFIED: ", formatImageString.format(new Date(Long.parseLong(dateDateModif))));

                        } else if (dateDateModif != "" && dateDateModif != null) {
                            AppUtilities.logDebug(" TAG_DATETIME: ", dateDateModif);
                            // Lo convertimos en long al patron de strings de datetime de los exifs
                            try {
                                // Parsing uses the default time zone; each failure moves to the
                                // next pattern, and the last failure empties the value so the
                                // DATE_ADDED fallback below applies.
                                date = formatDateTimeExifString.parse(dateDateModif).getTime();
                                dateDateModif = "" + date;
                            } catch (ParseException e) {
                                e.printStackTrace();
                                // Intentamos el otro patron
                                try {
                                    Date d = formatDateTimeSlashString.parse(dateDateModif);
                                    dateDateModif = d.getTime() + "";

                                } catch (ParseException e2) {
                                    e2.printStackTrace();
                                    // Intentamos el ultimo patron
                                    try {
                                        dateDateModif = formatDateTimeDashString.parse(dateDateModif).getTime() + "";
                                    } catch (ParseException e3) {
                                        dateDateModif = "";
                                        e3.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            dateDateModif = "";
                        }
                    } else {
                        // The original capture time goes through the same three patterns as EXIF
                        // DateTime above.
                        AppUtilities.logDebug(" TAG_DATETIME_ORIGINAL: ", dateDateTimeOriginal);

                        // lo convertimos en long al patron de strings de datetime de los exifs
                        try {
                            date = formatDateTimeExifString.parse(dateDateTimeOriginal).getTime();
                            dateDateModif = date + "";
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // intentamos el otro patron
                            try {
                                Date d = formatDateTimeSlashString.parse(dateDateTimeOriginal);
                                dateDateModif = d.getTime() + "";
                            } catch (ParseException e2) {
                                e2.printStackTrace();
                                //intentamos el ultimo patron
                                try {
                                    dateDateModif = formatDateTimeDashString.parse(dateDateTimeOriginal).getTime() + "";
                                } catch (ParseException e3) {
                                    dateDateModif = "";
                                    e3.printStackTrace();
                                }
                            }
                        }
                    }

                    // Reached when every earlier source was missing or could not be parsed;
                    // DATE_ADDED is converted from seconds the same way as DATE_MODIFIED.
                    if (dateDateModif == "" || dateDateModif == null) {
                        //Le ponemos la fecha en que se agrego el archivo, en milisegundos.
                        dateDateModif = cursor.getString(columnIndexDateAdded) + "000";
                    }
                    id = cursor.getInt(columnId);
                    orientation = cursor.getInt(columnOrientation);
                    SelectedImage image = new SelectedImage(path, dateDateModif, orientation, id);
                    photos.add(image);
                    // Each load creates fresh SelectedImage objects, so the selection the host
                    // holds is copied onto the new object here.
                    if (callbacks.isSelected(image)) image.setSelected(true);
                    AppUtilities.logDebug("ADD Device Photo", image.toJson().toString());

                    // The stored string is a millisecond count, so it is logged again in readable
                    // form.
                    if (dateDateModif != null)
                        AppUtilities.logDebug(" --- con fecha: ", formatImageString.format(new Date(Long.parseLong(dateDateModif))));

                } while (cursor.moveToNext());
            } // check cursor
            // Sorting runs after all rows are added, so the list ends up ordered by the resolved
            // date rather than by the query's DATE_ADDED order.
            sortByDate();

        } // check cursor isClosed
    }

    /**
     * Creates a new task map, photo list and adapter for each load; the old adapter stays on the
     * grid until updateAlbum swaps it, and without an activity nothing is replaced.
     */
    private void prepareAdapter() {
        if (getActivity() == null) {
            AppUtilities.logError(getClass().getName(), "Error al preparar adapter. Activity nula.");
            return;
        }
        runningTasks = new HashMap<>();
        photos = new ArrayList<>();
        // The same layout is used for inflation and as the ArrayAdapter resource; getView is
        // overridden, so the default text binding is never used.
        adapter = new ArrayAdapter<SelectedImage>(getActivity(), R.layout.gallery_android_images_item, photos) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Out-of-range positions yield an empty placeholder view instead of failing in
                // getItem.
                if (position < 0 || position >= getCount()) {
                    return new View(getActivity());
                }
                final SelectedImage item = getItem(position);
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.gallery_android_images_item, null);
                    // A fresh view gets an Integer tag that can never be the same object as an
                    // item, so the rebuild below always runs for it.
                    if (convertView != null) {
                        // Inicializar Tag del item
                        convertView.setTag(-1);
                    }
                }

                // Tags are compared by reference. A recycled view showing the same item keeps its
                // listener and thumbnail, while a different item triggers a full rebind and a new
                // load.
                if (convertView != null) {
                    // Si el item no posee ya el Tag actualizado, reconstruir.
                    if (convertView.getTag() != item) {
                        convertView.setTag(item);
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override

                            public void onClick(View v) {
                                // The item is read from the view's tag, which holds the item most
                                // recently bound to this view.
                                SelectedImage image = (SelectedImage) v.getTag();
                                // The flag flips first and is flipped back if the host rejects the
                                // change, so it matches what toggleSelection accepted; only an
                                // accepted change refreshes the grid.
                                image.setSelected(!image.isSelected());
                                if (callbacks.toggleSelection(image)) adapter.notifyDataSetChanged();
                                else image.setSelected(!image.isSelected());
                            }
                        });

                        try {
                            // A recycled view may still be loading the thumbnail of its previous
                            // item. Cancelling that task keeps the late bitmap off this cell, and
                            // cancel(false) lets a running decode finish without interrupting its
                            // thread.
                            AsyncTask<Object, Object, Object[]> oldTask = runningTasks.get(convertView);
                            if (oldTask != null && !oldTask.isCancelled()) oldTask.cancel(false);

                            ImageView imageView = convertView.findViewById(R.id.imageView);
                            // The loading placeholder replaces the previous item's image until the
                            // new bitmap arrives.
                            imageView.setImageResource(R.drawable.image_item_loading);

                            // Parameters go in as image view, item, size and root view, and come
                            // back as image view, bitmap and root view, so onPostExecute knows
                            // which views the result belongs to.
                            AsyncTask<Object, Object, Object[]> task = new AsyncTask<Object, Object, Object[]>() {
                                @Override
                                protected Object[] doInBackground(Object... params) {
                                    // The same size is used for width and height; the two boolean
                                    // flags are passed unchanged to BitmapUtils.
                                    Bitmap bitmap = BitmapUtils.loadBitmap(
                                            getActivity().getContentResolver(),
                                            (SelectedImage) params[1],
                                            (int) params[2],
                                            (int) params[2],
                                            true, false);
                                    return new Object[]{params[0], bitmap, params[3]};
                                }

                                @Override
                                protected void onPostExecute(Object[] params) {
                                    // Removing the root view's entry stops this task from counting
                                    // as pending; the image view key stays with a null value,
                                    // which the pending checks ignore.
                                    runningTasks.put((View) params[0], null);
                                    runningTasks.remove((View) params[2]);
                                    // The bitmap is applied only if it decoded, the view is still
                                    // shown and the task was not cancelled.
                                    if (params[1] != null && ((ImageView) params[0]).isShown() && !isCancelled()) {
                                        ((ImageView) params[0]).setImageBitmap((Bitmap) params[1]);
                                    }
                                    // Each completion checks again whether all thumbnails are
                                    // done, which may start reading more Google pages.
                                    onImageTasksChanged();
                                }
                            };
                            task.execute(imageView, item, imageWidth, convertView);
                            // Registered after execute, replacing any earlier task stored for this
                            // view.
                            runningTasks.put(convertView, task);
                        } catch (Exception e) {
                            AppUtilities.logErrorWithThrowable(getClass().getName() + ".Adapter.getView", "Error cargando imagen " + item.getPath(), e);
                        }
                    }
                    // The selection mark and zoom listener are refreshed on every bind, outside
                    // the tag check, so notifyDataSetChanged updates them for items whose
                    // thumbnail is kept.
                    ImageView check = convertView.findViewById(R.id.imageViewAccept);
                    if (check != null) {
                        check.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
                    }

                    ImageButton buttonZoom = convertView.findViewById(R.id.imageButtonZoom);
                    // The listener is recreated on each bind so it captures the item bound now.
                    buttonZoom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callbacks.showZoom(item, getActivity().getContentResolver());
                        }
                    });
                } // item

                // If inflation gave no view, an empty one is returned, built from getContext on M
                // and later and from the activity otherwise.
                if (convertView == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        convertView = new View(getContext());
                    } else {
                        convertView = new View(getActivity());
                    }
                }

                return convertView;
            }
        };

    }

    /**
     * Reads more Google pages in the background, continuing from currentPage, until this call has
     * read more than 80 items or the last page is reached, then appends them on the UI thread.
     * With pages of 25 items, j goes 0, 25, 50, 75, 100, so each call reads four pages and 100
     * items.
     */
    private void loadGooglePhotos() {
        new AsyncTask<Object, Object, Boolean>() {
            // The pages are read into a list of their own; the adapter's list changes on the UI thread.
            private final ArrayList<SelectedImage> devicePhotos = new ArrayList<>();

            @Override
            protected Boolean doInBackground(Object... objects) {
                int j = 0;
                // The limit is checked before each page, so a batch can exceed 80 items by up to
                // one page.
                while (j <= 80 && !googleReadComplete) {
                    j = j + currentPage.getPageElementCount();

                    if (currentPage.getPageElementCount() > 0) {
                        for (MediaItem googlePhotosItem : currentPage.getValues()) {
                            // Without media metadata the creation time falls back to the current
                            // time and the size to 1000 by 1000; creation seconds are multiplied
                            // by 1000 to match the millisecond strings of device photos.
                            SelectedImage photo = new SelectedImage(
                                    googlePhotosItem.getBaseUrl(),
                                    String.valueOf(googlePhotosItem.hasMediaMetadata() ? googlePhotosItem.getMediaMetadata().getCreationTime().getSeconds() * 1000L : new Date().getTime()),
                                    0, //rotacion
                                    googlePhotosItem.getId(),
                                    googlePhotosItem.hasMediaMetadata() ? googlePhotosItem.getMediaMetadata().getWidth() : 1000L,
                                    googlePhotosItem.hasMediaMetadata() ? googlePhotosItem.getMediaMetadata().getHeight() : 1000L
                            );

                            // These items join the photos list backing the adapter in
                            // onPostExecute, which notifies the adapter.
                            devicePhotos.add(photo);
                            if (callbacks.isSelected(photo)) photo.setSelected(true);
                            AppUtilities.logDebug("ADD Google Photo (2): ", photo.toJson().toString());
                        }
                    }

                    // Once no next page exists, googleReadComplete makes later calls do nothing
                    // beyond updateAlbum.
                    if (currentPage.hasNextPage()) {
                        currentPage = currentPage.getNextPage();
                    } else {
                        AppUtilities.logDebug("OnLoadFinished", " seteamos la lecturaGoogleCompleta a TRUE");
                        googleReadComplete = true;
                    }
                } // fin de while leyendo todas las paginas de Google
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Google items are appended after those already shown and are not date-sorted like
                // device photos.
                photos.addAll(devicePhotos);
                updateAlbum();
            }
        }.execute(photos);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, final Cursor localPhotos) {
        if (googleEnabled) {
            AppUtilities.logDebug("OnLoadFinished", "INI Pre prepare Adapter");
            prepareAdapter();
            imageWidth = getResources().getDimensionPixelSize(R.dimen.gallery_android_image_width);

            AppUtilities.logDebug("OnLoadFinished", " seteamos la lecturaGoogleCompleta a FALSE");
            googleReadComplete = false;
            photos.clear();
            // The first page comes from the token held by the host, so the host decides where the
            // listing starts.
            currentPage = callbacks.fetchPage(callbacks.getPageToken());
            int j = 0;

            while (j <= 40 && !googleReadComplete) {
                // Empty pages add nothing, but the loop still follows their next page, since only
                // a missing next page ends it.
                if (currentPage.getPageElementCount() > 0) {
                    AppUtilities.logDebug("Nueva PAGE con estas fotos", String.valueOf(currentPage.getPageElementCount()));
                    AppUtilities.logDebug("j con valor antes de sumar estas fotos", String.valueOf(j));

                    j = j + currentPage.getPageElementCount();

                    for (MediaItem googlePhotosItem : currentPage.getValues()) {
                        SelectedImage photo = new SelectedImage(
                                googlePhotosItem.getBaseUrl(),
                                String.valueOf(googlePhotosItem.hasMediaMetadata() ? googlePhotosItem.getMediaMetadata().getCreationTime().getSeconds() * 1000L : new Date().getTime()),
                                0, //rotacion
                                googlePhotosItem.getId(),
                                googlePhotosItem.hasMediaMetadata() ? googlePhotosItem.getMediaMetadata().getWidth() : 1000L,
                                googlePhotosItem.hasMediaMetadata() ? googlePhotosItem.getMediaMetadata().getHeight() : 1000L
                        );
                        photos.add(photo);
                        if (callbacks.isSelected(photo)) photo.setSelected(true);

                        AppUtilities.logDebug("ADD Google Photo (1): ", photo.toJson().toString());
                    }
                }

                if (currentPage.hasNextPage()) {
                    currentPage = currentPage.getNextPage();
                } else {
                    googleReadComplete = true;
                }
            } // fin de while leyendo todas las paginas de Google

            // Attaching the adapter starts the thumbnail tasks; their completions call
            // onImageTasksChanged, which loads the following batch.
            updateAlbum();
            AppUtilities.logDebug("OnLoadFinished", "FIN del updateData");

        } else {
            new AsyncTask<Cursor, Object, Boolean>() {
                @Override
                protected void onPreExecute() {
                    // prepareAdapter runs in onPreExecute, so the new list exists before
                    // doInBackground fills it.
                    prepareAdapter();
                }

                @Override
                protected Boolean doInBackground(Cursor... cursors) {
                    //Obtenemos incialmente las fotos del dispositivo
                    imageWidth = getResources().getDimensionPixelSize(R.dimen.gallery_android_image_width);
                    loadDataCursor(cursors[0]);
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    updateAlbum();
                }
            }.execute(localPhotos);
        }
    }

    /**
     * Must be called before the fragment resumes, because onCreateLoader and onLoadFinished read
     * both the callbacks and the Google flag.
     */
    public void setSource(AlbumCallbacks callbacks, boolean google) {
        this.callbacks = callbacks;
        googleEnabled = google;
    }

    public void selectAll() {
        setAllSelected(true);
    }

    public void deselectAll() {
        setAllSelected(false);
    }

    /**
     * Only images whose state actually changes are flipped and reported to the host, so a second
     * call in a row reports nothing.
     */
    private void setAllSelected(boolean selected) {
        for (SelectedImage image : photos) {
            if (image.isSelected() != selected) {
                image.setSelected(selected);
                callbacks.toggleSelection(image);
            }
        }
        updateAlbum();
    }

    public void updateAlbum() {

        // The grid is looked up once, and the adapter of the latest load is attached to it. The
        // progress frame is hidden at that point.
        if (gridView == null && adapter != null) {
            if (getActivity() == null) {
                AppUtilities.logError(getClass().getName(), "UpdateAlbum : error obteniendo grid, falta actividad.");
            } else {
                gridView = getActivity().findViewById(R.id.gridView);
                if (gridView.getAdapter() == null) {
                    gridView.setAdapter(adapter);
                }
                getActivity().findViewById(R.id.progress_bar_frame).setVisibility(View.GONE);
            }
        }
        // A later load builds a new adapter, so the grid is pointed at it while it still holds the
        // previous one.
        if (gridView != null && gridView.getAdapter() != adapter) {
            gridView.setAdapter(adapter);
        }

        if (adapter != null) {
            // The refresh redraws cells from the shared photos list, picking up added items and
            // selection changes.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_android_images, container, false);
    }

    /**
     * Reverses the natural order of getDate by comparing the second item to the first.
     */
    private void sortByDate() {
        Collections.sort(photos, new Comparator<SelectedImage>() {
            @Override
            public int compare(SelectedImage o1, SelectedImage o2) {
                return o2.getDate().compareTo(o1.getDate());
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling with false lets running decodes end, while their onPostExecute is skipped, so
        // no bitmap is set after destruction.
        if (runningTasks != null && runningTasks.size() > 0) {
            for (AsyncTask<Object, Object, Object[]> task : runningTasks.values()) {
                if (task != null && !task.isCancelled()) task.cancel(false);
            }
            runningTasks.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses loader 1 if it already exists, so a resume does not start a second
        // query for the same bucket.
        LoaderManager loader = LoaderManager.getInstance(this);
        if (loader != null) loader.initLoader(1, null, this);
    }

    /**
     * Host side of the fragment: it supplies the bucket id and the Google page source, owns the
     * selection set and shows the zoom view. toggleSelection returns whether the change was
     * accepted, and the click handler uses that to undo a rejected toggle.
     */
    public interface AlbumCallbacks {
        InternalPhotosLibraryClient.SearchMediaItemsPage fetchPage(String nextPageToken);

        boolean toggleSelection(SelectedImage selectedImage);

        String getPageToken();

        int getBucketId();

        void showZoom(SelectedImage image, ContentResolver resolver);

        boolean isSelected(SelectedImage selectedImage);
    }
}
