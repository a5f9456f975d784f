/*
 * Shows the theme groups as a list or a grid, whichever the layout provides, loads each row's
 * thumbnail in the background and reports taps to its host. The host must call initAdapter before
 * the view is created, because it supplies the context, the image size and the adapter that
 * onCreateView attaches. The list stays hidden behind a progress frame until showGroups delivers
 * the data. The groupsLoaded flag lets a later onCreateView show the list at once.
 */
package com.elneren.activities.autofill;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elneren.editor.SortedCartGroup;
import com.elneren.utilidades.AppUtilities;
import com.elneren.utilidades.BitmapUtils;
import com.viaindice_chrismas.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeThemeGroupsFragment extends Fragment
                           implements AdapterView.OnItemClickListener
{
    /**
     * The host set in initAdapter. It supplies the context and receives group taps.
     */
    public ThemeGroupsListener callback;
    private int imageWidth;
    private HashMap<View, AsyncTask<Object, Object, Object[]>> loadTasks;
    /**
     * Backing list of the adapter. It is refilled in place by showGroups, so the adapter sees the
     * new content after notifyDataSetChanged.
     */
    private ArrayList<SortedCartGroup> groups;
    private ArrayAdapter<SortedCartGroup> groupsAdapter;
    private ListView listView;
    private GridView gridView;
    private RelativeLayout progressFrame;
    /**
     * Set again from onCreateView for each new view hierarchy, so showGroups attaches the adapter
     * to the current list or grid.
     */
    private boolean adapterSet;
    private boolean groupsLoaded;

    public interface ThemeGroupsListener
    {
        Context getHostContext();
        void onGroupSelected(int index);
    }

    public SortedCartGroup getGroup(int index)
    {
        // Reads from the adapter, so the index must be a position in the list last passed to
        // showGroups.
        return groupsAdapter.getItem(index);
    }

    public void showGroups(ArrayList<SortedCartGroup> list)
    {
        if(!adapterSet) {
            if(listView != null)
                listView.setAdapter(groupsAdapter);
            else
                gridView.setAdapter(groupsAdapter);
            adapterSet = true;
        }

        groups.clear();
        groups.addAll(list);
        groupsAdapter.notifyDataSetChanged();
        // Exactly one of listView and gridView is used, depending on the type of the listItems
        // view in the layout.
        View actualList = listView != null ? listView : gridView;

        if(actualList.getVisibility() == View.GONE) {
            actualList.setVisibility(View.VISIBLE);
        }
        if (progressFrame.getVisibility() != View.GONE) {
            progressFrame.setVisibility(View.GONE);
        }

        groupsLoaded = true;
    }

    public void initAdapter(ThemeGroupsListener callback)
    {
        this.callback = callback;

        Context context = callback.getHostContext();

        // Thumbnails are scaled to a square of this width.
        imageWidth = context.getResources().getDimensionPixelSize(R.dimen.autofill_home_theme_group_image_width);

        loadTasks = new HashMap<View, AsyncTask<Object, Object, Object[]>>();

        // The adapter and its list are created only on the first call, so a later call keeps the
        // loaded groups.
        if (groups == null) {
            groups = new ArrayList<SortedCartGroup>();
            groupsAdapter = new ArrayAdapter<SortedCartGroup>(
                    context,
                    R.layout.autofill_home_theme_group_item,
                    groups) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    SortedCartGroup group = groups.get(position);
                    View itemView = convertView;

                    if (itemView == null) {
                        // A row cannot be inflated while the fragment is detached from its
                        // activity.
                        if(getActivity() == null)
                            return null;

                        itemView = getActivity().getLayoutInflater().inflate(
                                R.layout.autofill_home_theme_group_item,
                                null);
                        if (itemView != null) {
                            // A placeholder tag that is never a group, so the first bind always
                            // stores the group.
                            itemView.setTag(0xFFFFFFFF);
                        }
                    }

                    if (itemView != null) {
                        // Only the tag assignment depends on this check. The label and image below
                        // are set again on every call.
                        if (itemView.getTag() != group)
                            itemView.setTag(group);

                        try {
                            TextView groupName = itemView.findViewById(R.id.textItem);

                            // The label key is looked up as a string resource name. An unknown
                            // name gives 0, and the row shows no label.
                            int label = getResources().getIdentifier(group.getTitleKey(), "string", getActivity().getPackageName());
                            groupName.setText(label == 0 ? "" : getString(label));

                            // Thumbnail name is xdroid_<nomFoto>.png from the "bg_pantalla" image
                            // folder. A missing nomFoto key throws, and the row is only logged.
                            String fileName = "xdroid_" + group.data.getString("nomFoto") + ".png";
                            ImageView groupImage = itemView.findViewById(R.id.imageItem);
                            AsyncTask<Object, Object, Object[]> imageLoadTask = loadTasks.get(itemView);

                            // A recycled row drops its pending load. AsyncTask does not run
                            // onPostExecute for a cancelled task, so the old image never reaches
                            // the row.
                            if(imageLoadTask != null && !imageLoadTask.isCancelled())
                                imageLoadTask.cancel(false);

                            loadTasks.put(
                                    itemView,
                                    new AsyncTask<Object, Object, Object[]>() {
                                        @Override
                                        protected Object[] doInBackground(Object... params) {
                                            final String fileName = (String) params[1];
                                            Bitmap thumbnail = BitmapUtils.loadScaledBitmap(
                                                    new AppUtilities().fetchThemeImage(
                                                            getContext(),
                                                            "bg_pantalla",
                                                            fileName,
                                                            true),
                                                    imageWidth,
                                                    imageWidth);

                                            // The row view is passed back as well, because the map
                                            // is keyed by row and not by ImageView.
                                            return new Object[]{ params[0], thumbnail, params[2] };
                                        }

                                        @Override
                                        protected void onPostExecute(Object[] result) {
                                            loadTasks.put((View)result[2], null);

                                            if(result[1] != null && !isCancelled())
                                                ((ImageView)result[0]).setImageBitmap((Bitmap)result[1]);
                                        }
                                    }.execute(
                                    groupImage,
                                    fileName,
                                    itemView));
                        } catch (Exception e) {
                            AppUtilities.logErrorWithThrowable(getClass().getName() + ".Adapter.getView", "Error leyendo path " + group.data.toString(), e);
                        }
                    }

                    return itemView;
                }
            };
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Single-choice highlighting is turned on only for the ListView form, and only when the
        // single-pane container holds a fragment.
        if(isAdded()) {
            try {
                if (getFragmentManager() != null && listView != null && getFragmentManager().findFragmentById(R.id.autofill_home_theme_container) != null) {
                    listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A new view hierarchy has no adapter until one is attached below or in showGroups.
        adapterSet = false;
        // Inflate the layout for this fragment
        View root = inflater.inflate(
                R.layout.autofill_home_theme_groups,
                container,
                false);

        if(root != null && (listView == null || gridView == null)) {
            View listItems = root.findViewById(R.id.listItems);

            // Hidden until the groups are known, and the progress frame stays visible in the
            // meantime.
            listItems.setVisibility(View.GONE);

            if(listItems instanceof ListView) {
                listView = (ListView) listItems;
                listView.setOnItemClickListener(this);
            }
            else {
                gridView = (GridView) listItems;
                gridView.setOnItemClickListener(this);
            }

            progressFrame = root.findViewById(R.id.progress_bar_frame);

            if(groupsAdapter != null) {
                if(listView != null)
                    listView.setAdapter(groupsAdapter);
                else
                    gridView.setAdapter(groupsAdapter);
                adapterSet = true;

                // When this view is recreated after the data arrived, showGroups is not called
                // again, so the list is shown here.
                if(groupsLoaded) {
                    listItems.setVisibility(View.VISIBLE);
                    progressFrame.setVisibility(View.GONE);
                }
            }
        }

        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The host is told first, and then the tapped row is marked as checked in the list form.
        callback.onGroupSelected(position);
        if(listView != null)
            listView.setItemChecked(position, true);
    }
}
