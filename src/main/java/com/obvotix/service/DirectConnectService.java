/*
 * Opens a plain WebSocket to the configured host and port and forwards each text frame to
 * commandReceived. Binary frames are turned into a hex string first. Connection changes go to the
 * delegate, which is ConnectionFactory when that class builds this connector. Unlike the cloud
 * connector it has no retry throttle, and send or disconnect failures are swallowed silently.
 */
package com.obvotix.service;

import android.content.Context;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;
import com.crittercism.app.Crittercism;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.Settings;

import java.net.URI;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DirectConnectService extends ServiceConnector implements IServiceConnector {
	 String ipAddress;
	 int port;
	 WebSocketClient client;
	 String TAG ="InControl DirectConnect";
	 List<BasicNameValuePair> extraHeaders = Arrays.asList(
		        new BasicNameValuePair("Cookie", "session=abcd")
		    );
	 
	public DirectConnectService(Context context, String ipAddress, int port, ServiceConnectorDelegate delegate) {
		super(context);
		this.ipAddress = ipAddress;
		this.port = port;
		this.delegate = delegate;
	}
	/**
	 * Set in the listener's onConnect and cleared on disconnect, error or disconnect();
	 * isConnected returns it.
	 */
	boolean connected;
	@Override
	public void connect() {
		final DirectConnectService service = this;
		String server = "ws://" + ipAddress + ":" + port;
		try
		{
			Crittercism.setUsername(Settings.getServerHost(context));
		}
		catch(Exception ex)
		{
			
		}
		
		
		URI fullUri = null;
		try
		{
			// A host that does not form a valid URI, such as one containing a space, makes create
			// throw. No client is built in that case, and the delegate only gets a message.
			fullUri = URI.create(server);
		}
		catch (IllegalArgumentException IAEx) {
		    // No Java-valid URI format found. Output an error message.
		    if (delegate!=null)
		    {
		        delegate.onServerMessage(context.getString(R.string.message_invalid_host));
		    }    
		}
		catch (Exception ex) {
		    // Any other failure is reported as an error.
		    if (delegate!=null)
		    {
		        delegate.onError(ex);
		    }
		}
		if (fullUri != null) {
			// The listener drives all state changes, and the fixed Cookie header is sent with the
			// handshake.
			client = new WebSocketClient(fullUri, new WebSocketClient.Listener() {
				@Override
				public void onConnect() {
					Log.d(TAG, "Connected!");
					connected = true;
					if (delegate!=null)
						delegate.onConnect();
				}

				@Override
				public void onMessage(String message) {
					Log.d(TAG, String.format("Got string message! %s", message));
					service.commandReceived(message);
				}

				@Override
				public void onMessage(byte[] data) {
					Log.d(TAG, String.format("Got binary message! %s", toHexString(data)));

					// Binary data reaches commandReceived as hex text; for example, the single
					// byte 0x7b becomes "7b".
					service.commandReceived(toHexString(data));
				}

				@Override
				public void onDisconnect(int code, String reason) {
					connected = false;
					Log.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));
					if (delegate!=null)
						delegate.onDisconnect(reason);
				}

				@Override
				public void onError(Exception error) {
					connected = false;
					Log.e(TAG, "Error!", error);
					if (delegate!=null)
						delegate.onError(error);
				}
			}, extraHeaders);
			client.connect();
		}
		
	}
	@Override
	public void sendMessage(String message) {
		try
		{
		  // Failures, including a client that was never created, are swallowed, so the message is
		  // lost without notice.
		  client.send(message);
		}
		catch(Exception ex)
		{
			
		}
	}
	@Override
	public void sendMessage(JSONObject message) {
		try
		{
			client.send(message.toString());
		}
		catch(Exception ex)
		{
			
		}
	}
	@Override
	public void disconnect() {

		try
		{
			 // Cleared before client.disconnect, so isConnected reads false even if that call
			 // throws.
			 connected = false;
			 client.disconnect();
		}
		catch(Exception ex)
		{
			
		}
	}
	@Override
	public boolean isConnected() {
		return connected;
	}
	/**
	 * Same output as CloudConnectService.toHexString: two lowercase hex digits per byte, with
	 * negative bytes taken as unsigned.
	 */
	public static String toHexString(byte[] bytes) {
	    StringBuilder sb = new StringBuilder(bytes.length * 2);

	    Formatter formatter = new Formatter(sb);
	    try
	    {
	    for (byte b : bytes)
	        formatter.format("%02x", b);
	    }
	    finally
	    {
	      formatter.close();
	    }

	    return sb.toString();
	}
}
