/*
 * Turns the child views of an action bar container into action buttons and keeps their visibility
 * in step with the panel's state. Each focusable child found at construction gets a MenuItem tag
 * built from a MenuBuilder, so taps and overflow popup choices both reach panel.onActionItemClick
 * as a MenuItem plus an id. Clipboard mode swaps the regular actions for paste and new folder,
 * picker mode hides the file actions and shows select, and on explorer changes (outside those
 * modes) the actions follow what the file system supports. Focusability marks which children count
 * as actions, so changing it also decides whether showActions will touch a child.
 */
package com.velvatra.superexplorer2.panel.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Clipboard;
import com.velvatra.superexplorer2.common.gui.SEPopupMenu;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.util.ViewUtils;

public class BaseActionBar {

    protected View overflowView;
    protected PopupMenu overflowMenu;
    protected ViewGroup container;
    private boolean clipboardMode;
    protected Panel panel;
    private boolean pickerMode;

    /**
     * Handles only the overflow button, which opens the popup.
     */
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.action_overflow:
                    showOverflowPopup();
                    break;
            }
        }
    };

    /**
     * Passes the MenuItem stored under menu_tem_tag together with the view id, so the panel
     * handles button taps the same way as popup choices.
     */
    protected View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            panel.onActionItemClick(
                    (MenuItem) view.getTag(R.id.menu_tem_tag), view.getId()
            );
        }
    };

    /**
     * Shows the view's plain tag, if any, as a short toast and always consumes the long press.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getTag() != null) {
                Toast.makeText(panel.getContext(), v.getTag().toString(), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };

    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return panel.onActionItemClick(item, item.getItemId());
        }
    };

    /**
     * Listeners are attached once here, so only children present and set up at this point become
     * action buttons.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public BaseActionBar(Panel panel, View view) {
        this.panel = panel;
        container = (ViewGroup) view;
        overflowView = view.findViewById(R.id.action_overflow);
        overflowMenu = new SEPopupMenu(view.getContext(), overflowView);
        setOnClickListener(actionClickListener);
        setOnMenuItemClickListener(menuItemClickListener);
    }

    public View getOverflowView() {
        return overflowView;
    }

    public ViewGroup getView() {
        return container;
    }

    /**
     * Acts only on a real change; entering clipboard mode hides the regular actions and leaving
     * restores them.
     */
    public void enableClipboardMode(boolean enable) {
        if (clipboardMode != enable) {
            showActions(!enable);
            clipboardMode = enable;
        }
    }

    public boolean isClipboardModeEnabled() {
        return clipboardMode;
    }

    /**
     * Feature checks are skipped while clipboard or picker mode controls the buttons.
     */
    public void onExplorerChanged(Explorer explorer) {
        if (!isClipboardModeEnabled() && !pickerMode) {
            applyFeatures(explorer);
        }
    }

    /**
     * Hides each file-changing action that exists and makes select visible and focusable; missing
     * views are ignored, and the flag then blocks applyFeatures.
     */
    public void setPickerMode() {
        View view;
        setVisibility(container.findViewById(R.id.action_copy), View.GONE);
        setVisibility(container.findViewById(R.id.action_cut), View.GONE);
        setVisibility(container.findViewById(R.id.action_delete), View.GONE);
        setVisibility(container.findViewById(R.id.action_share), View.GONE);
        setVisibility(container.findViewById(R.id.action_rename), View.GONE);
        setVisibility(container.findViewById(R.id.action_transfer), View.GONE);
        view = container.findViewById(R.id.action_select);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setFocusable(true);
        }
        pickerMode = true;
    }

    void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Each child gets the long-click toast; the focusable overflow button opens the popup, and
     * every other focusable child, plus the select button even while unfocusable, receives a fresh
     * MenuItem whose id matches the view id.
     */
    private void setOnClickListener(View.OnClickListener listener) {

        int count = container.getChildCount();
        View v;
        MenuBuilder menu = new MenuBuilder(panel.getContext());

        for (int i = 0; i < count; i++) {
            v = container.getChildAt(i);
            v.setOnLongClickListener(longClickListener);
            if (v.getId() == R.id.action_overflow && v.isFocusable()) {
                v.setOnClickListener(overflowClickListener);
                continue;
            } else if (v.isFocusable() || v.getId() == R.id.action_select) {
                v.setTag(R.id.menu_tem_tag, menu.add(0, v.getId(), 0, ""));
                v.setOnClickListener(listener);
            }
        }
    }

    private void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        overflowMenu.setOnMenuItemClickListener(listener);
    }

    /**
     * Showing fades the container to full alpha while scaling its height from 0 to 1 over 300 ms,
     * making it visible as the animation starts; any other value fades it out over 150 ms.
     */
    void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(container,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0, 1.0f)
            ).setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    container.setVisibility(View.VISIBLE);
                }
            });
            animator.start();
        } else {
            ViewUtils.fadeOut(container, 150);
        }
    }

    void showActions(boolean show) {
        // Paste and new folder are toggled the opposite way of the other actions;
        // the clipboard's own action and the accept button are left as they are
        if (container.getLayoutTransition() == null) {
            container.setLayoutTransition(new LayoutTransition());
        }

        // The action tied to this panel's clipboard is looked up by the id the Clipboard instance
        // stores.
        View clipboardAction = container.findViewById(Clipboard.getInstance(panel.getIndex()).action);

        for (int i = 0, count = container.getChildCount(); i < count; i++) {
            View view = container.getChildAt(i);
            // Unfocusable children, such as actions disabled by applyFeatures, are skipped and
            // keep their current visibility.
            if (view.isFocusable()) {
                if (view.getId() != R.id.action_new_folder && view.getId() != R.id.action_paste) {
                    if (view != clipboardAction && view.getId() != R.id.action_accept) {
                        view.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                } else {
                    showViewDelayed(view, !show);
                }
            }
        }
    }

    public boolean hasAction(int id) {
        return container.findViewById(id) != null;
    }

    /**
     * Any show still pending from an earlier call is removed first, so a quick hide after a show
     * cannot be undone 200 ms later.
     */
    void showViewDelayed(final View view, boolean show) {
        view.removeCallbacks((Runnable) view.getTag(R.id.callback_tag));
        if (!show) {
            view.setVisibility(View.GONE);
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                }
            };
            // The runnable is kept under callback_tag so the next call can remove it.
            view.postDelayed(runnable, 200);
            view.setTag(R.id.callback_tag, runnable);
        }
    }

    /**
     * Visibility and focusability are only written when the visibility has to change; new folder
     * keeps its visibility and only its focusability follows the feature.
     */
    private void applyFeatures(Explorer explorer) {
        // Feature 4 governs both new folder and delete, feature 6 governs rename
        boolean mkdir = explorer.getFileSystem().isFeatureSupported(4);
        // Cut is offered whenever the file system is not read-only.
        boolean cut = !explorer.getFileSystem().isReadOnly(null);
        boolean rename = explorer.getFileSystem().isFeatureSupported(6);

        int deleteCode = (mkdir ? View.VISIBLE : View.GONE);
        int cutCode = (cut ? View.VISIBLE : View.GONE);
        int renameCode = (rename ? View.VISIBLE : View.GONE);

        int childCount = container.getChildCount();
        View child;

        for (int i = 0; i < childCount; i++) {
            child = container.getChildAt(i);
            switch (child.getId()) {
                case R.id.action_new_folder:
                    child.setFocusable(mkdir);
                    break;
                case R.id.action_cut:
                    if (child.getVisibility() != cutCode) {
                        child.setVisibility(cutCode);
                        child.setFocusable(cut);
                    }
                    break;
                case R.id.action_delete:
                    if (child.getVisibility() != deleteCode) {
                        child.setVisibility(deleteCode);
                        child.setFocusable(mkdir);
                    }
                    break;
                case R.id.action_rename:
                    if (child.getVisibility() != renameCode) {
                        child.setVisibility(renameCode);
                        child.setFocusable(rename);
                    }
            }
        }
    }

    /**
     * The panel fills or adjusts the overflow menu just before it is shown.
     */
    void showOverflowPopup() {
        panel.onPrepareOverflowMenu(overflowMenu);
        overflowMenu.show();
    }

}
