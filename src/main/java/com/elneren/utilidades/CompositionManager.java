/*
 * Stores album compositions as JSON files with an optional JPEG preview beside them, and renders a
 * composition page into a print image. Each read, copy and delete first resolves the id to a path
 * under the library folder. If that file is missing, it retries with "compositions" replaced by
 * "shoppingCart" in the path. loadCompositionAndCheckPhotos parses a composition, checks that its
 * local and Google Photos images still exist, and then publishes it in currentComposition.
 * makePageComposerRotated draws a page as 16 tiles using one BackgroundPortion and one
 * ImagePortion per photo, each of which decodes only the source region it needs. It writes the
 * tiles as TMP_ files, then merges them into one image or a ZIP and deletes them, reporting
 * progress through a PageComposerHost.
 */
package com.elneren.utilidades;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;

import com.elneren.database.DatabaseManager;
import com.elneren.activities.manager_products.TextSelector;
import com.elneren.activities.manager_products.edit_album.HomeEditAlbum;
import com.elneren.activities.shopping_cart.ShoppingCartChooseProduct;
import com.elneren.activities.shopping_cart.ShoppingCartMain;
import com.elneren.editor.CompositionStorage;
import com.elneren.editor.Photo;

import com.google.photos.library.v1.proto.BatchGetMediaItemsResponse;
import com.google.photos.library.v1.proto.MediaItemResult;
import com.google.api.gax.rpc.ApiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state apart from currentComposition, so one instance can serve reads, saves and page
 * rendering in turn. Render temp files share fixed names in the shopping cart folder, so two
 * renders running at once would overwrite each other's tiles.
 */
public class CompositionManager {

    // FORMATO DE LAS IMAGENES GENERADAS
    private final static Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    // CONTENIDO DE UN ALBUM
    public JSONObject currentComposition = null;

    // CLEAR ------------------------------------------------------------------------------------------------------------
    private void clearTempFiles() {

        // Passes no ZIP, so only the TMP_*.composer tiles are removed and any finished IMG.img or
        // IMG.ZIP output is kept.
        deleteTempFiles(null);
    }

    /**
     * Deletes every file in the shopping cart folder whose name starts with TMP_ and ends with
     * .composer, which is the pattern makePageComposerRotated uses for its tiles, and then deletes
     * the given ZIP if there is one. A failed delete is only logged. Any exception is reported as
     * a warning and never thrown, so callers can use this in their own error paths.
     */
    private void deleteTempFiles(File zip) {

        try {

            // BORRAMOS LOS TEMPORALES DE GENERACION
            File[] files = new File(AppConfiguration.shoppingCartPath + File.separator).listFiles();
            // listFiles returns null when the folder does not exist or cannot be read, and then
            // there is nothing to delete.
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().startsWith("TMP_") && file.getName().endsWith(".composer")) {
                        if (!file.delete()) {
                            AppUtilities.logDebug(getClass().getName(), ">>  No se ha eliminado el temporal: " + file.getAbsolutePath());
                        }
                    }
                }
            }

            // ZIP
            if (zip != null && zip.exists()) {
                if (!zip.delete()) {
                    AppUtilities.logDebug(getClass().getName(), ">>  No se ha eliminado el ZIP temporal: " + zip.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "Limpiando ficheros.", e);
            ReportManager.getInstance().reportError("CM_C_Clear", 'W', CompositionManager.class.getName() + ".load", "zip: " + ((zip == null) ? "NO_FILEZIP" : zip.getAbsolutePath()), e);
        }
    }


    // BITMAP LOADER ----------------------------------------------------------------------------------------------------
    private Bitmap loadImagePortion(final Context context, final String fullPath, final int left, final int top, final int right, final int bottom, final HashMap<String, String> mapPhotosGoogles) throws IOException {
        // Decodes only the rectangle left, top, right, bottom of a source image, given in the
        // source's own unrotated pixels, so a large photo never has to be held in memory whole.
        // Ids with the GoogleFotos- prefix are downloaded from their base URL. Other ids are
        // opened as local files through the content resolver. Every failure is logged and reported
        // and returns null instead of throwing, and the stream and decoder are released on each
        // exit after they were opened.
        InputStream in;

        AppUtilities.logDebug(CompositionManager.class.getName(), "--- lucas, path: " + fullPath);
        // 1. ----------------------------------------------------------------------------
        // LEEMOS EL IS
        try {
            // The prefix "GoogleFotos-" is 12 characters long, so substring(12) leaves the bare
            // media id. The base URL is cached in the caller's map under the full prefixed path,
            // so later tiles of the same photo reuse it instead of building another Photo.
            if (fullPath.startsWith("GoogleFotos-")) {
                if (mapPhotosGoogles.get(fullPath) == null) {
                    Photo googlePhoto = new Photo(0, fullPath.substring(12), 0, 0, 0);
                    in = BitmapUtils.openUrlStream(googlePhoto.getBaseUrl() + "=d");
                    mapPhotosGoogles.put(fullPath, googlePhoto.getBaseUrl());
                } else {
                    in = BitmapUtils.openUrlStream(mapPhotosGoogles.get(fullPath) + "=d");
                }
            } else {
                in = context.getContentResolver().openInputStream(Uri.fromFile(new File(fullPath)));
            }
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "WARNING: creando el IS del path", e);
            ReportManager.getInstance().reportError("CM_IP_NotISException", 'W', CompositionManager.class.getName() + ".makePageComposer_GetImagePortion", "Excepcion FileNotFoundException creando el IS del path: " + fullPath, e);
            return null;
        }
        // openInputStream can return null instead of throwing, so that case is handled separately
        // with its own report code.
        if (in == null) {
            AppUtilities.logError(CompositionManager.class.getName(), "WARNING: el IS del path es null");
            ReportManager.getInstance().sendReport("CM_IP_NotISNull", 'W', CompositionManager.class.getName() + ".makePageComposer_GetImagePortion", "El IS es null, del path: " + fullPath);
            return null;
        }

        // 2. ----------------------------------------------------------------------------
        // CARGAMOS EL BITMAPREGIONDECODER DESDE EL IS
        BitmapRegionDecoder brd = null;
        try {
            // Building the region decoder reads only the image header and index, which is what
            // lets each tile pull a small area out of a large photo.
            brd = BitmapRegionDecoder.newInstance(in, false);
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "WARNING: creando el newInstance del bitmap", e);
            ReportManager.getInstance().reportError("CM_IP_NotNewInstanceException", 'W', CompositionManager.class.getName() + ".makePageComposer_GetImagePortion", "Excepcion IOException creando el newInstance del bitmap para el path: " + fullPath, e);
            in.close();
            return null;
        }
        if (brd == null) {
            AppUtilities.logError(CompositionManager.class.getName(), "WARNING: el newInstance devuelve null");
            ReportManager.getInstance().sendReport("CM_IP_NotNewInstanceNull", 'W', CompositionManager.class.getName() + ".makePageComposer_GetImagePortion", "El newInstance devuelve null, es decir, la imagen no puede decodificarse, del path: " + fullPath);
            in.close();
            return null;
        }

        // 3. ----------------------------------------------------------------------------
        // DECODIFICAMOS EL BITMAP DESDE EL BRD
        Bitmap bitmap = null;
        try {
            AppUtilities.logDebug(getClass().getName(), "medidas brd: " + brd.getWidth() + "x" + brd.getHeight());
            // With null options the region is decoded at full resolution. A rectangle that does
            // not overlap the image makes decodeRegion throw, which is caught below, so getPortion
            // clamps right and bottom to the image size before it calls here.
            bitmap = brd.decodeRegion(new Rect(left, top, right, bottom), null);
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "WARNING: Excepcion del decodeRegion del bitmap", e);
            ReportManager.getInstance().reportError("CM_IP_NotDecodeRegionException", 'W', CompositionManager.class.getName() + ".makePageComposer_GetImagePortion", "Excepcion IllegalArgumentException creando el decodeRegion del bitmap para el path: " + fullPath, e);
            in.close();
            brd.recycle();
            return null;
        }
        if (bitmap == null) {
            AppUtilities.logError(CompositionManager.class.getName(), "WARNING: el decodeRegion devuelve null");
            ReportManager.getInstance().sendReport("CM_IP_NotDecodeRegionNull", 'W', CompositionManager.class.getName() + ".makePageComposer_GetImagePortion", "El decodeRegion devuelve null, es decir, la imagen no puede decodificarse, del path: " + fullPath);
            in.close();
            brd.recycle();
            return null;
        }

        // CERRAMOS EL IS Y DEVOLVEMOS
        if (in != null) {
            in.close();
        }
        // The decoder's native memory is freed once the region is decoded, and the returned bitmap
        // does not depend on it.
        brd.recycle();
        return bitmap;
    }

    /**
     * Writes in compressFormat, which is JPEG, at quality 90. The finally block closes the file
     * even if compress throws, and the exception still reaches the caller so it can abort the
     * render.
     */
    private void saveBitmap(String fullPath, Bitmap bitmap) throws IOException {
        FileOutputStream out = new FileOutputStream(fullPath);
        try {
            bitmap.compress(compressFormat, 90, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Turns a composition id into an absolute .json path. For example "P3O1Dx" becomes
     * libraryPath/P3O1Dx.json, an id that already starts with the separator keeps its folder, and
     * a .json suffix is never doubled. The library folder is created if missing, but mkdir makes
     * only the last level, so a missing parent makes this return null. Callers treat null as
     * failure.
     */
    private String buildCompositionPath(String id, int origin) {
        String path = AppConfiguration.libraryPath;

        // CREAMOS LA CARPETA SI NO EXISTE
        if (!new File(path).exists()) {
            if (!new File(path).mkdir()) {
                AppUtilities.logError(CompositionManager.class.getName(), "Error creando directorio base para las composiciones [" + path + "].");
                return null;
            }
        }

        if (!id.startsWith(File.separator)) {
            id = path + File.separator + id;
        }
        if (!id.endsWith(".json")) {
            id += ".json";
        }
        return id;
    }


    // PRICES -----------------------------------------------------------------------------------------------------------
    public Object[] calculatePrices(JSONObject calculateData, int numPages) {
        // Returns {price, offer price, offer expiry} or null when a key is missing or a number
        // cannot be parsed. When numPages is not -1, both prices grow by their per-page rate for
        // each page above PAGES_BASE; fewer pages lower them the same way. Example: PAGES_BASE 20,
        // BASE 30.0, ADDITIONAL 1.5 and numPages 24 give 30 + 4 × 1.5 = 36.0. Passing -1 returns
        // the base prices unchanged.
        Object result[] = new Object[3];
        try {
            int numBasePages;
            double price, priceExtra, priceAdditional, priceAdditionalExtra;
            String dateExpire;

            numBasePages = calculateData.getInt("PAGES_BASE");
            price = calculateData.getDouble("BASE");
            priceExtra = calculateData.getDouble("BASE_OFFER");
            priceAdditional = calculateData.getDouble("ADDITIONAL");
            priceAdditionalExtra = calculateData.getDouble("ADDITIONAL_OFFER");
            dateExpire = calculateData.getString("DATAEXPIRE_OFFER");

            if (numPages != -1) {
                price += (numPages - numBasePages) * priceAdditional;
            }

            // An empty or "0" expiry means there is no offer. A non-numeric value throws here, so
            // the whole method returns null.
            if (dateExpire.length() != 0 && Integer.parseInt(dateExpire) != 0) {
                // FECHA ACTUAL EN FORMATO yyyyMMdd
                int year = Calendar.getInstance().get(Calendar.YEAR);
                int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                // Builds today's date as yyyyMMdd with zero padding, so month 3 and day 7 become
                // "0307" after the year. That keeps the numeric comparison below in step with
                // calendar order.
                String dateActual = "" + year + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day;

                // The comparison is >=, so the offer is still valid on its expiry day and ends the
                // day after.
                if (dateExpire.length() == 0 || Long.valueOf(dateExpire) >= Long.valueOf(dateActual)) {
                    if (numPages != -1) {
                        priceExtra += (numPages - numBasePages) * priceAdditionalExtra;
                    }
                } else {
                    // For an expired or absent offer, the caller gets an empty expiry and an offer
                    // price of 0, not the stale values from the data.
                    dateExpire = "";
                    priceExtra = 0D;
                }
            } else {
                dateExpire = "";
                priceExtra = 0D;
            }

            result[0] = price;
            result[1] = priceExtra;
            result[2] = dateExpire;

            return result;
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "Error calculando precios.", e);
            return null;
        }
    }


    // ITEM LOADS -------------------------------------------------------------------------------------------------------
    public boolean loadCompositionChecked(Activity activity, String id, int origin) {
        // Same check without deleteErrors: it reports missing photos but leaves their FILENAME
        // entries untouched.
        return loadCompositionAndCheckPhotos(activity, id, origin, false);
    }

    /**
     * Carga la composicion y comprueba sus fotos.
     *
     * @return true si falta alguna foto de la composicion.
     */
    public boolean loadCompositionAndCheckPhotos(Activity activity, String id, int origin, boolean deleteErrors) {
        // result stays true while every photo is found, and the method returns its negation, so
        // true means at least one photo is missing. If the composition cannot be read, data is
        // null and the first access throws. That exception is caught, currentComposition stays
        // null and false is returned, so callers must check currentComposition as well.
        boolean result = true;
        // mapFotosCloud maps each full GoogleFotos- path to the string "true" or "false".
        // arrFotosCloud holds each bare media id once, in the order first seen, and its index
        // positions are what tie batch results back to ids.
        HashMap<String, String> mapFotosCloud = new HashMap<String, String>();
        ArrayList<String> arrFotosCloud = new ArrayList<String>();
        try {
            // LOAD ---------------------------------------------------------------------------------------------------------------------------
            // CARGAMOS LA COMPOSICION
            currentComposition = null;
            JSONObject data = readComposition(id, origin);
            String strSections[] = {"COVER", "INSIDE", "BACKCOVER"};

            // LECTURA DE TODOS LOS NODOS FOTOS NECESARIOS A PARTIR DEL JSON
            for (int indice = 0; indice < strSections.length; indice++) {
                if (!data.has(strSections[indice])) {
                    continue;
                }

                JSONArray array = data.getJSONArray(strSections[indice]);

                // Pages and photos are walked backwards, but entries are only edited in place and
                // never removed, so the order does not change the outcome.
                for (int page = array.length() - 1; page >= 0; page--) {
                    // FOTOS
                    if (array.getJSONObject(page).has("FOTOS")) {
                        JSONArray photos = array.getJSONObject(page).getJSONArray("FOTOS");
                        for (int photo = photos.length() - 1; photo >= 0; photo--) {
                            if (photos.getJSONObject(photo).has("IMAGE")) {
                                if (photos.getJSONObject(photo).getJSONObject("IMAGE").has("FILENAME")) {
                                    if (photos.getJSONObject(photo).getJSONObject("IMAGE").getString("FILENAME").length() > 0) {
                                        String szPath = photos.getJSONObject(photo).getJSONObject("IMAGE").getString("FILENAME");

                                        // Si es una Foto Google, se comprueba despues
                                        if (szPath.startsWith("GoogleFotos-")) {
                                            if (!mapFotosCloud.containsKey(szPath)) {
                                                mapFotosCloud.put(szPath, "true");
                                                arrFotosCloud.add(szPath.substring(12));

                                            }
                                        } else if (!new File(photos.getJSONObject(photo).getJSONObject("IMAGE").getString("FILENAME")).exists()) {
                                            // A local file that no longer exists marks the
                                            // composition as incomplete. With deleteErrors its
                                            // FILENAME is blanked, and makePageComposerRotated
                                            // then skips that photo because it keeps only
                                            // non-empty filenames.
                                            result = false;
                                            if (deleteErrors) {
                                                photos.getJSONObject(photo).getJSONObject("IMAGE").put("FILENAME", "");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A background without a "filename" is marked "[COLOR]", which
                    // BackgroundPortion.load treats as a plain color fill.
                    if (array.getJSONObject(page).has("BACKGROUNDS")) {
                        JSONObject bg = array.getJSONObject(page).getJSONObject("BACKGROUNDS");
                        if (!bg.has("filename")) {
                            bg.put("filename", "[COLOR]");
                        }
                    }
                } // next page
            } // SIGUIENTE SECCION

            // REVISAMOS EN GOOGLE PHOTOS QUE EXISTAN TODAS LAS FOTOS, POR LOTES
            try {
                // Ids are checked 50 per request. For example, 120 ids are sent as [0,50),
                // [50,100) and [100,120). Exactly 50 remaining ids take the else branch with the
                // same range.
                int LIMITFOTOS = 50;
                if (arrFotosCloud.size() > 0) { //Tenemos fotos de Google

                    for (int cont = 0; cont < arrFotosCloud.size(); cont = cont + LIMITFOTOS) {
                        BatchGetMediaItemsResponse itemlist;
                        if (arrFotosCloud.size() - cont > LIMITFOTOS) {
                            AppUtilities.logDebug(getClass().getName(), "Comprobacion existencia fotos Google de " + (cont) + " a " + (cont + LIMITFOTOS));
                            itemlist = GooglePhotosAuth.photosClient.batchGetMediaItems(arrFotosCloud.subList(cont, cont + LIMITFOTOS));
                        } else { //Ultimo lote de fotos por procesar
                            AppUtilities.logDebug(getClass().getName(), "Comprobacion existencia fotos Google de " + (cont) + " a " + (arrFotosCloud.size()));
                            itemlist = GooglePhotosAuth.photosClient.batchGetMediaItems(arrFotosCloud.subList(cont, arrFotosCloud.size()));
                        }
                        // numPartes starts at the batch's first index and advances once per
                        // result. Matching a result to its id therefore depends on results coming
                        // back in the order the ids were sent.
                        int numPartes = cont;
                        for (MediaItemResult item : itemlist.getMediaItemResultsList()) {
                            String photoId = arrFotosCloud.get(numPartes);
                            numPartes++;
                            // A result without a media item means the photo is gone from the
                            // library. Its map entry becomes "false", which the second pass uses
                            // when deleteErrors is set.
                            if (!item.hasMediaItem()) {
                                AppUtilities.logDebug(getClass().getName(), "Foto eliminada de Google Photos: " + photoId);
                                if (mapFotosCloud.containsKey("GoogleFotos-" + photoId)) {
                                    mapFotosCloud.put("GoogleFotos-" + photoId, "false");
                                    AppUtilities.logDebug(getClass().getName(), "Colocamos a FALSE en el hashmap : " + "GoogleFotos-" + photoId);
                                }
                                result = false;
                            }
                        }
                    }
                }
            } catch (ApiException e_google) {
                // An API failure is treated as an expired Google session, and sign-in is requested
                // from whichever of the three known activities matches the caller's class name.
                // Ids not yet checked keep "true", so they are never blanked, and loading still
                // goes on to publish the composition.
                AppUtilities.logErrorWithThrowable(getClass().getName(), "Excepción API accediendo a las propiedades de Google Photos para un pack de fotos. Hacemos un SignInForzado", e_google);
                e_google.printStackTrace();
                if (activity != null) {
                    if (activity.getLocalClassName().indexOf("ShoppingCartChooseProduct") >= 0) {
                        ((ShoppingCartChooseProduct) activity).requestGoogleSignIn();
                    }
                    if (activity.getLocalClassName().indexOf("HomeEditAlbum") >= 0) {
                        ((HomeEditAlbum) activity).requestGoogleSignIn();
                    }
                    if (activity.getLocalClassName().indexOf("ShoppingCartMain") >= 0) {
                        ((ShoppingCartMain) activity).requestGoogleSignIn();
                    }
                }
            } catch (Exception ex2) {
                // Any other failure during the Google check is handled the same way as an API
                // failure: a sign-in is requested, the remaining photos count as present, and
                // loading continues.
                AppUtilities.logErrorWithThrowable(getClass().getName(), "Excepción GENERICA accediendo a las propiedades de Google Photos para un pack de fotos. Hacemos un SignInForzado", ex2);
                ex2.printStackTrace();
                if (activity != null) {
                    if (activity.getLocalClassName().indexOf("ShoppingCartChooseProduct") >= 0) {
                        ((ShoppingCartChooseProduct) activity).requestGoogleSignIn();
                    }
                    if (activity.getLocalClassName().indexOf("HomeEditAlbum") >= 0) {
                        ((HomeEditAlbum) activity).requestGoogleSignIn();
                    }
                    if (activity.getLocalClassName().indexOf("ShoppingCartMain") >= 0) {
                        ((ShoppingCartMain) activity).requestGoogleSignIn();
                    }
                }
            }

            // Segunda pasada para vaciar las Fotos Google erroneas
            if (deleteErrors) {
                // The second pass blanks only Google photos marked "false". Photos never checked
                // because of an exception are left as they are.
                for (int indice = 0; indice < strSections.length; indice++) {
                    if (!data.has(strSections[indice])) {
                        continue;
                    }

                    JSONArray array = data.getJSONArray(strSections[indice]);

                    for (int page = array.length() - 1; page >= 0; page--) {
                        // FOTOS
                        if (array.getJSONObject(page).has("FOTOS")) {
                            JSONArray photos = array.getJSONObject(page).getJSONArray("FOTOS");
                            for (int photo = photos.length() - 1; photo >= 0; photo--) {
                                if (photos.getJSONObject(photo).has("IMAGE")) {
                                    if (photos.getJSONObject(photo).getJSONObject("IMAGE").has("FILENAME")) {
                                        if (photos.getJSONObject(photo).getJSONObject("IMAGE").getString("FILENAME").length() > 0) {
                                            String szPath = photos.getJSONObject(photo).getJSONObject("IMAGE").getString("FILENAME");

                                            if (szPath.startsWith("GoogleFotos-")) {
                                                AppUtilities.logDebug(getClass().getName(), "Foto Google : " + szPath);

                                                // containsKey guards against paths missing from the
                                                // map.
                                                if (mapFotosCloud.containsKey(szPath) && mapFotosCloud.get(szPath).indexOf("false") != -1) {
                                                    AppUtilities.logDebug(getClass().getName(), "Eliminamos en el JSON : " + szPath);
                                                    photos.getJSONObject(photo).getJSONObject("IMAGE").put("FILENAME", "");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } // next page
                }
            }

            // ASIGNAMOS LA CARGA REALIZADA
            currentComposition = data;
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "Error buscando imagenes eliminadas en '" + id + "'.", e);
        }
        // currentComposition is set only if no exception escaped the steps above.
        return !result;
    }


    // DATA OPERATIONS --------------------------------------------------------------------------------------------------
    public boolean copyComposition(String idOrigen) {
        // Copies the .json file, and the .img file if there is one, under a freshly generated
        // name. The product id and orientation are taken from characters 1 and 3 of the source
        // name, so "P3O1D..." gives productId "3" and orientation "1". This assumes both are
        // single characters, as in names made by generateCompositionName.
        idOrigen = buildCompositionPath(idOrigen, 0);
        if (idOrigen == null) return false;

        // COMPROBACION FILE ORIGEN
        if (!new File(idOrigen).exists()) {
            //comprobacion adicional: si es un pedido sin cerrar
            idOrigen = idOrigen.replace("compositions", "shoppingCart");
            // Replacing "compositions" with "shoppingCart" lets a composition that belongs to an
            // unfinished cart order be found too.
            if (!new File(idOrigen).exists()) {
                AppUtilities.logError(CompositionManager.class.getName(), "Error, fichero de composicion no existe: " + idOrigen + "[0]");
                return false;
            }
        }

        // IMAGEN ORIGEN - DESTINO
        String nameAux = (new File(idOrigen)).getName();
        // The destination is always built under the library path, so a copy of a cart composition
        // lands in the library.
        String idDestino = buildCompositionPath(generateCompositionName(String.valueOf(nameAux.charAt(1)), String.valueOf(nameAux.charAt(3))), 0);
        if (idDestino == null) {
            return false;
        }

        // COPIA INI
        AppUtilities utils = new AppUtilities();

        // RAW
        if (utils.copyFile(idOrigen, idDestino)) {
            // IMAGE
            idOrigen = idOrigen.substring(0, idOrigen.lastIndexOf(".")) + ".img";
            // A missing preview image does not fail the copy, because the JSON alone is a complete
            // composition.
            if (!(new File(idOrigen)).exists()) {
                return true;
            } else {
                idDestino = idDestino.substring(0, idDestino.lastIndexOf(".")) + ".img";

                return utils.copyFile(idOrigen, idDestino);
            }
        } else return false;
    }

    public boolean hasCompositions() {
        // list returns null when the library folder is missing, which is counted as having no
        // compositions.
        String name[] = (new File(AppConfiguration.libraryPath)).list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });
        if (name != null && name.length > 0) return true;
        else return false;
    }

    public String[] listCompositions(String productId) {

        // Selects names that start with "P" + productId and end with .json. This is a prefix
        // match, so productId "1" also selects names starting with "P12".
        File harvestDir = new File(AppConfiguration.libraryPath);
        // Before the first composition is saved there is no folder, and so nothing to list.
        if (!harvestDir.isDirectory()) return new String[0];
        ArrayList<String> harvestCompositions = new ArrayList<String>(Arrays.asList(harvestDir.list(new FilenameFilter() {


            @Override
            public boolean accept(File dir, String name) {

                // The match needs the "P" + productId prefix and the ".json" suffix together.
                return name.startsWith("P" + productId) & name.endsWith(".json");
            }
        })));
        // Sorting needs every name to be at least 23 characters long, since the comparator cuts at
        // fixed offsets from the end.
        if (harvestCompositions.size() > 1) {
            Collections.sort(harvestCompositions, new Comparator<String>() {

                @Override
                public int compare(String s1, String s2) {
                    // Takes the 18 characters before ".json": the "D" marker followed by the
                    // 17-digit timestamp from generateCompositionName. Every field is zero-padded,
                    // so comparing the strings sorts the compositions oldest first.
                    String fa = s1.substring(s1.length() - 23, s1.length() - 5);
                    String fb = s2.substring(s2.length() - 23, s2.length() - 5);
                    return fa.compareTo(fb);
                }
            });
        }
        // An empty match list gives an empty array instead of null.
        return harvestCompositions.size() == 0 ? new String[]{} : harvestCompositions.toArray(new String[]{""});
    }

    public String generateCompositionName(String productId, String orientation) {
        // Calendar.MONTH counts from 0, hence the +1.
        int date[] = new int[]{Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), Calendar.getInstance().get(Calendar.SECOND), Calendar.getInstance().get(Calendar.MILLISECOND)};

        // The format is "P" + productId + "O" + orientation + "D" + yyyyMMddHHmmss + milliseconds
        // padded to 3 digits, so 5 ms becomes "005" and 45 ms becomes "045". With productId "3"
        // and orientation "1" the name is "P3O1D" followed by 17 digits, which is the layout
        // listCompositions and copyComposition rely on.
        return "P" + productId + "O" + orientation + "D" + date[0] + (date[1] < 10 ? "0" : "") + date[1] + (date[2] < 10 ? "0" : "") + date[2] + (date[3] < 10 ? "0" : "") + date[3] + (date[4] < 10 ? "0" : "") + date[4] + (date[5] < 10 ? "0" : "") + date[5] + (date[6] < 100 ? "0" : "") + (date[6] < 10 ? "0" : "") + date[6];
    }

    // PAGE COMPOSER ----------------------------------------------------------------------------------------------------
    public File makePageComposer(PageComposerHost generator, File zipFile, JSONObject page) {

        // Renders without rotation, so the tiles are saved in row-major order.
        return makePageComposerRotated(generator, zipFile, page, 0f);
    }

    /**
     * Genera la imagen de la pagina en 16 piezas (2 columnas x 8 filas) guardadas como temporales,
     * y despues las junta en una sola imagen o en un ZIP.
     */
    public File makePageComposerRotated(PageComposerHost generator, File zipFile, JSONObject page, float rotation) {

        // Renders the page in four phases. It loads the background and each photo's metadata,
        // splits the page into 2 columns by 8 rows, and draws and saves each tile as
        // TMP_PARTEn.composer. It then merges the tiles into zipFile/IMG.img or zips them into
        // zipFile/IMG.ZIP. zipFile is a folder, created if needed. Any failure returns null, and
        // the error paths delete the temp tiles. Rendering tile by tile keeps memory near one
        // sixteenth of the page, except when the one-piece merge is enabled.
        int w, h;
        String sectionPath = AppConfiguration.shoppingCartPath + File.separator;

        // CREAMOS EL DIRECTORIO TEMPORAL PARA LOS INTERMEDIOS
        if (!new File(sectionPath).exists()) {
            AppUtilities.logDebug(CompositionManager.class.getName(), "Creacion directorio para imagen: " + sectionPath);
            if (!new File(sectionPath).mkdir()) {
                ReportManager.getInstance().sendReport("CM_C_MkDirs", 'E', CompositionManager.class.getName() + ".makePageComposer", "!! Error creando directorio " + sectionPath + " !!");
                return null;
            }
        }

        // VARIABLES
        BackgroundPortion bgPortion = new BackgroundPortion();
        ArrayList<ImagePortion> imagePortions = new ArrayList<ImagePortion>();
        JSONArray photos, grids, texts;
        int numPhotos, numGrids, numTexts;
        CompositionStorage storage = new CompositionStorage();

        // PRE IMAGES
        System.gc();
        // This also collects memory from earlier renders before the large bitmaps are allocated.
        try {
            // FOTOS
            photos = new JSONArray();
            // Only photos with a non-empty FILENAME are kept, so later indexes refer to this
            // filtered list and not to the page JSON. A photo without an IMAGE object throws here,
            // and the render stops.
            int limitaux = page.has("FOTOS") ? page.getJSONArray("FOTOS").length() : 0;
            for (int i = 0; i < limitaux; i++) {
                if (page.getJSONArray("FOTOS").getJSONObject(i).getJSONObject("IMAGE").getString("FILENAME").length() > 0) {
                    photos.put(page.getJSONArray("FOTOS").getJSONObject(i));
                }
            }
            numPhotos = photos.length();

            // GRIDS
            grids = page.has("MONTH_GRIDS") ? page.getJSONArray("MONTH_GRIDS") : new JSONArray();
            numGrids = grids.length();

            // TEXTS
            texts = page.has("TEXTS") ? page.getJSONArray("TEXTS") : new JSONArray();
            numTexts = texts.length();

            // MASKS
            if (page.has("MASKS")) {
                // REORDENAMOS LA DEPTH
                ArrayList<JSONObject> maskIn = new ArrayList<JSONObject>(); // Estas van delante en el array
                ArrayList<JSONObject> maskOut = new ArrayList<JSONObject>(); // Estas van detras en el array
                JSONArray maskPhotos = page.getJSONArray("MASKS");

                // DIVIDIMOS LAS MASKS ENTRE IN Y OUT
                int remaining = maskPhotos.length();
                // Each mask is flagged IS_MASK so it is later loaded without scale-to-fit.
                // IN_DEPTH 1 puts it behind the photos, and any other value puts it in front.
                for (int i = 0; i < remaining; i++) {
                    JSONObject photo = maskPhotos.getJSONObject(i);
                    photo.put("IS_MASK", true);
                    if (photo.getInt("IN_DEPTH") == 1) {
                        maskIn.add(photo);
                    } else {
                        maskOut.add(photo);
                    }
                }

                // ORDENAMOS LAS MASKS POR ORDEN
                if (remaining > 0) {
                    Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
                        public int compare(JSONObject photo1, JSONObject photo2) {
                            try {
                                int order1 = photo1.getInt("ORDER");
                                int order2 = photo2.getInt("ORDER");
                                // Sorting by ORDER is ascending. A mask without ORDER compares as
                                // equal to the others, so its position depends on the sort.
                                return order1 - order2;
                            } catch (Exception e) {
                                AppUtilities.logErrorWithThrowable(getClass().getName(), "Error ordenando mascaras.", e);
                                return 0;
                            }
                        }
                    };
                    Collections.sort(maskIn, comparator);
                    Collections.sort(maskOut, comparator);
                }

                // COLOCAMOS LAS MASKS EN EL ARRAY DE IMAGENES SEGUN SU DEPTH
                // maskIn entries go before the photos, in their order, so they are drawn first.
                JSONArray inFront = new JSONArray(maskIn);
                // The final order is maskIn, then the photos, then maskOut. Objects are drawn in
                // array order, so later ones paint over earlier ones: grids come after all of
                // these and texts come last.
                for (int i = 0; i < photos.length(); i++) {
                    inFront.put(photos.get(i));
                }
                photos = inFront;
                for (JSONObject photo : maskOut) {
                    photos.put(photo);
                }
                numPhotos = photos.length();
            }

            // PROGRESS DIALOG
            int totalSteps = numPhotos + 1 + numGrids + 16 + 1;
            // The reserved count is photos + 1 for the background + grids + 16 tiles + 1 for the
            // merge. For example, 3 photos and 1 grid reserve 22 steps.
            generator.reserveSteps(totalSteps);

            // LEEMOS EL BACKGROUND
            if (!bgPortion.load(generator.getContext(), page.has("BACKGROUNDS") ? page.getJSONObject("BACKGROUNDS") : null, page.getInt("WIDTH"), page.getInt("HEIGHT")))
                return null;
            // Page WIDTH and HEIGHT must be present, or getInt throws and the render is aborted.
            generator.advanceProgress();

            // LEEMOS LOS OBJETOS IMAGEPORTION
            for (int photo = 0; photo < numPhotos; photo++) {
                // A photo that fails to load is stored as null, which keeps imagePortions aligned
                // index by index with photos. The page is still rendered, just without that photo.
                ImagePortion imagePortion = null;
                boolean result = false;
                if (photos.getJSONObject(photo).getJSONObject("IMAGE").getString("FILENAME").length() > 0) {
                    // CARGAMOS
                    imagePortion = new ImagePortion();

                    // Masks keep separate horizontal and vertical scales, so they are stretched to
                    // fill their box exactly instead of cropped.
                    if (photos.getJSONObject(photo).has("IS_MASK") && photos.getJSONObject(photo).getBoolean("IS_MASK"))
                        imagePortion.setScaleToFit(false);
                    result = imagePortion.load(photos.getJSONObject(photo), generator.getContext());
                }

                if (result) {
                    imagePortions.add(imagePortion);
                } else {
                    // Incluimos null para mantener los indices alineados con las fotos
                    AppUtilities.logDebug("Load de imagen", "Incluimos null en el array de imagenes, pues la imagen no existe.");
                    imagePortions.add(null);
                }

                // AVANZAMOS PROGRESSDIALOG
                generator.advanceProgress();
            }

        } catch (Exception e) { // No puedo controlar el OOM

            ReportManager.getInstance().reportError("CM_C_MkPreImages", 'E', CompositionManager.class.getName() + ".makePageComposer", "Error pre-generando imagenes minimas.", e);
            clearTempFiles();
            return null;
        }

        // SIZE
        Integer limitWidth[] = new Integer[2];
        Integer limitHeight[] = new Integer[8];
        try {
            // Width splits into 2 columns, with the odd pixel going to the first. Rows 0 to 6 each
            // get ceil(h/8), and row 7 gets the remainder. Example: h = 1003 gives seven rows of
            // 126 and a last row of 1003 − 882 = 121. If h is so small that seven full rows exceed
            // it, the last height is negative and creating that tile throws. The arrays hold
            // Integer so Arrays.asList can reverse them in place later.
            w = page.getInt("WIDTH");
            h = page.getInt("HEIGHT");
            limitWidth[0] = w / 2;
            if ((w % 2) > 0) limitWidth[0]++;
            limitWidth[1] = w - limitWidth[0];
            limitHeight[0] = h / 8;
            if ((h % 8) > 0) limitHeight[0]++;
            int sum = limitHeight[0];
            // sum starts with row 0 and this loop adds rows 1 to 6, so it covers seven rows before
            // the remainder is computed.
            for (int indexI = 1; indexI < 7; indexI++) {
                sum += limitHeight[0];
                limitHeight[indexI] = limitHeight[0];
            }
            limitHeight[7] = h - sum;
        } catch (Exception e) {

            ReportManager.getInstance().reportError("CM_C_PrcImages", 'E', CompositionManager.class.getName() + ".makePageComposer", "Error procesando miniaturas.", e);
            clearTempFiles();
            return null;
        }

        // PINTAMOS LAS 16 PIEZAS
        int partesIntermedias = 0; // las partes empiezan por 0
        try {

            int offsetH, offsetW, indexI, indexJ;
            // Tiles are produced row by row, left column first, so tile n has row n/2 and column
            // n%2, for n from 0 to 15.
            for (indexI = 0, offsetH = 0; indexI < 8; offsetH += limitHeight[indexI], indexI++) { //Cada página de la composicion se trocea en partes
                for (indexJ = 0, offsetW = 0; indexJ < 2; offsetW += limitWidth[indexJ], indexJ++) {

                    generator.advanceProgress();
                    Bitmap bmp = Bitmap.createBitmap(limitWidth[indexJ], limitHeight[indexI], Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);
                    Bitmap auxDraw;
                    // PINTAMOS EL BACKGROUND ----------------------------------
                    auxDraw = bgPortion.getPortion(generator.getContext(), offsetW, offsetH, offsetW + limitWidth[indexJ], offsetH + limitHeight[indexI]);
                    // A background decode can fail and return null, in which case the tile keeps
                    // the transparent pixels of the new bitmap.
                    if (auxDraw != null) {
                        canvas.drawBitmap(auxDraw, 0, 0, null);
                    }

                    // PINTAMOS LAS FOTOS --------------------------------------
                    for (int indexPhoto = 0; indexPhoto < numPhotos + numGrids; indexPhoto++) {
                        // Indexes below numPhotos are photos and masks; the rest address the
                        // grids.
                        JSONObject objectOBJ;
                        if (indexPhoto < numPhotos) objectOBJ = photos.getJSONObject(indexPhoto);
                        else objectOBJ = grids.getJSONObject(indexPhoto - numPhotos);

                        int x = objectOBJ.getInt("X");
                        int y = objectOBJ.getInt("Y");
                        int w2 = objectOBJ.getInt("WIDTH");
                        int h2 = objectOBJ.getInt("HEIGHT");

                        // GENERAMOS EL BITMAP SOLO SI ESTA EN EL RECORTE
                        if (x < (offsetW + limitWidth[indexJ]) && (x + w2) > offsetW && y < (offsetH + limitHeight[indexI]) && (y + h2) > offsetH) {
                            // COGEMOS LA IMAGEN
                            // Si la foto empieza antes que la pieza, se recorta desde el inicio de la pieza
                            int offX = x > offsetW ? 0 : (offsetW - x);
                            // offX and offY start the overlap in object-local pixels, while offW
                            // and offH are its right and bottom edges, not its size. Example: an
                            // object at x 300 with width 400 over a 500-wide column 0 gives offX 0
                            // and offW 200, drawn at 300. Column 1, starting at 500, gives offX
                            // 200 and offW 400, drawn at 0.
                            int offY = y > offsetH ? 0 : (offsetH - y);
                            int offW = (x + w2) < (offsetW + limitWidth[indexJ]) ? w2 : ((offsetW + limitWidth[indexJ]) - x);
                            int offH = (y + h2) < (offsetH + limitHeight[indexI]) ? h2 : ((offsetH + limitHeight[indexI]) - y);

                            // Photo objects use their ImagePortion. Grid objects have no portion
                            // and are drawn directly into the tile bitmap.
                            if (indexPhoto < numPhotos) { // Puede ser null si la imagen no existe
                                if (imagePortions.get(indexPhoto) != null) {
                                    auxDraw = imagePortions.get(indexPhoto).getPortion(generator.getContext(), offX, offY, offW, offH);
                                    if (auxDraw != null) {
                                        // PINTAMOS EL OBJETO
                                        canvas.drawBitmap(auxDraw, x > offsetW ? x - offsetW : 0, y > offsetH ? y - offsetH : 0, null);
                                    }
                                }
                            } else { // SON LOS OBJETOS COMO GRIDS Y ASI ----------------

                                AppUtilities.logDebug(getClass().getName(), "CALENDAR : [" + offX + "," + offY + " " + offW + "x" + offH + "] >> [" + (x > offsetW ? x - offsetW : 0) + "," + (y > offsetH ? y - offsetH : 0) + "]");

                                // The Rect holds object-local left, top, right and bottom. The
                                // Point is where that area lands inside the tile.
                                storage.drawCalendarItem(objectOBJ, new Rect(offX, offY, offW, offH), bmp, new Point(x > offsetW ? x - offsetW : 0, y > offsetH ? y - offsetH : 0));
                            }
                        }
                    } // next photo

                    // Dibujamos los textos --------------------------------------
                    for (int indexText = 0; indexText < numTexts; indexText++) {
                        JSONObject objectOBJ = texts.getJSONObject(indexText);

                        // Empty texts are skipped before their coordinates and font are read.
                        if (objectOBJ.getString("TEXT").length() <= 0)
                            continue;

                        int x = objectOBJ.getInt("X");
                        int y = objectOBJ.getInt("Y");
                        int w2 = objectOBJ.getInt("WIDTH");
                        int h2 = objectOBJ.getInt("HEIGHT");
                        String text = objectOBJ.getString("TEXT");

                        // GENERAMOS EL BITMAP SOLO SI ESTA EN EL RECORTE
                        if (x < (offsetW + limitWidth[indexJ]) && (x + w2) > offsetW && y < (offsetH + limitHeight[indexI]) && (y + h2) > offsetH) {
                            // Colors are stored as "r,g,b,a" strings, so index 3 is alpha. The
                            // fill is drawn only when alpha is above 0. Coordinates are shifted
                            // into tile space, and anything outside the tile is clipped by the
                            // canvas.
                            String strAux[] = objectOBJ.getJSONObject("FONT").getString("BGCOLOR").split(",");
                            String strForeColor[] = objectOBJ.getJSONObject("FONT").getString("FORECOLOR").split(",");

                            // FONT COMUN
                            Rect bounds = new Rect();
                            Paint paint = new Paint();
                            // PINTAMOS EL BGCOLOR (r,g,b,a como Strings)
                            if (Integer.parseInt(strAux[3]) > 0) {
                                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                                paint.setColor(Color.argb(Integer.parseInt(strAux[3]), Integer.parseInt(strAux[0]), Integer.parseInt(strAux[1]), Integer.parseInt(strAux[2])));
                                canvas.drawRect(x - offsetW, y - offsetH, x + w2 - offsetW, y + h2 - offsetH, paint);
                            }
                            paint.setAntiAlias(true);
                            paint.setTypeface(Typeface.createFromFile(TextSelector.getFontPath(objectOBJ.getJSONObject("FONT").getString("NAME"))));
                            // The size comes from the font file, the text, the stored SIZE and the
                            // box width and height.
                            paint.setTextSize(TextSelector.getFitTextSize(paint.getTypeface(), text, objectOBJ.getJSONObject("FONT").getInt("SIZE"), w2, h2));

                            paint.setColor(Color.argb(Integer.parseInt(strForeColor[3]), Integer.parseInt(strForeColor[0]), Integer.parseInt(strForeColor[1]), Integer.parseInt(strForeColor[2])));

                            paint.getTextBounds(text, 0, text.length(), bounds);

                            // Subtracting bounds.top, which is negative, moves the baseline down
                            // so the top of the glyphs sits at the text's Y.
                            canvas.drawText(text, x + bounds.left / 2 - offsetW, y + (0 - bounds.top) - offsetH, paint);

                        }
                    } // next text


                    // The count is incremented before saving, so the unrotated file index is count
                    // − 1, which runs from 0 to 15 in row-major order.
                    partesIntermedias++;

                    // Each tile is rotated on its own and saved under 16 − count, so tile 0
                    // becomes file 15. For a half turn, this reversed order together with the
                    // reversed size arrays in the one-piece merge puts every turned tile in its
                    // place.
                    if (rotation != 0f) {

                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);

                        Bitmap bOut = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                        // Con rotacion las piezas se numeran en orden inverso: la 0 pasa a ser la 15
                        saveBitmap(sectionPath + "TMP_PARTE" + ("" + (16 - partesIntermedias)) + ".composer", bOut);
                        bOut.recycle();

                    } else {
                        saveBitmap(sectionPath + "TMP_PARTE" + (partesIntermedias - 1) + ".composer", bmp);
                        bmp.recycle();
                    }

                } // next offset w
            } // next offset h
        } catch (Exception e) { // No puedo controlar el OOM

            ReportManager.getInstance().reportError("CM_C_PrcImages", 'E', CompositionManager.class.getName() + ".makePageComposer", "Error procesando miniaturas.", e);
            clearTempFiles();
            return null;
        }

        // COMPROBACIONES PREVIAS
        if (!zipFile.exists()) {
            // zipFile is treated as a folder here. The output file is created inside it below.
            if (!zipFile.mkdirs()) {
                ReportManager.getInstance().sendReport("CM_C_MkDirs", 'E', CompositionManager.class.getName() + ".makePageComposer", "Error creando directorios [" + zipFile.getAbsolutePath() + "]");
                return null;
            }
        }

        // USAMOS 1 UNICA IMAGEN
        if ((Boolean) AppConfiguration.getConfigItem("IMAGE_COMPOSITION_ONE_PIECE", false)) {
            // The one-piece merge allocates a full w × h ARGB_8888 bitmap at 4 bytes per pixel.
            // For example, a 4000 × 3000 page needs 48,000,000 bytes. It is enabled only through
            // the IMAGE_COMPOSITION_ONE_PIECE setting, which defaults to false.
            generator.advanceProgress();

            zipFile = new File(zipFile.getAbsolutePath() + File.separator + "IMG.img");

            int contParts = 0;

            // AUX
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Bitmap piece;

            if (rotation != 0f) {
                // REORGANIZAMOS LAS ARRAYS
                Collections.reverse(Arrays.asList(limitHeight));
                // With rotation, file 0 holds what was the last tile, so the height and width
                // lists are reversed to match. For example, heights [126 ×7, 121] become [121, 126
                // ×7].
                Collections.reverse(Arrays.asList(limitWidth));
            }

            // PINTAMOS TODAS LAS PIEZAS
            int offsetW, offsetH, indexI, indexJ;
            for (indexI = 0, offsetH = 0; indexI < limitHeight.length; offsetH += limitHeight[indexI], indexI++) {
                for (indexJ = 0, offsetW = 0; indexJ < limitWidth.length; offsetW += limitWidth[indexJ], indexJ++) {
                    // Files are read in index order while the loops move row by row, left to
                    // right, which matches the order the tiles were written in.
                    piece = BitmapFactory.decodeFile(sectionPath + "TMP_PARTE" + contParts + ".composer");
                    contParts++;

                    canvas.drawBitmap(piece, offsetW, offsetH, null);

                }
            }
            // Guardamos la imagen generada
            try {
                saveBitmap(zipFile.getAbsolutePath(), bmp);
            } catch (Exception e) {
                ReportManager.getInstance().reportError("CM_C_PrcImages", 'C', CompositionManager.class.getName() + ".makePageComposer", "Error generando imagen de una sola pieza [" + zipFile.getAbsolutePath() + "].", e);
                clearTempFiles();
                return null;
            }
            //Reciclamos
            bmp.recycle();

            // ELIMINAMOS LOS INTERMEDIOS
            clearTempFiles();

            return zipFile;

        }
        // ZIP
        else {

            // Each tile goes into the archive as parteN.jpg in file index order, so a rotated
            // render is already stored reversed.
            zipFile = new File(zipFile.getAbsolutePath() + File.separator + "IMG.ZIP");
            // GENERAMOS ZIP
            ZipOutputStream partes;
            try {
                partes = new ZipOutputStream(new FileOutputStream(zipFile));
            } catch (Exception e) {
                ReportManager.getInstance().reportError("CM_C_OpenZIP", 'C', CompositionManager.class.getName() + ".makePageComposer", "Error abriendo ZIP: " + zipFile.getAbsolutePath(), e);
                clearTempFiles();
                return null;
            }

            int parte = 0;
            FileInputStream tempIn = null;
            try {
                // AVANZAMOS PROGRESSDIALOG
                generator.advanceProgress();

                // AUX
                byte[] b;
                int len, nb;

                // INSERTA CADA PARTE EN EL ZIP
                for (parte = 0; parte < partesIntermedias; parte++) {

                    tempIn = new FileInputStream(sectionPath + "TMP_PARTE" + parte + ".composer");
                    partes.putNextEntry(new ZipEntry("parte" + parte + ".jpg"));

                    // Buffer de como mucho 1 MB
                    nb = tempIn.available();
                    // The read buffer is sized from available(), capped at 1 MB, and set to 1 MB
                    // when available() returns 0. Copying stops when read returns -1 or 0.
                    if (nb <= 0 || nb > 1048576) nb = 1048576;
                    b = new byte[nb];
                    for (len = tempIn.read(b, 0, nb); len > 0; len = tempIn.read(b, 0, nb)) {
                        partes.write(b, 0, len);

                        nb = tempIn.available();
                        if (nb <= 0 || nb > 1048576) nb = 1048576;
                        b = new byte[nb];
                    }

                    // CERRAMOS ENTRY
                    partes.closeEntry();

                    // CERRAMOS
                    tempIn.close();
                }
                // FLUSH
                partes.flush();

                // CERRAMOS
                partes.close();

            } catch (Exception e) {

                // On failure both streams are closed. deleteTempFiles then also removes the
                // partial ZIP, so a broken archive is never left behind.
                try {
                    if (tempIn != null) tempIn.close();
                    partes.close();
                } catch (Exception e2) {
                    AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "Error cerrando flujo ZIP: " + zipFile.getAbsolutePath(), e2);
                }

                ReportManager.getInstance().reportError("CM_C_MkZIP", 'E', CompositionManager.class.getName() + ".makePageComposer", "Error Generando ZIP (" + parte + ").", e);
                deleteTempFiles(zipFile);
                return null;
            } // end try catch

            // ELIMINAMOS LOS INTERMEDIOS
            clearTempFiles();

            return zipFile;

        }
    }


    // IO COMPOSITION CRUD ----------------------------------------------------------------------------------------------
    public String readCompositionText(String id, int origin) {
        // Returns the raw file text, or null when the path cannot be built, neither location has
        // the file, or reading fails.
        String result = null;
        try {
            id = buildCompositionPath(id, origin);
            if (id == null) return null;

            if (!new File(id).exists()) {
                //comprobacion adicional: si es un pedido sin cerrar
                id = id.replace("compositions", "shoppingCart");
                // replace changes every occurrence of "compositions" in the path, not only the
                // folder name.
                if (!new File(id).exists()) {
                    AppUtilities.logError(getClass().getName(), "Error, fichero de composicion no existe: " + id + "[" + origin + "]");
                    return null;
                }
            }
            AppUtilities utils = new AppUtilities();
            result = utils.readFile(id);

        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "Error leyendo composicion de fichero: " + id, e);
        }
        return result;
    }

    public JSONObject readComposition(String id, int origin) {
        // Same lookup as readCompositionText, but the content is parsed. Null is returned for a
        // missing file or a parse error, and loadCompositionAndCheckPhotos relies on that.
        JSONObject result = null;
        try {
            id = buildCompositionPath(id, origin);
            if (id == null) return null;

            if (!new File(id).exists()) {
                //comprobacion adicional: si es un pedido sin cerrar
                id = id.replace("compositions", "shoppingCart");
                if (!new File(id).exists()) {
                    AppUtilities.logError(getClass().getName(), "Error, fichero de composicion no existe: " + id + "[" + origin + "]");
                    return null;
                }
            }

            AppUtilities utils = new AppUtilities();
            result = utils.parseJsonFile(id);
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "Error leyendo composicion de fichero: " + id, e);
        }
        return result;
    }

    public Bitmap loadCompositionImage(String id, int origin, int width, int height) {
        // The preview shares the composition's path with .img in place of .json, and is loaded
        // scaled to the requested width and height.
        id = buildCompositionPath(id, origin);
        if (id == null) return null;

        // CARGAMOS LA IMAGEN CORRESPONDIENTE
        id = id.substring(0, id.lastIndexOf(".")) + ".img";
        if (!new File(id).exists()) {
            //comprobacion adicional: si es un pedido sin cerrar
            id = id.replace("compositions", "shoppingCart");
            if (!new File(id).exists()) {
                return null;
            }
        }

        return BitmapUtils.loadScaledBitmap(id, width, height);
    }

    public boolean deleteComposition(String id, int origin) {
        // Deletes the .json and then the .img. Only a .json that cannot be found or removed makes
        // this return false. A missing or undeletable image is logged, and true is still returned.
        try {
            id = buildCompositionPath(id, origin);
            if (id == null) return false;

            if (!new File(id).exists()) {
                //comprobacion adicional: si es un pedido sin cerrar
                id = id.replace("compositions", "shoppingCart");
                if (!new File(id).exists()) {
                    AppUtilities.logError(getClass().getName(), "Error, fichero de composicion no existe: " + id + "[" + origin + "]");
                    return false;
                }
            }

            // If the library copy cannot be deleted, the cart path is tried. If id already points
            // at the cart, replace changes nothing and the same file is tried again.
            if (!new File(id).delete()) {
                //comprobacion adicional: si es un pedido sin cerrar
                id = id.replace("compositions", "shoppingCart");
                if (!new File(id).delete()) {
                    AppUtilities.logError(getClass().getName(), "Error, fichero de composicion no ha podido ser eliminado: " + id + "[" + origin + "]");
                    return false;
                }
            }

            // IMAGE
            id = id.substring(0, id.lastIndexOf(".")) + ".img";
            // The image path comes from whichever .json was deleted, so it checks the library
            // location first and the cart location second.
            if (!new File(id).exists()) {
                //comprobacion adicional: si es un pedido sin cerrar
                id = id.replace("compositions", "shoppingCart");
                if (!new File(id).exists()) {
                    AppUtilities.logError(getClass().getName(), "Error eliminando la imagen de una composicion, no se encuentra: " + id);
                    return true;
                }
                if (!new File(id).delete()) {
                    AppUtilities.logError(getClass().getName(), "Error eliminando la imagen de una composicion: " + id);
                }
            } else if (!new File(id).delete()) {
                AppUtilities.logError(getClass().getName(), "Error eliminando la imagen de una composicion (2): " + id);
            }
            return true;

        } catch (Exception e) {
            AppUtilities.logError(CompositionManager.class.getName(), "Error eliminando composicion [" + id + "][" + origin + "]");
        }
        return false;
    }

    /**
     * Writes the JSON text using the platform's default charset, then the preview at JPEG quality
     * 50. Only a failed JSON write returns false. Image and database errors are logged, and true
     * is still returned.
     */
    public boolean saveComposition(String id, String composition, Bitmap compositionImage, int origin) {
        String path;
        try {
            path = buildCompositionPath(id, origin);
            if (path == null) return false;

            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(composition.getBytes());
                out.flush();
            } finally {
                out.close();
            }

            // SUCCESS
            AppUtilities.logDebug(getClass().getName(), "  -- WRITE COMPOSITION: Composicion guardada: " + path);

        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "Error escribiendo composicion en disco.", e);
            return false;
        }

        try {
            if (compositionImage != null) {
                String imagePath = path.substring(0, path.lastIndexOf(".")) + ".img";
                FileOutputStream out = new FileOutputStream(imagePath);
                compositionImage.compress(Bitmap.CompressFormat.JPEG, 50, out);
                out.flush();
                out.close();


                // SUCCESS
                AppUtilities.logDebug(getClass().getName(), "  -- WRITE COMPOSITION: Imagen comopsicion guardada: " + imagePath);
            }
        } catch (Exception e) {
            AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "Error guardando imagen de la composicion.", e);
        }

        // For origin 1, the page counts are copied into the database. Rows of table 8 whose path
        // equals the id as passed, not the resolved path, get cover, insides and backcover. Table
        // 6's row with the id found in table 8 gets their sum in numFicheros. Example: 1, 20 and 1
        // pages give 22.
        if (origin == 1) {
            try {
                JSONObject data = new JSONObject(composition);
                int tapas[] = new int[3];
                // COVER
                tapas[0] = (data.has("COVER_PAGES")) ? data.getInt("COVER_PAGES") : 0;
                // INSIDE
                tapas[1] = (data.has("INSIDE_PAGES")) ? data.getInt("INSIDE_PAGES") : 0;
                // BACKCOVER
                tapas[2] = (data.has("BACKCOVER_PAGES")) ? data.getInt("BACKCOVER_PAGES") : 0;

                // GUARDAMOS LAS PAGINAS EN EL ALBUM
                ContentValues keyPairNewValues = new ContentValues();
                keyPairNewValues.put("cover", tapas[0]);
                keyPairNewValues.put("insides", tapas[1]);
                keyPairNewValues.put("backcover", tapas[2]);
                int update1 = DatabaseManager.getInstance().getTable((short) 8).update(keyPairNewValues, "path=?", new String[]{id});
                AppUtilities.logDebug(getClass().getName(), "  -- WRITE COMPOSITION: paginas album actualizadas a " + tapas[0] + ", " + tapas[1] + ", " + tapas[2] + " [" + id + "](" + update1 + ")");


                // GUARDAMOS LA INFORMACION DE FICHEROS EN EL CARRITO
                String info[][] = DatabaseManager.getInstance().getTable((short) 8).query(new String[]{"id"}, "path=?", new String[]{id}, null);
                // Only the first matching row of table 8 is used to find the table 6 record.
                if (info == null) {
                    AppUtilities.logError(getClass().getName(), "Error obteniendo ID registro del carrito para el album: " + id);
                } else {
                    keyPairNewValues.clear();
                    keyPairNewValues.put("numFicheros", (tapas[0] + tapas[1] + tapas[2]));
                    int update2 = DatabaseManager.getInstance().getTable((short) 6).update(keyPairNewValues, "id=?", new String[]{info[0][0]});
                    AppUtilities.logDebug(getClass().getName(), "  -- WRITE COMPOSITION: actuatlizado total ficheros " + (tapas[0] + tapas[1] + tapas[2]) + " [" + info[0][0] + "](" + update2 + ")");
                }

            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable(CompositionManager.class.getName(), "Error guardando informacio de la composicion guardada en el carrito.", e);
            }
        }

        return true;
    }


    // PORTION OBJECTS --------------------------------------------------------------------------------------------------
    private class BackgroundPortion extends ImagePortion {
        /**
         * BackgroundPortion reuses ImagePortion's region cropping for image backgrounds. With a
         * null imagePath it fills each requested tile with backgroundColor instead.
         * backgroundColor is set only by loadColorBackground, so the color branch of getPortion
         * depends on load having taken that path.
         */
        private Integer backgroundColor;

        // IMAGE PATH
        private boolean calculateBackgroundOffsets(int w, int h, JSONObject objectAux) {
            // Fits the background image to cover the page. Both axes use the larger of
            // w/imageWidth and h/imageHeight, so the image fills the page and any overflow is
            // cropped. Example: a 500 × 1000 image on a 1000 × 1000 page scales by 2 to 1000 ×
            // 2000. With CENTER, offsetY is 1000/2 = 500 scaled pixels, which is 250 source
            // pixels.
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // Only the dimensions are read here; no pixels are decoded.
                BitmapFactory.decodeFile(imagePath, opts);

                imageWidth = opts.outWidth;
                imageHeight = opts.outHeight;
                // MEDIDAS FINALES TRAS EL ESCALADO
                int scaledWidth = imageWidth;
                int scaledHeight = imageHeight;

                if (imageWidth != w || imageHeight != h) {
                    // SIEMPRE HAY QUE ESCALAR
                    scaleX = (float) w / imageWidth;
                    scaleY = (float) h / imageHeight;
                    scaleX = scaleX > scaleY ? scaleX : scaleY;
                    scaleY = scaleX;
                    // CALCULAMOS EL TAMANIO SEGUN EL ESCALADO
                    scaledWidth = Math.round(imageWidth * scaleX);
                    scaledHeight = Math.round(imageHeight * scaleY);
                } else {
                    // NO HAY NECESIDAD DE ESCALAR
                    scaleX = 1;
                    scaleY = 1;
                }

                // Si la imagen escalada no cabe, hay que desplazarla segun la alineacion
                if (scaledWidth > w || scaledHeight > h) {
                    String alignv = (objectAux != null && objectAux.has("align_v")) ? objectAux.getString("align_v") : "CENTER"; // top, center, bottom
                    String alignh = (objectAux != null && objectAux.has("align_h")) ? objectAux.getString("align_h") : "CENTER"; // left, center, right

                    // The comparison is case-sensitive. TOP and LEFT leave the offset at 0, CENTER
                    // takes half the overflow, and any other value takes all of it.
                    if (!alignv.equals("TOP")) offsetY = scaledHeight - h;
                    if (alignv.equals("CENTER")) offsetY = offsetY / 2;
                    if (!alignh.equals("LEFT")) offsetX = scaledWidth - w;
                    if (alignh.equals("CENTER")) offsetX = offsetX / 2;
                    // POR SI ES UNA IMAGEN ESCALADA
                    if (scaleX != 1 || scaleY != 1) {
                        // Offsets are converted back to source pixels because getPortion divides
                        // the requested coordinates by the scale before it adds the offset.
                        offsetX = (int) (offsetX / scaleX);
                        offsetY = (int) (offsetY / scaleY);
                    }
                } else {
                    offsetX = 0;
                    offsetY = 0;
                }

                return true;
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable(BackgroundPortion.class.getName(), "Error calculando coordenadas porciones.", e);
                // REPORT
                String value = objectAux != null ? objectAux.toString() : "NOT_ALIGN";
                ReportManager.getInstance().reportError("CM_BG_InitialValues", 'W', BackgroundPortion.class.getName() + ".calculateInitialValues", "w:" + w + ", h:" + h + ", align: " + value, e);
                return false;
            }
        }

        // Color
        private boolean loadColorBackground(JSONObject backgroundObj) {
            try {
                // Color.argb takes alpha first, so the JSON fields are passed in that order.
                backgroundColor = Color.argb(backgroundObj.getInt("ALPHA_I"), backgroundObj.getInt("RED_I"), backgroundObj.getInt("GREEN_I"), backgroundObj.getInt("BLUE_I"));
                AppUtilities.logDebug(getClass().getName(), "  Background: " + backgroundObj.getInt("ALPHA_I") + ", " + backgroundObj.getInt("RED_I") + ", " + backgroundObj.getInt("GREEN_I") + ", " + backgroundObj.getInt("BLUE_I") + " (" + backgroundColor + ")");

                return true;
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable(BackgroundPortion.class.getName(), "Error creando imagen plana para background.", e);
                // REPORT
                String value = backgroundObj != null ? backgroundObj.toString() : "NO_BACKGROUND";
                ReportManager.getInstance().reportError("CM_BG_GetColor", 'W', BackgroundPortion.class.getName() + ".load", "background: " + value, e);
                return false;
            }
        }

        // MIXED LOAD
        public BackgroundPortion() {
            // A null imagePath selects color mode until load finds an image file.
            super();
            imagePath = null;
        }


        // PORTION -----------------------------
        @Override
        public Bitmap getPortion(Context context, int left, int top, int right, int bottom) throws IOException {


            // The caller passes page coordinates of the tile, so a color tile gets exactly the
            // tile's size.
            if (imagePath == null) {
                Bitmap bmp = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.drawColor(backgroundColor);

                return bmp;
            } else {
                return super.getPortion(context, left, top, right, bottom);
            }
        }

        // LOAD -----------------------
        public boolean load(Context context, JSONObject backgroundObj, int w, int h) {
            try {
                // A page without BACKGROUNDS is rendered on opaque white.
                if (backgroundObj == null) { // Entonces se coge por defecto color blanco
                    backgroundObj = new JSONObject();
                    backgroundObj.put("RED_I", 255);
                    backgroundObj.put("GREEN_I", 255);
                    backgroundObj.put("BLUE_I", 255);
                    backgroundObj.put("ALPHA_I", 255);
                    backgroundObj.put("filename", "[COLOR]");
                }

                // 1. COMPROBAR SI TIENE IMG DE FONDO
                if (!backgroundObj.has("filename") || backgroundObj.getString("filename").equals("[COLOR]")) {
                    // 2. SI NO TIENE IMG SIMPLE BACKGROUND COLOR
                    if (!loadColorBackground(backgroundObj))
                        return false;
                } else {
                    // SI TIENE IMG
                    imagePath = new AppUtilities().getThemeImagePath(context, "background", "xdroid_" + backgroundObj.getString("filename") + "_prnt." + backgroundObj.getString("extensio_composer"));
                    // The file name is "xdroid_" + filename + "_prnt." + extensio_composer, looked
                    // up among the theme background images. A missing file fails the whole render.
                    AppUtilities.logDebug(getClass().getName(), "  Background: " + imagePath);
                    if (!new File(imagePath).exists()) {
                        AppUtilities.logError(getClass().getName(), "Error cargando background, no existe path: " + imagePath);
                        return false;
                    }

                    // Without an ALIGN object the image is centered on both axes.
                    JSONObject objectAux = backgroundObj.has("ALIGN") ? backgroundObj.getJSONObject("ALIGN") : new JSONObject();

                    if (!backgroundObj.has("ALIGN")) { // Ponemos valores por defecto
                        objectAux.put("align_v", "CENTER");
                        objectAux.put("align_h", "CENTER");
                    }
                    if (!calculateBackgroundOffsets(w, h, objectAux))
                        return false;

                }

                return true;
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable(BackgroundPortion.class.getName(), "Error cargando informacion background.", e);
                // REPORT
                String value = backgroundObj != null ? backgroundObj.toString() : "NO_BACKGROUND";
                ReportManager.getInstance().reportError("CM_BG_Load", 'W', BackgroundPortion.class.getName() + ".load", "w:" + w + ", h:" + h + ", " + value, e);
            }

            return false;
        }
    }

    /**
     * ImagePortion maps an object's box on the page to a region of its source photo. load resolves
     * the path, rotation and crop, and sets the scale. getPortion is then called once per tile the
     * object overlaps. Coordinates given to getPortion are object-local and already scaled, and
     * the instance converts them back to source pixels.
     */
    private class ImagePortion {
        /**
         * Image offset, size and rotation.
         */
        protected int offsetX, offsetY, imageWidth, imageHeight, rotation;
        /**
         * Portion dimensions.
         */
        protected int portionWidth, portionHeight;
        /**
         * Scale factor
         */
        protected float scaleX, scaleY;
        /**
         * The location from which the image should be loaded (stored as path to resource).
         */
        protected String imagePath;
        /**
         * Indicator of scaling.
         */
        protected boolean scaleToFit = true;
        /**
         * Base URLs of the Google photos already requested.
         */
        private HashMap<String, String> mapPhotosGoogles = new HashMap<String, String>();

        /**
         * Loads image specific parameters.
         *
         * @return Indicator of success of loading.
         */
        private boolean calculateImageMetrics(JSONObject data) {

            // Reads the source size, which for Google photos comes from the Photo's reported size,
            // then takes the crop from IMAGE X, Y, WIDTH and HEIGHT. The crop is measured in the
            // rotated orientation. A width or height of 0 extends the crop to the image edge, and
            // larger values are clamped to it.
            try {
                //IMAGE FULL SIZE
                if (imagePath.startsWith("GoogleFotos-")) {
                    Photo googlePhoto = new Photo(0, imagePath.substring(12), 0, 0, 0);
                    imageWidth = googlePhoto.getWidth();
                    imageHeight = googlePhoto.getHeight();
                    if (mapPhotosGoogles.get(imagePath) == null)
                        mapPhotosGoogles.put(imagePath, googlePhoto.getBaseUrl());

                } else {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, opts);
                    imageWidth = opts.outWidth;
                    imageHeight = opts.outHeight;
                }

                portionWidth = data.getJSONObject("IMAGE").getInt("WIDTH");
                portionHeight = data.getJSONObject("IMAGE").getInt("HEIGHT");
                offsetX = data.getJSONObject("IMAGE").getInt("X");
                offsetY = data.getJSONObject("IMAGE").getInt("Y");

                // ROTATION
                int w = rotation == 0 || rotation == 180 ? imageWidth : imageHeight;
                int h = rotation == 0 || rotation == 180 ? imageHeight : imageWidth;

                portionWidth = portionWidth == 0 ? w - offsetX : portionWidth;
                portionHeight = portionHeight == 0 ? h - offsetY : portionHeight;

                portionWidth = portionWidth + offsetX > w ? w - offsetX : portionWidth; // Ajustamos a las medidas de la imagen
                portionHeight = portionHeight + offsetY > h ? h - offsetY : portionHeight;

                // The scale maps the crop onto the object's WIDTH and HEIGHT. Example: a 4000 ×
                // 3000 crop in an 800 × 800 box gives 0.2 and about 0.267.
                if (portionWidth == data.getInt("WIDTH") && portionHeight == data.getInt("HEIGHT")) {
                    scaleX = scaleY = 1.0f;
                } else { //Aqui si que escala
                    scaleX = (float) data.getInt("WIDTH") / portionWidth;
                    scaleY = (float) data.getInt("HEIGHT") / portionHeight;
                }

                // Sin ajuste, cada eje conserva su propia escala
                if (!scaleToFit) {
                    // Masks return here with two independent scales, so they are stretched to the
                    // exact box.
                    return true;
                }

                // Taking the larger scale on both axes makes the photo cover its box. In the
                // example above it is about 0.267, giving roughly 1067 × 800. Tiles only ask for
                // object coordinates up to 800, so the excess on the right is cut off.
                scaleX = scaleX > scaleY ? scaleX : scaleY;
                scaleY = scaleX;

                return true;
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable(getClass().getName(), "Error calculando coordenadas porciones.", e);
                // REPORT
                ReportManager.getInstance().reportError("CM_IP_InitialValues", 'W', getClass().getName() + ".calculateInitialValues", "imagen: " + data.toString(), e);
            }

            return false;
        }


        // GET PORTION
        public Bitmap getPortion(Context context, int left, int top, int right, int bottom) throws IOException {

            // DIMENSIONES DE LA PORCION PEDIDA
            float pwidth = right - left;
            // Steps: convert the request to source pixels, add the crop offset, map the region
            // through the rotation, widen it until it covers the request, clamp it to the image,
            // decode it, then scale and rotate the result.
            float pheight = bottom - top;

            // REGION
            int brectLeft, brectRight, brectTop, brectBottom;

            // 1. CALCULAMOS LAS VARIABLES PREVIAS COMUNES -------------------------------------------------------
            if (scaleX != 1 || scaleY != 1) {
                // The original edges are kept so the rounding below can be checked against them.
                float origLeft = left;
                float origTop = top;
                float origRight = right;
                float origBottom = bottom;

                // APLICAMOS FACTOR DE ESCALA
                left = Math.round(origLeft / scaleX);
                top = Math.round(origTop / scaleY);
                right = Math.round(origRight / scaleX);
                bottom = Math.round(origBottom / scaleY);

                // NOS ASEGURAMOS DE COGER UN PIXEL MAS PARA EVITAR LINEAS BLANCAS EN LAS PIEZAS QUE LINDAN
                left = scaleX * left > origLeft ? (left - 1) : left;
                // If rounding moves an edge inside the requested area, one more source pixel is
                // taken so neighbouring tiles do not show a white seam. Example at scale 3: left
                // 101 rounds to 34, and 3 × 34 = 102 > 101, so left becomes 33.
                top = scaleY * top > origTop ? (top - 1) : top;
                right = scaleX * right < origRight ? (right + 1) : right;
                bottom = scaleY * bottom < origBottom ? (bottom + 1) : bottom;
            }

            // APLICAMOS EL OFFSET - REGION
            brectLeft = left + offsetX;
            // The crop offset is in source pixels, so it is added after the scale has been
            // removed.
            brectRight = right + offsetX;
            brectTop = top + offsetY;
            brectBottom = bottom + offsetY;
            int regionLeft = brectLeft;
            int regionRight = brectRight;
            int regionTop = brectTop;
            int regionBottom = brectBottom;
            float swap;

            // 2. ROTACION CALCULO REGION ------------------------------------
            switch (rotation) {
                case 0:
                    break;

                // A quarter turn maps the upright region back into source pixels using
                // imageHeight, and the requested size is swapped to the source orientation.
                case 90:
                    brectLeft = regionTop;
                    brectTop = imageHeight - regionRight;
                    brectRight = regionBottom;
                    brectBottom = imageHeight - regionLeft;
                    swap = pheight;
                    pheight = pwidth;
                    pwidth = swap;
                    break;

                // A half turn mirrors the region on both axes of the source.
                case 180:
                    brectLeft = imageWidth - regionRight;
                    brectTop = imageHeight - regionBottom;
                    brectRight = imageWidth - regionLeft;
                    brectBottom = imageHeight - regionTop;
                    break;

                case 270:
                    brectLeft = imageWidth - regionBottom;
                    brectTop = regionLeft;
                    brectRight = imageWidth - regionTop;
                    brectBottom = regionRight;
                    swap = pheight;
                    pheight = pwidth;
                    pwidth = swap;
                    break;

                // Any other angle gives a zero-size region, so that photo is not drawn.
                default:
                    brectLeft = 0;
                    brectTop = 0;
                    brectRight = 0;
                    brectBottom = 0;
                    break;
            }

            // COMPROBAMOS LOS BOUNDS
            while ((brectRight - brectLeft) * scaleX < pwidth) brectRight++;
            while ((brectBottom - brectTop) * scaleY < pheight) brectBottom++;

            // NO NOS PASAMOS DE LAS DIMENSIONES DE LA IMAGEN ORIGINAL
            brectRight = brectRight <= imageWidth ? brectRight : imageWidth;
            // The region was widened until it covers pwidth × pheight at this scale, so it can now
            // run past the image and is clamped here.
            brectBottom = brectBottom <= imageHeight ? brectBottom : imageHeight;

            // CARGAMOS LA PORCION -------------------------------------------
            AppUtilities.logDebug(getClass().getName(), "getPortion: " + imagePath + " (r:" + rotation + ")");
            AppUtilities.logDebug(getClass().getName(), "getPortion: " + brectLeft + "," + brectTop + " " + brectRight + "," + brectBottom + " (" + (brectRight - brectLeft) + "x" + (brectBottom - brectTop) + ")");
            Bitmap portion = loadImagePortion(context, imagePath, brectLeft, brectTop, brectRight, brectBottom, mapPhotosGoogles);

            // A photo that cannot be read leaves its area in this tile uncovered, and the tile is
            // still saved.
            if (portion == null) return null;

            Matrix auxMat;

            // APLICAMOS ESCALADO Y ROTACION
            if (scaleX != 1 || scaleY != 1) {
                // Scaling is applied before rotation, and the source's own scale values still
                // apply because pwidth and pheight were swapped for quarter turns.
                auxMat = new Matrix();
                auxMat.setScale(scaleX, scaleY);
                portion = Bitmap.createBitmap(portion, 0, 0, portion.getWidth(), portion.getHeight(), auxMat, true);
            }
            if (rotation != 0) {
                auxMat = new Matrix();
                auxMat.setRotate(rotation);
                portion = Bitmap.createBitmap(portion, 0, 0, portion.getWidth(), portion.getHeight(), auxMat, true);
            }

            AppUtilities.logDebug(getClass().getName(), "getPortion obtained: " + pwidth + "x" + pheight + " (" + portion.getWidth() + "x" + portion.getHeight() + ")");
            return portion;
        }

        // LOAD IMAGE FROM JSON
        public boolean load(JSONObject data, Context ctx) {
            // An empty FILENAME succeeds without any metrics being computed.
            // makePageComposerRotated never calls load for those entries.
            try {
                // GET PATH AND ROTATE
                imagePath = data.getJSONObject("IMAGE").getString("FILENAME");
                if (imagePath.length() == 0) {
                    return true;
                }

                // Las fotos de Google se dan por existentes; se comprueban fuera de aqui
                if (!imagePath.startsWith("GoogleFotos-")) {

                    // Checkeamos la existencia del fichero seleccionado --------------------------

                    if (!new File(imagePath).exists()) {

                        // Ruta como imagen de sistema: LAYOUTS_IMAGES/NOMBRE_prnt.png
                        String strPath = "LAYOUTS_IMAGES" + File.separator + imagePath;
                        // A name that is not an existing file is treated as a system layout image.
                        // For example, "frame.png" becomes LAYOUTS_IMAGES/frame_prnt.png under the
                        // non-asset system folder.
                        strPath = (strPath.endsWith(".png") ? strPath.substring(0, strPath.lastIndexOf(".")) : strPath) + "_prnt.png";


                        // The fallback lookups need a Context, so without one the image is
                        // reported as missing.
                        if (ctx == null) {
                            AppUtilities.logError(getClass().getName(), "No existe fichero de imagen seleccionado (1): " + imagePath);
                            ReportManager.getInstance().sendReport("CM_IP_Load_NoContext", 'E', getClass().getName() + ".load", "imagen: " + data.toString());
                            return false;
                        }

                        String fullPath = new AppConfiguration().getNonAssetDirectory(ctx, "system" + File.separator) + strPath;
                        if (!new File(fullPath).exists()) { // .img
                            // The last three characters "png" are replaced, which tries
                            // frame_prnt.img in the same folder.
                            fullPath = fullPath.substring(0, fullPath.length() - 3) + "img";
                            if (!new File(fullPath).exists()) {
                                // As a last resort the theme's layout images are searched for the
                                // name after the LAYOUTS_IMAGES/ part.
                                String themePath = new AppUtilities().fetchThemeImage(ctx, "layout_images", strPath.substring(strPath.indexOf(File.separator) + 1), false);
                                if (themePath == null || !new File(themePath).exists()) {
                                    AppUtilities.logError(getClass().getName(), "No existe fichero de imagen seleccionado (2): " + imagePath);
                                    ReportManager.getInstance().sendReport("CM_IP_Load_NoFile", 'E', getClass().getName() + ".load", "imagen: " + data.toString());
                                    return false;
                                } else {
                                    imagePath = themePath;
                                }
                            } else {
                                imagePath = fullPath;
                            }
                        } else { // .png
                            imagePath = fullPath;
                        }
                    }
                }

                // ROTACIÓN ------------------------------------------------
                rotation = data.getJSONObject("IMAGE").has("ROTATIONS") ? data.getJSONObject("IMAGE").getInt("ROTATIONS") : 0;
                // The total rotation is the image's ROTATIONS plus the object's ROTATIONS.
                rotation += data.has("ROTATIONS") ? data.getInt("ROTATIONS") : 0;
                // Only one correction is applied each way. For example, 270 + 180 = 450 becomes 90
                // and −90 becomes 270, while a sum of 720 or more, or below −360, stays out of
                // range and reaches getPortion's default case.
                rotation = rotation < 0 ? rotation + 360 : rotation;
                rotation = rotation >= 360 ? rotation - 360 : rotation;

                // OFFSETS - CALCULATE -------------------------------------
                return calculateImageMetrics(data);
            } catch (Exception e) {
                AppUtilities.logErrorWithThrowable(getClass().getName(), "Error cargando informacion imagen page.", e);
                // REPORT
                ReportManager.getInstance().reportError("CM_IP_Load", 'W', getClass().getName() + ".load", "imagen: " + data.toString(), e);
            }

            return false;
        }

        /**
         * Must be called before load, since calculateImageMetrics reads scaleToFit while setting
         * the scales.
         */
        public void setScaleToFit(boolean isScaleToFit) {
            scaleToFit = isScaleToFit;
        }
    }

    /**
     * The render's caller supplies the Context used for decoding and theme lookups. reserveSteps
     * is called once with the total before any advanceProgress calls.
     */
    public interface PageComposerHost {
        public Context getContext();

        public void reserveSteps(int count);

        public void advanceProgress();
    }
}
