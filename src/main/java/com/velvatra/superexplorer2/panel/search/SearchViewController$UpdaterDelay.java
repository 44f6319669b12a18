package com.velvatra.superexplorer2.panel.search;

import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;

/**
 * Saves the query as a suggestion 5000 ms after submission, unless a newer submission cancels it
 * first.
 */
class UpdaterDelay extends ScheduledRunnable {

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
            // Starts the updater once, then cancels its own schedule.
            cancel();
        }
    }
