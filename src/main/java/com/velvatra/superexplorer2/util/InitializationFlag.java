package com.velvatra.superexplorer2.util;

/**
 * Three states: not initialized, initializing, ready. Thread safe.
 */
public class InitializationFlag {
	private static final int NONE = 0;
	private static final int INITIALIZING = 1;
	private static final int READY = 2;

	private int mState = NONE;

	/**
	 * True only before {@link #init()} was called.
	 */
	public synchronized boolean needsInitialization() {
		return mState == NONE;
	}

	public synchronized void init() {
		mState = INITIALIZING;
	}

	public synchronized void ready() {
		mState = READY;
	}

	public synchronized boolean isReady() {
		return mState == READY;
	}
}
