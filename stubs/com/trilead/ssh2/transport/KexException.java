// Stand-in for trilead-ssh2's KexException (key exchange failure), not the real one: the
// ganymed-ssh2 build served as com.trilead.ssh2 has no such class and never throws it.
package com.trilead.ssh2.transport;

import java.io.IOException;

public class KexException extends IOException {

	public KexException(String message) {
		super(message);
	}
}
