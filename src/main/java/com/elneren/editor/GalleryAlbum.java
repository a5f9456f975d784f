package com.elneren.editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An album of the picker: a bucket of the device's media store or a Google Photos album, with the
 * images chosen in it, kept by path or by Google id.
 */
public class GalleryAlbum {
    private final String key;
    private final int bucketId;
    private final String title;
    private final LinkedHashMap<String, SelectedImage> selected = new LinkedHashMap<>();

    /** A Google Photos album, keyed by its id. */
    public GalleryAlbum(String key, String title) {
        this.key = key;
        this.bucketId = 0;
        this.title = title;
    }

    /** A bucket of the device's media store. */
    public GalleryAlbum(int bucketId, String title) {
        this.key = String.valueOf(bucketId);
        this.bucketId = bucketId;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void addImage(SelectedImage image) {
        selected.put(keyOf(image), image);
    }

    public void removeImage(SelectedImage image) {
        selected.remove(keyOf(image));
    }

    public boolean containsImage(String pathOrGoogleId) {
        return selected.containsKey(pathOrGoogleId);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public ArrayList<SelectedImage> getSelectedImages() {
        return new ArrayList<>(selected.values());
    }

    private static String keyOf(SelectedImage image) {
        return image.getGoogleId() != null && image.getGoogleId().length() > 0 ? image.getGoogleId() : image.getPath();
    }

    /** The title shown in the album list, with the number of images chosen in it. */
    @Override
    public String toString() {
        return selected.isEmpty() ? title : title + " (" + selected.size() + ")";
    }
}
