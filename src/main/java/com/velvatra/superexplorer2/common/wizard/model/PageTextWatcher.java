/*
 * TextWatcher that copies an edit field's text into a Page's data bundle under one key and calls
 * notifyDataChanged when the stored value changes. In numeric mode the text is parsed and stored
 * as an int; otherwise it is stored as a string.
 */
package com.velvatra.superexplorer2.common.wizard.model;

import android.text.Editable;
import android.text.TextWatcher;

import com.velvatra.superexplorer2.util.SELog;
import com.velvatra.superexplorer2.util.Utils;

public class PageTextWatcher implements TextWatcher {
    private final boolean numeric;
    private final String key;
    private final Page    page;

    public PageTextWatcher(Page page, String key) {
        this(page, key, false);
    }

    public PageTextWatcher(Page page, String key, boolean numeric) {
        this.page = page;
        this.key = key;
        this.numeric = numeric;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = (s != null) ? s.toString() : null;
        // Text that fails to parse, including empty text, is logged and the stored number is
        // removed.
        if (numeric) {
            try {
                page.getData().putInt(key, Integer.parseInt(text));
                page.notifyDataChanged(key);
            }
            catch (Exception ex) {
                SELog.w(text);
                page.getData().remove(key);
                page.notifyDataChanged(key);
            }
        }
        else if (before > 0 && s.length() == 0)
        {
            page.getData().putString(key, null);
            page.notifyDataChanged(key);
        }
        else {
            String oldData = page.getData().getString(key);
            // Non-empty text equal to the stored value is skipped to avoid a redundant
            // notification. Empty text with before equal to 0 changes nothing.
            if (!Utils.isStringEmpty(text) && !Utils.equals(text, oldData)) {
                page.getData().putString(key, text);
                page.notifyDataChanged(key);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
