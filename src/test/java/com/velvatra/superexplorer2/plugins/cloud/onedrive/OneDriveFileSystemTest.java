/*
 * Tests the OneDrive plugin's FileSystem against FakeLive, an in-memory HTTP server built on
 * FakeCloud that answers the OAuth token endpoint and the v5.0 API paths. server() starts that
 * server once and points the plugin at it through system properties, so every test in the class
 * shares one server and one file tree. Each test adds nodes to the tree and builds a FileSystem
 * whose descriptor password carries the refresh token. It signs in on FakeCloud.onWorker, then
 * checks both what the plugin returns and what the server's tree holds afterwards.
 */
package com.velvatra.superexplorer2.plugins.cloud.onedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.interfaces.CloudStoragePlugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.plugins.cloud.FakeCloud;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OneDriveFileSystemTest {

	/** The Live Connect v5 API and its token endpoint, keeping files in memory. */
	public static class FakeLive extends FakeCloud {
		public static final String REFRESH = "live-refresh";
		/** The code the sign-in page hands out with its redirect. */
		public static final String CODE = "live-code";

		/**
		 * The initial access token goes to FakeCloud; serve later expects it as a Bearer header,
		 * so changing token makes every later API call fail.
		 */
		FakeLive() {
			super("live-access");
		}

		/**
		 * Builds the item JSON that listings and single-item GETs return. parent_id is JSON null
		 * only for the root, and updated_time is UTC with a numeric offset, so 1500000000000 ms
		 * becomes "2017-07-14T02:40:00+0000". source points back at this server's /content/ path,
		 * so downloads come here too.
		 */
		JSONObject object(Node n) throws Exception {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return new JSONObject().put("id", n.id).put("name", n.name)
					.put("parent_id", n.parent == null ? JSONObject.NULL : n.parent.id)
					.put("size", n.data.length).put("type", n.dir ? "folder" : "file")
					.put("updated_time", format.format(new Date(n.modified)))
					.put("source", baseUrl + "/content/" + n.id);
		}

		/**
		 * The literal "me/skydrive" names the root folder; any other string is looked up as an
		 * item id, giving null when unknown.
		 */
		Node node(String idOrPath) {
			return idOrPath.equals("me/skydrive") ? root : byId.get(idOrPath);
		}

		/**
		 * Errors go out with HTTP status 200 and an error object in the body, so the client must
		 * detect failure from the JSON. code and message are spliced in unescaped and must not
		 * contain quotes.
		 */
		void error(Call c, String code, String message) throws Exception {
			c.json(200, "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}");
		}

		@Override
		protected void serve(Call c) throws Exception {
			// The token endpoint is handled before the Bearer check because it is called without
			// an access token. A code grant needs the exact code and this server's desktop
			// redirect URI; any form carrying REFRESH succeeds as well. Both answer with the
			// current access token and REFRESH again, and everything else gets 400 with the
			// description the refused-token test expects.
			if (c.path.equals("/oauth20_token.srf")) {
				Map<String, String> form = c.form();
				boolean codeGrant = "authorization_code".equals(form.get("grant_type")) && CODE.equals(form.get("code"))
						&& (baseUrl + "/oauth20_desktop.srf").equals(form.get("redirect_uri"));
				if (codeGrant || REFRESH.equals(form.get("refresh_token"))) {
					c.json(200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"refresh_token\":\"" + REFRESH + "\"}");
				} else {
					c.json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"The refresh token has expired.\"}");
				}
				return;
			}
			// Every other path needs exactly "Bearer " plus the current token; a mismatch yields
			// the expired-token error.
			if (!("Bearer " + token).equals(c.header("Authorization"))) {
				error(c, "request_token_expired", "The access token has expired.");
				return;
			}
			// Downloads sit behind the token check, so reads must send the Authorization header as
			// well.
			if (c.path.startsWith("/content/")) {
				c.bytes(byId.get(c.path.substring("/content/".length())).data);
				return;
			}
			// Remaining paths are taken to begin with /v5.0/; for example
			// "/v5.0/me/skydrive/files" leaves "me/skydrive/files".
			String p = c.path.substring("/v5.0/".length());
			if (p.equals("me")) {
				c.json(200, "{\"id\":\"u1\",\"name\":\"Live Tester\"}");
			} else if (p.equals("me/skydrive/quota")) {
				// available is derived as quota minus the bytes the tree holds, so the client can
				// recover usage as their difference.
				c.json(200, "{\"quota\":" + quota + ",\"available\":" + (quota - used()) + "}");
			} else if (p.endsWith("/files") && c.method.equals("GET")) {
				Node dir = node(p.substring(0, p.length() - "/files".length()));
				JSONArray data = new JSONArray();
				for (Node n : dir.children) data.put(object(n));
				c.json(200, new JSONObject().put("data", data).toString());
			} else if (p.contains("/files/") && c.method.equals("PUT")) {
				Node dir = node(p.substring(0, p.indexOf("/files/")));
				String name = p.substring(p.indexOf("/files/") + "/files/".length());
				Node n = dir.child(name);
				if (n != null && !"true".equals(c.query.get("overwrite"))) {
					error(c, "resource_already_exists", "The resource already exists.");
					return;
				}
				if (n == null) n = add(dir, name, false, c.body);
				else n.data = c.body;
				c.json(200, new JSONObject().put("id", n.id).put("source", baseUrl + "/content/" + n.id).toString());
			} else {
				// Everything else addresses one item, with an optional /shared_read_link suffix
				// stripped before the lookup.
				Node n = node(p.endsWith("/shared_read_link") ? p.substring(0, p.length() - "/shared_read_link".length()) : p);
				if (n == null) {
					error(c, "resource_not_found", "The resource could not be found.");
				} else if (c.method.equals("GET") && p.endsWith("/shared_read_link")) {
					c.json(200, "{\"link\":\"" + baseUrl + "/redir/" + n.id + "\"}");
				} else if (c.method.equals("GET")) {
					c.json(200, object(n).toString());
				} else if (c.method.equals("POST")) {
					String name = new JSONObject(c.bodyText()).getString("name");
					if (n.child(name) != null) error(c, "resource_already_exists", "The resource already exists.");
					else c.json(200, object(add(n, name, true, null)).toString());
				} else if (c.method.equals("PUT")) {
					move(n, n.parent, new JSONObject(c.bodyText()).getString("name"));
					c.json(200, object(n).toString());
				} else if (c.method.equals("MOVE")) {
					move(n, node(new JSONObject(c.bodyText()).getString("destination")), n.name);
					c.json(200, object(n).toString());
				} else if (c.method.equals("DELETE")) {
					remove(n);
					c.json(200, "");
				}
			}
		}
	}

	/**
	 * Holds the one server shared across tests, so nodes added by one test stay visible to the
	 * next.
	 */
	private static FakeLive sServer;

	/**
	 * Starts the server lazily and sets both properties only on that first start: login at the
	 * server root, API calls under /v5.0.
	 */
	public static FakeLive server() throws Exception {
		if (sServer == null) {
			sServer = new FakeLive();
			String url = sServer.start();
			// the Live SDK stand-in reads these once
			System.setProperty("live.login.uri", url);
			System.setProperty("live.api.uri", url + "/v5.0");
		}
		return sServer;
	}

	/**
	 * Obtains the plugin's CloudStoragePlugin interface for identifier (4, 0); the refresh token
	 * travels as the descriptor's password.
	 */
	private static FileSystem create(String refreshToken) {
		OneDrivePlugin plugin = new OneDrivePlugin();
		CloudStoragePlugin iface = (CloudStoragePlugin) plugin.getInterface(new Identifier(plugin, 4, 0));
		return iface.createFileSystem(new FileSystemDescriptor().setDisplayName("OneDrive").setPassword(refreshToken));
	}

	/**
	 * Marks folders with a trailing "/" and sorts the names, so assertions do not depend on
	 * listing order.
	 */
	private static List<String> names(List<SEFile> files) {
		List<String> names = new ArrayList<>();
		for (SEFile f : files) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
		Collections.sort(names);
		return names;
	}

	@Test
	public void browseDownloadUploadMkdirRenameMoveDeleteQuota() throws Exception {
		FakeLive server = server();
		FakeCloud.Node docs = server.add(server.root, "docs", true, null);
		FakeCloud.Node a = server.add(docs, "a.txt", "hello onedrive");
		server.add(server.root, "top.bin", "x");

		FileSystem fs = create(FakeLive.REFRESH);
		// sign-in waits for the SDK's answer, so it runs off the main thread as in the panel
		SEFile root = FakeCloud.onWorker(() -> fs.openFileSystem(null));
		List<SEFile> top = fs.list(root);
		assertEquals(List.of("docs/", "top.bin"), names(top));
		// Listing order is not fixed, so the folder is picked by isDirectory rather than by
		// position.
		SEFile dir = top.get(0).isDirectory() ? top.get(0) : top.get(1);
		assertEquals("/docs", dir.getPath());

		List<SEFile> inDocs = fs.list(dir);
		SEFile fileA = inDocs.get(0);
		assertEquals(a.id, fileA.getIdentity());
		assertEquals("/docs/a.txt", fileA.getPath());
		// 14 is the byte length of "hello onedrive".
		assertEquals(14, fileA.getSize());
		// Passes only if the plugin's parsing of updated_time recovers the node's modified time.
		assertEquals(1500000000000L, fileA.getTimestamp());
		assertEquals("hello onedrive", new String(FakeCloud.bytes(fs.read(fileA)), StandardCharsets.UTF_8));
		// Reading from offset 6 skips "hello " and leaves "onedrive".
		assertEquals("onedrive", new String(FakeCloud.bytes(fs.read(fileA, 6)), StandardCharsets.UTF_8));
		// The public URL must be the /redir/ link that shared_read_link returns, not the source
		// URL.
		assertEquals(server.baseUrl + "/redir/" + a.id, fs.getPublicUrl(fileA));

		byte[] data = "uploaded bytes".getBytes(StandardCharsets.UTF_8);
		SEFile b = fs.getFileInstance("/docs/b.txt", fileA);
		assertFalse(b.exists());
		// Writing to a missing file creates it, and the instance then takes the server's new id as
		// its identity.
		assertTrue(fs.write(SEInputStreamWrapper.wrap(new ByteArrayInputStream(data), data.length), b));
		assertArrayEquals(data, server.find("/docs/b.txt").data);
		assertEquals(server.find("/docs/b.txt").id, b.getIdentity());
		// the same name again without overwrite: the service refuses and the write reports false
		SEFile again = fs.getFileInstance("/docs/b2.txt", fileA).setName("b.txt").setParentId(docs.id);
		assertFalse(fs.write(SEInputStreamWrapper.wrap(new ByteArrayInputStream(data), data.length), again));

		SEFile sub = fs.getFileInstance("/docs/sub", dir);
		assertTrue(fs.mkdir(sub));
		assertTrue(server.find("/docs/sub").dir);

		assertTrue(fs.rename(fileA, "c.txt"));
		assertNull(server.find("/docs/a.txt"));
		assertEquals("hello onedrive", FakeCloud.text(server.find("/docs/c.txt")));

		SEFile moved = fs.getFileInstance("/docs/sub/b.txt", b);
		assertTrue(fs.move(b, moved));
		assertArrayEquals(data, server.find("/docs/sub/b.txt").data);

		// moved is the instance whose path was updated by the move, so the delete hits
		// /docs/sub/b.txt.
		fs.delete(moved);
		assertNull(server.find("/docs/sub/b.txt"));
		assertEquals(List.of("c.txt", "sub/"), names(fs.list(dir)));

		Quota quota = fs.getQuota("/");
		assertEquals(server.quota, quota.getTotalSpace());
		assertEquals(server.used(), quota.getUsedSpace());
	}

	@Test
	public void refusedRefreshTokenAndExpiredAccessTokenAreReported() throws Exception {
		FakeLive server = server();
		// "stale-refresh" is neither REFRESH nor a code grant, so the token endpoint answers 400,
		// and the plugin surfaces error_description as the message.
		FileSystem refused = create("stale-refresh");
		try {
			FakeCloud.onWorker(() -> refused.openFileSystem(null));
			fail();
		} catch (SEException e) {
			assertEquals("The refresh token has expired.", e.getMessage());
		}

		FileSystem fs = create(FakeLive.REFRESH);
		SEFile root = FakeCloud.onWorker(() -> fs.openFileSystem(null));
		String token = server.token;
		// Rotating the server's token makes the next Bearer check fail; finally restores it so
		// later tests on the shared server still authenticate.
		server.token = "rotated";
		try {
			fs.list(root);
			fail();
		} catch (SEException e) {
			assertEquals("The access token has expired.", e.getMessage());
		} finally {
			server.token = token;
		}
	}
}
