/*
 * Drives one operation's progress display, a graph bar plus a FabIndicator button inside a
 * container, through three window states: 0 expanded with the graph shown, 1 minimized with a
 * scaled-down button showing a percent, and 2 hidden. Operation events arrive through
 * onOperationStateChanged, which stores the latest Summary and switches between an indeterminate
 * display, the progressUpdater loop and a success or failure end status. updateProgressInformation
 * turns the Summary's processed amount into a whole percent for the graph and, when the button is
 * not expanded, for the button too. The summary, paused and windowState fields are shared by these
 * paths; setWindowState records the new state only after starting its animations.
 */
package com.velvatra.superexplorer2.operations.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.gui.GraphProgressBar.LabelFormatter;
import com.velvatra.superexplorer2.common.gui.GraphProgressBar2;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.common.res.SEResources;
import com.velvatra.superexplorer2.operations.OperationExecutor;
import com.velvatra.superexplorer2.operations.OperationState;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.util.BezierInterpolator;
import com.velvatra.superexplorer2.util.IntProperty;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;
import com.velvatra.superexplorer2.util.ViewUtils;

/**
 * Class to manage the container of the progress graph together with its
 * progress button, which can be minimized.
 */
public class ProgressGraphControl {

    // transforms for View x-y frame
    private static IntProperty<View> LEFT = new IntProperty<View>("left") {
        // Moves the view by the difference between target and current left edge, e.g. left 40 set
        // to 100 offsets it by 60, without a new layout pass.
        @Override public void setValue(View object, int value) {
            object.offsetLeftAndRight(value-object.getLeft());
        }
        @Override public Integer get(View object) {
            return object.getLeft();
        }
    };
    private static IntProperty<View> TOP = new IntProperty<View>("top") {
        // Same as LEFT but vertical, using offsetTopAndBottom against the current top.
        @Override public void setValue(View object, int value) {
            object.offsetTopAndBottom(value-object.getTop());
        }
        @Override public Integer get(View object) {
            return object.getTop();
        }
    };

    Summary summary;
    OperationExecutor executor;
    /**
     * Used to delay the button's expand so it starts after the move back has begun.
     */
    private Handler handler = SEApp.handler();
    FabIndicator fab;
    private View.OnClickListener progressClickListener;
    GraphProgressBar2 progressBar;
    ViewGroup container;

    /**
     * 0 expanded, 1 minimized, 2 hidden, as handled by setWindowState; isMinimized tests for 1.
     */
    private int windowState;
    /**
     * Set on PAUSED so isOperationRunning still reports true and a later RUNNING resumes the
     * updater instead of restarting the operation display.
     */
    private boolean paused;

    /**
     * Formats graph values as sizes, truncating the float to a long first.
     */
    private LabelFormatter labelFormatter = new LabelFormatter() {
        @Override
        public String formatLabel(float value) {
            return Utils.formatSize((long) value);

        }
    };
    /**
     * Calls updateProgressInformation on each run; run() starts it and cancel() stops it, as the
     * state handlers do for running, paused and finished operations.
     */
    private ScheduledRunnable progressUpdater = new ScheduledRunnable(100) {
        @Override
        public void runBitchRun() {
            updateProgressInformation();
        }
    };


    // supports one operation at a time.
    public ProgressGraphControl(ViewGroup container, OperationExecutor executor) {
        this.container = container;
        this.executor = executor;

        progressBar = (GraphProgressBar2) container.findViewById(R.id.graph);
        // A maximum of 100 matches the whole percent that updateProgressInformation passes to
        // setProgress.
        progressBar.setMaxProgress(100);

        fab = (FabIndicator) container.findViewById(R.id.button);
        fab.setOnClickListener(progressClickListener);

        // The button's look is rebuilt by this controller, so the view does not save or restore
        // its own state.
        fab.setSaveEnabled(false);

        fab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });


    }

    /**
     * Switches the button and graph to the given window state, animating when asked; the container
     * and graph visibility are set here too.
     */
    public void setWindowState(int state, boolean animated) {
        switch (state) {
            // normal (expanded) state
            case 0:
                // Returns the button to no translation and full scale, pivoting on its current
                // centre.
                ObjectAnimator o = ObjectAnimator.ofPropertyValuesHolder(fab,
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f),
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                        PropertyValuesHolder.ofFloat("pivotX", fab.getWidth() / 2),
                        PropertyValuesHolder.ofFloat("pivotY", fab.getHeight() / 2)
                );

                // A duration of 0 jumps straight to the end values, so the non-animated path
                // reuses the same animator.
                o.setDuration(animated ? 700 : 0).setInterpolator(new BezierInterpolator());
                o.start();

                fab.setYFromBottom(container.getBottom());

                if (animated) {
                    // Expansion starts 400 ms into the 700 ms move so the button widens while it
                    // is still travelling.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fab.expand(true);
                            fab.setProgressText(null);
                        }
                    }, 400);
                }
                else {
                    fab.expand(false);
                    fab.setProgressText(null);
                }


                // With no summary yet isOperationFinished is false, so the graph is shown.
                if (!isOperationFinished()) {
                    // SHOW progress bar
                    if (animated) {
                        PropertyValuesHolder scaleUpX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.85f, 1f);
                        PropertyValuesHolder scaleUpY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.85f, 1f);
                        PropertyValuesHolder fade = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);
                        // The graph grows from 85% scale and fades in after a 500 ms delay; it
                        // becomes visible only when the animation starts, so it does not pop in
                        // during the delay.
                        ObjectAnimator obAnim = ObjectAnimator.ofPropertyValuesHolder(progressBar, scaleUpX, scaleUpY, fade);
                        obAnim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        });
                        obAnim.setInterpolator(new DecelerateInterpolator(2));
                        obAnim.setStartDelay(500);
                        obAnim.setDuration(800).start();

                    } else progressBar.setVisibility(View.VISIBLE);
                }

                break;
            // minimized state
            case 1:
                // Minimized size is 56 dp plus 1 dp on each side; at 1 px per dp that is 58 px,
                // and a 116 px tall button gives scale 0.5.
                int margin = ResUtils.convertDpToPx(1);
                float minSize = ResUtils.convertDpToPx(56) + 2*margin;
                int fabMargin = SEResources.get().getDimensionPixelSize(R.dimen.fab_margin);
                int bottomMargin = fabMargin + ResUtils.convertDpToPx(12) - margin;
                int rightMargin = fabMargin + SEResources.get().getDimensionPixelSize(R.dimen.fab_shadow_radius) - margin;

                float scale = minSize / fab.getHeight();

                // Counter-scales text, icon and stroke so they keep their on-screen size after the
                // button is shrunk.
                scaleButtonDecoration(scale);
                // Width beyond a square, scaled, e.g. width 300 and height 116 at scale 0.5 gives
                // 92, so leftMargin is 46 minus rightMargin.
                float minSizeWidth = fab.getWidth() - fab.getHeight();
                minSizeWidth = minSizeWidth * scale;
                float leftMargin = minSizeWidth / 2 - rightMargin;

                // probable y after scaling.
                fab.setYFromBottom(bottomMargin+minSize);

                // The Y target places the scaled button minSize plus bottomMargin above the
                // container bottom, with the pivot at the top right edge.
                ObjectAnimator o2 = ObjectAnimator.ofPropertyValuesHolder(fab,
                        PropertyValuesHolder.ofFloat(View.Y, (int) (container.getBottom() - minSize - bottomMargin)),
                        PropertyValuesHolder.ofFloat(View.X, leftMargin),
                        PropertyValuesHolder.ofFloat(View.SCALE_X, scale),
                        PropertyValuesHolder.ofFloat(View.SCALE_Y, scale),
                        PropertyValuesHolder.ofFloat("pivotX", fab.getWidth()),
                        PropertyValuesHolder.ofFloat("pivotY", 0)

                );

                // The hidden state leaves the container transparent and invisible, so it is
                // restored as soon as the move begins.
                o2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        container.setAlpha(1f);
                        container.setVisibility(View.VISIBLE);
                    }
                });

                o2.setDuration(animated ? 700 : 0).setInterpolator(new DecelerateInterpolator(2));


                progressBar.setVisibility(View.INVISIBLE);
                fab.shrink(animated);

                // A running or paused operation shows its current percent at once; otherwise the
                // button shows indeterminate progress.
                if (isOperationRunning()) {
                    updateProgressInformation();
                } else
                    fab.setIndeterminateProgressMode(true);


                o2.start();


                break;
            // hidden state
            case 2:
                // windowState still holds the previous state here, so this checks whether the view
                // is leaving the minimized state.
                if (isMinimized()) {
                    fab.fadeOut();
                    container.animate().alpha(0f).setInterpolator(new DecelerateInterpolator()).setDuration(200).setStartDelay(100).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            container.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                else
                    ViewUtils.slideDown(container, new Runnable() {
                        @Override public void run() {
                            container.setVisibility(View.INVISIBLE);
                            // Clears the slide offset so the next time it is shown the container
                            // starts from its laid-out position.
                            container.setTranslationY(0); // reset translation
                        }
                    }).setStartDelay(100).setDuration(900).setInterpolator(new BezierInterpolator()).start();

                break;
        }

        // Stored after the switch, so checks made inside it see the state being left.
        windowState = state;


    }


    /**
     * Scales the decorations of the FAB (text size, icon and stroke) inversely
     * to the given scale, so they keep their size when the FAB itself is scaled.
     *
     * @param scale the scale applied to the FAB
     */
    void scaleButtonDecoration(float scale) {
        float finalScale = 1f / scale;

        // Example: scale 0.5 gives finalScale 2, text size 28 and a stroke of 8 dp in pixels.
        float finalTxtSize = 14 * finalScale;

        // Each setter is called only when its value differs from the current one.
        if (fab.getTextSize() != finalTxtSize)
            fab.setTextSize(finalTxtSize);

        // scale must be negated value to cope with the scale that follows.
        if (fab.getIconScale() != finalScale)
            fab.setIconScale(finalScale);

        // set stroke specific width
        int finalStroke = (int) (finalScale * ResUtils.convertDpToPx(4));
        if (fab.getStrokeWidth() != finalStroke)
            fab.setStrokeWidth(finalStroke);
    }



    public boolean isOperationRunning() {
        // Counts a paused operation as running, so minimizing while paused shows its percent
        // rather than a spinner.
        return summary != null && (paused || summary.getState() == OperationState.RUNNING);
    }

    public boolean isOperationFinished() {
        return summary != null && summary.isFinished();
    }

    public boolean isMinimized() {
        return windowState == 1;
    }

    public void setProgressButtonClickListener(View.OnClickListener progressClickListener) {
        this.progressClickListener = progressClickListener;
        // After construction fab is set, so the listener is applied at once; before that only the
        // field is kept.
        if (fab != null)
            fab.setOnClickListener(progressClickListener);
    }


     //EVENT handlers that dispatches event to appropriate methods.
    public void onOperationStateChanged(OperationState state, Summary summary) {
        // The summary is replaced on every event, and progress reads always use the latest one.
        this.summary = summary;
        switch (state) {
            case PREPARING:

                // reset button emulation
                paused = false;
                // Clears the pause flag and any end status left on the button from an earlier
                // operation before showing it again.
                fab.reset();
                showIndeterminate(ResUtils.getString(R.string.preparing_operation));
                ViewUtils.fadeIn(container);
                break;
            case RUNNING:
                // RUNNING after PAUSED resumes the updater only; any other RUNNING is treated as
                // the operation's start.
                if (paused) {
                    paused = false;
                    progressUpdater.run();
                } else// start of operation
                    onOperationStart();
                break;
            case PAUSED:
                paused = true;
                // Stops updates, so the graph and button keep the last values shown.
                progressUpdater.cancel();
                break;
            case VERIFYING:
                showIndeterminate(ResUtils.getString(R.string.verifying_operation));
                break;
            case COMPLETED:
                onOperationFinish(true);
                break;
            case FAILED:
                onOperationFinish(false);
                break;
        }
    }


    /**
     * The button spins only when minimized, while the graph switches to indeterminate mode in
     * every state.
     */
    private void showIndeterminate(String text) {
        fab.setProgressText(null);
        if (isMinimized())
            fab.setIndeterminateProgressMode(true);
        progressBar.setLeftText(text);
        progressBar.setIndeterminateMode(true);
    }

    private void onOperationStart() {
        // When minimized a progress of 1 is set so the ring shows a start before the first real
        // update.
        fab.stopIndeterminate(false);
        if (isMinimized())
            fab.setProgress(1);
        progressUpdater.run();
        progressBar.setIndeterminateMode(false);
        progressBar.setLeftText(summary.title);
    }


    private void onOperationFinish(boolean success) {
        // Clears pause and stops updates before the end status, so the graph is hidden and not
        // redrawn.
        paused = false;
        progressUpdater.cancel();
        progressBar.setVisibility(View.INVISIBLE);
        fab.setProgressText(null);

        showEndStatus(success);
    }


    private void showEndStatus(boolean success) {
        if (windowState == 1) {
        }

        // Shows a success or failure mark on the button in every window state.
        if (success)
            fab.showSuccess(true);
        else fab.showFail(true);

    }

    void updateProgressInformation() {
        // Reads the field once so the null check and all later uses see the same Summary.
        Summary summary = this.summary;
        if (summary == null)
            return ;

        boolean hasSize = summary.sizeBased;

        // progress is measured in bytes for size based operations, else in files
        long unitSize = hasSize ? summary.getFilesInfo().totalSize : summary.getTotalCount();

        // The ratio from Utils.getPercentFloat is scaled by 100 and truncated to an int.
        int percent = (int) (Utils.getPercentFloat(summary.processedBytes, unitSize) * 100);

        progressBar.setProgress(percent, summary.currentSpeed);

        // The button shows progress only when not expanded; at 100 or more its text is left as it
        // was, and it gets a progress value only above 0.
        if (!fab.isExpanded()) {
            if (percent < 100) {
                fab.setProgressText(String.format("%d%%", Utils.getPercent(percent, 100)));
                if (percent > 0)
                    fab.setProgress(percent);
            }

        }


    }



}
