/*
 * Holds a wizard's page tree, built lazily by the subclass's onNewRootPageList on the first call
 * to findByKey, load or getCurrentPageSequence, and relays page callbacks to registered listeners.
 * Pages report changes to this model as their ModelCallbacks. Each onPageDataChanged or
 * onPageTreeChanged is forwarded to the listeners in registration order. save and load round-trip
 * page data through a Bundle keyed by page key.
 */
package com.velvatra.superexplorer2.common.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWizardModel implements ModelCallbacks {

    private PageList       pageList;
    private List<ModelCallbacks> listeners;
    protected Context      context;

    public AbstractWizardModel(Context context) {
        super();
        listeners = new ArrayList<ModelCallbacks>();
        this.context = context;
    }

    private void initPageList() {
        if (pageList == null) {
            pageList = onNewRootPageList();
        }
    }

    public Page findByKey(String key) {
        initPageList();
        return pageList.findByKey(key);
    }

    /**
     * Keys with no matching page are skipped. Each matched page has its data replaced and fires a
     * data-changed notice.
     */
    public void load(Bundle savedValues) {
        initPageList();
        for (String key : savedValues.keySet()) {
            Page page = pageList.findByKey(key);
            if (page != null) {
                page.resetData(savedValues.getBundle(key));
            }
        }
    }

    @Override
    public void onPageDataChanged(Page page, String key) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPageDataChanged(page, key);
        }

    }

    @Override
    public void onPageTreeChanged() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPageTreeChanged();
        }
    }

    public void registerListener(ModelCallbacks listener) {
        listeners.add(listener);
    }

    /**
     * Only pages in the current sequence are written, so pages under unselected branches are left
     * out.
     */
    public Bundle save() {
        Bundle bundle = new Bundle();
        for (Page page : getCurrentPageSequence()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }

    public List<Page> getCurrentPageSequence() {
        initPageList();
        ArrayList<Page> flattened = new ArrayList<Page>();
        pageList.flattenCurrentPageSequence(flattened);
        return flattened;
    }

    public void unregisterListener(ModelCallbacks listener) {
        listeners.remove(listener);
    }

    @Override
    public AbstractWizardModel onGetModel() {
        return this;
    }

    protected abstract PageList onNewRootPageList();
}
