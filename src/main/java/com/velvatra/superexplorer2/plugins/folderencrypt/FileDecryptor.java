/*
 * Adds a file-tool menu entry that decrypts selected items whose names end in .sec. process does
 * the work on a background thread pool. A single regular file goes through
 * SingleFileDecryptOperation. Any other selection is opened as a CryptFileSystem over the first
 * selected item's path, and that file system's roots are fed to DecryptOperation. The output goes
 * to the parent of the first selected item. Afterwards, selection mode is cleared on the main
 * thread, or an SEException is shown there in an alert dialog.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolMenuInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.FileMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.CommonOpenCallback;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.Collection;
import java.util.regex.Pattern;

class FileDecryptor extends FileToolPlugin implements FileToolMenuInterface
{
    /**
     * Matches names ending in ".sec" case-insensitively because of the (?i) flag, so "notes.SEC"
     * matches as well as "notes.sec". The accept override adds no further filter.
     */
    private ObjectMatcher<SEFile> mMatcher = new FileMatcher(Pattern.compile(".*\\.(?i)(sec)$"))
    {
        @Override
        protected boolean accept(SEFile file)
        {
            return true;
        }

        @Override
        public int getAcceptedElementCount()
        {
            return 1;
        }
    };

    public FileDecryptor(Plugin plugin, Identifier id)
    {
        super(plugin, id);
    }

    @Override
    public void process(final Context context, final Collection<SEFile> files, final FileSystem fileSystem) throws SEException
    {
        // Opening the encrypted file system and starting the operation happen off the calling
        // thread. Any UI work that follows is posted back through SEApp.handler().
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Only a selection of exactly one regular file takes the single-file path. A
                    // lone folder, or several items, fall through to the container path below.
                    if(files.size() == 1 && files.iterator().next().isFile())
                        OperationHelper.execute(new SingleFileDecryptOperation(fileSystem, files, fileSystem.getParent(files.iterator().next())));
                    else
                    {
                        // When several items are selected, only the first item's path is used to
                        // open the container.
                        FileSystemDescriptor descriptor = new FileSystemDescriptor().setPath(files.iterator().next().getPath());
                        CryptFileSystem cryptSystem = new CryptFileSystem(fileSystem, descriptor);
                        // The file system is opened before getRoots is read. If opening throws
                        // SEException, no operation is started and the error reaches the alert
                        // dialog below.
                        cryptSystem.openFileSystem(new CommonOpenCallback(descriptor));
                        OperationHelper.execute(new DecryptOperation(cryptSystem, cryptSystem.getRoots(), fileSystem, fileSystem.getParent(files.iterator().next())));
                    }

                    // The cast assumes the context is the SolidExplorer activity. Panel access is
                    // posted to the main handler because this code runs on a pool thread.
                    SEApp.handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((SolidExplorer)context).panel().disableSelectionMode();
                        }
                    });
                }
                catch(final SEException e)
                {
                    // Errors are caught on the pool thread, but the dialog must be built on the
                    // main thread, hence the post.
                    SEApp.handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Dialogs.showAlertDialog(context, e);
                        }
                    });
                }
            }
        });
    }

    @Override
    public FileToolMenuInterface getMenuInterface()
    {
        return this;
    }

    @Override
    public ObjectMatcher<SEFile> getMatcher()
    {
        return mMatcher;
    }

    @Override
    public Drawable getIcon(MenuInterface.Variant variant)
    {
        return SEResources.get().getDrawable(R.drawable.ic_lock_open_grey);
    }

    @Override
    public CharSequence getLabel()
    {
        return ResUtils.getString(R.string.decrypt);
    }

    @Override
    public long getId()
    {
        return 0;
    }
}
