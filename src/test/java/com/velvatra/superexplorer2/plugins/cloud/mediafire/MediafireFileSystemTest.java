/*
 * Checks the MediaFire plugin's file system against FakeMediafire, an HTTP fake of the MediaFire
 * 1.0 JSON calls over FakeCloud's in-memory tree, where node ids serve as folder and quick keys.
 * The client first logs in with email, password and a signature to get a session token. Every
 * later call except direct downloads must carry it as session_token, and a new login replaces the
 * previous token. Listing takes one call per content type, and an upload is a POST followed by a
 * poll for the new key. server() starts one fake per class, and create() fills the descriptor with
 * the test email and the given password.
 */
package com.velvatra.superexplorer2.plugins.cloud.mediafire;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediafireFileSystemTest {

	public static final String EMAIL = "t+1@example.com";
	public static final String PASSWORD = "s3cret&more";

	/** The MediaFire 1.0 API (JSON replies) over an in-memory tree; keys are node ids. */
	public static class FakeMediafire extends FakeCloud {
		/**
		 * Counts logins; each one issues sessionN and replaces token, so only the latest session
		 * is accepted.
		 */
		int sessions;
		/**
		 * Counts uploads to name their poll keys up1, up2 and so on.
		 */
		int uploads;
		/**
		 * Maps an upload key to the node already created for it, held until poll_upload.php
		 * removes it.
		 */
		final Map<String, Node> pending = new java.util.HashMap<>();

		FakeMediafire() {
			// No token until the first successful login, so any call before it gets error 105.
			super(null);
		}

		/**
		 * Formats creation times without a zone, in the JVM's default time zone.
		 */
		String date(Node n) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(n.modified));
		}

		/**
		 * Wraps the payload in a response object and marks it Success.
		 */
		void ok(Call c, JSONObject response) throws Exception {
			c.json(200, new JSONObject().put("response", response.put("result", "Success")).toString());
		}

		/**
		 * Every error answers HTTP 403, with the numeric code in error and the text in message,
		 * inside the same response wrapper.
		 */
		void error(Call c, int code, String message) throws Exception {
			c.json(403, new JSONObject().put("response", new JSONObject().put("result", "Error")
					.put("error", code).put("message", message)).toString());
		}

		/**
		 * A missing key means the root folder; listing, upload and folder creation all resolve
		 * keys here.
		 */
		Node folder(String key) {
			return key == null ? root : byId.get(key);
		}

		@Override
		protected void serve(Call c) throws Exception {
			String p = c.path;
			Map<String, String> q = c.query;
			if (p.equals("/api/user/get_session_token.php")) {
				// Login needs the exact email and password and a signature of 40 characters; the
				// signature's content is not checked.
				if (EMAIL.equals(q.get("email")) && PASSWORD.equals(q.get("password")) && q.get("signature").length() == 40) {
					token = "session" + (++sessions);
					ok(c, new JSONObject().put("session_token", token));
				} else {
					error(c, 107, "The Credentials you entered are invalid");
				}
				return;
			}
			// Direct download links work without a session token, because this branch runs before
			// the token check.
			if (p.startsWith("/dl/")) {
				c.bytes(byId.get(p.substring("/dl/".length())).data);
				return;
			}
			// Every remaining call must carry the current session token.
			if (token == null || !token.equals(q.get("session_token"))) {
				error(c, 105, "The supplied Session Token is expired or invalid");
				return;
			}
			if (p.equals("/api/user/get_info.php")) {
				ok(c, new JSONObject().put("user_info", new JSONObject().put("first_name", "Tester")
						.put("used_storage_size", String.valueOf(used())).put("storage_limit", String.valueOf(quota))));
			} else if (p.equals("/api/folder/get_content.php")) {
				Node dir = folder(q.get("folder_key"));
				// Each call returns only folders or only files, chosen by content_type, so a
				// directory showing both needs two calls, as the first test expects.
				boolean folders = "folders".equals(q.get("content_type"));
				JSONArray items = new JSONArray();
				for (Node n : dir.children) {
					if (n.dir != folders) continue;
					items.put(folders ? new JSONObject().put("folderkey", n.id).put("name", n.name).put("created", date(n))
							: new JSONObject().put("quickkey", n.id).put("filename", n.name)
									.put("size", String.valueOf(n.data.length)).put("created", date(n)));
				}
				// The reply always claims chunk 1 with a chunk size of 100, so everything arrives
				// in a single chunk.
				ok(c, new JSONObject().put("folder_content", new JSONObject().put("chunk_size", "100")
						.put("content_type", q.get("content_type")).put("chunk_number", "1").put(folders ? "folders" : "files", items)));
			} else if (p.equals("/api/file/get_links.php")) {
				String key = q.get("quick_key");
				// The direct link points back at the fake's /dl/ path for that key.
				ok(c, new JSONObject().put("links", new JSONArray().put(new JSONObject().put("quickkey", key)
						.put("direct_download", baseUrl + "/dl/" + key))));
			} else if (p.equals("/api/upload/upload.php") && c.method.equals("POST")) {
				// The target folder comes from uploadkey, the name from the x-filename header and
				// the bytes from the Filedata multipart part.
				Node dir = folder(q.get("uploadkey"));
				String name = c.header("x-filename");
				// A name already in the folder is refused with error 114 before anything is
				// stored.
				if (dir.child(name) != null) {
					error(c, 114, "Duplicate file name");
					return;
				}
				// The node exists as soon as the upload call returns; polling only reports its
				// quick key and size.
				Node n = add(dir, name, false, c.parts().get("Filedata"));
				String key = "up" + (++uploads);
				pending.put(key, n);
				ok(c, new JSONObject().put("doupload", new JSONObject().put("result", "0").put("key", key)));
			} else if (p.equals("/api/upload/poll_upload.php")) {
				// Polling consumes the key and reports status 99 together with the new quick key.
				Node n = pending.remove(q.get("key"));
				ok(c, new JSONObject().put("doupload", new JSONObject().put("result", "0").put("status", "99")
						.put("description", "No more requests for this key").put("quickkey", n.id)
						.put("size", String.valueOf(n.data.length))));
			} else if (p.equals("/api/folder/create.php")) {
				Node dir = folder(q.get("parent_key"));
				ok(c, new JSONObject().put("folder_key", add(dir, q.get("foldername"), true, null).id));
			} else if (p.equals("/api/file/update.php")) {
				Node n = byId.get(q.get("quick_key"));
				// Renames keep the parent and change only the name; folders use the parallel
				// folder/update.php call.
				move(n, n.parent, q.get("filename"));
				ok(c, new JSONObject());
			} else if (p.equals("/api/folder/update.php")) {
				Node n = byId.get(q.get("folder_key"));
				move(n, n.parent, q.get("foldername"));
				ok(c, new JSONObject());
			} else if (p.equals("/api/file/move.php")) {
				// Only files have a move call here, and they keep their names.
				Node n = byId.get(q.get("quick_key"));
				move(n, folder(q.get("folder_key")), n.name);
				ok(c, new JSONObject());
			} else if (p.equals("/api/file/delete.php")) {
				remove(byId.get(q.get("quick_key")));
				ok(c, new JSONObject());
			} else if (p.equals("/api/folder/delete.php")) {
				remove(byId.get(q.get("folder_key")));
				ok(c, new JSONObject());
			} else {
				error(c, 100, "Unknown call " + p);
			}
		}
	}

	/**
	 * Static, so the node tree, login count and current token carry from one test to the next.
	 */
	private static FakeMediafire sServer;

	public static FakeMediafire server() throws Exception {
		if (sServer == null) {
			sServer = new FakeMediafire();
			// The base URL goes into the mediafire.base.url system property without a trailing
			// slash.
			System.setProperty("mediafire.base.url", sServer.start());
		}
		return sServer;
	}

	private static FileSystem create(String password) {
		MediafirePlugin plugin = new MediafirePlugin();
		CloudStoragePlugin iface = (CloudStoragePlugin) plugin.getInterface(new Identifier(plugin, 4, 0));
		return iface.createFileSystem(new FileSystemDescriptor().setDisplayName("MediaFire").setUsername(EMAIL)
				.setPassword(password));
	}

	private static List<String> names(List<SEFile> files) {
		List<String> names = new ArrayList<>();
		for (SEFile f : files) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
		Collections.sort(names);
		return names;
	}

	/**
	 * Returns the first file with exactly that name, or null.
	 */
	private static SEFile named(List<SEFile> files, String name) {
		for (SEFile f : files) if (f.getName().equals(name)) return f;
		return null;
	}

	@Test
	public void browseDownloadUploadMkdirRenameMoveDeleteQuota() throws Exception {
		FakeMediafire server = server();
		FakeCloud.Node docs = server.add(server.root, "docs", true, null);
		FakeCloud.Node a = server.add(docs, "a.txt", "hello mediafire");
		server.add(server.root, "top.bin", "x");

		FileSystem fs = create(PASSWORD);
		SEFile root = fs.openFileSystem(null);
		List<SEFile> top = fs.list(root);
		assertEquals(List.of("docs/", "top.bin"), names(top));
		SEFile dir = named(top, "docs");
		// Folder paths are built from the root, e.g. /docs.
		assertEquals("/docs", dir.getPath());

		SEFile fileA = fs.list(dir).get(0);
		// The file's identity is the node id the fake sent as its quickkey.
		assertEquals(a.id, fileA.getIdentity());
		assertEquals("/docs/a.txt", fileA.getPath());
		// 15 is the byte length of hello mediafire.
		assertEquals(15, fileA.getSize());
		assertEquals(1500000000000L, fileA.getTimestamp());
		assertEquals("hello mediafire", new String(FakeCloud.bytes(fs.read(fileA)), StandardCharsets.UTF_8));
		// Offset 6 drops hello and the space, leaving mediafire.
		assertEquals("mediafire", new String(FakeCloud.bytes(fs.read(fileA, 6)), StandardCharsets.UTF_8));

		byte[] data = "uploaded bytes".getBytes(StandardCharsets.UTF_8);
		SEFile b = fs.getFileInstance("/docs/b.txt", fileA);
		assertFalse(b.exists());
		assertTrue(fs.write(SEInputStreamWrapper.wrap(new ByteArrayInputStream(data), data.length), b));
		assertArrayEquals(data, server.find("/docs/b.txt").data);
		assertEquals(server.find("/docs/b.txt").id, b.getIdentity());
		// After the write, b carries the new node's id and its size, 14 bytes for uploaded bytes.
		assertEquals(data.length, b.getSize());

		// A folder name with a space checks that names and paths keep it intact.
		SEFile sub = fs.getFileInstance("/docs/new folder", dir);
		assertTrue(fs.mkdir(sub));
		assertTrue(server.find("/docs/new folder").dir);
		assertEquals("new folder", sub.getName());

		// Rename to a name with a space goes through file/update.php with the parent unchanged.
		assertTrue(fs.rename(fileA, "c d.txt"));
		assertNull(server.find("/docs/a.txt"));
		assertEquals("hello mediafire", FakeCloud.text(server.find("/docs/c d.txt")));

		// The move goes into the newly created folder through file/move.php.
		assertTrue(fs.move(b, fs.getFileInstance("/docs/new folder/b.txt", b)));
		assertArrayEquals(data, server.find("/docs/new folder/b.txt").data);

		// The renamed file is taken from a fresh listing before it is deleted.
		fs.delete(named(fs.list(dir), "c d.txt"));
		assertNull(server.find("/docs/c d.txt"));
		// Only the new folder is left, since b moved into it.
		assertEquals(List.of("new folder/"), names(fs.list(dir)));

		Quota quota = fs.getQuota("/");
		assertEquals(server.quota, quota.getTotalSpace());
		assertEquals(server.used(), quota.getUsedSpace());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		server();
		FileSystem fs = create("wrong");
		// Opening with the wrong password must succeed; the refused login, error 107, shows up at
		// the first listing as access_denied.
		SEFile root = fs.openFileSystem(null);
		try {
			fs.list(root);
			fail();
		} catch (SEException e) {
			assertEquals(ResUtils.getString(R.string.access_denied), e.getMessage());
		}
	}
}
