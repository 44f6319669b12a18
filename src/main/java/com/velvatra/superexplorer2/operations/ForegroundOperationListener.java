/*
 * Listener whose state-change and progress callbacks are empty, so subclasses override only what
 * they need.
 */
package com.velvatra.superexplorer2.operations;

public class ForegroundOperationListener {
    public void onStateChanged(OperationState state, Summary summary) {
    }

    public void operationProgress(Summary progress) {
    }
}
