package com.elneren.activities.shopping_cart;

import android.app.Activity;

import com.elneren.utilidades.FlowProcess;

/**
 * The cart: its items with their prices, and the way to the order.
 */
public class ShoppingCartMain extends Activity {
    /** Asks the user to sign in with Google again. */
    public void requestGoogleSignIn() {
        startActivityForResult(com.elneren.utilidades.GooglePhotosAuth.signInClient.getSignInIntent(), 9001);
    }

    @Override
    public void onBackPressed() {
        FlowProcess.getInstance().pop(this);
    }
}
