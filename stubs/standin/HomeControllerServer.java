// Stand-in for the home controller's WebSocket endpoint: a plain Java-WebSocket server on 127.0.0.1
// that hands each JSON command to HomeController and sends its replies back to the sender.
// Run alone: java standin.HomeControllerServer <data file> <port> <password> [camera port]
package standin;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeControllerServer extends WebSocketServer {
	private final HomeController controller;

	public HomeControllerServer(int port, HomeController controller) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.controller = controller;
		setReuseAddr(true);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		System.out.println("[home-controller] client connected from " + conn.getRemoteSocketAddress());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		System.out.println("[home-controller] client left (" + code + ")");
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		JSONObject command;
		try {
			command = new JSONObject(message);
		} catch (JSONException e) {
			System.out.println("[home-controller] unreadable command: " + message);
			conn.send("{\"commandType\":\"error\",\"serverMessage\":\"The home controller could not read the command.\"}");
			return;
		}
		for (JSONObject reply : controller.handle(command))
			if (conn.isOpen())
				conn.send(reply.toString());
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.out.println("[home-controller] error: " + ex);
	}

	@Override
	public void onStart() {
		System.out.println("[home-controller] listening on " + getAddress());
	}

	public static void main(String[] args) throws Exception {
		String data = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
		new HomeControllerServer(Integer.parseInt(args[1]), new HomeController(data, args[2])).start();
		if (args.length > 3)
			new CameraStandIn(Integer.parseInt(args[3])).start();
	}
}
