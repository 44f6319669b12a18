/*
 * Registers SFTP as a network storage plugin. It supplies the filesystem built from a connection
 * descriptor, the icons, the label, the setup wizard and a one-line URL-style description of a
 * connection.
 */
package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface.Variant;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.Utils;

public class SFTPInterface extends NetworkStoragePlugin {
    public SFTPInterface(Plugin plugin, Identifier id) {
        super(plugin, id);
    }

    public FileSystem createFileSystem(FileSystemDescriptor fsd) {
        return new SFTPFileSystem(fsd);
    }

    public Drawable getIcon(FileSystemDescriptor fsd, Variant variant) {
        Resources res = SEResources.get();
        // The LIGHT variant uses the grey icon and every other variant uses the white one.
        return variant == Variant.LIGHT ? res.getDrawable(R.drawable.cloud_sftp_grey) : res.getDrawable(R.drawable.cloud_sftp_white);
    }

    public ListItemDecorator getListItemDecorator() {
        // Returns null, so no list item decorator is supplied for SFTP entries.
        return null;
    }

    public CharSequence getLabel() {
        return "SFTP";
    }

    public String getDescription(FileSystemDescriptor fsd) {
        StringBuilder sb = new StringBuilder();
        sb.append("sftp://");
        if (!fsd.isAnonymous()) {
            sb.append(fsd.getUsername()).append("@");
        }
        sb.append(fsd.getServer());
        String path = fsd.getPath();
        if (!Utils.isStringEmpty(path)) {
            // Adds a slash only when the path lacks one, so "/data" gives "host/data" rather than
            // "host//data". An empty or null path adds nothing after the server.
            if (path.charAt(0) != '/') {
                sb.append("/");
            }
            sb.append(path);
        }
        return sb.toString();
    }

    public WizardInterface getWizardInterface() {
        return new SFTPWizard();
    }
}
