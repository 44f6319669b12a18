/*
 * Supplies a context-menu tool that toggles the hidden state of the selected local files. process
 * hands the selected files and the source file system's descriptor id to a BlacklistTask, which
 * does the database work off the calling thread. getMenuInterface builds a menu entry whose
 * matcher accepts a file only when the DirectoryMatcher accepts it and the file is local. The
 * entry reports id 0 and loads its icon from the plugin's own resources.
 */
package com.velvatra.superexplorer2.plugins.blacklist;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface.Variant;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolMenuInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolPlugin;
import com.velvatra.superexplorer2.files.DirectoryMatcher;
import com.velvatra.superexplorer2.files.ObjectMatcher;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.util.ResUtils;

import java.util.Collection;
import java.util.regex.Pattern;

/*
 * This interface processes the files selected in the main application
 * and toggles their hidden state.
 * */
class ContextMenuInterface extends FileToolPlugin {

    public ContextMenuInterface(Plugin holder, Identifier id) {
        super(holder, id);
    }

    /**
     * @param context see {@link Context}
     * @param files   files to hide
     * @param from    the file system the files belong to
     * @throws SEException
     */
    @Override
    public void process(Context context, Collection<SEFile> files, FileSystem from)
            throws SEException {
        // This returns immediately. The outcome is reported later by the task's toast, not by this
        // method or an exception.
        new BlacklistTask(files).execute(from.getDescriptor().getId());
    }

    /**
     * @return the menu entry for this tool
     * @see FileToolMenuInterface
     */
    @Override
    public FileToolMenuInterface getMenuInterface() {
        return new FileToolMenuInterface() {

            // The pattern .* places no name restriction, so acceptance depends only on the
            // DirectoryMatcher's own check and the local check below.
            private DirectoryMatcher mMatcher = new DirectoryMatcher(Pattern.compile(".*")){
                @Override
                protected boolean accept(SEFile file) {
                    return super.accept(file) && file.isLocal();
                }
            };

            @Override
            public long getId() {
                return 0;
            }

            @Override
            public ObjectMatcher<SEFile> getMatcher() {
                return mMatcher;
            }

            @Override
            public Drawable getIcon(Variant v) {
                return getPlugin().getApplicationResources().getDrawable(R.drawable.ic_flip_grey);
            }

            @Override
            public CharSequence getLabel() {
                return ResUtils.getString(R.string.hide);
            }
        };
    }
}
