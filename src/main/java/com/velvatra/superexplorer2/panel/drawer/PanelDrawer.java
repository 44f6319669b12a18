/*
 * Builds and drives a navigation drawer whose list shows a header view above collapsible
 * categories. The constructor wires the header's buttons and overflow menu, installs the category
 * controller on a DrawerAdapter, and sets the trial and rate prompts from preferences. Header
 * clicks cycle a category's collapse state and animate its arrow drawable. Overflow menu choices
 * launch activities or store a bookmark sort mode, and each is ignored while the header view is
 * disabled.
 */
package com.velvatra.superexplorer2.panel.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.animation.ObjectAnimator;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.velvatra.superexplorer2.PurchaseDialog;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.SEPopupMenu;
import com.velvatra.superexplorer2.common.gui.drawer.DrawerLayout;
import com.velvatra.superexplorer2.filesystem.bookmarks.BookmarkManager;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorageManager;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.preferences.SettingsActivity;
import com.velvatra.superexplorer2.util.Goat;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.ViewUtils;

public class PanelDrawer  {
	/**
	 * Stays null when the parent passed to the constructor is not a DrawerLayout, so isOpen,
	 * onActionItemClick and close become no-ops.
	 */
	private DrawerLayout drawerLayout;
	private int drawerGravity;
	private DrawerAdapter adapter;
	private ListView listView;
	/**
	 * Persists every state change through saveState so the category's collapse state is restored
	 * later.
	 */
	private CategoryController categoryController = new CategoryController() {
		@Override
		public void onHeaderClick(TextView header, Category category) {
			Goat.meeee();
			int img;
			// Cycles through the states: fully collapsed goes to partial with level 0; partial or
			// non-expandable goes to fully collapsed with level 5000; any other state goes to
			// partial with level 0.
			if (category.isFullyCollapsed()) {
				category.collapsePartially();
				img = 0;
			} else {
				if (category.isPartiallyCollapsed() || !category.isExpandable()) {
					category.collapseFully();
					img = 5000;
				} else {
					category.collapsePartially();
					img = 0;
				}
			}
			category.saveState();
			// Index 2 of getCompoundDrawables is the right-hand drawable, whose level is animated
			// to the value chosen above.
			Drawable d = header.getCompoundDrawables()[2];
			ObjectAnimator anim = ObjectAnimator.ofInt(d, "level", img);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.start();
		}
		
		@Override
		public void onExpanderClick(Category category) {
			Goat.meeee();
			category.expand();
			category.saveState();
		}
	};
	
	/**
	 * The parent must contain the R.id.panel_drawer ListView, since later steps use it without a
	 * null check.
	 */
	public PanelDrawer(Context context, ViewGroup parent, MaterialMenuDrawable menu) {
		if (parent instanceof DrawerLayout) {
			drawerLayout = (DrawerLayout) parent;
			drawerLayout.setScrimColor(Color.parseColor("#50000000"));
			drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
		}
		listView = (ListView) parent.findViewById(R.id.panel_drawer);
		
		headerView = View.inflate(context, R.layout.drawer_header, null);
		ViewUtils.tintDrawable(context, ((ImageView) headerView.findViewById(R.id.image)).getDrawable());
		
		View actionOverflow = headerView.findViewById(R.id.action_overflow);
		overflowMenu = new SEPopupMenu(context, actionOverflow);
		overflowMenu.setOnMenuItemClickListener(menuItemClickListener);
		if (Utils.isKitKat()) {
			actionOverflow.setOnTouchListener(overflowMenu.getDragToOpenListener());
		}
		actionOverflow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPrepareOverflow(overflowMenu.getMenu());
				overflowMenu.show();
			}
		});
		
		headerView.findViewById(R.id.action_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (headerView.isEnabled()) {
					Goat.meeee();
					getContext().startActivity(new Intent(getContext(), SettingsActivity.class));
				}
			}
		});
		
		headerView.findViewById(R.id.unlock_full_prompt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PurchaseDialog.show((Activity) getContext(), R.string.res_unlock_full_version);
			}
		});
		
		headerView.findViewById(R.id.rate_prompt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Preferences.edit().putBoolean("app_rated", true).apply();
				showRatePrompt(false);
				Utils.openGooglePlayPage(getContext());
			}
		});
		
		// The header is added before the adapter is created, so it sits above every category row.
		listView.addHeaderView(headerView);
		
		DrawerAdapter adapter = new DrawerAdapter(listView);
		adapter.setCategoryController(categoryController);
		listView.setOnItemClickListener(adapter);
		listView.setDividerHeight(0);
		
		drawerGravity = Gravity.LEFT;
		this.adapter = adapter;
		
		/* check if we're in trial mode and update the header */
		boolean isTrial = Preferences.get("is_in_trial", false);
		showFullVersionUnlock(isTrial);
		if (!Preferences.get("app_rated", false)) {
			showRatePrompt(!isTrial);
		}
	}
	
	/**
	 * Passing true also hides the rate prompt, so both prompts are never shown together by this
	 * path.
	 */
	public void showFullVersionUnlock(boolean isTrial) {
		headerView.findViewById(R.id.unlock_full_prompt).setVisibility(isTrial ? View.VISIBLE : View.GONE);
		if (isTrial) {
			showRatePrompt(false);
		}
	}
	
	public boolean isUnlockButtonVisible() {
		return headerView.findViewById(R.id.unlock_full_prompt).getVisibility() == View.VISIBLE;
	}
	
	public void showRatePrompt(boolean show) {
		headerView.findViewById(R.id.rate_prompt).setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public boolean isOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerGravity); 
	}
	
	public void addCategory(Category category) {
		adapter.addCategory(category);
	}
	
	/**
	 * Detaches the categories the adapter holds.
	 */
	public void onDestroy() {
		adapter.detachCategories();
	}

	/**
	 * Closes the drawer if it is visible on the left gravity, otherwise opens it.
	 */
	public void onActionItemClick() {
		if (drawerLayout != null) {
			if (drawerLayout.isDrawerVisible(drawerGravity)) {
				drawerLayout.closeDrawer(drawerGravity);
			} else {
				drawerLayout.openDrawer(drawerGravity);
			}
		}
	}
	
	/**
	 * Package-private and assigned in the constructor before any listener that reads them can run.
	 */
	View headerView;
	SEPopupMenu overflowMenu;
	
	/**
	 * Returns false without acting while the header view is disabled, which lets the header's
	 * enabled state block all menu actions.
	 */
	private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			Goat.meeee();
			if (!headerView.isEnabled()) {
				return false;
			}
			
			switch (item.getItemId()) {
			case R.id.action_settings:
				getContext().startActivity(new Intent(getContext(), SettingsActivity.class));
				break;
				
			case R.id.action_storage_manager:
				// Started for a result with request code 1001; the bookmark manager below uses
				// 1002, so the activity can tell the results apart.
				Intent storageManagerIntent = new Intent(getContext(), RemoteStorageManager.class);
				((Activity) getContext()).startActivityForResult(storageManagerIntent, 1001);
				break;
				
			case R.id.action_bookmark_manager:
				Intent bookmarkManagerIntent = new Intent(getContext(), BookmarkManager.class);
				((Activity) getContext()).startActivityForResult(bookmarkManagerIntent, 1002);
				break;
				
			case R.id.action_about:
				getContext().startActivity(new Intent(getContext(), SettingsActivity.class).setAction("about"));
				break;
				
			case R.id.action_exit:
				SEApp.sendMenuOptionEvent("Exit");
				((Activity) getContext()).finish();
				break;
				
			case R.id.action_send_bug_report:
				Utils.sendLogs((Activity) getContext());
				break;
				
			case R.id.action_support:
				SEApp.sendMenuOptionEvent("Support");
				Utils.launchSupportSite((Activity) getContext());
				return true;
				
			// The four sort entries store bookmark_sort as name=1, time=0, usage=2, custom=3.
			case R.id.action_sort_by_name:
				Preferences.edit().putInt("bookmark_sort", 1).apply();
				break;
			
			case R.id.action_sort_by_time:
				Preferences.edit().putInt("bookmark_sort", 0).apply();
				break;
			
			case R.id.action_sort_by_usage:
				Preferences.edit().putInt("bookmark_sort", 2).apply();
				break;
			
			case R.id.action_sort_custom:
				Preferences.edit().putInt("bookmark_sort", 3).apply();
				break;
			}
			
			return true;
		}
	};
	
	/**
	 * The menu is inflated only when it is still empty, so repeated opens reuse the same items.
	 */
	void onPrepareOverflow(Menu menu) {
		Goat.meeee();
		if (menu.size() == 0) {
			MenuInflater inflater = new MenuInflater(getContext());
			inflater.inflate(R.menu.panel_drawer, menu);
		}
		
		// The id of the sort mode read from preferences is used as a menu item id, so the current
		// mode appears checked each time the menu opens.
		int mode = CategorySortInterface.Mode.fromPreferences().getId();
		MenuItem selected = menu.findItem(mode);
		selected.setChecked(true);
	}
	
	/**
	 * Callers cast this to Activity, so the ListView must belong to an Activity context.
	 */
	Context getContext() {
		return this.listView.getContext();
	}
	
	/**
	 * Closes the left drawer only; does nothing when no DrawerLayout was found.
	 */
	public void close() {
		Goat.meeee();
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(drawerGravity);
		}
	}
}
