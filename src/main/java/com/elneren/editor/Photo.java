/*
 * Models one photo to be printed, taken either from a device file (source 2) or a Google Photos
 * item (source 1), together with its pixel size, a chosen print format and a price for the number
 * of copies. Each constructor first resets the fields, then resolves the image: device photos use
 * a MediaStore lookup (setPath) and a bounds-only decode (loadSizes), while Google photos read
 * cached attributes or fetch the media item. Every constructor ends with loadFormat, which reads
 * the format row and price rows from the database and then calls loadPrices. Google attributes are
 * shared through the GooglePhotosAuth cache, keyed by Google id and holding [baseUrl, width,
 * height]; the constructors, applyGoogleMedia and setBaseUrl all read or write it.
 */
package com.elneren.editor;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;

import com.elneren.database.DatabaseManager;
import com.elneren.cart2.FormatsPriceTable;
import com.elneren.cart2.FormatsTable;
import com.elneren.utilidades.AppConfiguration;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.Currency;
import com.elneren.utilidades.GooglePhotosAuth;
import com.google.api.gax.rpc.ApiException;
import com.google.photos.types.proto.MediaItem;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;

public class Photo {

    // 1 = Google Photos, 2 = device
    public int source;
    private boolean offerActive;
    /**
     * Read once when the object is created; when it is true, loadPrices leaves the totals at 0 and
     * the price texts empty.
     */
    private boolean priceHidden = (Integer) AppConfiguration.getConfigItem("PRICE_HIDDEN", 0) > 0;
    /**
     * Minimum format dimensions as {Width, Height} from the format row, or {0, 0} until a row is
     * found; isTooSmall does not depend on their order.
     */
    private int[] sizeLimits;
    private int formatId;
    private int mediaStoreId;
    private int orientation;
    private int width, height, copies;
    private double total, offerTotal;
    private Spanned priceText, offerPriceText;
    /**
     * Price rows as strings [NumCopias, Precio, PrecioOferta, ExpiraOferta], sorted by NumCopias
     * from highest to lowest.
     */
    private String[][] priceTable;
    private String googleId, labFolder, localPath, name, offerExpiry, googleBaseUrl;

    public Photo(int formatId, int mediaStoreId, String path, int copies){ this(formatId, mediaStoreId, path, copies, null); }

    public Photo(int formatId, int mediaStoreId, String path){ this(formatId, mediaStoreId, path, 1, null); }

    /**
     * The delegated constructor runs first, so the cache lookup, a possible size fetch and the
     * pricing all happen before this url is stored; the cache entry is then rewritten with this
     * url and the resolved width and height.
     */
    public Photo(int formatId, String googleId, int width, int height, String url){
        this(formatId, googleId, width, height, 1);
        this.googleBaseUrl = url;
        GooglePhotosAuth.putPhotoAttribs(googleId, new String[]{url, String.valueOf(this.width),String.valueOf(this.height)});
    }

    /**
     * When mediaStoreId is non-zero, the path is used as given and orientation stays 0, so the
     * sizes are not swapped. Otherwise setPath looks up the id and orientation through the
     * resolver. The copy count is assigned before loadFormat because loadFormat prices the current
     * copies.
     */
    public Photo(int formatId, int mediaStoreId, String path, int copies, ContentResolver cr){
        this.formatId = 0;
        this.mediaStoreId = 0;
        this.orientation = 0;
        this.localPath = "";
        this.copies = 1;
        this.total = 0;
        this.offerTotal = 0;
        this.labFolder = "";
        this.name = "";
        this.sizeLimits = new int[] {0, 0};
        AppUtilities.logDebug(Photo.class.getName(), "Alta de Photo DEVICE, Cr: " + (cr == null ? "null" : cr.toString()) + " - path: " + path + " - idLib: " + this.mediaStoreId);
        this.source = 2;
        this.mediaStoreId = mediaStoreId;
        if(mediaStoreId != 0){
            this.localPath = path;
            this.loadSizes();
        } else{
            this.setPath(path, cr);
        }
        this.copies = copies;
        this.loadFormat(formatId);
    }

    public Photo(int formatId, String googleId, int width, int height){ this(formatId, googleId, width, height, 1); }

    /**
     * Cached attributes can overwrite the width and height passed in, and loadSizes fetches from
     * the client only if either one is still zero or negative afterwards.
     */
    public Photo(int formatId, String googleId, int width, int height, int copies){
        this.formatId = 0;
        this.mediaStoreId = 0;
        this.orientation = 0;
        this.localPath = "";
        this.copies = 1;
        this.total = 0;
        this.offerTotal = 0;
        this.labFolder = "";
        this.name = "";
        this.sizeLimits = new int[] {0, 0};
        AppUtilities.logDebug(Photo.class.getName(), "Alta de Photo GOOGLE");
        this.mediaStoreId = 0;
        this.localPath = "";
        this.googleBaseUrl = "";
        AppUtilities.logDebug(Photo.class.getName(), "con idGooglePhotos: " + googleId );
        this.googleId = googleId;
        this.width = width;
        this.height = height;
        this.source = 1;
        this.copies = copies;
        this.loadGoogleAttribs();
        this.loadSizes();
        this.loadFormat( formatId );
    }

    public Photo(int formatId, String path, int copies, ContentResolver cr){ this(formatId, 0, path, copies, cr); }

    /**
     * Width and height are replaced only when the cache holds a value for them; the base url is
     * always taken from the cache entry when one exists.
     */
    private void loadGoogleAttribs(){
        if(GooglePhotosAuth.getPhotoAttribs(this.googleId) != null){
            String[] attribs = GooglePhotosAuth.getPhotoAttribs(this.googleId);
            AppUtilities.logDebug(Photo.class.getName(), "Parece que tenemos los attribs de la foto con estos datos " + this.localPath);
            AppUtilities.logDebug(Photo.class.getName(), "baseURL " + attribs[0]);
            AppUtilities.logDebug(Photo.class.getName(), "width " + attribs[1]);
            AppUtilities.logDebug(Photo.class.getName(), "height " + attribs[2]);
            this.googleBaseUrl = attribs[0];
            if(attribs[1] != null && attribs[1] != ""){
                this.width = Integer.parseInt(attribs[1]);
            }
            if(attribs[2] != null && attribs[2] != ""){
                this.height = Integer.parseInt(attribs[2]);
            }
        }
        AppUtilities.logDebug(Photo.class.getName(), "width " + this.width);
        AppUtilities.logDebug(Photo.class.getName(), "height " + this.height);
    }

    /**
     * For a device file only the header is decoded (inJustDecodeBounds), so no pixels are loaded.
     * Orientation 90 or 270 swaps the axes to give the displayed size; for example, a 4000x3000
     * file with orientation 90 gives width 3000 and height 4000. A missing file leaves the sizes
     * unchanged. A Google photo is fetched only when its size is unknown. After an ApiException
     * the token is refreshed and the fetch is tried again; after any other exception the token is
     * refreshed with no retry.
     */
    private void loadSizes(){
        if(this.source == 2){
            if((new File(this.localPath)).exists()){
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(this.localPath, options);
                if (this.orientation == 90 || this.orientation == 270) {
                    this.height = options.outWidth;
                    this.width = options.outHeight;
                } else {
                    this.width = options.outWidth;
                    this.height = options.outHeight;
                }
            } else{
                AppUtilities.logDebug(Photo.class.getName(), "NO EXISTE la imagen: " + this.localPath);
            }
        } else{
            if(this.width <= 0 || this.height <= 0 ){
                try {
                    AppUtilities.logDebug(this.getClass().getName(), "Pasamos por el loadSizes con una foto de Google: " + this.localPath);
                    if(this.getGoogleId() != null){
                        applyGoogleMedia(GooglePhotosAuth.photosClient.getMediaItem(this.getGoogleId()));
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                    GooglePhotosAuth.refreshAccessToken();
                    loadSizes();
                } catch (Exception e){
                    e.printStackTrace();
                    GooglePhotosAuth.refreshAccessToken();
                }
            }
        }
    }

    /**
     * Sizes change only when the item has metadata, while the base url is always replaced. The
     * cache is keyed by the item's own id.
     */
    private void applyGoogleMedia(MediaItem mediaItem){
        if (mediaItem.hasMediaMetadata()) {
            this.width = (int) mediaItem.getMediaMetadata().getWidth();
            this.height = (int) mediaItem.getMediaMetadata().getHeight();
        }
        this.googleBaseUrl = mediaItem.getBaseUrl();
        String[] attribs = new String[]{this.googleBaseUrl, String.valueOf(this.width), String.valueOf(this.height)};
        GooglePhotosAuth.putPhotoAttribs(mediaItem.getId(), attribs);
    }

    /**
     * On any failure this returns null rather than a partial object. PATH comes from getPath, so a
     * Google photo is written as "GoogleFotos-" followed by its id.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try{
            json.put("ID", this.getMediaStoreId());
            json.put("PATH", this.getPath());
            json.put("ORIENT", this.getOrientation());
            json.put("FORMATO", this.formatId);
            json.put("COPIES", this.copies);
            json.put("ID_GOOGLE_PHOTOS", this.getGoogleId());
            json.put("SOURCE", this.getSource());
            json.put("WIDTH", this.getWidth());
            json.put("HEIGHT", this.getHeight());
        } catch (Exception e){
            AppUtilities.logErrorWithThrowable(Photo.class.getName(), "Error conviritendo a json: " + this, e);
            json = null;
        }
        return json;
    }

    /**
     * The url is fetched when it is null or empty. Returns null when there is no googleId or no
     * credentials. After the ApiException the token is refreshed and the call repeats.
     */
    public String getBaseUrl(){
        // A successful fetch also updates the width, the height and the shared cache through
        // applyGoogleMedia.
        if(googleBaseUrl == null || googleBaseUrl.isEmpty()){
            if(this.googleId == null || GooglePhotosAuth.photosClient == null){
                AppUtilities.logDebug("GooglePhotoLib.photosLibraryClient es null o el identificador google de la foto es null", this.googleId);
                return null;
            }
            try {
                this.applyGoogleMedia(GooglePhotosAuth.photosClient.getMediaItem(this.googleId));
            } catch (ApiException e) {
                e.printStackTrace();
                GooglePhotosAuth.refreshAccessToken();
                return this.getBaseUrl();
            }
        }
        return googleBaseUrl;
    }

    public int getCopies() {
        return copies;
    }

    public String getOfferExpiry() {
        return offerExpiry;
    }

    public int getFormatId() {
        return formatId;
    }

    public String getName() {
        return name;
    }

    public Spanned getOfferPriceText() {
        return offerPriceText;
    }

    public Spanned getPriceText() {
        return priceText;
    }

    public int getHeight() {
        return height;
    }

    public String getGoogleId() {
        return googleId;
    }

    public int getMediaStoreId() {
        return mediaStoreId;
    }

    public String getLabFolder(){ return labFolder; }

    public double getOfferTotal(){
        return offerTotal;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getPath() {
        // Google photos have no local file, so a prefixed id stands in as their path.
        return (this.source == 2 ? this.localPath : "GoogleFotos-" + this.googleId);
    }

    public double getTotal(){
        return total;
    }

    public int getSource() {
        return source;
    }

    public int getWidth() {
        return width;
    }

    public boolean isOfferActive() {
        return offerActive;
    }

    /**
     * Turns the photo to landscape by swapping w and h when w is the smaller one; the swap uses
     * sums instead of a temporary variable. The long side is then compared with the larger limit
     * and the short side with the smaller. For example, a 1200x1800 photo with limits {1800, 1200}
     * becomes w=1800, h=1200 and is not too small; at 1000x1800 the short side fails. With limits
     * {0, 0}, non-negative sizes never count as too small.
     */
    public boolean isTooSmall() {
        int w = this.width;
        int h = this.height;
        if(w < h){
            w = w + h;
            h = w - h;
            w = w - h;
        }
        return (w  < (this.sizeLimits[0] > this.sizeLimits[1] ? this.sizeLimits[0] : this.sizeLimits[1]) || h < (this.sizeLimits[0] > this.sizeLimits[1] ? this.sizeLimits[1] : this.sizeLimits[0]));
    }

    public void setBaseUrl(String googleBaseUrl) {
        this.googleBaseUrl = googleBaseUrl;
        // The cache entry takes the current width and height along with the new url, so other
        // readers of this id see consistent attributes.
        String[] attribs = new String[]{this.googleBaseUrl, String.valueOf(this.width),String.valueOf(this.height)};
        GooglePhotosAuth.putPhotoAttribs(this.googleId, attribs);
    }

    /**
     * Totals and texts are reset before pricing, so a price left over from an earlier count never
     * remains. Rows are sorted by descending copy threshold, and the loop continues only while
     * priceText is empty, so it stops at the first row whose threshold is at or below copies. For
     * example, with rows 10→0.20, 5→0.25 and 1→0.30 and 7 copies, the row for 10 is skipped and
     * the row for 5 gives a total of 0.25×7=1.75. If no row matches, the total stays 0.
     */
    public void loadPrices(int copies){
        this.copies = copies;
        this.offerActive = false;
        this.total = 0;
        this.offerTotal = 0;
        this.priceText = (Build.VERSION.SDK_INT >= 24 ? Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(""));
        this.offerPriceText = (Build.VERSION.SDK_INT >= 24 ? Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(""));
        this.offerExpiry = "";
        if(!this.priceHidden && this.priceTable != null){
            for(int i = 0; i < this.priceTable.length && this.priceText.length() == 0; i++){
                if(Integer.parseInt(this.priceTable[i][0]) <= this.copies){
                    String precio = this.priceTable[i][1];
                    String oferta = this.priceTable[i][2];
                    String expira = this.priceTable[i][3];
                    this.total = Float.parseFloat(precio) * this.copies;
                    this.priceText = Currency.formatPrice(this.total);
                    // An offer applies only when its price is positive. Its expiry is compared as
                    // a number in the form year, two-digit month, two-digit day (month 3, day 7
                    // gives a value ending in 0307). An empty expiry never lapses, and an expiry
                    // equal to today still counts as active.
                    if(oferta.length() > 0 && Float.valueOf(oferta) > 0){
                        int year = Calendar.getInstance().get(Calendar.YEAR);
                        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                        String hoy = String.valueOf(year) + "" + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day ;
                        if(expira.length() == 0 || Long.valueOf(expira) >= Long.valueOf(hoy)){
                            this.offerActive = true;
                            this.offerTotal = Float.parseFloat(oferta) * this.copies;
                            this.offerPriceText = Currency.formatPrice(this.offerTotal);
                            this.offerExpiry = expira;
                        }
                    }
                }
            }
        }
    }

    /**
     * The format must have Producto=1 in table 1, and its price rows come from table 3 ordered by
     * NumCopias descending. Any failure is only logged: the name, lab folder and offer state keep
     * their reset values, and the price fields keep whatever they held before. If no format row is
     * found, sizeLimits keep their earlier values.
     */
    public void loadFormat(int formatId){
        this.formatId = formatId;
        this.labFolder = "";
        this.name = "";
        this.priceText = (Build.VERSION.SDK_INT >= 24 ? Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(""));
        this.offerPriceText = (Build.VERSION.SDK_INT >= 24 ? Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(""));
        this.offerActive = false;
        this.offerExpiry = "";
        try{
            FormatsTable ft = (FormatsTable) DatabaseManager.getInstance().getTable((short) 1);
            FormatsPriceTable fpt = (FormatsPriceTable) DatabaseManager.getInstance().getTable((short) 3);
            String[][] formato = ft.query(new String[]{"Nombre", "LabFolder", "Width", "Height"}, "id=? AND Producto=?", new String[]{String.valueOf(this.formatId), String.valueOf(1)}, null);
            if(formato != null && formato.length > 0) {
                this.name = formato[0][0];
                this.labFolder = formato[0][1];
                this.sizeLimits[0] = Integer.parseInt(formato[0][2]);
                this.sizeLimits[1] = Integer.parseInt(formato[0][3]);
            }
            this.priceTable = fpt.query(new String[]{"NumCopias", "Precio", "PrecioOferta", "ExpiraOferta"}, "Formato=? AND Producto=?", new String[]{String.valueOf(this.formatId), String.valueOf(1)}, "NumCopias DESC");
            this.loadPrices(this.copies);
        } catch(Exception e){
            AppUtilities.logErrorWithThrowable(Photo.class.getName(), "Error cargando formato: " + formatId, e);
        }
    }

    /**
     * Returns true only when MediaStore has a row whose DATA column equals the path. In that case
     * the first row's id and orientation are stored and the sizes are then decoded with that
     * orientation. With a null resolver or no match, the method returns early, mediaStoreId stays
     * 0 and the sizes are not loaded.
     */
    public boolean setPath(String path, ContentResolver cr){
        this.mediaStoreId = 0;
        this.localPath = path;
        boolean ret = false;
        if(cr == null){
            AppUtilities.logDebug(Photo.class.getName(), "Entramos en setPath de Photo, con path: " + path + " y cr: null");
            return ret;
        } else {
            AppUtilities.logDebug(Photo.class.getName(), "Entramos en setPath de Photo, con path: " + path + " y cr: " + cr.toString());
        }
        if(cr != null){
            Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION}, MediaStore.MediaColumns.DATA + "=?", new String[]{localPath}, null);
            if ((cur != null) && (cur.getCount() > 0)) {
                ret = true;
                cur.moveToFirst();
                this.mediaStoreId = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                this.orientation = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                AppUtilities.logDebug(Photo.class.getName(), "ID Library encontrado para el path: " + this.localPath + " (r:" + this.orientation +", idLib: " + this.mediaStoreId +")");
                cur.close();
            } else {
                if (cur != null) {
                    cur.close();
                }
                return ret;
            }
        }
        this.loadSizes();
        return ret;
    }

    @Override
    public String toString(){
        // Debug text in the form name <labFolder>[path]{id:orientation}(total).
        return this.name + " <" + this.labFolder + ">[" + this.localPath + "]{" + this.mediaStoreId + ":" + this.orientation + "}(" + this.total + ")";
    }

}
