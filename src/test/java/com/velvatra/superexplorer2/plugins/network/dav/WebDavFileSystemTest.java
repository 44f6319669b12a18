/*
 * Runs the WebDAV plugin's storages against a WebDAV server that LoopbackServers starts on
 * loopback for each test, with descriptors built the way the wizard pages would build them. login
 * takes an interface's template from the plugin registry and adds credentials. descriptor adds
 * host, port and protocol on top of that, while the test that takes its server from a system
 * property uses login alone. Each test starts a server on a served directory, opens the storage
 * and checks file work, a missing file, a refused host or a bad password; tearDown closes the
 * servers after every test.
 */
package com.velvatra.superexplorer2.plugins.network.dav;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.WizardInterface;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.common.security.HostNameVerifier;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.plugins.network.LoopbackServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** WebDAV, ownCloud and Yandex storages against nginx's WebDAV on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebDavFileSystemTest {
	private LoopbackServers servers;

	@Before
	public void setUp() throws Exception {
		servers = new LoopbackServers();
	}

	@After
	public void tearDown() throws Exception {
		servers.close();
	}

	/** The interface's template and its login page as the wizard fills them. */
	private static FileSystemDescriptor login(int index, String password) {
		// The index picks an interface of the plugin: 0 backs the plain and HTTPS tests, 1 the
		// test whose server comes from a system property, and 2 the test expecting
		// /remote.php/webdav/.
		Identifier id = LoopbackServers.identifier(WebDavPlugin.class, 2, index);
		// The cast requires the interface registered under this identifier to be a
		// NetworkStoragePlugin, or the helper throws ClassCastException.
		WizardInterface wizard = ((NetworkStoragePlugin) PluginRegistry.getInstance().getPluginInterface(id)).getWizardInterface();
		return wizard.getTemplate().setPluginIdentifier(id).setUsername(LoopbackServers.USER).setPassword(password).setPasswordMode(2);
	}

	/** {@link #login}, then the host page (server, port) and protocol page as the wizard fills them. */
	private static FileSystemDescriptor descriptor(int index, int port, WebDavFileSystem.WEBDAV_MODE mode, String password) {
		// The mode is stored by its ordinal, so reordering WEBDAV_MODE changes what these tests
		// send.
		return login(index, password).setServer("127.0.0.1").setPort(port).setConnectionType(mode.ordinal());
	}

	@Test
	public void webDavBrowseReadWriteRenameDeleteAndNotFound() throws Exception {
		File root = servers.served("dav");
		// false starts the server on plain HTTP; the HTTPS tests pass true.
		int port = servers.startWebDav(root, false);
		FileSystem fs = LoopbackServers.fileSystem(descriptor(0, port, WebDavFileSystem.WEBDAV_MODE.HTTP, LoopbackServers.PASSWORD));
		SEFile start = LoopbackServers.open(fs);
		servers.checkFileWork(fs, start, root);

		// a file another client removed since the listing
		LoopbackServers.write(new File(root, "gone.txt"), "x");
		// The file is written on disk, then found in a fresh listing so gone is the SEFile the
		// storage itself produced, and only then removed behind the storage's back.
		SEFile gone = null;
		for (SEFile f : fs.list(start))
			if (f.getName().equals("gone.txt"))
				gone = f;
		new File(root, "gone.txt").delete();
		try {
			// Reading the first byte forces the request; the error's message must equal the app's
			// resource_not_found text.
			fs.read(gone).read();
			fail("read a missing file");
		} catch (Exception e) {
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.resource_not_found), e.getMessage());
		}
		fs.close();
	}

	@Test
	public void ownCloudListsRemotePhpWebdav() throws Exception {
		File root = servers.served("dav");
		int port = servers.startWebDav(root, false);
		FileSystem fs = LoopbackServers.fileSystem(descriptor(2, port, WebDavFileSystem.WEBDAV_MODE.HTTP, LoopbackServers.PASSWORD));
		SEFile start = LoopbackServers.open(fs);
		assertEquals("http://127.0.0.1:" + port + "/remote.php/webdav/", start.getIdentity());
		assertEquals(Arrays.asList("a.txt", "big.bin", "sub"), LoopbackServers.names(fs.list(start)));
	}

	/**
	 * Yandex as its wizard makes it (template and login only), its server named by the
	 * yandex.webdav.server setting; the self-signed certificate is accepted in CertDialog.
	 */
	@Test
	public void yandexOverHttpsListsUploadsAndDownloads() throws Exception {
		File root = servers.served("dav");
		int port = servers.startWebDav(root, true);
		// The property is set before fileSystem is built, because the descriptor from login
		// carries no server or port of its own; finally clears it so later tests in the process
		// don't see it.
		System.setProperty("yandex.webdav.server", "https://127.0.0.1:" + port);
		try {
			final FileSystem fs = LoopbackServers.fileSystem(login(1, LoopbackServers.PASSWORD));
			final SEFile start = LoopbackServers.open(fs);
			// The lambda returns null only because answering expects a value back from the work it
			// runs.
			LoopbackServers.answering(() -> {
				servers.checkFileWork(fs, start, root);
				return null;
			});
		} finally {
			System.clearProperty("yandex.webdav.server");
		}
	}

	/** HTTPS to a certificate that names another host: closing that question by a tap outside its dialog refuses the host. */
	@Test
	public void hostNameQuestionClosedOutsideRefusesTheHost() throws Exception {
		int port = servers.startWebDav(servers.served("dav"), true);
		FileSystem fs = LoopbackServers.fileSystem(descriptor(0, port, WebDavFileSystem.WEBDAV_MODE.HTTPS, LoopbackServers.PASSWORD));
		// the host another test of this process accepted is forgotten, so the question is asked
		java.lang.reflect.Field accepted = HostNameVerifier.class.getDeclaredField("acceptedHosts");
		accepted.setAccessible(true);
		((java.util.Set<?>) accepted.get(HostNameVerifier.getInstance())).clear();
		try {
			// The refusal may surface from open or from the listing; either way it arrives as an
			// ExecutionException, and the empty catch counts it as a pass.
			SEFile start = LoopbackServers.open(fs, HostNameVerifier.HostNameVerifyDialog.class);
			LoopbackServers.answering(() -> fs.list(start), HostNameVerifier.HostNameVerifyDialog.class);
			fail("listed a host that was not accepted");
		} catch (ExecutionException refused) {
		}
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		// Open succeeds despite the wrong password; auth_error only arrives at the first list and
		// is thrown directly, not wrapped in an ExecutionException.
		int port = servers.startWebDav(servers.served("dav"), false);
		FileSystem fs = LoopbackServers.fileSystem(descriptor(0, port, WebDavFileSystem.WEBDAV_MODE.HTTP, "wrong"));
		SEFile start = LoopbackServers.open(fs);
		try {
			fs.list(start);
			fail("listed with a wrong password");
		} catch (Exception e) {
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_error), e.getMessage());
		}
	}
}
