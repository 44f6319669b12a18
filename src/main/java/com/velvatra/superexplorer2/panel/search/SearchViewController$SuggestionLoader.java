package com.velvatra.superexplorer2.panel.search;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.gui.SearchView;

import java.util.Collections;
import java.util.List;

/**
 * Reads every stored suggestion off the main thread, then installs them as the search input's
 * autocomplete adapter.
 */
class SuggestionLoader extends AsyncTask<Void, Void, List<Suggestion>> {

        @Override
        protected List<Suggestion> doInBackground(Void... voids) {
            SEDatabase seDatabase = SEDatabase.getInstance();
            SearchSuggestionsTable table = (SearchSuggestionsTable) seDatabase
                    .getTable("search_suggestions");
            List<Suggestion> list = table.select();
            // Reversing Suggestion's counter ordering puts the most-used queries first.
            Collections.sort(list, Collections.<Suggestion>reverseOrder());
            return list;
        }

        @Override
        protected void onPostExecute(List<Suggestion> suggestions) {
            // This runs on the UI thread. The adapter wraps the list, and SuggestionUpdater later
            // adds new queries to it.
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
