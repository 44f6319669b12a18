/*
 * Tests the Box file system plugin against FakeBox, a fake of the service's API built on the
 * shared FakeCloud tree. FakeBox answers the token endpoint before checking the bearer token,
 * issues new access and refresh tokens on every successful grant, and routes the remaining calls
 * onto the tree by path and method. A single FakeBox is started lazily by server() and its URL is
 * published as a system property. Tests build a file system from a descriptor whose password holds
 * the refresh token, then compare the client's results with the tree.
 */
package com.velvatra.superexplorer2.plugins.cloud.box;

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
import com.velvatra.superexplorer2.plugins.cloud.box.lib.ISO8601DateParser;
import com.velvatra.superexplorer2.util.ResUtils;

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
public class BoxFileSystemTest {

	/** Box API 2.0, its upload host and its token endpoint over an in-memory tree; "0" is the root. */
	public static class FakeBox extends FakeCloud {
		/** The code the sign-in page hands out with its redirect. */
		public static final String CODE = "box-code";
		/**
		 * The current refresh token. Only this value is accepted, and each grant replaces it.
		 */
		public String refresh = "box-refresh-1";
		/**
		 * Count of successful grants; the access and refresh tokens are numbered from it.
		 */
		int refreshes;

		FakeBox() {
			super("box-access-0");
		}

		/**
		 * On the wire the root is "0" although its internal id is "id0"; node() maps back the
		 * other way, and unknown ids give null.
		 */
		String id(Node n) {
			return n == root ? "0" : n.id;
		}

		Node node(String id) {
			return id.equals("0") ? root : byId.get(id);
		}

		JSONObject item(Node n) throws Exception {
			// Times are written with a numeric offset in a fixed zone other than UTC, so the
			// client must apply the offset to get n.modified back exactly.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
			return new JSONObject().put("type", n.dir ? "folder" : "file").put("id", id(n)).put("name", n.name)
					.put("size", n.data.length).put("modified_at", format.format(new Date(n.modified)))
					.put("parent", new JSONObject().put("type", "folder").put("id", id(n.parent)));
		}

		void conflict(Call c) throws Exception {
			c.json(409, "{\"type\":\"error\",\"status\":409,\"code\":\"item_name_in_use\",\"message\":\"Item with the same name already exists\"}");
		}

		@Override
		protected void serve(Call c) throws Exception {
			String p = c.path;
			// Token calls are handled first because they carry no bearer token.
			if (p.equals("/api/oauth2/token")) {
				Map<String, String> form = c.form();
				boolean codeGrant = "authorization_code".equals(form.get("grant_type")) && CODE.equals(form.get("code"));
				// && binds tighter than ||, so this accepts the known code, or a refresh grant
				// carrying the current refresh token. From the start state, the first grant sets
				// refreshes to 1, token to "box-access-1" and refresh to "box-refresh-2", after
				// which "box-refresh-1" is refused.
				if (codeGrant || "refresh_token".equals(form.get("grant_type")) && refresh.equals(form.get("refresh_token"))) {
					// Box hands out a new refresh token with each refresh; the old one stops working
					refreshes++;
					refresh = "box-refresh-" + (refreshes + 1);
					token = "box-access-" + refreshes;
					c.json(200, "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"refresh_token\":\"" + refresh + "\",\"token_type\":\"bearer\"}");
				} else {
					c.json(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}");
				}
				return;
			}
			// Every other call needs the latest access token; anything else gets an empty 401.
			if (!("Bearer " + token).equals(c.header("Authorization"))) {
				c.reply(401, null, new byte[0]);
				return;
			}
			if (p.equals("/2.0/users/me")) {
				c.json(200, new JSONObject().put("name", "Tester").put("login", "t@example.com")
						.put("space_amount", quota).put("space_used", used()).toString());
			} else if (p.equals("/api/2.0/files/content") && c.method.equals("POST")) {
				// The upload carries a "metadata" JSON part with the folder id and name, and the
				// bytes in the part named "filename".
				Map<String, byte[]> parts = c.parts();
				JSONObject meta = new JSONObject(new String(parts.get("metadata"), StandardCharsets.UTF_8));
				Node dir = node(meta.getJSONObject("parent").getString("id"));
				// A child with the same name already present gives 409 item_name_in_use.
				if (dir.child(meta.getString("name")) != null) {
					conflict(c);
					return;
				}
				Node n = add(dir, meta.getString("name"), false, parts.get("filename"));
				c.json(201, new JSONObject().put("total_count", 1).put("entries", new JSONArray().put(item(n))).toString());
			} else if (p.matches("/2.0/folders/[^/]+/items")) {
				// "/2.0/folders/0/items" splits into "", "2.0", "folders", "0", "items", so index
				// 3 is the folder id.
				Node dir = node(p.split("/")[3]);
				// offset and limit must both be sent, or parseInt throws and the call ends as a
				// 500. With 106 children, offset 100 and limit 100 return entries 100 to 105 and
				// total_count 106.
				int offset = Integer.parseInt(c.query.get("offset")), limit = Integer.parseInt(c.query.get("limit"));
				JSONArray entries = new JSONArray();
				for (int i = offset; i < Math.min(dir.children.size(), offset + limit); i++) entries.put(item(dir.children.get(i)));
				c.json(200, new JSONObject().put("total_count", dir.children.size()).put("offset", offset).put("limit", limit)
						.put("entries", entries).toString());
			} else if (p.equals("/2.0/folders") && c.method.equals("POST")) {
				JSONObject body = new JSONObject(c.bodyText());
				Node dir = node(body.getJSONObject("parent").getString("id"));
				if (dir.child(body.getString("name")) != null) conflict(c);
				else c.json(201, item(add(dir, body.getString("name"), true, null)).toString());
			} else if (p.matches("/2.0/(files|folders)/[^/]+(/content)?")) {
				// An item by id, optionally followed by /content; the id is again element 3 of the
				// split.
				Node n = node(p.split("/")[3]);
				boolean wantsFolder = p.startsWith("/2.0/folders/");
				// A file id asked for as a folder, or the reverse, counts as not found.
				if (n == null || n.dir != wantsFolder) {
					c.json(404, "{\"type\":\"error\",\"status\":404,\"code\":\"not_found\",\"message\":\"Not Found\"}");
				} else if (p.endsWith("/content")) {
					c.bytes(n.data);
				} else if (c.method.equals("PUT") && new JSONObject(c.bodyText()).has("shared_link")) {
					String link = baseUrl + "/shared/static/" + n.id;
					c.json(200, item(n).put("shared_link", new JSONObject().put("url", baseUrl + "/s/" + n.id)
							.put("download_url", link).put("access", "open")).toString());
				} else if (c.method.equals("PUT")) {
					JSONObject body = new JSONObject(c.bodyText());
					// Without parent the item stays where it is, and without name it keeps its
					// name, so one PUT covers rename, move or both.
					Node to = body.has("parent") ? node(body.getJSONObject("parent").getString("id")) : n.parent;
					move(n, to, body.optString("name", n.name));
					c.json(200, item(n).toString());
				} else if (c.method.equals("DELETE")) {
					// A folder goes with everything below it.
					remove(n);
					c.reply(204, null, new byte[0]);
				}
			} else {
				c.json(404, "{\"type\":\"error\",\"status\":404,\"code\":\"not_found\",\"message\":\"Unknown call\"}");
			}
		}
	}

	/**
	 * One server per test class, created on first use and never stopped, so the tree's contents
	 * carry over from test to test.
	 */
	private static FakeBox sServer;

	public static FakeBox server() throws Exception {
		if (sServer == null) {
			sServer = new FakeBox();
			System.setProperty("box.base.url", sServer.start());
		}
		return sServer;
	}

	private static FileSystem create(FileSystemDescriptor descriptor) {
		BoxPlugin plugin = new BoxPlugin();
		CloudStoragePlugin iface = (CloudStoragePlugin) plugin.getInterface(new Identifier(plugin, 4, 0));
		return iface.createFileSystem(descriptor);
	}

	private static List<String> names(List<SEFile> files) {
		List<String> names = new ArrayList<>();
		// Folders get a trailing "/" and the list is sorted, so assertions do not depend on
		// listing order.
		for (SEFile f : files) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
		Collections.sort(names);
		return names;
	}

	@Test
	public void browseDownloadUploadMkdirRenameMoveDeleteQuota() throws Exception {
		FakeBox server = server();
		FakeCloud.Node docs = server.add(server.root, "docs", true, null);
		server.add(docs, "a.txt", "hello box");
		List<FakeCloud.Node> page = new ArrayList<>();
		// These 105 files plus docs exceed one page of 100.
		for (int i = 0; i < 105; i++) page.add(server.add(server.root, String.format("f%03d", i), ""));

		// the wizard stores the refresh token as the password
		FileSystemDescriptor descriptor = new FileSystemDescriptor().setDisplayName("Box").setPassword(server.refresh);
		FileSystem fs = create(descriptor);
		SEFile root = fs.openFileSystem(null);
		List<SEFile> top = fs.list(root);
		// more than one page of 100
		assertTrue(top.size() >= 106);
		// docs and f000 to f103 were added before f104, so it sits at index 105 or later and only
		// a second page can return it.
		assertTrue(names(top).contains("f104"));
		for (FakeCloud.Node n : page) server.remove(n); // the server is shared with the wizard test
		// the refreshed token replaces the used one in the descriptor
		assertEquals(server.refresh, descriptor.getPassword());

		SEFile dir = fs.getFileInstance("/docs", root);
		SEFile fileA = fs.list(dir).get(0);
		assertEquals("/docs/a.txt", fileA.getPath());
		// The parent id is the server's node id for docs.
		assertEquals(docs.id, fileA.getParentId());
		// "hello box" is 9 UTF-8 bytes.
		assertEquals(9, fileA.getSize());
		assertEquals(1500000000000L, fileA.getTimestamp());
		assertEquals("hello box", new String(FakeCloud.bytes(fs.read(fileA)), StandardCharsets.UTF_8));
		// The fake serves offset 6 onward, leaving "box".
		assertEquals("box", new String(FakeCloud.bytes(fs.read(fileA, 6)), StandardCharsets.UTF_8));
		assertEquals(server.baseUrl + "/shared/static/" + fileA.getIdentity(), fs.getPublicUrl(fileA));

		byte[] data = "uploaded bytes".getBytes(StandardCharsets.UTF_8);
		SEFile b = fs.getFileInstance("/docs/b.txt", fileA);
		assertFalse(b.exists());
		assertTrue(fs.write(SEInputStreamWrapper.wrap(new ByteArrayInputStream(data), data.length), b));
		assertArrayEquals(data, server.find("/docs/b.txt").data);
		// the same name again: Box answers 409 and the write reports false
		SEFile again = fs.getFileInstance("/docs/b2.txt", fileA).setName("b.txt").setParentId(docs.id);
		assertFalse(fs.write(SEInputStreamWrapper.wrap(new ByteArrayInputStream(data), data.length), again));

		SEFile sub = fs.getFileInstance("/docs/sub", dir);
		assertTrue(fs.mkdir(sub));
		assertTrue(server.find("/docs/sub").dir);

		assertTrue(fs.rename(fileA, "c.txt"));
		assertNull(server.find("/docs/a.txt"));
		assertEquals("hello box", FakeCloud.text(server.find("/docs/c.txt")));

		// The fake can only satisfy this through a PUT that names sub's id as the new parent.
		assertTrue(fs.move(b, fs.getFileInstance("/docs/sub/b.txt", b)));
		assertArrayEquals(data, server.find("/docs/sub/b.txt").data);

		SEFile renamed = null;
		// Listed again so the instance carries the new name.
		for (SEFile f : fs.list(dir)) if (f.getName().equals("c.txt")) renamed = f;
		fs.delete(renamed);
		assertNull(server.find("/docs/c.txt"));
		assertEquals(List.of("sub/"), names(fs.list(dir)));

		// "0" is the root id as the fake exposes it; both totals come from /2.0/users/me.
		Quota quota = fs.getQuota("0");
		assertEquals(server.quota, quota.getTotalSpace());
		assertEquals(server.used(), quota.getUsedSpace());
	}

	@Test
	public void refusedRefreshTokenIsAnAuthError() throws Exception {
		server();
		// "revoked" is not the current refresh token, so the token endpoint answers 400
		// invalid_grant.
		FileSystem fs = create(new FileSystemDescriptor().setDisplayName("Box").setPassword("revoked"));
		SEFile root = fs.openFileSystem(null);
		try {
			// The refused refresh surfaces at the first listing, as an SEException with the auth
			// error text.
			fs.list(root);
			fail();
		} catch (SEException e) {
			assertEquals(ResUtils.getString(R.string.auth_error), e.getMessage());
		}
	}

	@Test
	public void isoDatesWithZoneOrOffset() throws Exception {
		// The same instant written in UTC, with a negative offset and with a positive one must all
		// parse to the same milliseconds.
		assertEquals(1500000000000L, ISO8601DateParser.parse("2017-07-14T02:40:00Z").getTime());
		assertEquals(1500000000000L, ISO8601DateParser.parse("2017-07-13T19:40:00-07:00").getTime());
		assertEquals(1500000000000L, ISO8601DateParser.parse("2017-07-14T04:40:00+02:00").getTime());
		// parseSilently gives null for text that is not a date, the empty string included.
		assertNull(ISO8601DateParser.parseSilently("yesterday"));
		assertNull(ISO8601DateParser.parseSilently(""));
	}
}
