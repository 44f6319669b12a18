/*
 * Runs the SFTP interface of the FTP plugin against an sshd started per test, logging in once with
 * a password, once with a generated key pair and once with a wrong password. descriptor packs the
 * credentials into the password field as AuthBundle JSON, and the connection mode picks which kind
 * of login is used. Logging in happens during open, so a bad password surfaces there as an
 * ExecutionException.
 */
package com.velvatra.superexplorer2.plugins.network.ftp.sftp;

import com.google.gson.Gson;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.plugins.network.LoopbackServers;
import com.velvatra.superexplorer2.plugins.network.ftp.FTPPlugin;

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

/** SFTP storages against OpenSSH's sshd on loopback, logging in with a password or a key. */
@RunWith(RobolectricTestRunner.class)
public class SFTPFileSystemTest {
	private LoopbackServers servers;

	@Before
	public void setUp() throws Exception {
		servers = new LoopbackServers();
	}

	@After
	public void tearDown() throws Exception {
		servers.close();
	}

	/** As SFTPWizard fills it: host page, then the login page (mode 0) or the key page (mode 1), credentials as AuthBundle JSON. */
	private static FileSystemDescriptor descriptor(int port, int mode, AuthBundle auth) {
		// Interface 1 of FTPPlugin is the SFTP one; Gson skips null fields by default, so the JSON
		// holds only the credential the caller set.
		return new FileSystemDescriptor().setPluginIdentifier(LoopbackServers.identifier(FTPPlugin.class, 2, 1))
				.setServer("127.0.0.1").setPort(port).setUsername(LoopbackServers.USER)
				.setConnectionMode(mode).setPassword(new Gson().toJson(auth)).setPasswordMode(2);
	}

	@Test
	public void passwordLoginBrowseReadWriteRenameDelete() throws Exception {
		File root = servers.served("sftp");
		// The second argument is the key given to the server; null gives it none, leaving password
		// login.
		int port = servers.startSshd(root, null);
		FileSystem fs = LoopbackServers.fileSystem(descriptor(port, SFTPFileSystem.AUTH_PASSWORD,
				new AuthBundle().setPassword(LoopbackServers.PASSWORD)));
		SEFile start = LoopbackServers.open(fs); // accepts the new host key when asked
		// The SFTP storage opens at the served directory's absolute local path, so storage paths
		// and local paths coincide here.
		assertEquals(root.getPath(), start.getPath());
		servers.checkFileWork(fs, start, root);
		fs.close();
	}

	@Test
	public void privateKeyLogin() throws Exception {
		File root = servers.served("sftp");
		// key[0] goes to the client as its private key, and key[1] goes to the server.
		String[] key = servers.keyPair();
		int port = servers.startSshd(root, key[1]);
		FileSystem fs = LoopbackServers.fileSystem(descriptor(port, SFTPFileSystem.AUTH_KEY,
				new AuthBundle().setPrivateKey(key[0])));
		SEFile start = LoopbackServers.open(fs);
		// The file is addressed by an absolute path built from root, which works because storage
		// paths equal local ones here.
		assertEquals("hello network", LoopbackServers.text(fs.read(fs.getFileInstance(root + "/a.txt", start))));
		fs.close();
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		int port = servers.startSshd(servers.served("sftp"), null);
		FileSystem fs = LoopbackServers.fileSystem(descriptor(port, SFTPFileSystem.AUTH_PASSWORD,
				new AuthBundle().setPassword("wrong")));
		try {
			LoopbackServers.open(fs);
			fail("opened with a wrong password");
		} catch (ExecutionException e) {
			// The expected text is user_or_pass_error, not the auth_error that the other storages
			// report.
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.user_or_pass_error), e.getCause().getMessage());
		}
	}
}
