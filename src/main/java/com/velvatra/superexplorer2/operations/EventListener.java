/*
 * Callbacks for when execution starts, with its Summary, and when all of it has finished.
 */
package com.velvatra.superexplorer2.operations;

public interface EventListener {
    void onExecutionStarted(Summary summary);

    void onFinishedAll();
}
