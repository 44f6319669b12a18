package com.velvatra.superexplorer2.panel.search;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.gui.SearchView;
import com.velvatra.superexplorer2.util.SELog;

/**
 * Saves a submitted query. A new one is inserted with counter 0; a known one has its counter
 * raised by one. Returns null if the database write fails.
 */
class SuggestionUpdater extends AsyncTask<CharSequence, Void, Suggestion> {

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
            // The probe row carries only the value, so the lookup matches on query text.
            Suggestion suggestion = table.selectOne(new Suggestion().setValue(query));

            boolean ok;

            if (suggestion == null) {
                suggestion = new Suggestion().setValue(query);
                ok = table.insert(suggestion) > 0;
            } else {
                suggestion.setCounter(suggestion.getCounter() + 1);
                ok = table.update(suggestion, false);
            }

            return !ok ? null : suggestion;

        }

        @Override
        protected void onPostExecute(Suggestion suggestion) {
            if (suggestion != null) {
                // Counter 0 means the row was just inserted. Existing queries are already in the
                // adapter and would be listed twice.
                if (suggestion.getCounter() == 0) {

                    SearchView searchView = controller.panel.getActionBar().getSearchView();

                    @SuppressWarnings("unchecked")
                    ArrayAdapter<Suggestion> adapter = (ArrayAdapter<Suggestion>) searchView.getInput().getAdapter();
                    // The adapter is null if SuggestionLoader has not finished yet.
                    if (adapter != null) {
                        adapter.add(suggestion);
                    }
                }
            } else {
                SELog.w("Unable to save search query");
            }
        }
    }
