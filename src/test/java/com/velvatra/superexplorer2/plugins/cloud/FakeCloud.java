/*
 * Serves an in-memory tree of Node objects over HTTP on a loopback port so cloud plugins can be
 * tested against it. Tests build the tree with add, move and remove, call start for a base URL and
 * point a client at it. Each request is read into a Call, logged and passed to the subclass's
 * serve while holding the same lock the tree methods take, so those methods never interleave with
 * a request being served. The static helpers parse query strings, read streams and run work on a
 * separate thread.
 */
package com.velvatra.superexplorer2.plugins.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test replacement for a cloud storage server: an in-memory tree of files served on loopback by
 * com.sun.net.httpserver. Each subclass speaks one service's protocol in serve().
 */
public abstract class FakeCloud implements HttpHandler {

	/**
	 * One file or folder. Its id is fixed at creation and keys byId, while name and parent change
	 * on move. A folder keeps its entries in children in insertion order, which is the order
	 * listings return.
	 */
	public static class Node {
		public final String id;
		public String name;
		public Node parent;
		public final boolean dir;
		public byte[] data = new byte[0];
		public long modified = 1500000000000L;
		public final List<Node> children = new ArrayList<>();

		Node(String id, String name, boolean dir) {
			this.id = id;
			this.name = name;
			this.dir = dir;
		}

		/**
		 * Walks up through the parents. The root answers "/", and that "/" is dropped before
		 * joining so a child of the root gets "/docs" rather than "//docs"; a.txt inside docs then
		 * gives "/docs/a.txt".
		 */
		public String path() {
			if (parent == null) return "/";
			String p = parent.path();
			return (p.equals("/") ? "" : p) + "/" + name;
		}

		/**
		 * Linear scan by exact name, returning null if nothing matches. If two children share a
		 * name, the one added first wins.
		 */
		public Node child(String childName) {
			for (Node n : children) if (n.name.equals(childName)) return n;
			return null;
		}
	}

	/**
	 * Every node, the root included, keyed by id so services that address items by id can look
	 * them up; remove drops entries here too.
	 */
	public final Map<String, Node> byId = new LinkedHashMap<>();
	public final Node root;
	public long quota = 1000000;
	/** The token a request must carry; requests without it are refused. */
	public String token;
	/**
	 * One "METHOD path" entry per request, in arrival order.
	 */
	public final List<String> log = new ArrayList<>();
	public String baseUrl;
	private HttpServer mServer;
	private int mNextId;

	protected FakeCloud(String token) {
		this.token = token;
		root = new Node(newId(), "", true);
		byId.put(root.id, root);
	}

	/**
	 * Ids are "id" plus a counter and are never reused, even after remove. The root takes "id0".
	 */
	private String newId() {
		return "id" + (mNextId++);
	}

	/**
	 * Appends at the end of parent's children and registers the node by id. Null data keeps the
	 * empty array, which is how folders and empty files are made; the name is not checked against
	 * existing children.
	 */
	public synchronized Node add(Node parent, String name, boolean dir, byte[] data) {
		Node n = new Node(newId(), name, dir);
		if (data != null) n.data = data;
		n.parent = parent;
		parent.children.add(n);
		byId.put(n.id, n);
		return n;
	}

	public Node add(Node parent, String name, String text) {
		return add(parent, name, false, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Empty segments are skipped, so "/docs/a.txt", "docs/a.txt" and "/docs//a.txt" resolve alike,
	 * and "" or "/" gives the root. Returns null at the first missing segment.
	 */
	public synchronized Node find(String path) {
		Node n = root;
		for (String segment : path.split("/")) {
			if (segment.isEmpty()) continue;
			n = n.child(segment);
			if (n == null) return null;
		}
		return n;
	}

	/**
	 * Serves both rename (same parent) and move; the node keeps its id and goes to the end of
	 * newParent's children.
	 */
	public synchronized void move(Node n, Node newParent, String newName) {
		n.parent.children.remove(n);
		n.parent = newParent;
		n.name = newName;
		newParent.children.add(n);
	}

	public synchronized void remove(Node n) {
		n.parent.children.remove(n);
		// Iterates over a copy because each recursive call removes the child from n.children
		// during the loop.
		for (Node c : new ArrayList<>(n.children)) remove(c);
		byId.remove(n.id);
	}

	/**
	 * Only file bytes count; folders hold an empty array.
	 */
	public synchronized long used() {
		long sum = 0;
		for (Node n : byId.values()) sum += n.data.length;
		return sum;
	}

	public static String text(Node n) {
		return new String(n.data, StandardCharsets.UTF_8);
	}

	public String start() throws IOException {
		// Port 0 lets the system pick a free port; the real one is read back for baseUrl.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
		baseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
		return baseUrl;
	}

	public void stop() {
		if (mServer != null) mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// The body is read here, outside the lock; only logging and serving are serialized.
		Call call = new Call(exchange);
		synchronized (this) {
			log.add(call.method + " " + call.path);
			try {
				serve(call);
			} catch (Throwable t) {
				t.printStackTrace();
				call.reply(500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	protected abstract void serve(Call call) throws Exception;

	/** One request and its reply. */
	public static class Call {
		public final HttpExchange exchange;
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final byte[] body;

		Call(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			// When the override header is present its value replaces the request line's method.
			method = override != null ? override : exchange.getRequestMethod();
			// getPath returns the decoded path, so a folder named "my docs" arrives with its
			// space, while the raw query is decoded by parse.
			path = exchange.getRequestURI().getPath();
			query = parse(exchange.getRequestURI().getRawQuery());
			InputStream in = exchange.getRequestBody();
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new java.util.zip.GZIPInputStream(in);
			body = readAll(in);
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public Map<String, String> form() {
			return parse(bodyText());
		}

		public void reply(int status, String type, byte[] data) throws IOException {
			if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
			// HttpServer takes -1 as no body, so an empty reply such as a 204 sends only headers.
			exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		}

		public void json(int status, String json) throws IOException {
			reply(status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		}

		public void xml(int status, String xml) throws IOException {
			reply(status, "application/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
		}

		/** Parts of a multipart/form-data body by field name. */
		public Map<String, byte[]> parts() {
			String type = header("Content-Type");
			// The boundary is the text after "boundary=" with quotes removed, prefixed by the two
			// dashes that start each delimiter.
			String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
			// ISO-8859-1 maps each byte to one char and back, so binary content survives the round
			// trip through String.
			String all = new String(body, StandardCharsets.ISO_8859_1);
			Map<String, byte[]> parts = new LinkedHashMap<>();
			for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
				int headersEnd = part.indexOf("\r\n\r\n");
				// Pieces with no blank line ending their headers, such as the preamble and the
				// closing "--" tail, are skipped.
				if (headersEnd < 0) continue;
				java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
				if (!name.find()) continue;
				// Content runs from after the blank line to the CRLF before the next boundary:
				// "name=\"file\"\r\n\r\nabc\r\n" yields "abc".
				String content = part.substring(headersEnd + 4, part.length() - 2);
				parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			}
			return parts;
		}

		/** The data from the offset a Range header ("bytes=N-") asks for, else all of it. */
		public void bytes(byte[] data) throws IOException {
			String range = header("Range");
			// Only the start offset is used: for "hello box", "bytes=6-" gives 6 and a 206 reply
			// of "box". Without the header, all 9 bytes go back with 200.
			int from = range != null ? Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
			byte[] part = java.util.Arrays.copyOfRange(data, from, data.length);
			reply(range != null ? 206 : 200, "application/octet-stream", part);
		}
	}

	/**
	 * Keys and values are form-decoded as UTF-8, so "+" becomes a space. A pair without "=" maps
	 * to "", a repeated key keeps its last value, and null or empty input gives an empty map.
	 */
	public static Map<String, String> parse(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	public static String quote(String s) {
		return org.json.JSONObject.quote(s);
	}

	/** Runs work on a thread without a looper, as the panel's workers do, and returns its result. */
	public static <T> T onWorker(Callable<T> work) throws Exception {
		// Holds the work's result or a Failure, so a thrown error is told apart from any normal
		// return, null included.
		AtomicReference<Object> result = new AtomicReference<>();
		Thread thread = new Thread(() -> {
			try {
				result.set(work.call());
			} catch (Throwable t) {
				result.set(new Failure(t));
			}
		});
		thread.start();
		// Waits at most 60 seconds and then uses whatever value is held at that moment.
		thread.join(60000);
		Object value = result.get();
		if (value instanceof Failure) {
			Throwable t = ((Failure) value).error;
			// Exceptions are rethrown unchanged; other throwables, such as Errors, are wrapped in
			// AssertionError.
			if (t instanceof Exception) throw (Exception) t;
			throw new AssertionError(t);
		}
		@SuppressWarnings("unchecked") T typed = (T) value;
		return typed;
	}

	private static class Failure {
		final Throwable error;

		Failure(Throwable error) {
			this.error = error;
		}
	}

	/**
	 * Closes the stream even when reading fails.
	 */
	public static byte[] bytes(InputStream in) throws IOException {
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}
}
