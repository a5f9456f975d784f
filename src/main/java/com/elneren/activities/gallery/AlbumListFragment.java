/*
 * Lists gallery albums and sends taps to a listener. setAlbums builds the adapter once an activity
 * is attached. refreshAlbums redraws the rows after selection counts change. A tap reports the
 * row's position and marks that row as checked.
 */
package com.elneren.activities.gallery;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.elneren.editor.GalleryAlbum;
import com.elneren.utilidades.AppUtilities;
import com.viaindice_chrismas.R;

import java.util.ArrayList;

public class AlbumListFragment extends ListFragment
{
    public interface AlbumSelectionListener
    {
        void onAlbumSelected(int bucketId);
    }

    private ArrayAdapter<GalleryAlbum> adapter;
    public AlbumSelectionListener listener;

    /**
     * With no activity nothing is shown and only an error is logged, so refreshAlbums depends on
     * an earlier call that succeeded.
     */
    public void setAlbums(ArrayList<GalleryAlbum> albums)
    {
        if (getActivity() != null)
        {
            // Create a new array adapter
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, albums);
            setListAdapter(adapter);
        }
        else
        {
            AppUtilities.logError(getClass().getName(), "Error cargando albumes, no hay actividad");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Single-choice highlighting is turned on only when a fragment sits in the host's
        // gallery_android_container; any exception from these lookups is printed and ignored.
        if (isAdded())
        {
            try
            {
                if (getFragmentManager() != null && getListView() != null)
                {
                    if (getFragmentManager().findFragmentById(R.id.gallery_android_container) != null)
                    {
                        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void refreshAlbums()
    {
        adapter.notifyDataSetChanged();
    }

    public void setListener(AlbumSelectionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The row position is passed, not a bucket id; the host uses it as an index into its album
        // list.
        listener.onAlbumSelected(position);
        if (getListView() != null)
        {
            getListView().setItemChecked(position, true);
        }
    }

}
