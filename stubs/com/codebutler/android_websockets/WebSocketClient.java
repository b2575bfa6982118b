// Stand-in for the com.codebutler android-websockets client (no registry serves it): same API, the real networking handed on to Java-WebSocket.
package com.codebutler.android_websockets;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

/**
 * connect() returns at once and connects on Java-WebSocket's own background thread; the listener is
 * called on that thread. As with the original client, a failure (refused connection, unknown host,
 * broken stream) is reported once through onError and is not followed by onDisconnect, while a close
 * by either side is reported through onDisconnect(code, reason). The extra headers go out on the
 * opening handshake.
 */
public class WebSocketClient {

	public interface Listener {
		void onConnect();

		void onMessage(String message);

		void onMessage(byte[] data);

		void onDisconnect(int code, String reason);

		void onError(Exception error);
	}

	private final URI mURI;
	private final Listener mListener;
	private final Map<String, String> mExtraHeaders = new LinkedHashMap<>();
	private Connection mConnection;

	public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
		mURI = uri;
		mListener = listener;
		if (extraHeaders != null) {
			for (BasicNameValuePair header : extraHeaders) {
				mExtraHeaders.put(header.getName(), header.getValue());
			}
		}
	}

	/**
	 * Does nothing while a connection is being made or is open; after a close or failure it starts a
	 * new one.
	 */
	public synchronized void connect() {
		if (mConnection != null && !mConnection.isClosed()) {
			return;
		}
		mConnection = new Connection();
		mConnection.setDaemon(true);
		mConnection.connect();
	}

	/**
	 * Throws IllegalStateException before connect() and Java-WebSocket's
	 * WebsocketNotConnectedException while the connection is not open.
	 */
	public void send(String data) {
		Connection connection;
		synchronized (this) {
			connection = mConnection;
		}
		if (connection == null) {
			throw new IllegalStateException("Socket not connected");
		}
		connection.send(data);
	}

	/**
	 * Starts the closing handshake and returns at once; onDisconnect follows when the connection has
	 * closed. A connection still being made is closed as soon as it opens, without onConnect.
	 */
	public synchronized void disconnect() {
		if (mConnection != null) {
			mConnection.mCloseRequested = true;
			mConnection.close();
		}
	}

	private class Connection extends org.java_websocket.client.WebSocketClient {
		private volatile boolean mFailed;
		private volatile boolean mCloseRequested;

		Connection() {
			super(mURI, mExtraHeaders);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			if (mCloseRequested) {
				close();
				return;
			}
			mListener.onConnect();
		}

		@Override
		public void onMessage(String message) {
			mListener.onMessage(message);
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			byte[] data = new byte[bytes.remaining()];
			bytes.get(data);
			mListener.onMessage(data);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			if (!mFailed) {
				mListener.onDisconnect(code, reason);
			}
		}

		@Override
		public void onError(Exception ex) {
			if (!mFailed) {
				mFailed = true;
				mListener.onError(ex);
			}
		}
	}
}
