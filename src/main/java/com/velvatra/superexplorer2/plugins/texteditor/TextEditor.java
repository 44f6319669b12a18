/*
 * Hosts a WebView-based editor for one file opened through FileSystemOpenHelper. onReady receives
 * the file, IOManager reads it, and onRead and setOriginalContent put the text into a raw HTML
 * template that is loaded with JavaScript enabled. Page script reports edits and hands back the
 * text through the seTextArea bridge. Its methods run on a WebView thread rather than the UI
 * thread, so the edit counters are volatile and UI changes are posted to the handler. Saving asks
 * the page for its innerText, encodes it with the chosen charset and passes the bytes to
 * IOManager, whose onWritten and onError callbacks update the change flag, subtitle and save
 * button. Font, size, encoding and find are driven from the options menu.
 */
package com.velvatra.superexplorer2.plugins.texteditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.BaseActivity;
import com.velvatra.superexplorer2.common.gui.action.ProgressActionItem;
import com.velvatra.superexplorer2.common.gui.dialogs.Dialogs;
import com.velvatra.superexplorer2.common.gui.dialogs.SEDialog;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemOpenHelper;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.preferences.Preferences;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.encoding.CharsetSelectDialog;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class TextEditor
    extends BaseActivity
    implements TextWatcher, FileSystemOpenHelper.EventListener, IOManager.EventListener
{
    /**
     * Preference keys. FONT_FAMILY stores an index into font_families and fontIds, and FONT_SIZE
     * stores the size given to the template and to setFontSize.
     */
    public static final String FONT_FAMILY = "font_family";

    public static final String FONT_SIZE = "font_size";

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; onReady refuses larger files with the "2MB" message.
     */
    public static final long MAX_SIZE = 2 * (1024 * 1024);

    /**
     * Menu ids in the same order as the font_families array, so index i checks fontIds[i] and
     * applies mFontFamilies[i]. onOptionsItemSelected uses the item's menu order as that index, so
     * the order values must match these positions.
     */
    private static int[] fontIds = new int[] {
            R.id.font_serif, R.id.font_sans_serif, R.id.font_monospace,
            R.id.font_sans_serif_light, R.id.font_sans_serif_condensed
    };

    private int mBackgroundColor;

    /**
     * Set once the page reports an edit and cleared only by a successful write in onWritten when
     * no later edit arrived. It survives recreation through the "changed" key.
     */
    boolean mContentChanged;

    /**
     * Incremented on the JavaScript bridge thread for each edit report; volatile so the UI thread
     * sees the current value in onWritten.
     */
    volatile int mEditCount;

    /**
     * Snapshot of mEditCount taken when the page hands its text over for saving.
     */
    volatile int mWrittenEditCount;

    /**
     * When true, setOriginalContent keeps the page already shown instead of reloading it. It is
     * restored from "contentSet", so a recreated activity keeps the WebView state it restored,
     * including unsaved edits.
     */
    private boolean mContentSet;

    SEFile mFile;

    FileSystem mFileSystem;

    private FileSystemOpenHelper mFileSystemOpenHelper;

    private String[] mFontFamilies;

    private int mFontFamily;

    private int mFontSize;

    IOManager mIOManager;

    InputMethodManager mInputMethodManager;

    private ImageButton mNextButton;

    /**
     * Last text read from the file. Null means no read has completed, or the encoding was just
     * changed, and that makes onReady start a read.
     */
    private String mOriginalContent;

    private ImageButton mPreviousButton;

    /**
     * Shows the progress circle only if it is still pending when the delay given here elapses.
     * onPageFinished and onError cancel it, so fast loads never show it.
     */
    ScheduledRunnable mProgressRunnable = new ScheduledRunnable(500) {
        @Override
        protected void runBitchRun()
        {
            mProgressCircle.setVisibility(View.VISIBLE);
        }
    };

    View mProgressCircle;

    private ProgressActionItem mSaveActionItem;

    private View mSearchBar;

    EditText mSearchInput;

    /**
     * Charset used to decode on read and to encode on save; null on save means the platform
     * default charset.
     */
    String mSelectedCharset;

    /**
     * Raw template with colour, size and family already substituted. It is still a String.format
     * pattern whose first %s receives the file content.
     */
    private String mTemplate;

    WebView mWebView;

    class TextAreaInterface
    {
        final TextEditor editor;

        TextAreaInterface(TextEditor editor)
        {
            this.editor = editor;
        }

        @JavascriptInterface
        public void returnTextAreaContent(String content)
        {
            try {
                // Recorded before encoding, so any edit reported after this point makes mEditCount
                // differ and keeps the file marked as changed after the write.
                editor.mWrittenEditCount = editor.mEditCount;
                // One trailing newline from innerText is dropped, so "abc\n" is saved as "abc".
                // The length check keeps empty content from reading index -1.
                if (content.length() > 0 && content.charAt(content.length() - 1) == '\n') {
                    content = content.substring(0, content.length() - 1);
                }
                String charset = editor.mSelectedCharset;
                // A null charset encodes with the platform default. An unknown charset name
                // throws, and the write is then skipped and only logged.
                editor.mIOManager.write(editor.mFile, editor.mFileSystem, charset == null ? content.getBytes()
                            : content.getBytes(charset));
            } catch (UnsupportedEncodingException e) {
                SELog.e(e);
            }
        }

        @JavascriptInterface
        public void onTextChanged()
        {
            // Only the first edit since the last successful save posts onContentModified. That
            // method touches the action bar and so must run on the UI thread through the handler.
            if (!editor.mContentChanged) {
                editor.mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        editor.onContentModified();
                    }
                });
            }

            editor.mEditCount++;
            editor.mContentChanged = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mBackgroundColor = SEResources.getBackgroundColor();
        // Text colour follows the theme: black on a light theme, white on a dark one.
        String textColor = SEResources.isCurrentThemeLight(this) ? "#000000" : "#FFFFFF";

        mFontFamilies = getResources().getStringArray(R.array.font_families);

        // Defaults are family index 3 (the fourth font_families entry, matching
        // font_sans_serif_light in fontIds) and size 11.
        mFontFamily = Preferences.get(FONT_FAMILY, 3);
        mFontSize = Preferences.get(FONT_SIZE, 11);

        try {
            // %c, %fs and %ff are replaced as plain text here; any other % left in the template is
            // read by String.format in setOriginalContent. If the raw resource can't be read,
            // showFatalError runs and the rest of setup is skipped.
            mTemplate = Utils.readStream(getResources().openRawResource(R.raw.texteditor_templ));
            mTemplate = mTemplate.replace("%c", textColor).replace("%fs", String.valueOf(mFontSize))
                    .replace("%ff", mFontFamilies[mFontFamily]);
        } catch (Exception e) {
            SELog.e(e);
            showFatalError(R.string.unable_to_read_the_file);
            return;
        }

        setContentView(R.layout.activity_texteditor);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        // JavaScript is required for the seTextArea bridge and for the setFontFamily and
        // setFontSize calls made through loadUrl.
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.addJavascriptInterface(new TextAreaInterface(this), "seTextArea");
        mWebView.setBackgroundColor(mBackgroundColor);
        // Hides the progress circle and cancels its pending display once a page load ends.
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                mProgressCircle.setVisibility(View.GONE);
                mProgressRunnable.cancel();
            }
        });

        mSearchBar = findViewById(R.id.search_bar);
        mSearchInput = (EditText) findViewById(R.id.input);
        mSearchInput.addTextChangedListener(this);
        mProgressCircle = findViewById(R.id.progressCircle);
        // Starts the delayed progress indicator for the first load.
        mProgressRunnable.runDelayedOnce();

        mNextButton = (ImageButton) findViewById(R.id.btn_next);
        mPreviousButton = (ImageButton) findViewById(R.id.btn_previous);
        View.OnClickListener findClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // One listener serves both arrows; the clicked view's id chooses forward (next) or
                // backward search.
                mWebView.findNext(v.getId() == R.id.btn_next);
            }
        };

        mNextButton.setOnClickListener(findClickListener);
        mPreviousButton.setOnClickListener(findClickListener);

        // This must come after the WebView setup because it restores the WebView's state.
        // mContentChanged, mContentSet and mSelectedCharset are restored before the helpers that
        // deliver onReady and onRead are created.
        restoreState(savedInstanceState);
        mIOManager = IOManager.forActivity(this, this);
        mFileSystemOpenHelper = FileSystemOpenHelper.forActivity(this, this);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setWindowBackground();
    }

    @Override
    public void onBackPressed()
    {
        // Order of checks: close search first, then offer to save unsaved edits, then block
        // leaving while a write is still running.
        if (isSearchEnabled()) {
            setSearchEnabled(false);
        } else if (mContentChanged) {
            Dialogs.showConfirmDialog(this, R.string.save_the_changes, R.string.save, R.string.discard,
                    new Dialogs.DialogDismissListener()
                    {
                        @Override
                        public void dialogDismiss(SEDialog dlg, int which, String input)
                        {
                            // Save starts the write but does not finish, so the user stays in the
                            // editor. Any other button discards the edits and finishes.
                            if (which == R.id.button1) {
                                save();
                            } else {
                                finish();
                            }
                            dlg.dismiss();
                        }
                    });
        } else if (mIOManager.isWriting()) {
            Toast.makeText(this, getString(R.string.please_wait_until_text_saved), Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
            mContentChanged = savedInstanceState.getBoolean("changed");
            mContentSet = savedInstanceState.getBoolean("contentSet");
            mSelectedCharset = savedInstanceState.getString("charset");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
        outState.putBoolean("changed", mContentChanged);
        // Stores whether content has been read, not the current mContentSet, so a read that
        // finished since the last restore also counts.
        outState.putBoolean("contentSet", mOriginalContent != null);
        outState.putString("charset", mSelectedCharset);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_text_editor, menu);
        Utils.forceMenuIcons(menu);

        final MenuItem item = menu.findItem(R.id.action_save);
        mSaveActionItem = (ProgressActionItem) item.getActionView();
        mSaveActionItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSaveClick();
            }
        });

        mSaveActionItem.setMenuItem(item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Expects the stored family index to be within 0..4, the bounds of fontIds.
        menu.findItem(fontIds[mFontFamily]).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Font items share a group, and their menu order serves as the font index.
        if (item.getGroupId() == R.id.group_font) {
            item.setChecked(true);
            setFontFamily(item.getOrder());
        } else {
            switch (item.getItemId()) {
                case R.id.action_save: {
                    save();
                    break;
                }
                case R.id.action_font_size: {
                    FontSizeDialog.create(mFontSize).show(getFragmentManager(), "fontSize");
                    break;
                }
                case R.id.action_encoding: {
                    // A chosen charset triggers a re-read of the file through applyEncoding.
                    CharsetSelectDialog.show(this, mSelectedCharset, new AsyncReturn<String>()
                    {
                        @Override
                        public void onReturn(String charset)
                        {
                            applyEncoding(charset);
                        }
                    });
                    break;
                }
                case R.id.action_find: {
                    setSearchEnabled(true);
                    break;
                }
                default: {
                    handled = super.onOptionsItemSelected(item);
                    break;
                }
            }
        }

        return handled;
    }

    void onSaveClick()
    {
        // A click saves while the item is idle; in any other state it only resets the item to
        // state 0.
        if (mSaveActionItem.isIdle()) {
            save();
        } else {
            mSaveActionItem.setState(0);
        }
    }

    void applyEncoding(String charset)
    {
        mSelectedCharset = charset;
        // Clearing the stored content and mContentSet makes the next onRead reload the page with
        // the text decoded in the new charset, which replaces any edits in the page.
        mOriginalContent = null;
        mContentSet = false;
        mProgressRunnable.runDelayedOnce();
        mIOManager.getContent(mFile, mFileSystem, mSelectedCharset);
    }

    void save()
    {
        // Nothing is written without edits. If no file system is set yet (the file is not open or
        // is too large), only the save item's state changes.
        if (mContentChanged) {
            if (mFileSystem != null) {
                // The write is asynchronous: the page passes its innerText to
                // returnTextAreaContent, which encodes it and starts IOManager.write, and
                // onWritten or onError reports the outcome.
                mWebView
                            .loadUrl("javascript:window.seTextArea.returnTextAreaContent(document.getElementById('text').innerText);");
            }
            mSaveActionItem.setState(1);
        }
    }

    void setFontFamily(int id)
    {
        // The family name is placed inside single quotes in the script.
        mWebView.loadUrl(String.format("javascript:setFontFamily('%s');", mFontFamilies[id]));
        Preferences.put(FONT_FAMILY, id);
        mFontFamily = id;
    }

    void setFontSize(int size)
    {
        mWebView.loadUrl(String.format("javascript:setFontSize(%d);", size));
        mFontSize = size;
        Preferences.put(FONT_SIZE, size);
    }

    @Override
    public void onError(Exception e)
    {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        SELog.w(e);

        // mSaveActionItem is null until the options menu is created, and the item is marked failed
        // only while edits are pending.
        if (mContentChanged && mSaveActionItem != null) {
            mSaveActionItem.setState(3);
        }

        mProgressCircle.setVisibility(View.GONE);
        mProgressRunnable.cancel();
    }

    @Override
    public void onRead(String content)
    {
        // Empty text and a lone newline both become " \n" before being placed in the page.
        setOriginalContent(Utils.isStringEmpty(content) || content.equals("\n") ? " \n" : content);
    }

    @Override
    public void onWritten(boolean success)
    {
        // Success clears the change flag and the "*" mark from the subtitle, unless the text was
        // edited after it was captured for writing.
        if (success) {
            // For example, if the text was captured at mEditCount 5 and one more keystroke arrives
            // before the write ends, 5 != 6, so the flag and the "*" remain.
            if (mWrittenEditCount == mEditCount) {
                mContentChanged = false;
                getSupportActionBar().setSubtitle(mFile.getName());
            }
            mSaveActionItem.setState(2);
        } else {
            SELog.w();
            mSaveActionItem.setState(3);
        }
    }

    @Override
    public void onReady(List<SEFile> files, FileSystem fs)
    {
        // Only the first file is used; the list must hold at least one.
        mFile = files.get(0);

        // Files over the limit are never read. The alert closes the editor when dismissed, and
        // mFileSystem stays null, so save cannot write.
        if (mFile.getSize() > MAX_SIZE) {
            Dialogs.showAlertDialog(this, null, getString(R.string.text_file_too_large, "2MB"), new Dialogs.DialogDismissListener()
            {
                @Override
                public void dialogDismiss(SEDialog dlg, int which, String input)
                {
                    finish();
                }
            });
        } else {
            mFileSystem = fs;
            // A "*" prefix shows unsaved edits carried over from a saved state.
            getSupportActionBar().setSubtitle(mContentChanged ? "*" + mFile.getName() : mFile.getName());
            // After recreation mOriginalContent is null, so the file is read again.
            // setOriginalContent then keeps the restored page because mContentSet is true.
            if (mOriginalContent == null) {
                mIOManager.getContent(mFile, mFileSystem, mSelectedCharset);
            }
        }

    }

    void setOriginalContent(String content)
    {
        mOriginalContent = content;
        if (!mContentSet) {
            // ReadTask hands over the content already HTML-escaped, so markup in the file shows as
            // text.
            String html = String.format(mTemplate, content);
            // The text is a Java string by this point, so the page is always sent as UTF-8,
            // whatever charset the file was read with.
            mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            mWebView.setBackgroundColor(mBackgroundColor);
        }
    }

    void onContentModified()
    {
        getSupportActionBar().setSubtitle("*" + mFile.getName());
        mSaveActionItem.setState(0);
    }

    private void setSearchEnabled(boolean enabled)
    {
        if (enabled) {
            // Action bar elevation drops to 0 while the search bar is visible and returns to 4dp
            // when it is hidden.
            getSupportActionBar().setElevation(0);
            mSearchBar.setVisibility(View.VISIBLE);
            // Re-runs the current query, so matches show again when the bar reopens.
            findText(mSearchInput.getText().toString());
            mSearchInput.requestFocus();
            // The keyboard is requested 500 ms after focus moves to the search field.
            mSearchInput.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mInputMethodManager.showSoftInput(mSearchInput, 0);
                }
            }, 500);
        } else {
            getSupportActionBar().setElevation(ResUtils.convertDpToPx(4));
            mSearchBar.setVisibility(View.GONE);
            // Hiding search also removes the highlighted matches.
            mWebView.clearMatches();
            mInputMethodManager.hideSoftInputFromWindow(mSearchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private boolean isSearchEnabled()
    {
        return mSearchBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // The search runs again each time the query text changes.
        findText(s.toString());
    }

    @SuppressLint("NewApi")
    private void findText(String text)
    {
        // An empty query is ignored, so earlier highlights stay until new text is entered or the
        // bar is hidden.
        if (text.length() != 0) {
            // findAllAsync exists from API 16 (Jelly Bean); older devices use the blocking
            // findAll.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mWebView.findAllAsync(text);
            } else {
                mWebView.findAll(text);
            }
        }
    }

}
