package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.gui.dialogs.ConfirmDialog;
import com.velvatra.superexplorer2.util.ResUtils;
import com.velvatra.superexplorer2.util.Utils;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import java.io.IOException;

/**
 * Checks server host keys against the known-hosts store. A new or changed key needs the user's
 * confirmation before the connection proceeds.
 */
class SFTPFileSystem$HostVerifier implements ServerHostKeyVerifier {

    final SFTPFileSystem fileSystem;

    SFTPFileSystem$HostVerifier(final SFTPFileSystem fileSystem)
    {
        this.fileSystem = fileSystem;
    }

	@Override
	public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception {
		int result = fileSystem.mKnownHosts.verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey);

		boolean message = false;

		switch (result) {
		case KnownHosts.HOSTKEY_IS_OK:
			message = true;
			break;
		case KnownHosts.HOSTKEY_IS_NEW:
			message = promptUser(result, hostname, serverHostKeyAlgorithm, serverHostKey);
			break;
		case KnownHosts.HOSTKEY_HAS_CHANGED:
			// A changed key gets the same prompt as a new one, but with a different message.
			message = promptUser(result, hostname, serverHostKeyAlgorithm, serverHostKey);
			break;
		default:
			// An unexpected verification result throws, which aborts the connection.
			throw new IllegalStateException();
		}

		return message;
	}

	private boolean promptUser(int hostKeyState, String hostname, String serverHostKeyAlgorithm, byte[] serverHostKey) throws IOException {
		int message = 0;

		if (hostKeyState == KnownHosts.HOSTKEY_IS_NEW) {
			message = R.string.ssh_new_host_key;
		}
		else if (hostKeyState == KnownHosts.HOSTKEY_HAS_CHANGED) {
			message = R.string.ssh_host_key_changed;
		}

		// The fingerprint shown to the user is the MD5 of the raw key bytes.
		String fingerprint = Utils.md5String(serverHostKey);
		boolean result = ConfirmDialog.show(hashCode(),
				ResUtils.getString(message, serverHostKeyAlgorithm, fingerprint),
				ResUtils.getString(R.string.accept), null);

		if (result) {
			// An accepted key is added in memory for this session and appended to the file for
			// later ones. Returning false rejects the connection.
			fileSystem.mKnownHosts.addHostkey(new String[] { hostname }, serverHostKeyAlgorithm, serverHostKey);
			KnownHosts.addHostkeyToFile(fileSystem.mKnownHostsFile, new String[] { hostname }, serverHostKeyAlgorithm, serverHostKey);
		}
		return result;
	}
}
