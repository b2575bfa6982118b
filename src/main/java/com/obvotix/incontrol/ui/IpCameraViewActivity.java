package com.obvotix.incontrol.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotix.ha.CameraDevice;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.incontrol.ha.library.BaseActivity;
import com.obvotix.incontrol.ha.library.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One IP camera (the "deviceId" extra): its latest snapshot, its status, and pan buttons that
 * request the camera's pan URL while pressed and its stop URL on release.
 */
public class IpCameraViewActivity extends BaseActivity {

	CameraDevice camera;
	ImageView ivSnapshot;
	TextView tvStatus;
	/** One thread, so a stop request never overtakes its pan request. */
	ExecutorService panRequests = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_view);
		// The cast requires the deviceId extra to name a CameraDevice.
		camera = (CameraDevice) HaDeviceManager.getDeviceManager().getDevice(getIntent().getStringExtra("deviceId"));
		ivSnapshot = (ImageView) findViewById(R.id.ivSnapshot);
		tvStatus = (TextView) findViewById(R.id.tvCameraStatus);
		((TextView) findViewById(R.id.tvCameraName)).setText(camera.getNodeName());
		tvStatus.setText(camera.getLongStatus(this));
		camera.getSnapshotAsync(new CameraDevice.ISnapShotCompleted() {
			@Override
			public void snapshotUpdated(final Bitmap image) {
				// Posted, not run at once: the camera clears its pending request only after this
				// call returns, and the status reads it.
				tvStatus.post(new Runnable() {
					@Override
					public void run() {
						ivSnapshot.setImageBitmap(image);
						tvStatus.setText(camera.getLongStatus(IpCameraViewActivity.this));
					}
				});
			}
		});
		setPanButton(R.id.btnPanLeft, camera.getPanLeftUrl(), camera.getPanLeftStopUrl());
		setPanButton(R.id.btnPanRight, camera.getPanRightUrl(), camera.getPanRightStopUrl());
		setPanButton(R.id.btnPanUp, camera.getPanUpUrl(), camera.getPanUpStopUrl());
		setPanButton(R.id.btnPanDown, camera.getPanDownUrl(), camera.getPanDownStopUrl());
	}

	/**
	 * Press sends the pan URL; release or cancel sends the stop URL. The camera moves only while
	 * the finger is down.
	 */
	private void setPanButton(int buttonId, final String panUrl, final String stopUrl) {
		findViewById(buttonId).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					request(panUrl);
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					request(stopUrl);
				// false lets the view's own touch handling run as well.
				return false;
			}
		});
	}

	/**
	 * Requests queue on panRequests in the order the touches arrived. A failure is only logged.
	 */
	private void request(final String url) {
		panRequests.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Reading the response code sends the request and waits for the reply. The
					// body is ignored.
					connection.getResponseCode();
					connection.disconnect();
				} catch (Exception ex) {
					Log.e("InControl", "Camera pan request failed: " + url, ex);
				}
			}
		});
	}
}
