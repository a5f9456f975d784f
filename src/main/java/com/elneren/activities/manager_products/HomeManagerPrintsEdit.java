package com.elneren.activities.manager_products;

import android.app.Activity;

/**
 * Sets the format and the number of copies of one print, or of all of them.
 */
public class HomeManagerPrintsEdit extends Activity {
}
