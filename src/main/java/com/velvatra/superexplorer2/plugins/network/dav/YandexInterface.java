/*
 * Plugin for Yandex WebDAV storage that acts as its own connection wizard. getWizardModel builds
 * two pages, a display name and a required login, and onPageUpdate copies each page's input into
 * the wizard's descriptor by page id. getTemplate presets a new descriptor, and createFileSystem
 * turns each descriptor into a WebDavFileSystem.
 */
package com.velvatra.superexplorer2.plugins.network.dav;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.velvatra.superexplorer2.NetworkConnectionWizardModel;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.interfaces.MenuInterface.Variant;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.common.wizard.model.AbstractWizardModel;
import com.velvatra.superexplorer2.common.wizard.model.LoginPage;
import com.velvatra.superexplorer2.common.wizard.model.ModelCallbacks;
import com.velvatra.superexplorer2.common.wizard.model.Page;
import com.velvatra.superexplorer2.common.wizard.model.SingleInputPage;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.util.ResUtils;

public class YandexInterface extends NetworkStoragePlugin implements WizardInterface {

    public YandexInterface(Plugin plugin, Identifier identifier) {
        super(plugin, identifier);
    }

    @Override
    public WizardInterface getWizardInterface() {
        // Returning itself means the wizard is driven by getWizardModel and onPageUpdate below.
        return this;
    }

    @Override
    public FileSystem createFileSystem(FileSystemDescriptor descriptor) {
        return new WebDavFileSystem(descriptor);
    }

    @Override
    public CharSequence getLabel() {
        return "Yandex";
    }

    @Override
    public Drawable getIcon(FileSystemDescriptor descriptor, Variant variant) {
        Drawable icon;
        Resources r = SEResources.get();
        // Only the LIGHT variant gets the grey drawable; every other variant gets the white one.
        if (variant == Variant.LIGHT) {
            icon = r.getDrawable(R.drawable.cloud_yandex_grey);
        } else {
            icon = r.getDrawable(R.drawable.cloud_yandex_white);
        }
        return icon;
    }

    @Override
    public String getDescription(FileSystemDescriptor descriptor) {
        return null;
    }

    @Override
    public Page[] getWizardModel(ModelCallbacks callbacks,
                                 FileSystemDescriptor descriptor) {
        // Page ids 2 and 3 must match the cases in onPageUpdate; if either side changes alone,
        // that page's input is never written to the descriptor.
        SingleInputPage name = new SingleInputPage(callbacks, ResUtils.getString(R.string.display_name), 2);
        final LoginPage loginPage = new LoginPage(callbacks, ResUtils.getString(R.string.login), 3);
        if (descriptor != null) {
            // Editing an existing connection prefills both pages; the name is stored under the key
            // "_" in the page data.
            name.getData().putString("_", descriptor.getDisplayName());
            loginPage.init(descriptor);
        }

        // Only the login page is marked required, so the display name may be left empty.
        return new Page[]{name, loginPage.setRequired(true)};
    }

    @Override
    public void onPageUpdate(Page page, String value, AbstractWizardModel model) {
        // The cast assumes the wizard model is a NetworkConnectionWizardModel; any other model
        // throws ClassCastException here.
        NetworkConnectionWizardModel wizard = (NetworkConnectionWizardModel) model;
        FileSystemDescriptor fd = wizard.getFD();
        // Pages with ids other than 2 and 3 are ignored.
        switch (page.getId()) {
            case 2:
                // The value argument is used as the key into the page's data, not as the name
                // itself.
                fd.setDisplayName(page.getData().getString(value));
                break;
            case 3:
                ((LoginPage) page).fillData(fd, value);
                break;
        }
    }

    @Override
    public FileSystemDescriptor getTemplate() {
        FileSystemDescriptor fd = new FileSystemDescriptor();
        // Presets the server and HTTPS mode. The mode is stored as an enum ordinal, so reordering
        // WEBDAV_MODE changes what saved connections mean. The system property
        // "yandex.webdav.server" names another server (a host or a URL).
        fd.setServer(System.getProperty("yandex.webdav.server", "webdav.yandex.com")).setDisplayName("Yandex")
                .setConnectionType(WebDavFileSystem.WEBDAV_MODE.HTTPS.ordinal());
        return fd;
    }

    @Override
    public ListItemDecorator getListItemDecorator() {
        return null;
    }
}
