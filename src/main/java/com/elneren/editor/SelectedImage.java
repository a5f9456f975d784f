/*
 * Represents one item shown in the photo picker, either a local file (sourceType 2) or a Google
 * Photos item (sourceType 1), with a selected flag that the picker toggles. A local item reads its
 * size from the file header. A Google item either stores its url and size in the shared
 * GooglePhotosAuth cache or fills them from that cache. toJson and the JSON constructor use the
 * same keys, so an item can be saved and rebuilt.
 */
package com.elneren.editor;

import android.graphics.BitmapFactory;

import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.GooglePhotosAuth;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

public class SelectedImage {
    // 1 = Google Photos, 2 = local file
    public int sourceType = 2;
    public String url = "";
    private int id, height, width;
    private int orientation;
    private String fileName;
    private String path;
    private String date;
    private String googleId = "";
    private boolean selected;

    /**
     * Only the file header is decoded to get the size; if the file cannot be decoded,
     * BitmapFactory reports -1 for both dimensions.
     */
    public SelectedImage(String path, String date, int orientation, int id){
        this.fileName = new File(path).getName();
        this.path = path;
        this.date = date;
        this.orientation = orientation;
        this.id = id;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.path, options);
            this.width = options.outWidth;
            this.height = options.outHeight;
        } catch(Exception e){
            AppUtilities.logErrorWithThrowable(SelectedImage.class.getName(), "Error obteniendo medidas exif.", e);
        }
        this.selected = false;
    }

    /**
     * A non-empty url is written to the shared cache as [url, width, height]. Without a url, the
     * url and size come from the cache when it has this id; otherwise the arguments remain.
     */
    public SelectedImage(String url, String date, int orientation, String googleId, long width, long height){
        this.fileName = "";
        this.path = "";
        this.url = url;
        this.date = date;
        this.orientation = orientation;
        this.googleId = googleId;
        this.width = (int) width;
        this.height = (int) height;
        this.sourceType = 1;
        this.selected = false;
        if(url != null && !url.isEmpty()){
            GooglePhotosAuth.putPhotoAttribs(this.googleId, new String[]{url, String.valueOf(this.width), String.valueOf(this.height)});
        } else{
            loadGoogleAttribs();
        }
    }

    /**
     * Reads the keys written by toJson. A non-empty idGooglePhotos switches the item to the Google
     * source. A missing date defaults to the current time in milliseconds. Any other missing key
     * throws, which stops the reading at that point and leaves the later fields at their defaults,
     * so a missing idGooglePhotos also leaves width and height at 0. The error is then logged. For
     * Google items, path holds the "GoogleFotos-" id form that toJson wrote.
     */
    public SelectedImage(JSONObject json){
        try{
            this.sourceType = 2;
            this.url = "";
            this.googleId = "";
            this.fileName = json.getString("name");
            this.path = json.getString("path");
            this.date = json.has("date") ? json.getString("date") : String.valueOf(new Date().getTime());
            this.orientation = json.getInt("orientation");
            this.id = json.getInt("id");
            if(json.getString("idGooglePhotos").length() > 0){
                this.googleId = json.getString("idGooglePhotos");
                this.url = json.getString("url");
                this.sourceType = 1;
            }
            this.width = json.getInt("width");
            this.height = json.getInt("height");
        }catch (Exception e){
            AppUtilities.logErrorWithThrowable(SelectedImage.class.getName(), "Error creando Image desde JSON: " + json.toString(), e);
        }
    }

    private void loadGoogleAttribs(){
        if(GooglePhotosAuth.getPhotoAttribs(this.googleId) != null){
            String[] attribs = GooglePhotosAuth.getPhotoAttribs(this.googleId);
            this.url = attribs[0];
            if(attribs[1] != null && attribs[1] != ""){
                this.width = Integer.parseInt(attribs[1]);
            }
            if(attribs[2] != null && attribs[2] != ""){
                this.height = Integer.parseInt(attribs[2]);
            }

        }
    }

    public String getDate(){ return this.date; }

    public int getHeight(){
        return height;
    }

    public int getId(){ return this.id; }

    public String getGoogleId() {
        return this.googleId;
    }

    public String getName() {
        // Local items are named by their file name and Google items by their Google id.
        return (this.sourceType == 2 ? this.fileName : this.googleId);
    }

    public int getOrientation() {
        return orientation;
    }

    public String getPath() {
        return (this.sourceType == 2 ? this.path : "GoogleFotos-" + this.googleId);
    }

    public String getUrl(){ return this.url; }

    public int getWidth(){
        return width;
    }

    public boolean isSelected(){
        return this.selected;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    /**
     * path is written through getPath, and on failure the method returns null.
     */
    public JSONObject toJson(){
        JSONObject image = new JSONObject();
        try {
            image.put("name", this.fileName);
            image.put("path", this.getPath());
            image.put("url", this.url);
            image.put("date", this.date);
            image.put("orientation", this.orientation);
            image.put("id", this.id);
            image.put("idGooglePhotos", this.googleId);
            image.put("width", this.width);
            image.put("height", this.height);
        } catch (Exception e) {
            AppUtilities.logError(SelectedImage.class.getName(), "Generating json data for image: " + this.path);
            image = null;
        }
        return image;
    }

    @Override
    public String toString(){
        // Uses the file name when there is a path, and falls back to the url for Google items.
        return (this.path != "" && this.path != null ? (new File(this.path)).getName() : this.getUrl());
    }
}
