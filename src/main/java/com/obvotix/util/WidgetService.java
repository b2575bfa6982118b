/*
 * Runs one home-automation command each time it is started by a widget tap, an NFC scan or another
 * intent carrying a device ID. Each start is parsed on a background thread, which picks between
 * activating a scene and changing a device. It then reuses the open ConnectionFactory connection
 * or connects and waits for the delegate callbacks. The pending scene ID or device ID, that
 * choice, and whether this service owns the connection sit in instance fields shared by the
 * parsing thread, the connection thread and the callbacks. After sending, it shows a toast on the
 * main thread and stops, closing only a connection it opened itself.
 */
package com.obvotix.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.obvotix.ha.HaDeviceManager;
import com.obvotix.ha.HaScene;
import com.obvotix.incontrol.ha.library.R;
import com.obvotix.service.ConnectionFactory;

/**
 * Started-only service that is also the connection delegate, so ConnectionFactory reports back
 * here when the command can be sent or has failed.
 */
public class WidgetService extends Service implements ConnectionFactory.ConnectionManagerDelegate {

    /**
     * Intent extra keys read by processIntent. A nonzero widget ID wins over the scene ID, and the
     * scene ID wins over the device ID. Level and powered are read only on the device-ID path.
     */
    public static final String EXTRA_WIDGET_ID = "widgetId";
    public static final String EXTRA_SCENE_ID = "sceneId";
    public static final String EXTRA_IS_DEVICE_TOGGLE_ID = "dtoggle";
    public static final String EXTRA_DEVICE_ID = "deviceid";
    public static final String EXTRA_DEVICE_LEVEL = "devicelevel";
    public static final String EXTRA_DEVICE_POWERED = "devicepowered";

    private Handler toastHandler;
    private Context context;
    /**
     * The pending command. Each ID is set to null under the service lock once it has been sent.
     */
    private String sceneId;
    private int widgetId;
    private boolean waitForExit;
    /**
     * True when this service must close the connection after its command. It is set when no
     * manager existed before getManager, or when this service itself calls connect.
     */
    private boolean needsDisconnected;

    /**
     * Chooses toggleDevice over activateScene in startConnection and in connected.
     */
    boolean isDeviceToggle;
    private String deviceId;
    int deviceLevel;
    private boolean isPowered;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("InControl", "ICWidgetService: onCreate");
        context = this;
        // A Handler built without a looper binds to the current thread's looper, which here is the
        // main thread. Toasts and the delayed shutdown posted to it from background threads
        // therefore run on the main thread.
        toastHandler = new Handler() {
        };
    }



    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Log.i("InControl", "ICWidgetService/NFC: onStartCommand: null intent? "+(intent == null));
        super.onStartCommand(intent, flags, startId);

        // Parsing, settings reads and connecting are moved off the main thread, where
        // onStartCommand is called.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                processIntent(intent);
            }
        });
        t.start();

        // With START_STICKY the system may restart the service with a null intent, which
        // processIntent stops on.
        return START_STICKY;

    }

    private void processIntent(Intent intent) {
        Log.i("InControl", "ICWidgetService/NFC: onHandleIntent");

        if (intent == null) {
            Log.w("InControl", "ICWidgetService/NFC: intent is null!");
            stopSelf();
        } else if (intent.getExtras() == null) {
            Log.w("InControl", "ICWidgetService/NFC: getExtras is null!");
            stopSelf();
        } else {
            // Missing extras read as 0, null or false, so an intent with none of these keys
            // reaches the final stopSelf.
            widgetId = intent.getExtras().getInt(EXTRA_WIDGET_ID);
            sceneId = intent.getExtras().getString(EXTRA_SCENE_ID);
            isDeviceToggle = intent.getExtras().getBoolean(EXTRA_IS_DEVICE_TOGGLE_ID, false);
            deviceId = intent.getExtras().getString(EXTRA_DEVICE_ID);
            waitForExit = true;

            // Example: widgetId 7 with the toggle flag uses the device ID and level stored for
            // widget 7 and ignores any deviceId extra. Without the flag it uses the stored scene
            // ID and ignores the sceneId extra.
            if (widgetId != 0) {
                Log.i("InControl", "ICWidgetService/NFC: activating widget scene");

                if (isDeviceToggle) {
                    deviceId = Settings.getDeviceWidgetDeviceId(this, widgetId);
                    // Any stored level above 0 counts as powered. A widget tap always toggles, so
                    // toggleDevice reads neither this nor deviceLevel.
                    isPowered = Settings.getDeviceWidgetLevel(this, widgetId) > 0;
                    startConnection();
                } else {
                    sceneId = Settings.getSceneWidgetSceneId(this, widgetId);
                    startConnection();
                }
            } else if (sceneId != null) {
                Log.i("InControl", "ICWidgetService/NFC: activating nfc scene");
                startConnection();
            } else if (deviceId != null) {
                // Read only on this path; toggleDevice uses them only when widgetId is 0.
                deviceLevel = intent.getExtras().getInt(EXTRA_DEVICE_LEVEL);
                isPowered = intent.getExtras().getBoolean(EXTRA_DEVICE_POWERED);
                isDeviceToggle = true;
                startConnection();
            } else {
                stopSelf();
            }
        }
    }

    @Override
    public void onDisplayServerMessage(String serverMessage) {

    }

    @Override
    public void onDestroy() {
        Log.i("InControl", "ICWidgetService: onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Gets or creates the shared connection manager on a new thread. It either sends the command
     * at once or registers for the connection result.
     */
    private void startConnection() {

        final WidgetService service = this;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                Log.i("InControl", "ICWidgetService/NFC: startConnection");
                // Passing false to activateScene keeps an existing connection open and the process
                // alive, because this service did not open it. A factory made here is this
                // service's own connection; it connects on its own thread at once.
                needsDisconnected = ConnectionFactory.manager == null;
                ConnectionFactory factory = ConnectionFactory.getManager(WidgetService.this, service, false);
                // When already connected the command is sent here, and stopSelf runs right away.
                // The delayed stop scheduled inside toggleDevice or activateScene still runs about
                // two seconds later.
                if (factory.isConnected()) {
                    Log.i("InControl", "ICWidgetService/NFC: Already connected, activating scene and stopping service");
                    if (isDeviceToggle) {
                        toggleDevice(false);
                    } else {
                        activateScene(false);
                    }
                    stopSelf();
                } else {
                    // When not connected, the command waits for connected, noConnectionSetup or
                    // onConnectionProblem on this delegate.
                    factory.setDelegate(service);
                    // A connection already being attempted is not started again. Setting the
                    // delegate is enough to receive its result, and that connection is left open.
                    if (factory.isAttemptingConnection() == false) {
                        Log.i("InControl", "ICWidgetService/NFC: initiating connect");
                        needsDisconnected = true;
                        factory.connect(false);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Sends the pending device command at most once per start. Both startConnection and the
     * connected callback may call it; the null check inside the lock makes a later caller return.
     */
    private void toggleDevice(final boolean shouldDisconnect) {
        if (deviceId != null) {
            synchronized (this) {
                if (this.deviceId == null) return;

                // A widget tap flips power. A plug-in setting sends its level when it is positive
                // and the device is meant to be powered, and otherwise powers the device on or off.
                if (this.widgetId != 0) {
                    HaDeviceManager.getDeviceManager().setDeviceTogglePower(this.deviceId);
                } else if (this.deviceLevel > 0 && this.isPowered) {
                    // Example with widgetId 0: level 60 and powered true sends level 60. Level 0
                    // with powered true, or level 60 with powered false, falls to setDevicePower
                    // with the powered flag.
                    HaDeviceManager.getDeviceManager().setDeviceLevel(this.deviceId, this.deviceLevel);
                } else {
                    HaDeviceManager.getDeviceManager().setDevicePower(this.deviceId, this.isPowered);
                }
                // Toast is shown on the main thread through the handler.
                toastHandler.post(new DisplayToast(context.getString(R.string.device_toggled)));
                this.deviceId = null;

                try {
                    Log.i("InControl", "ICWidgetService: sleeping for 30 seconds then going offline");

                    // Give the server a moment to process the command before going offline.
                    toastHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            // The delayed runnable runs on the main thread, and disconnecting and
                            // stopping are handed to a new thread. The delay below is 2000
                            // milliseconds.
                            Thread t = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    Log.i("InControl", "ICWidgetService: going offline");
                                    // Only a connection this service opened is closed.
                                    if (shouldDisconnect) {
                                        ConnectionFactory.getManager(WidgetService.this, null).disconnect();
                                    }
                                    stopSelf();
                                }
                            });
                            t.start();
                        }
                    }, 2000);
                } catch (Exception e) {
                    Log.i("InControl", "ICWidgetService: ex! stopSelf()");
                    stopSelf();
                }
            }
        }
    }

    /**
     * Sends the pending scene activation at most once, using the same lock-and-clear rule as
     * toggleDevice.
     */
    private void activateScene(final boolean shouldDisconnect) {

        Log.i("InControl", "ICWidgetService/NFC: activateScene");
        if (sceneId != null) {

            synchronized (this) {
                if (sceneId == null) return;
                try {
                    // Logs the scene name for debugging.
                    Log.i("InControl", "ICWidgetService/NFC: scene ID: " + sceneId);
                    // The scene lookup only feeds the log line. If getScene throws, or its result
                    // is null so reading sceneName throws, the error is logged and the activation
                    // below is still sent.
                    HaScene s = HaDeviceManager.getDeviceManager().getScene(sceneId);
                    Log.i("InControl", "ICWidgetService/NFC: Sending activation command for " + s.sceneName);
                } catch (Exception ex) {
                    Log.e("InControl", "ICWidgetService/NFC: Error with scene", ex);
                }
                Log.i("InControl", "ICWidgetService/NFC: sending scene activation command");

                HaDeviceManager.getDeviceManager().activateScene(sceneId);
                toastHandler.post(new DisplayToast(context.getString(R.string.scene_activated)));
                sceneId = null;

                try {
                    Log.i("InControl", "ICWidgetService/NFC: sleeping for 30 seconds then going offline");

                    // Give the server a moment to process the command before going offline.
                    toastHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            Thread t = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    Log.i("InControl", "ICWidgetService/NFC: going offline");
                                    // When this service opened the connection, it disconnects,
                                    // stops and then ends the whole process with System.exit(0).
                                    // Otherwise it only stops and leaves the shared connection
                                    // running.
                                    if (shouldDisconnect) {
                                        ConnectionFactory.getManager(WidgetService.this, null).disconnect();
                                        stopSelf();
                                        System.exit(0);
                                    } else {
                                        stopSelf();
                                    }
                                }
                            });
                            t.start();
                        }
                    }, 2000);
                } catch (Exception e) {
                    Log.i("InControl", "ICWidgetService/NFC: ex! stopSelf()");
                    stopSelf();
                }
            }
        }
    }


    @Override
    public void noConnectionSetup() {
        Log.i("InControl", "ICWidgetService/NFC: noConnectionSetup");
        toastHandler.post(new DisplayToast(context.getString(R.string.toast_scene_not_activated_no_connection)));
        stopSelf();
    }

    @Override
    public void connected(ConnectionFactory manager, boolean didStartConnection) {
        Log.i("InControl", "ICWidgetService/nfc: connected");
        if (isDeviceToggle) {
            toggleDevice(didStartConnection && needsDisconnected);
        } else {
            // Also reached from getManager when a connection already exists; only a connection
            // this service started is torn down afterwards.
            activateScene(didStartConnection && needsDisconnected);
        }
    }

    @Override
    public void onConnectionProblem(String message) {
        Log.i("InControl", "ICWidgetService: connection problem");
        toastHandler.post(new DisplayToast(context.getString(R.string.toast_scene_not_activated_no_connection)));
        stopSelf();
    }

    @Override
    public void onVersionMismatch(String minimumVersion, String detectedVersion) {
        Log.i("InControl", "ICWidgetService: versionMismatch");
        stopSelf();
    }

    /**
     * Runnable posted to toastHandler so a long toast can be shown from any thread, using the
     * service as its context.
     */
    private class DisplayToast implements Runnable {

        String text;

        public DisplayToast(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }
}
