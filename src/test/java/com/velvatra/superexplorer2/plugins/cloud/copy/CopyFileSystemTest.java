/*
 * Tests the Copy file system plugin against FakeCopy, a fake of the service's REST API in which
 * each item is addressed by its path under "/copy". FakeCopy first answers the two OAuth 1.0
 * sign-in steps. It then requires an OAuth header with the current access token and a signature
 * parameter, and maps /rest/user, /rest/meta and /rest/files calls onto the shared FakeCloud tree.
 * One server is started lazily; each test builds a file system from an access token and secret and
 * compares what the client sees with the tree.
 */
package com.velvatra.superexplorer2.plugins.cloud.copy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.interfaces.CloudStoragePlugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.plugins.cloud.FakeCloud;
import com.velvatra.superexplorer2.util.ResUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CopyFileSystemTest {

	/** The Copy REST API over an in-memory tree; the tree's root is "/copy", ids are paths. */
	public static class FakeCopy extends FakeCloud {
		/** The request token and the verifier the sign-in page hands out. */
		public static final String REQUEST = "copy-request";
		public static final String VERIFIER = "copy-verifier";
		FakeCopy() {
			super("copy-token");
		}

		/**
		 * The root is "/copy" and other nodes append their tree path, so docs/a.txt becomes
		 * "/copy/docs/a.txt". The result serves as both id and path.
		 */
		String path(Node n) {
			return n == root ? "/copy" : "/copy" + n.path();
		}

		Node at(String copyPath) {
			// The inverse of path(): substring(5) drops "/copy" but keeps the slash, so "/copy/my
			// docs" looks up "/my docs". Paths outside "/copy" give null.
			return copyPath.equals("/copy") ? root : copyPath.startsWith("/copy/") ? find(copyPath.substring(5)) : null;
		}

		JSONObject entry(Node n, boolean children) throws Exception {
			// The root reports the name "Copy" and type "copy"; other items report "dir" or
			// "file".
			JSONObject o = new JSONObject().put("id", path(n)).put("path", path(n)).put("name", n == root ? "Copy" : n.name)
					.put("type", n == root ? "copy" : n.dir ? "dir" : "file").put("size", n.data.length)
					.put("date_last_synced", n.modified / 1000);
			// Only the requested item lists its children, and only one level deep.
			if (children) {
				JSONArray list = new JSONArray();
				for (Node c : n.children) list.put(entry(c, false));
				o.put("children", list);
			}
			return o;
		}

		/**
		 * Errors carry the HTTP status, plus a numeric service code and a message in the JSON
		 * body.
		 */
		void error(Call c, int status, int code, String message) throws Exception {
			c.json(status, new JSONObject().put("error", code).put("message", message).toString());
		}

		@Override
		protected void serve(Call c) throws Exception {
			String auth = c.header("Authorization");
			// The first sign-in step needs only an out-of-band callback in the header. It returns
			// the request token as a form-encoded body.
			if (c.path.equals("/oauth/request") && auth.contains("oauth_callback=\"oob\"")) {
				c.reply(200, "application/x-www-form-urlencoded", ("oauth_token=" + REQUEST
						+ "&oauth_token_secret=request-secret&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
				return;
			}
			// The second step needs both the request token and the verifier. It returns the
			// current access token with the secret the tests pass as extra.
			if (c.path.equals("/oauth/access") && auth.contains("oauth_token=\"" + REQUEST + "\"")
					&& auth.contains("oauth_verifier=\"" + VERIFIER + "\"")) {
				c.reply(200, "application/x-www-form-urlencoded", ("oauth_token=" + token
						+ "&oauth_token_secret=copy-secret").getBytes(StandardCharsets.UTF_8));
				return;
			}
			// Every other call needs an OAuth header naming the current token; for the signature
			// only the parameter's presence is required.
			if (auth == null || !auth.startsWith("OAuth ") || !auth.contains("oauth_token=\"" + token + "\"")
					|| !auth.contains("oauth_signature=")) {
				error(c, 401, 1024, "Invalid token");
				return;
			}
			String p = c.path;
			if (p.equals("/rest/user")) {
				c.json(200, new JSONObject().put("first_name", "Test").put("last_name", "Er")
						.put("storage", new JSONObject().put("used", used()).put("quota", quota).put("saved", 0)).toString());
			} else if (p.startsWith("/rest/meta/")) {
				// The rest of the path after "/rest/meta" is the item path: "/rest/meta/copy/my
				// docs" gives "/copy/my docs".
				Node n = at(p.substring("/rest/meta".length()));
				if (n == null) error(c, 404, 1021, "Cannot find object");
				else c.json(200, entry(n, true).toString());
			} else if (p.startsWith("/rest/files/")) {
				String target = p.substring("/rest/files".length());
				Node n = at(target);
				// A POST with a body uploads into folder n; one without a body creates the folder
				// named by target.
				if (c.method.equals("POST") && c.body.length > 0) {
					// The name comes from the multipart filename attribute and the bytes from the
					// part named "file"; an existing name gives 409.
					Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(c.bodyText());
					name.find();
					if (n.child(name.group(1)) != null) {
						error(c, 409, 1026, "File already exists");
						return;
					}
					Node file = add(n, name.group(1), false, c.parts().get("file"));
					c.json(200, new JSONObject().put("objects", new JSONArray().put(entry(file, false))).toString());
				} else if (c.method.equals("POST")) {
					// target is split at its last "/": "/copy/my docs/sub" creates "sub" inside
					// "/copy/my docs".
					String parent = target.substring(0, target.lastIndexOf('/'));
					c.json(200, entry(add(at(parent), target.substring(target.lastIndexOf('/') + 1), true, null), false).toString());
				} else if (n == null) {
					error(c, 404, 1021, "Cannot find object");
				} else if (c.method.equals("GET")) {
					c.bytes(n.data);
				} else if (c.method.equals("PUT") && c.query.containsKey("name")) {
					move(n, n.parent, c.query.get("name"));
					c.json(200, entry(n, false).toString());
				} else if (c.method.equals("PUT") && c.query.containsKey("path")) {
					String to = c.query.get("path");
					move(n, at(to.substring(0, to.lastIndexOf('/'))), to.substring(to.lastIndexOf('/') + 1));
					c.json(200, entry(n, false).toString());
				} else if (c.method.equals("DELETE")) {
					remove(n);
					c.reply(204, null, new byte[0]);
				}
			} else {
				error(c, 404, 1000, "Unknown call");
			}
		}
	}

	/**
	 * Shared by both tests and never stopped, so the tree carries over between them.
	 */
	private static FakeCopy sServer;

	public static FakeCopy server() throws Exception {
		if (sServer == null) {
			sServer = new FakeCopy();
			System.setProperty("copy.base.url", sServer.start());
		}
		return sServer;
	}

	private static FileSystem create(String token) {
		CopyPlugin plugin = new CopyPlugin();
		CloudStoragePlugin iface = (CloudStoragePlugin) plugin.getInterface(new Identifier(plugin, 4, 0));
		// the wizard stores the access token as the password and its secret as the extra
		return iface.createFileSystem(new FileSystemDescriptor().setDisplayName("Copy").setPassword(token).setExtra("copy-secret"));
	}

	private static List<String> names(List<SEFile> files) {
		List<String> names = new ArrayList<>();
		for (SEFile f : files) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
		Collections.sort(names);
		return names;
	}

	/**
	 * The first file with exactly this name, or null.
	 */
	private static SEFile named(List<SEFile> files, String name) {
		for (SEFile f : files) if (f.getName().equals(name)) return f;
		return null;
	}

	@Test
	public void browseDownloadUploadMkdirRenameMoveDeleteQuota() throws Exception {
		FakeCopy server = server();
		// The space in "my docs" must survive the client's URL encoding; the fake sees it decoded
		// through getPath.
		FakeCloud.Node docs = server.add(server.root, "my docs", true, null);
		server.add(docs, "a.txt", "hello copy");
		server.add(server.root, "top.bin", "x");

		FileSystem fs = create(server.token);
		SEFile root = fs.openFileSystem(null);
		// as the panel lists: through the cache
		List<SEFile> top = fs.list(root, null);
		// Exactly these two root entries are expected, in sorted form.
		assertEquals(List.of("my docs/", "top.bin"), names(top));
		SEFile dir = named(top, "my docs");

		SEFile fileA = fs.list(dir, null).get(0);
		// The client's paths are the service's paths, "/copy" prefix included.
		assertEquals("/copy/my docs/a.txt", fileA.getPath());
		// "hello copy" is 10 bytes.
		assertEquals(10, fileA.getSize());
		assertEquals(1500000000000L, fileA.getTimestamp());
		assertEquals("hello copy", new String(FakeCloud.bytes(fs.read(fileA)), StandardCharsets.UTF_8));
		// Offset 6 goes out as a Range header; bytes 6 onward are "copy".
		assertEquals("copy", new String(FakeCloud.bytes(fs.read(fileA, 6)), StandardCharsets.UTF_8));

		byte[] data = "uploaded bytes".getBytes(StandardCharsets.UTF_8);
		SEFile b = fs.getFileInstance("/copy/my docs/b.txt", fileA);
		assertFalse(b.exists());
		assertTrue(fs.write(SEInputStreamWrapper.wrap(new ByteArrayInputStream(data), data.length), b));
		assertArrayEquals(data, server.find("/my docs/b.txt").data);
		// the same name again: the service answers 409 and the write reports false
		SEFile again = new SEFile().setPathAndName("/copy/my docs/b.txt");
		assertFalse(fs.write(SEInputStreamWrapper.wrap(new ByteArrayInputStream(data), data.length), again));

		SEFile sub = fs.getFileInstance("/copy/my docs/sub", dir);
		assertTrue(fs.mkdir(sub));
		assertTrue(server.find("/my docs/sub").dir);

		assertTrue(fs.rename(fileA, "c.txt"));
		assertNull(server.find("/my docs/a.txt"));
		assertEquals("hello copy", FakeCloud.text(server.find("/my docs/c.txt")));

		// The fake can only satisfy this with a PUT carrying the new full path, which it splits
		// into folder and name.
		assertTrue(fs.move(b, fs.getFileInstance("/copy/my docs/sub/b.txt", b)));
		assertArrayEquals(data, server.find("/my docs/sub/b.txt").data);

		// Listed again so the instance carries the new name.
		fs.delete(named(fs.list(dir, null), "c.txt"));
		assertNull(server.find("/my docs/c.txt"));
		assertEquals(List.of("sub/"), names(fs.list(dir, null)));

		// The quota is asked for at the root path; the totals come from the storage object in
		// /rest/user.
		Quota quota = fs.getQuota("/copy");
		assertEquals(server.quota, quota.getTotalSpace());
		assertEquals(server.used(), quota.getUsedSpace());
	}

	@Test
	public void refusedTokenIsAnAuthError() throws Exception {
		server();
		// "revoked" does not match the fake's token, so every signed call gets a 401.
		FileSystem fs = create("revoked");
		SEFile root = fs.openFileSystem(null);
		try {
			// The refusal surfaces at the first listing, as an SEException with the auth error
			// text.
			fs.list(root, null);
			fail();
		} catch (SEException e) {
			assertEquals(ResUtils.getString(R.string.auth_error), e.getMessage());
		}
	}
}
