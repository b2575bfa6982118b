/*
 * Keeps one process-wide manager that picks a direct or cloud connector from Settings and connects
 * it on a background thread. It wraps each command with its type, data and the server password
 * before sending. A 5-second timer retries while the connector is down, but only once a failure
 * callback has cleared isAttemptingConnection. Success stops the timer, asks for the server
 * version and can bootstrap data, while disconnects and errors restart it. Connector callbacks are
 * passed to a UI delegate and also sent out as local broadcasts.
 */
package com.obvotix.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.GeoLocation;
import com.obvotix.util.GeoLocations;
import com.obvotix.util.Settings;
import com.obvotix.util.Version;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionFactory implements IServiceConnector.ServiceConnectorDelegate {
	/**
	 * Replaced by getConnection calls from the constructor thread, the watcher and connect. It is
	 * volatile so sender threads see the latest value.
	 */
	private volatile IServiceConnector connector;
	private volatile ConnectionManagerDelegate delegate;
	public static volatile ConnectionFactory manager;
	private final Object connectionLock = new Object();
	/**
	 * Starts true so the watcher does not retry before the first attempt reports back. onConnect,
	 * onDisconnect and onError clear it.
	 */
	private volatile boolean isAttemptingConnection = true;
	private volatile boolean shouldBootstrap;
	private static volatile Context context;
	/**
	 * Limits "Connection was interrupted." to one report per connect cycle; connect and onConnect
	 * reset it.
	 */
	private volatile boolean didNotifyError;
	private volatile boolean isStarted;
	private volatile Timer timer;
	public static final String EXTRA_MESSAGE_TYPE = "msgtype";
	public static final String BROADCAST_MESSAGE = "connected";
	public static final int BROADCAST_MESSAGE_CONNECTED = 1;
	public static final int BROADCAST_MESSAGE_DISCONNECTED = 2;
	public interface ConnectionManagerDelegate {
		void connected(ConnectionFactory connectionManager, boolean isNewConnection);

		void onConnectionProblem(String reason);

		void noConnectionSetup();

		void onVersionMismatch(String minimumVersion, String actualVersion);

		void onDisplayServerMessage(String serverMessage);
	}

	/**
	 * The existing manager is returned as is: a delegate or bootstrap flag passed here is not
	 * stored for it, and only setDelegate replaces the delegate. If it is already connected, the
	 * new delegate is told at once with isNewConnection false.
	 */
	public static ConnectionFactory getManager(Context context, ConnectionManagerDelegate delegate) {
		return getManager(context, delegate, true);
	}

	public static ConnectionFactory getManager(Context context, ConnectionManagerDelegate delegate, boolean shouldBootstrap) {
		if (context != null)
			ConnectionFactory.context = context;
		if (manager == null) {
			Log.i("InControl", "NFC: manager is null, starting new factory");
			manager = new ConnectionFactory(delegate, shouldBootstrap);
		} else {
			Log.i("InControl", "NFC: manager is already set");
			if (manager.isConnected() && delegate != null)
				delegate.connected(manager, false);
		}
		return manager;
	}

	/**
	 * Disconnects and clears both statics, so the next getManager builds a fresh manager.
	 */
	public static void destroy() {
		if (manager != null)
			manager.disconnect();
		manager = null;
		context = null;
	}

	private ConnectionFactory(final ConnectionManagerDelegate delegate, boolean shouldBootstrap) {
		this.shouldBootstrap = shouldBootstrap;
		// The delegate is assigned on this thread before getConnection runs, so a synchronous
		// onNoSetup from getConnection reaches it.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				ConnectionFactory.this.delegate = delegate;
				connector = getConnection();
				isStarted = true;
				startWatcher();
			}
		});
		t.start();
	}

	private void startWatcher() {
		if (timer == null) {
			timer = new Timer();
			// The first check runs immediately, with no delay, and then every 5000 ms. If a timer
			// already exists, nothing is scheduled.
			timer.schedule(new ConnectionWatcher(), 0, 5000);

		}
	}

	private void stopWatcher() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			// Nulled because a cancelled Timer cannot schedule again, and startWatcher only
			// creates a new one when this field is null.
			timer = null;
		}
	}

	class ConnectionWatcher extends TimerTask {

		@Override
		public void run() {
			// Retries only when all four hold: the manager is started, a connector exists, it is
			// down, and no attempt is pending. If getConnection returns null because nothing is
			// configured, this stays false until connect() is called again.
			if (isStarted && connector != null && !connector.isConnected()) {
				if (!isAttemptingConnection) {
					Log.i("InControl", "NFC: calling getConnection()");
					connector = getConnection();
				}

			}
		}

	}

	public boolean isConnected() {
		return connector != null && connector.isConnected();
	}

	public boolean isAttemptingConnection() {
		return isAttemptingConnection;
	}

	public void bootstrap() {
		JSONObject jso = new JSONObject();
		try {
			jso.put("minimize", true);
		} catch (Exception ex) {

		}

		try {
			// Each request goes out on its own thread through sendMessage, so the three may reach
			// the server in any order.
			sendMessage("getDevices", jso);
			sendMessage("getScenes", jso);
			sendMessage("getRooms", jso);
		} catch (Exception ex) {
			Log.e("InControl", "Error during bootstrap", ex);
		}
	}

	public void sendGeoLocations() {
		try {
			GeoLocations locs = new GeoLocations(context);
			JSONObject jsoFence = new JSONObject();
			JSONArray jsFences = new JSONArray();
			String phoneId = Settings.getUniquePhoneId(context);
			// Each entry gets the same phone id as deviceId, and all locations go out as one
			// recordGeofences command.
			for (GeoLocation l : locs.getList()) {
				JSONObject jsoLocation = new JSONObject();

				jsoLocation.put("locationId", l.locationId);
				jsoLocation.put("locationName", l.locationName);
				jsoLocation.put("deviceId", phoneId);

				jsFences.put(jsoLocation);
			}
			jsoFence.put("locations", jsFences);
			sendMessage("recordGeofences", jsoFence);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendStartZWaveInclude() {
		try {
			JSONObject jso = new JSONObject();
			sendMessage("zwaveinclude", jso);
		} catch (Exception ex) {

		}
	}

	public void sendStartZWaveRemove() {
		try {
			JSONObject jso = new JSONObject();
			sendMessage("zwaveexclude", jso);
		} catch (Exception ex) {

		}
	}

	public void sendCancelZwaveCommand() {
		try {
			JSONObject jso = new JSONObject();
			sendMessage("cancelZwaveCommand", jso);
		} catch (Exception ex) {

		}
	}

	/**
	 * The command goes out as {"commandType":…, "commandData":…, "password":…}. The connector is
	 * read when the thread runs, not when this is called, and if it is null the command is
	 * dropped.
	 */
	public void sendMessage(final String commandType, final JSONObject jso) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsoCommand = new JSONObject();
				try {
					jsoCommand.put("commandType", commandType);
					jsoCommand.put("commandData", jso);
				} catch (Exception ex) {
					Log.e("InControl", "NFC: sendMessage error ", ex);
				}

				try {
					jsoCommand.put("password", Settings.getServerPassword(context));
				} catch (Exception ex) {
					Log.e("InControl", "NFC: sendMessage password error ", ex);
				}

				if (connector != null) {
					Log.i("InControl", "NFC: connector.sendMessage" + commandType);
					connector.sendMessage(jsoCommand);
				} else {
					Log.i("InControl", "NFC: wtf? null connector");
				}
			}
		});
		t.start();

	}

	private IServiceConnector getConnection() {
		// The lock keeps the watcher and connect() from building two connectors at once.
		synchronized (connectionLock) {
			Log.d("InControl", "ICWidgetService/NFC: getConnection() called -- " + Log.getStackTraceString(new Exception()));
			isAttemptingConnection = true;
			IServiceConnector connector = null;
			// A direct connection wins when it is enabled and a host is set. Otherwise the cloud
			// connector is used if a channel is stored, and if neither applies the delegate hears
			// noConnectionSetup and null is returned.
			if (Settings.getIsDirectConnectedEnabled(context) && !Settings.getServerHost(context).equals("")) {
				connector = new DirectConnectService(context, Settings.getServerHost(context), Settings.getServerPort(context), this);

			} else if (Settings.getRealtimeChannel(context) != null && !Settings.getRealtimeChannel(context).equals("")) {
				connector = new CloudConnectService(context, Settings.getRealtimeChannel(context), this);
			}

			if (connector != null) {
				Log.i("InControl", "ICWidgetService: getConnection()");
				// connect() may call back into this object synchronously; for example, the cloud
				// throttle calls onError before this returns.
				connector.connect();
			} else {
				if (delegate != null) {
					delegate.noConnectionSetup();
				}
			}
			return connector;
		}
	}

	public void disconnect() {
		// Cleared first, so the connector's onDisconnect or onError callbacks do not report a
		// problem or restart the watcher.
		isStarted = false;
		if (connector != null)
			connector.disconnect();
		this.broadCast(BROADCAST_MESSAGE_DISCONNECTED);
		this.stopWatcher();
	}

	public void connect() {
		this.connect(false);
	}

	public void connect(boolean bootStrap) {
		shouldBootstrap = bootStrap;
		didNotifyError = false;
		Log.i("InControl", "ICWidgetService: ConnectionFactory.connect");
		if (connector != null && connector.isConnected()) {
			Log.i("InControl", "ICWidgetService: already connected");
		} else {
			Log.i("InControl", "ICWidgetService: needs connected");
			isStarted = true;
			isAttemptingConnection = true;
			startWatcher();
			// A connector still connecting is let go, without its callbacks, before it is replaced.
			if (connector != null) {
				((ServiceConnector) connector).delegate = null;
				connector.disconnect();
			}
			// The stored connector is replaced here, even with null.
			connector = getConnection();
		}
	}

	@Override
	public void onConnect() {
		isAttemptingConnection = false;
		didNotifyError = false;

		if (delegate != null) {
			delegate.connected(manager, true);
		}

		// Stopped because the link is up; onDisconnect or onError starts it again.
		stopWatcher();

		requestServerVersion();

		if (shouldBootstrap) {
			bootstrap();
		}
		broadCast(BROADCAST_MESSAGE_CONNECTED);
	}

	private void broadCast(int broadcast_message_type) {
		Intent intent = new Intent(BROADCAST_MESSAGE);
		intent.putExtra(EXTRA_MESSAGE_TYPE, broadcast_message_type);
		// Sends a "connected" action with msgtype 1 for connected or 2 for disconnected.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public void requestServerVersion() {
		JSONObject jso = new JSONObject();
		try {
			sendMessage("getserverversion", jso);
		} catch (Exception ex) {

		}

	}

	@Override
	public void onNoSetup(String message) {
		if (delegate != null)
			delegate.noConnectionSetup();
	}

	@Override
	public void onServerVersionReceived(String version) {
		String minVersion = context.getString(R.string.min_version);
		// Only a server version earlier than the min_version resource reports a mismatch; equal or
		// later versions are accepted silently.
		boolean isEarlier = Version.isEarlierThan(version, minVersion);

		if (isEarlier && delegate != null) {
			delegate.onVersionMismatch(minVersion, version);
		}
	}

	@Override
	public void onDisconnect(String reason) {
		this.broadCast(BROADCAST_MESSAGE_DISCONNECTED);
		if (isStarted) {
			if (delegate != null) {
				delegate.onConnectionProblem(reason);
			}
			isAttemptingConnection = false;
			// The restarted watcher checks at once. With a cloud connector, a retry within 20
			// seconds of the last attempt is refused with onError(null).
			startWatcher();
		}
	}

	@Override
	public void onError(Exception ex) {
		this.broadCast(BROADCAST_MESSAGE_DISCONNECTED);
		if (isStarted) {
			isAttemptingConnection = false;
			if (delegate != null && !didNotifyError) {
				didNotifyError = true;
				// A null exception, as the cloud throttle sends, sets didNotifyError but shows no
				// message.
				if (ex != null)
					delegate.onConnectionProblem("Connection was interrupted.");
			}
			startWatcher();
		}
	}

	@Override
	public void onServerMessage(String serverMessage) {
		if (delegate != null) {
			delegate.onDisplayServerMessage(serverMessage);
		}
	}

	public void setDelegate(ConnectionManagerDelegate delegate) {
		this.delegate = delegate;

	}

}
