// Stand-in for the Cast Companion Library, not the real one. Declared by VideoCastManager calls;
// this stand-in, never connected, never loses a connection, so it is never thrown.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {

	public TransientNetworkDisconnectionException() {
		super("The cast connection is temporarily lost");
	}
}
