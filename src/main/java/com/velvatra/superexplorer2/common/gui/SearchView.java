/*
 * Builds a collapsible search field from three children stacked in a FrameLayout: an autocomplete
 * input, and a clear button and a search button that share the same end slot. Clicking search
 * calls enableSearch(true), which swaps the buttons, shows and focuses the input, raises the
 * keyboard and runs a 0-to-1 animator that fades the input in. enableSearch(false) runs the same
 * animator as a fade-out, and the input is hidden and the search button restored only when that
 * animation ends without being cancelled. The expanded flag decides whether text changes are
 * reported, and setHint and enableSearch repost themselves to the main thread before touching any
 * view.
 */
package com.velvatra.superexplorer2.common.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.ResUtils;

/**
 * Search box of the action bar: a search button that expands into a text input (with
 * suggestions) and a clear button. Expanding and collapsing is animated; the listener hears the
 * state, every text change, submits (IME action, enter or a picked suggestion) and the animation
 * progress.
 */
public class SearchView extends FrameLayout {

    /**
     * The listener is optional: every call site checks it for null before calling.
     */
    public interface Listener {
        void onSearchEnabled(boolean enabled);

        void onQueryChange(CharSequence query);

        void onQuerySubmit(CharSequence query);

        /**
         * Progress runs from 0 to 1 in both directions; searchEnabled tells an expand from a
         * collapse, so a listener that fades something must invert progress itself when
         * collapsing.
         */
        void onAnimationProgress(float progress, boolean searchEnabled);
    }

    /**
     * Length in milliseconds of each expand or collapse animation.
     */
    private static final long ANIMATION_DURATION = 250;

    private final ImageButton searchButton;
    private final ImageButton clearButton;
    private final AutoCompleteTextView input;
    private Listener listener;
    /**
     * Changes the moment enableSearch switches state, not when the animation finishes; the text
     * watcher uses it to ignore edits made while collapsed.
     */
    private boolean expanded;
    /**
     * Last started animator, kept so that a new toggle can cancel one that is still running.
     */
    private ValueAnimator animator;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 48dp in pixels is the square size of both buttons and the input's end padding, so typed
        // text never runs under the clear button.
        int size = ResUtils.convertDpToPx(48);

        input = new AutoCompleteTextView(context);
        input.setSingleLine(true);
        // Suggestions drop down after a single typed character.
        input.setThreshold(1);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(0x99FFFFFF);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPadding(ResUtils.convertDpToPx(8), 0, size, 0);
        // Starts collapsed, so only the search button is visible.
        input.setVisibility(GONE);
        addView(input, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL));

        clearButton = new ImageButton(context);
        clearButton.setImageResource(R.drawable.ic_close_white);
        clearButton.setBackgroundColor(Color.TRANSPARENT);
        clearButton.setVisibility(GONE);
        // Clear and search share the end slot; enableSearch keeps exactly one of them visible at a
        // time.
        addView(clearButton, new LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));

        searchButton = new ImageButton(context);
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchButton.setBackgroundColor(Color.TRANSPARENT);
        // Added last, so it is drawn above the other children of the frame.
        addView(searchButton, new LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSearch(true);
            }
        });
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text present, a click empties the field, which reports an empty query; on
                // an already empty field, the click collapses the box.
                if (input.length() > 0) {
                    input.setText("");
                } else {
                    enableSearch(false);
                }
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changes made while collapsed are not reported, such as the reset at the end of a
                // collapse.
                if (expanded && listener != null) {
                    listener.onQueryChange(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search and done actions, or a hardware enter key on its down
                // event only (so one press submits once), submit the query; returning true
                // consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked suggestion's text is already in the input here, so submit reports the
                // chosen value.
                submit();
            }
        });
    }

    private void submit() {
        // Closes the suggestion list and the keyboard first, then passes input.getText() as is, so
        // a listener that keeps the query should copy it.
        input.dismissDropDown();
        hideKeyboard();
        if (listener != null) {
            listener.onQuerySubmit(input.getText());
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setHint(final String hint) {
        // When called off the main thread, onMainThread reposts this same call and returns false,
        // so the hint is set only once, on the main thread.
        if (onMainThread(() -> setHint(hint))) {
            input.setHint(hint);
        }
    }

    public AutoCompleteTextView getInput() {
        return input;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Expands (shows the input, focused, with the keyboard) or collapses the search box. Does
     * nothing when already in that state.
     */
    public void enableSearch(final boolean enable) {
        // A request for the current state returns before any thread check; otherwise an off-thread
        // call is reposted and stops here, to run again on the main thread.
        if (expanded == enable || !onMainThread(() -> enableSearch(enable))) {
            return;
        }
        if (enable) {
            // cleared while still collapsed, so it is not taken as a query change
            input.setText("");
        }
        // The flag flips before the animation starts, so isExpanded and the text watcher see the
        // new state at once.
        expanded = enable;
        if (animator != null) {
            // Cancelling sets the old animator's own canceled flag, so a collapse interrupted by
            // an expand never hides the input when it ends.
            animator.cancel();
        }
        if (enable) {
            input.setVisibility(VISIBLE);
            clearButton.setVisibility(VISIBLE);
            searchButton.setVisibility(GONE);
            // The input takes focus before showKeyboard asks for the keyboard on it.
            input.requestFocus();
            showKeyboard();
        } else {
            hideKeyboard();
            input.dismissDropDown();
        }
        if (listener != null) {
            listener.onSearchEnabled(enable);
        }

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                // Expanding takes the input's alpha from 0 to 1 and collapsing from 1 to 0; for
                // example, progress 0.3 gives alpha 0.3 when expanding and 0.7 when collapsing.
                input.setAlpha(enable ? progress : 1 - progress);
                if (listener != null) {
                    listener.onAnimationProgress(progress, enable);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each toggle creates a fresh listener, so a cancel affects only its own animation.
            boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a collapse that ran to its end swaps the buttons back and empties the
                // input; that reset is not reported because expanded is already false.
                if (!canceled && !enable) {
                    input.setVisibility(GONE);
                    clearButton.setVisibility(GONE);
                    searchButton.setVisibility(VISIBLE);
                    input.setText("");
                }
            }
        });
        animator.start();
    }

    /**
     * False when called off the main thread (a panel's browse thread changes the explorer): the
     * call is then posted to the main thread to run again there.
     */
    private boolean onMainThread(Runnable call) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        }
        // post queues the call on this view's handler, and the caller then does nothing itself.
        post(call);
        return false;
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the input's window token; flags 0 hide the keyboard however it was shown.
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }
}
