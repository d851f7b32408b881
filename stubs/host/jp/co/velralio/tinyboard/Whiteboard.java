/*
 * Stand-in for the interactive whiteboard's Web API (a device), not the device: a plain server
 * on this machine's loopback address only.
 * - v2: HTTPS on port 50005 (the app fixes it) with a self-signed key that the JDK's keytool makes
 *   at start; Basic auth "iwbuser:<passcode>". POST /api/v2/files -> 201 {"uri": ...},
 *   PUT that uri -> 200, DELETE it -> 200.
 * - v1: plain HTTP on a port of its own (host "localhost:" + v1Port()). GET /api/capability,
 *   POST /api/v1/storage/services -> {"id": ...}, POST .../services/{id}/display with the
 *   passcode as Authorization -> {"uri": ...}, PUT that uri -> 200,
 *   DELETE /api/v1/storage/services {"id": ...} -> 200.
 * A wrong passcode gets 401. Each upload is kept, and each deletion, so that a run can read them.
 */
package jp.co.velralio.tinyboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Whiteboard {
	public static final int V2_PORT = 50005;

	/** One uploaded file. */
	public static class Upload {
		public final byte[] bytes;
		public final String contentType;

		Upload(byte[] bytes, String contentType) {
			this.bytes = bytes;
			this.contentType = contentType;
		}

		/** Width and height of each page of an uploaded PDF, read from its MediaBox entries. */
		public List<float[]> pageSizes() {
			List<float[]> sizes = new ArrayList<>();
			Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]")
					.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
			while (box.find()) {
				sizes.add(new float[] {
						Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
						Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)) });
			}
			return sizes;
		}
	}

	public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
	/** The v2 file uris and v1 service ids deleted. */
	public final List<String> deleted = Collections.synchronizedList(new ArrayList<>());

	private final String _passcode;
	private final AtomicInteger _lastId = new AtomicInteger();
	private final HttpsServer _v2;
	private final HttpServer _v1;

	public Whiteboard(String passcode) throws Exception {
		_passcode = passcode;
		_v2 = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), V2_PORT), 0);
		_v2.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		_v2.createContext("/api/v2/files", this::v2);
		_v2.start();
		_v1 = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		_v1.createContext("/api/", this::v1);
		_v1.start();
	}

	public int v1Port() {
		return _v1.getAddress().getPort();
	}

	public void stop() {
		_v2.stop(0);
		_v1.stop(0);
	}

	private static SSLContext selfSignedContext() throws Exception {
		char[] password = "whiteboard".toCharArray();
		File keyStoreFile = File.createTempFile("whiteboard", ".p12");
		keyStoreFile.delete();
		try {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
					"-genkeypair", "-alias", "whiteboard", "-keyalg", "RSA", "-dname", "CN=localhost",
					"-validity", "1", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
					"-storepass", "whiteboard", "-keypass", "whiteboard")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStoreFile)) {
				keyStore.load(in, password);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} finally {
			keyStoreFile.delete();
		}
	}

	private void v2(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		String auth = "Basic " + Base64.getEncoder().encodeToString(("iwbuser:" + _passcode).getBytes(StandardCharsets.UTF_8));
		String method = exchange.getRequestMethod();
		if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			reply(exchange, 401, "");
		} else if (method.equals("POST") && path.equals("/api/v2/files")) {
			String uri = "https://" + exchange.getRequestHeaders().getFirst("Host") + path + "/" + _lastId.incrementAndGet();
			reply(exchange, 201, "{\"uri\": \"" + uri + "\"}");
		} else if (method.equals("PUT") && path.startsWith("/api/v2/files/")) {
			uploads.add(new Upload(body, exchange.getRequestHeaders().getFirst("Content-Type")));
			reply(exchange, 200, "");
		} else if (method.equals("DELETE") && path.startsWith("/api/v2/files/")) {
			deleted.add("https://" + exchange.getRequestHeaders().getFirst("Host") + path);
			reply(exchange, 200, "");
		} else {
			reply(exchange, 404, "");
		}
	}

	private void v1(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		boolean passcode = _passcode.equals(exchange.getRequestHeaders().getFirst("Authorization"));
		String services = "/api/v1/storage/services";
		if (method.equals("GET") && path.equals("/api/capability")) {
			reply(exchange, 200, "{\"paths\": [\"/v1/storage\"]}");
		} else if (method.equals("POST") && path.equals(services)) {
			reply(exchange, 200, "{\"id\": \"" + _lastId.incrementAndGet() + "\"}");
		} else if (method.equals("DELETE") && path.equals(services)) {
			Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(body, StandardCharsets.UTF_8));
			deleted.add(id.find() ? id.group(1) : "");
			reply(exchange, 200, "");
		} else if (!passcode && path.startsWith(services + "/")) {
			reply(exchange, 401, "");
		} else if (method.equals("POST") && path.startsWith(services + "/") && path.endsWith("/display")) {
			String uri = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.replace("/display", "/file");
			reply(exchange, 200, "{\"uri\": \"" + uri + "\"}");
		} else if (method.equals("PUT") && path.startsWith(services + "/") && path.endsWith("/file")) {
			uploads.add(new Upload(body, exchange.getRequestHeaders().getFirst("Content-Type")));
			reply(exchange, 200, "");
		} else {
			reply(exchange, 404, "");
		}
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
