/*
 * Lets the user define a batch rename with a pattern field, a find-and-replace pair with an
 * optional regex checkbox, and a clickable help grid of pattern variables. The file system and the
 * selection arrive later through FileSystemOpenHelper's onReady, so files and fileSystem stay null
 * until then, and preview and rename check for that. Preview opens BatchPreview, which reads
 * getFiles and createProcessor back from this activity. Rename builds a processor, stores the
 * pattern as a suggestion, hands a BatchRenameOperation to OperationHelper and closes the
 * activity. Saved patterns are loaded in the background to feed the pattern field's autocomplete.
 */
package com.velvatra.superexplorer2.operations.batch;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.database.SEDatabase;
import com.velvatra.superexplorer2.common.database.Suggestion;
import com.velvatra.superexplorer2.common.database.SuggestionsTable;
import com.velvatra.superexplorer2.common.gui.GridLayoutManager;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemOpenHelper;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.operations.OperationHelper;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BatchRenameActivity extends BaseActivity implements View.OnClickListener{

    private GridLayoutManager helpLayout;
    private EditText replaceTextField;
    private EditText replaceWithField;

    MaterialAutoCompleteTextView patternField;

    FileSystem fileSystem;
    List<SEFile> files;
    ArrayAdapter<Suggestion> suggestionAdapter;

    private FileSystemOpenHelper fileSystemHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_batch_rename);

        findViewById(R.id.button_rename).setOnClickListener(this);
        findViewById(R.id.button_preview).setOnClickListener(this);

        patternField = (MaterialAutoCompleteTextView) findViewById(R.id.pattern);
        replaceTextField = (EditText) findViewById(R.id.replace_text);
        replaceWithField = (EditText) findViewById(R.id.replace_with);
        helpLayout = new GridLayoutManager((GridLayout) findViewById(R.id.pattern_help));
        generateHelp();

        // Errors while opening the file system are logged and shown as a fatal error. On success
        // the file system and selection are stored, and the subtitle shows the item count.
        fileSystemHelper = FileSystemOpenHelper.forActivity(this, new FileSystemOpenHelper.EventListener() {

            @Override
            public void onError(Exception ex) {
                SELog.e(ex);
                showFatalError(ex.getMessage());
            }

            @Override
            public void onReady(List<SEFile> files, FileSystem fileSystem) {
                BatchRenameActivity.this.fileSystem = fileSystem;
                // The panel sends its selection as "file_list", which the intent reader skips.
                List<SEFile> selection = getIntent().getParcelableArrayListExtra("file_list");
                BatchRenameActivity.this.files = selection != null ? selection : files;
                getSupportActionBar().setSubtitle(ResUtils.getQuantity(R.plurals.x_items_selected,
                        BatchRenameActivity.this.files.size()));
            }
        });

        refreshSuggestions();
    }

    @Override
    protected int getBackgroundColor() {
        // Tablets get the darker theme background, and other devices keep the base activity's
        // color.
        return Utils.isTablet(this)? SEResources.getDarkerBackgroundColor() : super.getBackgroundColor();
    }

    private void generateHelp() {
        VariableMatcher matcher = new VariableMatcher();
        List<Variable> vars = new ArrayList<Variable>(matcher.getAll());
        int size = vars.size();
        GridLayoutManager.RowStyle rowStyle = new GridLayoutManager.RowStyle(12,
                SEResources.getColorFromTheme(android.R.attr.textColorSecondary));

        // Lays out the variables two per row. With five variables, rows 0 and 1 hold pairs and row
        // 2 holds only the fifth; its second cell gets null text and no click handler.
        for (int i = 0; i < size; i += 2) {
            int cell = i / 2;
            helpLayout.addRow(rowStyle, vars.get(i).describe(),
                    (i + 1 < size) ? vars.get(i + 1).describe() : null);

            setupClick((TextView) helpLayout.getCell(cell, 0), vars.get(i));

            if (i + 1 < size) {
                setupClick((TextView) helpLayout.getCell(cell, 1), vars.get(i + 1));
            }
        }
    }

    private void setupClick(TextView textView, Variable var) {
        if (var != null) {
            // The tag holds the variable's pattern text, which the default branch of onClick
            // inserts at the cursor in the pattern field.
            textView.setTag(var.pattern());
            textView.setOnClickListener(this);
            textView.setBackgroundResource(R.drawable.bg_button_flat);
        }
    }

    /**
     * Read by BatchPreview when its fragment is created, and null until onReady has run.
     */
    public List<SEFile> getFiles() {
        return files;
    }

    void refreshSuggestions() {
        // Reads and sorts the stored suggestions on the thread pool, then builds the autocomplete
        // adapter in onPostExecute.
        new AsyncTask<Void, Void, List<Suggestion>>() {

            @Override
            protected List<Suggestion> doInBackground(Void... params) {
                SuggestionsTable table = (SuggestionsTable) SEDatabase
                        .getInstance().getTable("suggestions");
                List<Suggestion> values = table.select();
                Collections.sort(values);
                return values;
            }

            @Override
            protected void onPostExecute(List<Suggestion> result) {
                BatchRenameActivity.this.suggestionAdapter = new ArrayAdapter<Suggestion>(BatchRenameActivity.this,
                        android.R.layout.simple_list_item_1, result);
                patternField.setAdapter(suggestionAdapter);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void addToSuggestions(final String pattern) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                SuggestionsTable table = (SuggestionsTable) SEDatabase
                        .getInstance().getTable("suggestions");
                long id = table.insert(new Suggestion().setValue(pattern));
                // A non-positive row id is treated as a failed insert and only logged, and the
                // rename goes ahead anyway.
                if (id <= 0) {
                    SELog.w("Unable to insert pattern suggestion!");
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {

            case R.id.button_rename:
                rename();
                break;

            case R.id.button_preview:
                preview();
                break;

            // Any other clicked view is a help-grid cell, and a view without a string tag is
            // ignored.
            default:
                String text = (String) view.getTag();
                if (text != null) {
                    patternField.getText().insert(patternField.getSelectionStart(), text);
                }
        }
    }

    private boolean validate() {
        // Input is rejected only when both the pattern and the text to replace are empty; either
        // one on its own is enough.
        if (Utils.isStringEmpty(patternField.getText())
                && Utils.isStringEmpty(replaceTextField.getText())) {
            patternField.setError(getString(R.string.filename_pattern_is_invalid));
            return false;
        }

        return true;
    }

    BatchRenameProcessor createProcessor() {
        String pattern = patternField.getText().toString();
        String replaceText = replaceTextField.getText().toString();

        // Uses the same emptiness rule as validate, so this returns null only when validation
        // would fail. The replace-with field is read only when replace text is given.
        if (!Utils.isStringEmpty(pattern) || !Utils.isStringEmpty(replaceText)) {
            String replaceWith = replaceWithField.getText().toString();

            BatchRenameProcessor processor = new BatchRenameProcessor(pattern);
            // With empty replace text no replacement is set, so the processor applies only the
            // pattern.
            if (!Utils.isStringEmpty(replaceText)) {
                processor.replaceText(replaceText, replaceWith,
                        ((CheckBox) findViewById(R.id.cb_regex)).isChecked());
            }

            return processor;
        }

        return null;
    }

    void preview() {
        // Requires the file list from onReady as well as valid input, because the preview dialog
        // pulls both files and processor from this activity.
        if (files != null && validate()) {
            new BatchPreview().show(getFragmentManager(), "batch_preview");
        }
    }

    void rename() {
        if (validate()) {
            BatchRenameProcessor processor = createProcessor();

            // Nothing happens until the file system is ready. Once the operation has been handed
            // off, the activity closes.
            if (processor != null && fileSystem != null) {
                addToSuggestions(patternField.getText().toString());

                BatchRenameOperation operation = new BatchRenameOperation(fileSystem, files, processor);
                OperationHelper.execute(operation);
                finish();
            }
        }
    }
}
