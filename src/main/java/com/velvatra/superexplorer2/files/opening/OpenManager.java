/*
 * Decides how files are opened, shared and cast. open, openWithPrompt and openAs build the file
 * system's open intent. A stored per-extension association, a single matching app or a
 * FileOpenSheet choice (which is saved to the associations table) then picks the target app.
 * openInternal sends the launch to casting, to MediaStreamingService, to a direct startActivity,
 * or to TempManager so a local copy is downloaded first. share builds its intent lazily through
 * ShareIntentCreator. Every dialog, package query and launch uses BaseActivity.current, so a
 * current activity must exist when these methods run.
 */
package com.velvatra.superexplorer2.files.opening;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEFileNotFoundException;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.files.TempManager;
import com.velvatra.superexplorer2.files.opening.ui.FileOpenSheet;
import com.velvatra.superexplorer2.files.opening.ui.NFCActionProvider;
import com.velvatra.superexplorer2.files.opening.ui.PublicLinkActionProvider;
import com.velvatra.superexplorer2.files.opening.ui.ShareSheet;
import com.velvatra.superexplorer2.files.opening.ui.UrlDialog;
import com.velvatra.superexplorer2.files.stream.BitmapSource;
import com.velvatra.superexplorer2.files.stream.FileSource;
import com.velvatra.superexplorer2.files.stream.MediaStreamingService;
import com.velvatra.superexplorer2.files.stream.StreamSource;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.UrlFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.plugins.apps.AppInfoViewer;
import com.velvatra.superexplorer2.plugins.imageviewer.ImageViewer;
import com.velvatra.superexplorer2.plugins.musicplayer.MusicPlayer;
import com.velvatra.superexplorer2.plugins.recents.Recents;
import com.velvatra.superexplorer2.plugins.texteditor.TextEditor;
import com.velvatra.superexplorer2.plugins.videocast.VideoCast;
import com.velvatra.superexplorer2.thumbs.FileTypeHelper;
import com.velvatra.superexplorer2.util.MimeTypes;
import com.velvatra.superexplorer2.util.NFCHelper;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.WifiHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class OpenManager {
    /**
     * Fully qualified names of the app's own viewer activities. They are used as component class
     * names for the built-in associations and for the APK viewer lookup.
     */
    private static final String IMAGE_VIEWER = ImageViewer.class.getName();
    private static final String MUSIC_PLAYER = MusicPlayer.class.getName();
    private static final String VIDEO_CAST = VideoCast.class.getName();
    private static final String TEXT_EDITOR = TextEditor.class.getName();
    private static final String APP_VIEWER = AppInfoViewer.class.getName();

    /**
     * Created on the thread that constructs the manager. openFile posts its failure toasts here,
     * so they run on that thread even when the launch happens inside a download or service
     * callback.
     */
    private Handler handler = new Handler();
    /**
     * Queried with template FileAssociation objects that carry only an extension and a streaming
     * flag. A null result from selectOne means no stored row, and every caller checks for it.
     */
    FileAssociationTable associationTable = (FileAssociationTable)
            SEDatabase.getInstance().getTable("associations");

    /**
     * Returns the static current activity rather than a stored context, so results follow
     * whichever BaseActivity is current at call time.
     */
    final Activity getContext() {
        return BaseActivity.current;
    }

    /**
     * Builds a ShareSheet whose intent is produced on demand by ShareIntentCreator. When the user
     * picks an app, the intent gets an explicit component and is launched. At most one extra
     * action is offered. A public-link action is offered when exactly one file is shared and the
     * system supports feature 5. Otherwise an NFC send is offered for local files when NFCHelper
     * can send.
     */
    public void share(Collection<SEFile> files, FileSystem system) {

        final ShareSheet sheet = new ShareSheet();
        sheet.setArguments(new Bundle());
        sheet.setShareIntentCreator(new ShareIntentCreator(files, system));
        sheet.setCallback(new AsyncReturn<ActivityItem>() {
            @Override
            public void onReturn(ActivityItem item) {
                // Read at choice time rather than captured earlier, because the public-link dialog
                // may have replaced the sheet's intent through changeIntent.
                final Intent intent = sheet.getIntent();
                intent.setClassName(item.activityInfo.packageName, item.activityInfo.name);
                // For remote non-secure systems, getShareUri points at TempManager local copies.
                // The launch is therefore passed as the callback of downloadAndOpen instead of
                // running immediately.
                if(!(system instanceof LocalFileSystem) && !system.isSecure()) {
                    TempManager.getInstance().downloadAndOpen(files, system, new Runnable() {
                        @Override
                        public void run() {
                            openFile(getContext(), intent);
                        }
                    }, intent);
                } else {
                    openFile(getContext(), intent);
                }
            }
        });

        // The public-link check comes first, so a single file on a system with that feature never
        // gets the NFC action, even when it is local.
        if(files.size() == 1 && system.isFeatureSupported(5)) {
            sheet.setExtraActionProvider(new PublicLinkActionProvider() {

                @Override
                public void onActionSelected() {
                    showPublicLinkDialog(sheet, files.iterator().next(), system);
                }
            });
        } else if(system.getLocationType() == SEFile.LocationType.LOCAL && NFCHelper.get().canSendFiles()) {
            sheet.setExtraActionProvider(new NFCActionProvider() {
                @Override
                public void onActionSelected() {
                    NFCHelper.get().send(sheet.getActivity(), files);
                }
            });
        }

        sheet.show(getContext().getFragmentManager(), "open_file_dialog");

        SEApp.sendBehaviorEvent("Share");
    }

    void showPublicLinkDialog(final ShareSheet sheet, final SEFile file, final FileSystem system) {
        UrlDialog dialog = new UrlDialog() {
            @Override
            protected void onShareLink(String link) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(link), "text/*");
                sheet.changeIntent(intent);
            }

            @Override
            protected void onDismiss(boolean closeSheet) {
                if(closeSheet) {
                    sheet.dismiss();
                }
            }

            @Override
            protected String loadUrl() throws SEException {
                return system.getPublicUrl(file);
            }
        };
        dialog.show(getContext().getFragmentManager(), "linkDialog");
    }

    /**
     * Looks up by Utils.getExtension and a false streaming flag. open instead uses
     * associationExtension and the intent's streaming flag, so for secure or streaming files the
     * two lookups can see different rows.
     */
    public boolean hasDefaultAssociation(SEFile file) {
        FileAssociation fa = new FileAssociation(0, Utils.getExtension(file), null, null, false);
        FileAssociation result = associationTable.selectOne(fa);
        return result != null && result.isDefault();
    }

    public void open(SEFile file, FileSystem fileSystem, Extras extras) {
        open(file, fileSystem, extras, false);

        SEApp.sendBehaviorEvent("Open");
    }

    /**
     * Same flow as open, but it always shows the chooser and ignores any stored default.
     */
    public void openWithPrompt(SEFile file, FileSystem fileSystem, Extras extras) {
        open(file, fileSystem, extras, true);

        SEApp.sendBehaviorEvent("Open", "With");
    }

    /**
     * Replaces only the MIME type of the open intent and keeps its data URI, then always prompts.
     * Streaming is passed as false and no stored association is supplied, so promptUser resolves
     * one from the extension.
     */
    public void openAs(SEFile file, FileSystem fileSystem, Extras extras, String mime) {
        final Intent intent = fileSystem.getOpenIntent(file);
        intent.setDataAndType(intent.getData(), mime);
        if(extras != null && extras.bundle != null) {
            intent.putExtras(extras.bundle);
        }
        promptUser(file, fileSystem, intent, null, false, extras);

        SEApp.sendBehaviorEvent("Open", "As");
    }

    /**
     * Missing files only produce a toast. Otherwise a stored default whose component is still
     * installed is used directly. With no default, a single resolving app is launched without
     * saving anything. Zero or several apps lead to the chooser. For example, a default app that
     * was uninstalled throws NameNotFoundException, and the chooser then opens with that
     * association preset.
     */
    private void open(final SEFile file, final FileSystem system, final Extras extras, boolean showPrompt) {

        if (!file.exists()) {
            Toast.makeText(getContext(), new SEFileNotFoundException(file.getPath(), false).getMessage(), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = system.getOpenIntent(file);
            // Read before the extras bundle is merged in, so extras cannot switch a file to or
            // from streaming.
            boolean streaming = intent.getBooleanExtra("streaming", false);
            if(extras != null && extras.bundle != null) {
                intent.putExtras(extras.bundle);
            }

            if (showPrompt) {
                promptUser(file, system, intent, null, streaming, extras);
                return;
            }

            // The template carries the streaming flag as well as the extension, so the same
            // extension can have separate streaming and non-streaming rows.
            String extension = associationExtension(file);
            final FileAssociation fa = new FileAssociation(0, extension, null, null, streaming);
            FileAssociation assoc = associationTable.selectOne(fa);

            PackageManager pm = getContext().getPackageManager();
            if(assoc != null && assoc.isDefault()) {
                try {
                    // Checks only that the stored component still exists. The result itself is
                    // unused; the exception selects the fallback.
                    pm.getActivityInfo(assoc.component, 0);
                    intent.setComponent(assoc.component);
                    openInternal(file, system, intent, streaming, extras);
                } catch(PackageManager.NameNotFoundException e) {
                    SELog.i(e);
                    promptUser(file, system, intent, assoc, streaming, extras);
                }
            } else {
                // queryIntentActivities may append the app's own APK viewer, so an archive with
                // one external installer still counts as two choices and prompts.
                final List<ResolveInfo> apps = queryIntentActivities(getContext(), intent);
                if(apps.size() == 1) {
                    final ResolveInfo ri = apps.get(0);
                    intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                    openInternal(file, system, intent, streaming, extras);
                } else {
                    promptUser(file, system, intent, assoc, streaming, extras);
                }
            }
        }
    }

    /**
     * Secure files take the extension of the name returned by Utils.cutExtension, with isDirectory
     * passed along. All other files use their own extension. Every association lookup and save
     * goes through this key.
     */
    private static String associationExtension(SEFile file) {
        return file.isSecure()
                ? Utils.getExtension(Utils.cutExtension(file), file.isDirectory())
                : Utils.getExtension(file);
    }

    /**
     * Picks the association shown preselected in the chooser. An empty extension gives none.
     * Without a caller-supplied association, a built-in viewer chosen by file type takes priority
     * over any stored row. Only when neither exists does the stored row apply.
     */
    private void promptUser(final SEFile file, final FileSystem system, final Intent intent, FileAssociation assoc, final boolean streaming, final Extras extras) {
        final String extension = associationExtension(file);
        final FileAssociation fa;
        if(Utils.isStringEmpty(extension)) {
            fa = null;
        } else if(assoc == null) {
            FileAssociation module = getAppModuleForFile(file, extension);
            if(module == null) {
                FileAssociation temp = new FileAssociation(0, extension, null, null, streaming);
                module = associationTable.selectOne(temp);
            }
            fa = module;
        } else {
            fa = assoc;
        }

        final FileOpenSheet sheet = new FileOpenSheet();
        Bundle args = new Bundle();
        args.putParcelable("intent", intent);
        args.putParcelable("association", fa);
        sheet.setArguments(args);

        sheet.setCallback(new FileOpenSheet.Callback() {
            @Override
            public void onChoice(ActivityItem item, int choice) {
                // The chosen app and type are written into the shared fa object, or into a new one
                // when fa is null, even with an empty extension. The result is then inserted.
                // Repeated choices on one sheet reuse and re-save the same object.
                FileAssociation association = fa;
                if(association == null) {
                    association = new FileAssociation(choice, extension, item.activityInfo.packageName, item.activityInfo.name, streaming);
                } else {
                    association.type = choice;
                    association.className = item.activityInfo.name;
                    association.pkg = item.activityInfo.packageName;
                    association.stream = streaming;
                }
                // Sets an explicit component before openInternal, which then treats the app's own
                // activities as internal through isSolidActivity.
                intent.setClassName(association.pkg, association.className);
                associationTable.insert(association);

                openInternal(file, system, intent, streaming, extras);
            }
        });
        // On Android, showing a dialog fragment after the activity has saved its state throws
        // IllegalStateException. The error is logged and no chooser appears.
        try {
            sheet.show(getContext().getFragmentManager(), "open_file_dialog");
        } catch (IllegalStateException e) {
            SELog.e(e);
        }
    }

    /**
     * Checks image, then music, then video, then text by file name, and the first match wins. Each
     * result points at this package's matching viewer with type 1 and streaming false. Other files
     * get null.
     */
    private FileAssociation getAppModuleForFile(SEFile f, String extension) {
        String se = SEApp.get().getPackageName();
        return FileTypeHelper.isImage(f.getName())
                ? new FileAssociation(1, extension, se, IMAGE_VIEWER, false)
                : FileTypeHelper.isMusic(f.getName())
                ? new FileAssociation(1, extension, se, MUSIC_PLAYER, false)
                : FileTypeHelper.isVideo(f.getName())
                ? new FileAssociation(1, extension, se, VIDEO_CAST, false)
                : FileTypeHelper.isText(f.getName())
                ? new FileAssociation(1, extension, se, TEXT_EDITOR, false)
                : null;
    }

    /**
     * Prepares the intent and routes it, in priority order: the local player activity is cast,
     * streaming intents go through the service, and local, virtual, internal, http or
     * FileProvider-external data launch directly. Everything else is downloaded by TempManager
     * before launch. The file is added to Recents in every case.
     */
    final void openInternal(final SEFile file, final FileSystem system, final Intent intent, final boolean streaming, final Extras extras) {
        // Lets the receiving app read content URIs in the intent data without holding its own
        // permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String className = "";
        if (intent.getComponent() != null) {
            className = intent.getComponent().getClassName();
        }

        // Only the app's own activities receive the SEFile and the file-system descriptor, which
        // they need to read the file themselves.
        boolean internal = isSolidActivity(intent.getComponent());
        if (internal) {
            intent.putExtra("file1", file);
            intent.putExtra("fsdescriptor", system.getDescriptor());
        }

        // NEW_TASK is added only for non-secure systems, so secure files open in the current task.
        if (!system.isSecure()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Own activities and http data can be opened without a local copy
        if (internal || intent.getData().getScheme().startsWith("http")) {
            internal = true;
        }

        // Matched by exact class name, so casting applies only when the chosen component is that
        // player activity, whatever the streaming flag says.
        if ("com.velvatra.superexplorer2.cast.mediaplayer.LocalPlayerActivity".equals(className)) {
            cast(file, system, intent, extras);
        } else if (streaming) {
            stream(file, system, intent, extras);
        } else if (file instanceof LocalFile || file instanceof VirtualFile
                || internal || FileProvider.isExternalUri(intent.getData())) {
            openFile(getContext(), intent);
        } else {
            TempManager.getInstance().downloadAndOpen(getContext(), file, system, new Runnable() {
                @Override
                public void run() {
                    openFile(getContext(), intent);
                }
            }, intent);
        }

        // Runs right after routing, so the file appears in Recents even when the download or the
        // launch later fails.
        Recents.add(file);
    }

    /**
     * A prefix match on the class name, so any component whose class lives under this package
     * counts as internal, whatever package name it reports.
     */
    public static boolean isSolidActivity(ComponentName cn) {
        return cn != null && cn.getClassName().startsWith("com.velvatra.superexplorer2");
    }

    /**
     * Never throws to the caller. A missing activity shows the "no activity" toast and any other
     * exception is logged with a generic error toast. Both toasts are posted through the handler.
     */
    final void openFile(final Context context, final Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException nf) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.no_activity_found_to_open_this_file, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            SELog.e(e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The primary file is the first source and any extras files follow in order. The launch
     * happens only after the service is bound and has been given the sources.
     */
    private void stream(final SEFile root, final FileSystem system, final Intent intent, final Extras extras) {
        final List<StreamSource> list = new ArrayList<>();
        list.add(new FileSource(root, system));
        if(extras != null && extras.files != null) {
            for(SEFile file : extras.files) {
                list.add(new FileSource(file, system));
            }
        }
        MediaStreamingService.bind(new MediaStreamingService.ServiceBinder() {
            @Override
            public void onBind(MediaStreamingService service) {
                service.stream(intent, list, system);
                openFile(getContext(), intent);
            }
        });
    }

    private void cast(final SEFile file, final FileSystem system, final Intent intent, Extras extras) {
        File f = new LocalFile(file.getPath()).getFile();

        final WifiHelper helper = new WifiHelper();
        String ip = helper.getIP();
        if(ip == null) ip = "localhost";
        final Uri uri = Uri.parse("http://" + ip + ":57871" + Uri.fromFile(f).getEncodedPath());

        intent.setDataAndType(uri, intent.getType());

        final List<StreamSource> list = new ArrayList<>();
        list.add(new FileSource(file, system));
        // The metadata bundle is built while the list holds only the primary file, so it describes
        // that file alone. buildBundleForCast may append a thumbnail source, which then sits
        // before the extras files.
        final Bundle bundle = buildBundleForCast(file, uri, intent.getType(), list);
        intent.putExtra("media", bundle);
        if(extras != null && extras.files != null) {
            for(SEFile f2 : extras.files) {
                list.add(new FileSource(f2, system));
            }
        }

        MediaStreamingService.bind(new MediaStreamingService.ServiceBinder() {
            @Override
            public void onBind(MediaStreamingService service) {
                service.stream(intent, list, system);
                openFile(getContext(), intent);
            }
        });
    }

    /**
     * Same address scheme as cast, except that a UrlFile keeps its own URI. The path is encoded
     * with "/" left intact, so /music/a b.mp3 becomes /music/a%20b.mp3. The sources are handed to
     * the streaming service, but no activity is started. The caller uses the returned metadata
     * bundle.
     */
    public static Bundle prepareFileForCast(final Intent intent, final SEFile file, final FileSystem system) {
        final Uri uri;
        if(file instanceof UrlFile) {
            uri = file.uri();
        } else {
            String ip = new WifiHelper().getIP();
            if(ip == null) ip = "localhost";
            uri = Uri.parse("http://" + ip + ":57871" + Uri.encode(file.getPath(), "/"));
        }

        final MimeTypes mimeTypes = MimeTypes.getInstance();
        String mime = mimeTypes.getType(file);

        final List<StreamSource> list = new ArrayList<>();
        list.add(new FileSource(file, system));
        Bundle bundle = buildBundleForCast(file, uri, mime, list);

        MediaStreamingService.bind(new MediaStreamingService.ServiceBinder() {
            @Override
            public void onBind(MediaStreamingService service) {
                service.stream(intent, list, system);
            }
        });

        return bundle;
    }

    /**
     * Fills the title, subtitle, URL and content type of the cast metadata. The "studio" line
     * starts with the formatted size, and each extra fact is added after " | ". A local image with
     * EXIF width 4000 and length 3000 gives "<size> | 4000x3000". Extra metadata is read only for
     * a non-null MIME type on a file that is local, or whose real file is local.
     */
    private static Bundle buildBundleForCast(SEFile f, Uri uri, String mime, List<StreamSource> list) {
        final Bundle bundle = new Bundle();

        bundle.putString("com.google.android.gms.cast.metadata.TITLE", f.getDisplayName());
        bundle.putString("com.google.android.gms.cast.metadata.SUBTITLE", f.getPath());
        bundle.putString("movie-urls", uri.toString());

        bundle.putString("content-type", mime);

        final StringBuilder studio = new StringBuilder();
        studio.append(Utils.formatSize(f.getSize()));

        final List<String> images = new ArrayList<String>();
        String filePath = f.getPath();
        final String fileName;
        // Virtual files are read through their real file's path, because the metadata readers need
        // a path to the actual data.
        if(f.getLocationType() == SEFile.LocationType.VIRTUAL) {
            fileName = ((VirtualFile) f).getRealFile().getPath();
        } else {
            fileName = f.getPath();
        }
        if(mime != null && (f instanceof VirtualFile ? ((VirtualFile) f).getRealFile().isLocal() : f.isLocal())) {
            if(mime.startsWith("image")) {
                // The same URL is added twice, and the audio and video thumbnail branches do the
                // same, so the images list holds two entries whenever one is found.
                images.addAll(Arrays.asList(uri.toString(), uri.toString()));
                if(f instanceof LocalFile) {
                    try {
                        ExifInterface exif = new ExifInterface(fileName);
                        String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
                        String height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                        // Skips the dimensions when either tag is missing or the width is "0".
                        if(width != null && height != null && !width.equals("0")) {
                            studio.append(" | " + width + "x" + height);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                if(mime.startsWith("audio")) {
                    try {
                        retriever.setDataSource(fileName);
                        byte[] data = retriever.getEmbeddedPicture();
                        if(data != null && data.length > 0) {
                            // The thumbnail is registered as a BitmapSource at the file path plus
                            // "/thumb.png", the same suffix appended to the file's URL path, with
                            // the host taken from the cast URI.
                            String url = "http://" + uri.getHost() + ":57871" + uri.getEncodedPath() + "/thumb.png";
                            list.add(new BitmapSource(data, f.getPath() + "/thumb.png"));
                            images.addAll(Arrays.asList(url, url));
                        }
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            // A missing bitrate makes parseLong throw. The catch below then skips
                            // the bitrate but keeps any thumbnail already added.
                            long bitrate = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                            studio.append(" | " + Utils.formatBitrate(bitrate));
                        }
                    } catch (Exception e) {
                        SELog.e(e);
                    }
                } else if(mime.startsWith("video")) {
                    try {
                        retriever.setDataSource(fileName);
                        Bitmap frame = retriever.getFrameAtTime();
                        if(frame != null) {
                            String url = "http://" + uri.getHost() + ":57871" + uri.getEncodedPath() + "/thumb.png";
                            list.add(new BitmapSource(frame, f.getPath() + "/thumb.png"));
                            images.addAll(Arrays.asList(url, url));
                        }
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            studio.append(Utils.extractSimpleVideoMetadata(f, retriever));
                        }
                    } catch (Throwable e) {
                        SELog.e(e);
                        System.gc();
                    }
                }
                // Runs after either branch, and also when the MIME type is neither audio nor
                // video, so the retriever created above is always released.
                try {
                    retriever.release();
                } catch (IOException e) {
                    SELog.e(e);
                }
            }
        }

        bundle.putString("com.google.android.gms.cast.metadata.STUDIO", studio.toString());
        bundle.putStringArrayList("images", (ArrayList<String>) images);

        return bundle;
    }

    /**
     * Returns the default-category activities for the intent. For ACTION_VIEW of a type ending in
     * the package-archive MIME, the app's own AppInfoViewer is appended when it resolves. The list
     * returned by the PackageManager is modified in place.
     */
    public static List<ResolveInfo> queryIntentActivities(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            final String type = intent.getType();
            if(type != null && type.endsWith("vnd.android.package-archive")) {
                final ResolveInfo info = getApkViewer(context);
                if(info != null) {
                    list.add(info);
                }
            }
        }

        return list;
    }

    /**
     * Resolves the viewer by explicit component within this context's package. It returns the
     * first match, or null when the activity cannot be resolved.
     */
    static ResolveInfo getApkViewer(Context context) {
        ComponentName cn = new ComponentName(context, APP_VIEWER);
        Intent i = new Intent().setComponent(cn);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, 0);
        return list.isEmpty() ? null : list.get(0);
    }

	/**
	 * Optional open inputs. bundle is merged into the open intent, and files become additional
	 * stream sources after the primary file when streaming or casting.
	 */
	public static class Extras {
        Bundle bundle;
        List<SEFile> files;
    }

    /**
     * Builds the share intent on the first call and caches it, so later calls from the sheet
     * return the same instance and its URIs are computed once.
     */
    public static class ShareIntentCreator implements Callable<Intent> {
        private Collection<SEFile> files;
        private FileSystem system;
        private Intent intent;

        public ShareIntentCreator(Collection<SEFile> files, FileSystem system) {
            this.files = files;
            this.system = system;
        }

        @Override
        public Intent call() throws Exception {
            if(intent == null) {
                Intent shareIntent;
                final MimeTypes mimeTypes = MimeTypes.getInstance();
                // A single file is shared with ACTION_SEND and its exact MIME type.
                if(files.size() == 1) {
                    SEFile file = files.iterator().next();
                    String mime = mimeTypes.getType(file);
                    Uri uri = getShareUri(file);
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType(mime);
                } else {
                    shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    String mime = null;
                    ArrayList<Uri> uris = new ArrayList<>();
                    for(SEFile file : files) {
                        String tempMime = mimeTypes.getType(file);
                        if(tempMime != null) {
                            String type = String.format("%s/*", tempMime.split("/")[0]);
                            if(mime == null) {
                                mime = type;
                            } else {
                                if(!mime.equals(type)) {
                                    mime = "application/*";
                                }
                            }
                        }
                        Uri uri = getShareUri(file);
                        uris.add(uri);
                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    shareIntent.setType(mime);
                }
                intent = shareIntent;
            }
            return intent;
        }

        /**
         * Secure systems share the file's own URI. Local media files prefer a MediaStore URI and
         * fall back to a TempManager local copy. All other files share the TempManager local
         * copy's URI.
         */
        private Uri getShareUri(SEFile file) {
            Uri uri;
            if(system.isSecure()) {
                uri = file.uri();
            } else {
                if (file instanceof LocalFile && FileTypeHelper.isMedia(file.getName())) {
                    uri = Utils.getMediaStoreUri(file);
                    if (uri == null) {
                        uri = TempManager.getInstance().getLocalFile(file).uri();
                    }
                } else {
                    uri = TempManager.getInstance().getLocalFile(file).uri();
                }
            }
            return uri;
        }
    }
}
