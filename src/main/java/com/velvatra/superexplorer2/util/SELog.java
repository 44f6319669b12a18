/*
 * Logging front end that writes every message under one fixed tag and filters it against a static
 * minimum level. Each message overload first logs the caller's class, method, file and line, found
 * by walking the current thread's stack, and then logs the message. Throwable overloads log the
 * exception's message together with its stack trace instead. A null message or a null varargs
 * array is logged as the text "null".
 */
package com.velvatra.superexplorer2.util;

import android.util.Log;

public class SELog {

	private static final String TAG = "SolidExplorer";

	/**
	 * Compared against Android's Log constants; at INFO the v and d calls produce nothing, while
	 * i, w and e pass.
	 */
	private static int sLogLevel = Log.INFO;

	// Verbose logging

	public static void v() {
		if (sLogLevel <= Log.VERBOSE)
			Log.v(TAG, getCallingMethod());
	}

	public static void vStack() {
		if (sLogLevel <= Log.VERBOSE)
			Log.v(TAG, getStackTrace());
	}

	public static void v(String msg) {
		if (sLogLevel <= Log.VERBOSE) {
			Log.v(TAG, getCallingMethod());
			Log.v(TAG, msg == null ? "null" : msg);
		}
	}

	/**
	 * Parts are appended with no separator, so v("size=", 5) logs "size=5".
	 */
	public static void v(Object... msg) {
		if (sLogLevel <= Log.VERBOSE) {
			Log.v(TAG, getCallingMethod());
			Log.v(TAG, concat(msg));
		}
	}

	/**
	 * No caller line is written here; the message and the trace go out in a single entry.
	 */
	public static void v(Throwable e) {
		if (sLogLevel <= Log.VERBOSE)
			Log.v(TAG, e.getMessage() == null ? "null" : e.getMessage(), e);
	}

	// Info logging

	public static void i() {
		if (sLogLevel <= Log.INFO)
			Log.i(TAG, getCallingMethod());
	}

	public static void i(String msg) {
		if (sLogLevel <= Log.INFO) {
			Log.i(TAG, getCallingMethod());
			Log.i(TAG, msg == null ? "null" : msg);
		}
	}

	public static void i(Object... msg) {
		if (sLogLevel <= Log.INFO) {
			Log.i(TAG, getCallingMethod());
			Log.i(TAG, concat(msg));
		}
	}

	public static void i(Throwable e) {
		if (sLogLevel <= Log.INFO)
			Log.i(TAG, e.getMessage() == null ? "null" : e.getMessage(), e);
	}

	// Warning logging
	public static void w() {
		if (sLogLevel <= Log.WARN)
			Log.w(TAG, getCallingMethod());
	}

	public static void w(String msg) {
		if (sLogLevel <= Log.WARN) {
			Log.w(TAG, getCallingMethod());
			Log.w(TAG, msg == null ? "null" : msg);
		}
	}

	public static void w(Object... msg) {
		if (sLogLevel <= Log.WARN) {
			Log.w(TAG, getCallingMethod());
			Log.w(TAG, concat(msg));
		}
	}

	/**
	 * Unlike w(Throwable), this logs the given message instead of the exception's own message.
	 */
	public static void w(String msg, Throwable e) {
		if (sLogLevel <= Log.WARN)
			Log.w(TAG, msg == null ? "null" : msg, e);
	}

	public static void w(Throwable e) {
		if (sLogLevel <= Log.WARN)
			Log.w(TAG, e.getMessage() == null ? "null" : e.getMessage(), e);
	}

	// Debug logging

	public static void d() {
		if (sLogLevel <= Log.DEBUG)
			Log.d(TAG, getCallingMethod());
	}

	public static void d(String msg) {
		if (sLogLevel <= Log.DEBUG) {
			Log.d(TAG, getCallingMethod());
			Log.d(TAG, msg == null ? "null" : msg);
		}
	}

	public static void d(Object... msg) {
		if (sLogLevel <= Log.DEBUG) {
			Log.d(TAG, getCallingMethod());
			Log.d(TAG, concat(msg));
		}
	}

	public static void d(Throwable e) {
		if (sLogLevel <= Log.DEBUG)
			Log.d(TAG, e.getMessage() == null ? "null" : e.getMessage(), e);
	}

	// Error logging

	public static void e() {
		if (sLogLevel <= Log.ERROR)
			Log.e(TAG, getCallingMethod());
	}

	public static void e(String msg) {
		if (sLogLevel <= Log.ERROR) {
			Log.e(TAG, getCallingMethod());
			Log.e(TAG, msg == null ? "null" : msg);
		}
	}

	public static void e(Object... msg) {
		if (sLogLevel <= Log.ERROR) {
			Log.e(TAG, getCallingMethod());
			Log.e(TAG, concat(msg));
		}
	}

	public static void e(Throwable e) {
		if (sLogLevel <= Log.ERROR)
			Log.e(TAG, e.getMessage() == null ? "null" : e.getMessage(), e);
	}

	// Helpers

	private static String concat(Object... array) {
		StringBuilder builder = new StringBuilder();
		// A null element inside the array also prints as "null", through StringBuilder.append.
		if (array != null)
			for (Object part : array)
				builder.append(part);
		else
			builder.append("null");

		return builder.toString();
	}

	private static String getCallingMethod() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StringBuilder builder = new StringBuilder();

		// The caller is the first frame past SELog's own; the stack-trace frames before them differ
		// between hosts.
		int i = 0;
		while (i < stack.length && !stack[i].getClassName().equals(SELog.class.getName()))
			i++;
		// This loop skips every consecutive SELog frame. For a stack of Thread.getStackTrace,
		// SELog.getCallingMethod, SELog.i, Caller.run, i ends at Caller.run. The length - 1 bound
		// stops i at the last frame if SELog frames run to the end.
		while (i < stack.length - 1 && stack[i].getClassName().equals(SELog.class.getName()))
			i++;
		StackTraceElement elem = stack[i];

		// Output looks like com.example.Caller#run(Caller.java:42).
		builder.append(elem.getClassName());
		builder.append("#");
		builder.append(elem.getMethodName());
		builder.append("(");
		builder.append(elem.getFileName());
		builder.append(":");
		builder.append(elem.getLineNumber());
		builder.append(")");

		return builder.toString();
	}

	private static String getStackTrace() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		StringBuilder builder = new StringBuilder();

		// Unlike getCallingMethod(), this skips frames by a fixed count rather than by class name,
		// and writes one line for each remaining frame.
		for (int i = 4; i < stack.length; i++) {
			StackTraceElement elem = stack[i];

			builder.append(elem.getClassName());
			builder.append("#");
			builder.append(elem.getMethodName());
			builder.append("(");
			builder.append(elem.getFileName());
			builder.append(":");
			builder.append(elem.getLineNumber());
			builder.append(")");
			builder.append('\n');
		}

		return builder.toString();
	}

}
