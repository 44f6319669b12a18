/*
 * Plugs WebDAV into the app as a network storage type. It creates WebDavFileSystem instances,
 * shows a label, an icon and a one-line description, and acts as its own setup wizard. The wizard
 * has three pages: connection type, server details and an authentication branch. onPageUpdate
 * copies each edited value into the descriptor held by the wizard model, choosing the handler by
 * the numeric page ids assigned when the pages are built. Choosing a connection type also pushes
 * that type's default port to the server page.
 */
package com.velvatra.superexplorer2.plugins.network.dav;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.NetworkConnectionWizardModel;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.BranchPage;
import com.velvatra.superexplorer2.common.wizard.model.LoginPage;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.RemoteHostPage;
import com.velvatra.superexplorer2.common.wizard.model.SingleFixedChoicePage;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;

public class WebDavInterface extends NetworkStoragePlugin implements WizardInterface {
        public WebDavInterface(Plugin plugin, Identifier identifier) {
                super(plugin, identifier);
        }

        @Override
        public WizardInterface getWizardInterface() {
                // The plugin serves as its own wizard interface.
                return this;
        }

        @Override
        public FileSystem createFileSystem(FileSystemDescriptor fd) {
                return new WebDavFileSystem(fd);
        }

        @Override
        public CharSequence getLabel() {
                return "WebDav";
        }

        @Override
        public Drawable getIcon(FileSystemDescriptor d, MenuInterface.Variant variant) {
                Resources r = SEResources.get();

                if (variant == MenuInterface.Variant.LIGHT) {
                        return r.getDrawable(R.drawable.cloud_webdav_grey);
                } else {
                        return r.getDrawable(R.drawable.cloud_webdav_white);
                }
        }

        @Override
        public String getDescription(FileSystemDescriptor fd) {
                StringBuilder builder = new StringBuilder();

                builder.append(WebDavFileSystem.WEBDAV_MODE.values()[fd.getConnectionType()].name().toLowerCase()).append("://").append(fd.getUsername()).append("@").append(fd.getServer());

                String path = fd.getPath();
                if(!Utils.isStringEmpty(path)) {

                        if(path.charAt(0) != '/') { // if there is no leading slash, then add it
                                builder.append("/");
                        }

                        builder.append(fd.getPath());
                }

                return builder.toString();
        }

        @Override
        public ListItemDecorator getListItemDecorator() {
                return null;
        }

        @Override
        public Page[] getWizardModel(ModelCallbacks callbacks, FileSystemDescriptor fd) {
                // Page ids 1, 4 and 3 are the values onPageUpdate switches on, so they must stay
                // in step with it.
                RemoteHostPage remoteHost = new RemoteHostPage(callbacks , ResUtils.getString(R.string.server_details), 1);

                // The port starts at 443 to match HTTPS, the protocol preselected at position 1.
                remoteHost.getData().putInt("port", 443);
                // The protocol page depends on the server page so that a protocol change can write
                // the default port into it.
                SingleFixedChoicePage protocolPage = (SingleFixedChoicePage) new SingleFixedChoicePage(callbacks, ResUtils.getString(R.string.http_connection_type), 4).setChoices("HTTP", "HTTPS").setValueAtPosition(1).setDependency(remoteHost);
                LoginPage login = new LoginPage(callbacks, ResUtils.getString(R.string.login), 3);
                BranchPage loginOptions = new BranchPage(callbacks, ResUtils.getString(R.string.authentication));
                loginOptions.addBranch(ResUtils.getString(R.string.anonymous));
                // Only the user-name branch carries the login page; the anonymous branch has no
                // follow-up page.
                loginOptions.addBranch(ResUtils.getString(R.string.username_and_password), login.setRequired(true));

                // When editing, the pages start from the stored descriptor; the connection type
                // ordinal doubles as the choice position, and authentication position 0 means
                // anonymous.
                if (fd != null) {
                        remoteHost.init(fd);
                        login.init(fd);
                        protocolPage.setValueAtPosition(fd.getConnectionType());
                        loginOptions.setValueAtPosition(fd.isAnonymous() ? 0 : 1);
                } else {
                        // New connections default to user name and password.
                        loginOptions.setValueAtPosition(1);
                }

                return new Page[] {
                        protocolPage.setRequired(true),
                        remoteHost.setRequired(true),
                        loginOptions.setRequired(true),
                };
        }

        @Override
        public void onPageUpdate(Page changedPage, String key, AbstractWizardModel mWizardModel) {
                FileSystemDescriptor d = ((NetworkConnectionWizardModel)mWizardModel).getFD();
                switch (changedPage.getId()) {
                        case 3:
                                ((LoginPage)changedPage).fillData(d, key);
                                break;
                        case 1:
                                ((RemoteHostPage)changedPage).fillData(d, key);
                                break;
                        case 4:
                                // The choice index is stored as the connection type and is also
                                // the enum ordinal, so index 1 maps to HTTPS and port 443.
                                int i = changedPage.getData().getInt("i");
                                d.setConnectionType(i);
                                int port = WebDavFileSystem.WEBDAV_MODE.values()[i].port();

                                // The port is rewritten only when it differs from the new default,
                                // replacing any custom port, and the server page is notified so
                                // its field refreshes.
                                if(d.getPort() != port) {
                                        changedPage.getDependency().getData().putInt("port", port);
                                        changedPage.getDependency().notifyDataChanged("port");
                                }

                                break;
                }
        }

        @Override
        public FileSystemDescriptor getTemplate() {
                // New connections default to HTTPS.
                return new FileSystemDescriptor().setConnectionType(WebDavFileSystem.WEBDAV_MODE.HTTPS.ordinal());
        }
}
