/*
 * Tests the SugarSync plugin's FileSystem against FakeSugarsync, an in-memory XML REST server
 * whose root folder is reported as the magic briefcase. Sign-in takes two steps. Username and
 * password posted to /app-authorization yield a refresh URL in Location; posting that to
 * /authorization yields an access-token URL, which must then be sent verbatim as the Authorization
 * header. Folder contents come in pages of three, so listings must follow start and hasMore.
 * server() starts the server once and sets sugarsync.base.url, so all tests share one tree.
 */
package com.velvatra.superexplorer2.plugins.cloud.sugarsync;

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
import com.velvatra.superexplorer2.plugins.cloud.sugarsync.lib.SugarSync;
import com.velvatra.superexplorer2.util.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class SugarsyncFileSystemTest {

	public static final String USER = "tester@example.com";
	/**
	 * The password holds XML markup characters, so sign-in succeeds only if the plugin escapes it
	 * in the request body; unescaped, the server's XML parse would fail.
	 */
	public static final String PASSWORD = "pass<word>";

	/** The SugarSync REST API (XML) over an in-memory tree; the tree's root is the Magic Briefcase. */
	public static class FakeSugarsync extends FakeCloud {
		/**
		 * Each contents request returns at most three children.
		 */
		static final int PAGE = 3;
		/**
		 * Counts issued access tokens, so each sign-in gets a new token URL.
		 */
		int tokens;

		FakeSugarsync() {
			// There is no access token until /authorization succeeds; while token is null, every
			// API call gets 401.
			super(null);
		}

		/**
		 * For example, 1500000000000 ms formats as "2017-07-14T05:40:00.000+03:00".
		 */
		static String date(long time) {
			// the service's form, e.g. 2012-03-28T23:30:44.463+03:00
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
			format.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
			return format.format(new Date(time));
		}

		/**
		 * Escapes only &, < and >, which is enough for element text such as "b & c.txt"; quotes
		 * are left alone.
		 */
		static String esc(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}

		/**
		 * Folders and files get distinct URL kinds, /folder/<id> and /file/<id>, and serve rejects
		 * a request whose kind does not match the node.
		 */
		String ref(Node n) {
			return baseUrl + (n.dir ? "/folder/" : "/file/") + n.id;
		}

		/**
		 * Parses the request body as XML and returns its root element, whose tag tells a folder
		 * from a file on POST.
		 */
		Element xml(Call c) throws Exception {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(c.body));
			return doc.getDocumentElement();
		}

		/**
		 * Returns the text of the first descendant with that tag; a missing tag throws.
		 */
		static String text(Element e, String name) {
			return e.getElementsByTagName(name).item(0).getTextContent();
		}

		@Override
		protected void serve(Call c) throws Exception {
			String p = c.path;
			// Correct credentials get 201 with Location set to the R1 refresh URL and an empty
			// body; anything else gets 401.
			if (p.equals("/app-authorization")) {
				Element auth = xml(c);
				if (USER.equals(text(auth, "username")) && PASSWORD.equals(text(auth, "password"))) {
					c.exchange.getResponseHeaders().set("Location", baseUrl + "/app-authorization/R1");
					c.reply(201, null, new byte[0]);
				} else {
					c.reply(401, null, new byte[0]);
				}
				return;
			}
			if (p.equals("/authorization")) {
				// Only the R1 URL is accepted as refresh token. Each success mints A1, A2 and so
				// on, keeps it in token and reports an expiration one hour ahead.
				if ((baseUrl + "/app-authorization/R1").equals(text(xml(c), "refreshToken"))) {
					token = baseUrl + "/authorization/A" + (++tokens);
					c.exchange.getResponseHeaders().set("Location", token);
					c.xml(201, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><authorization><expiration>"
							+ date(System.currentTimeMillis() + 3600000) + "</expiration><user>" + baseUrl + "/user</user></authorization>");
				} else {
					c.reply(401, null, new byte[0]);
				}
				return;
			}
			// The header must equal the token URL exactly, with no scheme prefix.
			if (token == null || !token.equals(c.header("Authorization"))) {
				c.reply(401, null, new byte[0]);
				return;
			}
			// The user document carries the quota limit and usage, with magicBriefcase pointing at
			// the root folder's ref.
			if (p.equals("/user")) {
				c.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><user><username>" + USER
						+ "</username><nickname>tester</nickname><salt>x</salt><quota><limit>" + quota + "</limit><usage>" + used()
						+ "</usage></quota><workspaces>" + baseUrl + "/user/workspaces/contents</workspaces><syncfolders>" + baseUrl
						+ "/user/syncfolders/contents</syncfolders><deleted>" + baseUrl + "/folder/deleted</deleted><magicBriefcase>"
						+ ref(root) + "</magicBriefcase><webArchive>" + baseUrl + "/folder/webarchive</webArchive><mobilePhotos>"
						+ baseUrl + "/folder/mobilephotos</mobilePhotos><albums>" + baseUrl + "/user/albums/contents</albums><recentActivities>"
						+ baseUrl + "/user/recentActivities/contents</recentActivities><receivedShares>" + baseUrl
						+ "/user/receivedShares/contents</receivedShares><publicLinks>" + baseUrl + "/user/publicLinks/contents</publicLinks>"
						+ "<maximumPublicLinkSize>25</maximumPublicLinkSize></user>");
				return;
			}
			// "/folder/<id>/contents" splits into "", "folder", "<id>", "contents"; an unknown id
			// or a kind that does not match the node gives 404.
			String[] parts = p.split("/");
			Node n = parts.length > 2 ? byId.get(parts[2]) : null;
			if (n == null || n.dir != parts[1].equals("folder")) {
				c.reply(404, null, new byte[0]);
			} else if (parts.length == 4 && parts[3].equals("contents")) {
				// With five children, start 0 returns entries 0 to 3 with hasMore true, then start
				// 3 returns entries 3 to 5 with hasMore false.
				int start = c.query.containsKey("start") ? Integer.parseInt(c.query.get("start")) : 0;
				int end = Math.min(n.children.size(), start + PAGE);
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><collectionContents start=\""
						+ start + "\" hasMore=\"" + (end < n.children.size()) + "\" end=\"" + end + "\">");
				for (Node child : n.children.subList(start, end)) {
					if (child.dir) {
						xml.append("<collection type=\"folder\"><displayName>").append(esc(child.name)).append("</displayName><ref>")
								.append(ref(child)).append("</ref><contents>").append(ref(child)).append("/contents</contents></collection>");
					} else {
						xml.append("<file><displayName>").append(esc(child.name)).append("</displayName><ref>").append(ref(child))
								.append("</ref><size>").append(child.data.length).append("</size><lastModified>").append(date(child.modified))
								.append("</lastModified><mediaType>text/plain</mediaType><presentOnServer>true</presentOnServer><fileData>")
								.append(ref(child)).append("/data</fileData></file>");
					}
				}
				c.xml(200, xml.append("</collectionContents>").toString());
			} else if (parts.length == 4 && parts[3].equals("data")) {
				// PUT on /data replaces the bytes and answers 204; any other method downloads
				// them.
				if (c.method.equals("PUT")) {
					n.data = c.body;
					c.reply(204, null, new byte[0]);
				} else {
					c.bytes(n.data);
				}
			} else if (c.method.equals("POST")) {
				// a new folder or file in the folder n
				Element e = xml(c);
				String name = text(e, "displayName");
				if (n.child(name) != null) {
					c.reply(409, null, new byte[0]);
					return;
				}
				Node created = add(n, name, e.getTagName().equals("folder"), null);
				c.exchange.getResponseHeaders().set("Location", ref(created));
				c.reply(201, null, new byte[0]);
			} else if (c.method.equals("PUT")) {
				// parent holds a full folder ref, and its id is the part after the last '/'. One
				// PUT both moves and renames, and a rename keeps the same parent.
				Element e = xml(c);
				String parent = text(e, "parent");
				move(n, byId.get(parent.substring(parent.lastIndexOf('/') + 1)), text(e, "displayName"));
				c.reply(200, null, new byte[0]);
			} else if (c.method.equals("DELETE")) {
				remove(n);
				c.reply(204, null, new byte[0]);
			}
		}
	}

	private static FakeSugarsync sServer;

	/**
	 * Starts the server lazily and sets the base URL property only on that first start.
	 */
	public static FakeSugarsync server() throws Exception {
		if (sServer == null) {
			sServer = new FakeSugarsync();
			System.setProperty("sugarsync.base.url", sServer.start());
		}
		return sServer;
	}

	/**
	 * The username is always USER; only the password varies between tests.
	 */
	private static FileSystem create(String password) {
		SugarsyncPlugin plugin = new SugarsyncPlugin();
		CloudStoragePlugin iface = (CloudStoragePlugin) plugin.getInterface(new Identifier(plugin, 4, 0));
		return iface.createFileSystem(new FileSystemDescriptor().setDisplayName("SugarSync").setUsername(USER).setPassword(password));
	}

	private static List<String> names(List<SEFile> files) {
		List<String> names = new ArrayList<>();
		for (SEFile f : files) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
		Collections.sort(names);
		return names;
	}

	/**
	 * Returns the first file with that name, or null when none matches.
	 */
	private static SEFile named(List<SEFile> files, String name) {
		for (SEFile f : files) if (f.getName().equals(name)) return f;
		return null;
	}

	@Test
	public void browseDownloadUploadMkdirRenameMoveDeleteQuota() throws Exception {
		FakeSugarsync server = server();
		FakeCloud.Node docs = server.add(server.root, "docs", true, null);
		server.add(docs, "a.txt", "hello sugarsync");
		// docs plus four empty files gives the root five entries, more than one page.
		for (String name : new String[]{"p1", "p2", "p3", "p4"}) server.add(server.root, name, "");

		FileSystem fs = create(PASSWORD);
		SEFile root = fs.openFileSystem(null);
		// more than one page of contents
		assertEquals(List.of("docs/", "p1", "p2", "p3", "p4"), names(fs.list(root)));

		SEFile dir = named(fs.list(root), "docs");
		SEFile fileA = fs.list(dir).get(0);
		assertEquals("/docs/a.txt", fileA.getPath());
		// 15 is the byte length of "hello sugarsync".
		assertEquals(15, fileA.getSize());
		assertEquals(1500000000000L, fileA.getTimestamp());
		assertEquals("hello sugarsync", new String(FakeCloud.bytes(fs.read(fileA)), StandardCharsets.UTF_8));
		// Reading from offset 6 skips "hello " and leaves "sugarsync".
		assertEquals("sugarsync", new String(FakeCloud.bytes(fs.read(fileA, 6)), StandardCharsets.UTF_8));

		byte[] data = "uploaded bytes".getBytes(StandardCharsets.UTF_8);
		// The "&" in the name checks that the plugin escapes displayName when it creates the file.
		SEFile b = fs.getFileInstance("/docs/b & c.txt", fileA);
		assertFalse(b.exists());
		assertTrue(fs.write(SEInputStreamWrapper.wrap(new ByteArrayInputStream(data), data.length), b));
		assertArrayEquals(data, server.find("/docs/b & c.txt").data);

		SEFile sub = fs.getFileInstance("/docs/sub", dir);
		assertTrue(fs.mkdir(sub));
		assertTrue(server.find("/docs/sub").dir);

		assertTrue(fs.rename(fileA, "c.txt"));
		assertNull(server.find("/docs/a.txt"));
		assertEquals("hello sugarsync", FakeCloud.text(server.find("/docs/c.txt")));

		// The target changes both folder and name, which the server does in one PUT.
		assertTrue(fs.move(b, fs.getFileInstance("/docs/sub/b.txt", b)));
		assertArrayEquals(data, server.find("/docs/sub/b.txt").data);

		// The list is fetched again because the rename changed the file's name.
		fs.delete(named(fs.list(dir), "c.txt"));
		assertNull(server.find("/docs/c.txt"));
		assertEquals(List.of("sub/"), names(fs.list(dir)));

		Quota quota = fs.getQuota("/");
		assertEquals(server.quota, quota.getTotalSpace());
	}

	@Test
	public void wrongPasswordIsAnAuthError() throws Exception {
		server();
		try {
			// Wrong credentials get 401 at /app-authorization, which the plugin reports with the
			// auth_error string.
			create("wrong").openFileSystem(null);
			fail();
		} catch (SEException e) {
			assertEquals(ResUtils.getString(R.string.auth_error), e.getMessage());
		}
	}

	@Test
	public void serviceDatesParseWithTheirOffset() {
		// Offsets with and without a colon are accepted, and both strings name the same instant;
		// text in another form gives 0.
		assertEquals(1500000000000L, SugarSync.parseDate("2017-07-14T05:40:00.000+03:00"));
		assertEquals(1500000000000L, SugarSync.parseDate("2017-07-13T19:40:00.000-0700"));
		assertEquals(0, SugarSync.parseDate("14 July 2017"));
	}
}
