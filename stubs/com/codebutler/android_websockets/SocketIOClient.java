// Replacement for android-websockets' SocketIOClient (no registry serves it): the members the app calls, handing on to io.socket:socket.io-client.
package com.codebutler.android_websockets;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOClient {

    public interface Handler {
        void onConnect();

        void on(String event, JSONArray arguments);

        void onMessage(String message);

        void onJSON(JSONObject json);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final Handler mHandler;
    private final Socket mSocket;

    public SocketIOClient(URI uri, Handler handler) {
        mHandler = handler;
        IO.Options options = new IO.Options();
        // Like the original library: one WebSocket per client, no automatic reconnection
        // (the app reconnects on its own after onDisconnect / onError).
        options.forceNew = true;
        options.reconnection = false;
        options.transports = new String[] { WebSocket.NAME };
        mSocket = IO.socket(uri, options);

        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                mHandler.onConnect();
            }
        });
        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String reason = args.length > 0 ? String.valueOf(args[0]) : "";
                // WebSocket close codes: normal closure when either side asked for it, abnormal otherwise.
                int code = reason.equals("io client disconnect") || reason.equals("io server disconnect") ? 1000 : 1006;
                mHandler.onDisconnect(code, reason);
            }
        });
        mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Object error = args.length > 0 ? args[0] : null;
                mHandler.onError(error instanceof Exception ? (Exception) error
                        : new Exception("Socket.IO connect error: " + error));
            }
        });
        // Every event the server sends (name first, then its arguments) reaches Handler.on.
        mSocket.onAnyIncoming(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONArray arguments = new JSONArray();
                for (int i = 1; i < args.length; i++) {
                    if (!(args[i] instanceof Ack)) {
                        arguments.put(args[i]);
                    }
                }
                // android-websockets' client passed Socket.IO message and JSON frames to onMessage
                // and onJSON; this stub never calls those two.
                mHandler.on(String.valueOf(args[0]), arguments);
            }
        });
    }

    public void connect() {
        mSocket.connect();
    }

    public void disconnect() {
        mSocket.disconnect();
    }

    public void emit(String name, JSONArray args) throws JSONException {
        Object[] values = new Object[args.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = args.get(i);
        }
        mSocket.emit(name, values);
    }

    // A bare JSON message (Socket.IO 0.9's "json" frame) is what servers see as a "message" event.
    public void emit(JSONObject message) {
        mSocket.emit("message", message);
    }
}
