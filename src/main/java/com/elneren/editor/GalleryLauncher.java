/*
 * Launches the app's own gallery screen for picking photos, either from the device or from Google
 * Photos, with the result coming back to the calling activity. The two start methods build the
 * same intent, add a Google flag only for the Google case, and use different request codes so the
 * activity can tell the results apart. The mode field remembers which source was last started, and
 * dispatchGallery uses it to choose between them.
 */
package com.elneren.editor;

import android.app.Activity;
import android.content.Intent;

import com.elneren.activities.gallery.GalleryAndroid;

public class GalleryLauncher {
    private Activity activity;
    // 1 = Google Photos, 2 = device gallery
    private int mode;

    public GalleryLauncher(Activity activity){
        this.activity = activity;
    }

    /**
     * Because mode is set to 2 before dispatching, this always opens the device gallery, and
     * passing 0 means no selection limit is sent.
     */
    public void openGallery(boolean allowMultiple){
        mode = 2;
        dispatchGallery(allowMultiple, 0);
    }

    public void dispatchGallery(boolean allowMultiple, int maxSelectableOptions){
        if (this.mode == 1) {
            startGoogleGallery(allowMultiple, maxSelectableOptions);
        } else {
            startLocalGallery(allowMultiple, maxSelectableOptions);
        }
    }

    public void startLocalGallery(boolean multipleSelection, int maxSelectableOptions){
        mode = 2;
        Intent i = new Intent(activity, GalleryAndroid.class);
        i.putExtra("ALLOW_MULTIPLE_SELECTION", multipleSelection);
        // Only positive limits are sent; with 0 or less the extra is left out and the gallery gets
        // no limit.
        if(maxSelectableOptions > 0){
            i.putExtra("LIMIT_MULTIPLE_SELECTION", maxSelectableOptions);
        }
        // Request code 5000 marks a device-gallery result and 5001 a Google Photos result in the
        // activity's onActivityResult.
        activity.startActivityForResult(i, 5000);
    }

    public void startGoogleGallery(boolean multipleSelection, int maxSelectableOptions){
        mode = 1;
        Intent i = new Intent(activity, GalleryAndroid.class);
        i.putExtra("ALLOW_MULTIPLE_SELECTION", multipleSelection);
        i.putExtra("GOOGLE_PHOTOS", "true");
        if(maxSelectableOptions > 0){
            i.putExtra("LIMIT_MULTIPLE_SELECTION", maxSelectableOptions);
        }
        activity.startActivityForResult(i, 5001);
    }
}
