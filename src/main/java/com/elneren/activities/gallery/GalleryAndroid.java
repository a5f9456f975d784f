/*
 * Lets the user pick photos from the device's media store or from Google Photos and returns them
 * as JSON in the result intent. A cursor loader's result, or the Google Photos album list, is
 * turned into GalleryAlbum objects on a background task. These are shown by AlbumListFragment, and
 * choosing one opens a GalleryFragment that calls back here to fetch photo pages and toggle
 * selections. Selections live in the GalleryAlbum objects, which are reused across reloads. The
 * layout decides between a single container that swaps the album list and the photos, and separate
 * containers for each.
 */
package com.elneren.activities.gallery;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.fragment.app.FragmentTransaction;

import com.elneren.editor.GalleryAlbum;
import com.elneren.editor.SelectedImage;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.DialogHelper;
import com.elneren.utilidades.GooglePhotosAuth;
import com.viaindice_chrismas.R;

import com.google.photos.library.v1.internal.InternalPhotosLibraryClient;
import com.google.photos.library.v1.proto.MediaTypeFilter;
import com.google.photos.library.v1.proto.Filters;
import com.google.api.gax.rpc.ApiException;
import com.google.photos.types.proto.Album;

import java.util.ArrayList;

import org.json.JSONArray;

public class GalleryAndroid extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AlbumListFragment.AlbumSelectionListener, GalleryFragment.AlbumCallbacks, DialogHelper.DialogCallback
{
    /**
     * Album whose photos are open; null until one is chosen, and the GalleryFragment callbacks
     * read it.
     */
    private GalleryAlbum selectedAlbum;
    /**
     * Null until the first load has finished.
     */
    private ArrayList<GalleryAlbum> albums;
    private AlbumListFragment albumsFragment;
    private GalleryFragment photosFragment;
    private boolean allowMultiple;
    /**
     * 0 means separate containers, 1 the album list in the single container, 2 the photos in it.
     * It starts at 2 so the first switchPanel(1) in onCreate takes the single-container branch,
     * which sets it to 1.
     */
    private int mode = 2;
    /**
     * 0 means no limit on how many images may be picked.
     */
    private int maxSelection;
    private boolean showSelectAll;
    /**
     * Any non-empty value switches the source to Google Photos; the value itself is only checked
     * for emptiness.
     */
    private String googlePhotosAlbum;

    private MenuItem addMenuItem;
    private MenuItem submenuItem;

    /**
     * Counts selections across every album, since the limit applies to the whole pick and not to
     * each album.
     */
    private int countSelected()
    {
        int counter = 0;
        for (GalleryAlbum album : albums)
        {
            counter += album.getSelectedCount();
        }
        return counter;
    }

    private boolean hasSelection()
    {
        boolean selected = false;
        // Stops at the first album that has a selection.
        for (int i = 0; i < albums.size() && !selected; i++)
        {
            selected = albums.get(i).getSelectedCount() > 0;
        }
        return selected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_android);

        // Show the Up button in the action bar.
        if (getActionBar() != null)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Recibimos un parametro de configuración de la app para saber si el boton de "select all" queremos que se muestre o no.
        allowMultiple = getIntent().getBooleanExtra("ALLOW_MULTIPLE_SELECTION", false);
        maxSelection = getIntent().getIntExtra("LIMIT_MULTIPLE_SELECTION", 0);
        // The config value defaults to TRUE when the app does not set it.
        showSelectAll = (Boolean) AppConfiguration.getAppItem("ALLOW_GALLERY_SHOW_SELECTE_ALL", Boolean.TRUE);
        googlePhotosAlbum = getIntent().getStringExtra("GOOGLE_PHOTOS");

        // Create fragments
        albumsFragment = new AlbumListFragment();
        albumsFragment.setListener(this);
        // Whether this container exists decides the single-container layout.
        if (findViewById(R.id.gallery_android_container) != null)
        {
            switchPanel(1);
        }
        else
        {
            mode = 0;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Gallery fragment
            transaction.replace(R.id.gallery_android_groups, albumsFragment);
            transaction.commit();
        }

        // Make sure the main cycle has permission to show the Gallery
        AppUtilities utils = new AppUtilities();
        // If requestPermission reports true, the loader starts now; otherwise it starts from
        // onRequestPermissionsResult once request code 10 is granted.
        if (utils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 10))
        {
            startLoader();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery_android, menu);

        // Kept so the add action can be shown only while some album has a selection.
        addMenuItem = menu.findItem(R.id.action_add);

        // El boton de seleccionar todo queda oculto hasta que se elija un album
        submenuItem = menu.findItem(R.id.action_submenu);
        if(submenuItem != null)
        {
            submenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean toReturn = false;
        switch (item.getItemId())
        {
            // Devuelve las imagenes seleccionadas de todos los albumes
            case R.id.action_add:
            {
                // Gathers the selections of all albums, not only the open one, into one array.
                JSONArray images = new JSONArray();
                for (GalleryAlbum album : albums)
                {
                    for (SelectedImage image : album.getSelectedImages())
                    {
                        images.put(image.toJson());
                    }
                }
                Intent data = new Intent();
                data.putExtra("IMAGES_SELECTED", images.toString());
                setResult(RESULT_OK, data);
                finish();
                toReturn = true;
                break;
            }
            case R.id.action_select_all:
            {
                if (selectedAlbum != null && photosFragment != null)
                {
                    photosFragment.selectAll();
                    // Keeps the add action in step with the new selection state.
                    addMenuItem.setVisible(hasSelection());
                }
                toReturn = true;
                break;
            }
            case R.id.action_unselect_all:
            {
                if (selectedAlbum != null && photosFragment != null)
                {
                    photosFragment.deselectAll();
                    addMenuItem.setVisible(hasSelection());
                }
                break;
            }
            case android.R.id.home:
            {
                onBackPressed();
                toReturn = true;
                break;
            }
        }
        if (!toReturn)
        {
            toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }

    @Override
    public void onBackPressed()
    {
        // In the separate-containers layout or on the album list, back cancels the whole pick.
        // From the photos panel it goes back to the album list and drops the photos fragment, so a
        // fresh one is built on the next album choice.
        if (mode == 0 || mode == 1)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
        else
        {
            switchPanel(1);
            submenuItem.setVisible(false);
            photosFragment = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Matches the request code used in onCreate.
        if (requestCode == 10)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startLoader();
            }
            else
            {
                // A denied or dismissed request cancels the pick through onBackPressed.
                onBackPressed();
            }
        }
    }

    private void startLoader()
    {
        // initLoader with id 1 reuses an existing loader rather than starting a second one.
        if(LoaderManager.getInstance(this) != null)
            LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        AppUtilities.logDebug(getLocalClassName(), "onCreateLoader ENTRAMOS");
        Loader<Cursor> loader = null;
        // Buckets are queried while no album is chosen; once one is chosen, the query lists that
        // bucket's photos instead.
        if (selectedAlbum == null)
        {
            // Create a cursor loader for albums, sorted by bucket so each album is contiguous
            String[] projection = new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID};
            // Sorting by BUCKET_ID is what lets buildAlbums find a new album by comparing each row
            // only with the row before it.
            loader = new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.BUCKET_ID);
        }
        else
        {
            // Create a cursor loader for album photos
            String idWhere = MediaStore.Images.Media.BUCKET_ID + "=?";
            String[] columns = new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN};
            String[] selectionArgs = new String[]{String.valueOf(selectedAlbum.getBucketId())};
            // Photos are filtered to the chosen bucket and listed newest first.
            loader = new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, idWhere, selectionArgs, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {
        // Build the albums in background
        AsyncTask<Cursor, Object, Boolean> builder = new AsyncTask<Cursor, Object, Boolean>()
        {
            private ArrayList<GalleryAlbum> built;

            // Building runs off the main thread, since the Google Photos path makes network calls.
            @Override
            protected Boolean doInBackground(Cursor... params)
            {
                built = buildAlbums(params[0]);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                // The albums are replaced on this thread, and an album listed before keeps its
                // object, so its selections and selectedAlbum stay valid.
                for (int i = 0; albums != null && i < built.size(); i++)
                {
                    // For example, an old album with key K and two selected images takes the place
                    // of the new K entry, so both selections survive the reload.
                    for (GalleryAlbum old : albums)
                    {
                        if (old.getKey().equals(built.get(i).getKey())) built.set(i, old);
                    }
                }
                // albums is null on the first load, so the merge is skipped and the built list is
                // used as it is.
                albums = built;
                refreshAlbumList();
            }

        };
        builder.execute(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {

    }

    /**
     * Uses Google Photos whenever googlePhotosAlbum is non-empty, and then the cursor is not read;
     * otherwise one album is made per bucket in the cursor.
     */
    private ArrayList<GalleryAlbum> buildAlbums(Cursor cursor)
    {
        ArrayList<GalleryAlbum> albums;
        // Albumes de Google Photos
        if ((googlePhotosAlbum != null) && !googlePhotosAlbum.isEmpty())
        {
            albums = new ArrayList<>();
            try
            {
                InternalPhotosLibraryClient.ListAlbumsPagedResponse albumsResponse = GooglePhotosAuth.photosClient.listAlbums();
                AppUtilities.logDebug(getLocalClassName(), "Google Photos. Album Title: " + getString(R.string.GOOGLE_PHOTOS_ALL));
                // The first entry is a pseudo-album whose key tells fetchPage to search all
                // photos.
                albums.add(new GalleryAlbum("SHOW_ALL_GOOGLE_PHOTOS", getString(R.string.GOOGLE_PHOTOS_ALL)));

                // Los albumes del usuario van detras de la opcion de todas las fotos
                for (Album photoAlbum : albumsResponse.iterateAll())
                {
                    String albumId = photoAlbum.getId();
                    String albumTitle = photoAlbum.getTitle();
                    AppUtilities.logDebug(getLocalClassName(), "Google Photos. Album Title: " + albumTitle);
                    albums.add(new GalleryAlbum(albumId, albumTitle));
                }
            }
            catch (ApiException e)
            {
                e.printStackTrace();
                GooglePhotosAuth.refreshAccessToken();
                // After the token refresh, the listing starts again from an empty list.
                return buildAlbums(cursor);
            }
            catch (Exception e)
            {
                // Other failures are logged, and the albums gathered so far are returned.
                AppUtilities.logErrorWithThrowable(getLocalClassName(), "Excepcion GENERICA consultando a Google las carpetas de fotos. Hacemos un Sign In Forzado", e);
                e.printStackTrace();
            }
        }
        else
        {
            int bucketId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int bucketDisplayName = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            albums = new ArrayList<GalleryAlbum>();
            // An empty cursor yields an empty list.
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                // -1 marks that no album has been started yet. For example, bucket ids 5, 5, 9, 9,
                // 9 give two albums, 5 and 9.
                int lastId = -1;
                do
                {
                    int currentId = cursor.getInt(bucketId);
                    if (lastId != currentId)
                    {
                        albums.add(new GalleryAlbum(currentId, cursor.getString(bucketDisplayName)));
                        AppUtilities.logDebug(getLocalClassName(), "ADD ALBUM: " + cursor.getString(bucketDisplayName) + " con id: " + currentId);
                        lastId = currentId;
                    }
                }
                while (cursor.moveToNext());
            }
        }
        return albums;
    }

    private void refreshAlbumList()
    {
        albumsFragment.setAlbums(albums);
    }

    /**
     * Panel 1 is the album list and panel 2 the photos. Each switch to panel 2 creates a fresh
     * GalleryFragment and tells it whether its source is Google Photos.
     */
    private void switchPanel(int panel)
    {
        if (panel == 2)
        {
            photosFragment = new GalleryFragment();
            // Origen de las fotos segun la configuracion de Google Photos
            if ((googlePhotosAlbum != null) && !googlePhotosAlbum.isEmpty())
                photosFragment.setSource(this, true);
            else
                photosFragment.setSource(this, false);
        }

        // In the separate-containers layout only the photos container changes, and mode stays 0.
        if (mode == 0)
        {
            // Update Gallery fragment data
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.gallery_android_images, photosFragment);
            transaction.commit();
        }
        else
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.gallery_android_container, panel == 1 ? albumsFragment : photosFragment);
            if (panel == 2)
            {
                // Only the photos panel is added to the back stack.
                transaction.addToBackStack(null);
            }
            transaction.commit();
            mode = panel;
        }
    }

    @Override
    public void onAlbumSelected(int position)
    {
        AppUtilities.logDebug(getLocalClassName(), "Selección del album en la posición: " + position);
        // The position indexes albums, the same list given to the album fragment's adapter.
        selectedAlbum = albums.get(position);

        // El boton de seleccionar todo solo se muestra si se permite seleccion multiple sin limite
        // y la configuracion de la app lo habilita
        if(submenuItem != null)
        {
            boolean toShow = allowMultiple && showSelectAll && maxSelection == 0;
            submenuItem.setVisible(toShow);
        }
        switchPanel(2);
    }

    /**
     * For Google Photos the key is the album id or the all-photos marker, and fetchPage reads it.
     */
    @Override
    public String getPageToken()
    {
        return selectedAlbum.getKey();
    }

    @Override
    public int getBucketId()
    {
        return selectedAlbum.getBucketId();
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    /**
     * The limit dialog needs nothing done after it closes, so both buttons are ignored.
     */
    @Override
    public void onPositiveClick(Object tag)
    {

    }

    @Override
    public void onNegativeClick(Object tag)
    {

    }

    @Override
    public boolean isSelected(SelectedImage image)
    {
        // Google images are matched by their Google id, local ones by file path.
        return (googlePhotosAlbum != null && !googlePhotosAlbum.isEmpty()) ? selectedAlbum.containsImage(image.getGoogleId()) : selectedAlbum.containsImage(image.getPath());
    }

    @Override
    public boolean toggleSelection(SelectedImage image)
    {
        // Returns whether the change was accepted. image.isSelected() is read as the wanted state:
        // true adds and false removes. Only an addition can hit the limit. For example, with
        // maxSelection 3 and three images picked across albums, a fourth is refused with a dialog
        // and false, while removing one is always accepted.
        boolean toReturn = false;
        if (allowMultiple)
        {
            if (image.isSelected() && maxSelection > 0 && countSelected() >= maxSelection)
            {
                DialogHelper.showMessageDialog(R.string.AVIS_TITOL_MINMAX_PHOTOS, R.string.AVIS_MAX_PHOTO, R.string.EDICIO_OK, 0, null, null, this);
            }
            else
            {
                toReturn = true;
                if (image.isSelected())
                {
                    selectedAlbum.addImage(image);
                }
                else
                {
                    selectedAlbum.removeImage(image);
                }
                albumsFragment.refreshAlbums();
                addMenuItem.setVisible(hasSelection());
            }
        }
        else
        {
            // In single-choice mode the one image is returned at once as a JSON object, not as the
            // array the add action sends.
            Intent data = new Intent();
            data.putExtra("IMAGES_SELECTED", image.toJson().toString());
            setResult(RESULT_OK, data);
            finish();
            toReturn = true;
        }
        return toReturn;
    }

    @Override
    public InternalPhotosLibraryClient.SearchMediaItemsPage fetchPage(String pageToken)
    {
        try
        {
            // The all-photos marker searches the whole library for photos only; any other token is
            // passed on as an album id.
            if (pageToken.equals("SHOW_ALL_GOOGLE_PHOTOS"))
            {
                // Todas las fotos de Google, filtrando solo por tipo foto
                MediaTypeFilter.Builder mediaTypeFilter = MediaTypeFilter.newBuilder();
                mediaTypeFilter.addMediaTypes(MediaTypeFilter.MediaType.PHOTO);

                Filters.Builder filters = Filters.newBuilder();
                filters.setMediaTypeFilter(mediaTypeFilter.build());

                Filters query = filters.build();
                // Only the first page of results is returned.
                InternalPhotosLibraryClient.SearchMediaItemsPage mediaList = GooglePhotosAuth.photosClient.searchMediaItems(query).getPage();
                AppUtilities.logDebug(getClass().getName(), "Añadimos todas las fotos de Google");
                return mediaList;
            }
            else
            {
                // Fotos de un album concreto
                InternalPhotosLibraryClient.SearchMediaItemsPage mediaList = GooglePhotosAuth.photosClient.searchMediaItems(pageToken).getPage();
                AppUtilities.logDebug(getClass().getName(), "Añadimos todas las fotos de Google del album: " + pageToken);

                return mediaList;
            }
        }
        catch (ApiException ex1)
        {
            ex1.printStackTrace();
            GooglePhotosAuth.refreshAccessToken();
            // A failed API call refreshes the token and retries with the same page token.
            return fetchPage(pageToken);
        }
        catch (Exception ex)
        {
            AppUtilities.logDebug(getClass().getName(), "Error leyendo las fotos de Google Fotos: " + ex.toString());
            ex.printStackTrace();
        }

        // Reached only after a non-API failure, which has been logged.
        return null;
    }

    @Override
    public void showZoom(SelectedImage image, ContentResolver resolver)
    {
        DialogHelper.showImageZoom(R.string.ZOOM, image, R.string.EDICIO_OK, null, this, resolver);
    }

}
