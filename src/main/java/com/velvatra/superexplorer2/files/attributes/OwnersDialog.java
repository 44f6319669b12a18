/*
 * Shows a dialog listing owners, each row with its name, its UID and an icon, and passes the owner
 * the user taps back through an optional callback. onCreateDialog builds the adapter and the
 * dialog, then starts loader 0. That loader's loadInBackground collects the owners from
 * ChownHelper, and onLoadFinished puts them into the adapter. Row icons come from ThumbnailManager
 * through OwnerIconCreator, and onDismiss clears those thumbnails for the listed items.
 */
package com.velvatra.superexplorer2.files.attributes;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.gui.lists.ListItemViewHolder;
import com.velvatra.superexplorer2.common.gui.lists.LoadingAdapter;
import com.velvatra.superexplorer2.common.interfaces.AbstractLoader;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.attributes.ChownHelper.Owner;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;

import java.util.List;

public class OwnersDialog extends DialogFragment {

    OwnerAdapter adapter;
    AsyncReturn<Owner> callback;

    public void setCallback(AsyncReturn<Owner> callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The adapter is created before initLoader, so onLoadFinished, which fills it, has a
        // target.
        adapter = new OwnerAdapter(getActivity());

        SEDialogBuilder builder = new SEDialogBuilder(getActivity());
        builder.setNegativeButton(new OnClickListener() {

            @Override
            public void onClick(View v) {
                OwnersDialog.this.dismiss();
            }
        });
        builder.setTitle(R.string.owner_list);

        // Tapping a row hands that Owner to the callback, if one was set, and closes the dialog;
        // with no callback the tap only dismisses it.
        builder.setAdapter(adapter, new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (callback != null) {
                    callback.onReturn(adapter.getItem(position));
                }
                OwnersDialog.this.dismiss();
            }
        });

        // Loader id 0 receives the fragment's arguments; if a loader with that id already exists,
        // the loader manager reuses it instead of creating a new one.
        getLoaderManager().initLoader(0, getArguments(), loaderCallbacks);
        return builder.buildDialog();
    }

    private static class OwnerAdapter extends
            LoadingAdapter<Owner> {

        private ListItemViewHolder viewHolder;
        private OwnerIconCreator iconCreator = new OwnerIconCreator();
        private Drawable placeholderIcon;

        public OwnerAdapter(Context context) {
            super();
            viewHolder = new ListItemViewHolder(context, R.layout.list_item_iconic_subtitle);
            placeholderIcon = SEResources.getDrawableFromTheme(R.attr.ic_action_settings);
        }

        @Override
        protected View onGetView(int position, View v, ViewGroup parent) {
            View view = viewHolder.setConvertView(v, parent);
            Owner owner = getItem(position);

            viewHolder.getTextView(R.id.title).setText(owner.getName());
            viewHolder.getTextView(R.id.subtitle1).setText(
                    String.format("UID %d", owner.getId()));

            // ThumbnailManager loads the icon through this adapter's OwnerIconCreator and is given
            // the theme's settings drawable as the placeholder.
            ThumbnailManager.getInstance().displayThumbnail(owner, iconCreator, viewHolder.getImageView(R.id.image), placeholderIcon);
            return view;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Releases the thumbnails held for the listed owners once the dialog closes; this needs
        // the adapter that onCreateDialog created.
        ThumbnailManager.getInstance().clear(adapter.getItems());
    }

    /**
     * As a field initialiser this exists from construction, before onCreateDialog passes it to
     * initLoader.
     */
    private LoaderCallbacks<List<Owner>> loaderCallbacks = new LoaderCallbacks<List<Owner>>() {

        @Override
        public Loader<List<Owner>> onCreateLoader(int id, Bundle args) {
            return new OwnerListLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<List<Owner>> loader,
                                   List<Owner> data) {
            adapter.setItems(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Owner>> loader) {

        }
    };

    public static class OwnerListLoader extends
            AbstractLoader<List<Owner>> {

        public OwnerListLoader(Context context, Bundle args) {
            super(context, args);
        }

        /**
         * Builds a fresh owner list from a new ChownHelper on every load; onReleaseResources is
         * left empty.
         */
        @Override
        public List<Owner> loadInBackground() {
            ChownHelper helper = new ChownHelper();
            return helper.getList();
        }

        @Override
        protected void onReleaseResources(List<Owner> items) {
        }

    }
}
