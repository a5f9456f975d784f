package com.elneren.activities;

import android.app.Activity;

/**
 * The details of a product option, from which it can be chosen.
 */
public class DetailsProduct extends Activity {
}
