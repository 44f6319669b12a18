/*
 * Checks the Drive-backed file system against an in-process HTTP server that answers a subset of
 * the Drive v2 REST calls over a FakeCloud node tree. FakeDrive.serve routes each request by path
 * and method, turning metadata, media, export, permission, resumable-upload, move and delete calls
 * into changes on that tree. The server is started once and kept in a static field, so every test
 * in the JVM shares one tree and one token. Each test then stores a token for the device account
 * with signIn, builds a file system through the plugin with create, and compares what the file
 * system reports with the nodes on the server.
 */
package com.velvatra.superexplorer2.plugins.cloud.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;
import com.velvatra.superexplorer2.R;
import com.velvatra.superexplorer2.common.Quota;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.plugin.Identifier;
import com.velvatra.superexplorer2.common.plugin.interfaces.CloudStoragePlugin;
import com.velvatra.superexplorer2.filesystem.FileSystem;
import com.velvatra.superexplorer2.filesystem.FileSystemDescriptor;
import com.velvatra.superexplorer2.filesystem.SEFile;
import com.velvatra.superexplorer2.filesystem.SEInputStreamWrapper;
import com.velvatra.superexplorer2.filesystem.search.Criteria;
import com.velvatra.superexplorer2.filesystem.search.ResultsChunk;
import com.velvatra.superexplorer2.plugins.cloud.FakeCloud;
import com.velvatra.superexplorer2.util.ResUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DriveFileSystemTest {

	/**
	 * Account name given to the device account by signIn and stored as the descriptor password by
	 * create.
	 */
	public static final String ACCOUNT = "tester@example.com";
	static final String DOC = "application/vnd.google-apps.document";
	static final String FOLDER = "application/vnd.google-apps.folder";

	/** The Drive v2 API (metadata, media, resumable upload) over an in-memory tree. */
	public static class FakeDrive extends FakeCloud {
		/**
		 * MIME types recorded per node id for files; a file with no entry is reported as
		 * text/plain, and folders never use this map.
		 */
		final Map<String, String> mimes = new HashMap<>();
		/**
		 * Metadata of resumable uploads that have been opened but not yet sent, keyed by session
		 * id.
		 */
		final Map<String, JSONObject> uploads = new HashMap<>();
		/**
		 * Ids of nodes shared with an anyone/reader permission; only these get a webContentLink in
		 * their metadata.
		 */
		final java.util.Set<String> anyoneCanRead = new java.util.HashSet<>();

		FakeDrive() {
			super("drive-token");
		}

		/**
		 * Builds the Drive v2 metadata object for a node: modifiedDate is written in UTC with
		 * milliseconds, and the single parent is the node's parent id.
		 */
		JSONObject file(Node n) throws Exception {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			String mime = n.dir ? FOLDER : mimes.getOrDefault(n.id, "text/plain");
			JSONObject o = new JSONObject().put("id", n.id).put("title", n.name).put("mimeType", mime)
					.put("modifiedDate", format.format(new Date(n.modified)))
					.put("parents", new JSONArray().put(new JSONObject().put("id", n.parent.id)));
			// Native document types carry no fileSize, so the file system must take their size
			// from elsewhere; the other files report their byte length as a string, e.g. "hello
			// drive" gives "11".
			if (!n.dir && !mime.startsWith("application/vnd.google-apps.")) o.put("fileSize", String.valueOf(n.data.length));
			o.put("alternateLink", baseUrl + "/file/d/" + n.id + "/view");
			if (anyoneCanRead.contains(n.id) && !n.dir) o.put("webContentLink", baseUrl + "/uc?id=" + n.id + "&export=download");
			return o;
		}

		/**
		 * Creates a node from upload metadata under the first listed parent; a folder MIME type
		 * makes a directory with no data, and any other type keeps the data and records the MIME
		 * type.
		 */
		Node create(JSONObject meta, byte[] data) throws Exception {
			Node parent = byId.get(meta.getJSONArray("parents").getJSONObject(0).getString("id"));
			String mime = meta.optString("mimeType");
			Node n = add(parent, meta.getString("title"), FOLDER.equals(mime), FOLDER.equals(mime) ? null : data);
			if (!n.dir) mimes.put(n.id, mime);
			return n;
		}

		@Override
		protected void serve(Call c) throws Exception {
			// Any request whose Authorization header is not "Bearer " plus the server token gets a
			// 401 authError body; refusedTokenIsAnAuthError relies on this reply.
			if (!("Bearer " + token).equals(c.header("Authorization"))) {
				c.json(401, "{\"error\":{\"errors\":[{\"domain\":\"global\",\"reason\":\"authError\",\"message\":\"Invalid Credentials\"}],"
						+ "\"code\":401,\"message\":\"Invalid Credentials\"}}");
				return;
			}
			// media downloads go to the download/ path of the same service
			String p = c.path.startsWith("/download/") ? c.path.substring("/download".length()) : c.path;
			if (p.equals("/drive/v2/about")) {
				// Quota totals are sent as strings, as the numeric fields of the v2 about resource
				// are.
				c.json(200, new JSONObject().put("rootFolderId", root.id).put("quotaBytesTotal", String.valueOf(quota))
						.put("user", new JSONObject().put("displayName", "Drive Tester"))
						.put("quotaBytesUsed", String.valueOf(used())).toString());
			} else if (p.equals("/drive/v2/files") && c.method.equals("GET")) {
				String q = c.query.get("q");
				Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
				Matcher title = Pattern.compile("title = '([^']*)'").matcher(q);
				JSONArray items = new JSONArray();
				// A query naming no parent is taken as a search; one that names a parent lists
				// that folder, optionally filtered by an exact title.
				if (!q.contains("in parents")) {
					// a search: title contains terms, with not and or, values quoted with \' inside
					Matcher term = Pattern.compile("(not )?title contains '((?:\\\\.|[^'\\\\])*)'").matcher(q);
					List<String[]> terms = new ArrayList<>();
					while (term.find()) terms.add(new String[]{term.group(1), term.group(2).replaceAll("\\\\(.)", "$1").toLowerCase()});
					// Once every term is cut out, any quote left over means a value was not quoted
					// or escaped correctly, and the call fails with 400 as the real service would.
					if (term.replaceAll("").contains("'")) {
						c.json(400, "{\"error\":{\"code\":400,\"message\":\"Invalid Value\"}}");
						return;
					}
					// A single " or " anywhere in the query makes every term alternative;
					// otherwise all terms must hold.
					boolean any = q.contains(" or ");
					for (Node n : new ArrayList<>(byId.values())) {
						if (n == root) continue;
						// Starts true when terms are ANDed and false when they are ORed, so with
						// no terms an AND query matches every node except the root.
						boolean match = !any;
						for (String[] t : terms) {
							// A term holds when containment differs from negation: for "not title
							// contains 'draft'", "quarterly-draft.txt" contains draft, so has is
							// false and the file is dropped.
							boolean has = n.name.toLowerCase().contains(t[1]) != (t[0] != null);
							match = any ? match || has : match && has;
						}
						if (match) items.put(file(n));
					}
				} else if (parent.find()) {
					Node dir = byId.get(parent.group(1));
					String wanted = title.find() ? title.group(1) : null;
					for (Node n : dir.children) if (wanted == null || wanted.equals(n.name)) items.put(file(n));
				}
				c.json(200, new JSONObject().put("items", items).toString());
			} else if (p.equals("/drive/v2/files") && c.method.equals("POST")) {
				// A metadata-only insert, used for folders, creates the node with no data.
				c.json(200, file(create(new JSONObject(c.bodyText()), null)).toString());
			} else if (p.equals("/upload/drive/v2/files") && "resumable".equals(c.query.get("uploadType"))) {
				// Session ids come from the number of open sessions, so the first one is "s0"; the
				// Location header is where the client sends the bytes.
				String session = "s" + uploads.size();
				uploads.put(session, new JSONObject(c.bodyText()));
				c.exchange.getResponseHeaders().set("Location", baseUrl + "/upload/session/" + session);
				c.reply(200, null, new byte[0]);
			} else if (p.startsWith("/upload/session/") && c.method.equals("PUT")) {
				// The PUT completes the session: its stored metadata and the request body become
				// the new node, and the session is dropped.
				c.json(200, file(create(uploads.remove(p.substring("/upload/session/".length())), c.body)).toString());
			} else if (p.startsWith("/drive/v2/files/")) {
				// The path after /files/ is either an id alone or an id followed by "permissions"
				// or "export".
				String[] parts = p.substring("/drive/v2/files/".length()).split("/");
				Node n = byId.get(parts[0]);
				if (n == null) {
					c.json(404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + parts[0] + "\"}}");
				} else if (parts.length == 2 && parts[1].equals("permissions") && c.method.equals("POST")) {
					JSONObject permission = new JSONObject(c.bodyText());
					// Whatever permission is posted is echoed back with an id, but only
					// anyone/reader shares the file.
					if ("anyone".equals(permission.optString("type")) && "reader".equals(permission.optString("role"))) anyoneCanRead.add(n.id);
					c.json(200, permission.put("id", "anyoneWithLink").toString());
				} else if (parts.length == 2 && parts[1].equals("export")) {
					// An export returns the node's stored bytes labelled with the requested MIME
					// type, so a native document reads as its stored text.
					c.reply(200, c.query.get("mimeType"), n.data);
				} else if (c.method.equals("GET")) {
					if ("media".equals(c.query.get("alt"))) c.bytes(n.data);
					else c.json(200, file(n).toString());
				} else if (c.method.equals("PATCH")) {
					JSONObject meta = new JSONObject(c.bodyText());
					// A move names its new parent in addParents; without it the node stays put and
					// only the title may change, keeping the old name when no title is sent.
					Node to = c.query.containsKey("addParents") ? byId.get(c.query.get("addParents")) : n.parent;
					move(n, to, meta.optString("title", n.name));
					c.json(200, file(n).toString());
				} else if (c.method.equals("DELETE")) {
					remove(n);
					c.reply(204, null, new byte[0]);
				}
			} else {
				c.json(404, "{\"error\":{\"code\":404,\"message\":\"Unknown call\"}}");
			}
		}
	}

	/**
	 * Created on first use and never stopped or cleared, so nodes added by one test stay visible
	 * to later ones.
	 */
	private static FakeDrive sServer;

	/**
	 * Starts the server on first call and publishes its address plus a trailing slash as the
	 * drive.root.url system property before any file system is built.
	 */
	public static FakeDrive server() throws Exception {
		if (sServer == null) {
			sServer = new FakeDrive();
			System.setProperty("drive.root.url", sServer.start() + "/");
		}
		return sServer;
	}

	/** The Google account on the device, holding the token that sign-in granted for Drive. */
	public static void signIn(String token) {
		// Adds a "com.google" account to the shadowed account manager and stores the token under
		// the scope string that a credential for the full Drive scope reports.
		AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account(ACCOUNT, "com.google");
		Shadows.shadowOf(manager).addAccount(account);
		String scope = GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(),
				List.of(DriveScopes.DRIVE)).getScope();
		manager.setAuthToken(account, scope, token);
	}

	private static FileSystem create() {
		DrivePlugin plugin = new DrivePlugin();
		// The plugin is asked for one of its interfaces and cast to CloudStoragePlugin to build
		// the file system.
		CloudStoragePlugin iface = (CloudStoragePlugin) plugin.getInterface(new Identifier(plugin, 4, 0));
		// the wizard stores the account name as the password
		return iface.createFileSystem(new FileSystemDescriptor().setDisplayName("Drive").setPassword(ACCOUNT));
	}

	/**
	 * Sorted names with "/" after directories make comparisons independent of listing order; docs
	 * and Notes.docx give ["Notes.docx", "docs/"], since uppercase sorts before lowercase.
	 */
	private static List<String> names(List<SEFile> files) {
		List<String> names = new ArrayList<>();
		for (SEFile f : files) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
		Collections.sort(names);
		return names;
	}

	@Test
	public void browseDownloadUploadMkdirRenameMoveDeleteQuota() throws Exception {
		FakeDrive server = server();
		FakeCloud.Node docs = server.add(server.root, "docs", true, null);
		FakeCloud.Node a = server.add(docs, "a.txt", "hello drive");
		FakeCloud.Node notes = server.add(server.root, "Notes", "exported document");
		server.mimes.put(notes.id, DOC);
		signIn(server.token);

		FileSystem fs = create();
		SEFile root = fs.openFileSystem(null);
		assertEquals(server.root.id, root.getIdentity());
		// a native document is found by the name it is listed with
		assertEquals(notes.id, fs.getFileInstance("/Notes.docx", root).getIdentity());
		List<SEFile> top = fs.list(root);
		assertEquals(List.of("Notes.docx", "docs/"), names(top));
		// The listing is not sorted, so the document entry is picked by name.
		SEFile doc = top.get(0).getName().equals("Notes.docx") ? top.get(0) : top.get(1);
		// a native document is read by exporting it
		assertEquals("exported document", new String(FakeCloud.bytes(fs.read(doc)), StandardCharsets.UTF_8));

		SEFile dir = fs.getFileInstance("/docs", root);
		assertEquals(docs.id, dir.getIdentity());
		SEFile fileA = fs.list(dir).get(0);
		assertEquals("/docs/a.txt", fileA.getPath());
		assertEquals(11, fileA.getSize());
		assertEquals(1500000000000L, fileA.getTimestamp());
		assertEquals("hello drive", new String(FakeCloud.bytes(fs.read(fileA)), StandardCharsets.UTF_8));
		// Reading from offset 6 of "hello drive" leaves "drive".
		assertEquals("drive", new String(FakeCloud.bytes(fs.read(fileA, 6)), StandardCharsets.UTF_8));
		// sharing lets anyone with the link read the file
		assertEquals(server.baseUrl + "/uc?id=" + a.id + "&export=download", fs.getPublicUrl(fileA));
		assertTrue(server.anyoneCanRead.contains(a.id));

		byte[] data = "uploaded bytes".getBytes(StandardCharsets.UTF_8);
		SEFile b = fs.getFileInstance("/docs/b.txt", fileA);
		// The new file is not on the server until written; after the upload its identity is the id
		// the server assigned.
		assertFalse(b.exists());
		assertTrue(fs.write(SEInputStreamWrapper.wrap(new ByteArrayInputStream(data), data.length), b));
		assertArrayEquals(data, server.find("/docs/b.txt").data);
		assertEquals(server.find("/docs/b.txt").id, b.getIdentity());

		SEFile sub = fs.getFileInstance("/docs/sub", dir);
		assertTrue(fs.mkdir(sub));
		assertTrue(server.find("/docs/sub").dir);

		assertTrue(fs.rename(fileA, "c.txt"));
		assertNull(server.find("/docs/a.txt"));
		// The rename keeps the same node, only under its new name.
		assertEquals(a, server.find("/docs/c.txt"));

		assertTrue(fs.move(b, fs.getFileInstance("/docs/sub/b.txt", b)));
		assertArrayEquals(data, server.find("/docs/sub/b.txt").data);
		assertNull(server.find("/docs/b.txt"));

		// Deleting sub also drops b.txt, which was moved into it, leaving only c.txt in docs.
		fs.delete(sub);
		assertNull(server.find("/docs/sub"));
		assertEquals(List.of("c.txt"), names(fs.list(dir)));

		Quota quota = fs.getQuota(root.getIdentity());
		assertEquals(server.quota, quota.getTotalSpace());
		assertEquals(server.used(), quota.getUsedSpace());
	}

	@Test
	public void searchCompilesTermsNegationsAndQuotes() throws Exception {
		FakeDrive server = server();
		FakeCloud.Node dir = server.add(server.root, "search", true, null);
		server.add(dir, "Zed's log.txt", "");
		server.add(dir, "quarterly.txt", "");
		server.add(dir, "quarterly-draft.txt", "");
		signIn(server.token);
		FileSystem fs = create();
		fs.openFileSystem(null);
		try {
			// The apostrophe must be escaped in the compiled query, or the server answers 400.
			assertEquals(List.of("Zed's log.txt"), names(search(fs, "zed's")));
			// A leading minus becomes a negated term, so quarterly-draft.txt is excluded.
			assertEquals(List.of("quarterly.txt"), names(search(fs, "quarterly -draft")));
			// A bar joins terms with or, so each file containing either word is found.
			assertEquals(List.of("Zed's log.txt", "quarterly-draft.txt"), names(search(fs, "log | draft")));
		} finally {
			// The shared server outlives the test, so its nodes are removed to keep later searches
			// clean.
			server.remove(dir);
		}
	}

	private static List<SEFile> search(FileSystem fs, String query) throws Exception {
		Criteria criteria = new Criteria();
		criteria.setQuery(query);
		return fs.search(criteria, new ResultsChunk()).results;
	}

	/**
	 * A token the server does not know makes opening fail with the auth_error message rather than
	 * a generic failure.
	 */
	@Test
	public void refusedTokenIsAnAuthError() throws Exception {
		server();
		signIn("revoked-token");
		try {
			create().openFileSystem(null);
			fail();
		} catch (SEException e) {
			assertEquals(ResUtils.getString(R.string.auth_error), e.getMessage());
		}
	}
}
