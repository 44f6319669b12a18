/*
 * Lets the browser open items ending in .sec. createFileSystem wraps a descriptor in a
 * CryptFileSystem on top of the parent file system. For a regular file, handleFileOpen builds and
 * opens a SingleCryptFile on a background thread. It then uses an AsyncResultReceiver to register
 * the result in FileSystemCache and hand the encrypted file plus its file system to the caller's
 * callback. Failures other than interruption appear as an alert dialog, and non-files are declined
 * by returning false.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.exceptions.SEInterruptedException;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.interfaces.AsyncResult;
import com.velvatra.superexplorer2.common.interfaces.AsyncResultReceiver;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.BrowserPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.FileMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.CommonOpenCallback;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemCache;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.regex.Pattern;

public class FolderBrowserInterface extends BrowserPlugin
{
    /**
     * Same case-insensitive ".sec" test as the decryptor, anchored at the start with ^.
     */
    private ObjectMatcher<SEFile> mMatcher = new FileMatcher(Pattern.compile("^.*\\.(?i)(sec)$"))
    {
        @Override
        protected boolean accept(SEFile file)
        {
            return true;
        }
    };

    public FolderBrowserInterface(Plugin p, Identifier id)
    {
        super(p, id);
    }

    @Override
    public FileSystem createFileSystem(FileSystem parent, FileSystemDescriptor descriptor)
    {
        return new CryptFileSystem(parent, descriptor);
    }

    @Override
    public ObjectMatcher<SEFile> getMatcher()
    {
        return mMatcher;
    }

    @Override
    public Drawable getIcon(FileSystemDescriptor descriptor, MenuInterface.Variant variant)
    {
        return SEResources.get().getDrawable(R.drawable.ic_lock_white);
    }

    @Override
    public String getDescription(FileSystemDescriptor descriptor)
    {
        return null;
    }

    @Override
    public CharSequence getLabel()
    {
        return ResUtils.getString(R.string.file_encryption);
    }

    @Override
    public boolean handleFileOpen(final Context context, final SEFile file, final FileSystem fileSystem, final FileOpenCallback callback)
    {
        // Returning false for a folder leaves opening to the caller. Returning true means this
        // plugin has taken over and will answer through the callback later.
        if(file.isFile())
        {
            // Receives the outcome of the background open. Any exception from getResult, the cache
            // put or onOpen is caught here. Interruptions are dropped silently, and anything else
            // becomes an alert dialog.
            final AsyncResultReceiver<SingleCryptFile> receiver = new AsyncResultReceiver<SingleCryptFile>()
            {
                @Override
                public void onResultReceived(AsyncResult<SingleCryptFile> result)
                {
                    try
                    {
                        SingleCryptFile singleCryptFs = result.getResult();
                        // The opened file system is placed in the shared cache before the callback
                        // receives it.
                        FileSystemCache.getInstance().put(singleCryptFs);
                        callback.onOpen(singleCryptFs.getEncryptedFile(), singleCryptFs);
                    }
                    catch(Exception e)
                    {
                        if(!(e instanceof SEInterruptedException))
                            Dialogs.showAlertDialog(context, e);
                    }
                }
            };

            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Opening includes asking the callback for the stored password and
                        // unlocking, so it runs on a pool thread. An SEException from construction
                        // or opening is forwarded through sendFail.
                        SingleCryptFile singleCryptFs = new SingleCryptFile(fileSystem, file, buildDescriptor(FolderBrowserInterface.this, file));
                        singleCryptFs.openFileSystem(new CommonOpenCallback(singleCryptFs.getDescriptor()));
                        receiver.sendSuccess(singleCryptFs);
                    }
                    catch(SEException e)
                    {
                        receiver.sendFail(e);
                    }
                }
            });

            // Returns true at once, before the background open has finished.
            return true;
        }
        else
            return false;
    }
}
