/*
 * Receives events from the panel's search view, runs the action bar's own reactions, and forwards
 * each event to the action bar's external search listener when one is set.
 */
package com.velvatra.superexplorer2.panel.ui;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.velvatra.superexplorer2.common.gui.SearchView;

class PanelSearchListener implements SearchView.Listener {
    final PanelActionBar actionBar;

    PanelSearchListener(PanelActionBar actionBar) {
        this.actionBar = actionBar;
    }

    @Override
    public void onSearchEnabled(boolean enabled) {
        actionBar.animateSearch(enabled);
        // clear opsmenu items
        actionBar.overflowMenu.getMenu().clear();
        if (actionBar.searchListener != null) {
            actionBar.searchListener.onSearchEnabled(enabled);
        }
    }


    @Override
    public void onQueryChange(CharSequence query) {
        if (actionBar.searchListener != null)
            actionBar.searchListener.onQueryChange(query);
    }


    @Override
    public void onQuerySubmit(CharSequence query) {
        if (actionBar.searchListener != null)
            actionBar.searchListener.onQuerySubmit(query);
    }


    @Override
    public void onAnimationProgress(float progress, boolean searchEnabled) {
        // handle menu icon translation
        actionBar.getMenuIcon().setTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_ARROW,
                !searchEnabled ? progress + 1 : progress);
    }

}
