/*
 * Shows a directory picker dialog that browses a file system and hands the chosen directory back
 * through an AsyncReturn callback. The create methods store a file-system descriptor and start
 * path in the fragment arguments. On the first onResume an Explorer is built asynchronously from
 * those arguments. When the dialog views are rebuilt later, onResume links the new list, adapter
 * and controller to the existing explorer. The explorer pushes listings through displayReceiver,
 * which fills the adapter, titles the dialog with the current path and toggles the progress
 * circle, while clicks on rows and buttons drive the explorer or end the dialog.
 */
package com.velvatra.superexplorer2.files;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.dialogs.RetainedDialogFragment;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialogBuilder;
import com.velvatra.superexplorer2.common.gui.lists.ListItemProvider;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.gui.lists.PanelListView;
import com.velvatra.superexplorer2.common.gui.lists.resizer.ListResizer;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.DisplayController;
import com.velvatra.superexplorer2.common.interfaces.DisplayReceiver;
import com.velvatra.superexplorer2.common.interfaces.Displayable;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.filters.DirectoryFilter;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.panel.FileAdapter;
import com.velvatra.superexplorer2.panel.PanelDisplayController;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.panel.explorer.ExplorerFactory;
import com.velvatra.superexplorer2.util.SELog;

import java.util.List;

public class DirPicker extends RetainedDialogFragment {

    ViewGroup container;
    PanelListView list;
    FileAdapter<SEFile> adapter;
    View progressCircle;
    SEDialogBuilder dialogBuilder;
    /**
     * Stays null until the factory in createExplorer returns, so getFileSystem checks for null
     * before using it.
     */
    Explorer explorer;
    DisplayController displayController;

    /**
     * May be null; selecting a directory still dismisses the dialog, it just reports to no one.
     */
    AsyncReturn<SEFile> callback;

    /**
     * A null descriptor makes createExplorer fall back to local storage.
     */
    public static DirPicker create(String path) {
        return create(null, path);
    }

    /**
     * The keys "fsdescriptor" and "extra_path" must match the ones read back in createExplorer.
     */
    public static DirPicker create(FileSystemDescriptor descriptor, String startPath) {
        DirPicker picker = new DirPicker();
        Bundle args = new Bundle();
        args.putParcelable("fsdescriptor", descriptor);
        args.putString("extra_path", startPath);
        picker.setArguments(args);

        return picker;
    }

    /**
     * An empty bundle keeps getArguments non-null when the fragment is built without create. Both
     * lookups then return null, giving local storage at the external storage root.
     */
    public DirPicker() {
        setArguments(new Bundle());
    }

    public FileSystem getFileSystem() {
        return explorer == null ? null : explorer.getFileSystem();
    }

    public void setCallback(AsyncReturn<SEFile> callback) {
        this.callback = callback;
    }

    /**
     * Lets the explorer's display controller drive this dialog. Only listing, title, progress and
     * list-type calls act here; removal, update, dim and reset calls change nothing.
     */
    private DisplayReceiver displayReceiver = new DisplayReceiver() {
        @Override
        public ViewGroup getView() {
            // The controller works on the list's parent view, not on the list itself.
            return (ViewGroup) list.getParent();
        }

        @Override
        public Displayable getDisplayable() {
            return explorer;
        }

        @Override
        public void appendToFileList(List<SEFile> fileList) {
            adapter.add(fileList);
        }

        @Override
        public void setFileList(Explorer.DirectoryInfo dirInfo) {
            // Replaces all rows at once and retitles the dialog with the new directory's path, so
            // the title always names the directory the select button would return.
            adapter.setItems(dirInfo.files);
            dialogBuilder.setTitle(dirInfo.directory.getPath());
            displayController.revert();
        }

        @Override
        public void removeFromFileList(List<SEFile> fileList) {

        }

        @Override
        public void updateFile(SEFile oldFile, SEFile newFile) {

        }

        @Override
        public void dim(boolean dim) {

        }

        @Override
        public void resetView() {

        }

        @Override
        public void setRefreshing(boolean refreshing) {
            showProgress(refreshing);
        }

        @Override
        public void setListType(ListType type, boolean changingFast, Runnable doInBackground) {
            // The list keeps its compact layout, so the background work runs at once on the
            // calling thread.
            doInBackground.run();
        }

        @Override
        public AbsListView getListView() {
            return list;
        }

        @Override
        public Context getContext() {
            return getActivity();
        }

        @Override
        public boolean tryOpenWithPlugin(SEFile file, boolean showSpecific) {
            return false;
        }

        @Override
        public int getIndex() {
            // The picker is a single panel, so it always reports index 0.
            return 0;
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Position 0 is the up header from addUpItem. Header rows count in list positions, so
            // file rows subtract the header count: with one header, position 3 maps to adapter
            // item 2.
            if (position == 0) {
                explorer.upOneLevel();
            } else {
                SEFile file = adapter.getItem(position - list.getHeaderViewsCount());
                // Records the first visible row in the explorer's state before it leaves the
                // current directory.
                explorer.saveCurrentState(list.getFirstVisiblePosition());
                explorer.browse(file);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.button1) {
                // Nothing is returned until a listing has loaded; before that the dialog shakes
                // instead of closing.
                if (explorer.getCurrentDirectory() != null) {
                    SEFile file = explorer.getCurrentDirectory().directory;
                    if (callback != null) {
                        callback.onReturn(file);
                    }
                    DirPicker.this.dismiss();
                } else {
                    ((SEDialog)getDialog()).shake();
                }
            } else if (view.getId() == R.id.button3) {
                // The neutral folder-icon button creates a directory inside the explorer's current
                // location.
                OperationHelper.createDirectory(getActivity(), explorer);
            } else {
                // The negative button ends up here and dismisses without invoking the callback.
                DirPicker.this.dismiss();
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Runs each time the dialog is created, so list, progressCircle and displayController are
        // new objects while a retained explorer may already exist; onResume reconnects them.
        dialogBuilder = new SEDialogBuilder(getActivity());
        dialogBuilder.setView(R.layout.dialog_dir_picker)
            .removeViewMargins()
            .setPositiveButton(R.string.select, clickListener)
            .promotePositiveButton()
            .setNegativeButton(clickListener)
            .setNeutralButton(SEResources.getDrawableFromTheme(R.attr.ic_action_folder_new), clickListener)
            .setTitle(R.string.select_a_directory);

        final View dialogView = dialogBuilder.build();
        container = (ViewGroup) dialogView;

        displayController = new PanelDisplayController(displayReceiver);

        list = (PanelListView) dialogView.findViewById(android.R.id.list);
        progressCircle = dialogView.findViewById(R.id.progressCircle);
        list.setOnItemClickListener(itemClickListener);
        list.setDividerHeight(0);
        return dialogBuilder.buildDialog();
    }

    /**
     * Builds the up row with the same provider as file rows, filled from a synthetic directory
     * entry with id "up" and path "/..". Passing true makes the header selectable, so its clicks
     * reach position 0.
     */
    void addUpItem(ListItemProvider provider) {
        final View upView = provider.getView(null, list);
        final SEFile upFile = new SEFile()
            .setId("up")
            .setType(SEFile.Type.DIRECTORY)
            .setPathAndName("/..");
        provider.fill(upFile);
        list.addHeaderView(upView, null, true);
    }

    void createExplorer() {
        FileSystemDescriptor descriptor = getArguments().getParcelable("fsdescriptor");
        if (descriptor == null) {
            descriptor = LocalStorage.LOCAL_DESCRIPTOR;
        }

        String path = getArguments().getString("extra_path");
        // The external storage default applies only to local storage; other file systems receive
        // whatever path was passed, possibly null.
        if (path == null && descriptor == LocalStorage.LOCAL_DESCRIPTOR) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        final String initialPath = path;
        // Creation is asynchronous, so explorer and adapter stay null until initExplorer runs from
        // this callback.
        new ExplorerFactory().createFor(descriptor, new AsyncReturn<Explorer>() {
            @Override
            public void onReturn(Explorer explorer) {
                initExplorer(explorer, initialPath);
            }
        });
    }

    void initExplorer(Explorer explorer, String initialPath) {
        this.explorer = explorer;

        explorer.addFileFilter(new DirectoryFilter());
        explorer.open(new Explorer.ExplorerOpenCallback() {
            @Override
            public Context getContext() {
                return getActivity();
            }

            @Override
            public void onOpened(FileSystem fs) {

            }
        }, initialPath);
        explorer.setController(displayController);
        explorer.onAttach(getActivity(), null);
        explorer.setAllowBackToRoot(true);

        // Rows use the compact layout sized for the current screen orientation.
        ListResizer resizer = ListResizer.forList(ListType.COMPACT, getResources().getConfiguration().orientation);
        ListItemProvider provider = new ListItemProvider(list, ListType.COMPACT, resizer);
        provider.setFileSystem(this.explorer.getFileSystem());
        // The header goes in before setAdapter, an order older ListView versions require.
        addUpItem(provider);
        adapter = new FileAdapter<>(provider);
        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null explorer means first start. An existing explorer whose list has no adapter means
        // onCreateDialog built fresh views, which must be wired up again.
        if (explorer == null) {
            createExplorer();
        } else if (list.getAdapter() == null) {
            // The dialog views were rebuilt, so the list and controller are linked again.
            explorer.setController(displayController);
            ListResizer resizer = ListResizer.forList(ListType.COMPACT, getResources().getConfiguration().orientation);
            ListItemProvider provider = new ListItemProvider(list, ListType.COMPACT, resizer);
            provider.setFileSystem(explorer.getFileSystem());
            addUpItem(provider);
            adapter = new FileAdapter<>(provider);
            list.setAdapter(adapter);
            // Refills the rebuilt list from the directory already loaded, so the user stays where
            // they were; if nothing has loaded yet, the explorer's own listing fills it later.
            if (explorer.getCurrentDirectory() != null) {
                displayReceiver.setFileList(explorer.getCurrentDirectory());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the explorer from the activity it was attached to in initExplorer.
        explorer.onDetach(getActivity());
    }

    void showProgress(boolean show) {
        progressCircle.setVisibility(show ? View.VISIBLE : View.GONE);
        // Logs the resulting visibility at warning level each time progress is toggled.
        SELog.w("Circle visible: ", progressCircle.getVisibility() == View.VISIBLE);
    }
}
