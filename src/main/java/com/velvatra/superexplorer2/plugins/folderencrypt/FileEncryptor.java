/*
 * Adds a file-tool menu entry that encrypts selected items whose names do not already end in .sec.
 * process first shows an EncryptDialog, and work starts only when the dialog returns
 * CryptProperties. A single regular file is then encrypted with SingleFileEncryptOperation and
 * anything else with EncryptOperation, after which selection mode is turned off. The matcher also
 * excludes items inside archives and virtual files.
 */
package com.velvatra.superexplorer2.plugins.folderencrypt;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolMenuInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolPlugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.FileMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.VirtualFile;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.Collection;
import java.util.regex.Pattern;

class FileEncryptor extends FileToolPlugin implements FileToolMenuInterface
{
    /**
     * The negative lookbehind means "a.txt" matches and "a.sec" does not. This pattern carries no
     * (?i) flag, so it is case-sensitive as written.
     */
    protected ObjectMatcher<SEFile> mMatcher = new FileMatcher(Pattern.compile(".*(?<!\\.sec)$"))
    {
        @Override
        protected boolean accept(SEFile file)
        {
            // Also rejects files located inside archives and any VirtualFile, whatever their name.
            return file.getLocationType() != SEFile.LocationType.ARCHIVE && !(file instanceof VirtualFile);
        }
    };

    public FileEncryptor(Plugin plugin, Identifier id)
    {
        super(plugin, id);
    }

    @Override
    public void process(final Context c, final Collection<SEFile> files, final FileSystem fileSystem) throws SEException
    {
        EncryptDialog encryptDialog = new EncryptDialog();
        // Work starts only inside this callback, once the dialog delivers CryptProperties.
        encryptDialog.setCallback(new AsyncReturn<CryptProperties>()
        {
            @Override
            public void onReturn(CryptProperties props)
            {
                // Uses the same split as decryption: exactly one regular file takes the
                // single-file operation, and folders or multi-item selections take
                // EncryptOperation.
                OperationHelper.execute(files.size() == 1 && files.iterator().next().isFile() ?
                        new SingleFileEncryptOperation(fileSystem, files, props) :
                        new EncryptOperation(fileSystem, files, props));

                ((SolidExplorer)c).panel().disableSelectionMode();
            }
        });

        // The cast assumes c is an Activity, whose fragment manager hosts the dialog under the tag
        // "encrypt".
        encryptDialog.show(((Activity)c).getFragmentManager(), "encrypt");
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
        return SEResources.get().getDrawable(R.drawable.ic_lock_grey);
    }

    @Override
    public CharSequence getLabel()
    {
        return ResUtils.getString(R.string.encrypt);
    }

    @Override
    public long getId()
    {
        return 0;
    }
}
