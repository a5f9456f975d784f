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
import androidx.fragment.app.FragmentTransaction;

import com.elneren.editor.GalleryAlbum;
import com.elneren.editor.SelectedImage;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.DialogHelper;
import com.elneren.utilidades.GooglePhotosAuth;
import com.viaindice_chrismas.R;

import d.b.b.g.c.c_2;
import d.b.g.a.a.d.j0;
import d.b.g.a.a.d.q;

import java.util.ArrayList;

import org.json.JSONArray;

public class GalleryAndroid extends FragmentActivity implements c.m.a.a.a_2<Cursor>,
        AlbumListFragment.AlbumSelectionListener, GalleryFragment.GalleryHost, DialogHelper.DialogListener
{
    private GalleryAlbum selectedAlbum;
    private ArrayList<GalleryAlbum> albums;
    private AlbumListFragment albumsFragment;
    private GalleryFragment photosFragment;
    private boolean allowMultiple;
    /**
     * Values: 0 is two-pane, with the album list fixed in gallery_android_groups and photos in
     * gallery_android_images. 1 is the single-pane album list. 2 is the single-pane photo grid.
     */
    private int mode = 2;
    private int maxSelection;
    private boolean showSelectAll;
    private String googlePhotosAlbum;

    private MenuItem addMenuItem;
    private MenuItem submenuItem;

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
        showSelectAll = (Boolean) AppConfiguration.getAppItem("ALLOW_GALLERY_SHOW_SELECTE_ALL", Boolean.TRUE);
        googlePhotosAlbum = getIntent().getStringExtra("GOOGLE_PHOTOS");

        // Create fragments
        albumsFragment = new AlbumListFragment();
        albumsFragment.setListener(this);
        // The presence of the single container selects single-pane mode. Otherwise the album list
        // is placed once and only the photos pane is swapped later.
        if (findViewById(R.id.gallery_android_container) != null)
        {
            switchPanel(1);
        }
        else
        {
            mode = 0;
            FragmentTransaction transaction = N().i();
            // Gallery fragment
            transaction.n(R.id.gallery_android_groups, albumsFragment);
            transaction.h();
        }

        // Make sure the main cycle has permission to show the Gallery
        AppUtilities utils = new AppUtilities();
        // When this returns false, loading waits for onRequestPermissionsResult with the same
        // request code 10.
        if (utils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 10))
        {
            startLoader();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery_android, menu);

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
                // Selections from every album are returned, not only the open one.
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
                    // Add stays visible only while at least one image is selected in any album.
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
        // From the album list, or in two-pane mode, back cancels the whole pick. From the photo
        // grid it returns to the album list.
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
        if (requestCode == 10)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startLoader();
            }
            else
            {
                // At that point mode is 0 or 1, so a denial finishes the activity with
                // RESULT_CANCELED.
                onBackPressed();
            }
        }
    }

    private void startLoader()
    {
        if(c.m.a.a.b(this) != null)
            c.m.a.a.b(this).c(1, null, this);
    }

    @Override
    public c.m.b.c_2<Cursor> x(int i, Bundle bundle)
    {
        AppUtilities.logDebug(getLocalClassName(), "onCreateLoader ENTRAMOS");
        c.m.b.c_2<Cursor> loader = null;
        if (selectedAlbum == null)
        {
            // Create a cursor loader for albums, sorted by bucket so each album is contiguous
            String[] projection = new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID};
            loader = new c.m.b.b_2(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.BUCKET_ID);
        }
        else
        {
            // Create a cursor loader for album photos
            String idWhere = MediaStore.Images.Media.BUCKET_ID + "=?";
            String[] columns = new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN};
            String[] selectionArgs = new String[]{String.valueOf(selectedAlbum.getBucketId())};
            // Newest photos come first.
            loader = new c.m.b.b_2(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, idWhere, selectionArgs, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        }
        return loader;
    }

    @Override
    public void v(c.m.b.c_2<Cursor> cursorLoader, Cursor cursor)
    {
        // Build the albums in background
        AsyncTask<Cursor, Object, Boolean> builder = new AsyncTask<Cursor, Object, Boolean>()
        {

            @Override
            protected Boolean doInBackground(Cursor... params)
            {
                buildAlbums(params[0]);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                refreshAlbumList();
            }

        };
        builder.execute(cursor);
    }

    @Override
    public void C(c.m.b.c_2<Cursor> cursorLoader)
    {

    }

    /**
     * In Google Photos mode the cursor is ignored. The first entry is the all-photos album whose
     * key SHOW_ALL_GOOGLE_PHOTOS is recognised by fetchPage.
     */
    private void buildAlbums(Cursor cursor)
    {
        // Albumes de Google Photos
        if ((googlePhotosAlbum != null) && !googlePhotosAlbum.isEmpty())
        {
            albums = new ArrayList<>();
            try
            {
                c_2 database = GooglePhotosAuth.credentials.G0();
                AppUtilities.logDebug(getLocalClassName(), "Google Photos. Album Title: " + getString(R.string.GOOGLE_PHOTOS_ALL));
                albums.add(new GalleryAlbum("SHOW_ALL_GOOGLE_PHOTOS", getString(R.string.GOOGLE_PHOTOS_ALL)));

                // Los albumes del usuario van detras de la opcion de todas las fotos
                for (d.b.g.b.a.a photoAlbum : (Iterable<d.b.g.b.a.a>) database.b())
                {
                    String albumId = photoAlbum.D0();
                    String albumTitle = photoAlbum.K0();
                    AppUtilities.logDebug(getLocalClassName(), "Google Photos. Album Title: " + albumTitle);
                    albums.add(new GalleryAlbum(albumId, albumTitle));
                }
            }
            catch (d.b.b.g.e.e_2 e)
            {
                e.printStackTrace();
                GooglePhotosAuth.refreshAccessToken();
                // After the token refresh the listing is rebuilt from scratch, since albums is
                // recreated on entry.
                buildAlbums(cursor);
            }
            catch (Exception e)
            {
                // Any other error leaves albums holding whatever was added before the failure.
                AppUtilities.logErrorWithThrowable(getLocalClassName(), "Excepcion GENERICA consultando a Google las carpetas de fotos. Hacemos un Sign In Forzado", e);
                e.printStackTrace();
            }
        }
        else
        {
            int bucketId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int bucketDisplayName = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            albums = new ArrayList<GalleryAlbum>();
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                // Rows arrive sorted by BUCKET_ID, so comparing with the previous row adds each
                // bucket once. -1 makes the first row always start an album. For example, ids 5,
                // 5, 9 give two albums.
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
                cursor.close();
            }
        }
    }

    private void refreshAlbumList()
    {
        albumsFragment.setAlbums(albums);
    }

    private void switchPanel(int panel)
    {
        if (panel == 2)
        {
            // A new GalleryFragment is created each time an album is opened, so no grid state
            // carries over between albums.
            photosFragment = new GalleryFragment();
            // Origen de las fotos segun la configuracion de Google Photos
            if ((googlePhotosAlbum != null) && !googlePhotosAlbum.isEmpty())
                photosFragment.setSource(this, true);
            else
                photosFragment.setSource(this, false);
        }

        // In two-pane mode only the photos pane is replaced and mode stays 0.
        if (mode == 0)
        {
            // Update Gallery fragment data
            FragmentTransaction transaction = N().i();
            transaction.n(R.id.gallery_android_images, photosFragment);
            transaction.h();
        }
        else
        {
            FragmentTransaction transaction = N().i();
            transaction.n(R.id.gallery_android_container, panel == 1 ? albumsFragment : photosFragment);
            if (panel == 2)
            {
                transaction.g(null);
            }
            transaction.h();
            // mode follows the panel only in single-pane layouts.
            mode = panel;
        }
    }

    @Override
    public void onAlbumSelected(int position)
    {
        AppUtilities.logDebug(getLocalClassName(), "Selección del album en la posición: " + position);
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

    @Override
    public String getSelectedAlbumKey()
    {
        // Valid only after onAlbumSelected has set selectedAlbum.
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
        // Google images are matched by Google id, device images by file path.
        return (googlePhotosAlbum != null && !googlePhotosAlbum.isEmpty()) ? selectedAlbum.containsImage(image.getGoogleId()) : selectedAlbum.containsImage(image.getPath());
    }

    @Override
    public boolean toggleSelection(SelectedImage image)
    {
        boolean toReturn = false;
        if (allowMultiple)
        {
            // By this point the image already carries its new state: selected means it is being
            // added. countSelected does not include it yet. With maxSelection 3 and 3 already
            // stored, a 4th is refused with a dialog and false is returned. 0 means no limit.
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
            // Single selection returns at once with one JSON object, while action_add returns a
            // JSON array.
            Intent data = new Intent();
            data.putExtra("IMAGES_SELECTED", image.toJson().toString());
            setResult(RESULT_OK, data);
            finish();
            toReturn = true;
        }
        return toReturn;
    }

    @Override
    public d.b.g.a.a.c.a.l fetchPage(String pageToken)
    {
        try
        {
            // pageToken is the album key. A null token throws inside the try and ends with a null
            // return.
            if (pageToken.equals("SHOW_ALL_GOOGLE_PHOTOS"))
            {
                // Todas las fotos de Google, filtrando solo por tipo foto
                j0.c_2 feature = j0.p0();
                feature.c0(j0.d_2.PHOTO);

                q.b_2 filters = q.y0();
                filters.w0(feature.e());

                q query = filters.e();
                d.b.g.a.a.c.a.l mediaList = (d.b.g.a.a.c.a.l) GooglePhotosAuth.credentials.k0(query).a();
                AppUtilities.logDebug(getClass().getName(), "Añadimos todas las fotos de Google");
                return mediaList;
            }
            else
            {
                // Fotos de un album concreto
                d.b.g.a.a.c.a.l mediaList = (d.b.g.a.a.c.a.l) GooglePhotosAuth.credentials.r0(pageToken).a();
                AppUtilities.logDebug(getClass().getName(), "Añadimos todas las fotos de Google del album: " + pageToken);

                return mediaList;
            }
        }
        catch (d.b.b.g.e.e_2 ex1)
        {
            ex1.printStackTrace();
            GooglePhotosAuth.refreshAccessToken();
            // The same page is fetched again after the token refresh.
            return fetchPage(pageToken);
        }
        catch (Exception ex)
        {
            AppUtilities.logDebug(getClass().getName(), "Error leyendo las fotos de Google Fotos: " + ex.toString());
            ex.printStackTrace();
        }

        // Null is returned on any other error, so callers must handle an empty page.
        return null;
    }

    @Override
    public void showZoom(SelectedImage image, ContentResolver resolver)
    {
        DialogHelper.showImageZoom(R.string.ZOOM, image, R.string.EDICIO_OK, null, this, resolver);
    }

}
