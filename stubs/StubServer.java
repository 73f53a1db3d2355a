package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A stand-in for the app's own HTTP server, on 127.0.0.1 only.
 * GET serves the file under the folder at the request's path, 404 when there is none.
 * POST answers a JSON-RPC call with the call itself as its result.
 * Start: java stubs/StubServer.java PORT FOLDER
 */
public class StubServer {

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			if ("POST".equals(exchange.getRequestMethod())) {
				reply(exchange, 200, ("{\"result\":" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8") + "}").getBytes("UTF-8"));
				return;
			}
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				reply(exchange, 404, new byte[0]);
				return;
			}
			reply(exchange, 200, Files.readAllBytes(file.toPath()));
		});
		server.start();
		return server;
	}

	// a body of known length goes out with its Content-Length
	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("serving " + args[1] + " on http://127.0.0.1:" + args[0]);
	}
}
