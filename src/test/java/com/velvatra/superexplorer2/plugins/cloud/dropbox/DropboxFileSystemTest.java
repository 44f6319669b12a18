/*
 * Checks the Dropbox plugin's file system against FakeDropbox, an HTTP fake of the Dropbox v1
 * account, metadata, file, share, upload and file-operation calls. The fake keeps files in
 * FakeCloud's in-memory tree and addresses them by path. server() starts one fake per class and
 * points both API hosts at it through system properties, and create() passes the access token as
 * the descriptor password. One test walks through browse, read, share, upload, mkdir, rename,
 * delete and quota. Another shows a bad token failing only at the first call, and a third maps
 * exception types to messages without any server.
 */
package com.velvatra.superexplorer2.plugins.cloud.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DropboxFileSystemTest {

	/** A Dropbox v1 API server keeping its files in memory; both hosts point at it. */
	public static class FakeDropbox extends FakeCloud {
		FakeDropbox() {
			super("db-token");
		}

		/**
		 * Dates carry day name, day, month, year, time and numeric zone, fixed to UTC and to
		 * English names through Locale.US.
		 */
		String date(long time) {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format(new Date(time));
		}

		/**
		 * Builds a metadata entry; with list set, a directory also gets contents, only one level
		 * deep since children are built with list false.
		 */
		JSONObject entry(Node n, boolean list) throws Exception {
			JSONObject o = new JSONObject().put("path", n.path()).put("is_dir", n.dir).put("bytes", n.data.length)
					.put("modified", date(n.modified));
			if (list && n.dir) {
				JSONArray contents = new JSONArray();
				for (Node c : n.children) contents.put(entry(c, false));
				o.put("contents", contents);
			}
			return o;
		}

		@Override
		protected void serve(Call c) throws Exception {
			// Any other bearer token gets a 401; the expired-token test depends on this.
			if (!("Bearer " + token).equals(c.header("Authorization"))) {
				c.json(401, "{\"error\":\"The given OAuth 2 access token doesn't exist or has expired.\"}");
				return;
			}
			String p = c.path;
			if (p.equals("/1/account/info")) {
				// Usage is split into normal and a fixed shared 7; the first test expects the
				// client to report their sum, used() + 7.
				c.json(200, "{\"display_name\":\"Tester\",\"quota_info\":{\"quota\":" + quota + ",\"normal\":" + used()
						+ ",\"shared\":7}}");
			} else if (p.startsWith("/1/metadata/auto")) {
				// The rest of the path is the Dropbox path, e.g. /1/metadata/auto/docs looks up
				// /docs.
				Node n = find(p.substring("/1/metadata/auto".length()));
				if (n == null) c.json(404, "{\"error\":\"Path not found\"}");
				else c.json(200, entry(n, "true".equals(c.query.get("list"))).toString());
			} else if (p.startsWith("/1/files/auto")) {
				Node n = find(p.substring("/1/files/auto".length()));
				// Directories cannot be downloaded and answer 404 like a missing path.
				if (n == null || n.dir) c.json(404, "{\"error\":\"File not found\"}");
				else c.bytes(n.data);
			} else if (p.startsWith("/1/shares/auto") && c.method.equals("POST")) {
				Node n = find(p.substring("/1/shares/auto".length()));
				// The share URL is built from the node id, which the first test compares with
				// getPublicUrl.
				c.json(200, "{\"url\":\"" + baseUrl + "/s/" + n.id + "\",\"expires\":\"Tue, 01 Jan 2030 00:00:00 +0000\"}");
			} else if (p.startsWith("/1/files_put/auto") && c.method.equals("PUT")) {
				// files_put creates the file under its parent path or, if the path exists,
				// replaces its data in place on the same node.
				String path = p.substring("/1/files_put/auto".length());
				Node n = find(path);
				if (n == null) {
					// For /docs/b.txt the parent is /docs and the new name b.txt.
					Node parent = find(path.substring(0, path.lastIndexOf('/')));
					n = add(parent, path.substring(path.lastIndexOf('/') + 1), false, c.body);
				} else {
					n.data = c.body;
				}
				c.json(200, entry(n, false).toString());
			} else if (p.startsWith("/1/fileops/") && c.method.equals("POST")) {
				String op = p.substring("/1/fileops/".length());
				// create_folder and delete name their target in path; move uses from_path and
				// to_path.
				String path = c.query.containsKey("path") ? c.query.get("path") : c.query.get("from_path");
				String to = c.query.get("to_path");
				Node n = find(path);
				if (op.equals("create_folder")) {
					// Creating over an existing name is refused with 403 rather than returning the
					// existing node.
					if (n != null) {
						c.json(403, "{\"error\":\"A file or folder already exists at that path.\"}");
						return;
					}
					Node parent = find(path.substring(0, path.lastIndexOf('/')));
					c.json(200, entry(add(parent, path.substring(path.lastIndexOf('/') + 1), true, null), false).toString());
				} else if (n == null) {
					// Every operation but create_folder needs an existing source node, else 404.
					c.json(404, "{\"error\":\"Path not found\"}");
				} else if (op.equals("delete")) {
					remove(n);
					// The deleted node's entry is echoed with is_deleted set.
					c.json(200, entry(n, false).put("is_deleted", true).toString());
				} else if (op.equals("move")) {
					// Move, which rename also goes through, never overwrites: an existing target
					// gets 403.
					if (find(to) != null) {
						c.json(403, "{\"error\":\"A file with that name already exists at path.\"}");
						return;
					}
					// For to_path /docs/c.txt the node goes under /docs with the name c.txt.
					move(n, find(to.substring(0, to.lastIndexOf('/'))), to.substring(to.lastIndexOf('/') + 1));
					c.json(200, entry(n, false).toString());
				} else {
					c.json(400, "{\"error\":\"Unknown operation\"}");
				}
			} else {
				c.json(404, "{\"error\":\"Unknown call " + p + "\"}");
			}
		}
	}

	/**
	 * One server per class; files added by one test stay visible in the next.
	 */
	private static FakeDropbox sServer;

	public static FakeDropbox server() throws Exception {
		if (sServer == null) {
			sServer = new FakeDropbox();
			String url = sServer.start();
			// DropboxAPI reads these once, when it is first used
			System.setProperty("dropbox.api.host", url);
			// Both hosts name the same fake, which serves metadata and content calls alike.
			System.setProperty("dropbox.content.host", url);
		}
		return sServer;
	}

	/**
	 * The access token goes in as the descriptor password; any value but db-token fails at the
	 * fake.
	 */
	private static FileSystem create(String token) {
		DropboxPlugin plugin = new DropboxPlugin();
		CloudStoragePlugin iface = (CloudStoragePlugin) plugin.getInterface(new Identifier(plugin, 4, 0));
		return iface.createFileSystem(new FileSystemDescriptor().setDisplayName("Dropbox").setPassword(token));
	}

	private static List<String> names(List<SEFile> files) {
		List<String> names = new ArrayList<>();
		for (SEFile f : files) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
		java.util.Collections.sort(names);
		return names;
	}

	@Test
	public void browseDownloadUploadMkdirRenameDeleteQuota() throws Exception {
		FakeDropbox server = server();
		FakeCloud.Node docs = server.add(server.root, "docs", true, null);
		server.add(docs, "a.txt", "hello dropbox");
		server.add(server.root, "top.bin", "x");

		FileSystem fs = create("db-token");
		SEFile root = fs.openFileSystem(null);
		// Sorted names with / on directories, so docs/ precedes top.bin.
		assertEquals(List.of("docs/", "top.bin"), names(fs.list(root)));

		SEFile dir = fs.getFileInstance("/docs", root);
		List<SEFile> inDocs = fs.list(dir);
		assertEquals(List.of("a.txt"), names(inDocs));
		SEFile a = inDocs.get(0);
		assertEquals("/docs/a.txt", a.getPath());
		// 13 is the byte length of hello dropbox, from the bytes field.
		assertEquals(13, a.getSize());
		assertEquals(1500000000000L, a.getTimestamp());
		assertEquals("hello dropbox", new String(FakeCloud.bytes(fs.read(a)), StandardCharsets.UTF_8));
		// Offset 6 skips hello and the space, leaving dropbox.
		assertEquals("dropbox", new String(FakeCloud.bytes(fs.read(a, 6)), StandardCharsets.UTF_8));
		assertEquals(server.baseUrl + "/s/" + server.find("/docs/a.txt").id, fs.getPublicUrl(a));

		byte[] data = "uploaded bytes".getBytes(StandardCharsets.UTF_8);
		SEFile b = fs.getFileInstance("/docs/b.txt", a);
		assertFalse(b.exists());
		assertTrue(fs.write(SEInputStreamWrapper.wrap(new ByteArrayInputStream(data), data.length), b));
		assertArrayEquals(data, server.find("/docs/b.txt").data);
		// The same instance reports existence after the write, without a new lookup by the test.
		assertTrue(b.exists());

		SEFile sub = fs.getFileInstance("/docs/sub", dir);
		assertTrue(fs.mkdir(sub));
		assertTrue(server.find("/docs/sub").dir);

		// Rename reaches the fake as fileops/move within /docs.
		assertTrue(fs.rename(a, "c.txt"));
		assertNull(server.find("/docs/a.txt"));
		assertEquals("hello dropbox", FakeCloud.text(server.find("/docs/c.txt")));

		fs.delete(b);
		assertNull(server.find("/docs/b.txt"));
		// b is gone, sub from the mkdir remains, and a is listed under its new name.
		assertEquals(List.of("c.txt", "sub/"), names(fs.list(dir)));

		Quota quota = fs.getQuota("/");
		assertEquals(server.quota, quota.getTotalSpace());
		assertEquals(server.used() + 7, quota.getUsedSpace());
	}

	@Test
	public void refusedTokenIsAnAuthErrorAndMissingFileIsNotFound() throws Exception {
		server();
		FileSystem fs = create("expired");
		// Opening with the expired token must succeed; the 401 only surfaces at the first listing.
		SEFile root = fs.openFileSystem(null);
		try {
			fs.list(root);
			fail();
		} catch (SEException e) {
			assertEquals(ResUtils.getString(R.string.auth_error), e.getMessage());
		}

		FileSystem good = create("db-token");
		SEFile goodRoot = good.openFileSystem(null);
		// A path under a folder that does not exist still yields an instance, which reports itself
		// missing.
		SEFile missing = good.getFileInstance("/nothing/here.txt", goodRoot);
		assertFalse(missing.exists());
		// The parent id is the parent path string, even though /nothing itself is absent.
		assertEquals("/nothing", missing.getParentId());
	}

	@Test
	public void serverErrorsMapByStatusAndKind() throws Exception {
		// A 409 conflict is handled and reported as false rather than thrown.
		assertFalse(DropboxFileSystem.handleOrThrowException(new DropboxServerException(409, "conflict")));
		// A 503 maps to server_error, an unparsable reply to server_response_error, and an
		// unlinked session to auth_error.
		assertEquals(ResUtils.getString(R.string.server_error),
				DropboxFileSystem.handleException(new DropboxServerException(503, "busy")).getMessage());
		assertEquals(ResUtils.getString(R.string.server_response_error),
				DropboxFileSystem.handleException(new DropboxParseException("junk")).getMessage());
		assertEquals(ResUtils.getString(R.string.auth_error),
				DropboxFileSystem.handleException(new DropboxUnlinkedException("gone")).getMessage());
	}
}
