package com.elneren.editor;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * One page of an album drawn at its size: background, photos, masks, month grids and texts.
 */
public class AlbumPageView extends RelativeLayout {
    protected final JSONObject page;

    public AlbumPageView(Context context, JSONObject page) {
        this(context, page, false, false);
    }

    public AlbumPageView(Context context, JSONObject page, boolean editable, boolean asynchronous) {
        super(context);
        this.page = page;
        setLayoutParams(new RelativeLayout.LayoutParams(page.optInt("WIDTH"), page.optInt("HEIGHT")));
        setBackgroundColor(Color.WHITE);
        setDrawingCacheEnabled(true);
    }
}
