package com.velvatra.superexplorer2.panel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListPopupWindow;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.filesystem.SEFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Simple controller for the list filter text field.
 * <p>
 * Also remembers the current filter by directory path.
 */
public class ListFilter implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private Context context;

    private Filterable filterable;

    private boolean filtering;
    /**
     * Filter text per directory path. Filled by the text watcher and emptied when filtering stops.
     */
    private HashMap<String, String> filterByPath = new HashMap<String, String>();

    // convenience field for filtering by path
    private String currentPath;
    // text filtering field
    EditText filterField;
    // parent view, holds us
    View hostView;

    // recently used filters
    List<String> history;

    // access to the filter_list_from_start option
    SharedPreferences settings;
    // filter history storage
    private SharedPreferences historyPrefs;
    // soft keyboard control
    final InputMethodManager inputMethodManager;
    // history dropdown
    private ListPopupWindow historyPopup;


    public ListFilter(View hostView) {
        context = hostView.getContext();
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.hostView = hostView;

        filterField = (EditText) hostView.findViewById(R.id.filterField);
        filterField.addTextChangedListener(textWatcher);

        // The initial capacity of 20 matches the history cap enforced in the text watcher.
        history = new ArrayList<String>(20);
        settings = SEApp.getPreferences();

        historyPopup = new ListPopupWindow(context);
        historyPrefs = SEApp.get().getSharedPreferences("filter_history",
                Context.MODE_PRIVATE);
        // Any change to the filter_history preferences reloads the history.
        historyPrefs
                .registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {

                    @Override
                    public void onSharedPreferenceChanged(
                            SharedPreferences sharedPreferences,
                            String key) {
                        readHistory();
                    }
                });
        readHistory();
    }

    public void setFilterable(Filterable filterable) {
        this.filterable = filterable;
    }

    /**
     * Notifies of a directory change.
     * <p>
     * While filtering, restores the filter string remembered for the new
     * directory (null if that directory has none).
     */
    public void onBrowseToDir(SEFile dir) {
        if (dir != null) {
            // This must be set before setText below. The watcher then stores the restored text
            // under the new directory's path. A null prev clears the field and stores an empty
            // string for this path.
            currentPath = dir.getPath();
            if (isFiltering()) {
                String prev = filterByPath.get(dir.getPath());
                // changes to the text field are applied by the text watcher
                filterField.setText(prev);
                if (prev != null) {
                    filterField.setSelection(prev.length());
                }
            }
        }
    }

    /**
     * Toggles filtering: starts it by focusing the filter field and showing
     * the soft keyboard, or stops it if already filtering.
     *
     * @param event if not null this event is passed to the EditText
     *               used to initiate filter from user keystrokes
     */
    public void startFilter(KeyEvent event) {
        if (!isFiltering()) {
            // Set before the key event is dispatched, so the watcher treats the typed key as
            // filter input.
            filtering = true;

            filterField.requestFocus();
            // The soft keyboard is shown 500 ms after the focus request rather than immediately.
            hostView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputMethodManager.showSoftInput(filterField, 0);
                }
            }, 500);

            if (event != null) filterField.dispatchKeyEvent(event);

        } else stopFilter();
    }

    /** Ends filtering: clears the field and the remembered filters, hides the keyboard */
    public void stopFilter() {
        if (isFiltering()) {
            // Cleared before the text is reset, so the watcher ignores the clearing. Nothing is
            // stored or filtered.
            filtering = false;
            filterField.setText(null); // don't indexByPath
            filterByPath.clear();

            inputMethodManager.hideSoftInputFromWindow(
                    filterField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean isFiltering() {
        return filtering;
    }

    /** Common filter: index by path and pass the filter to the list.
     * Called by the text watcher while filtering. */
    final void filter(CharSequence filterString) {
        // currentPath is null until a directory has been browsed to. HashMap accepts that key.
        filterByPath.put(currentPath, filterString.toString());

        // setFilterable must have been called before any filtering starts.
        filterable.getFilter().filter(filterField.getText().toString());
    }

    /** history persistence is not implemented */
    final void saveHistory() {
    }

    final void readHistory() {
    }

    /** select from history, and dismiss dropdown */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        historyPopup.dismiss(); // pick & dismiss
        String select = history.get(pos);
        // While filtering, this goes through the text watcher, which applies and stores the
        // filter. The cursor then moves to the end.
        filterField.setText(select);
        filterField.setSelection(select.length());
    }

    @Override
    public void onClick(View v) {
    }

    /** text changed: pass filter, index it, and delay saving */
    private TextWatcher textWatcher = new TextWatcher() {
        Runnable pendingHistorySave;

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            if (isFiltering()) {
                // Each change cancels the pending save. Only text left unchanged for 2 seconds
                // reaches the history.
                hostView.removeCallbacks(pendingHistorySave);
                filter(s);

                if (s.length() > 0 && !history.contains(s.toString())) {
                    /** schedule adding the filter to the history */
                    pendingHistorySave = new Runnable() {
                        @Override
                        public void run() {
                            // Keeps at most 20 entries by dropping the oldest one, at index 0,
                            // first.
                            if (history.size() == 20) history.remove(0);
                            history.add(s.toString());

                            saveHistory();
                        }
                    };

                    hostView.postDelayed(pendingHistorySave, 2000L);
                }
            }
        }
    };
    /** stores the filter_list_from_start option */
    private CompoundButton.OnCheckedChangeListener startFromStartListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button,
                                     boolean checked) {
            // commit filter_list_from_start to settings
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("filter_list_from_start", checked);
            editor.commit();
        }
    };
}
