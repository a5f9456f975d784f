package com.elneren.activities.manager_products.edit_album;

import android.app.Activity;

import com.elneren.utilidades.FlowProcess;

/**
 * Edits one page of an album: its texts and photos.
 */
public class EditAlbumPage extends Activity {

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }
}
