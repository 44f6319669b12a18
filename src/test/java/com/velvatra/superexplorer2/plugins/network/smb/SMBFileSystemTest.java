/*
 * Runs the SMB plugin against a Samba server that setUp starts before every test, with two served
 * directories, pub and priv, on the default SMB port. Descriptors differ only in credentials: null
 * user and password for a guest, a named user otherwise. The storage lists the server's shares at
 * its root, and share picks one by name before any file work. The last test drives SubnetScanner
 * through its observer and waits on a latch for the scan to end.
 */
package com.velvatra.superexplorer2.plugins.network.smb;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.plugins.network.LoopbackServers;
import com.velvatra.superexplorer2.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** SMB storages and the computer scan against Samba on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SMBFileSystemTest {
	private LoopbackServers servers;
	/**
	 * Local directories behind the two shares; the tests compare the storage's results with their
	 * contents.
	 */
	private File pub, priv;

	@Before
	public void setUp() throws Exception {
		servers = new LoopbackServers();
		pub = servers.served("pub");
		priv = servers.served("priv");
		// The server starts here rather than in each test, so even the scan test has a host to
		// find.
		servers.startSmbd(pub, priv);
	}

	@After
	public void tearDown() throws Exception {
		servers.close();
	}

	/** As SMBWizard fills it: host page (server, port), guest or login page. */
	private static FileSystemDescriptor descriptor(String user, String password) {
		return new FileSystemDescriptor().setPluginIdentifier(LoopbackServers.identifier(SMBPlugin.class, 2, 0))
				.setServer("127.0.0.1").setPort(SMBFileSystem.DEFAULT_PORT).setUsername(user).setPassword(password)
				.setPasswordMode(password == null ? 0 : 2);
	}

	@Test
	public void guestListsSharesAndWorksOnFiles() throws Exception {
		FileSystem fs = LoopbackServers.fileSystem(descriptor(null, null));
		SEFile root = LoopbackServers.open(fs);
		List<String> shares = LoopbackServers.names(fs.list(root));
		// containsAll rather than equality, so shares beyond these two at the root don't fail the
		// test; the list's text is the failure message.
		assertTrue(shares.toString(), shares.containsAll(Arrays.asList("priv", "pub")));
		servers.checkFileWork(fs, share(fs, root, "pub"), pub);
		fs.close();
	}

	private static SEFile share(FileSystem fs, SEFile root, String name) throws Exception {
		for (SEFile f : fs.list(root))
			if (f.getName().equals(name))
				return f;
		// It throws instead of returning null, so a missing share fails the test with its name.
		throw new AssertionError("no share " + name);
	}

	@Test
	public void userOpensPrivateShareAndWrongPasswordIsReported() throws Exception {
		FileSystem wrong = LoopbackServers.fileSystem(descriptor(LoopbackServers.USER, "wrong"));
		try {
			// Either open rejects the login, wrapped in an ExecutionException, or the root opens
			// and the private share's listing throws directly; the catch unwraps the first case so
			// both compare the same message.
			SEFile root = LoopbackServers.open(wrong);
			wrong.list(share(wrong, root, "priv"));
			fail("listed with a wrong password");
		} catch (Exception e) {
			Throwable se = e instanceof ExecutionException ? e.getCause() : e;
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_error), se.getMessage());
		}

		FileSystem fs = LoopbackServers.fileSystem(descriptor(LoopbackServers.USER, LoopbackServers.PASSWORD));
		SEFile root = LoopbackServers.open(fs);
		// The same user with the right password lists the private share's served files.
		assertEquals(Arrays.asList("a.txt", "big.bin", "sub"), LoopbackServers.names(fs.list(share(fs, root, "priv"))));
		fs.close();
	}

	/** The scan over the range of the setting finds the loopback Samba host and then finishes. */
	@Test
	public void scanFindsLoopbackServer() throws Exception {
		// A single-address range limits the scan to loopback, so exactly one computer is expected.
		Preferences.put(SubnetScanner.RANGE_KEY, "127.0.0.1");
		final List<SubnetScanner.Computer> found = new ArrayList<>();
		final CountDownLatch finished = new CountDownLatch(1);
		SubnetScanner scanner = new SubnetScanner();
		scanner.setObserver(new SubnetScanner.ScanObserver() {
			@Override
			public void computerFound(SubnetScanner.Computer computer) {
				found.add(computer);
			}

			@Override
			public void searchFinished() {
				finished.countDown();
			}
		});
		scanner.start();
		// Waits up to 30 seconds for searchFinished; false means the scan never reported its end.
		assertTrue(finished.await(30, TimeUnit.SECONDS));
		// The count is checked only after the latch opens, so it is taken once the scan has
		// finished.
		assertEquals(1, found.size());
		assertEquals("127.0.0.1", found.get(0).addr);
	}
}
