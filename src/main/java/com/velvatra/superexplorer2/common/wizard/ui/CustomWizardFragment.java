package com.velvatra.superexplorer2.common.wizard.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.SELog;

/**
 * Wizard page with its own login flow. Shows the subclass's idle view, a progress view while
 * working, and a result view after {@link #onSuccess(String)}, {@link #onSuccessWithMessage(String)}
 * or {@link #onFail(String, Exception)} (with a retry button calling {@link #reset()}). The
 * result methods may be called from any thread.
 */
public abstract class CustomWizardFragment extends WizardFragment {
    private static final int STATE_IDLE = 0;
    private static final int STATE_PROGRESS = 1;
    private static final int STATE_RETRIEVING = 2;
    private static final int STATE_RESULT = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private View mIdleView;
    private View mProgressView;
    private TextView mProgressText;
    private View mResultView;
    private TextView mResultText;
    private Button mRetryButton;
    private int mState = STATE_IDLE;

    /**
     * View shown while the user logs in.
     */
    public abstract View onCreateIdleView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Fills the idle view; savedInstanceState is the fragment's saved state, null on first start.
     */
    public abstract void loadIdleView(Bundle savedInstanceState);

    /**
     * Starts the login again after a failure.
     */
    public abstract void reset();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = ResUtils.convertDpToPx(16);

        TextView title = new TextView(inflater.getContext());
        title.setId(android.R.id.title);
        title.setTextAppearance(inflater.getContext(), android.R.style.TextAppearance_Medium);
        title.setPadding(padding, padding, padding, padding / 2);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hint = new TextView(inflater.getContext());
        hint.setId(R.id.hint);
        hint.setPadding(padding, 0, padding, padding / 2);
        hint.setVisibility(View.GONE);
        root.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(inflater.getContext());
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        mIdleView = onCreateIdleView(inflater, content, savedInstanceState);
        content.addView(mIdleView);

        // progress: spinner with an optional line of text
        LinearLayout progress = new LinearLayout(inflater.getContext());
        progress.setOrientation(LinearLayout.VERTICAL);
        progress.setGravity(Gravity.CENTER);
        progress.addView(new ProgressBar(inflater.getContext()));
        mProgressText = new TextView(inflater.getContext());
        mProgressText.setGravity(Gravity.CENTER);
        mProgressText.setPadding(padding, padding, padding, padding);
        progress.addView(mProgressText);
        mProgressView = progress;
        content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // result: message and retry button (failures only)
        LinearLayout result = new LinearLayout(inflater.getContext());
        result.setOrientation(LinearLayout.VERTICAL);
        result.setGravity(Gravity.CENTER);
        mResultText = new TextView(inflater.getContext());
        mResultText.setGravity(Gravity.CENTER);
        mResultText.setPadding(padding, padding, padding, padding);
        result.addView(mResultText);
        mRetryButton = new Button(inflater.getContext());
        mRetryButton.setText(R.string.retry);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(STATE_IDLE);
                reset();
            }
        });
        result.addView(mRetryButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mResultView = result;
        content.addView(result, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mState = STATE_IDLE;
        updateViews();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadIdleView(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIdleView = null;
        mProgressView = null;
        mResultView = null;
    }

    /**
     * Shows or hides the progress view over the idle view; ignored once the account is being
     * retrieved or a result is shown.
     */
    public void showProgress(final boolean show) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mState == STATE_IDLE || mState == STATE_PROGRESS) {
                    mProgressText.setText(null);
                    setState(show ? STATE_PROGRESS : STATE_IDLE);
                }
            }
        });
    }

    /**
     * The login itself is done; the account is being retrieved.
     */
    public void onStartRetrieve() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mProgressText.setText(R.string.retrieving_account);
                setState(STATE_RETRIEVING);
            }
        });
    }

    /**
     * Login failed; shows the message (or a generic one) with a retry button.
     */
    public void onFail(final String message, Exception e) {
        if (e != null) {
            SELog.w(e);
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mResultText.setText(message != null ? message : ResUtils.getString(R.string.unknown_error));
                mRetryButton.setVisibility(View.VISIBLE);
                setState(STATE_RESULT);
            }
        });
    }

    /**
     * Login succeeded; the subclass has put the account data into the page. Shows who is logged
     * in and tells the model the page changed.
     */
    public void onSuccess(final String username) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onSuccessWithMessage(ResUtils.getString(R.string.logged_in_as_x, username));
                if (mPage != null) {
                    mPage.notifyDataChanged("username");
                }
            }
        });
    }

    /**
     * Shows a success message; the page data is left to the caller.
     */
    public void onSuccessWithMessage(final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mResultText.setText(message);
                mRetryButton.setVisibility(View.GONE);
                setState(STATE_RESULT);
            }
        });
    }

    /**
     * Runs on the main thread while the views exist; dropped otherwise.
     */
    private void runOnMain(final Runnable runnable) {
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                if (mIdleView != null) {
                    runnable.run();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            guarded.run();
        } else {
            mHandler.post(guarded);
        }
    }

    private void setState(int state) {
        mState = state;
        updateViews();
    }

    private void updateViews() {
        if (mIdleView == null) {
            return;
        }
        mIdleView.setVisibility(mState == STATE_IDLE ? View.VISIBLE : View.INVISIBLE);
        mProgressView.setVisibility(mState == STATE_PROGRESS || mState == STATE_RETRIEVING ? View.VISIBLE : View.GONE);
        mResultView.setVisibility(mState == STATE_RESULT ? View.VISIBLE : View.GONE);
    }
}
