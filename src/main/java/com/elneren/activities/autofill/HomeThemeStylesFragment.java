/*
 * Shows a grid of theme styles from a SortedCartGroup and passes taps on them to a host. setHost
 * must run before the fragment starts, because onStart asks the host to refresh and the image size
 * is read from the host's context. showStyles hands the group's items to an adapter. Its getView
 * sets each cell's title from a string resource named by the item and loads the cell's picture on
 * a background task. pendingTasks maps each cell view to the load it started, so a recycled cell
 * can cancel the load it began for a previous item.
 */
package com.elneren.activities.autofill;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elneren.editor.CartItemBase;
import com.elneren.editor.SortedCartGroup;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.viaindice_chrismas.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeThemeStylesFragment extends Fragment
{
    private GridView gridView;
    private ArrayList<CartItemBase> styles;
    /**
     * Gets tap events and refresh requests; it stays null until setHost runs.
     */
    private StyleSelectionListener host;
    /**
     * Edge length in pixels that loaded bitmaps are scaled to on both sides; it is read once in
     * setHost.
     */
    private int imageSize;
    /**
     * Keyed by cell view, it holds the image task loading into that view, or null once that task
     * has finished.
     */
    private HashMap<View, AsyncTask<Object, Object, Object[]>> pendingTasks;

    public void setHost(StyleSelectionListener host)
    {
        this.host = host;
        // Reading the dimension here means setHost needs a host whose context can already reach
        // resources.
        this.imageSize = host.getHostContext().getResources().getDimensionPixelOffset(R.dimen.autofill_home_theme_style_image_width);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.autofill_home_theme_styles, container, false);
    }

    /**
     * Does nothing for a null group or while no activity is attached; the adapter works on the
     * group's own item list.
     */
    public void showStyles(SortedCartGroup group)
    {
        if (group == null)
        {
            return;
        }
        styles = group.items;
        if (getActivity() != null)
        {
            // A fresh map on each call, so tasks started for an earlier group are no longer
            // tracked or cancelled from here.
            pendingTasks = new HashMap<>();
            if (gridView == null)
            {
                // The grid is found through the activity once and reused on later calls.
                gridView =  getActivity().findViewById(R.id.gridView);
            }

            ArrayAdapter<CartItemBase> adapter = new ArrayAdapter<CartItemBase>(getActivity(), R.layout.autofill_home_theme_style_item, styles)
            {

                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    // Get data
                    final CartItemBase item = styles.get(position);
                    View view = convertView;
                    if (view == null)
                    {
                        // It needs to be created
                        view = getActivity().getLayoutInflater().inflate(R.layout.autofill_home_theme_style_item, null);
                        // Mark as not set
                        if (view != null)
                        {
                            // -1 can never be the same object as an item, so a newly inflated cell
                            // always gets bound below.
                            view.setTag(-1);
                        }
                    }
                    // Check if the item is initialized, updated or never been seen
                    if (view != null  && (view.getTag() != item))
                    {
                        // The tag is compared by identity, so a recycled cell still showing this
                        // same item skips rebinding and keeps its loaded image.
                        view.setTag(item);
                        view.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Reads the tag at click time, so the listener reports whichever
                                // item the cell shows at that moment.
                                host.onStyleSelected((CartItemBase)v.getTag());
                            }
                        });
                        // The item contents need to be updated
                        try
                        {
                            //get title
                            int stringID = getResources().getIdentifier(item.getTitleKey(), "string", getActivity().getPackageName());
                            TextView titleText =  view.findViewById(R.id.textItem);
                            titleText.setText(stringID);
                            //get Image
                            ImageView imageView = view.findViewById(R.id.imageItem);
                            // Recover unfinished task
                            AsyncTask<Object, Object, Object[]> task = pendingTasks.get(view);
                            // Stops only the load started for this cell's previous item;
                            // cancel(false) lets a running load finish, but AsyncTask then skips
                            // onPostExecute, so the stale bitmap is never shown.
                            if (task != null && !task.isCancelled())
                            {
                                task.cancel(false);
                            }
                            // The picture name comes from "nomFoto_00" when present, else from
                            // "nomFoto"; any exception while binding, such as a missing key, is
                            // logged by the catch below.
                            String imageToLoad = "xdroid_" + (item.data.has("nomFoto_00") ? item.data.getString("nomFoto_00") : item.data.getString("nomFoto")) + ".png";
                            task = new AsyncTask<Object, Object, Object[]>()
                            {
                                /**
                                 * Override to load image off thread
                                 * @param params 0 -> image view, 1 -> image name
                                 * @return 0 -> image view, 1 -> bitmap
                                 */
                                @Override
                                protected Object[] doInBackground(Object... params)
                                {
                                    // The params are (image view, picture name, cell view), in the
                                    // order given to execute.
                                    String path = (String)params[1];
                                    AppUtilities util = new AppUtilities();
                                    // Gets the image file path first, then decodes it scaled to
                                    // imageSize.
                                    String bitmapPath = util.fetchThemeImage(getContext(), "bg_pantalla", path, true);
                                    Bitmap bitmap = BitmapUtils.loadScaledBitmap(bitmapPath, imageSize, imageSize);
                                    // The cell view is passed along so onPostExecute can clear
                                    // that cell's map entry.
                                    return new Object[]{params[0], bitmap, params[2]};
                                }

                                /**
                                 * Override to clear the pending task and show the loaded image
                                 * @param result
                                 */
                                @Override
                                protected void onPostExecute(Object[] result)
                                {
                                    // Clears this cell's entry, so a later rebind finds no task to
                                    // cancel.
                                    pendingTasks.put((View)result[2], null);
                                    if (result[1] != null && !isCancelled())
                                    {
                                        ((ImageView)result[0]).setImageBitmap((Bitmap)result[1]);
                                    }
                                }

                            }.execute(imageView, imageToLoad, view);
                            // Stored after execute so the next rebind of this cell can cancel it.
                            pendingTasks.put(view, task);
                        }
                        catch (Exception ex)
                        {
                            // After a failure the cell keeps its new tag and click listener but
                            // may be only partly filled, and it is still returned.
                            AppUtilities.logErrorWithThrowable(getClass().getName() + ".Adapter.getView", "Error leyendo path " + item.data.toString(), ex);
                        }
                    }
                    return view;
                }
            };
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, so the host is asked to reload the styles each time the fragment
        // becomes visible.
        host.refreshStyles();
    }

    /**
     * Must be passed to setHost before the fragment starts.
     */
    public interface StyleSelectionListener
    {

       void onStyleSelected(CartItemBase style);

        void refreshStyles();

        Context getHostContext();

    }
}
