package com.elneren.activities.shopping_cart;

import android.app.Activity;

import com.elneren.utilidades.FlowProcess;

/**
 * Puts a saved composition in the cart with its format and price.
 */
public class ShoppingCartChooseProduct extends Activity {
    /** Asks the user to sign in with Google again. */
    public void requestGoogleSignIn() {
        startActivityForResult(com.elneren.utilidades.GooglePhotosAuth.signInClient.getSignInIntent(), 9001);
    }

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }
}
