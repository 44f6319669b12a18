/*
 * Runs file searches on top of a parent explorer and shows the matches as a synthetic "//search"
 * listing that the user can browse into and back out of. A query starts a background SearchTask,
 * which pulls result chunks from the file system and filters them through the parent's file
 * filter. It appends them to the visible list at most once per second, or adds them straight to
 * the stored list while another folder is shown. A separate deep search reports through a listener
 * that drops files already listed. The Criteria object is shared by both searches and by the
 * filter menu, and menu changes rerun the query.
 */
package com.velvatra.superexplorer2.panel.search;

import android.os.AsyncTask;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.SelectionData;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecorator;
import com.velvatra.superexplorer2.common.gui.lists.ListItemDecoratorWrapper;
import com.velvatra.superexplorer2.common.gui.lists.ListItemProvider;
import com.velvatra.superexplorer2.common.gui.lists.ListType;
import com.velvatra.superexplorer2.common.ordering.FileNameComparator;
import com.velvatra.superexplorer2.common.ordering.OrderedComparator;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemEvent;
import com.velvatra.superexplorer2.filesystem.FileSystemEvent.Type;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEFile.LocationType;
import com.velvatra.superexplorer2.filesystem.filters.FileFilter;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.Criterion;
import com.velvatra.superexplorer2.filesystem.search.CriterionType;
import com.velvatra.superexplorer2.filesystem.search.DateCriterion;
import com.velvatra.superexplorer2.filesystem.search.DeepSearch;
import com.velvatra.superexplorer2.filesystem.search.DeepSearch.Listener;
import com.velvatra.superexplorer2.filesystem.search.DirectoryCriterion;
import com.velvatra.superexplorer2.filesystem.search.FileTypeCriterion;
import com.velvatra.superexplorer2.filesystem.search.LocalDeepSearch;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.filesystem.search.SizeCriterion;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.panel.explorer.Explorer.DirectoryInfo;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.MergeSort;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchExplorer extends Explorer {

	/**
	 * The synthetic results listing, compared by identity with getCurrentDirectory() to tell
	 * whether results are on screen; each new search replaces it.
	 */
	DirectoryInfo searchResults;
	Explorer parentExplorer;
	Criteria criteria;
	SearchViewController viewController;
	/**
	 * Cleared by the task itself only while it is still the current one, so an older cancelled
	 * task leaves a newer task's state alone.
	 */
	SearchTask currentSearchTask;
	private ListItemDecorator itemDecorator;
	private DeepSearch deepSearch;
	private Criterion directoryCriterion;
	// folder entered from the results; null while the results are shown
	private SEFile currentDirectoryFile;

	public SearchExplorer(Explorer parent, SearchViewController viewController) {
		super(parent);
		this.parentExplorer = parent;
		this.criteria = new Criteria();
		// The directory criterion is on from the start, so searches are limited to the parent's
		// current folder until the user turns that item off.
		this.criteria.enable(getDirectoryCriterion());
		this.viewController = viewController;
		FileSystem fileSystem = parent.getFileSystem();
		if (fileSystem.getLocationType() == LocationType.LOCAL) {
			deepSearch = new LocalDeepSearch(fileSystem, deepSearchListener, criteria);
		} else {
			deepSearch = new DeepSearch(fileSystem, deepSearchListener, criteria);
		}
		this.opened = true;
		prepareEmptySearchResuls();
		// Wraps the parent's decorator so rows look the same, adding only the parent-path subtitle
		// on the results list in detailed or hybrid mode.
		this.itemDecorator = new ListItemDecoratorWrapper(this.parentExplorer.getItemDecorator()) {
			@Override
			public void setDetails(ListItemProvider provider, SEFile file) {
				super.setDetails(provider, file);
				ListType listType = provider.getListType();
				// Search results show the parent path of each file as an extra subtitle
				if (getCurrentDirectory() == searchResults && (listType == ListType.DETAILED || listType == ListType.HYBRID)) {
					TextView textView = provider.getViewHolder().getTextView(R.id.subtitle3);
					if (textView.getVisibility() != View.VISIBLE) {
						textView.setVisibility(View.VISIBLE);
					}
					textView.setText(file.getParentPath());
				}
			}
		};
	}

	private Criterion getDirectoryCriterion() {
		if (directoryCriterion == null) {
			// With no parent folder yet, a root criterion is returned but not cached, so a later
			// call can still pick up the parent's folder.
			if (parentExplorer.getCurrentDirectory() == null) {
				return new DirectoryCriterion(SEFile.root(parentExplorer.getFileSystem().getLocationType()));
			}
			directoryCriterion = new DirectoryCriterion(parentExplorer.getCurrentDirectory().directory);
		}
		return directoryCriterion;
	}

	/**
	 * If sorting is interrupted the exception is only logged and searchResults keeps its previous
	 * listing.
	 */
	void prepareEmptySearchResuls() {
		try {
			searchResults = prepareResults(new ArrayList<SEFile>());
		} catch (InterruptedException e) {
			SELog.w(e);
		}
	}

	@Override
	public ListItemDecorator getItemDecorator() {
		return itemDecorator;
	}

	public DirectoryInfo getSearchResults() {
		return searchResults;
	}

	public Explorer getParentExplorer() {
		return parentExplorer;
	}

	@Override
	public String getLabel() {
		return ResUtils.getString(R.string.search_results);
	}

	public String getCurrentQuery() {
		return criteria.getQuery();
	}

	/**
	 * cancelQuery sets the query to null, so the query must be set again after it; the lowercased
	 * query is handed to the decorator for highlighting.
	 */
	public void search(String query) {
		cancelQuery();
		if (getParentExplorer().isOpen()) {
			criteria.setQuery(query);
			currentSearchTask = new SearchTask(this);
			currentSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
			viewController.onSearchStarted();
			itemDecorator.setSpan(query.toLowerCase());
		}
	}

	public void searchDeep(String query) {
		if (getParentExplorer().isOpen()) {
			// Without an enabled directory criterion the deep search gets a null directory.
			SEFile directory = null;
			if (criteria.containsCriteria(CriterionType.DIRECTORY)) {
				directory = (SEFile)criteria.getForType(CriterionType.DIRECTORY).getCriterion();
			}
			deepSearch.search(query, directory);
		}
	}

	public void cancelQuery() {
		if (currentSearchTask != null)
			currentSearchTask.cancel(true);
		deepSearch.cancelSearch();
		criteria.setQuery(null);
	}

	/**
	 * A null path returns to the results listing without loading anything.
	 */
	@Override
	public void browse(String path) {
		if (path == null)
			onComplete(searchResults); 
		else 
			super.browse(path);
	}

	/**
	 * Synchronized because SearchTask calls it from its background thread; only a folder entered
	 * directly from the results is recorded, so deeper navigation keeps the first one.
	 */
	@Override
	protected synchronized void onComplete(DirectoryInfo info) {
		if (info == searchResults) {
			currentDirectoryFile = null;
		} else if (getCurrentDirectory() == searchResults) {
			currentDirectoryFile = info.directory;
		}
		super.onComplete(info);
	}

	@Override
	public SEFile getCurrentRoot() {
		// Inside a folder opened from the results, the root is reported as a copy of that folder
		// whose path is replaced by its parent path.
		return currentDirectoryFile != null ? new SEFile(currentDirectoryFile).setPath(Utils.getParentPath(currentDirectoryFile.getPath())) : super.getCurrentRoot();
	}

	@Override
	public void refresh() {
		// With no query, after cancelQuery or before any search, refresh does nothing.
		if (criteria.getQuery() != null) {
			if (getCurrentDirectory() == searchResults) {
				search(criteria.getQuery());
			} else {
				super.refresh();
			}
		}
	}

	@Override
	public boolean upOneLevel() {
		boolean result = true;
		// When the base class cannot go higher, the view falls back to the results; false is
		// returned only when the results are already shown.
		if (!super.upOneLevel()) {
			if (getCurrentDirectory() != searchResults) {
				onComplete(searchResults);
				currentDirectoryFile = null;
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public void setDefaultComparator(OrderedComparator<SEFile> comparator, int listType) {
		// Only stores the comparator; the list type is ignored because results are always sorted
		// and shown as DETAILED by prepareResults.
		this.defaultComparator = comparator;
	}	

	@Override
	public void onPrepareMenu(Menu menu, SelectionData<SEFile> selection) {
		// The menu is filled only when something is selected.
		if (selection.size() != 0) {
			prepareContextMenu(menu, selection);
		}
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item, SelectionData<SEFile> selection) {
		Criterion criterion = null;
		CriterionType type = null;
		// "Any" items set a type whose criteria are disabled; the other items set a single
		// criterion to enable; the current-folder item sets both when it is checked.
		switch (item.getItemId()) {
		case R.id.action_filter_type_any:
			type = CriterionType.FILE_TYPE;
			break;
		case R.id.action_filter_type_apk:
			criterion = FileTypeCriterion.APPLICATION;
			break;
		case R.id.action_filter_type_archive:
			criterion = FileTypeCriterion.ARCHIVE;
			break;
		case R.id.action_filter_type_document:
			criterion = FileTypeCriterion.DOCUMENT;
			break;
		case R.id.action_filter_type_video:
			criterion = FileTypeCriterion.VIDEO;
			break;
		case R.id.action_filter_type_music:
			criterion = FileTypeCriterion.MUSIC;
			break;
		case R.id.action_filter_type_image:
			criterion = FileTypeCriterion.IMAGE;
			break;

		case R.id.action_filter_size_any:
			type = CriterionType.SIZE;
			break;
		case R.id.action_filter_size_empty:
			criterion = SizeCriterion.EMPTY;
			break;
		case R.id.action_filter_size_tiny:
			criterion = SizeCriterion.TINY;
			break;
		case R.id.action_filter_size_small:
			criterion = SizeCriterion.SMALL;
			break;
		case R.id.action_filter_size_average:
			criterion = SizeCriterion.MEDIUM;
			break;
		case R.id.action_filter_size_big:
			criterion = SizeCriterion.BIG;
			break;
		case R.id.action_filter_size_large:
			criterion = SizeCriterion.LARGE;
			break;
		case R.id.action_filter_size_huge:
			criterion = SizeCriterion.HUGE;
			break;

		case R.id.action_filter_date_any:
			type = CriterionType.DATE;
			break;
		case R.id.action_filter_date_today:
			criterion = DateCriterion.TODAY;
			break;
		case R.id.action_filter_date_yesterday:
			criterion = DateCriterion.YESTERDAY;
			break;
		case R.id.action_filter_date_this_week:
			criterion = DateCriterion.THIS_WEEK;
			break;
		case R.id.action_filter_date_previous_week:
			criterion = DateCriterion.PREVIOUS_WEEK;
			break;
		case R.id.action_filter_date_this_month:
			criterion = DateCriterion.THIS_MONTH;
			break;
		case R.id.action_filter_date_previous_month:
			criterion = DateCriterion.PREVIOUS_MONTH;
			break;
		case R.id.action_filter_date_this_year:
			criterion = DateCriterion.THIS_YEAR;
			break;
		case R.id.action_filter_date_previous_year:
			criterion = DateCriterion.PREVIOUS_YEAR;
			break;
		case R.id.action_search_current_folder:
			criterion = getDirectoryCriterion();
			if (item.isChecked()) {
				type = CriterionType.DIRECTORY;
			}
			break;
		default:
			return super.onMenuItemSelected(item, selection);
		}
		// Without query text, filter changes search for "*", while a current-folder toggle starts
		// no search.
		boolean updateSearch = !Utils.isStringEmpty(criteria.getQuery());
		if (criterion != null && !criteria.isEnabled(criterion)) {
			criteria.enable(criterion);
			item.setChecked(!item.isChecked());
			if (!(criterion instanceof DirectoryCriterion) || updateSearch) {
				search(updateSearch ? criteria.getQuery() : "*");
			}
		}
		if (type != null) {
			criteria.disable(type);
			// Flips the check mark, as the enable branch above does.
			item.setChecked(!item.isChecked() ? true : false);
			if (type != CriterionType.DIRECTORY || updateSearch) {
				search(updateSearch ? criteria.getQuery() : "*");
			}
		}
		return true;
	}

	@Override
	public void onFileEvent(FileSystemEvent event) {
		// While results are shown, only deletions and moves update the list, by removing the old
		// file; other events are ignored.
		if (getCurrentDirectory() == searchResults) {
			if (event.getType() == Type.DELETED || event.getType() == Type.MOVED)
				onRemove(Arrays.asList(event.getOldFile()));
		} else {
			super.onFileEvent(event);
		}
	}

	private DirectoryInfo prepareResults(List<SEFile> files) 
			throws InterruptedException {
		// The quota comes from the parent's current folder, or null when it has none.
		Quota quota = parentExplorer.getCurrentDirectory() != null ? parentExplorer.getCurrentDirectory().quota : null;
		OrderedComparator<SEFile> currentComparator = parentExplorer.getComparator();
		if (currentComparator instanceof FileNameComparator) {
			((FileNameComparator)currentComparator).setNumberAware(!Preferences.areHeadersEnabled());
		}
		MergeSort.sort(files, currentComparator);
		SEFile searchDirectory = new SEFile().setPath("//search");
		DirectoryInfo result = new DirectoryInfo(searchDirectory, files, quota, currentComparator);
		result.listType = ListType.DETAILED;
		// Marked as loading until the SearchTask that owns it finishes and clears the flag.
		result.loading = true;
		return result;
	}

	private Listener deepSearchListener = new Listener() {

		@Override
		public void onStart() {
			viewController.onDeepSearchStarted();
		}

		@Override
		public void onFound(List<SEFile> results) {
			// Files already in the results, by SEFile equality, are skipped so deep search does
			// not duplicate the regular search.
			List<SEFile> newFiles = new ArrayList<SEFile>(results.size());
			for (SEFile searchResult : results) {
				if (!searchResults.files.contains(searchResult)) {
					newFiles.add(searchResult);
				}
			}
			// Appends through onAppend only while results are visible; otherwise it adds silently
			// to the stored list.
			if (getCurrentDirectory() == searchResults) {
				onAppend(newFiles);
			} else {
				searchResults.files.addAll(newFiles);
			}
		}

		@Override
		public void onFinish() {
			viewController.onDeepSearchFinished();
		}
	};

	/**
	 * Static, with an explicit explorer reference, and reads the explorer's fields directly from
	 * the background thread.
	 */
	static class SearchTask extends AsyncTask<String, List<SEFile>, Boolean> {

		final SearchExplorer explorer;
		private long lastPublishTime;

		SearchTask(SearchExplorer explorer) {
			this.explorer = explorer;
		}

		@Override
		protected Boolean doInBackground(String... query) {
			boolean foundAnyFiles = false;
			Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
			try {
				ResultsChunk resultsChunk = new ResultsChunk();
				FileSystem fileSystem = explorer.getFileSystem();
				// Resets and shows an empty listing before the first chunk arrives.
				explorer.prepareEmptySearchResuls();
				explorer.onComplete(explorer.searchResults);
				List<SEFile> filesFound = new ArrayList<SEFile>();
				while (true) {
					// The returned chunk is passed back in on the next call to continue the
					// search.
					resultsChunk = fileSystem.search(explorer.criteria, resultsChunk);
					// On a null chunk or cancellation it returns false at once, leaving loading
					// and currentSearchTask unchanged.
					if (resultsChunk == null || isCancelled()) {
						return false;
					}
					if (explorer.getCurrentDirectory() == explorer.searchResults) {
						filter(filesFound, resultsChunk.results);
						if (canPublishResults()) {
							// A copy is published because the buffer is cleared right after.
							explorer.onAppend(new ArrayList<SEFile>(filesFound));
							filesFound.clear();
						}
					} else {
						// While another folder is shown, accepted files go straight into the
						// stored list without being published.
						filter(explorer.searchResults.files, resultsChunk.results);
					}
					// Counts raw chunk results, before the file filter is applied.
					foundAnyFiles |= !resultsChunk.results.isEmpty();
					// Cleared so the chunk object can be reused by the next search call.
					resultsChunk.results.clear();
					if (!resultsChunk.hasMore) {
						// Flushes anything still buffered by the throttle, to wherever the user is
						// now.
						if (filesFound.size() > 0) {
							if (explorer.getCurrentDirectory() == explorer.searchResults) {
								explorer.onAppend(filesFound);
							} else {
								explorer.searchResults.files.addAll(filesFound);
							}
						}
						break;
					}
				}
			} catch (SEException e) {
				// The failure is reported, then control falls through so the task state is still
				// cleared.
				explorer.onFail(e.getMessage());
			}
			if (explorer.currentSearchTask == this) {
				explorer.currentSearchTask = null;
				explorer.searchResults.loading = false;
			}
			return foundAnyFiles;
		}

		private void filter(List<SEFile> filesFound, List<SEFile> results) {
			FileFilter filter = explorer.parentExplorer.getFileFilter();
			// Only files accepted by the parent explorer's filter are kept.
			for (SEFile file : results) {
				if (filter.accept(file)) {
					filesFound.add(file);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean foundAnyFiles) {
			explorer.viewController.onSearchFinished(foundAnyFiles);
		}

		// Throttles publishing of partial results to at most once per second
		private boolean canPublishResults() {
			boolean result = false;
			if ((System.currentTimeMillis() - lastPublishTime > 1000l)) {
				lastPublishTime = System.currentTimeMillis();
				result = true;
			}
			return result;
		}
	}
}
