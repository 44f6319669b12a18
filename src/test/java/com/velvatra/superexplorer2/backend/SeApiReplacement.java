package com.velvatra.superexplorer2.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvatra.superexplorer2.common.backend.BackendManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement of the app's backend for tests (the real one can't be had): a small HTTP server on
 * loopback answering the SeApi calls with the JSON the client parses. It serves two colour schemes
 * and refuses every licence, trial and redeem code. One server for the whole test JVM; the app's
 * client is pointed at it through {@link BackendManager#ROOT_URL_PROPERTY}.
 */
public final class SeApiReplacement {

	/** Version of the served colour schemes. */
	public static final long SCHEMES_VERSION = 7;

	/** Paths of the requests received, e.g. "POST checkTrial/abc". */
	public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

	private static HttpServer sServer;

	private SeApiReplacement() {
	}

	/** Starts the server once and points the app's backend client at it. */
	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			sServer.createContext("/_ah/api/seApi/v1/", SeApiReplacement::handle);
			sServer.start();
		}
		System.setProperty(BackendManager.ROOT_URL_PROPERTY,
				"http://127.0.0.1:" + sServer.getAddress().getPort() + "/_ah/api/");
		resetClient();
	}

	/** Points the app's backend client back at its own (unreachable) root URL. */
	public static void stop() {
		System.clearProperty(BackendManager.ROOT_URL_PROPERTY);
		resetClient();
	}

	/** Drops the client a test of this JVM built earlier, so the next one reads the root URL anew. */
	private static void resetClient() {
		try {
			java.lang.reflect.Field api = BackendManager.class.getDeclaredField("sApi");
			api.setAccessible(true);
			api.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/_ah/api/seApi/v1/".length());
		REQUESTS.add(exchange.getRequestMethod() + " " + path);
		String[] parts = path.split("/");
		String json;
		switch (parts[0]) {
			case "version":
				json = "{\"version\":\"" + SCHEMES_VERSION + "\"}";
				break;
			case "colorschemecollection":
				json = "{\"items\":["
						+ "{\"id\":\"loopback_sea\",\"name\":\"Loopback Sea\",\"colorPrimary\":\"#123456\","
						+ "\"colorAccent\":\"#ff8800\",\"backgroundLight\":\"#eeeeee\",\"backgroundDark\":\"#111111\","
						+ "\"state\":0,\"timestamp\":\"" + System.currentTimeMillis() + "\"},"
						+ "{\"id\":\"loopback_gone\",\"name\":\"Loopback Gone\",\"colorPrimary\":\"#654321\","
						+ "\"colorAccent\":\"#00ff00\",\"backgroundLight\":\"#ffffff\",\"backgroundDark\":\"#000000\","
						+ "\"state\":1,\"timestamp\":\"1000\"}]}";
				break;
			case "checkLicense":
				json = "{\"componentId\":\"" + parts[2] + "\",\"licensed\":false}";
				break;
			case "checkTrial":
			case "checkSale":
				json = "{\"active\":false,\"timeLeft\":\"0\"}";
				break;
			case "redeemCode":
				json = "{\"successful\":false,\"inUse\":false,\"outdated\":false}";
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
