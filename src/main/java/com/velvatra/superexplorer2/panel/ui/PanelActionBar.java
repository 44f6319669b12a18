/*
 * Drives a panel's action bar: title, subtitle, menu icon, search view, and a second BaseActionBar
 * used in contextual (selection) mode. Search events from the view pass through
 * PanelSearchListener, which animates the title area and forwards them to the external
 * searchListener. enableContextualMode swaps which bar is visible and animates the menu icon,
 * while clipboard mode and picker mode are delegated to the contextual bar. onExplorerChanged must
 * run whenever the shown explorer changes, to refresh the title, the search hint and whether
 * search is available.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.gui.SearchView;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.panel.search.SearchExplorer;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.ViewUtils;

public class PanelActionBar extends BaseActionBar {
    /**
     * Search listener other than internal listener
     */
    SearchView.Listener searchListener;
    /**
     * Internal listener, forwards events to {@link #searchListener}
     */
    private SearchView.Listener internalSearchListener = new PanelSearchListener(this);
    private SearchView searchView;
    private BaseActionBar contextualBar;

    private TextView titleView;
    private TextView counterView;
    private TextView subtitleView;
    private ImageButton menuButton;
    private boolean contextualMode;
    /**
     * When true the selection counter shows a bare number; when false it shows a plural string.
     */
    private boolean numberOnly = true;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public PanelActionBar(Panel panel, View actionBarContainer) {
        // The base bar wraps the action_bar_content child, so container refers to that view. The
        // menu button and search view are looked up in the outer container instead.
        super(panel, actionBarContainer.findViewById(R.id.action_bar_content));
        titleView = (TextView) container.findViewById(R.id.ab_title);
        subtitleView = (TextView) container.findViewById(R.id.ab_subtitle);
        menuButton = (ImageButton) actionBarContainer.findViewById(R.id.ab_icon);
        menuButton.setImageDrawable(new MaterialMenuDrawable(actionBarContainer.getContext(), Color.WHITE, MaterialMenuDrawable.Stroke.THIN));
        searchView = (SearchView) actionBarContainer.findViewById(R.id.search_view);
        // The contextual bar owns the counter view and its own overflow menu.
        contextualBar = new BaseActionBar(panel, actionBarContainer.findViewById(R.id.action_bar_context));
        counterView = (TextView) contextualBar.getView().findViewById(R.id.counter);

        // Listen for state changes
        searchView.setListener(internalSearchListener);
        menuButton.setOnClickListener(actionClickListener);
    }

    public void setShowNumberOnly(boolean numberOnly) {
        this.numberOnly = numberOnly;
    }

    public void updateStatus(Explorer.DirectoryInfo info) {
        subtitleView.setText(info.getDescription());
    }

    /**
     * Example: with 3 files selected and numberOnly set, the counter reads "3". In clipboard mode
     * the x_in_clipboard string is used regardless of numberOnly.
     */
    public void updateStatus(SelectionData<SEFile> selection) {
        // always show selection count
        if (isClipboardModeEnabled()) {
            counterView.setText(ResUtils.getString(R.string.x_in_clipboard, selection.size()));
        } else {
            String numStr = numberOnly ?
                    String.valueOf(selection.size()) :
                    ResUtils.getQuantity(R.plurals.x_items_selected, selection.size());
            counterView.setText(numStr);
        }
    }

    public MaterialMenuDrawable getMenuIcon() {
        return (MaterialMenuDrawable) menuButton.getDrawable();
    }


    public SearchView getSearchView() {
        return searchView;
    }

    public boolean isSearchExpanded() {
        return searchView.isExpanded();
    }

    public void enableSearch(boolean enable) {
        searchView.enableSearch(enable);
    }


    public void setSearchListener(SearchView.Listener listener) {
        searchListener = listener;
    }

    /**
     * When search opens, fades the title area out and slides it left after a 200 ms delay. When
     * search closes, slides it back from the left with no delay. The alpha has only an end value,
     * so it animates from the current alpha.
     */
    final void animateSearch(boolean show) {
        View contents = (View) titleView.getParent();

        int startDelay = show ? 200 : 0;
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                contents,
                PropertyValuesHolder.ofFloat(View.ALPHA, show ? 0 : 1),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, show ? 0 : -contents.getWidth(),
                        show ? -contents.getWidth() : 0));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setStartDelay(startDelay);
        animator.start();
    }

    @Override
    public void setPickerMode() {
        contextualBar.setPickerMode();
    }

    /**
     * The counter is cleared on both paths, so a stale count is not shown when the bar comes back.
     */
    public void enableContextualMode(boolean enabled) {
        contextualMode = enabled;
        counterView.setText(null);
        // show appropriate menu icon
        // check for arrow
        if (enabled) {
            setVisibility(View.GONE);
            contextualBar.setVisibility(View.VISIBLE);
            // animate changes to the contextual bar
            contextualBar.getView().setLayoutTransition(new LayoutTransition());
            getMenuIcon().animateIconState(MaterialMenuDrawable.IconState.CHECK, false);
        } else {
            // The layout transition is removed before hiding, so the contextual bar's changes are
            // not animated while it is leaving.
            contextualBar.getView().setLayoutTransition(null);
            setVisibility(View.VISIBLE);
            // Leaving contextual mode also turns clipboard mode off.
            enableClipboardMode(false);
            contextualBar.setVisibility(View.GONE);
            // The icon returns to an arrow if search is still open, otherwise to the burger.
            final MaterialMenuDrawable.IconState oldState =
                    isSearchExpanded() ? MaterialMenuDrawable.IconState.ARROW : MaterialMenuDrawable.IconState.BURGER;
            getMenuIcon().animateIconState(oldState, false);
        }
    }

    @Override
    public void enableClipboardMode(boolean enabled) {
        contextualBar.enableClipboardMode(enabled);
    }

    @Override
    public boolean isClipboardModeEnabled() {
        return contextualBar.isClipboardModeEnabled();
    }

    public boolean isContextualModeEnabled() {
        return contextualMode;
    }

    /**
     * Does nothing in clipboard mode. Otherwise it opens the overflow of whichever bar is showing.
     */
    public void showMenu() {
        if (!isClipboardModeEnabled()) {
            if (isContextualModeEnabled()) {
                // show contextual menu
                contextualBar.showOverflowPopup();
            } else {
                // show our menu
                showOverflowPopup();
            }
        }
    }

    @Override
    public void onExplorerChanged(Explorer explorer) {
        String title = explorer.getLabel().toString();
        // A search explorer's own label is not used here; the title and the search hint take the
        // parent explorer's label instead.
        if (explorer instanceof SearchExplorer) {
            // use parent explorer label
            title = ((SearchExplorer) explorer).getParentExplorer().getLabel().toString();
        }
        titleView.setText(title);
        searchView.setHint(ResUtils.getString(R.string.search_in_location, title));
        // Search is enabled only when the explorer is a search explorer.
        enableSearch(explorer instanceof SearchExplorer);
        contextualBar.onExplorerChanged(explorer);
    }

    public void onDrawerStateChanged(boolean open) {

    }

    /**
     * Fades the search view and overflow as the drawer opens; an offset of 0.25 gives alpha 0.75.
     * Skipped in contextual mode.
     */
    public void onDrawerSlide(float slideOffset) {
        if (!isContextualModeEnabled()) {
            searchView.setAlpha(1 - slideOffset);
            overflowView.setAlpha(1 - slideOffset);
        }
    }

    /**
     * Fades the main bar's container over 150 ms. Any value other than VISIBLE fades it out.
     */
    @Override
    void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            ViewUtils.fadeIn(container, 150);
        } else {
            ViewUtils.fadeOut(container, 150);
        }
    }
}
