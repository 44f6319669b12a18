/*
 * Decides which folder and file system each panel shows at launch, and routes later intents to an
 * existing panel. resolve picks a location in priority order: first the intent's action (a viewed
 * file or directory, a bookmark, a shortcut, a remote storage or a directory pick), then the
 * panel's saved default location, then the last folder remembered in preferences. startup always
 * inserts a local explorer first; a non-local result gets a second explorer once the factory
 * creates it asynchronously. The intentHandled flag is shared across calls, so a launch intent is
 * consumed by the first panel that resolves a descriptor from it. onNewIntent swaps in a new
 * intent and opens it in one given panel.
 */
package com.velvatra.superexplorer2.panel;

import android.content.Intent;
import android.os.Environment;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.archive.ArchiveBrowser;
import com.velvatra.superexplorer2.filesystem.archive.ArchivePlugin;
import com.velvatra.superexplorer2.filesystem.bookmarks.Bookmark;
import com.velvatra.superexplorer2.filesystem.bookmarks.BookmarkTable;
import com.velvatra.superexplorer2.filesystem.filters.DirectoryFilter;
import com.velvatra.superexplorer2.filesystem.filters.FileTypeFilter;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.panel.explorer.ExplorerFactory;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.google.gson.Gson;

import java.util.List;

public class StartupResolver {
    private ExplorerFactory explorerFactory = new ExplorerFactory();
    private Gson gson = new Gson();
    /**
     * Captured once at construction; getDefaultLocalStartupDirectory indexes it by panel index
     * plus one.
     */
    private List<LocalStorage> localStorages = StorageManager.getInstance().getAvailableStorages();

    private Intent intent;
    /**
     * Stays false until an intent yields a descriptor (or is a normal launch), so each panel keeps
     * retrying the intent until one succeeds; onNewIntent does not reset it.
     */
    private boolean intentHandled;

    public StartupResolver(Intent intent) {
        this.intent = intent;
    }

    public void startup(final Panel panel) {
        int index = panel.getIndex();

        final StartupBundle bundle = resolve(index);
        String localDirectory;
        if (bundle.isLocal()) {
            localDirectory = bundle.path;
        } else {
            // default local folder; a remote explorer, if any, is added once it has been created
            localDirectory = getDefaultLocalStartupDirectory(index);
        }

        // When the bundle is local, this explorer opens at the resolved path; otherwise it opens
        // at a default folder and the remote explorer is added below.
        insertAndOpen(panel, new Explorer(new LocalFileSystem()), localDirectory);

        // A null descriptor means nothing was resolved, so the panel keeps only the local
        // explorer.
        if (!bundle.isLocal() && bundle.descriptor != null) {
            explorerFactory.createFor(bundle.descriptor,
                    new AsyncReturn<Explorer>() {
                        @Override
                        public void onReturn(Explorer explorer) {
                            // Runs whenever the factory returns, after the local explorer was
                            // already inserted, so the remote explorer is added after it.
                            insertAndOpen(panel, explorer, bundle.path);
                        }
                    });
        }
    }

    /**
     * The intent's filters are applied to every explorer this class inserts, including the
     * asynchronously created remote one, and the explorer is opened before it is inserted into the
     * panel.
     */
    void insertAndOpen(Panel panel, Explorer explorer, String directory) {
        // getExtras is checked first because an intent may carry no extras bundle at all.
        if (intent.getExtras() != null && intent.getExtras().containsKey("file_type")) {
            explorer.addFileFilter(new FileTypeFilter(intent.getStringExtra("file_type")));
        }
        if (isActionDirPicker()) {
            explorer.addFileFilter(new DirectoryFilter());
        }

        explorer.open(panel, directory);
        panel.insert(explorer);
    }

    StartupBundle resolve(int panelIndex) {
        FileSystemDescriptor descriptor = null;
        String requestedPath = null;

        // A normal launch carries no location, so it only marks the intent handled and falls
        // through to the saved locations.
        if (isNormalLaunch()) {
            intentHandled = true;
        } else if (!intentHandled) {
            if (isActionView()) {
                try {
                    SEFile file = Utils.getFileFromUri(intent.getData(), intent.getType());
                    if (file.isDirectory()) {
                        requestedPath = file.getPath();
                        descriptor = LocalStorage.LOCAL_DESCRIPTOR;
                    } else {
                        // Only archive files get a descriptor here; any other file leaves the
                        // descriptor null, so the panel falls back to saved locations.
                        // handleActionView also accepts APKs.
                        descriptor = FileTypeHelper.isArchive(file.getDisplayName()) ?
                                ArchiveBrowser.buildDescriptor(getArchiveBrowser(), file) : null;
                    }
                } catch (SEException e) {
                    // On failure the user sees a toast and the descriptor stays null, leading to
                    // the fallbacks below.
                    SEApp.toast(e.getMessage());
                }

            } else if (isActionOpenBookmark()) {
                Bookmark bookmark = getBookmarkToOpen();
                if (bookmark != null) {
                    descriptor = bookmark.getFileSystem();
                    requestedPath = bookmark.getPath();
                }

            } else if (isActionOpenShortcut()) {
                // With no extra_id the id is 0, which is not positive, so unless it equals the
                // local id the descriptor is built from an identifier.
                descriptor = createDescriptor(intent.getLongExtra("extra_id", 0), panelIndex);
                requestedPath = intent.getStringExtra("extra_path");

            } else if (isActionOpenStorage()) {
                RemoteStorage remoteStorage = getStorageToOpen();
                if (remoteStorage != null) {
                    descriptor = remoteStorage.getDescriptor();
                }

            } else if (isActionDirPicker() && intent.hasExtra("extra_path")) {
                requestedPath = intent.getStringExtra("extra_path");
                descriptor = LocalStorage.LOCAL_DESCRIPTOR;
            }
            // The intent counts as handled only if it produced a descriptor; a bookmark or storage
            // that is not found leaves it for the next panel.
            intentHandled = descriptor != null;
        }

        if (descriptor == null) {
            SerializedState state = getDefaultLocation(panelIndex);
            if (state != null) {
                descriptor = createDescriptor(state, panelIndex);
                requestedPath = state.path;
            }
        }

        // The fallback path is whatever an earlier step set, e.g. a shortcut path whose descriptor
        // came back null, or null.
        if (descriptor == null && Preferences.rememberLastFoler()) {
            // A stored id of 0 means no folder was saved for this panel.
            long fsId = Preferences.get(String.format("saved_dir_filesystem_%d", panelIndex), 0L);
            if (fsId != 0) {
                descriptor = createDescriptor(fsId, panelIndex);
                requestedPath = Preferences.get(String.format("saved_dir_path_%d", panelIndex), requestedPath);
            }
        }

        return new StartupBundle(this, descriptor, requestedPath);
    }

    /**
     * Parse panel default location.
     */
    public SerializedState getDefaultLocation(int index) {
        // One preference per panel, e.g. index 1 reads "panel_default_location_1".
        String serialized = Preferences.get(String.format("panel_default_location_%d", index), null);
        if (serialized != null) {
            try {
                // Malformed JSON is logged and treated as no default location.
                return gson.fromJson(serialized, SerializedState.class);
            } catch (Exception e) {
                SELog.w(e);
            }
        }
        return null;
    }

    private String getDefaultLocalStartupDirectory(int index) {
        // Panel 0 uses the second storage and panel 1 the third; with two storages panel 1 falls
        // back to the external storage directory.
        if (localStorages.size() > index + 1) {
            return localStorages.get(index + 1).getPath();
        } else {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    FileSystemDescriptor createDescriptor(SerializedState state, int panelIndex) {
        // A negative id with a valid identifier names a plugin file system; otherwise the long
        // overload decides, and it never reads state.identifier.
        if (state.fsid < 0 && Identifier.isValid(state.identifier)) {
            return PluginRegistry.buildDescriptor(Identifier.decode(state.identifier));
        } else {
            return createDescriptor(state.fsid, panelIndex);
        }
    }

    /**
     * The local id is matched first, positive ids are looked up directly, and any other id is
     * rebuilt from an identifier string.
     */
    FileSystemDescriptor createDescriptor(long fsid, int panelIndex) {
        if (fsid == LocalStorage.LOCAL_DESCRIPTOR.getId()) {
            return LocalStorage.LOCAL_DESCRIPTOR;

        } else if (fsid > 0) {
            return FileSystemDescriptor.getById(fsid);

        } else {
            // An identifier in the intent takes precedence over the one saved for this panel.
            String identifier = intent.hasExtra("extra_identifier")
                    ? intent.getStringExtra("extra_identifier")
                    : Preferences.get(String.format("saved_dir_id_%d", panelIndex), null);
            return PluginRegistry.buildDescriptor(Identifier.decode(identifier));
        }
    }

    /**
     * The new intent also replaces the one seen by later resolve and insertAndOpen calls.
     */
    public void onNewIntent(Intent intent, Panel target) {
        this.intent = intent;
        handleNewIntent(target);
    }

    public boolean isNormalLaunch() {
        return Intent.ACTION_MAIN.equals(intent.getAction());
    }

    public boolean isActionView() {
        String action = intent.getAction();
        return Intent.ACTION_VIEW.equals(action) || "org.openintents.action.VIEW_DIRECTORY".equals(action);
    }

    public boolean isActionOpenShortcut() {
        return "com.velvatra.superexplorer2.ACTION_OPEN_SHORTCUT".equals(intent.getAction());
    }

    public boolean isActionOpenBookmark() {
        return "com.velvatra.superexplorer2.ACTION_OPEN_BOOKMARK".equals(intent.getAction());
    }

    public boolean isActionOpenStorage() {
        return "com.velvatra.superexplorer2.ACTION_OPEN_STORAGE".equals(intent.getAction());
    }

    /**
     * Share intents and the custom pick action all count, which makes insertAndOpen add a
     * DirectoryFilter for them.
     */
    public boolean isActionDirPicker() {
        return Intent.ACTION_SEND.equals(intent.getAction()) ||
                Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) ||
                "com.velvatra.superexplorer2.PICK_DIRECTORY".equals(intent.getAction());
    }

    /**
     * Directory-pick intents are not handled for a running panel; only view, bookmark, shortcut
     * and storage actions are routed.
     */
    private void handleNewIntent(Panel target) {
        if (isActionView()) handleActionView(target);
        else if (isActionOpenBookmark()) handleOpenBookmark(target);
        else if (isActionOpenShortcut()) {
            FileSystemDescriptor filesystem = createDescriptor(intent.getLongExtra("extra_id", 0),
                    target.getIndex());
            // An unresolvable shortcut is ignored.
            if (filesystem != null) {
                target.openDescriptor(filesystem, intent.getStringExtra("extra_path"));
            }

        } else if (isActionOpenStorage()) handleOpenStorage(target);
    }

    void handleActionView(Panel target) {
        try {
            SEFile file = Utils.getFileFromUri(intent.getData(), intent.getType());
            // Directories open in the local file system; archives and APKs get a new archive
            // explorer; any other file is ignored.
            if (file.isDirectory()) {
                target.openDescriptor(LocalStorage.LOCAL_DESCRIPTOR, file.getPath());

            } else if (FileTypeHelper.isArchive(file.getDisplayName())
                    || FileTypeHelper.isAPK(file.getDisplayName())) {
                // APKs (AppInfoViewer's Browse) open as zip archives.
                ArchiveBrowser browser = getArchiveBrowser();
                FileSystemDescriptor archive = ArchiveBrowser.buildDescriptor(browser, file);
                Explorer explorer = new Explorer(browser, new LocalFileSystem(), archive);
                // A null directory is passed because the explorer opens the archive descriptor
                // itself.
                explorer.open(target, null);
                target.insert(explorer);
            }
        } catch (SEException e) {
            // Unlike resolve, which shows a toast, errors here show an alert dialog on the panel's
            // context.
            Dialogs.showAlertDialog(target.getContext(), e);
        }
    }

    ArchiveBrowser getArchiveBrowser() {
        // 128 selects the archive browser interface of the archive plugin
        return (ArchiveBrowser) PluginRegistry.getInstance().getLocalPlugin(ArchivePlugin.class).getInterface(128, 0);
    }

    void handleOpenBookmark(Panel target) {
        Bookmark bookmark = getBookmarkToOpen();
        if (bookmark != null) {
            target.openBookmark(bookmark);
        }
    }

    /**
     * The id defaults to 0 when the extra is absent; the lookup result may be null, which both
     * callers check.
     */
    Bookmark getBookmarkToOpen() {
        long id = intent.getLongExtra("extra_id", 0);
        Bookmark bookmark = new Bookmark().setId(id);
        return ((BookmarkTable) SEDatabase.getInstance().getTable("bookmarks")).selectOne(bookmark);
    }

    void handleOpenStorage(Panel target) {
        RemoteStorage remoteStorage = getStorageToOpen();
        if (remoteStorage != null) {
            target.openStorage(remoteStorage);
        }
    }

    RemoteStorage getStorageToOpen() {
        long id = intent.getLongExtra("extra_id", 0);
        // May return null for an unknown id; callers skip the open in that case.
        return RemoteStorage.getById(id);
    }

    /**
     * Panel location state, read from JSON.
     */
    public static class SerializedState {
        /**
         * Compared in createDescriptor: negative values with a valid identifier select a plugin,
         * positive values a registered file system.
         */
        public long fsid;
        public String identifier;
        public String path;
    }

    /**
     * Result of resolve: a descriptor and path, either of which may be null.
     */
    static class StartupBundle {
        final StartupResolver resolver;

        FileSystemDescriptor descriptor;
        String path;

        StartupBundle(StartupResolver resolver, FileSystemDescriptor descriptor, String path) {
            this.resolver = resolver;
            this.descriptor = descriptor;
            this.path = path;
        }

        public boolean isLocal() {
            // A null descriptor counts as not local, which makes startup use the default local
            // folder and skip the remote explorer.
            return descriptor != null && descriptor.getId() == LocalStorage.LOCAL_DESCRIPTOR.getId();
        }
    }
}
