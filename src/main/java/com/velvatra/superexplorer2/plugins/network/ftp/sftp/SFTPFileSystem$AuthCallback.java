package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.util.Utils;
import com.trilead.ssh2.InteractiveCallback;

import java.io.IOException;

/**
 * Answers keyboard-interactive prompts. A prompt containing "password" in any case gets the stored
 * password, and the user is asked only when none is stored. Any other prompt is shown to the user
 * as is.
 */
class SFTPFileSystem$AuthCallback implements InteractiveCallback {

	final SFTPFileSystem fileSystem;

	SFTPFileSystem$AuthCallback(final SFTPFileSystem fileSystem)
	{
		this.fileSystem = fileSystem;
	}

	@Override
	public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompts, boolean[] echo)
			throws Exception {
		String[] result = new String[prompts.length];

		// May be null once the callback is collected. Any prompt that then needs the user throws
		// IOException, and authentication fails.
		OpenCallback openCallback = fileSystem.mOpenCallback.get();

		for (int i = 0; i < prompts.length; i++) {
			if (prompts[i] != null && prompts[i].toLowerCase().contains("password")) {
				String pass = getPassword();
				if (Utils.isStringEmpty(pass)) {
					if (openCallback != null) {
						pass = openCallback.getPassword();
						fileSystem.updatePassword(pass);
					} else {
						throw new IOException(String.format("Unable to respond to keyboard interactive prompt! %s, %s, %s", name, instruction, prompts[i]));
					}
				}
				result[i] = pass;
			} else {
				if (openCallback != null) {
					result[i] = openCallback.getPassword(prompts[i]);
				} else {
					throw new IOException(String.format("Unable to respond to keyboard interactive prompt! %s, %s, %s", name, instruction, prompts[i]));
				}
			}
		}
		return result;
	}

	/**
	 * Returns the bundle's password if a bundle was parsed, the raw descriptor password in
	 * password mode, and null otherwise.
	 */
	private String getPassword() {
		if (fileSystem.mAuthBundle != null) {
			return fileSystem.mAuthBundle.getPassword();
		} else if (fileSystem.getDescriptor().getConnectionMode() == SFTPFileSystem.AUTH_PASSWORD) {
			return fileSystem.getDescriptor().getPassword();
		} else {
			return null;
		}
	}
}
