/*
 * Keeps an on-screen progress window in step with the foreground operation of an
 * OperationExecutor. A listener registered in the constructor moves the window onto the current
 * panel in minimized form when an operation is PREPARING, and schedules an automatic close when
 * the operation completes or fails after being cancelled. Every state change is forwarded to the
 * graph and summary controls, and the progress button switches between minimized and maximized or
 * closes a finished maximized window. destroy saves the operation and window state in
 * SolidExplorer, and the constructor of a later controller reads them back to reattach and restore
 * the window.
 */
package com.velvatra.superexplorer2.operations.ui;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.SolidExplorer;
import com.velvatra.superexplorer2.common.interfaces.ScheduledRunnable;
import com.velvatra.superexplorer2.operations.ForegroundOperationListener;
import com.velvatra.superexplorer2.operations.OperationExecutor;
import com.velvatra.superexplorer2.operations.OperationState;
import com.velvatra.superexplorer2.operations.Summary;
import com.velvatra.superexplorer2.panel.Panel;
import com.velvatra.superexplorer2.util.SELog;

public class OperationWindowController2 {

    // window states
    private static final int MAXIMIZED = 0;
    private static final int MINIMIZED = 1;
    private static final int HIDDEN = 2;

    SolidExplorer solidExplorer;
    private OperationExecutor operationExecutor;
    ProgressGraphControl graphControl;
    ProgressSummaryControl summaryControl;
    ViewGroup windowView;
    /**
     * Latest summary from the listener; close sets it to null, and destroy saves it.
     */
    Summary operation;
    /**
     * Panel the window was last added to; it is set only on PREPARING or on restore and is used
     * for the fab calls.
     */
    Panel panel;
    Handler handler = SEApp.handler();
    int windowState = HIDDEN;


    private ForegroundOperationListener progressListener = new ForegroundOperationListener() {
        @Override
        public void onStateChanged(OperationState state, Summary operation) {
            SELog.d("New operation state: ", state);
            OperationWindowController2.this.operation = operation;

            switch (state) {
                case PREPARING:
                    // the auto-close of an operation that finished before must not close this one
                    autoCloseTask.cancel();
                    // A view can have only one parent, so the window is detached from any earlier
                    // panel before addView, which would otherwise throw.
                    if (windowView.getParent() != null)
                        ((ViewGroup) windowView.getParent()).removeView(windowView);
                    windowState = MINIMIZED;
                    panel = solidExplorer.panel();
                    panel.getView().addView(windowView);
                    applyWindowState(windowState, null);

                    break;
                // A failure that was not cancelled breaks here and leaves the window open, while a
                // cancelled failure falls through to schedule the same auto-close as COMPLETED.
                case FAILED:
                    if (!operation.cancelled)
                        break;
                case COMPLETED:
                    autoCloseTask.runDelayedOnce();
                    break;
            }

            // The controls receive every state, including those the switch ignores, after the
            // window has been attached on PREPARING.
            graphControl.onOperationStateChanged(state, operation);
            summaryControl.onOperationStateChanged(state, operation);
        }
    };
    ScheduledRunnable autoCloseTask = new ScheduledRunnable(2000) {
        @Override
        protected void runBitchRun() {
            close();
        }
    };

    public OperationWindowController2(SolidExplorer solidExplorer,
                                      final OperationExecutor operationExecutor) {
        this.operationExecutor = operationExecutor;
        this.solidExplorer = solidExplorer;
        this.operationExecutor.addProgressListener(progressListener);

        windowView = (ViewGroup) solidExplorer.getLayoutInflater().inflate(
                R.layout.operation_window, null);

        graphControl = new ProgressGraphControl(
                (ViewGroup) windowView.findViewById(R.id.progress),
                operationExecutor);
        graphControl
                .setProgressButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When a finished operation is shown maximized, a tap closes the window
                        // instead of toggling it.
                        if (operation != null && operation.isFinished()
                                && windowState == MAXIMIZED) {
                            close();
                            return;
                        }

                        if (windowState == MINIMIZED) {
                            windowState = MAXIMIZED;
                            panel.showOrHideFabInstantly(true, true);
                        } else {
                            windowState = MINIMIZED;
                            // The fab call for minimizing is posted 700 ms later, while maximizing
                            // makes it at once.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    panel.showOrHideFabInstantly(false, true);
                                }
                            }, 700);
                        }

                        graphControl.setWindowState(windowState, true);
                        summaryControl.setWindowState(windowState, true);
                        // Any manual toggle cancels a pending auto-close, so the window stays
                        // until it is closed explicitly.
                        autoCloseTask.cancel();
                    }
                });

        summaryControl = new ProgressSummaryControl(
                (ViewGroup) windowView.findViewById(R.id.summary), this);

        // Reads the values saved by destroy, which stores "operation" and "windowState" together,
        // so the Integer cast below has a value whenever operation is non-null.
        operation = (Summary) solidExplorer.getState("operation");
        if (operation != null) {
            panel = solidExplorer.panel();
            panel.getView().addView(windowView);
            windowState = (Integer) solidExplorer.getState("windowState");
            // The controls are restored in the pre-draw callback so that they act on a laid-out
            // window.
            applyWindowState(windowState, new Runnable() {
                @Override
                public void run() {
                    graphControl.onOperationStateChanged(operation.getState(), operation);
                    summaryControl.restoreState(operation.getState(), operation);
                }
            });
            // destroy cancelled any pending auto-close, so it is scheduled again for a restored
            // operation that had already finished.
            if (operation.getState() == OperationState.COMPLETED
                    || (operation.getState() == OperationState.FAILED && operation.cancelled))
                autoCloseTask.runDelayedOnce();
        }

    }

    /**
     * Sets the field at once but defers the control and fab updates to the next pre-draw pass. The
     * listener removes itself, so it runs a single time, and returning true lets that frame draw.
     */
    void applyWindowState(final int state, final Runnable runnable) {
        windowState = state;
        windowView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        graphControl.setWindowState(state, false);
                        summaryControl.setWindowState(state, false);
                        panel.showOrHideFabInstantly(state == MAXIMIZED, true);

                        windowView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);

                        if (runnable != null)
                            runnable.run();

                        return true;
                    }
                });
    }

    /**
     * Unregisters from the executor and cancels auto-close before saving, so no callback reaches
     * this controller after teardown.
     */
    public void destroy() {
        operationExecutor.removeProgressListener(progressListener);
        autoCloseTask.cancel();
        solidExplorer.saveState("operation", operation);
        solidExplorer.saveState("windowState", windowState);
    }

    public OperationExecutor getOperationExecutor() {
        return operationExecutor;
    }

    public boolean isMinimized() {
        return windowState == MINIMIZED;
    }

    public boolean isMaximized() {
        return windowState == MAXIMIZED;
    }


    /**
     * The window view stays attached to the panel after close and is only detached when the next
     * operation starts preparing. Hiding is animated only when the view has a parent, while
     * pushToBackground and the reset of the state always run.
     */
    public void close() {
        if (windowView.getParent() != null) {
            graphControl.setWindowState(HIDDEN, true);
            summaryControl.setWindowState(HIDDEN, true);
            panel.showOrHideFabInstantly(false, false);
        }

        operationExecutor.pushToBackground();
        operation = null;
        windowState = HIDDEN;
    }


}
