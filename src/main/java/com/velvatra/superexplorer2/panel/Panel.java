/*
 * Runs one browsing pane: it owns the current Explorer, builds the list view and a sectioned
 * adapter for the chosen list type, and turns clicks, long presses, drags, clipboard changes and
 * menu actions into explorer calls and file operations. Explorers report back through setFileList,
 * appendToFileList and removeFromFileList, which refresh the adapter, breadcrumb, status and empty
 * view. Selection and clipboard modes live in the action bars and follow the adapter's check
 * state, with enableSelectionMode keeping overlays, FAB and status in step. An explorer must be
 * inserted before setListType, and file lists are dropped until AttachAdapter has created the
 * adapter.
 */
package com.velvatra.superexplorer2.panel;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.DragEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.Clipboard;
import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.SolidAdapter;
import com.velvatra.superexplorer2.common.clipboard.ClipboardContentDialog;
import com.velvatra.superexplorer2.common.clipboard.ClipboardSelectionDialog;
import com.velvatra.superexplorer2.common.clipboard.CopyOrCutDialog;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.BreadcrumbStrip;
import com.velvatra.superexplorer2.common.gui.HorizontalPager;
import com.velvatra.superexplorer2.common.gui.SmartListOverlay;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.HorizontalPager.PagerListenerAdapter;
import com.velvatra.superexplorer2.common.gui.drag.DragDispatcher;
import com.velvatra.superexplorer2.common.gui.drag.DragShadowBuilder;
import com.velvatra.superexplorer2.common.gui.lists.ListItemProvider;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.gui.lists.PanelListView;
import com.velvatra.superexplorer2.common.gui.lists.SEGridView;
import com.velvatra.superexplorer2.common.gui.lists.resizer.ListResizer;
import com.velvatra.superexplorer2.common.gui.lists.resizer.PinchInterceptor;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.DisplayReceiver;
import com.velvatra.superexplorer2.common.interfaces.Displayable;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.common.interfaces.StatePersister;
import com.velvatra.superexplorer2.common.ordering.OrderedComparator;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.common.ordering.sections.SectionCreator;
import com.velvatra.superexplorer2.common.ordering.sections.SectionedAdapter;
import com.velvatra.superexplorer2.common.ordering.sections.SectionedAdapter.ObjectMatcher;
import com.velvatra.superexplorer2.common.plugin.MenuPluginController;
import com.velvatra.superexplorer2.common.plugin.Plugin;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.BrowserPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileAggregatorPlugin;
import com.velvatra.superexplorer2.common.plugin.interfaces.FileToolPlugin;
import com.velvatra.superexplorer2.files.opening.OpenManager;
import com.velvatra.superexplorer2.files.opening.ui.OpenAsDialog;
import com.velvatra.superexplorer2.files.opening.ui.PasswordDialog;
import com.velvatra.superexplorer2.files.stats.ui.FilePropertiesActivity;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.bookmarks.Bookmark;
import com.velvatra.superexplorer2.filesystem.bookmarks.BookmarkManager;
import com.velvatra.superexplorer2.filesystem.bookmarks.BookmarkUseUpdater;
import com.velvatra.superexplorer2.filesystem.local.LocalFile;
import com.velvatra.superexplorer2.filesystem.local.LocalFileSystem;
import com.velvatra.superexplorer2.filesystem.local.root.SymlinkDialog;
import com.velvatra.superexplorer2.filesystem.storage.LocalStorage;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorage;
import com.velvatra.superexplorer2.filesystem.storage.RemoteStorageManager;
import com.velvatra.superexplorer2.filesystem.storage.StorageDevice;
import com.velvatra.superexplorer2.filesystem.storage.StorageUseUpdater;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.operations.batch.BatchRenameActivity;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.panel.explorer.Explorer.DirectoryInfo;
import com.velvatra.superexplorer2.panel.explorer.Explorer.ExplorerOpenCallback;
import com.velvatra.superexplorer2.panel.explorer.ExplorerFactory;
import com.velvatra.superexplorer2.panel.explorer.ExplorerStack;
import com.velvatra.superexplorer2.panel.search.RegexQueryCompiler;
import com.velvatra.superexplorer2.panel.search.SearchExplorer;
import com.velvatra.superexplorer2.panel.search.SearchViewController;
import com.velvatra.superexplorer2.panel.ui.BaseActionBar;
import com.velvatra.superexplorer2.panel.ui.Breadcrumb;
import com.velvatra.superexplorer2.panel.ui.PanelActionBar;
import com.velvatra.superexplorer2.panel.ui.PanelLayout;
import com.velvatra.superexplorer2.plugins.recents.Recents;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.thumbs.ThumbnailManager;
import com.velvatra.superexplorer2.util.BackgroundLooper;
import com.velvatra.superexplorer2.util.Goat;
import com.velvatra.superexplorer2.util.MergeSort;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.ViewUtils;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Acts both as the DisplayReceiver that an attached explorer updates and as the
 * ExplorerOpenCallback passed to Explorer.open, so explorers built here for plugins or descriptors
 * report to this panel.
 */
public class Panel implements DisplayReceiver, ExplorerOpenCallback
{
	private Activity activity;
	/**
	 * Suffixes every per-panel key: state persister keys, saved directory preferences, the list
	 * type preference and this panel's Clipboard instance.
	 */
	final int panelIndex;
	/**
	 * Type 0 wires the FAB click, type 1 is the directory picker with a forced bottom toolbar and
	 * select button, and any other value hides the FAB.
	 */
	private int panelType;
	Explorer explorer;
	SearchViewController searchController;
	ExplorerStack explorerStack;
	OpenManager openManager;
	/**
	 * Preferred type from the preferences, used when setListType gets null; appliedListType below
	 * is the type the current list view was built for, and a match with it skips a rebuild.
	 */
	ListType listType;
	ListType appliedListType;
	PanelActionBar actionBar;
	BaseActionBar bottomActionBar;
	SolidListView listView;
	/**
	 * Null until the first AttachAdapter finishes and replaced on every list rebuild, so code that
	 * can run before the first rebuild checks for null.
	 */
	SectionedAdapter<SEFile> sectionedAdapter;
	// Files appended while a new list is on its way to the adapter; they join that list once set.
	private List<SEFile> heldAppends;
	/**
	 * Recreated on each list rebuild and told about the explorer's file system, item decorator and
	 * clipboard content.
	 */
	ListItemProvider listItemProvider;
	private ViewGroup smartHeader;

	Breadcrumb breadcrumb;
	View filterView;
	ListFilter listFilter;
	PanelDisplayController displayController;
	FloatingActionsMenu fabMenu;
	private View fabBackground;
	View emptyView;
	DragController dragController;
	private DragDispatcher dragDispatcher;

	private PanelLayout panelLayout;
	private SwipeRefreshLayout refreshLayout;
	private ListResizer listResizer;
	private PinchInterceptor pinchInterceptor;
	private HorizontalPager pager;
	private ViewGroup bottomToolbar;

	private MenuPluginController menuPluginController;

	private SmartListOverlay bottomOverlay;
	/**
	 * Set while selection mode shows the bottom contextual toolbar and destroyed when selection
	 * mode ends; while it exists, clipboard and directory updates do not bring the FAB back.
	 */
	SmartListOverlay contextualOverlay;
	/**
	 * Created with each new list view for non-picker panels and null before the first setListType,
	 * which is why every FAB helper checks it.
	 */
	SmartListOverlay fabOverlay;
	private SmartListOverlay headerOverlay;
	private SmartListOverlay toolbarOverlay;
	private SmartListOverlay filterOverlay;

	Handler handler;
	/**
	 * The last requested FAB visibility; it is run against each new fabOverlay, so a choice made
	 * through showOrHideFabInstantly survives list rebuilds.
	 */
	private Runnable fabVisibilityAction;
	private PopupMenu.OnMenuItemClickListener popupMenuClickListener;
	private ThumbnailAnimationHandler thumbnailAnimationHandler;

	/**
	 * The panel callback sees every file click first; handleFileClick runs only when it returns
	 * false.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// List positions count header views and adapter positions do not: with one header,
			// list position 3 is adapter item 2.
			position -= listView.getHeaderViewsCount();
			Object item = sectionedAdapter.getItem(position);
			if (item instanceof SEFile)
			{
				if (!panelCallback.onFileClick(Panel.this, (SEFile) item)) {
					handleFileClick(position);
				}
				return;
			}
			SELog.e("Clicked item is not a file. This should never happen!");
		}
	};

	/**
	 * A long press always ends up in selection mode; outside clipboard mode it also checks the
	 * item when needed and arms dragging on the pressed view. Returning true consumes the press.
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			position -= listView.getHeaderViewsCount();
			if (!isSelectionModeEnabled()) {
				enableSelectionMode(true);
			}
			if (!actionBar.isClipboardModeEnabled())
			{
				// An item that is already checked is left as it is, so a long press never
				// unchecks.
				if (!sectionedAdapter.isItemChecked(position)) {
					onItemLongCheck(position);
				}
				dragController.listenForDrag(view);
			}
			return true;
		}
	};

	private SolidListView.OnItemLongLongClickListener itemLongLongClickListener = new SolidListView.OnItemLongLongClickListener()
	{
		@Override
		public boolean onItemLongLongClick(AdapterView<?> adapterView, View view, int i, long l)
		{
			// A longer hold starts the drag directly, whereas a plain long press only arms it
			// through listenForDrag.
			dragController.startDrag(view);
			SEApp.sendBehaviorEvent("Drag and drop", "Long long click trigger");
			return false;
		}
	};

	/**
	 * Toggles the item under the check affordance and is ignored in clipboard mode. In setListType
	 * only DETAILED, COMPACT, HYBRID and HYBRID_COMPACT lists install it.
	 */
	private SolidListView.OnCheckListener checkListener = new SolidListView.OnCheckListener()
	{
		@Override
		public void onChecked(int position)
		{
			if (!actionBar.isClipboardModeEnabled())
			{
				Goat.meeee();
				// The position handed in includes header views, so the offset is removed before
				// the adapter is asked.
				int i = position - listView.getHeaderViewsCount();
				setItemChecked(i, !sectionedAdapter.isItemChecked(i));
			}
		}
	};

	/**
	 * Keeps selection mode in step with the check count: the first check turns it on, the last
	 * uncheck turns it off together with clipboard mode, and any other change only refreshes the
	 * status.
	 */
	SolidAdapter.DataCheckListener<SEFile> dataCheckListener = new SolidAdapter.DataCheckListener<SEFile>()
	{
		@Override
		public void onDataCheckChanged(int position, SEFile item, View view)
		{
			if (!actionBar.isContextualModeEnabled() && sectionedAdapter.hasCheckedItems())
			{
				enableSelectionMode(true);
			}
			else if (actionBar.isContextualModeEnabled() && !sectionedAdapter.hasCheckedItems())
			{
				if (actionBar.isClipboardModeEnabled()) {
					actionBar.enableClipboardMode(false);
				}
				enableSelectionMode(false);
			}
			else
			{
				updateStatus(sectionedAdapter.getCheckedItems());
			}
		}
	};

	/**
	 * Reacts only to the file_sections key, and only once a directory is shown, by reapplying
	 * headers from the current comparator.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
		{
			if ("file_sections".equals(key))
			{
				if (explorer != null && explorer.getCurrentDirectory() != null)
				{
					setDisplayHeaders(Preferences.displaySectionHeaders());
				}
			}
		}
	};

	/**
	 * Registered on the shared Clipboard, so it fires for changes to any panel's clipboard, not
	 * only this one. It refreshes clipboard marks in the list, the FAB paste icon and this panel's
	 * clipboard mode.
	 */
	private final Clipboard.ContentListener clipboardListener = new Clipboard.ContentListener()
	{
		@Override
		public void onContentChanged(SelectionData<SEFile> data)
		{
			if (listItemProvider != null)
			{
				listItemProvider.setClipboardData(data);
			}

			Clipboard own = Clipboard.getInstance(panelIndex);
			// No filled clipboard removes the paste icon; exactly one, with no contextual toolbar
			// showing, sets it and shows the FAB. Two or more leave the icon as it was.
			if (Clipboard.getFilledClipboardsCount() == 0)
			{
				// the paste icon is removed once no clipboard holds content
				fabMenu.setCustomExpandDrawable(null);
			}
			else if (contextualOverlay == null && Clipboard.getFilledClipboardsCount() == 1)
			{
				fabMenu.setCustomExpandDrawable(SEResources.get().getDrawable(R.drawable.ic_content_paste_white).mutate());
				showFab();
			}

			if (own.isEmpty())
			{
				// this panel leaves clipboard mode only for its own clipboard
				if (actionBar.isClipboardModeEnabled())
				{
					enableSelectionMode(false);
					// When the explorer works on another file system than the one the clipboard
					// was filled from, both action bars are refreshed for the current explorer.
					if (explorer.getFileSystem() != own.fileSystem)
					{
						actionBar.onExplorerChanged(explorer);
						if (bottomActionBar != null) {
							bottomActionBar.onExplorerChanged(explorer);
						}
					}
				}
			}
			else if (data != null && data == own.selection)
			{
				// Reference comparison: clipboard mode starts only when the changed selection is
				// the very object this panel's clipboard holds.
				enableClipboardMode();
				updateStatus(data);
			}
		}
	};

	/**
	 * Scrolls to the last item, where appended files go. Not applied while filtering, and skipped
	 * while no adapter is set.
	 */
	final Runnable scrollToNewItemTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isFiltering() && sectionedAdapter != null)
			{
				listView.setSelection(sectionedAdapter.getCount() - 1);
			}
		}
	};
	/**
	 * Path clicks browse or refresh; choosing a root closes an expanded search before the explorer
	 * switches root.
	 */
	private final Breadcrumb.BreadcrumbListener breadcrumbListener = new Breadcrumb.BreadcrumbListener() {
		@Override
		public void onPathClick(String path)
		{
			Goat.meeee();
			browseOrRefresh(path);
			SEApp.sendBehaviorEvent("Breadcrumb click", "");
		}

		@Override
		public void onRootSelect(SEFile root)
		{
			Goat.meeee();
			if (actionBar.isSearchExpanded()) {
				actionBar.enableSearch(false);
			}
			explorer.changeRoot(root);
			SEApp.sendBehaviorEvent("Root change", explorer.getFileSystem().getClass().getName());
		}
	};

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Any user scroll (touch scrolling or flinging) cancels a pending scroll to a new
			// item.
			switch (scrollState)
			{
				case SCROLL_STATE_TOUCH_SCROLL:
				case SCROLL_STATE_FLING:
					handler.removeCallbacks(scrollToNewItemTask);
					break;
				default:
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{

		}
	};

	private final Runnable delayedTask = new Runnable()
	{
		@Override
		public void run()
		{
			hideFabLocked();
		}
	};

	/**
	 * Quick filter matcher: the whole display name against the query compiled as a regex.
	 */
	final ObjectMatcher<SEFile> sectionMatcher = new ObjectMatcher<SEFile>()
	{
		// One compiler per matcher; every setQuery replaces the pattern that matches() uses.
		private final RegexQueryCompiler compiler = new RegexQueryCompiler();
		private Pattern pattern;

		@Override
		public boolean matches(SEFile o)
		{
			// setQuery must run first to set the pattern.
			return pattern.matcher(o.getDisplayName()).matches();
		}

		@Override
		public void setQuery(CharSequence query)
		{
			pattern = compiler.compilePattern(query.toString());
		}
	};

	/**
	 * Drag callbacks from the DragController. While a drag runs, checked items are painted CLEAR,
	 * and the end of the drag restores OVERLAY.
	 */
	private final DragController.Listener dragListener = new DragController.Listener()
	{

		@Override
		public void onTargetingError(SEException error)
		{
			Dialogs.showAlertDialog(activity, error);
		}

		@Override
		public DragShadowBuilder onDragStart(View view)
		{
			DragShadowBuilder shadowBuilder = createDragShadowBuilder(view);
			sectionedAdapter.setCheckedItemPaintMode(SelectionData.PaintMode.CLEAR);
			return shadowBuilder;
		}

		@Override
		public void onDragEnd()
		{
			sectionedAdapter.setCheckedItemPaintMode(SelectionData.PaintMode.OVERLAY);
		}

		@Override
		public void onItemDrop(DragController.DropData dropData)
		{
			if (!dropData.actionPerformed()) {
				return;
			}

			SEFile target = dropData.getTarget();
			// A missing or deleted target falls back to the directory shown in this panel; with no
			// directory shown the drop is ignored.
			if ((target == null || !target.exists()) && explorer.getCurrentDirectory() != null) {
				target = explorer.getCurrentDirectory().directory;
			}
			if (target == null) {
				return;
			}

			final Panel sourcePanel = dropData.sourcePanel;
			if (sourcePanel == null)
			{
				// Drop from outside the app: collect the dragged files from the clip data
				DragEvent event = dropData.event;
				if (event.getClipData() != null)
				{
					List<SEFile> files = new ArrayList<>();
					// URIs that cannot be turned into files are logged and skipped and the rest
					// are pasted; if none resolve, paste still gets an empty list.
					for (int i = 0; i < event.getClipData().getItemCount(); i++)
					{
						ClipData.Item clipItem = event.getClipData().getItemAt(i);
						try
						{
							files.add(Utils.getFileFromUri(clipItem.getUri()));
						}
						catch (SEException e)
						{
							SELog.w(e);
						}
					}
					// Files from outside the app are always copied. The source file system is the
					// panel's own when it is local, otherwise the local file system.
					FileSystem sourceFs = explorer.getFileSystem().getLocationType() == SEFile.LocationType.LOCAL
							? explorer.getFileSystem()
							: LocalFileSystem.publicInstance();
					OperationHelper.paste(files, sourceFs, explorer.getFileSystem(), target, true);
				}
			}
			else
			{
				// A drop from a panel goes through that source panel's clipboard: with content it
				// is pasted straight into the target, without content a copy-or-move dialog
				// decides for the source's checked items.
				Clipboard clipboard = Clipboard.getInstance(sourcePanel.getIndex());
				if (clipboard.isEmpty())
				{
					// Captured now, because the dialog answers later.
					final SEFile destinationFolder = target;
					CopyOrCutDialog dialog = new CopyOrCutDialog();
					dialog.setExplorer(explorer);
					dialog.setAsyncReturn(new AsyncReturn<Integer>()
					{
						@Override
						public void onReturn(Integer actionId)
						{
							// action_copy copies and any other id moves, then the source panel
							// leaves selection mode.
							boolean copy = actionId.intValue() == R.id.action_copy;
							SEApp.sendBehaviorEvent("Drag and drop", copy ? "Copy" : "Move");
							OperationHelper.paste(sourcePanel.getSelectedItems().snapshot(), sourcePanel.getExplorer().getFileSystem(),
									explorer.getFileSystem(), destinationFolder, copy);
							sourcePanel.enableSelectionMode(false);
						}
					});
					dialog.show(activity.getFragmentManager(), "copyOrCut");
				}
				else
				{
					OperationHelper.pasteFromClipboard(clipboard, explorer.getFileSystem(), target);
					// The source panel leaves selection mode as soon as the paste has been
					// started.
					sourcePanel.enableSelectionMode(false);
					SEApp.sendBehaviorEvent("Drag and drop", "With clipboard");
				}
			}
		}
	};

	private final Explorer.CloseCallback closeCallback = new Explorer.CloseCallback()
	{
		@Override
		public void onClosed(Explorer closed)
		{
			// Only the current explorer is handled. Posted through the handler so the restore
			// runs after this callback returns.
			if (closed == explorer)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// pop is only called when the stack holds an entry
						if (!explorerStack.isEmpty())
						{
							// Pop the previous explorer and show it again
							insert(explorerStack.pop());
						}
						else
						{
							SELog.e("Explorer stack must not be empty in this case!");
						}
					}
				});
			}
		}
	};

	private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh()
		{
			// The first visible position is stored before refreshing, so the explorer can bring
			// the list back to that scroll position when the new list arrives.
			explorer.saveCurrentState(listView.getFirstVisiblePosition());
			explorer.refresh();
			SEApp.sendBehaviorEvent("Refresh");
		}
	};

	/**
	 * Explorer, adapter and clipboard mode state are saved per panel under getKey(), for example
	 * "adapter:0" for panel 0.
	 */
	static final String EXPLORER_KEY = "explorer";
	static final String ADAPTER_KEY = "adapter";
	static final String CLIPBOARD_MODE_KEY = "clipboardMode";

	/**
	 * Armed by onAppInbackground() only for secure file systems, and cancelled in onResume().
	 * Returning within the delay therefore keeps the explorer as it is. Once it has fired,
	 * onResume() reopens the invalidated explorer.
	 */
	private ScheduledRunnable autoLockTimer = new ScheduledRunnable(30000L)
	{
		@Override
		protected void runBitchRun()
		{
			// explorer is read at run time, so the explorer current after the delay is
			// invalidated.
			explorer.invalidate();
		}
	};

	/**
	 * Order matters: init() builds every view and controller, and only then can restoreState
	 * insert a saved explorer, because insert uses the breadcrumb, action bar and search
	 * controller. No list view exists yet, so setListType must run later before any files appear.
	 */
	public Panel(BaseActivity activity, HorizontalPager pager, ExplorerStack explorerStack, int index, int type)
	{
		panelIndex = index;
		panelType = type;
		this.activity = activity;
		this.explorerStack = explorerStack;
		handler = SEApp.handler();
		this.pager = pager;

		openManager = new OpenManager();

		dragDispatcher = pager.getDragDispatcher();
		thumbnailAnimationHandler = new ThumbnailAnimationHandler();
		// The same handler is also set as the list's scroll listener in setListType, so both the
		// pager and the list switch animated thumbnails.
		pager.addPageListener(thumbnailAnimationHandler);

		init();
		restoreState(activity);
	}

	/**
	 * Inflates the panel layout and fills the contextual ViewStubs according to the bottom toolbar
	 * preference and the panel type. It then creates the action bar, breadcrumb, filter, FAB and
	 * controllers and registers the clipboard, plugin and preference listeners.
	 */
	private void init()
	{
		panelLayout = (PanelLayout) activity.getLayoutInflater().inflate(R.layout.panel, null, false);

		ViewStub stub = (ViewStub) panelLayout.findViewById(R.id.context_stub);

		// Defaults to false, and a picker panel ignores the preference.
		boolean showToolbar = Preferences.get("bottom_context_toolbar", false);
		// panel type 1 is the directory picker
		if (panelType == 1) {
			showToolbar = true;
		}
		if (showToolbar)
		{
			// The bottom stub holds either the picker's select bar or the contextual toolbar,
			// which stays GONE until selection mode animates it in.
			stub = (ViewStub) panelLayout.findViewById(R.id.bottom_toolbar_stub);
			if (panelType == 1)
			{
				stub.setLayoutResource(R.layout.bottom_toolbar_dir_picker);
				// The select button goes the menu click path, so the picker activity gets it.
				stub.inflate().findViewById(R.id.action_select).setOnClickListener(v ->
						onActionItemClick(new MenuBuilder(activity).add(0, v.getId(), 0, ""), v.getId()));
			}
			else
			{
				stub.setLayoutResource(R.layout.bottom_toolbar_contextual);
				bottomToolbar = (ViewGroup) stub.inflate();
				bottomToolbar.setVisibility(View.GONE);
				bottomActionBar = new BaseActionBar(this, bottomToolbar.findViewById(R.id.toolbar_context));
			}

			// The variable points back at the context stub, so the single inflate below fills it
			// in both branches: the splitted layout with a bottom toolbar, the single or normal
			// layout otherwise.
			stub = (ViewStub) panelLayout.findViewById(R.id.context_stub);
			stub.setLayoutResource(R.layout.action_bar_contextual_splitted);
		}
		else
		{
			if (Preferences.panelSingleHorizontalMode(activity)) {
				stub.setLayoutResource(R.layout.action_bar_contextual_single);
			} else {
				stub.setLayoutResource(R.layout.action_bar_contextual);
			}
		}
		stub.inflate().setVisibility(View.GONE);

		actionBar = new PanelActionBar(this, panelLayout.findViewById(R.id.action_bar_panel));
		actionBar.setShowNumberOnly(!showToolbar);

		smartHeader = (ViewGroup) panelLayout.findViewById(R.id.smart_header);
		displayController = new PanelDisplayController(this);

		breadcrumb = new Breadcrumb(activity, (BreadcrumbStrip) smartHeader.getChildAt(0), breadcrumbListener);

		filterView = panelLayout.findViewById(R.id.filter);
		listFilter = new ListFilter(filterView);

		fabMenu = (FloatingActionsMenu) panelLayout.findViewById(R.id.fab_add);
		if (panelType == 0)
		{
			fabMenu.findViewById(R.id.fab_expand_menu_button).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onActionItemClick(null, R.id.fab_expand_menu_button);
				}
			});
		}
		else
		{
			fabMenu.setVisibility(View.GONE);
		}

		fabVisibilityAction = new Runnable()
		{
			@Override
			public void run()
			{
				// Defaults to true. A disabled FAB is hidden without animation, and an enabled one
				// is restored only when it is hidden.
				if (Preferences.get("show_fab_button", true))
				{
					if (!fabOverlay.isVisible())
					{
						fabOverlay.restore(true);
					}
				}
				else
				{
					if (fabOverlay.isVisible())
					{
						// perform an instant hide
						fabOverlay.hide(false, false);
					}
				}
			}
		};

		fabBackground = panelLayout.findViewById(R.id.fab_background);
		// A tap on the dimmed background only collapses an expanded menu, and collapseFab also
		// removes the dimming.
		fabBackground.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (fabMenu.isExpanded())
				{
					collapseFab();
				}
			}
		});

		emptyView = panelLayout.findViewById(R.id.empty_view);
		dragController = new DragController(pager, this, dragDispatcher, dragListener);
		searchController = new SearchViewController(this);

		// Only read here; it takes effect when setListType is called, for example with a null
		// type.
		listType = Preferences.getListType(panelIndex);

		menuPluginController = new MenuPluginController(this.activity, 16);
		PluginRegistry.getInstance().addListener(menuPluginController);

		// This listener, the preference listener and the plugin listener are removed again in
		// onDestroy.
		Clipboard.addContentListener(clipboardListener);

		Preferences.register(preferenceListener);
	}

	/**
	 * Only the explorer is restored here; adapter checks wait for restoreStateAfterRecreate, which
	 * needs an adapter.
	 */
	private void restoreState(StatePersister persister)
	{
		String key = getKey(EXPLORER_KEY);
		if (persister.has(key)) {
			insert((Explorer) persister.getState(key));
		}
	}

	/**
	 * Called from AttachAdapter once an adapter exists. Checks saved by onSaveState are reapplied,
	 * clipboard mode returns if it was on, and the adapter key is then cleared so a later list
	 * rebuild does not apply the old checks again.
	 */
	void restoreStateAfterRecreate(StatePersister persister)
	{
		String key = getKey(ADAPTER_KEY);
		Object savedState = persister.getState(key);
		if (sectionedAdapter != null && savedState != null) {
			sectionedAdapter.onRestoreState(savedState);

			String clipboardKey = getKey(CLIPBOARD_MODE_KEY);
			if (persister.has(clipboardKey) && Boolean.TRUE.equals(persister.getState(clipboardKey))) {
				enableClipboardMode();
			}

			persister.saveState(key, null);
		}
	}

	String getKey(String fieldName) {
		// For example, getKey(EXPLORER_KEY) on panel 1 gives "explorer:1".
		return String.format("%s:%d", fieldName, panelIndex);
	}

	public void insert(Explorer newExplorer)
	{
		// Keeps the previous explorer on the stack if it is still open.
		insert(newExplorer, true);
	}

	/**
	 * Swaps explorers: clears the list, hands the new explorer the display controller, detaches
	 * the old one and stacks it when it is still open and reusePrevious is set, then attaches the
	 * new one and updates the list provider, search controller and action bars. With reusePrevious
	 * false the old explorer is only detached.
	 */
	public void insert(Explorer newExplorer, boolean reusePrevious)
	{
		// clear the list before switching explorers
		if (sectionedAdapter != null)
		{
			sectionedAdapter.setItems(new ArrayList<SEFile>(), null);
		}

		newExplorer.setController(displayController);
		Runnable recent = newExplorer.getRecent();
		if (recent != null)
		{
			recent.run();
		}
		else
		{
			breadcrumb.updatePathView(newExplorer);
			SELog.i("Empty explorer inserted into panel");
		}

		// Clearing the old explorer's controller first stops it from writing into this panel's
		// list after the switch.
		if (explorer != null)
		{
			// detach the previous explorer from this panel
			explorer.setController(null);
			explorer.onDetach(activity);

			// if the old explorer is not closed and we should reuse it, put it on the ExplorerStack
			if (!explorer.isClosed() && reusePrevious) {
				explorerStack.put(explorer);
			}
		}

		newExplorer.onAttach(activity, closeCallback);

		// The provider is absent until setListType has run; that rebuild reads the explorer
		// itself.
		if (listItemProvider != null)
		{
			listItemProvider.setListItemDecorator(newExplorer.getItemDecorator());
			listItemProvider.setFileSystem(newExplorer.getFileSystem());
		}

		// The field changes only after the new explorer is attached, so the search controller and
		// action bars are updated with an attached explorer.
		explorer = newExplorer;
		searchController.onInsert(newExplorer);
		actionBar.onExplorerChanged(explorer);

		if (bottomActionBar != null) {
			bottomActionBar.onExplorerChanged(explorer);
		}
	}

	/**
	 * The explorer is always saved; adapter checks and clipboard mode only when something is
	 * checked, so a recreate without checks finds no adapter state.
	 */
	public void onSaveState(StatePersister persister)
	{
		persister.saveState(getKey(EXPLORER_KEY), explorer);

		if (sectionedAdapter != null && sectionedAdapter.hasCheckedItems()) {
			persister.saveState(getKey(ADAPTER_KEY), sectionedAdapter.onSaveState());
			persister.saveState(getKey(CLIPBOARD_MODE_KEY), actionBar.isClipboardModeEnabled());
		}

		if (listView != null) {
			// Without a list there is no scroll position to keep.
			explorer.saveCurrentState(listView.getFirstVisiblePosition());
		}
	}

	/**
	 * Redraws the list, reopens an explorer that was invalidated, for example by the auto-lock
	 * timer, at its current directory, and stops a pending auto-lock.
	 */
	public void onResume()
	{
		if (sectionedAdapter != null)
		{
			sectionedAdapter.notifyDataSetChanged();
		}

		if (explorer.isInvalidated() && explorer.getCurrentDirectory() != null)
		{
			explorer.open(this, explorer.getCurrentDirectory().directory.getPath());
		}

		autoLockTimer.cancel(false);
	}

	/**
	 * Only secure file systems start the timer; coming back before it fires cancels it in
	 * onResume.
	 */
	public void onAppInbackground() {
		if (explorer.getFileSystem().isSecure()) {
			autoLockTimer.runDelayedOnce();
		}
	}

	/**
	 * Rebuilds with the default follow-up: scroll back to the remembered position, then revert the
	 * display controller after its loading indicator.
	 */
	public void setListType(ListType type, boolean save)
	{
		setListType(type, save, new Runnable()
		{
			@Override
			public void run()
			{
				restoreHistoryState();
				displayController.revert();
			}
		});
	}

	/**
	 * Applies a list type. A null type falls back to listType. With save set, an aggregator plugin
	 * stores the type itself, otherwise the panel keeps and persists it. If the type is already
	 * applied and an adapter exists, only afterSet runs; otherwise a new list view, item provider,
	 * swipe layout and overlays are built and AttachAdapter creates a new adapter. An explorer
	 * must already be inserted, since its plugin, file system and decorator are read.
	 */
	@Override
	public void setListType(ListType type, boolean save, Runnable afterSet)
	{
		if (type == null) {
			type = listType;
		}

		if (save)
		{
			if (explorer.getPlugin() instanceof FileAggregatorPlugin)
			{
				((FileAggregatorPlugin) explorer.getPlugin()).setListType(type);
			}
			else
			{
				listType = type;
				Preferences.saveListType(panelIndex, type);
			}
		}

		if (type == appliedListType && sectionedAdapter != null)
		{
			if (afterSet != null)
			{
				SELog.v();
				afterSet.run();
			}

			return;
		}

		LayoutInflater inflater = activity.getLayoutInflater();

		// The local starts as the current view and is replaced in each listed case; listeners and
		// overlays are wired only when it differs from the field.
		SolidListView listView = this.listView;
		switch (type)
		{
			case DETAILED:
			case COMPACT:
				// With force_single_column, DETAILED and COMPACT use a single-column PanelListView
				// instead of a grid.
				if (Preferences.get("force_single_column", false)) {
					listView = new PanelListView(activity);
				} else {
					listView = new SEGridView(activity, type);
				}
				listView.setOnCheckListener(checkListener);
				break;

			case HYBRID:
			case HYBRID_COMPACT:
				listView = new SEGridView(activity, type);
				listView.setOnCheckListener(checkListener);
				break;

			// Grid and gallery lists get no check listener, and only the gallery draws its
			// selector above the items.
			case GRID:
			case GALLERY:
				listView = new SEGridView(activity, type);
				((AbsListView) listView).setDrawSelectorOnTop(type == ListType.GALLERY);
				break;
		}

		listView.setOnScrollListener(scrollListener);
		listView.setFastScrollEnabled(true);

		// The resizer depends on the list type and the current screen orientation.
		listResizer = ListResizer.forList(type, activity.getResources().getConfiguration().orientation);
		listItemProvider = new ListItemProvider(listView, type, listResizer);
		listItemProvider.setFileSystem(explorer.getFileSystem());
		listItemProvider.setListItemDecorator(explorer.getItemDecorator());

		if (this.listView != listView)
		{
			listView.setOnItemClickListener(itemClickListener);
			// PanelListView and SEGridView add scroll listeners rather than replace them, so the
			// scrollListener set a few lines above keeps working next to this one.
			listView.setOnScrollListener(thumbnailAnimationHandler);

			// A picker panel shows its bottom toolbar through bottomOverlay; other panels get a
			// FAB overlay using 100 dp converted to pixels, and the stored FAB visibility is
			// applied to it.
			if (panelType == 1)
			{
				bottomOverlay = new SmartListOverlay(listView, panelLayout.findViewById(R.id.bottom_toolbar_container));
				bottomOverlay.restore(false, true);
			}
			else
			{
				fabOverlay = new SmartListOverlay(listView, fabMenu, ResUtils.convertDpToPx(100), false);
				fabVisibilityAction.run();
			}

			// The header overlay is as tall as the smart list header dimension and starts
			// restored.
			int height = activity.getResources().getDimensionPixelSize(R.dimen.smartListHeaderHeight);
			headerOverlay = new SmartListOverlay(listView, smartHeader, height, true);
			headerOverlay.restore(false);
			
			listView.setOnItemLongClickListener(itemLongClickListener);
			listView.setOnItemLongLongClickListener(itemLongLongClickListener);
			dragController.setListView((AbsListView) listView);
		}

		// The old swipe layout, with the old list inside it, is stopped and removed before a new
		// one is inflated around the new list.
		if (refreshLayout != null)
		{
			refreshLayout.setRefreshing(false);
			refreshLayout.clearAnimation();
			panelLayout.removeView(refreshLayout);
		}

		refreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.swipe_refresh_layout, panelLayout, false);
		refreshLayout.setColorSchemeResources(R.color.color_accent, R.color.color_primary);
		refreshLayout.addView((View) listView);

		int actionBarHeight = activity.getResources().getDimensionPixelOffset(R.dimen.actionBarHeight);
		// The spinner travels down to the action bar height, and a pull must reach one and a half
		// bar heights to refresh: with a 56 pixel bar, 84 pixels.
		refreshLayout.setProgressViewOffset(false, 0, actionBarHeight);
		refreshLayout.setDistanceToTriggerSync((int) (actionBarHeight * 1.5));
		refreshLayout.setOnRefreshListener(refreshListener);

		// pinch to zoom the list
		if (Preferences.get("list_zoom", true)) {
			pinchInterceptor = new PinchInterceptor(listResizer, listView);
			listView.setOnTouchListener(pinchInterceptor);
		}
		// Added at index 0, ahead of the panel's other children.
		panelLayout.addView(refreshLayout, 0);

		// The field and appliedListType change only now, after the new view is in place.
		this.listView = listView;
		appliedListType = type;
		searchController.onListChanged(listView);

		if (listView instanceof SEGridView)
		{
			// wait for the grid view to measure
			((SEGridView) listView).postWhenReady(() -> onListTypeChanged(appliedListType, afterSet));
		}
		else
		{
			onListTypeChanged(type, afterSet);
		}
	}

	public ListType getListType()
	{
		return appliedListType;
	}

	/**
	 * Starts the adapter rebuild on the thread pool; afterSet runs once the new adapter is
	 * attached.
	 */
	final void onListTypeChanged(ListType type, Runnable afterSet)
	{
		SELog.v();

		// attach adapter
		new AttachAdapter(afterSet).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Stores the comparator on the current directory, and as the panel default when asked, then
	 * re-sorts on the thread pool. Without a current directory only a warning is logged.
	 */
	public void sort(OrderedComparator<SEFile> comparator, boolean setDefault)
	{
		final DirectoryInfo info = explorer.getCurrentDirectory();
		if (info != null)
		{
			info.comparator = comparator;

			if (setDefault) {
				explorer.setDefaultComparator(comparator, panelIndex);
			}

			// sort in a background thread, then continue with UI update in Sort.onPostExecute()
			new Sort(info, comparator).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			SELog.w("Directory is null!!");
		}
	}

	/**
	 * Records the applied list type in the directory info and saves the directory metadata;
	 * hasMetadata becomes true even when saving failed, which is only logged.
	 */
	public void saveMetadataForCurrentDirectory()
	{
		if (explorer.getCurrentDirectory() != null)
		{
			explorer.getCurrentDirectory().listType = appliedListType;

			boolean success = explorer.saveCurrentDirectoryMetadata();
			if (!success) {
				SELog.w("Unable to save directory metadata");
			}

			explorer.getCurrentDirectory().hasMetadata = true;
		}
		else
		{
			SELog.i("Directory metadata not saved, current dir is null");
		}
	}

	/**
	 * Deletes the directory metadata; hasMetadata becomes false even when the deletion failed.
	 */
	public void deleteMetadataForCurrentDirectory()
	{
		if (explorer.getCurrentDirectory() != null)
		{
			boolean success = explorer.deleteCurrentDirectoryMetadata();
			if (!success) {
				SELog.w("Unable to delete directory metadata");
			}

			explorer.getCurrentDirectory().hasMetadata = false;
		}
		else
		{
			SELog.i("Directory metadata not deleted, current dir is null");
		}
	}

	public boolean hasMetadataForCurrentDirectory()
	{
		return explorer.getCurrentDirectory() != null ? explorer.getCurrentDirectory().hasMetadata : false;
	}

	/**
	 * Headers come from the current comparator's section creator, and a null comparator shows
	 * none. Turning headers on without a current directory leaves the adapter as it is, and
	 * nothing happens before an adapter exists.
	 */
	public void setDisplayHeaders(boolean display)
	{
		if (sectionedAdapter != null)
		{
			if (display)
			{
				if (explorer.getCurrentDirectory() != null)
				{
					OrderedComparator<SEFile> comparator = explorer.getCurrentDirectory().comparator;
					SectionCreator<SEFile> creator = comparator != null ? comparator.getSectionCreator() : null;
					sectionedAdapter.setSectionCreator(creator);
				}
			}
			else
			{
				sectionedAdapter.setSectionCreator(null);
			}
		}
	}

	/**
	 * The active panel uses the primary color for breadcrumb and action bar, an inactive one the
	 * dark primary color.
	 */
	public void setActive(boolean active)
	{
		View actionBarContainer = panelLayout.findViewById(R.id.action_bar_panel);

		int bgColor = active ?
			activity.getResources().getColor(R.color.color_primary) : activity.getResources().getColor(R.color.color_primary_dark);

		breadcrumb.setBackgroundColor(bgColor);
		actionBarContainer.setBackgroundColor(bgColor);
	}

	// returns true if the event was handled
	public boolean onBackPressed()
	{
		// Back is used by the first case that applies: leave plain selection mode, stop the
		// filter, collapse the FAB, close an expanded search with no search running, go up one
		// level, close the search, or close a non-local explorer when the stack holds another.
		// False lets the activity handle it.
		if (actionBar.isContextualModeEnabled() && !actionBar.isClipboardModeEnabled()) {
			enableSelectionMode(false);
			return true;
		}

		if (isFiltering())
		{
			stopFilter();
			return true;
		}

		if (fabMenu != null && fabMenu.isExpanded())
		{
			collapseFab();
			return true;
		}

		if (explorer != null)
		{
			// A running search is kept until the explorer cannot go up any further.
			if (actionBar.isSearchExpanded() && !searchController.isSearchEnabled()) {
				actionBar.enableSearch(false);
				return true;
			}
			if (explorer.upOneLevel()) {
				return true;
			}
			if (actionBar.isSearchExpanded()) {
				actionBar.enableSearch(false);
				return true;
			}
			// Closing fires closeCallback, which pops the stacked explorer and inserts it.
			if (explorer.getFileSystem().getLocationType() != SEFile.LocationType.LOCAL && !explorerStack.isEmpty()) {
				explorer.close();
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes the listeners registered in init() and detaches the explorer; disposing also closes
	 * it.
	 */
	public void onDestroy(boolean disposing)
	{
		PluginRegistry.getInstance().removeListener(menuPluginController);
		Clipboard.removeContentListener(clipboardListener);
		Preferences.unregister(preferenceListener);

		explorer.onDetach(activity);
		if (disposing) {
			explorer.close();
		}
	}

	public void disableSelectionMode()
	{
		enableSelectionMode(false);
	}

	/**
	 * Switches selection mode and keeps the UI in step. Off: contextual and bottom clipboard modes
	 * end, checks are cleared, the contextual overlay is destroyed and the FAB returns unless a
	 * search is on, and the status shows the directory again. On: the bottom toolbar animates in
	 * and hides the FAB, or, without it and outside picker mode, the FAB shows an arrow for this
	 * panel. Turning it off needs an adapter.
	 */
	void enableSelectionMode(boolean newSelMode)
	{
		if (!newSelMode)
		{
			actionBar.enableContextualMode(false);
			if (bottomActionBar != null && bottomActionBar.isClipboardModeEnabled()) {
				bottomActionBar.enableClipboardMode(false);
			}

			sectionedAdapter.clearCheckedItems();

			if (toolbarOverlay != null) {
				toolbarOverlay.hide(true, false);
			}

			if (contextualOverlay != null)
			{
				contextualOverlay.destroy();
				contextualOverlay = null;

				if (!searchController.isSearchEnabled()) {
					showFab();
				}
			}
			else if (canTransferToPanel())
			{
				// Without a bottom toolbar, the arrow shown when selection began is removed.
				fabMenu.dismissArrow();
			}

			if (explorer.getCurrentDirectory() != null) {
				updateStatus(explorer.getCurrentDirectory());
			}
		}
		else
		{
			actionBar.enableContextualMode(true);

			if (toolbarOverlay != null) {
				toolbarOverlay.restore(true, true);
			}

			if (bottomToolbar != null)
			{
				contextualOverlay = new SmartListOverlay(listView, bottomToolbar);
				animateBottomToolbar();
				contextualOverlay.restore(true);
				hideFabLocked();
			}
			else if (canTransferToPanel())
			{
				showFab();
				fabMenu.showArrow(panelIndex);
			}

			updateStatus(sectionedAdapter.getCheckedItems());
		}
		// The panel layout is disabled while selecting and enabled again afterwards.
		panelLayout.setEnabled(!newSelMode);
	}

	void enableClipboardMode() {
		actionBar.enableClipboardMode(true);
		if (bottomActionBar != null) {
			bottomActionBar.enableClipboardMode(true);
		}
	}

	/**
	 * Waits for the next pre-draw so the toolbar has its children, removes itself so it runs once,
	 * and fades the buttons in 40 ms apart: the fourth button starts after 120 ms.
	 */
	void animateBottomToolbar()
	{
		bottomActionBar.getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				ViewGroup toolbar = bottomActionBar.getView();
				toolbar.getViewTreeObserver().removeOnPreDrawListener(this);

				// fade the buttons in one after another
				for (int i = 0; i < toolbar.getChildCount(); ++i)
				{
					View button = toolbar.getChildAt(i);
					button.setAlpha(0f);
					button.animate().alpha(1f).setStartDelay(40 * i).start();
				}

				// Returning true lets this frame draw.
				return true;
			}
		});
	}

	void setItemChecked(int position, boolean checked)
	{
		sectionedAdapter.setItemChecked(position, checked);
	}

	/**
	 * With items already checked, setItemsChecked handles the new position and the status is
	 * refreshed here; with none checked, the single item is checked on its own.
	 */
	void onItemLongCheck(int position) {
		if (sectionedAdapter.getCheckedItemCount() > 0)
		{
			sectionedAdapter.setItemsChecked(position);
			updateStatus(sectionedAdapter.getCheckedItems());
		}
		else
		{
			setItemChecked(position, true);
		}
	}

	boolean isItemChecked(int position)
	{
		return sectionedAdapter.isItemChecked(position);
	}

	@Override
	public int getIndex()
	{
		return panelIndex;
	}

	@Override
	public void updateFile(SEFile old, SEFile updated)
	{
		if (sectionedAdapter != null) {
			sectionedAdapter.replace(old, updated);
		}
	}

	@Override
	public Displayable getDisplayable() {
		return explorer;
	}

	SEFile getObjectForView(View view)
	{
		// getPositionForView gives a list position, which getItemAtPosition takes directly, so no
		// header offset is needed. Null before the first list exists.
		return listView == null ? null : (SEFile) listView.getItemAtPosition(listView.getPositionForView(view));
	}

	Object getObject(int position)
	{
		// Positions at or past the end give null.
		return position < sectionedAdapter.getCount() ? sectionedAdapter.getItem(position) : null;
	}

	public void setFabClickListener(View.OnClickListener listener)
	{
		fabMenu.findViewById(R.id.action_new_folder).setOnClickListener(listener);
		fabMenu.findViewById(R.id.action_new_file).setOnClickListener(listener);
	}

	public void setPopupMenuClickListener(PopupMenu.OnMenuItemClickListener listener) {
		popupMenuClickListener = listener;
	}

	public DirectoryInfo getCurrentDirectory()
	{
		return explorer.getCurrentDirectory();
	}

	public boolean isSelectionModeEnabled()
	{
		return actionBar.isContextualModeEnabled();
	}

	public SelectionData<SEFile> getSelectedItems()
	{
		// Null until an adapter exists.
		return sectionedAdapter == null ? null : sectionedAdapter.getCheckedItems();
	}

	
	
	/** Click event handling methods */
	
	
	void handleFileClick(int position)
	{
		// In selection mode a click toggles the item, except in clipboard mode, where a checked
		// item stays checked and an unchecked one is opened or browsed as outside selection mode.
		// Directories are browsed after the scroll position is saved; files go through
		// unlockAndRun, then a browser plugin, then the open manager.
		final SEFile file;
		if (actionBar.isContextualModeEnabled())
		{
			boolean currentlyChecked = sectionedAdapter.isItemChecked(position);
			if (!actionBar.isClipboardModeEnabled())
			{
				setItemChecked(position, !currentlyChecked);
				return;
			}
			else if (currentlyChecked)		// if clipboard mode, don't allow unchecking the current item. It can only be replaced
			{	// or dismissed via the back button
				return;
			}
		}

		file = (SEFile) sectionedAdapter.getItem(position);
		if (file.isDirectory())
		{
			explorer.saveCurrentState(listView.getFirstVisiblePosition());
			explorer.browse(file);
		}
		else
		{
			Runnable run = new Runnable()
			{
				@Override
				public void run()
				{
					if (!tryOpenWithPlugin(file, false)) {
						openManager.open(file, explorer.getFileSystem(), null);
					}
				}
			};

			unlockAndRun(run);
		}
	}

	/**
	 * The callback runs only after a successful unlock. A null password is ignored, and a failed
	 * unlock shows its message as a toast.
	 */
	void unlockAndRun(final Runnable callback) {
		final FileSystem fileSystem = explorer.getFileSystem();
		if (fileSystem.isLocked()) {
			PasswordDialog.show(activity, new AsyncReturn<String>() {

				@Override
				public void onReturn(String password)
				{
					if (password != null)
					{
						try
						{
							fileSystem.unlock(password);
							callback.run();
						}
						catch (SEException e)
						{
							SEApp.toast(e.getMessage());
						}
					}
				}
			});
		} else {
			callback.run();
		}
	}

	@Override
	public boolean tryOpenWithPlugin(SEFile file, final boolean attemptPromptIfNoDefault)
	{
		// A file that no longer exists is never handed to plugins.
		if (!file.exists()) {
			return false;
		}

		// Collects the plugins registered under 128 and walks each of their interfaces under that
		// number; the first whose matcher accepts the file decides the outcome.
		List<Plugin> plugins = PluginRegistry.getInstance().getPlugins(128);
		// Forwards what a plugin opens to the open manager, prompting only when asked to.
		BrowserPlugin.FileOpenCallback openCallback = new BrowserPlugin.FileOpenCallback() {

			@Override
			public void onOpen(SEFile openedFile, FileSystem fileSystem)
			{
				if (attemptPromptIfNoDefault) {
					openManager.openWithPrompt(openedFile, fileSystem, null);
				} else {
					openManager.open(openedFile, fileSystem, null);
				}
			}
		};

		for (Plugin plugin : plugins)
		{
			int n = plugin.getInterfaceCount(128);
			for (int i = 0; i < n; ++i)
			{
				final BrowserPlugin browserPlugin = (BrowserPlugin) plugin.getInterface(128, i);
				if (browserPlugin.getMatcher().matches(file))
				{
					// always open secure files with plugins
					if (!file.isSecure() && openManager.hasDefaultAssociation(file)) {
						// A non-secure file with a default app association is left to the open
						// manager.
						return false;
					}

					// A plugin that opens the file itself ends the search; its callback forwards
					// the result to the open manager.
					if (browserPlugin.handleFileOpen(activity, file, explorer.getFileSystem(), openCallback)) {
						return true;
					}

					// The plugin browses the file: a new explorer is built from the plugin's
					// descriptor for this file, on the current file system, and opened before it
					// is inserted into the panel.
					FileSystemDescriptor descriptor = BrowserPlugin.buildDescriptor(browserPlugin, file);
					Explorer pluginExplorer = new Explorer(browserPlugin, explorer.getFileSystem(), descriptor);
					pluginExplorer.open(this, null);

					// scheduled to run after the activity has been paused
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							((BaseActivity) activity).showLockScreen(browserPlugin.shouldLock());
						}
					}, 50L);

					// The old explorer's scroll position is saved before insert stacks it, and the
					// file is added to Recents.
					if (listView != null) {
						explorer.saveCurrentState(listView.getFirstVisiblePosition());
					}
					Recents.add(file);
					insert(pluginExplorer);

					return true;	// success
				}
			}
		}

		return false;
	}

	/**
	 * Does nothing until both an explorer and a list view exist. Saves the scroll position,
	 * refreshes when the path is the current directory and browses otherwise; plain selection mode
	 * then ends.
	 */
	void browseOrRefresh(String openPath)
	{
		if (explorer != null && listView != null)
		{
			explorer.saveCurrentState(listView.getFirstVisiblePosition());
			if (!browseWillRefresh(openPath)) {
				explorer.browse(openPath);
			}

			// leave selection mode, unless the user is in clipboard mode
			if (isSelectionModeEnabled() && !actionBar.isClipboardModeEnabled()) {
				enableSelectionMode(false);
			}
		}
	}

	/**
	 * Refreshes and returns true when the path is the current directory, with null counting as
	 * "/". With "/sdcard" shown, "/sdcard" refreshes, while "/sdcard/Music" returns false so the
	 * caller browses.
	 */
	boolean browseWillRefresh(String path) {
		DirectoryInfo current = explorer.getCurrentDirectory();
		if (current != null)
		{
			if (path == null && "/".equals(current.directory.getPath()))
			{
				explorer.refresh();
				return true;
			}
			else if (path != null && path.equals(current.directory.getPath()))
			{
				explorer.refresh();
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds a layered drag shadow: the pressed view, then every other visible checked child. If
	 * that gives fewer views than checked items, views for the remaining checked files are made by
	 * the adapter. With 10 checked, 12 visible children and 3 of them checked including the
	 * pressed one, the 7 others are added for 10 layers.
	 */
	DragShadowBuilder createDragShadowBuilder(View view)
	{
		List<View> shadowViews = new ArrayList<>();
		shadowViews.add(view);

		List<SEFile> data = new ArrayList<>();
		for (int i = 0; i < listView.getChildCount(); ++i)
		{
			View child = listView.getChildAt(i);
			// The pressed view is already the first layer, so it is skipped here.
			if (child != view && child instanceof Checkable && ((Checkable) child).isChecked())
			{
				shadowViews.add(child);

				int position = listView.getPositionForView(child);
				position -= listView.getHeaderViewsCount();

				SEFile object = (SEFile) sectionedAdapter.getItem(position);
				data.add(object);
			}
		}

		// add more items to the data list if necessary:
		int totalItemCount = sectionedAdapter.getCheckedItemCount();
		if (shadowViews.size() < totalItemCount)
		{
			// add the initial item
			int position = listView.getPositionForView(view);
			position -= listView.getHeaderViewsCount();

			SEFile object = (SEFile) sectionedAdapter.getItem(position);
			data.add(object);

			// add the rest of the items
			while (shadowViews.size() < Math.min(totalItemCount, listView.getChildCount()))
			{
				for (SEFile file : sectionedAdapter.getCheckedItems().items)
				{
					if (data.contains(file)) {
						continue;
					}

					data.add(file);
					View child = sectionedAdapter.getView(file, null, (AbsListView) listView);
					shadowViews.add(child);
				}
			}
		}

		// one layer per dragged view, in list order
		final List<View> layers = shadowViews;
		return new DragShadowBuilder(activity)
		{
			@Override
			public int getLayersCount()
			{
				return layers.size();
			}

			@Override
			public View getLayerSource(int index)
			{
				return layers.get(index);
			}
		};
	}

	
	
	/** Getters / Setters */

	
	
	@Override
	public ViewGroup getView()
	{
		return panelLayout;
	}

	@Override
	public Context getContext()
	{
		return activity;
	}

	public PinchInterceptor getPinchInterceptor() {
		return pinchInterceptor;
	}
	
	@Override
	public AbsListView getListView()
	{
		return (AbsListView) listView;
	}

	public PanelActionBar getActionBar()
	{
		return actionBar;
	}

	public void collapseFab()
	{
		fabMenu.collapse();
		dim(false);
	}

	public void showMenu() {
		actionBar.showMenu();
	}

	public void setPickerMode() {
		actionBar.setPickerMode();
		if (bottomActionBar != null) {
			bottomActionBar.setPickerMode();
		}
	}

	/**
	 * Ignored while a search is running, and the layout is only touched when the state really
	 * changes.
	 */
	@Override
	public void setRefreshing(boolean refreshing)
	{
		if (searchController.isSearchInProgress()) {
			return;
		}

		if (refreshLayout != null && refreshLayout.isRefreshing() != refreshing) {
			refreshLayout.setRefreshing(refreshing);
		}
	}

	/**
	 * Transfers to the other panel are offered only outside picker mode.
	 */
	public boolean canTransferToPanel()
	{
		return !((SolidExplorer) activity).isPickerMode();
	}

	public Explorer getExplorer()
	{
		return explorer;
	}

	/**
	 * Must be set before clicks arrive or an overflow menu is prepared, since both call it without
	 * a null check.
	 */
	private PanelCallback panelCallback;

	public void setPanelCallback(PanelCallback callback) {
		panelCallback = callback;
	}

	/** Contextual action bar menu handling methods */


	public void onPrepareOverflowMenu(PopupMenu menu)
	{
		// Fills the overflow menu only while it is empty: the search or default toolbar menu, with
		// the quick config items under tools, when nothing is checked, the context overflow menu
		// otherwise. The explorer then prepares it, plugin actions and transfer are shown for a
		// selection, and items the bottom toolbar already offers are hidden.
		Menu toolbarMenu;
		Goat.meeee();

		// The panel takes focus through the callback even when the menu is left unfilled below.
		panelCallback.onFocus(this);

		// waiting for explorer to become available
		if (explorer == null || sectionedAdapter == null)
		{
			return;
		}

		toolbarMenu = menu.getMenu();

		// prepare menu for file object
		SelectionData<SEFile> selectedData = sectionedAdapter.getCheckedItems();
		if (selectedData.size() == 0)
		{
			// prevent inflating twice
			if (explorer instanceof SearchExplorer)
			{
				if (toolbarMenu.size() == 0) {
					activity.getMenuInflater().inflate(R.menu.explorer_search, toolbarMenu);
				}
			}
			else
			{
				if (toolbarMenu.size() == 0)
				{
					// load toolbar menu
					activity.getMenuInflater().inflate(R.menu.explorer_default_modern, toolbarMenu);

					// load quick config menu items under the tools submenu
					SubMenu tools = toolbarMenu.findItem(R.id.toolbar_tools).getSubMenu();
					activity.getMenuInflater().inflate(R.menu.quick_config, tools);

					// load overflow menu items
					activity.getMenuInflater().inflate(R.menu.toolbar_menu_modern, toolbarMenu);

					explorer.onCreateMenu(toolbarMenu);
				}
			}
		}
		else
		{
			if (toolbarMenu.size() == 0)
			{
				int resid = Preferences.panelSingleHorizontalMode(activity) ?
						R.menu.context_menu_overflow_default_single : R.menu.context_menu_overflow_default;
				activity.getMenuInflater().inflate(resid, toolbarMenu);
			}
		}

		// Runs on every prepare, so the explorer adjusts the reused menu each time.
		explorer.onPrepareMenu(toolbarMenu, selectedData);

		if (selectedData.size() > 0)
		{
			// show plugin defined operations
			menuPluginController.onBeforeShow(toolbarMenu, selectedData);

			// display transfer action, unless the bottom toolbar already shows it
			boolean transferEnabled = canTransferToPanel() && bottomActionBar != null && !bottomActionBar.hasAction(R.id.action_transfer);
			toolbarMenu.findItem(R.id.action_transfer).setVisible(transferEnabled);
		}
		else
		{
			MenuItem item = toolbarMenu.findItem(R.id.action_new_folder);
			if (item != null) {
				// With nothing checked, the new folder item appears only when some clipboard has
				// content or in a picker panel.
				item.setVisible(Clipboard.hasAnyClipboardWithContent() || panelType == 1);
			}

			if (panelType == 1)
			{
				toolbarMenu.findItem(R.id.action_properties).setVisible(false);
				toolbarMenu.findItem(R.id.action_select_all).setVisible(false);
			}
		}

		// With a selection and a bottom toolbar, select all and select inverse are hidden along
		// with every item whose id matches a toolbar child.
		if (selectedData.size() > 0 && bottomActionBar != null)
		{
			toolbarMenu.findItem(R.id.action_select_all).setVisible(false);
			toolbarMenu.findItem(R.id.action_select_inverse).setVisible(false);

			// hide the items already shown in the bottom toolbar
			ViewGroup bottomToolbar = bottomActionBar.getView();
			for (int i = 0; i < bottomToolbar.getChildCount(); ++i)
			{
				View child = bottomToolbar.getChildAt(i);
				MenuItem item = toolbarMenu.findItem(child.getId());
				if (item != null) {
					item.setVisible(false);
				}
			}
		}
	}

	/**
	 * Handles menu and button actions: a popup listener and then a file tool plugin may take the
	 * item first, otherwise the action id decides. item is null for the FAB button, so only
	 * actionId counts there. Always returns true.
	 */
	public boolean onActionItemClick(MenuItem item, int actionId)
	{
		// first call the plugins because they can override existing actions
		if (!(item != null && popupMenuClickListener != null && popupMenuClickListener.onMenuItemClick(item)))
		{
			if (!(item != null && handlePluginAction(item)))
			{
				switch (actionId)
				{
					// action bump
					case R.id.fab_expand_menu_button:

						// The FAB button pastes when any clipboard has content, transfers the
						// selection when selecting outside picker mode, and otherwise toggles its
						// menu and the dimmed background.
						if (Clipboard.hasAnyClipboardWithContent()) {
							onPasteFromClipboard(null);
						} else if (isSelectionModeEnabled() && canTransferToPanel()) {
							transferToOtherPanel();
						} else {
							fabMenu.toggle();
							dim(fabMenu.isExpanded());
						}
						break;

					case R.id.action_copy:
					case R.id.action_cut:
					{
						// In clipboard mode the copy and cut buttons show this panel's clipboard
						// content; otherwise the checked items go into this panel's clipboard
						// along with the action id.
						if (actionBar.isClipboardModeEnabled())
						{
							// main cut/copy buttons pressed while in clipboard mode - show dialog
							ClipboardContentDialog dialog = new ClipboardContentDialog();
							Bundle args = new Bundle();
							args.putInt("clipboard", panelIndex);
							dialog.setArguments(args);
							dialog.show(activity.getFragmentManager(), "clipboard");
						}
						else
						{
							//noinspection ConstantConditions
							Clipboard.getInstance(panelIndex).setContent(actionId, explorer.getFileSystem(), sectionedAdapter.getCheckedItems());
						}
						break;
					}

					case R.id.action_paste:
					{
						onPasteFromClipboard(null);
						break;
					}

					case R.id.action_transfer: {
						transferToOtherPanel();
						break;
					}

					case R.id.ab_icon:
					{
						// The action bar icon accepts in selection mode, closes an open search,
						// and otherwise calls onBurgerClick.
						if (isSelectionModeEnabled())
						{
							onAcceptClick();
						}
						else if (actionBar.isSearchExpanded())
						{	// close search view
							actionBar.enableSearch(false);
						}
						else
						{
							panelCallback.onBurgerClick();
						}
						break;
					}

					// file actions
					case R.id.action_delete:
					{
						// Selection mode ends only when the delete operation reports back.
						OperationHelper.delete(activity, explorer.getFileSystem(), sectionedAdapter.getCheckedItems().snapshot(), new AsyncReturn<Void>() {

							@Override
							public void onReturn(Void result)
							{
								// Leaves selection mode once the operation reports back.
								enableSelectionMode(false);
							}
						});
						
						break;
					}

					case R.id.action_rename:
					{
						// Exactly one checked item is renamed inline; any other count opens batch
						// rename with the file system descriptor and the checked files.
						if (sectionedAdapter.getCheckedItemCount() == 1) {
							AsyncReturn<Void> renameCallback = new AsyncReturn<Void>() {

								@Override
								public void onReturn(Void result)
								{
									enableSelectionMode(false);
								}
							};

							OperationHelper.renameFile(activity, sectionedAdapter.getCheckedItems().first(), explorer, renameCallback);
						} else {
							Intent intent = new Intent(activity, BatchRenameActivity.class);
							intent.putExtra("fsdescriptor", explorer.getFileSystemDescriptor());
							intent.putExtra("file_list", new ArrayList<>(sectionedAdapter.getCheckedItems().items));

							activity.startActivity(intent);
						}
						break;
					}

					case R.id.action_share:
					{
						openManager.share(sectionedAdapter.getCheckedItems().snapshot(), explorer.getFileSystem());
						SEApp.sendMenuOptionEvent("Share");
						break;
					}

					// properties and stuff
					case R.id.action_open_as:
					{
						SEApp.sendMenuOptionEvent("Open as");
						OpenAsDialog dialog = new OpenAsDialog();
						dialog.setCallback(new AsyncReturn<String>() {

							@Override
							public void onReturn(String mime)
							{
								// The first checked file is read when the dialog returns, not when
								// it opens.
								SEFile file = sectionedAdapter.getCheckedItems().first();
								openManager.openAs(file, explorer.getFileSystem(), null, mime);
							}
						});

						dialog.show(activity.getFragmentManager(), "openas");
						break;
					}

					case R.id.action_open_with:
					{
						SEApp.sendMenuOptionEvent("Open with");
						SEFile file = (SEFile) sectionedAdapter.getCheckedItems().first();

						// A plugin may still open the file, prompting when there is no default;
						// otherwise the open manager prompts.
						if (!tryOpenWithPlugin(file, true))
						{
							openManager.openWithPrompt(file, explorer.getFileSystem(), null);
						}
						break;
					}

					case R.id.action_properties:
					{
						launchProperties();
						break;
					}

					case R.id.action_create_shortcut:
					{
						SEApp.sendMenuOptionEvent("Shortcut");

						// With a selection the shortcut points at the first checked file, without
						// one at the explorer's plugin.
						if (sectionedAdapter.hasCheckedItems()) {
							Utils.createShortcut(activity, (SEFile) sectionedAdapter.getCheckedItems().first(), explorer.getFileSystem());
						} else {
							Utils.createShortcut(activity, explorer.getPlugin());
						}

						break;
					}

					case R.id.action_create_symlink:
					{
						SEApp.sendMenuOptionEvent("Symlink");
						SymlinkDialog dialog = new SymlinkDialog();
						Bundle args = new Bundle();
						args.putParcelable("file1", (Parcelable) sectionedAdapter.getCheckedItems().first());
						dialog.setArguments(args);

						dialog.show(activity.getFragmentManager(), "symlink");
						break;
					}

					// close tab
					case R.id.action_close:
					{
						SEApp.sendMenuOptionEvent("Close window");
						// Closing fires closeCallback, which brings back the stacked explorer.
						explorer.close();
						break;
					}

					// select all
					case R.id.action_select_all:
					{
						SEApp.sendMenuOptionEvent("Select all");

						// Select all also starts selection mode when needed.
						if (!actionBar.isContextualModeEnabled()) {
							enableSelectionMode(true);
						}

						sectionedAdapter.checkAllItems();
						updateStatus(sectionedAdapter.getCheckedItems());
						break;
					}

					// select inverse
					case R.id.action_select_inverse:
					{
						SEApp.sendMenuOptionEvent("Select inverse");
						sectionedAdapter.inverseCheckedItems();
						// When inverting leaves nothing checked, as after inverting a full
						// selection, selection mode ends.
						if (!sectionedAdapter.hasCheckedItems()) {
							enableSelectionMode(false);
						}
						break;
					}

					// side menu items bookmarks
					case R.id.action_sort_by_name:
					{
						// sort by name
						Preferences.edit().putInt("bookmark_sort", 1).apply();
						break;
					}

					case R.id.action_sort_by_time:
					{
						// sort by time added
						Preferences.edit().putInt("bookmark_sort", 0).apply();
						break;
					}

					case R.id.action_sort_by_usage:
					{
						// sort by most used
						Preferences.edit().putInt("bookmark_sort", 2).apply();
						break;
					}

					case R.id.action_sort_custom:
					{
						// sort by custom
						Preferences.edit().putInt("bookmark_sort", 3).apply();
						break;
					}

					case R.id.action_storage_manager:
					{
						activity.startActivity(new Intent(activity, RemoteStorageManager.class));
						break;
					}

					case R.id.action_bookmark_manager:
					{
						activity.startActivity(new Intent(activity, BookmarkManager.class));
						break;
					}

					// view options of the quick config menu, remembered for the folder
					case R.id.list_detailed:
					case R.id.list_compact:
					case R.id.list_grid:
					case R.id.list_gallery:
					{
						// list_detailed, and any other id in this group, gives DETAILED. The type
						// is not saved for the panel; the directory metadata records it instead.
						ListType type = actionId == R.id.list_compact ? ListType.COMPACT : actionId == R.id.list_grid ? ListType.GRID
								: actionId == R.id.list_gallery ? ListType.GALLERY : ListType.DETAILED;
						setListType(type, false);
						saveMetadataForCurrentDirectory();
						break;
					}

					case R.id.sort_byName:
					case R.id.sort_byDate:
					case R.id.sort_bySize:
					case R.id.sort_byType:
					{
						// Choosing the type already in use takes its reversed order, so picking
						// name twice flips the order, while a new type starts with its default
						// order. The result is saved as directory metadata.
						OrderedComparator.Type type = actionId == R.id.sort_byDate ? OrderedComparator.Type.DATE
								: actionId == R.id.sort_bySize ? OrderedComparator.Type.SIZE
								: actionId == R.id.sort_byType ? OrderedComparator.Type.TYPE : OrderedComparator.Type.NAME;
						OrderedComparator<SEFile> comparator = OrderedComparator.ofType(type);
						DirectoryInfo current = explorer.getCurrentDirectory();
						// the sort in use again reverses its order
						if (current != null && current.comparator != null && current.comparator.getType() == type) {
							comparator.setOrder(current.comparator.getReversedOrder());
						}
						sort(comparator, false);
						saveMetadataForCurrentDirectory();
						break;
					}

					default:
					{
						// Other ids go to the explorer with the checked items; when it handles
						// one, selection mode ends.
						if (item != null && explorer != null && explorer.onMenuItemSelected(item, sectionedAdapter.getCheckedItems()))
						{
							enableSelectionMode(false);
						}
						break;
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * Offers to copy or move this panel's checked items into the other panel's current directory,
	 * and does nothing while that panel shows no directory.
	 */
	private void transferToOtherPanel()
	{
		// transfer to other panel
		final Explorer to = ((SolidExplorer) activity).otherPanel().getExplorer();
		// Nothing happens if the other panel has no current directory.
		if (to.getCurrentDirectory() != null)
		{
			SEFile toDir = to.getCurrentDirectory().directory;

			String storageName = null;
			if (toDir instanceof LocalFile)
			{
				LocalStorage storage = ((LocalFile) toDir).getStorage();
				if (toDir.getPath().equals(storage.getPath())) {
					storageName = storage.getLabel();
				}
			}

			if (storageName == null) {
				storageName = toDir.getDisplayName();
			}

			CopyOrCutDialog dialog = new CopyOrCutDialog();
			// The dialog is given the target explorer.
			dialog.setExplorer(to);
			dialog.setAsyncReturn(new AsyncReturn<Integer>() {

				@Override
				public void onReturn(Integer actionId)
				{
					// Pastes a snapshot of this panel's checked items into the other explorer's
					// current directory. action_copy copies and any other id moves. Selection
					// mode ends afterwards.
					OperationHelper.paste(sectionedAdapter.getCheckedItems().snapshot(), explorer.getFileSystem(),
							to.getFileSystem(), to.getCurrentDirectory().directory, actionId.equals(R.id.action_copy));
					// Selection mode ends once the paste has been started.
					enableSelectionMode(false);
				}
			});
			dialog.show(activity.getFragmentManager(), "copyOrCut");
		}
	}

	/**
	 * Handles accept in selection mode. In clipboard mode this panel's clipboard is cleared; when
	 * the checked item lies in the shown directory the panel keeps its selection without clipboard
	 * mode, otherwise selection mode ends.
	 */
	private void onAcceptClick() {
		if (actionBar.isClipboardModeEnabled())
		{
			// accept button pressed in clipboard mode. There is no going back, the
			// content must be replaced or the contextual mode must be canceled
			SEFile selected = sectionedAdapter.getCheckedItems().first();
			DirectoryInfo current = explorer.getCurrentDirectory();
			// The clipboard listener ends selection mode for an empty own clipboard only while
			// clipboard mode is on, so turning clipboard mode off before the clear keeps this
			// selection.
			if (current != null && selected != null && selected.getParentPath().equals(current.directory.getPath()))
			{
				// only disable clipboard if the parent folder is actually the currently browsed one
				actionBar.enableClipboardMode(false);
				if (bottomActionBar != null)
				{
					bottomActionBar.enableClipboardMode(false);
				}
				else if (canTransferToPanel())
				{
					// Without a bottom toolbar, the FAB gets back the transfer arrow that plain
					// selection mode shows.
					fabMenu.showArrow(panelIndex);
				}

				updateStatus(getSelectedItems());
			}
			else
			{
				enableSelectionMode(false);
			}

			// clear this panel's clipboard
			Clipboard.getInstance(panelIndex).clear();
		}
		else
		{
			// normal cancel mode call
			enableSelectionMode(false);
		}
	}

	/**
	 * Returns true whenever the item belongs to a file tool plugin, even when processing failed
	 * and an alert was shown.
	 */
	private boolean handlePluginAction(MenuItem item)
	{
		FileToolPlugin plugin = (FileToolPlugin) menuPluginController.getPluginInterface(item);
		if (plugin != null)
		{
			try
			{
				SEApp.sendMenuOptionEvent(plugin.getClass().getName());
				plugin.process(activity, sectionedAdapter.getCheckedItems().snapshot(), explorer.getFileSystem());
			}
			catch (SEException e)
			{
				Dialogs.showAlertDialog(activity, e);
			}

			return true;
		}

		return false;
	}

	/**
	 * A null target means the shown directory, if it exists. One filled clipboard is pasted at
	 * once, several are offered in a dialog, and none only logs.
	 */
	private void onPasteFromClipboard(SEFile target)
	{
		// paste operation
		if (target == null && explorer.getCurrentDirectory() != null && explorer.getCurrentDirectory().directory.exists())
		{
			target = explorer.getCurrentDirectory().directory;
		}

		if (target != null)
		{
			int n = Clipboard.getFilledClipboardsCount();
			if (n == 0)
			{
				SELog.d("No content to paste, the clipboard is empty.");
			} else if (n > 1) {
				final SEFile pasteTarget = target;
				ClipboardSelectionDialog dialog = new ClipboardSelectionDialog();
				dialog.setAsyncReturn(new AsyncReturn<Clipboard>() {
					@Override
					public void onReturn(Clipboard clipboard)
					{
						OperationHelper.pasteFromClipboard(clipboard, explorer.getFileSystem(), pasteTarget);
					}
				});
				dialog.show(activity.getFragmentManager(), "clipboard");
			} else {
				OperationHelper.pasteFromClipboard(Clipboard.getActive()[0],
						explorer.getFileSystem(), target);
			}
		}
		else
		{
			SELog.e("WTF, can't find target directory for paste");
		}
	}

	/**
	 * Needs an open explorer, and passes the checked items and the current directory.
	 */
	void launchProperties() {
		if (explorer.isOpen())
		{
			FilePropertiesActivity.launch(activity, explorer.getFileSystemDescriptor(), sectionedAdapter.getCheckedItems(), explorer.getCurrentDirectory().directory);
		}
	}

	/**
	 * Toggles: a running filter is stopped; otherwise filtering starts with the key event, the
	 * filter view gets its overlay and the FAB is hidden.
	 */
	public void startFilter(KeyEvent e)
	{
		if (listFilter.isFiltering())
		{
			stopFilter();
		}
		else
		{
			listFilter.startFilter(e);

			if (panelType == 1)
			{
				// move the filter view above the bottom toolbar container
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) filterView.getLayoutParams();
				// In a picker panel the filter view sits above the bottom toolbar, raised by that
				// toolbar's current height.
				lp.bottomMargin = bottomOverlay.getView().getHeight();

				filterView.setLayoutParams(lp);
			}

			filterOverlay = new SmartListOverlay(listView, filterView);
			filterOverlay.restore(true);

			hideFabLocked();
		}
	}

	public boolean isFabLockedVisible()
	{
		// A locked, visible FAB is left alone by showFab and hideFabLocked.
		return fabOverlay != null && fabOverlay.isLocked() && fabOverlay.isVisible();
	}

	public void showFab() {
		if (fabOverlay != null && !isFabLockedVisible()) {
			fabOverlay.restore(true);
		}
	}

	public void hideFabLocked()
	{
		if (fabOverlay != null && !isFabLockedVisible()) {
			fabOverlay.hide(true, true);
		}
	}

	/**
	 * Stores the request so that each new fabOverlay applies it, and applies it now when an
	 * overlay exists.
	 */
	public void showOrHideFabInstantly(final boolean hide, final boolean locked)
	{
		fabVisibilityAction = new Runnable() {
			@Override
			public void run()
			{
				if (hide)
				{
					fabOverlay.hide(locked, false);
				}
				else
				{
					fabOverlay.restore(locked);
				}
			}
		};

		if (fabOverlay != null) {
			fabVisibilityAction.run();
		}
	}

	public boolean isFiltering()
	{
		return listFilter.isFiltering();
	}

	/**
	 * Needs a filter started by startFilter, since its overlay is destroyed here. The full list
	 * returns, the FAB comes back when hidden, and the empty view follows the unfiltered list.
	 */
	public void stopFilter()
	{
		listFilter.stopFilter();
		filterOverlay.destroy();

		sectionedAdapter.setFilteredItems(null, null);

		if (fabOverlay != null)
		{
			if (!fabOverlay.isVisible()) {
				fabOverlay.restore(true);
			}
		}

		showEmptyView(sectionedAdapter.isEmpty());
	}

	public void showEmptyView(boolean show)
	{
		// Animates only on a real change of visibility, so repeated calls do nothing.
		if (show && emptyView.getVisibility() != View.VISIBLE)
		{
			ViewUtils.slideFadeIn(emptyView).start();
		}
		else if (!show && emptyView.getVisibility() == View.VISIBLE)
		{
			ViewUtils.fadeOut(emptyView, 300L);
		}
	}

	void updateStatus(final DirectoryInfo dir)
	{
		actionBar.updateStatus(dir);

		// In a picker panel the select button shows the select string followed by the quoted
		// breadcrumb selection, such as that text then "Music".
		if (bottomOverlay != null)
		{
			String text = ResUtils.getString(R.string.select)
				+" \""+breadcrumb.getCurrentSelection()+"\"";
			((TextView) bottomOverlay.getView().findViewById(R.id.action_select)).setText(text);
		}
	}

	void updateStatus(SelectionData<SEFile> files) {
		// An empty selection leaves the status as it was.
		if (files.size() == 0) {
			return;
		}

		actionBar.updateStatus(files);

		if (bottomOverlay != null)
		{
			String text = ResUtils.getString(R.string.select)
				+" \""+files.first().getName()+"\"";
			((TextView) bottomOverlay.getView().findViewById(R.id.action_select)).setText(text);
		}
	}

	/**
	 * Search results, picker mode or a disabled remember-last-folder preference each stop the
	 * directory from being saved.
	 */
	boolean shouldSaveCurrentDirectory()
	{
		return !(explorer instanceof SearchExplorer) && !((SolidExplorer) activity).isPickerMode() && Preferences.rememberLastFoler();
	}

	/**
	 * Sorts the directory's file list with MergeSort off the UI thread and gives it to the
	 * adapter; onPostExecute restores the scroll position and reverts the display whether or not
	 * the sort finished.
	 */
	private class Sort extends AsyncTask<Void, Void, List<SEFile>> {
		
		Explorer.DirectoryInfo information;
		OrderedComparator<SEFile> comparator;
		
		public Sort(Explorer.DirectoryInfo info, OrderedComparator<SEFile> comparator) {
			information = info;
			this.comparator = comparator;
		}

		@Override
		protected void onPreExecute()
		{
			displayController.showLoadingIndicator();
		}
		
		@Override
		protected List<SEFile> doInBackground(Void... params)
		{
			List<SEFile> files = information.files;
			try
			{
				MergeSort.sort(files, comparator);
				// Needs sectionedAdapter to exist already; this task never creates it.
				sectionedAdapter.setItems(files, Preferences.displaySectionHeaders() ? comparator.getSectionCreator() : null);
			}
			catch (InterruptedException e)
			{
				// An interrupted sort leaves the adapter items unchanged and returns null, which
				// onPostExecute ignores.
				SELog.i(e);
				files = null;
			}
			return files;
		}
		
		@Override
		protected void onPostExecute(final List<SEFile> sorted)
		{
			restoreHistoryState();
			displayController.revert();
		}
	}

	/**
	 * Rebuilds the sectioned adapter for the current list. Setup and attach run on the UI thread
	 * and only create() in the background. The new adapter wraps a FileAdapter that shares the
	 * items and checks of the previous one, so they survive a list type change. The items of a
	 * new directory arrive later through setFileList().
	 */
	private class AttachAdapter extends AsyncTask<Void, Void, SectionedAdapter<SEFile>>
	{
		private SectionedAdapter.SectionedAdapterBuilder builder;
		Runnable finishRunnable;

		public AttachAdapter(Runnable finish) {
			finishRunnable = finish;
		}

		@Override
		protected void onPreExecute()
		{
			displayController.showLoadingIndicator();
			FileAdapter<SEFile> adapter = sectionedAdapter == null
					? new FileAdapter<SEFile>(listItemProvider)
					: new FileAdapter<SEFile>(listItemProvider, sectionedAdapter.getWrappedAdapter());

			// Headers follow the preference and the explorer's comparator, and sectionMatcher
			// serves quick filtering.
			builder = SectionedAdapter.newAdapter().forThisList(listView)
					.wrapAdapter(adapter)
					.withSectionBuilder(Preferences.displaySectionHeaders() ? explorer.getComparator().getSectionCreator() : null)
					.withObjectMatcher(sectionMatcher);
		}

		@Override
		protected SectionedAdapter<SEFile> doInBackground(Void... params)
		{
			return builder.create();
		}

		@Override
		protected void onPostExecute(SectionedAdapter<SEFile> result)
		{
			SELog.v();
			sectionedAdapter = result;
			sectionedAdapter.setDataCheckListener(dataCheckListener);
			listView.setAdapter(sectionedAdapter);
			listFilter.setFilterable(sectionedAdapter);

			// Saved checks are applied only now, with the new adapter attached.
			restoreStateAfterRecreate((StatePersister) activity);

			// A given finish runnable also has to revert the display controller, as the default
			// one from setListType does.
			if (finishRunnable != null) {
				finishRunnable.run();
			} else {
				displayController.revert();
			}
		}
	}

	/**
	 * Scrolls to the position the history holds for the current path, or to the top for an unknown
	 * path; without a current directory nothing moves.
	 */
	void restoreHistoryState() {
		DirectoryInfo info = explorer.getCurrentDirectory();
		if (info != null) {
			BrowseHistory history = explorer.getHistory();
			if (info.directory != null && history.has(info.directory.getPath()))
			{
				int position = history.get(info.directory.getPath()).position;

				listView.setSelection(position);
			}
			else
			{
				listView.setSelection(0);
			}
		}
	}

	/**
	 * Applies a loaded directory. On the background looper it saves the directory per panel when
	 * required and swaps the adapter items, then posts the view updates to the UI handler. It is
	 * dropped if no adapter exists. Files appended meanwhile are held and added to the new list.
	 */
	@Override
	public void setFileList(final DirectoryInfo info)
	{
		SELog.v(info);
		// A new list per call acts as a token: only the load whose list is still in heldAppends
		// when its UI step runs flushes the held files, so an older load never takes a newer
		// load's appends.
		final List<SEFile> held = new ArrayList<SEFile>();
		// Without an adapter nothing is held, and the background step returns early as well.
		if (sectionedAdapter != null) {
			heldAppends = held;
		}
		BackgroundLooper.handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (sectionedAdapter == null) {
					return;
				}

				// Keys carry the panel index, for example saved_dir_path_0 for panel 0.
				if (shouldSaveCurrentDirectory())
				{
					FileSystemDescriptor descriptor = explorer.getFileSystemDescriptor();
					Preferences.put(String.format("saved_dir_filesystem_%d", panelIndex), descriptor.getId(), false);
					Preferences.put(String.format("saved_dir_id_%d", panelIndex), descriptor.getPluginIdentifier().encode(), false);
					Preferences.put(String.format("saved_dir_path_%d", panelIndex), info.directory.getPath(), false);
				}

				// the explorer has sorted the files already
				sectionedAdapter.setItems(info.files, Preferences.displaySectionHeaders() && info.comparator != null ? info.comparator.getSectionCreator() : null);

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						SELog.v();
						if (heldAppends == held) {
							heldAppends = null;
							// a file may be in the new list already, e.g. when it was listed again
							held.removeAll(info.files);
							if (!held.isEmpty()) {
								appendToFileList(held);
							}
						}
						breadcrumb.updatePathView(explorer);
						// A selection that survives the load keeps the status on the checked
						// items.
						if (sectionedAdapter.hasCheckedItems()) {
							updateStatus(sectionedAdapter.getCheckedItems());
						} else {
							updateStatus(info);
						}
						listFilter.onBrowseToDir(info.directory);
						restoreHistoryState();
						displayController.revert();

						if (searchController.isSearchEnabled()) {
							searchController.onDirectoryChanged(info);
						} else if (contextualOverlay == null) {
							showFab();
						}

						// A dirty directory leaves the empty view as it is.
						if (!info.dirty) {
							showEmptyView(info.isEmpty());
						}
					}
				});
			}
		});
	}

	/**
	 * While a new list is pending, appended files are held once each. Otherwise they join the
	 * adapter, the empty view hides, the current directory info is incremented and the status
	 * refreshed, and a single new file gets a scroll after 100 ms that any user scroll cancels.
	 */
	@Override
	public void appendToFileList(List<SEFile> filesToAppend)
	{
		if (sectionedAdapter == null) {
			return;
		}
		if (heldAppends != null) {
			for (SEFile file : filesToAppend) {
				if (!heldAppends.contains(file)) {
					heldAppends.add(file);
				}
			}
			return;
		}

		// Scrolls to the new item only when exactly one file arrives and the explorer confirms it
		// as a newly created file. The scroll task itself skips while a filter is active.
		boolean scroll = filesToAppend.size() == 1 && explorer.verifyCreatedFile(filesToAppend.get(0));

		sectionedAdapter.add(filesToAppend);
		if (emptyView.getVisibility() == View.VISIBLE) {
			showEmptyView(false);
		}

		if (explorer.getCurrentDirectory() != null) {
			explorer.getCurrentDirectory().increment(filesToAppend);
			actionBar.updateStatus(explorer.getCurrentDirectory());
		}

		if (scroll) {
			handler.postDelayed(scrollToNewItemTask, 100);
		}
	}

	@Override
	public void removeFromFileList(List<SEFile> filesToRemove)
	{
		if (sectionedAdapter == null) {
			return;
		}

		sectionedAdapter.remove(filesToRemove);

		if (explorer.getCurrentDirectory() != null) {
			explorer.getCurrentDirectory().decrement(filesToRemove);
			actionBar.updateStatus(explorer.getCurrentDirectory());
		}

		// Checks the displayed items, so a filter that now hides everything also shows the empty
		// view.
		if (sectionedAdapter.getDisplayedItems().isEmpty()) {
			showEmptyView(true);
		}
	}

	@Override
	public void dim(boolean dim)
	{
		// Fades the FAB background over 300 ms.
		ViewUtils.fade(dim, fabBackground, 300);
	}

	@Override
	public void resetView()
	{
		// Resetting the view ends selection mode.
		enableSelectionMode(false);
	}

	/**
	 * Nothing is done when an explorer reports it has opened.
	 */
	@Override
	public void onOpened(FileSystem descriptor) {

	}
	
	public void openDescriptor(FileSystemDescriptor descriptor, final String initialPath)
	{
		// An explorer taken from the stack is removed first so it is never both current and
		// stacked. A reused explorer browses, and a new one opens, before insert() so the path is
		// set when attached.
		if (explorer.worksOn(descriptor))
		{
			browseOrRefresh(initialPath);
		}
		else
		{
			// An explorer on the stack for the same descriptor is reused before a new one is
			// built.
			Explorer completed = explorerStack.find(descriptor);
			if (completed != null)
			{
				explorerStack.remove(completed);

				completed.browse(initialPath);
				insert(completed);
			}
			else
			{
				new ExplorerFactory(explorerStack).createFor(descriptor, new AsyncReturn<Explorer>()
				{
					@Override
					public void onReturn(Explorer created)
					{
						// A new explorer is opened on the path before insert, so the panel
						// receives it already pointing there.
						created.open(Panel.this, initialPath);
						insert(created);
					}
				});
			}
		}
	}

	public void openBookmark(Bookmark bookmark)
	{
		SELog.d("Opening bookmark ", bookmark.getPath());
		// Opening starts first; the bookmark update then runs on the thread pool.
		openDescriptor(bookmark.getFileSystem(), bookmark.getPath());
		new BookmarkUseUpdater().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookmark);
	}

	public void openStorage(StorageDevice item)
	{
		openDescriptor(item.getDescriptor(), item.getPath());
		// Only remote storage gets a use update.
		if (item instanceof RemoteStorage)
		{
			new StorageUseUpdater().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (RemoteStorage) item);
		}
	}

	/**
	 * Callback for the Panel to respond to user interaction.
	 */
	public interface PanelCallback
	{
		/**
		 * Called when the overflow menu is prepared, before it is filled.
		 */
		void onFocus(Panel panel);

		/**
		 * Gets the panel as well as the file, so one callback can serve several panels. Returns
		 * true when the click was handled.
		 */
		boolean onFileClick(Panel panel, SEFile file);

		/**
		 * Called from the action bar icon when the panel is neither selecting nor showing a
		 * search.
		 */
		void onBurgerClick();
	}

	/**
	 * Runs animated thumbnails only while the list and the pager are idle.
	 */
	static class ThumbnailAnimationHandler extends PagerListenerAdapter
		implements AbsListView.OnScrollListener
	{

		private void setThumbsRunning(boolean flag)
		{
			// The list and the pager set the flag independently, so the latest report from either
			// one decides.
			ThumbnailManager.getInstance().setAnimatedThumbnailsRunning(flag);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// any scrolling or flinging stops animated thumbnails
			setThumbsRunning(scrollState == SCROLL_STATE_IDLE);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
		}

		@Override
		public void onStateChanged(int state)
		{
			// Only pager state 0 lets thumbnails run.
			setThumbsRunning(state == 0);
		}
	}

}
