package com.velvatra.superexplorer2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.gui.HorizontalPager;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.plugin.MediaPluginCategory;
import com.velvatra.superexplorer2.common.plugin.PluginCategory;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.ToolsCategory;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.files.FileProvider;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemCache;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.bookmarks.BookmarkCategory;
import com.velvatra.superexplorer2.filesystem.bookmarks.BookmarkItem;
import com.velvatra.superexplorer2.filesystem.local.external.ExternalStoragePermissionGrant;
import com.velvatra.superexplorer2.filesystem.storage.StorageDevice;
import com.velvatra.superexplorer2.filesystem.storage.StoragesCategory;
import com.velvatra.superexplorer2.operations.OperationExecutor;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.operations.ui.OperationWindowController2;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.panel.StartupResolver;
import com.velvatra.superexplorer2.panel.drawer.Category;
import com.velvatra.superexplorer2.panel.drawer.CategoryClickListener;
import com.velvatra.superexplorer2.panel.drawer.PanelDrawer;
import com.velvatra.superexplorer2.panel.explorer.ExplorerStack;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.preferences.SettingsActivity;
import com.velvatra.superexplorer2.util.SELog;

/**
 * The main screen: two panels side by side in a HorizontalPager (one page each, or both on one
 * page in dual mode), the drawer with storages, bookmarks, collections and tools, and the window
 * of the running operation. The welcome pages come first until the license is accepted.
 * Subclassed by the pickers.
 */
public class SolidExplorer extends BaseActivity implements PopupMenu.OnMenuItemClickListener, Panel.PanelCallback
{
	/** Sent after a redeemed code or a granted phone permission: the licence is checked again. */
	public static final String ACTION_REFRESH = "com.velvatra.superexplorer2.ACTION_REFRESH";

	/** Product id of the full version. */
	static final String FULL_VERSION_SKU = "full_version";

	/** The trial-ends-soon reminder shows during the last days. */
	static final long TRIAL_REMINDER_TIME = 3 * DateUtils.DAY_IN_MILLIS;

	private static final String EXPLORER_STACK_KEY = "explorerStack";

	HorizontalPager pager;
	ExplorerStack explorerStack;
	final Panel[] panels = new Panel[2];
	int focusedPanel;
	PanelDrawer drawer;
	OperationWindowController2 operationWindowController;
	StartupResolver startupResolver;
	private BillingProcessor billingProcessor;
	private boolean created;

	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			checkLicense();
		}
	};

	/** Intent that opens the directory in the main screen. */
	public static Intent openFolderIntent(SEFile dir)
	{
		return new Intent(SEApp.get(), SolidExplorer.class)
				.setAction(Intent.ACTION_VIEW)
				.setData(dir.uri())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// the welcome pages and the license come first
		if (!Preferences.get("license_accepted_v2", false))
		{
			startActivity(new Intent(this, WelcomePage.class));
			finish();
			return;
		}

		// The drawer layout (R.id.drawer_layout, a common.gui.drawer.DrawerLayout) holds the pager
		// of the panels (R.id.pager) and the drawer list (R.id.panel_drawer).
		setContentView(R.layout.activity_solid_explorer);
		pager = (HorizontalPager) findViewById(R.id.pager);

		// explorers of a recreated activity are kept in the retained state
		explorerStack = getState(EXPLORER_STACK_KEY);
		if (explorerStack == null) {
			explorerStack = new ExplorerStack();
		}

		startupResolver = new StartupResolver(getIntent());
		for (int i = 0; i < panels.length; i++)
		{
			Panel panel = new Panel(this, pager, explorerStack, i, getUIMode());
			panel.setPanelCallback(this);
			panel.setPopupMenuClickListener(this);
			if (getUIMode() == 0) {
				panel.setFabClickListener(fabClickListener);
			}
			if (isPickerMode()) {
				panel.setPickerMode();
			}
			pager.addView(panel.getView());
			panels[i] = panel;
		}

		pager.addPageListener(new HorizontalPager.PagerListenerAdapter()
		{
			@Override
			public void onPageChanged(int pageNumber)
			{
				// a swipe to a page, or in dual mode a touch on the other panel, focuses it
				setFocusedPanel(pageNumber);
			}
		});
		setFocusedPanel(0);

		drawer = new PanelDrawer(this, (ViewGroup) findViewById(R.id.drawer_layout), null);
		addDrawerCategories();

		// panels restored from the retained state keep their explorer
		for (Panel panel : panels)
		{
			if (panel.getExplorer() == null) {
				startupResolver.startup(panel);
			}
		}

		OperationExecutor.bind(new OperationExecutor.ServiceBinder()
		{
			@Override
			public void onBind(OperationExecutor executor)
			{
				if (!isFinishing()) {
					operationWindowController = new OperationWindowController2(SolidExplorer.this, executor);
				}
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH));
		}
		created = true;

		PermissionHelper.checkPermissions(this);

		// the trial is checked once per start, not on recreation
		if (savedInstanceState == null) {
			checkLicense();
		} else {
			applyLicenseStatus();
		}
	}

	private void addDrawerCategories()
	{
		StoragesCategory storages = new StoragesCategory();
		storages.setClickListener(new CategoryClickListener<StorageDevice>()
		{
			@Override
			public void onItemClick(int index, Category<StorageDevice> category)
			{
				panel().openStorage(category.getItem(index));
				drawer.close();
			}
		});
		drawer.addCategory(storages);

		BookmarkCategory bookmarks = new BookmarkCategory();
		bookmarks.setClickListener(new CategoryClickListener<BookmarkItem>()
		{
			@Override
			public void onItemClick(int index, Category<BookmarkItem> category)
			{
				panel().openBookmark(category.getItem(index).getBookmark());
				drawer.close();
			}
		});
		drawer.addCategory(bookmarks);

		CategoryClickListener<PluginCategory.Item> pluginClickListener = new CategoryClickListener<PluginCategory.Item>()
		{
			@Override
			public void onItemClick(int index, Category<PluginCategory.Item> category)
			{
				// a plugin opens as its own file system, at its root
				PluginCategory.Item item = category.getItem(index);
				// a general-purpose tool (recent files, blacklist) starts its own screen
				if (item.mPlugin instanceof com.velvatra.superexplorer2.common.plugin.interfaces.GeneralPurposePlugin) {
					((com.velvatra.superexplorer2.common.plugin.interfaces.GeneralPurposePlugin) item.mPlugin).launch(SolidExplorer.this);
				} else {
					panel().openDescriptor(PluginRegistry.buildDescriptor(item.mIdentifier), null);
				}
				drawer.close();
			}
		};
		MediaPluginCategory collections = new MediaPluginCategory();
		collections.setClickListener(pluginClickListener);
		drawer.addCategory(collections);

		ToolsCategory tools = new ToolsCategory();
		tools.setClickListener(pluginClickListener);
		drawer.addCategory(tools);
	}

	/** Each panel has its own action bar. */
	@Override
	protected int getThemeResource()
	{
		return SEResources.getNoActionbarTheme();
	}

	/** UI mode of the panels: 0 normal, 1 directory picker. */
	protected int getUIMode()
	{
		return 0;
	}

	/** True when another app started this activity to pick something. */
	public boolean isPickerMode()
	{
		String action = getIntent().getAction();
		return getUIMode() != 0
				|| Intent.ACTION_GET_CONTENT.equals(action)
				|| Intent.ACTION_PICK.equals(action)
				|| Intent.ACTION_CREATE_SHORTCUT.equals(action)
				|| "com.velvatra.superexplorer2.PICK_DIRECTORY".equals(action);
	}

	public boolean isActionCreateShortcut()
	{
		return Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction());
	}

	/** The focused panel. */
	public Panel panel()
	{
		return panels[focusedPanel];
	}

	public Panel otherPanel()
	{
		return panels[1 - focusedPanel];
	}

	void setFocusedPanel(int index)
	{
		focusedPanel = index;
		for (int i = 0; i < panels.length; i++) {
			panels[i].setActive(i == index);
		}
	}

	/**
	 * Result for a picked file: a content URI of the file provider, readable by the caller.
	 */
	public Intent getFileReturnIntent(FileSystem fileSystem, SEFile file)
	{
		// the provider finds the file system through the cache
		FileSystemCache.getInstance().put(fileSystem);
		Intent intent = new Intent();
		intent.setData(FileProvider.getUri(fileSystem.getDescriptor(), file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	private final View.OnClickListener fabClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			panel().collapseFab();
			switch (v.getId())
			{
				case R.id.action_new_folder:
					OperationHelper.createDirectory(SolidExplorer.this, panel().getExplorer());
					break;
				case R.id.action_new_file:
					OperationHelper.createEmptyFile(SolidExplorer.this, panel().getExplorer());
					break;
			}
		}
	};

	/**
	 * Items of the panels' menus that belong to the activity; anything else goes back to the
	 * panel (false).
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_new_folder:
				OperationHelper.createDirectory(this, panel().getExplorer());
				return true;
			case R.id.action_new_file:
				OperationHelper.createEmptyFile(this, panel().getExplorer());
				return true;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case R.id.action_exit:
				finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onFocus(Panel panel)
	{
		setFocusedPanel(panel.getIndex());
	}

	/** Files are opened by the panel itself; the pickers return them instead. */
	@Override
	public boolean onFileClick(Panel panel, SEFile file)
	{
		if (panel.getIndex() != focusedPanel) {
			setFocusedPanel(panel.getIndex());
		}
		return false;
	}

	@Override
	public void onBurgerClick()
	{
		drawer.onActionItemClick();
	}

	/** Storage became readable: the panels list their folders again. */
	public void onStoragePermissionGranted()
	{
		for (Panel panel : panels)
		{
			if (panel.getExplorer() != null) {
				panel.getExplorer().refresh();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.onRequestPermissionResult(this, permissions, grantResults);
	}

	/** A typed key starts the focused panel's quick filter with that key (ListFilter.startFilter). */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (created && event.isPrintingKey() && !panel().isFiltering())
		{
			panel().startFilter(event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		if (created) {
			startupResolver.onNewIntent(intent, panel());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// the SD card's grant request starts its folder picker from here; onActivityResult answers it
		ExternalStoragePermissionGrant.getInstance().onNewActivity(this);
		if (created)
		{
			for (Panel panel : panels)
			{
				if (panel.getExplorer() != null) {
					panel.onResume();
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (created)
		{
			for (Panel panel : panels)
			{
				if (panel.getExplorer() != null) {
					panel.onAppInbackground();
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		if (created)
		{
			if (drawer.isOpen())
			{
				drawer.close();
				return;
			}
			if (panel().onBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (billingProcessor != null && billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		// the SD card folder the user picked for the grant request, as PluginActivity passes it
		if (requestCode == ExternalStoragePermissionGrant.GRANT_CODE) {
			ExternalStoragePermissionGrant.getInstance().onUriReceived(data == null ? null : data.getData());
		}
		// a storage or bookmark tapped in the managers of the drawer's menu opens as the drawer's rows do
		if (resultCode == RESULT_OK && requestCode == 1001) {
			panel().openStorage(data.getParcelableExtra("remote_storage"));
			drawer.close();
		} else if (resultCode == RESULT_OK && requestCode == 1002) {
			panel().openBookmark(data.getParcelableExtra("bookmark"));
			drawer.close();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		if (created)
		{
			unregisterReceiver(refreshReceiver);

			// On a configuration change the explorers live on in the retained state.
			boolean recreating = isChangingConfigurations();
			for (Panel panel : panels)
			{
				if (panel.getExplorer() == null) {
					continue;
				}
				if (recreating) {
					panel.onSaveState(this);
				}
				panel.onDestroy(!recreating);
			}
			if (recreating) {
				saveState(EXPLORER_STACK_KEY, explorerStack);
			} else {
				explorerStack.destroy();
			}

			if (operationWindowController != null) {
				operationWindowController.destroy();
			}
			drawer.onDestroy();
		}

		if (billingProcessor != null) {
			billingProcessor.release();
		}
		super.onDestroy();
	}

	//
	// Licence [trial and purchase checks stay in force]
	//

	/**
	 * Asks the licence manager for the current state (it stores it in the preferences), then
	 * applies it.
	 */
	void checkLicense()
	{
		SELicenseManager.create(new AsyncReturn<SELicenseManager>()
		{
			@Override
			public void onReturn(SELicenseManager manager)
			{
				if (manager != null) {
					manager.release();
				}
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (!isFinishing()) {
							applyLicenseStatus();
						}
					}
				});
			}
		});
	}

	/**
	 * In the trial the drawer offers the full version; near its end a reminder shows, after it
	 * the purchase dialog blocks the app.
	 */
	void applyLicenseStatus()
	{
		// anything short of a full licence the backend confirmed is the trial
		boolean trial = !SELicenseManager.STATUS_FULL.equals(SELicenseManager.getStoredStatus());
		drawer.showFullVersionUnlock(trial);

		if (trial)
		{
			long left = Preferences.get("trial_left", DateUtils.DAY_IN_MILLIS * 14);
			SELog.i("Trial time left: ", left);
			if (left <= 0) {
				PurchaseDialog.show(this, R.string.trial_is_over);
			} else if (left < TRIAL_REMINDER_TIME) {
				PurchaseDialog.show(this, R.string.trial_ends_soon);
			}
		}
	}

	/** Starts the in-app purchase of the full version. */
	public void purchaseFull()
	{
		if (billingProcessor == null)
		{
			billingProcessor = new BillingProcessor(this, null, new BillingProcessor.IBillingHandler()
			{
				@Override
				public void onProductPurchased(String productId, TransactionDetails details)
				{
					SEApp.sendPurchaseInfo(billingProcessor.getPurchaseListingDetails(productId), details);
					// the licence server confirms the purchase
					checkLicense();
				}

				@Override
				public void onPurchaseHistoryRestored()
				{
				}

				@Override
				public void onBillingError(int errorCode, Throwable error)
				{
					SELog.w("Billing error ", errorCode, error);
				}

				@Override
				public void onBillingInitialized()
				{
					// the purchase asked for before the billing service connected
					billingProcessor.purchase(SolidExplorer.this, FULL_VERSION_SKU);
				}
			});
			return;
		}
		billingProcessor.purchase(this, FULL_VERSION_SKU);
	}
}
