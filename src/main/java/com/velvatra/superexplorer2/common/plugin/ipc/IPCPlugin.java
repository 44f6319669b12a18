/*
 * Builds a plugin from an installed package and turns each exported service with "interface"
 * meta-data into a plugin interface. The constructor copies the package's label, icon, source path
 * and version, then initInterfaces reads one typed-array resource per service. addInterface
 * switches on that array's first integer, and only type 4 (cloud storage) is built, through
 * createCloudInterface and createWizard. Interfaces are kept in lists keyed by type, and an
 * Identifier's index is a position in its type's list.
 */
package com.velvatra.superexplorer2.common.plugin.ipc;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.PluginInterface;
import com.velvatra.superexplorer2.util.SELog;

import java.util.ArrayList;
import java.util.List;

public class IPCPlugin extends Plugin {
    /**
     * Interface lists keyed by type value. A key exists only after an interface of that type was
     * added.
     */
    private SparseArray<List<PluginInterface>> mInterfaces = new SparseArray<List<PluginInterface>>();
    /**
     * Types that produced an interface, OR-ed together as bits. Since only type 4 is built, this
     * is either 0 or 4.
     */
    private int mTypes;

    public IPCPlugin(PackageInfo info, ServiceInfo[] pluginServices) {
        PackageManager pm = SEApp.get().getPackageManager();
        setPackage(info.packageName);
        setPluginName(info.applicationInfo.loadLabel(pm).toString());
        setIcon(info.applicationInfo.loadIcon(pm));
        setDexPath(info.applicationInfo.sourceDir);
        setVersion(info.versionCode);

        initInterfaces(pluginServices);
    }

    /**
     * Services that are not exported, have no meta-data or lack the "interface" key are skipped.
     * The meta-data value is read as the resource id of a typed array.
     */
    private void initInterfaces(ServiceInfo[] pluginServices) {
        Resources res = getPluginResources();
        for (ServiceInfo serviceInfo : pluginServices) {
            if (serviceInfo.exported && serviceInfo.metaData != null
                    && serviceInfo.metaData.containsKey("interface")) {
                TypedArray interfaces = res.obtainTypedArray(serviceInfo.metaData.getInt("interface"));
                addInterface(res, interfaces, serviceInfo.name);
            }
        }
    }

    private void addInterface(Resources res, TypedArray ipcInterface, String serviceClass) {
        // Index 0 of the array holds the interface type. A missing value gives 0, which falls to
        // the default branch.
        int type = ipcInterface.getInt(0, 0);
        PluginInterface pluginInterface = null;
        switch (type) {
            // cloud storage interface
            case 4:
                pluginInterface = createCloudInterface(res, ipcInterface, serviceClass);
                break;
            default:
                SELog.e("Unsupported interface type for IPC plugin!");
                // Each path recycles the array once: this branch recycles it here, and
                // createCloudInterface recycles it after reading.
                ipcInterface.recycle();
        }

        if (pluginInterface != null) {
            mTypes |= type;

            List<PluginInterface> typedInterfaces = mInterfaces.get(type);
            if (typedInterfaces == null) {
                typedInterfaces = new ArrayList<PluginInterface>();
                mInterfaces.put(type, typedInterfaces);
            }
            typedInterfaces.add(pluginInterface);
        }
    }

    private PluginInterface createCloudInterface(Resources res, TypedArray ipcInterface, String serviceClass) {
        String label = ipcInterface.getString(1);
        String description = ipcInterface.getString(2);
        // Indexes 1 to 4 of the interface array are the label, the description, the id of a
        // two-item icon array and the id of the wizard page list.
        TypedArray bitmaps = res.obtainTypedArray(ipcInterface.getResourceId(3, 0));
        TypedArray wizardPages = res.obtainTypedArray(ipcInterface.getResourceId(4, 0));

        CloudPluginIPC pluginInterface = new CloudPluginIPC(
                this, new Identifier(this, 4,
                getInterfaceCount(4)), serviceClass);
        pluginInterface.setLabel(label)
                .setDescription(description)
                .setIcons(bitmaps.getDrawable(0), bitmaps.getDrawable(1))
                .setWizard(createWizard(pluginInterface, res, wizardPages));
        bitmaps.recycle();
        ipcInterface.recycle();
        wizardPages.recycle();
        return pluginInterface;
    }

    private WizardInterfaceIPC createWizard(CloudPluginIPC reference, Resources res, TypedArray wizardPages) {
        PageInfo[] pagesInfo = new PageInfo[wizardPages.length()];
        for (int i = 0; i < wizardPages.length(); i++) {
            // Each entry is the id of another typed array holding the page id, then an optional
            // title, required flag (true if unreadable) and choice texts. Shorter arrays keep the
            // PageInfo defaults.
            TypedArray pageInfo = res.obtainTypedArray(wizardPages.getResourceId(i, 0));
            PageInfo wizardPage = new PageInfo(pageInfo.getInt(0, 0));
            if (pageInfo.length() > 1) {
                wizardPage.setTitle(pageInfo.getString(1));
            }
            if (pageInfo.length() > 2) {
                wizardPage.setRequired(pageInfo.getBoolean(2, true));
            }
            if (pageInfo.length() > 3) {
                wizardPage.setChoices(pageInfo.getTextArray(3));
            }
            pagesInfo[i] = wizardPage;
            pageInfo.recycle();
        }
        return new WizardInterfaceIPC(pagesInfo, reference);
    }

    @Override
    public PluginInterface getInterface(Identifier id) {
        // Expects a type that has a registered list and an index inside that list, as assigned in
        // createCloudInterface.
        List<PluginInterface> typedInterfaces = mInterfaces.get(id.getType());
        return typedInterfaces.get(id.getInterfaceIndex());
    }

    @Override
    public int getTypes() {
        return mTypes;
    }

    @Override
    public int getInterfaceCount(int type) {
        List<PluginInterface> typedInterfaces = mInterfaces.get(type);
        return typedInterfaces == null ? 0 : typedInterfaces.size();
    }

}
