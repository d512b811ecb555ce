// Stand-in for the Maynstall control server (the server the command-line tools and the online
// installer sign in to at /pulse/action/*), which is not in the repository and no registry serves;
// written from the requests its callers in this code base send and the replies they read.
package org.eclipse.maynstall.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * A small control server on loopback. POST /pulse/action/&lt;action&gt; takes
 * {@code <pulse><session .../><request .../></pulse>} and answers
 * {@code <pulse><session .../><response .../></pulse>}, an {@code <exception class message/>}, or
 * binary data; GET /pulse/action/* with ?ping= answers a connectivity check. Its state is a data
 * directory (see DataStore). Actions are registered by name (register), so a program adds only
 * the actions it needs.
 *
 * <pre>java -cp &lt;classes&gt; org.eclipse.maynstall.server.ControlServer &lt;data dir&gt; [port]</pre>
 *
 * (port 0 or none: a free port, printed at start).
 */
public class ControlServer {

	/** A session attribute that names the signed-in user's session. */
	public static final String SESSION_TOKEN = "pulse.session";

	private final HttpServer http;
	private final DataStore store;
	private final KeyPair keyPair;
	private final Map<String, Action> actions = new HashMap<String, Action>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final UpdateSiteCacheRefresher refresher;

	public ControlServer(File dataDirectory, int port) throws IOException {
		store = new DataStore(dataDirectory);
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		CoreActions.registerAll(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/pulse/action/", this::handle);
		refresher = new UpdateSiteCacheRefresher(store);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: ControlServer <data directory> [port]");
			System.exit(2);
		}
		ControlServer server = new ControlServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		server.start();
		System.out.println("Control server at http://127.0.0.1:" + server.getPort() + "/ on " + new File(args[0]).getAbsolutePath());
	}

	public void start() {
		http.start();
		refresher.start();
	}

	public void stop() {
		refresher.interrupt();
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public DataStore getStore() {
		return store;
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}

	public void register(String name, Action action) {
		actions.put(name, action);
	}

	/** Opens a session for user; its token goes back to the client as a session attribute. */
	String openSession(String user, ActionCall call) {
		String token = java.util.UUID.randomUUID().toString();
		sessions.put(token, user);
		call.setSessionAttribute(SESSION_TOKEN, token);
		return token;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String name = exchange.getRequestURI().getPath().substring("/pulse/action/".length());
			if ("GET".equals(exchange.getRequestMethod())) {
				answerPing(exchange);
				return;
			}
			Document request;
			try (InputStream in = exchange.getRequestBody()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				request = factory.newDocumentBuilder().parse(in);
			}
			ActionCall call = new ActionCall(this, request);
			String token = call.getSessionAttribute(SESSION_TOKEN);
			call.setUser(token == null ? null : sessions.get(token));
			Action action = actions.get(name);
			try {
				if (action == null)
					throw new ActionFault("org.eclipse.maynstall.server.UnknownActionException", "No action " + name);
				action.run(call);
			} catch (ActionFault fault) {
				call.fail(fault);
			}
			if (call.getBinary() != null) {
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				send(exchange, call.getBinary());
			} else {
				exchange.getResponseHeaders().set("Content-Type", "text/xml");
				send(exchange, toBytes(call.getReply()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** The connectivity check: header, the ping echoed, the CRC32 of the data, the data (writeUTF). */
	private void answerPing(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String ping = "";
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("ping="))
					ping = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
			}
		}
		String data = "Pulse control server";
		CRC32 crc = new CRC32();
		crc.update(data.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("PULSE");
		out.writeUTF(ping);
		out.writeLong(crc.getValue());
		out.writeUTF(data);
		out.flush();
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		send(exchange, bytes.toByteArray());
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static byte[] toBytes(Document document) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	static Map<String, String> attributes(Element element) {
		Map<String, String> result = new HashMap<String, String>();
		if (element != null) {
			NamedNodeMap map = element.getAttributes();
			for (int i = 0; i < map.getLength(); i++)
				result.put(((Attr) map.item(i)).getName(), ((Attr) map.item(i)).getValue());
		}
		return result;
	}
}
