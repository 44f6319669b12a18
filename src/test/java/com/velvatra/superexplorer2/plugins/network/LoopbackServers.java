package com.velvatra.superexplorer2.plugins.network;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velvatra.superexplorer2.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.velvatra.superexplorer2.common.interfaces.SynchronousBrace;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.LocalPlugin;
import com.velvatra.superexplorer2.common.plugin.PluginRegistry;
import com.velvatra.superexplorer2.common.plugin.interfaces.NetworkStoragePlugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.OpenCallback;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStream;
import com.velvatra.superexplorer2.filesystem.local.LocalFileInputStream;
import com.velvatra.superexplorer2.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Test servers from Debian's packages (python3-pyftpdlib, python3-openssl, openssh-server, samba,
 * nginx-core with libnginx-mod-http-dav-ext), each started on loopback with its configuration in a
 * temp dir, and stopped by {@link #close()}.
 */
public class LoopbackServers implements AutoCloseable {
	public static final String USER = "setest";
	public static final String PASSWORD = "se-Test-pw1";

	public final File dir;
	private final List<Process> mProcesses = new ArrayList<>();

	public LoopbackServers() throws IOException {
		dir = Files.createTempDirectory("se-net").toFile();
		dir.setWritable(true, false);
		dir.setExecutable(true, false);
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** A folder of the temp dir that every user may write (servers may run as the test user). */
	public File folder(String name) {
		File f = new File(dir, name);
		f.mkdirs();
		f.setWritable(true, false);
		f.setExecutable(true, false);
		return f;
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		file.setWritable(true, false);
	}

	/** pyftpdlib serving root for USER/PASSWORD; with tls, explicit FTPS (AUTH TLS) on a self-signed certificate. */
	public int startFtp(File root, boolean tls) throws Exception {
		int port = freePort();
		File script = new File(dir, "ftpd.py");
		write(script, "import sys\n"
				+ "from pyftpdlib.authorizers import DummyAuthorizer\n"
				+ "from pyftpdlib.handlers import FTPHandler, TLS_FTPHandler\n"
				+ "from pyftpdlib.servers import FTPServer\n"
				+ "a = DummyAuthorizer()\n"
				+ "a.add_user(sys.argv[2], sys.argv[3], sys.argv[1], perm='elradfmwMT')\n"
				+ "h = TLS_FTPHandler if len(sys.argv) > 5 else FTPHandler\n"
				+ "if len(sys.argv) > 5:\n"
				+ "    h.certfile = sys.argv[5]\n"
				// TLS 1.2: a TLS 1.3 server sends session tickets the uploading client never reads,
				// and its close then resets the data connection before the server read the last bytes
				+ "    from OpenSSL import SSL\n"
				+ "    h.ssl_options |= SSL.OP_NO_TLSv1_3\n"
				+ "h.authorizer = a\n"
				+ "h.auth_failed_timeout = 0\n"
				+ "FTPServer(('127.0.0.1', int(sys.argv[4])), h).serve_forever()\n");
		List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/python3", script.getPath(), root.getPath(), USER,
				PASSWORD, String.valueOf(port)));
		if (tls) {
			File pem = new File(dir, "ftpd.pem");
			run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost",
					"-keyout", pem.getPath(), "-out", pem.getPath());
			cmd.add(pem.getPath());
		}
		start(cmd, "ftpd");
		waitForPort(port);
		return port;
	}

	/**
	 * sshd on a free port with the legacy algorithms ganymed needs; USER logs in with PASSWORD or
	 * with the key whose public half is given, and SFTP starts in root.
	 */
	public int startSshd(File root, String authorizedKey) throws Exception {
		ensureUser();
		int port = freePort();
		File hostKey = new File(dir, "ssh_host_rsa_key");
		run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-m", "PEM", "-f", hostKey.getPath());
		File keys = new File(dir, "authorized_keys");
		write(keys, authorizedKey == null ? "" : authorizedKey + "\n");
		keys.setReadable(true, false);
		File config = new File(dir, "sshd_config");
		write(config, "Port " + port + "\n"
				+ "ListenAddress 127.0.0.1\n"
				+ "HostKey " + hostKey + "\n"
				+ "PidFile " + new File(dir, "sshd.pid") + "\n"
				+ "AuthorizedKeysFile " + keys + "\n"
				+ "StrictModes no\n"
				+ "UsePAM no\n"
				+ "PasswordAuthentication yes\n"
				+ "KbdInteractiveAuthentication no\n"
				+ "PubkeyAuthentication yes\n"
				+ "AllowUsers " + USER + "\n"
				+ "HostKeyAlgorithms +ssh-rsa\n"
				+ "PubkeyAcceptedAlgorithms +ssh-rsa\n"
				+ "KexAlgorithms +diffie-hellman-group14-sha1,diffie-hellman-group1-sha1,diffie-hellman-group-exchange-sha1\n"
				+ "Ciphers +aes128-cbc,aes128-ctr,3des-cbc\n"
				+ "MACs +hmac-sha1\n"
				+ "Subsystem sftp internal-sftp -d " + root + "\n");
		new File("/run/sshd").mkdirs();
		start(Arrays.asList("/usr/sbin/sshd", "-D", "-e", "-f", config.getPath()), "sshd");
		waitForPort(port);
		return port;
	}

	/**
	 * smbd on 127.0.0.1:445 (the port the subnet scan probes) with SMB1 and NTLMv1 for jcifs: a
	 * guest share "pub" of pub and a share "priv" of priv that only USER/PASSWORD may open.
	 */
	public int startSmbd(File pub, File priv) throws Exception {
		ensureUser();
		File conf = new File(dir, "smb.conf");
		String d = dir.getPath();
		write(conf, "[global]\n"
				+ "workgroup = WORKGROUP\n"
				+ "netbios name = SETESTHOST\n"
				+ "server min protocol = NT1\n"
				+ "ntlm auth = yes\n"
				+ "interfaces = lo\n"
				+ "bind interfaces only = yes\n"
				+ "smb ports = 445\n"
				+ "disable netbios = yes\n"
				+ "map to guest = Bad User\n"
				+ "passdb backend = tdbsam:" + d + "/passdb.tdb\n"
				+ "private dir = " + d + "/smb-private\n"
				+ "lock directory = " + d + "/smb-lock\n"
				+ "state directory = " + d + "/smb-state\n"
				+ "cache directory = " + d + "/smb-cache\n"
				+ "pid directory = " + d + "/smb-lock\n"
				+ "ncalrpc dir = " + d + "/smb-ncalrpc\n"
				+ "log file = " + d + "/smb.log\n"
				+ "[pub]\n"
				+ "path = " + pub + "\n"
				+ "read only = no\n"
				+ "guest ok = yes\n"
				+ "force user = root\n"
				+ "[priv]\n"
				+ "path = " + priv + "\n"
				+ "read only = no\n"
				+ "valid users = " + USER + "\n"
				+ "force user = root\n");
		for (String sub : new String[] { "smb-private", "smb-lock", "smb-state", "smb-cache", "smb-ncalrpc" })
			new File(dir, sub).mkdirs();
		run(Arrays.asList("smbpasswd", "-c", conf.getPath(), "-s", "-a", USER), PASSWORD + "\n" + PASSWORD + "\n");
		waitForFreePort(445);
		// smbd keeps its own process group: it signals its group when it ends
		start(Arrays.asList("/usr/sbin/smbd", "--foreground", "--debug-stdout", "-s",
				conf.getPath()), "smbd");
		waitForPort(445);
		return 445;
	}

	/**
	 * nginx WebDAV (dav_methods, dav_ext_methods) of root with basic auth for USER/PASSWORD, also
	 * under ownCloud's /remote.php/webdav/; with tls over HTTPS with a self-signed certificate.
	 */
	public int startWebDav(File root, boolean tls) throws Exception {
		int port = freePort();
		String d = dir.getPath();
		File pem = new File(dir, "nginx.pem");
		if (tls)
			run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost",
					"-keyout", pem.getPath(), "-out", pem.getPath());
		String dav = "      dav_methods PUT DELETE MKCOL COPY MOVE;\n"
				+ "      dav_ext_methods PROPFIND OPTIONS;\n"
				+ "      create_full_put_path on;\n"
				+ "      dav_access user:rw group:rw all:rw;\n"
				+ "      auth_basic dav;\n"
				+ "      auth_basic_user_file " + new File(dir, "htpasswd") + ";\n";
		new File(dir, "nginx-tmp").mkdirs();
		new File(dir, "nginx-logs").mkdirs();
		File htpasswd = new File(dir, "htpasswd");
		write(htpasswd, USER + ":" + run("openssl", "passwd", "-apr1", PASSWORD).trim() + "\n");
		File conf = new File(dir, "nginx.conf");
		write(conf, "load_module /usr/lib/nginx/modules/ngx_http_dav_ext_module.so;\n"
				+ "daemon off;\n"
				+ "master_process off;\n"
				+ "user root;\n"
				+ "pid " + d + "/nginx.pid;\n"
				+ "error_log " + d + "/nginx-logs/error.log;\n"
				+ "events { worker_connections 64; }\n"
				+ "http {\n"
				+ "  access_log " + d + "/nginx-logs/access.log;\n"
				+ "  client_body_temp_path " + d + "/nginx-tmp;\n"
				+ "  proxy_temp_path " + d + "/nginx-tmp;\n"
				+ "  fastcgi_temp_path " + d + "/nginx-tmp;\n"
				+ "  uwsgi_temp_path " + d + "/nginx-tmp;\n"
				+ "  scgi_temp_path " + d + "/nginx-tmp;\n"
				+ "  server {\n"
				+ "    listen 127.0.0.1:" + port + (tls ? " ssl" : "") + ";\n"
				+ (tls ? "    ssl_certificate " + pem + ";\n    ssl_certificate_key " + pem + ";\n" : "")
				+ "    location / {\n"
				+ "      root " + root + ";\n"
				+ dav
				+ "    }\n"
				+ "    location /remote.php/webdav/ {\n"
				+ "      alias " + root + "/;\n"
				+ dav
				+ "    }\n"
				+ "  }\n"
				+ "}\n");
		start(Arrays.asList("/usr/sbin/nginx", "-p", d, "-c", conf.getPath()), "nginx");
		waitForPort(port);
		return port;
	}

	/** An OpenSSH RSA key pair in PEM form, as ganymed reads it: {private key text, public key line}. */
	public String[] keyPair() throws Exception {
		File key = new File(dir, "id_rsa");
		run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-m", "PEM", "-f", key.getPath());
		return new String[] { new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(new File(key + ".pub").toPath()), StandardCharsets.UTF_8).trim() };
	}

	/** The system user the SSH and SMB servers log in, created once (the tests run as root). */
	private static synchronized void ensureUser() throws Exception {
		if (exitCode(Arrays.asList("id", USER), null) != 0)
			run(Arrays.asList("useradd", "-M", "-d", "/nonexistent", "-s", "/bin/sh", USER), null);
		run(Arrays.asList("chpasswd"), USER + ":" + PASSWORD + "\n");
	}

	private void start(List<String> cmd, String name) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(dir, name + ".out"));
		mProcesses.add(pb.start());
	}

	public String log(String name) {
		try {
			return new String(Files.readAllBytes(new File(dir, name + ".out").toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	static String run(String... cmd) throws Exception {
		return run(Arrays.asList(cmd), null);
	}

	static String run(List<String> cmd, String input) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		if (input != null)
			p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException(cmd + " failed: " + out);
		return out;
	}

	private static int exitCode(List<String> cmd, String input) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().close();
		p.getInputStream().readAllBytes();
		return p.waitFor();
	}

	private static boolean isOpen(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void waitForPort(int port) throws Exception {
		for (int i = 0; i < 150; i++) {
			if (isOpen(port))
				return;
			for (Process p : mProcesses)
				if (!p.isAlive())
					throw new IOException("server ended: " + p.info().commandLine().orElse("") + "\n" + logs());
			Thread.sleep(100);
		}
		throw new IOException("port " + port + " not open\n" + logs());
	}

	/** Another test's smbd may still hold 445 for a moment. */
	private static void waitForFreePort(int port) throws Exception {
		for (int i = 0; i < 100 && isOpen(port); i++)
			Thread.sleep(100);
	}

	private String logs() {
		StringBuilder sb = new StringBuilder();
		for (File f : dir.listFiles())
			if (f.getName().endsWith(".out"))
				sb.append(f.getName()).append(": ").append(log(f.getName().replace(".out", ""))).append('\n');
		return sb.toString();
	}

	@Override
	public void close() throws Exception {
		for (Process p : mProcesses) {
			p.destroy();
			if (!p.waitFor(5, TimeUnit.SECONDS))
				p.destroyForcibly().waitFor();
		}
		run("rm", "-rf", dir.getPath());
	}

	/**
	 * Runs work on a thread, as the program does off the main thread, and meanwhile answers the
	 * confirmation activities it opens (host key, certificate) with their first button.
	 */
	public static <T> T answering(Callable<T> work) throws Exception {
		return answering(work, null);
	}

	/** As {@link #answering(Callable)}, but the activity of the given class is closed by a tap outside it, unanswered. */
	public static <T> T answering(Callable<T> work, Class<? extends Activity> closedOutside) throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			Future<T> f = ex.submit(work);
			long end = System.currentTimeMillis() + 60000;
			while (!f.isDone() && System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
					ActivityController<? extends Activity> shown = Robolectric.buildActivity(type, next).setup();
					Activity a = shown.get();
					View yes = a.findViewById(R.id.button1);
					if (type == closedOutside) {
						// what a tap outside a dialog activity does: it finishes
						a.finish();
						shown.destroy();
					} else if (yes != null)
						yes.performClick();
				}
				Thread.sleep(20);
			}
			return f.get(1, TimeUnit.SECONDS);
		} finally {
			ex.shutdownNow();
		}
	}

	/** The file system the storage's plugin makes of the descriptor, as a panel gets it. */
	public static FileSystem fileSystem(FileSystemDescriptor descriptor) {
		return ((NetworkStoragePlugin) PluginRegistry.getInstance().getPluginInterface(descriptor.getPluginIdentifier()))
				.createFileSystem(descriptor);
	}

	public static Identifier identifier(Class<? extends LocalPlugin> plugin, int type, int index) {
		return new Identifier(PluginRegistry.getInstance().getLocalPlugin(plugin), type, index);
	}

	public static SEFile open(final FileSystem fs) throws Exception {
		return open(fs, null);
	}

	public static SEFile open(final FileSystem fs, Class<? extends Activity> closedOutside) throws Exception {
		return answering(new Callable<SEFile>() {
			@Override
			public SEFile call() throws Exception {
				return fs.openFileSystem(new OpenCallback() {
					@Override
					protected void promptPassword(String message, boolean x, SynchronousBrace<Password> brace) {
						brace.sendFail(); // the stored password is used, nothing is asked
					}
				});
			}
		}, closedOutside);
	}

	public static String text(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private static String take(InputStream in, int count) throws IOException {
		byte[] bytes = new byte[count];
		int done = 0;
		while (done < count) {
			int n = in.read(bytes, done, count - done);
			if (n < 0)
				break;
			done += n;
		}
		return new String(bytes, 0, done, StandardCharsets.UTF_8);
	}

	public static List<String> names(List<SEFile> files) {
		List<String> names = new ArrayList<>();
		for (SEFile f : files)
			names.add(f.getName());
		java.util.Collections.sort(names);
		return names;
	}

	/**
	 * The file work a user does in a panel on a storage whose folder dir is served from
	 * serverDir, which holds a.txt ("hello network"), big.bin and a folder sub: browse, read, read
	 * from a position, seek, download a larger file, upload, rename, new folder, delete. Each step is checked on the server's disk.
	 */
	public void checkFileWork(FileSystem fs, SEFile dir, File serverDir) throws Exception {
		assertEquals(Arrays.asList("a.txt", "big.bin", "sub"), names(fs.list(dir)));
		SEFile a = null;
		for (SEFile f : fs.list(dir))
			if (f.getName().equals("a.txt"))
				a = f;
		assertTrue(a.isFile());
		assertEquals(13, a.getSize());
		assertEquals("hello network", text(fs.read(a)));
		assertEquals("network", text(fs.read(a, 6)));
		InputStream in = fs.read(a);
		if (in instanceof SEInputStream && ((SEInputStream) in).seekSupported()) {
			// a player or viewer seeking in the open stream, forward and back
			SEInputStream seekable = (SEInputStream) in;
			assertEquals("hello", take(seekable, 5));
			seekable.seek(6, SEInputStream.SEEK_SET);
			assertEquals("network", take(seekable, 7));
			seekable.seek(0, SEInputStream.SEEK_SET);
			assertEquals("hello", take(seekable, 5));
		}
		in.close();
		SEFile big = null;
		for (SEFile f : fs.list(dir))
			if (f.getName().equals("big.bin"))
				big = f;
		try (InputStream bigIn = fs.read(big)) {
			assertTrue("big.bin downloads whole", Arrays.equals(Files.readAllBytes(new File(serverDir, "big.bin").toPath()), bigIn.readAllBytes()));
		}

		File local = new File(folder("local"), "up.txt");
		byte[] upload = new byte[200 * 1024];
		new java.util.Random(11).nextBytes(upload);
		Files.write(local.toPath(), upload);
		SEFile source = SEFile.fromPath(local.getPath(), SEFile.Type.FILE, SEFile.LocationType.LOCAL)
				.setSize(local.length()).setTimestamp(local.lastModified());
		SEFile target = fs.getFileInstance(Utils.appendPathSegment(dir.getPath(), "up.txt"), source);
		assertTrue(fs.write(new LocalFileInputStream(source, null), target));
		File uploaded = new File(serverDir, "up.txt");
		for (int i = 0; i < 50 && uploaded.length() < upload.length; i++)
			Thread.sleep(50); // the server may still be writing its file
		assertTrue("uploaded whole: " + uploaded.length(), Arrays.equals(upload, Files.readAllBytes(uploaded.toPath())));

		assertTrue(fs.rename(fs.getFileInstance(Utils.appendPathSegment(dir.getPath(), "up.txt"), source), "moved.txt"));
		assertFalse(new File(serverDir, "up.txt").exists());
		assertTrue(new File(serverDir, "moved.txt").isFile());

		SEFile newDir = fs.getFileInstance(Utils.appendPathSegment(dir.getPath(), "made"), dir);
		assertTrue(fs.mkdir(newDir));
		assertTrue(new File(serverDir, "made").isDirectory());

		fs.delete(fs.getFileInstance(Utils.appendPathSegment(dir.getPath(), "moved.txt"), source));
		assertFalse(new File(serverDir, "moved.txt").exists());
	}

	/** Makes a.txt, big.bin (300 KB) and the folder sub that {@link #checkFileWork} expects. */
	public File served(String name) throws IOException {
		File root = folder(name);
		write(new File(root, "a.txt"), "hello network");
		byte[] bytes = new byte[300 * 1024];
		new java.util.Random(7).nextBytes(bytes);
		Files.write(new File(root, "big.bin").toPath(), bytes);
		new File(root, "sub").mkdirs();
		new File(root, "sub").setWritable(true, false);
		return root;
	}
}
