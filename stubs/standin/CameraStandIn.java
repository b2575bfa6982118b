// Stand-in for an IP camera's HTTP control interface: a plain server on 127.0.0.1 that records each
// request path (pan moves and stops, live stream) and answers 200 with the pan state it now has.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class CameraStandIn {
	private final HttpServer server;
	private final List<String> requests = new ArrayList<>();
	private String panning = "still";

	public CameraStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().toString();
			byte[] body = record(path).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
	}

	private synchronized String record(String path) {
		System.out.println("[camera] " + path);
		requests.add(path);
		if (path.startsWith("/pan/"))
			panning = path.endsWith("/stop") ? "still" : "panning " + path.substring(5);
		return "camera " + panning + "\n";
	}

	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
