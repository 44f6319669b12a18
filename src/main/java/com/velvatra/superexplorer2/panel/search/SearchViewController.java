/*
 * Ties the panel's search UI to a SearchExplorer that is inserted over the current explorer while
 * search is enabled. The action bar's SearchView listener creates or tears down that explorer and
 * forwards submitted queries. The explorer reports back through onSearchStarted, onSearchFinished,
 * onDeepSearchStarted and onDeepSearchFinished, which drive the refresh indicator, the FAB and an
 * overlay showing the deep-search prompt. Submitted queries are also recorded as suggestions in
 * the "search_suggestions" table by background AsyncTasks, after a ScheduledRunnable fires; those
 * suggestions feed the search input's adapter.
 */
package com.velvatra.superexplorer2.panel.search;

import android.view.View;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.SearchView;
import com.velvatra.superexplorer2.common.gui.SmartListOverlay;
import com.velvatra.superexplorer2.common.interfaces.SolidListView;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.panel.explorer.Explorer;
import com.velvatra.superexplorer2.util.Utils;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import java.util.Collections;
import java.util.List;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.common.database.Suggestion;
public class SearchViewController {

    /**
     * Set when search is enabled or when a SearchExplorer is inserted; null while no search
     * explorer is known.
     */
    SearchExplorer searchExplorer;
    Panel panel;
    // 0 = no search, 1 = normal search, 2 = deep search
    int searchMode;
    /**
     * True between a start callback and the matching finish, and cleared early when the query
     * changes or a non-search explorer is inserted.
     */
    boolean searchInProgress;
    private SolidListView listView;
    /**
     * Pending suggestion save for the last submitted query; replaced and cancelled on each new
     * submit.
     */
    UpdaterDelay updaterDelay;
    /**
     * Overlay that carries promptView over the list; null when none is shown, and destroyOverlay
     * resets it.
     */
    private SmartListOverlay overlay;
    private View promptView;

    /**
     * Registers the search listener on the panel's action bar and wires the deep-search button in
     * the prompt view, so the panel's view must already contain that prompt.
     */
    public SearchViewController(Panel panel) {
        this.panel = panel;
        panel.getActionBar().setSearchListener(searchListener);
        promptView = panel.getView().findViewById(R.id.deep_search_prompt);
        // Tapping the prompt reruns the current query as a deep search and removes the overlay
        // that held the prompt.
        promptView.findViewById(R.id.action_deep_search).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchExplorer.searchDeep(searchExplorer.getCurrentQuery());
                        destroyOverlay();
                    }
                }
        );
    }

    /**
     * The list view is only stored here and is later handed to each new SmartListOverlay.
     */
    public void onListChanged(SolidListView listView) {
        this.listView = listView;
    }

    /**
     * When the panel shows the search results, the FAB stays hidden and, after a normal search
     * with at least one hit, the deep-search prompt overlay is created; any other listing removes
     * the overlay and brings the FAB back.
     */
    public void onDirectoryChanged(Explorer.DirectoryInfo info) {
        if (searchExplorer != null) {
            if (info == searchExplorer.getSearchResults()) {
                // No prompt is built for a deep search (mode 2) or for an empty result list.
                if (searchMode == 1 &&
                        !info.files.isEmpty()
                        ) {
                    overlay = new SmartListOverlay(listView, promptView, true);
                    overlay.hide(false);
                }
                panel.hideFabLocked();
            } else {
                destroyOverlay();
                panel.showFab();
            }
        }
    }

    /**
     * True only while the explorer the panel shows is the tracked SearchExplorer; with no search
     * explorer this compares against null.
     */
    public boolean isSearchEnabled() {
        return panel.getExplorer() == searchExplorer;
    }

    public boolean isSearchInProgress() {
        return searchInProgress;
    }

    /**
     * A new search resets the mode to normal (1), clears any earlier prompt overlay and hides the
     * empty view until results arrive.
     */
    public void onSearchStarted() {
        panel.setRefreshing(true);
        panel.hideFabLocked();
        destroyOverlay();
        searchInProgress = true;
        searchMode = 1;
        panel.showEmptyView(false);
    }

    /**
     * If the explorer reports that no deep search ran yet, the deep search starts at once and the
     * search stays in progress; otherwise the search ends and the prompt overlay is created if it
     * is missing.
     */
    public void onSearchFinished(boolean deepSearchDone) {
        if (searchExplorer != null && !deepSearchDone) {
            searchExplorer.searchDeep(searchExplorer.getCurrentQuery());
        } else {
            searchInProgress = false;
            panel.setRefreshing(false);
            if (overlay == null) {
                overlay = new SmartListOverlay(listView, promptView, true);
            }
            overlay.hide(false);
        }
    }

    /**
     * Sets mode 2, so a later onDirectoryChanged for the results will not build the deep-search
     * prompt.
     */
    public void onDeepSearchStarted() {
        panel.setRefreshing(true);
        searchInProgress = true;
        searchMode = 2;
    }

    /**
     * The empty view is shown only after a deep search, when even that found nothing.
     */
    public void onDeepSearchFinished() {
        searchInProgress = false;
        panel.setRefreshing(false);
        if (searchExplorer != null && searchExplorer.getSearchResults().isEmpty()) {
            panel.showEmptyView(true);
        }
    }

    /**
     * Keeps searchExplorer in step with what the panel inserts: a SearchExplorer is adopted, and
     * any other explorer ends search state and removes the overlay; reinserting the same explorer
     * changes nothing.
     */
    public void onInsert(Explorer explorer) {
        if (explorer != searchExplorer) {
            if (explorer instanceof SearchExplorer) {
                searchExplorer = (SearchExplorer) explorer;
            } else {
                searchExplorer = null;
                searchInProgress = false;
                panel.setRefreshing(false);
                destroyOverlay();
            }
        }
    }

    /**
     * Listener the constructor registers with the action bar's SearchView.
     */
    private final SearchView.Listener searchListener = new SearchView.Listener() {

        @Override
        public void onSearchEnabled(boolean enabled) {
            // Enabling creates at most one SearchExplorer, wrapping the explorer currently shown
            // as its parent, starts loading suggestions and inserts the search explorer into the
            // panel.
            if (enabled) {
                if (searchExplorer == null) {
                    searchExplorer = new SearchExplorer(panel.getExplorer(),
                            SearchViewController.this);
                    new SuggestionLoader(SearchViewController.this).execute();
                    panel.insert(searchExplorer, false);
                }
            } else {
                // Disabling cancels the query and restores the parent explorer only when the
                // search explorer is still the one displayed; otherwise the reference is just
                // dropped.
                if (searchExplorer != null && panel.getExplorer() == searchExplorer) {
                    searchExplorer.cancelQuery();
                    Explorer parent = searchExplorer.getParentExplorer();
                    panel.insert(parent, false);
                }
                searchExplorer = null;
                destroyOverlay();
            }
            // Both enabling and disabling return the mode to "no search".
            searchMode = 0;
        }

        // Editing the query cancels a running search and its refresh indicator; nothing new starts
        // until the query is submitted.
        @Override
        public void onQueryChange(CharSequence query) {
            searchExplorer.cancelQuery();
            searchInProgress = false;
            panel.setRefreshing(false);
        }

        // A query counts only if its trimmed form has two or more characters or is exactly "*": "
        // a " trims to "a" and is ignored, while "ab" searches.
        @Override
        public void onQuerySubmit(CharSequence query) {
            if (!Utils.isStringEmpty(query)) {
                String s = query.toString().trim();
                if (s.length() > 1 || "*".equals(s)) {
                    // Cancelling the previous UpdaterDelay means a quick series of submits leaves
                    // only the last query pending for the suggestion table.
                    if (updaterDelay != null)
                        updaterDelay.cancel();
                    updaterDelay = new UpdaterDelay(SearchViewController.this, s);
                    updaterDelay.runDelayed();
                    searchExplorer.search(s);
                }
            }
        }

        @Override
        public void onAnimationProgress(float percent, boolean isExpand) {
        }
    };

    /**
     * Safe to call repeatedly; it does nothing when no overlay exists.
     */
    void destroyOverlay() {
        if (overlay != null) {
            overlay.destroy();
            overlay = null;
        }
    }

    /**
     * Reads every stored suggestion off the UI thread and installs them as the search input's
     * dropdown adapter; static, with the controller passed in explicitly.
     */
    static class SuggestionLoader extends AsyncTask<Void, Void, List<Suggestion>> {

            @Override
            protected List<Suggestion> doInBackground(Void... voids) {
                SEDatabase seDatabase = SEDatabase.getInstance();
                SearchSuggestionsTable table = (SearchSuggestionsTable) seDatabase
                        .getTable("search_suggestions");
                List<Suggestion> list = table.select();
                // compareTo orders by counter, so reverseOrder lists the most used queries first.
                Collections.sort(list, Collections.<Suggestion>reverseOrder());
                return list;
            }

            @Override
            protected void onPostExecute(List<Suggestion> suggestions) {
                // ArrayAdapter shows each Suggestion through toString, which returns the query
                // text.
                ArrayAdapter<Suggestion> adapter = new ArrayAdapter<Suggestion>(
                        controller.panel.getContext(),
                        R.layout.list_item_search_suggestion,
                        R.id.title,
                        suggestions);

                SearchView searchView = controller.panel.getActionBar().getSearchView();
                searchView.getInput().setAdapter(adapter);
            }

            final SearchViewController controller;

            SuggestionLoader(SearchViewController controller) {
                this.controller = controller;
            }
        }

    /**
     * Saves one query in the background: a new value is inserted, a known one has its counter
     * raised by one.
     */
    static class SuggestionUpdater extends AsyncTask<CharSequence, Void, Suggestion> {

            final SearchViewController controller;

            SuggestionUpdater(SearchViewController controller) {
                this.controller = controller;
            }

            @Override
            protected Suggestion doInBackground(CharSequence... charSequences) {

                String query = charSequences[0].toString();
                SEDatabase seDatabase = SEDatabase.getInstance();

                SearchSuggestionsTable table = (SearchSuggestionsTable) seDatabase
                        .getTable("search_suggestions");
                // Looks the row up by a probe Suggestion carrying only the query text.
                Suggestion suggestion = table.selectOne(new Suggestion().setValue(query));

                boolean ok;

                // A new row keeps counter 0, the Suggestion field default; an insert counts as
                // successful only when it returns a value above 0.
                if (suggestion == null) {
                    suggestion = new Suggestion().setValue(query);
                    ok = table.insert(suggestion) > 0;
                } else {
                    suggestion.setCounter(suggestion.getCounter() + 1);
                    ok = table.update(suggestion, false);
                }

                // A failed insert or update yields null, which onPostExecute logs as a warning.
                return !ok ? null : suggestion;

            }

            @Override
            protected void onPostExecute(Suggestion suggestion) {
                if (suggestion != null) {
                    // Only newly inserted suggestions (counter 0) are appended to the dropdown; a
                    // reused query is already in the adapter and is not added twice.
                    if (suggestion.getCounter() == 0) {

                        SearchView searchView = controller.panel.getActionBar().getSearchView();

                        @SuppressWarnings("unchecked")
                        ArrayAdapter<Suggestion> adapter = (ArrayAdapter<Suggestion>) searchView.getInput().getAdapter();
                        if (adapter != null) {
                            adapter.add(suggestion);
                        }
                    }
                } else {
                    SELog.w("Unable to save search query");
                }
            }
        }

    /**
     * Holds one query and, when the ScheduledRunnable fires, hands it to a SuggestionUpdater; the
     * constructor passes 5000L to the ScheduledRunnable constructor.
     */
    static class UpdaterDelay extends ScheduledRunnable {

            private String query;
            final SearchViewController controller;

            public UpdaterDelay(SearchViewController controller, String query) {
                super(5000L);
                this.controller = controller;
                this.query = query;
            }

            @Override
            protected void runBitchRun() {
                new SuggestionUpdater(controller).execute(query);
                // Cancels itself after starting the save so the same query is not stored again.
                cancel();
            }
        }
}
