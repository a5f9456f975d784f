package com.elneren.activities;

import android.app.Activity;

/**
 * Shows one photo whole.
 */
public class ImageZoom extends Activity {
}
