/*
 * Registers Owncloud as a variant of the WebDAV plugin. It creates OwnCloudFileSystem instances
 * and supplies its own label and icons. It reuses the WebDAV setup wizard, adding an
 * Owncloud-specific server hint and a default connection name. Descriptions and list decorations
 * are turned off by returning null.
 */
package com.velvatra.superexplorer2.plugins.network.dav;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.RemoteHostPage;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;

public class OwncloudInterface extends WebDavInterface {

        public OwncloudInterface(Plugin plugin, Identifier identifier) {
                super(plugin, identifier);
        }

        @Override
        public FileSystem createFileSystem(FileSystemDescriptor fd) {
                return new OwnCloudFileSystem(fd);
        }

        @Override
        public CharSequence getLabel() {
                return "Owncloud";
        }

        @Override
        public Drawable getIcon(FileSystemDescriptor d, MenuInterface.Variant variant) {
                // The light variant gets the grey icon and every other variant gets the white one.
                Resources r = SEResources.get();

                if (variant == MenuInterface.Variant.LIGHT) {
                        return r.getDrawable(R.drawable.cloud_owncloud_grey);
                } else {
                        return r.getDrawable(R.drawable.cloud_owncloud_white);
                }
        }

        @Override
        public String getDescription(FileSystemDescriptor fd) {
                return null;
        }

        @Override
        public ListItemDecorator getListItemDecorator() {
                return null;
        }

        @Override
        public Page[] getWizardModel(ModelCallbacks callbacks, FileSystemDescriptor fd) {
                // The inherited wizard returns the protocol, server and login pages in that order,
                // so index 1 is the server page; reordering the parent's array would break this
                // cast.
                Page[] pages = super.getWizardModel(callbacks, fd);
                RemoteHostPage page = (RemoteHostPage) pages[1];

                // Asks for the installation URL rather than a host, since the Owncloud URL builder
                // accepts a full URL and adds the WebDAV mount point itself.
                page.putHint("server", ResUtils.getString(R.string.owncloud_installation_url));

                // A null descriptor means a new connection, so the default name is filled in only
                // then; editing keeps the stored name.
                if (fd == null) {
                        page.getData().putString("name", "Owncloud");
                }


                return pages;
        }

        @Override
        public void onPageUpdate(Page changedPage, String key, AbstractWizardModel mWizardModel) {
                // Delegates directly, so page edits fill the descriptor exactly as for WebDAV,
                // including the default-port switch on protocol change.
                super.onPageUpdate(changedPage, key, mWizardModel);
        }

        @Override
        public FileSystemDescriptor getTemplate() {
                // Starts from the WebDAV template, which selects HTTPS, and sets the display name.
                return super.getTemplate().setDisplayName("Owncloud");
        }

}
