/*
 * Drawer category listing storage devices, either all of them or only remote ones. The list is
 * reloaded asynchronously through StorageLoader and shown sorted, with each device's usage quota.
 * onAttach registers broadcast receivers, an OTG change callback and a preference listener that
 * all trigger reloadStorages, and onDetach undoes each of them, so the two must come in pairs.
 * Reloads that may follow a mount change ask StorageLoader to refresh mount points, while database
 * and sort changes reload without that. Quota broadcasts patch the matching items in place instead
 * of reloading.
 */
package com.velvatra.superexplorer2.filesystem.storage;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.gui.CircleBackgroundDrawable;
import com.velvatra.superexplorer2.common.gui.SEPopupMenu;
import com.velvatra.superexplorer2.common.gui.lists.ListItemViewHolder;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface.Variant;
import com.velvatra.superexplorer2.common.plugin.interfaces.StoragePlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.usb.OTGManager;
import com.velvatra.superexplorer2.panel.drawer.CategorySortInterface.Mode;
import com.velvatra.superexplorer2.panel.drawer.ItemComparator;
import com.velvatra.superexplorer2.panel.drawer.MenuCategory;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.Collections;
import java.util.List;

/**
 * Left menu category that shows SD cards and other types of external storages.
 * Will automatically update displayed cards when new storage is added/removed.
 */
public class StoragesCategory extends MenuCategory<StorageDevice> {
    /**
     * Created in onAttach, so getItemView relies on onAttach having run.
     */
    private ListItemViewHolder mHolder;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Only changes to the storages or file_systems tables trigger a reload, and it
                // leaves the mount table as it is.
                case "com.velvatra.superexplorer2.ACTION_DATABASE_CONTENT_CHANGE":
                    String table = intent.getStringExtra("table_name");
                    if ("storages".equals(table) || "file_systems".equals(table))
                        reloadStorages(false);
                    break;
                case "com.velvatra.superexplorer2.ACTION_REFRESH_STORAGE_QUOTA":
                    // Items whose descriptor id equals the extra (1 when absent) take the new
                    // total and used space; the list is redrawn even when no quota was sent.
                    long id = intent.getLongExtra("extra_id", 1);
                    Quota quota = intent.getParcelableExtra("quota");
                    if (quota != null) {
                        for (StorageDevice storage : getItems()) {
                            if (storage.getDescriptor().getId() == id)
                                storage.getQuota()
                                        .setTotalSpace(quota.getTotalSpace())
                                        .setUsedSpace(quota.getUsedSpace());
                        }
                    }
                    onDataChanged();
                    break;
            }
        }
    };

    /**
     * Reloads with refreshed mount points on mount changes, both the system media broadcasts and
     * the ones StorageManager sends from its /storage watcher.
     */
    private BroadcastReceiver mStorageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SELog.i(intent);
            // The app's own mounted action waits another 500 ms before reloading, on top of
            // StorageManager's 200 ms; every other action reloads at once.
            if ("com.velvatra.superexplorer2.ACTION_STORAGE_MOUNTED".equals(intent.getAction()))  // reload after a short delay
                SEApp.handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadStorages(true);
                    }
                }, 500);
            else
                reloadStorages(true);
        }
    };

    /**
     * When true, StorageLoader is asked for remote storages only, and the base overflow menu is
     * used instead of the USB one.
     */
    private final boolean mOnlyRemote;
    /**
     * Only the first onAttach refreshes mount points; it is cleared right after that load, so
     * later attaches reuse the known mounts.
     */
    private boolean mRefreshLocal = true;
    private OTGManager mOTGManager;

    /**
     * Null until onAttach, which then reads it from preferences.
     */
    Mode mSortMode;
    boolean mShowFreeSpace;

    public StoragesCategory() {
        this(null, false);
    }

    public StoragesCategory(Mode mode, boolean onlyRemote) {
        mSortMode = mode;
        mOnlyRemote = onlyRemote;
        mShowFreeSpace = Preferences.get("show_free_space", true);

        mOTGManager = OTGManager.getInstance();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mShowMenu picks between the full and the compact storage row layout.
        mHolder = new ListItemViewHolder(context, mShowMenu ? R.layout.list_item_storage : R.layout.list_item_storage_compact);

        IntentFilter updateFilter = new IntentFilter("com.velvatra.superexplorer2.ACTION_DATABASE_CONTENT_CHANGE");
        updateFilter.addAction("com.velvatra.superexplorer2.ACTION_REFRESH_STORAGE_QUOTA");
        context.registerReceiver(mBroadcastReceiver, updateFilter);

        IntentFilter storageFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storageFilter.addAction("com.velvatra.superexplorer2.ACTION_STORAGE_MOUNTED");
        storageFilter.addAction("com.velvatra.superexplorer2.ACTION_STORAGE_UNMOUNTED");
        // With a data scheme added, only intents carrying a file: URI match; StorageManager's
        // broadcasts set one through Uri.fromFile.
        storageFilter.addDataScheme(ContentResolver.SCHEME_FILE);
        context.registerReceiver(mStorageBroadcastReceiver, storageFilter);

        mOTGManager.onAttach(context);
        mOTGManager.setChangeNotifyCallback(new AsyncReturn<Void>() {
            @Override
            public void onReturn(Void aVoid) {
                // OTG changes refresh mount points only when Utils.isM() holds.
                reloadStorages(Utils.isM());
            }
        });

        if (mSortMode == null)
            mSortMode = Mode.fromPreferences();
        SEApp.getPreferences().registerOnSharedPreferenceChangeListener(mPrefListener);

        reloadStorages(mRefreshLocal);
        mRefreshLocal = false;
    }

    @Override
    public void onDetach(Context context) {
        // Must mirror onAttach: unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered, so a detach without a prior attach fails.
        super.onDetach(context);
        context.unregisterReceiver(mBroadcastReceiver);
        context.unregisterReceiver(mStorageBroadcastReceiver);

        mOTGManager.onDetach(context);
        mOTGManager.setChangeNotifyCallback(null);

        SEApp.getPreferences().unregisterOnSharedPreferenceChangeListener(mPrefListener);
    }

    @Override
    protected boolean canShowMenu(int position) {
        return super.canShowMenu(position)
                || getItem(position).getType() == StorageDevice.Type.USB;
    }

    @Override
    protected void createOverflowMenu(SEPopupMenu menu) {
        // Remote-only lists keep the base menu; the full list uses the USB storage menu.
        if (mOnlyRemote)
            super.createOverflowMenu(menu);
        else
            menu.inflate(R.menu.usb_storage_menu);
    }

    @Override
    public String getTitle() {
        return SEResources.get().getString(R.string.storage_list_header);
    }

    @Override
    public int getCollapseItemCount() {
        return 4;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    /**
     * With no quota, a remote storage shows its plugin's description if there is one, otherwise a
     * not-available text, and the bar sits at 0. With a quota, free-of-total is shown when
     * mShowFreeSpace is on and the quota is limited, otherwise used-of-total, so an unlimited
     * quota always shows used space. The percentage text is visible only for a non-empty, limited
     * quota.
     */
    @Override
    protected View getItemView(StorageDevice storageDevice, View view, ViewGroup parent) {
        view = mHolder.setConvertView(view, parent);
        mHolder.getTextView(R.id.title).setText(storageDevice.getLabel());

        String quotaText;
        NumberProgressBar bar = (NumberProgressBar)mHolder.getView(R.id.progress_bar);

        Quota quota = storageDevice.getQuota();
        if (quota.isEmpty()) {
            if (storageDevice instanceof RemoteStorage) {
                StoragePlugin plugin = ((RemoteStorage)storageDevice).getPlugin();
                quotaText = plugin == null ? null : plugin.getDescription(storageDevice.getDescriptor());
            } else {
                quotaText = null;
            }

            if (quotaText == null)
                quotaText = ResUtils.getString(R.string.space_usage_not_available);

            bar.setProgress(0);
        } else {
            if (mShowFreeSpace && !quota.isUnlimited())
                quotaText = ResUtils.getString(R.string.x_bytes_free_from_y_total,
                        Utils.formatSize(quota.getFreeSpace()), Utils.formatSize(quota.getTotalSpace()));
            else
                quotaText = ResUtils.getString(R.string.x_bytes_used_from_y_total,
                        Utils.formatSize(quota.getUsedSpace()), Utils.formatSize(quota.getTotalSpace()));

            bar.setProgress(quota.getPercentUsed());
        }

        if (!quota.isEmpty() && !quota.isUnlimited())
            bar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Visible);
        else
            bar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);

        mHolder.getTextView(R.id.subtitle1)
                .setText(quotaText);

        mHolder.getImageView(R.id.icon).setImageDrawable(getIcon(storageDevice));
        return view;
    }

    /**
     * Each storage's icon is wrapped in a circle background once and afterwards served from
     * mIconCache.
     */
    public Drawable getIcon(StorageDevice storage) {
        Drawable drawable = mIconCache.get(storage);
        if (drawable == null) {
            drawable = new CircleBackgroundDrawable(storage.getIcon(Variant.DARK), getContext());
            mIconCache.put(storage, drawable);
        }
        return drawable;
    }

    /**
     * Sorts in place by the current sort mode.
     */
    void sort(List<StorageDevice> devices) {
        Collections.sort(devices, new ItemComparator(mSortMode));
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, so setLoading and setData are called
     * there; the list is sorted before setData so it is never shown unsorted.
     */
    void reloadStorages(boolean refreshMountPoints) {
        new StorageLoader(mOnlyRemote, refreshMountPoints) {
            @Override
            protected void onPreExecute() {
                setLoading(true);
            }

            @Override
            protected void onPostExecute(List<StorageDevice> storages) {
                sort(storages);
                setLoading(false);
                setData(storages);
            }
        }.execute();
    }

    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // show_free_space stores the new flag and falls through to show_root, so both reload
            // with refreshed mount points; a bookmark_sort change only rereads the mode and
            // reloads without touching the mounts.
            switch (key) {
                case "show_free_space":
                    mShowFreeSpace = preferences.getBoolean(key, true);
                case "show_root":
                    reloadStorages(true);
                    break;
                case "bookmark_sort":
                    mSortMode = Mode.fromPreferences();
                    reloadStorages(false);
                    break;
            }
        }
    };

    /**
     * Removes the entry at position from getItems() and the same object from getDisplayedItems(),
     * then redraws; List.remove(Object) matches by equals and leaves the list unchanged if the
     * object is absent.
     */
    @Override
    public void remove(int position) {
        StorageDevice item = getItems().remove(position);
        getDisplayedItems().remove(item);
        onDataChanged();
    }

}
