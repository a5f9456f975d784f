package com.elneren.editor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import org.json.JSONObject;

/**
 * Draws the month grids of calendars into print pieces.
 */
public class CompositionStorage {
    /** Draws the part part (left, top, right, bottom in the grid's own coordinates) of grid at dest of target. */
    public boolean drawCalendarItem(JSONObject grid, Rect part, Bitmap target, Point dest) {
        return false;
    }
}
