/*
 * Shows an album page item as one or two page previews centred in a horizontal layout. bind must
 * run before the view is created: it stores the context and item and builds an AlbumPageView for
 * the scaled left page, plus one for the scaled right page when there is one. onCreateView then
 * moves those preview views out of any earlier parent into a new layout. unbind keeps a context
 * but drops the item, so a view created after it is null.
 */
package com.elneren.activities.manager_products.edit_album;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.elneren.editor.AlbumPageView;

import org.json.JSONObject;

public class EditAlbumFragment extends Fragment {

    /**
     * Set by bind and cleared by unbind; while it is null, onCreateView builds no layout.
     */
    private HomeEditAlbum.PageItem albumItem;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When bind has not supplied a context, one is obtained through getActivity().
        if (context == null) {
            context = getActivity().getApplicationContext();
        }

        if (albumItem != null) {
            LinearLayout content = new LinearLayout(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            content.setLayoutParams(layoutParams);
            content.setGravity(Gravity.CENTER);

            // The previews are views built in bind. A view made again without a new bind takes
            // them from the layout of the view before.
            if (albumItem.frontPreview != null) {
                if (albumItem.frontPreview.getParent() != null) ((ViewGroup) albumItem.frontPreview.getParent()).removeView(albumItem.frontPreview);
                content.addView(albumItem.frontPreview);
            }

            if (albumItem.backPreview != null) {
                if (albumItem.backPreview.getParent() != null) ((ViewGroup) albumItem.backPreview.getParent()).removeView(albumItem.backPreview);
                content.addView(albumItem.backPreview);
            }

            return content;
        }

        // No item has been bound, so the fragment has no view of its own.
        return null;
    }

    /**
     * The front preview is always rebuilt from getScaledLeft, but the back preview is only
     * assigned when getScaledRight is not null. Returns this so the call can be chained after the
     * constructor.
     */
    public EditAlbumFragment bind(Context context, HomeEditAlbum.PageItem albumItem) {
        this.context = context;
        this.albumItem = albumItem;

        JSONObject left = albumItem.getScaledLeft();
        JSONObject right = this.albumItem.getScaledRight();
        this.albumItem.frontPreview = new AlbumPageView(this.context, left);
        if (right != null) {
            this.albumItem.backPreview = new AlbumPageView(this.context, right);
        }

        return this;
    }

    /**
     * Keeps the given context for later views but drops the item, so the next onCreateView returns
     * null.
     */
    public EditAlbumFragment unbind(Context context) {
        this.context = context;
        this.albumItem = null;
        return this;
    }
}
