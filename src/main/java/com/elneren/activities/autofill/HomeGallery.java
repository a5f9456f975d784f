package com.elneren.activities.autofill;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.elneren.editor.AppConfig;
import com.elneren.editor.GalleryLauncher;
import com.elneren.utilidades.FlowProcess;
import com.elneren.utilidades.GooglePhotosAuth;
import com.viaindice_chrismas.R;

/**
 * Chooses the photos of the product, from the device or from Google Photos (signing in first when
 * needed), at most KEY_LIMIT_IMAGES when given; keeps them in AppConfig IMAGES and goes on to the
 * theme, or straight to the composition when HomeLayout chose the pages.
 */
public class HomeGallery extends Activity {
    private static final int RC_SIGN_IN = 9001;
    private GalleryLauncher launcher;
    private int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launcher = new GalleryLauncher(this);
        limit = FlowProcess.getInstance().getInt("KEY_LIMIT_IMAGES", 0);
        if (savedInstanceState == null)
            new AlertDialog.Builder(this)
                    .setItems(new CharSequence[]{getString(R.string.DEVICE_PHOTOS), getString(R.string.GOOGLE_PHOTOS_ALL)}, (dialog, which) -> {
                        if (which == 0) launcher.startLocalGallery(true, limit);
                        else if (GooglePhotosAuth.photosClient != null) launcher.startGoogleGallery(true, limit);
                        else startActivityForResult(GooglePhotosAuth.signInClient.getSignInIntent(), RC_SIGN_IN);
                    })
                    .setOnCancelListener(dialog -> onBackPressed())
                    .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            if (!GooglePhotosAuth.takeSignInAnswer(data, launcher, this, limit)) onBackPressed();
        } else if (requestCode != 5000 && requestCode != 5001) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK && data != null) {
            AppConfig.setValue("IMAGES", data.getStringExtra("IMAGES_SELECTED"));
            AppConfig.save(getApplicationContext());
            String inside = AppConfig.getValue("LAYOUT_INSIDE");
            FlowProcess.getInstance().startScreen(this, (inside != null && inside.startsWith("[") ? HomeProcessing.class : HomeTheme.class).getName());
        } else {
            onBackPressed();
        }
    }

    /** Back to the previous screen; HomeLayout then stays instead of choosing its only group again. */
    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().putExtraInItem(HomeLayout.class.getName(), "homeGallery", true);
        FlowProcess.getInstance().pop(this);
    }
}
