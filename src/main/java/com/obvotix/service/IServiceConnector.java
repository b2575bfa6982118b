/*
 * Contract for a connection to the server: callers connect, disconnect, check whether it is
 * connected and send messages as JSON or as plain text, and a delegate receives connect, message,
 * disconnect, error, server-version and no-setup callbacks.
 */
package com.obvotix.service;

import org.json.JSONObject;

public interface IServiceConnector {
    /**
     * The delegate interface to receive callbacks from the connection object.
     */
    interface ServiceConnectorDelegate {
        void onConnect();
        void onServerMessage(String message);
        void onDisconnect(String message);
        void onError(Exception error);
        void onServerVersionReceived(String serverVersion);
        void onNoSetup(String message);
    }

    public void disconnect();
    public void connect();
    public boolean isConnected();
    public void sendMessage(JSONObject message);
    public void sendMessage(String message);
}
