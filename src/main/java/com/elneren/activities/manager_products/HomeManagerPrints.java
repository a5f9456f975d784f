/*
 * Shows the list of prints to order, with price, copies and format per photo, and lets the user
 * add photos from the device gallery or Google Photos, edit, zoom or remove them, and then save.
 * On creation, a background task runs loadPhotos, which reads the print formats and the photos
 * from either the temporary photo table or the cart table. It drops photos whose file or Google
 * item no longer exists, then posts to the ContextHandler, whose message codes drive the progress
 * frame and navigation. Back or Home saves through savePrintsTemp or saveShoppingCart depending on
 * showSaveOption, and the shopping action always saves to the cart and opens ShoppingCartMain.
 * Every data change sets hasChanges, which savePrintsTemp checks before writing anything.
 */
package com.elneren.activities.manager_products;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.elneren.activities.ImageZoom;
import com.elneren.activities.shopping_cart.ShoppingCartMain;
import com.elneren.cart2.CartTable;
import com.elneren.cart2.FormatsTable;
import com.elneren.cart2.PhotoTable;
import com.elneren.database.DatabaseManager;
import com.elneren.editor.GalleryLauncher;
import com.elneren.editor.Photo;
import com.elneren.editor.SelectedImage;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.elneren.utilidades.DialogHelper;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.GooglePhotosAuth;
import com.elneren.utilidades.HandlerAsyncTask;
import com.elneren.utilidades.ContextHandler;
import com.elneren.utilidades.ReportManager;
import com.viaindice_chrismas.R;

import com.google.photos.library.v1.proto.BatchGetMediaItemsResponse;
import com.google.photos.library.v1.proto.MediaItemResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeManagerPrints extends Activity implements DialogHelper.PopupCallback, DialogHelper.DialogCallback {
    /**
     * Used only as the handler message code that reports the end of the initial load, so it does
     * not clash with the request code of the same value, which travels through onActivityResult
     * instead.
     */
    private static final int ERROR_LOAD_IMAGES = 1000;
    /**
     * Request code for HomeManagerPrintsEdit, both from the item click and from the long-press
     * popup; the result carries FOTO and POSITION.
     */
    private static final int REQUEST_CODE_EDIT_PHOTO = 1000;
    /**
     * Request code for the Google sign-in intent; a successful result stores the account and
     * fetches a token for addPhotoMenu.
     */
    private static final int RC_SIGN_IN = 9001;



    /**
     * Receives the completion codes posted by the background tasks and runs their UI work on the
     * main thread; it is attached to this activity in onCreate.
     */
    private ContextHandler handler;

    /**
     * Frame with the progress bar shown while loading or saving.
     */
    private RelativeLayout progressFrame;
    /**
     * Launches the device and Google galleries; their selections come back to onActivityResult
     * under request codes 5000 and 5001.
     */
    public GalleryLauncher addPhotoMenu;
    private MenuItem removeMenuItem;
    private MenuItem shoppingMenuItem;
    /**
     * Pixel size from dimens, passed as both the width and the height for every thumbnail load.
     */
    private int imageWidth;
    /**
     * Set by any edit, addition, removal or dropped missing photo, and cleared after loading; when
     * false, savePrintsTemp returns true without touching the database.
     */
    private boolean hasChanges;
    /**
     * Backing list of photoAdapter, so every change to it must be followed by notifyDataSetChanged
     * on the main thread.
     */
    private ArrayList<Photo> photos;
    private ArrayAdapter<Photo> photoAdapter;
    /**
     * Thumbnail task per row view, so a recycled row can cancel the load it started for its
     * previous photo; onDestroy cancels whatever remains.
     */
    private HashMap<View, AsyncTask<Object, Object, Object[]>> photoTasks;
    /**
     * True for the temporary source, or when configuration allows it for the cart source; it
     * selects which save runs on back and whether the shopping menu item is visible.
     */
    private boolean showSaveOption;
    /**
     * Read from FlowProcess in onCreate with a default of 1; loadPhotos reads the temporary photo
     * table for 1 and the cart for 2, and both save methods branch on it.
     */
    private int dataSource;
    /**
     * Print formats ordered by position, each with ID, TEXT, WIDTH and HEIGHT; the first entry is
     * the default format for newly added photos, and the whole array is handed to the editor.
     */
    private JSONArray formatsJson;
    private View listView;
    private LinearLayout emptyView;
    private PopupWindow popupWindow;
    /**
     * Photo and adapter position captured on long press, used later by onItemClick when the popup
     * choice arrives.
     */
    private Photo selectedItem;
    private int selectedPosition;
    private boolean allowZoom;

    /**
     * Becomes true once the data is loaded, so onCreateOptionsMenu knows it may apply the
     * visibility rules to the menu items it has just found.
     */
    private boolean menuReady = false;
    /**
     * Set when loadPhotos drops a photo whose device file or Google item is gone, so onDataLoaded
     * can warn the user and mark the list as changed.
     */
    private boolean missingPhotos = false;

    /**
     * Sorts in place by path in descending order, for example paths "b" and "a" end up as b then
     * a; it runs after loading from the temporary table and after every activity result.
     */
    private void sortPhotos() {
        Collections.sort(photos, new Comparator<Photo>() {
            @Override
            public int compare(Photo photo1, Photo photo2) {
                return photo2.getPath().compareTo(photo1.getPath());//Orden descendente!
            }
        });
    }

    /**
     * Runs on the main thread when the load task finishes, whatever its result, and shows whatever
     * ended up in photos.
     */
    private void onDataLoaded() {
        photoAdapter.notifyDataSetChanged();

        // A freshly loaded list has nothing to save, so the flag resets here before the
        // missing-photo check can set it again.
        hasChanges = false;
        menuReady = true;

        updateVisibility();

        if(missingPhotos) {
            // The stored list still holds the removed entries, so marking a change makes the next
            // save write the shortened list.
            hasChanges = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.NON_EXIST_ANY_PICTURE).setCancelable(false).setPositiveButton(R.string.NOTIFY_DISMISS, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Switches between the list and the empty hint, and hides the progress frame. The menu items
     * may still be null if the options menu has not been created yet; onCreateOptionsMenu calls
     * this again in that case, once menuReady is set.
     */
    private void updateVisibility() {
        progressFrame.setVisibility(View.GONE);
        // With no photos, neither the shopping nor the remove-all action is offered; otherwise
        // shopping follows showSaveOption.
        if (photos.size() == 0) {
            if (shoppingMenuItem != null) {
                shoppingMenuItem.setVisible(false);
            }

            if (removeMenuItem != null) {
                removeMenuItem.setVisible(false);
            }

            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            if (shoppingMenuItem != null) {
                shoppingMenuItem.setVisible(showSaveOption);
            }
            if (removeMenuItem != null) {
                removeMenuItem.setVisible(true);
            }

            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on a background thread and returns false on any database or parse failure; the caller
     * shows whatever photos were added before that point. It fills formatsJson first, then appends
     * photos from the source chosen by dataSource, then removes entries whose local file or Google
     * item is missing, and for Google items that still exist it sets their base URL.
     */
    private boolean loadPhotos() {
        //Cargar formato de prints por defecto.
        formatsJson = new JSONArray();
        try {
            // Formats for product 1 ordered by Posicion; each row's id, width and height must
            // parse as integers, or the whole load fails.
            FormatsTable format_table = (FormatsTable) DatabaseManager.getInstance().getTable((short) 1);
            String[][] temp = format_table.query(
                            new String[]{
                                    "id",
                                    "Nombre",
                                    "Width",
                                    "Height"
                            },
                            "Producto=?", new String[]{String.valueOf(1)}, "Posicion");
            // A null result means no formats are available, and without them new photos would have
            // no default format, so loading stops here.
            if (temp == null) {
                AppUtilities.logError(getLocalClassName(), "No se han obtenido formatos para prints.");
                return false;
            }

            JSONObject item;
            for (String[] aTemp : temp) {
                item = new JSONObject();
                item.put("ID", Integer.parseInt(aTemp[0]));
                item.put("TEXT", aTemp[1]);
                item.put("WIDTH", Integer.parseInt(aTemp[2]));
                item.put("HEIGHT", Integer.parseInt(aTemp[3]));
                formatsJson.put(item);
            }
        } catch (Exception ex) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo el formato por defecto de las prints.", ex);
            return false;
        }

        // A dataSource other than 1 or 2 matches no case and leaves photos empty before the
        // existence checks.
        switch (dataSource) {
            case 1: //Cargando desde FOTO (temporal)
                AppUtilities.logDebug(getLocalClassName(), "Cargando desde Foto (temporal).");

                //Cargar imagenes previas.
                try {
                    PhotoTable table_photos = (PhotoTable) DatabaseManager.getInstance().getTable((short) 4);
                    String[][] temp = table_photos.query(
                            new String[]{
                                    "formato",
                                    "path",
                                    "numCopias",
                                    "width",
                                    "height"
                            },
                            null, null, "position");
                    if (temp != null) {
                        for (String[] aTemp : temp) {
                            // Google entries are stored with this prefix on their path;
                            // substring(12) strips it and builds a Google photo from format, id,
                            // width, height and copies, while other rows become device photos
                            // resolved through the content resolver.
                            if (aTemp[1].startsWith("GoogleFotos-")) {
                                photos.add(new Photo(
                                        Integer.parseInt(aTemp[0]),
                                        aTemp[1].substring(12),
                                        Integer.parseInt(aTemp[3]),
                                        Integer.parseInt(aTemp[4]),
                                        Integer.parseInt(aTemp[2])));
                            } else {
                                photos.add(new Photo(Integer.parseInt(aTemp[0]),
                                        aTemp[1], Integer.parseInt(aTemp[2]), getContentResolver()));
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando las imagenes previas.", ex);
                    return false;
                }

                //Post-formatear.
                sortPhotos();
                break;
            case 2: //Cargando desde carrito
                AppUtilities.logDebug(getLocalClassName(), "Cargando desde Carrito.");

                //Cargar imagenes desde el carrito.
                try {
                    // Cart items are loaded as stored, without sorting.
                    CartTable table_cart = (CartTable) DatabaseManager.getInstance().getTable((short) 6);
                    photos.addAll(table_cart.loadItems(getContentResolver()));
                } catch (Exception ex) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando las imagenes del carrito.", ex);
                    return false;
                }

                break;
        }

        //Verificar si las imagenes existen
        final HashMap<String, String> temp = new HashMap<>();
        // Unique Google ids to check, in the order they are met while walking the list backwards;
        // temp maps each id to its list position as text.
        final List<String> googlePhotos = new ArrayList<>();
        //Primero identificamos cuales NO existen y las que no devolvemos su ID
        for(int i=photos.size()-1; i>=0; i--) {
            if(photos.get(i).source == 2) {
                if(!(new File(photos.get(i).getPath())).exists()) {
                    AppUtilities.logDebug(getLocalClassName(), "Foto eliminada de DEVICE");
                    photos.remove(i);
                    if(!missingPhotos) {missingPhotos = true;}
                }
            }
        }
        // The positions of the Google photos are taken once the missing device photos are gone
        for(int i=photos.size()-1; i>=0; i--) {
            // Any source other than 2 is treated as a Google photo; when the same id appears more
            // than once, only its highest position is recorded and checked.
            if(photos.get(i).source != 2) {
                if(!temp.containsKey(photos.get(i).getGoogleId())) {
                    temp.put(photos.get(i).getGoogleId(), i+"");
                    googlePhotos.add(photos.get(i).getGoogleId());
                }
            }
        }

        //Nos conectamos para cada ID y miramos si la foto exise. En caso contrario la eliminamos de la lista
        int index=0, tamTotal=googlePhotos.size();
        // Sends the ids in batches of at most 50. For example, with 120 ids the batches are 0 to
        // 49, 50 to 99 and 100 to 119, and after each batch index jumps to the batch end stored in
        // tamTemp.
        while(index<tamTotal) {
            int tamTemp = tamTotal-index;
            try {
                // tamTemp is reused here: it first holds the remaining count and then the end
                // index of the batch about to be sent.
                if(tamTemp > 50 ) {
                    tamTemp = (index+50);
                    AppUtilities.logDebug(getLocalClassName(), "Comprobacion existencia fotos Google de " + index + " a " + (index + 50));
                    BatchGetMediaItemsResponse response = GooglePhotosAuth.photosClient.batchGetMediaItems(googlePhotos.subList(index, index+50));
                    // Results are matched to ids by position, so index advances once per result
                    // while the loop runs.
                    for (MediaItemResult mediaItem: response.getMediaItemResultsList()) {
                        if(!mediaItem.hasMediaItem()) {
                            //La foto y su item han sido eliminadas.
                            String id = googlePhotos.get(index);
                            AppUtilities.logDebug(getLocalClassName(), "Foto eliminada de Google Photos: "+id);
                            photos.remove(Integer.parseInt(temp.get(id)));
                            if(!missingPhotos) {missingPhotos = true;}
                        } else {
                            //La foto existe.
                            photos.get(Integer.parseInt(temp.get(googlePhotos.get(index)))).setBaseUrl(mediaItem.getMediaItem().getBaseUrl());
                        }
                        index++;
                    }

                } else {
                    // Last, or only, batch: it covers everything from index to the end of the id
                    // list.
                    tamTemp = tamTotal;
                    AppUtilities.logDebug(getLocalClassName(), "Comprobacion existencia fotos Google de " + index + " a " + tamTotal);
                    BatchGetMediaItemsResponse response = GooglePhotosAuth.photosClient.batchGetMediaItems(googlePhotos.subList(index, tamTotal));
                    for (MediaItemResult mediaItem: response.getMediaItemResultsList()) {
                        if(!mediaItem.hasMediaItem()) {
                            //La foto y su item han sido eliminadas.
                            String id = googlePhotos.get(index);
                            AppUtilities.logDebug(getLocalClassName(), "Foto eliminada de Google Photos: "+id);
                            photos.remove(Integer.parseInt(temp.get(id)));
                            if(!missingPhotos) {missingPhotos = true;}
                        } else {
                            //La foto existe.
                            photos.get(Integer.parseInt(temp.get(googlePhotos.get(index)))).setBaseUrl(mediaItem.getMediaItem().getBaseUrl());
                        }
                        index++;
                    }
                }
                // Restores index to the batch end whatever number of results came back, so the
                // while loop always moves forward.
                index = tamTemp;
            } catch (com.google.api.gax.rpc.ApiException eAPI) {
                //TODO: Hay que analizar qué se puede hacer en este caso.
                AppUtilities.logErrorWithThrowable(getLocalClassName(),"Excepcion API consultando a Google si existen un pack de fotos de PRINTS. Hacemos un Sign In Forzado", eAPI);
                eAPI.printStackTrace();
                // Any failure starts an interactive sign-in and ends the checks by setting index
                // to the total, which leaves the remaining Google photos unverified and without a
                // refreshed base URL.
                startGoogleSignIn();
                index = tamTotal;
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable(getLocalClassName(),"Excepcion GENERICA consultando a Google si existen un pack de fotos de PRINTS. Hacemos un Sign In Forzado", e);
                e.printStackTrace();
                startGoogleSignIn();
                index = tamTotal;
            }
        }

        // Devolver
        return true;
    }

    /**
     * Runs on a background thread, from the shopping action or from back when showSaveOption is
     * false. It shows the saving screen, merges the current photos with the stored cart when
     * coming from the temporary source, and collapses duplicates. It then replaces the cart
     * contents, and returns false on any failure.
     */
    private boolean saveShoppingCart() {
        // Code 1003 makes the handler show the saving text and progress frame on the main thread.
        Message tempMessage = new Message();
        tempMessage.what = 1003;
        handler.sendMessage(tempMessage);
        try {
            // From the temporary source, the existing cart items are appended so that the replace
            // below keeps them alongside the new prints.
            if (dataSource == 1) {
                //Cargar imagenes desde el carrito.
                try {
                    CartTable table_cart = (CartTable) DatabaseManager.getInstance().getTable((short) 6);
                    photos.addAll(table_cart.loadItems(null));
                } catch (Exception ex) {
                    AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando las imagenes del carrito.", ex);
                    return false;
                }
            }

            //Agrupar
            Photo key, item;
            // Merges photos with the same path and format into the earliest one. For example,
            // [A/f1 x2, B/f1 x1, A/f1 x3] becomes [A/f1 x5, B/f1 x1]: the last element finds its
            // match at index 0, passes 5 to loadPrices on that element, and is removed.
            for (int keyIndex = photos.size() - 1; keyIndex >= 0; keyIndex--) {
                key = photos.get(keyIndex);
                for (int subIndex = 0; subIndex < keyIndex; subIndex++) {
                    item = photos.get(subIndex);
                    if (key.getPath().equals(item.getPath()) && key.getFormatId() == item.getFormatId()) {
                        item = photos.get(subIndex);
                        item.loadPrices(key.getCopies() + item.getCopies());

                        photos.remove(key);

                        // Ends the inner scan once a match is merged, because the key has been
                        // removed and must not be merged a second time.
                        subIndex = keyIndex;
                    }
                }
            }

            //Guardar y eliminar temp si es necesario
            CartTable table_cart = (CartTable) DatabaseManager.getInstance().getTable((short) 6);
            // The temporary table is cleared only when the cart write succeeded, so a failed write
            // keeps the prints for a later attempt, and is reported as a failed save.
            if (!table_cart.replaceItems(photos)) {
                AppUtilities.logError(getLocalClassName(), "Error guardando shopping cart");
                return false;
            }
            // The temporary table is emptied only after the cart write succeeded, so the same
            // prints are not loaded again next time from the temporary source.
            if (dataSource == 1) {
                PhotoTable table_photos = (PhotoTable) DatabaseManager.getInstance().getTable((short) 4);
                table_photos.clearTable();
            }
        } catch (Exception ex) {
            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error guardando shopping cart", ex);
            return false;
        }

        //Devolver
        AppUtilities.logDebug(getLocalClassName(), "Salvadas imagenes de shopping cart.");
        return true;
    }

    /**
     * Writes the current list to the temporary photo table, replacing its previous contents, only
     * when something changed and only for the temporary source; for the cart source it returns
     * true without writing. It runs on a background thread from onBackPressed.
     */
    private boolean savePrintsTemp() {
        if (!hasChanges) {
            return true;
        }

        if (dataSource == 1) {
            Message tempMessage = new Message();
            tempMessage.what = 1003;
            handler.sendMessage(tempMessage);
            try {
                //Preparar content values.
                HashMap<String, ContentValues> contentMap = new HashMap<>();
                int index = 0;
                for (Photo photo : photos) {
                    // Entries are keyed by path plus "." plus format id, so the same photo in two
                    // formats stays as two rows while repeats in one format are summed.
                    if (contentMap.get(photo.getPath() + "." + photo.getFormatId()) != null) {
                        //Actualizar numero de copias
                        ContentValues tempItem = contentMap.get(photo.getPath() + "." + photo.getFormatId());
                        Integer tempValue;
                        try {
                            tempValue = tempItem.getAsInteger("numCopias");
                            // A missing count is taken as 0, so the sum still adds this photo's
                            // copies.
                            if (tempValue == null) {
                                AppUtilities.logError(getLocalClassName(), "Se ha devuelto NULL en numero de copias para la foto (" + photo + ")");
                                tempValue = 0;
                            }
                        } catch (Exception ex) {
                            AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error obteniendo numero de copias: " + photo.getPath() + " (" + photo.getFormatId() + ")", ex);
                            tempValue = 0;
                        }
                        tempItem.put("numCopias", tempValue + photo.getCopies());
                    } else {
                        //Incluir nuevo item.
                        ContentValues item = new ContentValues();
                        item.put("path", photo.getPath());
                        item.put("formato", photo.getFormatId());
                        item.put("numCopias", photo.getCopies());
                        item.put("width", photo.getWidth());
                        item.put("height", photo.getHeight());
                        // Only new keys take a position, in the current list order. For example,
                        // [A/1 x2, B/1 x1, A/1 x1] yields A.1 with 3 copies at position 0 and B.1
                        // with 1 copy at position 1.
                        item.put("position", index++);

                        contentMap.put(photo.getPath() + "." + photo.getFormatId(), item);
                    }
                }

                // HashMap values come out in no fixed order, which is why each row carries its own
                // position column for the ordered query in loadPhotos.
                ContentValues[] contentArray = new ContentValues[contentMap.size()];
                index = 0;
                for (ContentValues aContentMap : contentMap.values()) {
                    contentArray[index++] = aContentMap;
                }

                //Guardar imagenes en la base de datos.
                PhotoTable table_photos = (PhotoTable) DatabaseManager.getInstance().getTable((short) 4);
                // Clears first and inserts only when there is something to insert, so an emptied
                // list leaves the table empty.
                table_photos.clearTable();
                if (contentArray.length > 0)
                {
                    table_photos.insertAll(contentArray);
                }
            } catch (Exception ex) {
                AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error guardando temporal", ex);
                return false;
            }

            //Devolver
            AppUtilities.logDebug(getLocalClassName(), "Salvadas imagenes de temporal.");
        }

        return true;
    }

    /**
     * Opens the editor with the photo, every format and the adapter position; sender is only
     * checked for logging, and the result returns through REQUEST_CODE_EDIT_PHOTO.
     */
    private void openEditor(View sender, Photo photo, int position) {
        if (sender == null) {
            AppUtilities.logDebug(getLocalClassName(), "showEdit: view null");
        }

        Intent intent = new Intent(getApplicationContext(), HomeManagerPrintsEdit.class);
        intent.putExtra("FOTO", photo.toJson().toString());
        intent.putExtra("FORMATS", formatsJson.toString());
        intent.putExtra("POSITION", position);

        startActivityForResult(intent, REQUEST_CODE_EDIT_PHOTO);
    }

    @Override
    public void onCancel() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Handles the long-press popup choice for selectedItem; either way the popup is closed
     * afterwards.
     */
    @Override
    public void onItemClick(Object o) {
        // The popup items are built in showPopUp with these exact ids.
        if (o.toString().equals("DELETE")) {
            removePhoto(selectedItem);
        } else if (o.toString().equals("EDIT")) {
            Intent intent = new Intent(getApplicationContext(), HomeManagerPrintsEdit.class);
            intent.putExtra("FOTO", selectedItem.toJson().toString());
            intent.putExtra("FORMATS", formatsJson.toString());
            intent.putExtra("POSITION", selectedPosition);

            startActivityForResult(intent, REQUEST_CODE_EDIT_PHOTO);
        }

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Opens the full-screen viewer with the photo as JSON; nothing comes back, so the list is not
     * changed.
     */
    public void openZoom(Photo photo) {
        Intent intent = new Intent(getApplicationContext(), ImageZoom.class);
        intent.putExtra("FOTO", photo.toJson().toString());
        startActivity(intent);
    }

    @Override
    public Context getContext() {
        return HomeManagerPrints.this;
    }

    @Override
    public void onNegativeClick(Object o) {

    }

    //#####################################################################################################################\\
    //########################################################## CALLBACKS ################################################\\
    //#####################################################################################################################\\

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Cancelled results and results without data are ignored, and the list is left untouched.
        if (resultCode == RESULT_OK && resultIntent != null) {
            switch (requestCode) {
                case REQUEST_CODE_EDIT_PHOTO:
                    //Devuelve: FOTO <JSON>, POSITION <INT>
                    try {
                        // Missing POSITION defaults to 0, the first photo; a negative position
                        // from the editor applies the copies and format to every photo.
                        int position = resultIntent.getIntExtra("POSITION", 0);
                        JSONObject item = new JSONObject(resultIntent.getStringExtra("FOTO"));

                        //Actualizar numero de copias y formato
                        int tempValue = item.getInt("COPIES");

                        int formatId = item.getInt("FORMATO");
                        if (position < 0) //Actualizar TODAS
                        {
                            for (Photo photo : photos) {
                                photo.loadPrices(tempValue);
                                photo.loadFormat(formatId);
                            }
                        } else //Actualizar solo la seleccionada
                        {
                            Photo photo = photos.get(position);
                            photo.loadPrices(tempValue);
                            photo.loadFormat(formatId);
                        }

                        //Notificar cambios.
                        if (!hasChanges) {
                            hasChanges = true;
                        }
                    } catch (Exception ex) {
                        AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error actualizando fotos despues de la edicion.", ex);
                    }
                    break;
                case 5000:
                    //Devuelve IMAGES_SELECTED (JSONArray - id, path)
                    try {
                        AppUtilities.logDebug(getLocalClassName(), "Cargando imagenes desde galeria.");
                        JSONArray images = new JSONArray(resultIntent.getStringExtra("IMAGES_SELECTED"));
                        //Solo se puede cargar desde la galeria del DISPOSITIVO
                        for (int n = 0; n < images.length(); n++) {
                            SelectedImage result = new SelectedImage(images.getJSONObject(n));
                            // Device selections take the first format in formatsJson as their
                            // default; if formatsJson is empty this throws and the rest of the
                            // selection is skipped.
                            photos.add(new Photo(formatsJson.getJSONObject(0).getInt("ID"), result.getId(), result.getPath()));
                            if (!hasChanges) {
                                hasChanges = true;
                            }
                        }
                    } catch (Exception ex) {
                        AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando imagenes desde galeria.", ex);
                    }
                    break;
                case 5001:
                    //Devuelve IMAGES_SELECTED (JSONArray - id, path)
                    try {
                        JSONArray result = new JSONArray(resultIntent.getStringExtra("IMAGES_SELECTED"));
                        //Solo se puede cargar desde la galeria del DISPOSITIVO o de GOOGLE.
                        for (int n = 0; n < result.length(); n++) {
                            SelectedImage image = new SelectedImage(result.getJSONObject(n));
                            // Google selections are built from id, size and URL with the same
                            // default format as device ones.
                            photos.add(new Photo(formatsJson.getJSONObject(0).getInt("ID"), image.getGoogleId(), image.getWidth(), image.getHeight(), image.getUrl()));

                            if (!hasChanges) {
                                hasChanges = true;
                            }
                        }
                    } catch (Exception ex) {
                        AppUtilities.logErrorWithThrowable(getLocalClassName(), "Error cargando imagenes desde Google.", ex);
                    }
                    break;
                case RC_SIGN_IN:
                    try {
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(resultIntent);
                        GoogleSignInAccount tempAccount = task.getResult(ApiException.class);
                        GooglePhotosAuth.account = tempAccount;
                        // Keeps the signed-in account globally and asks for a token for the
                        // gallery launcher, which needs it before Google photos can be listed.
                        GooglePhotosAuth.fetchTokenFromAuthCode(addPhotoMenu, tempAccount, this, 0);
                    }
                    catch (ApiException e) {
                        // The ApiException status code indicates the detailed failure reason.
                        AppUtilities.logDebug(getLocalClassName(), "signInResult:failed code=" + e.getStatusCode());
                        ReportManager.getInstance().sendReport("PRC_google_photos", 'C', getLocalClassName()+".onActivityResult", "signInResult:failed code=" + e.getMessage());
                    }
                    break;
            }

            // Runs for every successful result, including sign-in, so the list is re-sorted and
            // redrawn even when nothing was added.
            sortPhotos();
            updateVisibility();
            photoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        //Guardar cambios en la galeria base de datos.
        final boolean[] saveOk = {false};
        // Saves in the background and posts code 1001 with the result; the handler leaves the
        // screen through FlowProcess when the result is 1, and otherwise shows the list again, so
        // a failed save keeps the user here. The home button goes through this same method.
        new HandlerAsyncTask(getApplicationContext(), handler, 1001) {
            @Override
            protected Integer doInBackground(Object... params) {
                // showSaveOption decides where changes go: the temporary table, or directly into
                // the cart.
                if (showSaveOption) {
                    saveOk[0] = savePrintsTemp();
                } else {
                    saveOk[0] = saveShoppingCart();
                }

                return saveOk[0] ? 1 : 0;
            }
        }.execute();
    }
    //#####################################################################################################################\\
    //######################################################## MENU PRINCIPAL #############################################\\
    //#####################################################################################################################\\

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the handler, the adapter over photos and the views, shows only the progress
        // frame, and starts loadPhotos in the background; the result arrives as ERROR_LOAD_IMAGES.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_prints);

        // Botón para volver a atrás del action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Crear manejador de eventos.
        handler = new ContextHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Cases 1001 and 1002 navigate only when arg1 is 1; any other value hides the
                // progress frame and shows the list again.
                switch (msg.what) {
                    case ERROR_LOAD_IMAGES:
                        onDataLoaded();
                        break;
                    case 1001:
                        if (msg.arg1 == 1) {
                            FlowProcess.getInstance().pop(HomeManagerPrints.this);
                        } else {
                            progressFrame.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // After a successful cart save, the flow is reset to the shopping cart screen.
                    case 1002:
                        if (msg.arg1 == 1) {
                            FlowProcess.getInstance().startScreenWithReset(HomeManagerPrints.this, ShoppingCartMain.class.getName(), true);
                        } else {
                            progressFrame.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Posted by both save methods before they write, so the user sees the saving
                    // state while the background work runs.
                    case 1003:
                        ((TextView) HomeManagerPrints.this.findViewById(R.id.textView)).setText(R.string.EDITION_SAVING);

                        progressFrame.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        break;
                }
            }
        };
        // Must be attached before any background task can post to it.
        handler.attach(this);

        allowZoom = (Boolean) AppConfiguration.getAppItem("ALLOW_PRINTS_LIST_ZOOM_ON_IMAGE", Boolean.FALSE);

        // Inicializar opciones de agregar foto. (selecting, searching)
        addPhotoMenu = new GalleryLauncher(this);

        // Determinar el origen de los datos.
        dataSource = FlowProcess.getInstance().getInt("data_source", 1);
        // The temporary source always keeps the save option; the cart source shows it only when
        // configured.
        showSaveOption = (dataSource == 1 || (Boolean) AppConfiguration.getAppItem("ALLOW_PRINTS_SHOPPING_SHOW_SAVE", Boolean.FALSE));

        //Inicializar variables objeto.
        imageWidth = getResources().getDimensionPixelSize(R.dimen.manager_prints_image_width); //Ancho de la imagen para el adaptador.
        // Both containers are created before the adapter, because the adapter binds to photos by
        // reference.
        photoTasks = new HashMap<>();
        photos = new ArrayList<>();

        // Inicializar adaptador
        photoAdapter = new ArrayAdapter<Photo>(this, R.layout.manager_prints_item, photos) {
            // Recycles row views. The thumbnail is reloaded only when the row's tag is a different
            // photo, while the texts and click listeners are set again on every call, because
            // position can change after sorting or removals.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final Photo photo = photos.get(position);

                View view;
                if (convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.manager_prints_item, null);
                } else {
                    view = convertView;
                }

                if (view != null) {
                    ImageView imageView = view.findViewById(R.id.imageView);
                    ImageView imageWarning = view.findViewById(R.id.imageWarning);
                    TextView prePriceText = view.findViewById(R.id.textPrePrice);
                    TextView priceText = view.findViewById(R.id.textPrice);
                    TextView countText = view.findViewById(R.id.textUnits);
                    TextView formatText = view.findViewById(R.id.textFormat);
                    ImageButton editButton = view.findViewById(R.id.imageEdit);

                    // Compares by identity, so the same Photo object reused in a row skips the
                    // costly image reload.
                    if (view.getTag() != photo) {
                        view.setTag(photo);

                        // Long press opens the delete or edit popup only in the list layout; the
                        // grid layout has no long press.
                        if (listView instanceof ListView) {
                            view.setOnLongClickListener(new View.OnLongClickListener() {
                                public boolean onLongClick(View view2) {
                                    selectedItem = photo;
                                    selectedPosition = position;
                                    showPopUp(findViewById(R.id.listItems));
                                    return true;
                                }
                            });
                        }

                        ImageButton discardButton = view.findViewById(R.id.imageDiscard);
                        if (discardButton != null) {
                            discardButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    removePhoto(photo);
                                }
                            });
                        }

                        try {
                            imageView.setImageResource(R.drawable.image_item_loading);

                            // Cancels without interrupting; the old task may still finish, and
                            // onPostExecute checks isCancelled before showing its bitmap.
                            AsyncTask<Object, Object, Object[]> task = photoTasks.get(view);
                            if (task != null) {
                                if (!task.isCancelled()) {
                                    task.cancel(false);
                                }
                            }

                            photoTasks.put(view, new AsyncTask<Object, Object, Object[]>() {
                                @Override
                                protected Object[] doInBackground(Object... params) {
                                    // params holds the ImageView, the Photo and imageWidth, the
                                    // last one used for both bounds.
                                    Bitmap value = BitmapUtils.loadBitmap(
                                            getContentResolver(),
                                            (Photo) params[1], (Integer) params[2], (Integer) params[2], false, false);
                                    return new Object[]{params[0], value};
                                }

                                @Override
                                protected void onPostExecute(Object[] result) {
                                    photoTasks.put((View) result[0], null);
                                    // The bitmap is set only if it loaded, the view is on screen
                                    // and the task was not cancelled, so a stale load cannot
                                    // overwrite a recycled row.
                                    if (result[1] != null && ((ImageView) result[0]).isShown() && !isCancelled()) {
                                        ((ImageView) result[0]).setImageBitmap((Bitmap) result[1]);
                                    }
                                }
                            }.execute(imageView, photo, imageWidth));
                        } catch (Exception ex) {
                            AppUtilities.logErrorWithThrowable(getLocalClassName() + ".Adapter.getView", "Error cargando imagen " + photo.getPath(), ex);
                        }
                    }

                    if (imageWarning != null) {
                        // Shows the warning icon when the photo reports it is too small.
                        imageWarning.setVisibility(photo.isTooSmall() ? View.VISIBLE : View.GONE);
                    }

                    Spanned value;
                    // With an active offer, the regular price is shown struck through and the
                    // offer price becomes the main price.
                    if (photo.isOfferActive()) {
                        prePriceText.setVisibility(View.VISIBLE);
                        prePriceText.setText(photo.getPriceText());
                        prePriceText.setPaintFlags(prePriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        value = photo.getOfferPriceText();
                    } else {
                        prePriceText.setVisibility(View.GONE);
                        value = photo.getPriceText();
                    }
                    priceText.setText(value);
                    // Uses the singular label for 0 or 1 copies and the plural for more, for
                    // example "(3 copies)".
                    countText.setText("(" + String.valueOf(photo.getCopies()) + " " + getString(photo.getCopies() > 1 ? R.string.MAIN_COPIES : R.string.MAIN_COPY) + ")");
                    formatText.setText(photo.getName());

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The thumbnail click opens zoom when ALLOW_PRINTS_LIST_ZOOM_ON_IMAGE
                            // is set, and the editor otherwise.
                            if (allowZoom) {
                                openZoom(photo);
                            } else {
                                openEditor(v, photo, position);
                            }
                        }
                    });

                    if (editButton != null) {
                        editButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openEditor(v, photo, position);
                            }
                        });
                    } else {
                        // Layouts without an edit button open the editor from a click anywhere on
                        // the row.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openEditor(v, photo, position);
                            }
                        });
                    }
                }

                // Falls back to an empty view so the adapter never returns null.
                return view != null ? view : new View(HomeManagerPrints.this);
            }
        };

        // The layout can provide either a ListView or a GridView under listItems; both share the
        // same adapter.
        listView = findViewById(R.id.listItems);
        if (listView instanceof ListView) {
            ((ListView) listView).setAdapter(photoAdapter);
        } else {
            ((GridView) listView).setAdapter(photoAdapter);
        }

        emptyView = findViewById(R.id.linearTapToAdd);

        progressFrame = findViewById(R.id.progress_bar_frame);
        // Only the progress frame is visible until onDataLoaded runs.
        progressFrame.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        //Cargar imagenes.
        new HandlerAsyncTask(getApplicationContext(), handler, ERROR_LOAD_IMAGES) {
            @Override
            protected Integer doInBackground(Object... params) {
                // Returns 1 for a full load and 0 otherwise; the handler calls onDataLoaded either
                // way.
                return loadPhotos() ? 1 : 0;
            }
        }.execute();
    }

    /**
     * The menu can be created before or after the data load finishes, so the items are stored here
     * and visibility is applied now only if the load is already done.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manager_prints, menu);

        //Obtener controles.
        shoppingMenuItem = menu.findItem(R.id.action_shopping);
        removeMenuItem = menu.findItem(R.id.action_remove);

        //Actualizar vista si fuera necesario.
        if (menuReady) {
            updateVisibility();
        }

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Cancels the thumbnail tasks still pending; values set to null by finished tasks are skipped.
     */
    @Override
    protected void onDestroy() {
        if (photoTasks.size() > 0) {
            for (AsyncTask<Object, Object, Object[]> task : photoTasks.values()) {
                if (task != null)
                if (!task.isCancelled()) {
                    task.cancel(false);
                }
            }
        }
        photoTasks.clear();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home runs the same save-then-leave path as back.
            case android.R.id.home:
                onBackPressed();
                return true;
            // Always saves to the cart and then opens the shopping cart screen via code 1002,
            // whatever the source.
            case R.id.action_shopping:
                new HandlerAsyncTask(getApplicationContext(), handler, 1002) {
                    @Override
                    protected Integer doInBackground(Object... params) {
                        return saveShoppingCart() ? 1 : 0;
                    }
                }.execute();
                return true;
            case R.id.action_add:
                addPhotoMenu.openGallery(true);
                return true;
            case R.id.action_add_google:
                signInGoogle();
                return true;
            case R.id.action_remove:
                // Asks for confirmation before removing everything; confirmation arrives in
                // onPositiveClick.
                DialogHelper.showMessageDialog(R.string.MAIN_REMOVE_ALL, 0, R.string.EDITION_OK, R.string.EDITION_CANCEL, null, null, this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Passes the dialog object on to removePhoto; a null there empties the whole list.
     */
    @Override
    public void onPositiveClick(Object o) {
        removePhoto((Photo) o);
    }

    /**
     * The two popup items carry the ids that onItemClick compares against; any open popup is
     * closed first so only one is shown at a time.
     */
    public void showPopUp(View sender) {
        ArrayList<DialogHelper.PopupItem> popItems = new ArrayList<DialogHelper.PopupItem>();
        popItems.add(new DialogHelper.PopupItem("DELETE", R.drawable.ic_delete, R.string.REMOVE));
        popItems.add(new DialogHelper.PopupItem("EDIT", R.drawable.ic_editar, R.string.COMPOSICIO_EDITAR));

        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        popupWindow = DialogHelper.showPopup(sender, 0, 0, null, popItems, true, HomeManagerPrints.this);
    }

    /**
     * Removes one photo, or all of them when given null, then refreshes the views and marks the
     * list as changed so the next save writes it.
     */
    public void removePhoto(Photo photo) {
        if (photo != null) {
            photos.remove(photo);
        } else {
            photos.clear();
        }

        //Notificar resultado
        updateVisibility();
        photoAdapter.notifyDataSetChanged();

        //Marcar cambios
        if (!hasChanges) {
            hasChanges = true;
        }
    }

    /**
     * Goes straight to the Google gallery only when both a signed-in account and the photos client
     * exist; otherwise it starts sign-in, whose result is handled under RC_SIGN_IN.
     */
    public void signInGoogle() {
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        //Si el usuario ya está registrado, entramos en la opción de Google Photos-
        //En caso contrario nos registramos (Normalmente se necesita registrar)
        if(account!=null && GooglePhotosAuth.photosClient != null) {
            GooglePhotosAuth.account = account;
            AppUtilities.logDebug(getLocalClassName(), "User OK logged (2): "+account.getEmail());

            addPhotoMenu.startGoogleGallery(true, 0);
        } else {
            AppUtilities.logDebug(getLocalClassName(), "User NOT logged ");
            startActivityForResult(GooglePhotosAuth.signInClient.getSignInIntent(), RC_SIGN_IN);
        }

    }

    /**
     * Forces the sign-in flow without checking for an existing account; loadPhotos calls it when a
     * Google check fails.
     */
    public void startGoogleSignIn() {
        startActivityForResult(GooglePhotosAuth.signInClient.getSignInIntent(), RC_SIGN_IN);
    }



}
