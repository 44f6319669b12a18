/*
 * Runs the FTP plugin's plain and explicit-TLS storages against an FTP server that LoopbackServers
 * starts for each test, with descriptors built like the wizard's pages. Each test starts the
 * server on a served directory, opens the storage and either runs the shared file checks or
 * expects a refusal; tearDown closes the servers every time. Failures at open come back as an
 * ExecutionException whose cause carries the app's message.
 */
package com.velvatra.superexplorer2.plugins.network.ftp;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.plugins.network.LoopbackServers;
import com.velvatra.superexplorer2.common.security.CertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ExecutionException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** FTP and FTPS storages against pyftpdlib on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FTPFileSystemTest {
	private LoopbackServers servers;

	@Before
	public void setUp() throws Exception {
		servers = new LoopbackServers();
	}

	@After
	public void tearDown() throws Exception {
		servers.close();
	}

	/** As the wizard fills it: host page server and port, login page, connection type page. */
	private static FileSystemDescriptor descriptor(int port, int type, String password) {
		// Interface 0 of the FTP plugin serves both FTP and FTPES; only the connection type
		// ordinal differs, so the order of FTPType matters.
		return new FileSystemDescriptor().setPluginIdentifier(LoopbackServers.identifier(FTPPlugin.class, 2, 0))
				.setServer("127.0.0.1").setPort(port).setConnectionType(type)
				.setUsername(LoopbackServers.USER).setPassword(password).setPasswordMode(2);
	}

	@Test
	public void ftpBrowseReadWriteRenameDelete() throws Exception {
		File root = servers.served("ftp");
		// false starts a plain FTP server; the FTPES tests pass true.
		int port = servers.startFtp(root, false);
		FileSystem fs = LoopbackServers.fileSystem(descriptor(port, FTPFileSystem.FTPType.FTP.ordinal(), LoopbackServers.PASSWORD));
		SEFile start = LoopbackServers.open(fs);
		// The storage opens at the server root "/", not at the served directory's local path.
		assertEquals("/", start.getPath());
		servers.checkFileWork(fs, start, root);
		fs.close();
	}

	/** FTPES: TLS after AUTH on the plain port; the self-signed certificate is accepted in CertDialog. */
	@Test
	public void ftpesBrowseReadWriteRenameDelete() throws Exception {
		File root = servers.served("ftps");
		int port = servers.startFtp(root, true);
		FileSystem fs = LoopbackServers.fileSystem(descriptor(port, FTPFileSystem.FTPType.FTPES.ordinal(), LoopbackServers.PASSWORD));
		SEFile start = LoopbackServers.open(fs);
		servers.checkFileWork(fs, start, root);
		fs.close();
	}

	/** FTPES whose certificate dialog is closed by a tap outside it: the connection is declined, not left waiting. */
	@Test
	public void ftpesCertificateDialogClosedOutsideDeclines() throws Exception {
		int port = servers.startFtp(servers.served("ftps"), true);
		FileSystem fs = LoopbackServers.fileSystem(descriptor(port, FTPFileSystem.FTPType.FTPES.ordinal(), LoopbackServers.PASSWORD));
		try {
			// Passing CertDialog names the dialog the test closes from outside; an
			// ExecutionException here shows open stopped instead of waiting for an answer.
			LoopbackServers.open(fs, CertDialog.class);
			fail("connected without the certificate accepted");
		} catch (ExecutionException declined) {
		}
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		int port = servers.startFtp(servers.served("ftp"), false);
		// Unlike WebDAV, a bad password is rejected at login, so open itself throws.
		FileSystem fs = LoopbackServers.fileSystem(descriptor(port, 0, "wrong"));
		try {
			LoopbackServers.open(fs);
			fail("opened with a wrong password");
		} catch (java.util.concurrent.ExecutionException e) {
			// The cast requires the cause to be an SEException; any other cause ends the test with
			// a ClassCastException.
			SEException se = (SEException) e.getCause();
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_error), se.getMessage());
		}
	}
}
