// Stand-in for the vendor's cloud relay (Socket.IO over TLS, netty-socketio): clients that join its channel get each "message" handed to the home controller stand-in, and its replies back as "message" events.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CloudRelay {

    public static final int PORT = 1443;

    private final HomeController controller;
    private final String channel;
    private final SocketIOServer server;
    private final ObjectMapper json = new ObjectMapper();
    private final List<String> log = new ArrayList<>();

    public CloudRelay(HomeController controller, String channel) throws Exception {
        this.controller = controller;
        this.channel = channel;
        StandInTls.setUp();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(PORT);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new ByteArrayInputStream(StandInTls.keyStoreBytes()));
        config.setKeyStorePassword(StandInTls.PASSWORD);
        // Lets a later start in the same run bind the port again straight away.
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);

        server.addConnectListener(client -> log("connect " + client.getSessionId()));
        server.addDisconnectListener(client -> log("disconnect " + client.getSessionId()));
        server.addEventListener("join_channel", String.class, (client, id, ack) -> {
            if (channel.equals(id)) {
                client.joinRoom(id);
                log("join " + id);
            } else {
                log("join refused " + id);
                client.sendEvent("error", "Unknown channel " + id);
            }
        });
        server.addEventListener("message", Object.class, (client, data, ack) -> relay(client, data));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    /** What the relay saw: connects, joins, messages handed on, replies and dropped messages. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    private void relay(SocketIOClient client, Object data) throws Exception {
        JSONObject command = data instanceof String ? new JSONObject((String) data)
                : new JSONObject(json.writeValueAsString(data));
        if (!client.getAllRooms().contains(channel)) {
            log("dropped " + command);
            client.sendEvent("error", "Join a channel first");
            return;
        }
        log("message " + command);
        for (JSONObject reply : controller.handle(command)) {
            log("reply " + reply);
            client.sendEvent("message", json.readValue(reply.toString(), Map.class));
        }
    }

    private synchronized void log(String line) {
        log.add(line);
    }
}
