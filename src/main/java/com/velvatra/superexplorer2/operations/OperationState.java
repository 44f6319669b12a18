/*
 * Lifecycle states of a file operation; Summary treats COMPLETED and FAILED as finished.
 */
package com.velvatra.superexplorer2.operations;

public enum OperationState {
    NEW, PREPARING, RUNNING, PAUSED, BLOCKED, VERIFYING, COMPLETED, FAILED;
}
