/*
 * Gets and caches Storage Access Framework documents for storage roots and for files beneath them.
 * getDocumentRoot first uses the cache or an already persisted write grant. Otherwise it shows a
 * confirm dialog in a loop, starts the tree picker through the activity set by onNewActivity, and
 * blocks on mLock until onUriReceived hands over the picked URI or null. A pick is accepted only
 * when the tree's name equals the storage directory's name. findFile resolves a path below a root
 * by building a tree URI through reflection, or else by walking and caching directories.
 */
package com.velvatra.superexplorer2.filesystem.local.external;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.provider.DocumentFile;

import com.velvatra.superexplorer2.PermissionHelper;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.dialogs.ConfirmDialog;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.StorageManager;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;

/**
 * SuperExplorer
 * Handle the approval of external storage via the Storage Access Framework,
 * and make it cleaner to use.
 * <p/>
 * you have to call onNewActivity to get the best out of it
 */
public class ExternalStoragePermissionGrant {
    /**
     * Request code sent with the tree-picker intent so the activity result can be matched to this
     * request.
     */
    public static final int GRANT_CODE = 44;
    /**
     * Weak, so the singleton does not hold a finished activity; the field stays null until
     * onNewActivity runs, and several methods dereference it directly.
     */
    WeakReference<Activity> mActivityRef;
    private static ExternalStoragePermissionGrant instance;
    /**
     * Rendezvous between the thread blocked in getDocumentRoot and whoever calls onUriReceived.
     */
    private final UriHolder mLock = new UriHolder(this);
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Map of path -> document (storage roots and traversed directories).
     */
    private HashMap<String, DocumentFile> mCache = new HashMap<>();

    public static ExternalStoragePermissionGrant getInstance() {
        // Lazy creation without synchronization, so concurrent first calls could each build an
        // instance.
        if (instance == null) instance = new ExternalStoragePermissionGrant();
        return instance;
    }

    /**
     * Sets the activity used to start the grant request.
     */
    public void onNewActivity(Activity activity) {
        mActivityRef = new WeakReference<>(activity);
    }

    /**
     * Retrieve the DocumentFile representing the storage.
     *
     * @param desiredStorage A LocalStorage object to obtain the DocumentFile for
     * @return The root document. Null if there was an error obtaining access to the storage
     * (e.g. user denied access). The result will be cached for future calls.
     */
    public DocumentFile getDocumentRoot(LocalStorage desiredStorage) {
        String rootPath = desiredStorage.getPath();

        // A cache hit skips all permission checks, so a root stays usable until its entry is
        // removed.
        if (mCache.containsKey(rootPath)) {
            return mCache.get(rootPath);
        }

        // A persisted grant from an earlier session avoids prompting the user again.
        Uri grantedUri = findGrantedUri(desiredStorage);
        if (grantedUri != null) {
            return persistAndCreateRoot(grantedUri, rootPath);
        }
        int message = R.string.sd_card_grant_first;
        // The loop repeats while the user confirms; after a rejected pick the message changes to
        // the follow-up text.
        while (ConfirmDialog.show(message, ResUtils.getString(message), ResUtils.getString(R.string.grant), null)) {
            synchronized (mLock) {
                // Cleared before starting the picker, so a result left over from an earlier
                // request is not read as this one.
                mLock.received = false;
            }
            // This may call onUriReceived(null) on this same thread before waiting; the received
            // flag lets the wait loop below exit at once instead of blocking forever.
            startGrantActivity();
            try {
                /* Wait until onUriReceived hands over the result */
                Uri uri;
                // Blocks this thread until onUriReceived has delivered a result, which may already
                // have happened on this thread.
                synchronized (mLock) {
                    while (!mLock.received) mLock.wait();
                    uri = mLock.uri;
                }

                // A null result (cancelled pick, no activity, no picker app) ends the whole
                // request through the catch below and returns null.
                if (uri == null) throw new InterruptedException();

                // A tree whose name does not match returns null here, so the loop prompts again
                // with the follow-up message.
                uri = checkUri(uri, rootPath);

                if (uri != null) return persistAndCreateRoot(uri, rootPath);

            } catch (InterruptedException e) {
                SELog.w("Permission grant interrupted");
                return null;
            }

            message = R.string.sd_card_grant_next;
        }

        // Records a null result in the holder when the user declines the dialog.
        onUriReceived(null);
        return null;
    }

    @TargetApi(19)
    DocumentFile persistAndCreateRoot(Uri grantedUri, String rootPath) {
        // Persisting the read and write grant lets findGrantedUri find it after a restart; the
        // annotation ties this to API 19.
        SEApp.get().getContentResolver().takePersistableUriPermission(grantedUri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        DocumentFile rootDocument = DocumentFile.fromTreeUri(SEApp.get(), grantedUri);
        // Keyed by the storage path, so the next getDocumentRoot for this storage returns straight
        // from the cache.
        mCache.put(rootPath, rootDocument);
        return rootDocument;
    }

    void startGrantActivity() {
        Activity activity = mActivityRef.get();
        if (activity == null) {
            // Reporting null releases the thread waiting in getDocumentRoot.
            onUriReceived(null);
            return;
        }
        try {
            // The result arrives later through the activity, not from this call.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), GRANT_CODE);
        } catch (ActivityNotFoundException e) {
            SELog.e(e);
            onUriReceived(null);
        }
    }

    /**
     * Notify the request that uri was grant by the user
     *
     * @param uri The uri granted by the user, or null in case of error
     */
    public void onUriReceived(Uri uri) {
        synchronized (mLock) {
            mLock.uri = uri;
            mLock.received = true;
            // Wakes the single waiter; if no one is waiting yet, the received flag carries the
            // result.
            mLock.notify();
        }
    }

    @TargetApi(19)
    private Uri findGrantedUri(LocalStorage desiredStorage) {
        List<UriPermission> permissions = SEApp.get().getContentResolver().getPersistedUriPermissions();
        String rootPath = desiredStorage.getPath();

        for (UriPermission permission : permissions) {
            final Uri uri = checkPermission(permission, rootPath);
            if (uri != null) return uri;
        }
        return null;
    }

    @TargetApi(19)
    private Uri checkPermission(UriPermission permission, String rootPath) {
        // Read-only grants are skipped; only write grants count.
        if (!permission.isWritePermission()) return null;
        return checkUri(permission.getUri(), rootPath);
    }

    private Uri checkUri(Uri uri, String rootPath) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(SEApp.get(), uri);
        if (documentFile == null) return null;

        // For example rootPath "/storage/ABCD" gives "ABCD", which must equal the picked tree's
        // display name.
        String desiredName = new File(rootPath).getName();
        if (!desiredName.equals(documentFile.getName())) return null;
        return uri;
    }

    public DocumentFile findFile(String filePath) {
        DocumentFile originFile = null;
        if (PermissionHelper.hasPermissions(mActivityRef.get())) {
            LocalStorage storage = StorageManager.getInstance().getStorageDeviceForPath(filePath);
            String rootPath = storage.getPath();

            originFile = getDocumentRoot(storage);

            if (originFile != null && !filePath.equals(rootPath)) {
                // The +1 skips the separator: root "/storage/ABCD" and file
                // "/storage/ABCD/Music/a.mp3" give "Music/a.mp3". Uri.encode turns the slash into
                // %2F before it is appended to the root tree URI string.
                String relativePath = filePath.substring(rootPath.length() + 1);
                try {
                    // No existence check is made here; the document is built straight from the
                    // constructed URI.
                    originFile = create(Uri.parse(originFile.getUri().toString() + Uri.encode(relativePath)));
                } catch (Exception e) {
                    SELog.e(e);
                    // Reached only when the reflective construction throws; it falls back to a
                    // lookup by name.
                    originFile = createTraversing(originFile, filePath, rootPath);
                }
            }
        }
        return originFile;
    }

    /**
     * Builds a TreeDocumentFile for the given uri directly through reflection.
     */
    public static DocumentFile create(Uri uri) throws Exception {
        // The class and its constructor are reached through reflection and made accessible; the
        // parent argument is passed as null.
        Class<?> c = Class.forName("android.support.v4.provider.TreeDocumentFile");
        Constructor constructor = c.getDeclaredConstructor(new Class[]{DocumentFile.class, Context.class, Uri.class});
        constructor.setAccessible(true);
        return (DocumentFile) constructor.newInstance(new Object[]{null, SEApp.get(), uri});
    }

    DocumentFile createTraversing(DocumentFile root, String filePath, String rootPath) {
        DocumentFile originFile;

        // Tries an exact cached entry first, then one findFile in a cached parent, and walks from
        // the root only as the last step.
        originFile = mCache.get(filePath);
        if (originFile == null) {
            DocumentFile parent = mCache.get(Utils.getParentPath(filePath));

            if (parent != null) {
                originFile = parent.findFile(Utils.getNameFromPath(filePath));
            } else {
                // Assumes filePath lies strictly under rootPath, as findFile ensures; components
                // are split on "/".
                String pathComponents[] = filePath.substring(rootPath.length() + 1).split("/");
                originFile = root;
                StringBuilder joinedPath = new StringBuilder(rootPath);

                for (String component : pathComponents) {

                    // Each step is a child lookup by name; a missing component ends the walk with
                    // null.
                    originFile = originFile.findFile(component);
                    if (originFile == null) break;
                    joinedPath.append("/").append(component);
                    // Only directories are cached, so later files in them take the single-lookup
                    // parent path.
                    if (originFile.isDirectory()) mCache.put(joinedPath.toString(), originFile);
                }
            }
        }
        return originFile;
    }

    public void onFileRemoved(String path) {
        // Removes only this exact key; cached entries for paths below it stay.
        mCache.remove(path);
    }

    /**
     * Data holder for create a synchronization rendezvous point
     */
    static class UriHolder {
        final ExternalStoragePermissionGrant grant;

        Uri uri;

        /**
         * Tells "no result yet" apart from a delivered null, since null is a valid result.
         */
        boolean received;

        UriHolder(ExternalStoragePermissionGrant grant) {
            this.grant = grant;
        }
    }

    /**
     * Display a dialog prompting the user whether to grant access to external storage
     */
    static class DialogPrompt implements Runnable {
        final ExternalStoragePermissionGrant grant;
        int message;

        public DialogPrompt(ExternalStoragePermissionGrant grant, int message) {
            this.grant = grant;
            this.message = message;
        }

        @Override
        public void run() {
            // With no activity to show the dialog on, a null result releases any waiting thread.
            Context context = grant.mActivityRef.get();
            if (context == null) {
                grant.onUriReceived(null);
                return;
            }

            Dialogs.showConfirmDialog(context, message, R.string.grant, new Dialogs.DialogDismissListener() {
                @Override
                public void dialogDismiss(SEDialog dialog, int buttonResId, String tag) {
                    // The positive button starts the picker; any other dismissal reports null.
                    if (buttonResId == R.id.button1) {
                        grant.startGrantActivity();
                    } else {
                        grant.onUriReceived(null);
                    }
                    dialog.dismiss();
                }
            });

        }
    }
}
