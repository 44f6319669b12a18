// Stand-in for the Cast Companion Library, not the real one: thrown when no cast device is
// connected.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

	public NoConnectionException() {
		super("No cast device is connected");
	}
}
