/*
 * Base screen that ties every activity to one server connection and one device manager, both held
 * in static fields. Each screen registers a device-list delegate in onCreate and removes it in
 * onDestroy, forwarding list changes to haDeviceListChanged. onStart counts started screens and
 * either creates the connection or reconnects it with this screen's delegate, which shows toasts
 * and dialogs for connection events. onStop lowers the count and tears the connection down when no
 * screen is left. Subclasses react through the empty hook methods.
 */
package com.obvotix.incontrol.ha.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.obvotix.ha.HaDeviceManager;
import com.obvotix.incontrol.core.IrrigationSchedule;
import com.obvotix.incontrol.ui.SettingsActivity;
import com.obvotix.service.ConnectionFactory;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity {


	/**
	 * Static so the connection outlives single screens; onStop sets it to null after
	 * ConnectionFactory.destroy, so the next onStart builds a new one.
	 */
	protected static ConnectionFactory client = null;
	protected static HaDeviceManager dm = null;
	/**
	 * Counts screens between onStart and onStop, across all instances of this class.
	 */
	private static int screenCount = 0;
	/**
	 * When true, the last screen to stop leaves the connection open.
	 */
	protected boolean dontDisconnect = false;
	/**
	 * Per screen, so another screen may show the same server message again.
	 */
	private String lastServerMessage = "";
	/**
	 * Kept so onDestroy removes the same delegate object that onCreate added.
	 */
	private HaDeviceManager.DeviceManagerDelegate deviceListDelegate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
		}
		// contains application manager services and various delegates
		if(dm==null){
			dm = HaDeviceManager.getDeviceManager();
		}
		// Each screen adds its own delegate and removes it in onDestroy, so every live screen
		// hears of device list changes and none is kept once destroyed.
		dm.addDelegate(deviceListDelegate = new HaDeviceManager.DeviceManagerDelegate() {

				// The scene, power, level and irrigation callbacks are empty here; only
				// deviceListChanged reaches subclasses, through haDeviceListChanged.
				@Override
				public void sceneListChanged() {
		
					
				}
				
				@Override
				public void powerDeviceCountChanged(int newCount) {
				}
				
				@Override
				public void deviceListChanged() {
					haDeviceListChanged();
				}

				@Override
				public void deviceLevelChanged(String deviceId) {
				}

				@Override
				public void irrigationControllerDataReceived(ArrayList<IrrigationSchedule> schedule){
					
				}
			});

		
		
	}
	
	@Override
	protected void onDestroy() {
		dm.removeDelegate(deviceListDelegate);
		super.onDestroy();
	}
	
	
	protected void haDeviceListChanged(){
		//override this in subtypes to perform an action.
	}
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// When one screen opens another, Android starts the new screen before stopping the old
		// one, so the count goes 1 to 2 and neither the toast nor the disconnect in onStop
		// happens. The toast shows only when the count goes from 0 to 1.
		screenCount++;
		if(screenCount<=1){
			showToast("Starting up server connection");
		}
		// The first screen to start creates the connection; later starts reconnect the existing
		// client and hand it this screen's delegate, so its toasts and dialogs go to a live screen.
		ConnectionFactory.ConnectionManagerDelegate delegate = new ConnectionFactory.ConnectionManagerDelegate() {
				
				@Override
				public void noConnectionSetup() {
					
					// Dialogs must be shown on the UI thread, so runOnUiThread covers a callback
					// that arrives on another thread.
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							
							AlertDialog.Builder builder;
							// The Builder constructor that takes a theme only exists from
							// Honeycomb on, so older devices use the plain one.
							if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.HONEYCOMB){
								builder=new AlertDialog.Builder(BaseActivity.this);}
								else
								{
									
									builder=new AlertDialog.Builder(BaseActivity.this, android.R.style.Theme_Holo_Dialog);
								}
				            builder.setTitle(getString(R.string.dialog_welcome_setup_title));
				
				            builder.setMessage(getString(R.string.dialog_welcome_setup_message))
				                    .setPositiveButton(R.string.dialog_welcome_title_button_step1, new DialogInterface.OnClickListener() {
				                        // Sends the user to SettingsActivity to set up a
				                        // connection.
				                        public void onClick(DialogInterface dialog,int id) {
				                            Intent i = new Intent(BaseActivity.this, SettingsActivity.class);
				                            startActivity(i);
				                            dialog.dismiss();
				                        }
				                    });
				            AlertDialog dlg=builder.create();
				            dlg.show();
				
						}});
					
				}
				
				@Override
				public void connected(ConnectionFactory manager, boolean didStartConnection) {
					// showToast posts to the content view, so this callback may come from any
					// thread.
					showToast("Connected to server");
					onGetConnection();
				}
				
				@Override
				public void onConnectionProblem(final String reason) {
					showToast(reason);
					onConnectionError();
					
						View v = findViewById(android.R.id.content);
						if(v==null){
							v = findViewById(android.R.id.content).getRootView();
						}
						if(v!=null){
								// Posting to the view puts the dialog on the UI thread, and the
								// 1000 ms delay shows it after the toast has appeared.
								v.postDelayed(
										new Runnable() {
											public void run() {								
											AlertDialog d= Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB  ?
													   new AlertDialog.Builder(BaseActivity.this).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			
														
														@Override
														public void onClick(DialogInterface dialog, int i) {
											               
															Intent intent = new Intent(BaseActivity.this,
															SettingsActivity.class);
															startActivity(intent);
														}
													}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
														@Override
														public void onClick(DialogInterface dialog, int i) {
															// do nothing
															
														}
													}).create()
											
											:
												new AlertDialog.Builder(BaseActivity.this, android.R.style.Theme_Holo_Dialog).setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			
														
														@Override
														public void onClick(DialogInterface dialog, int i) {
											               
															Intent intent = new Intent(BaseActivity.this,
															SettingsActivity.class);
															startActivity(intent);
															
														}
													}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
														@Override
														public void onClick(DialogInterface dialog, int i) {
															// do nothing
														}
													}).create();
											
											d.setTitle(getString(R.string.dialog_problem_title));
											// A non-empty reason follows the standard message
											// after a blank line, e.g. "timeout" gives the
											// message, two newlines, then timeout; an empty reason
											// gives the message alone.
											d.setMessage(!reason.equals("") ?
													getString(R.string.dialog_problem_message) + "\n\n" + reason
													: getString(R.string.dialog_problem_message));
											
											d.show();		
									}}, 1000L);
					}
				}
				
				@Override
				public void onVersionMismatch(final String minimumVersion, final String detectedVersion) {
					runOnUiThread(new Runnable(){
	
					@Override
					public void run() {
						
						AlertDialog.Builder builder;
						if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.HONEYCOMB){
							builder=new AlertDialog.Builder(BaseActivity.this);}
							else
							{
								
								builder=new AlertDialog.Builder(BaseActivity.this, android.R.style.Theme_Holo_Dialog);
							}
			            builder.setTitle(getString(R.string.dialog_title_version_mismatch));
			
			            // Fills {0} with the minimum version and {1} with the detected one in the
			            // localized template.
			            builder.setMessage(getString(R.string.dialog_version_mismatch).replace("{0}", minimumVersion).replace("{1}", detectedVersion))
			                    .setPositiveButton(R.string.dialog_welcome_title_button_ok, new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog,int id) {
			                            dialog.dismiss();
			                        }
			                    });
			            AlertDialog dlg=builder.create();
			            dlg.show();
			
					}});
					
				}
				
				@Override
				public void onDisplayServerMessage(final String serverMessage) {
					// A message equal to the last one this screen showed is dropped, so repeated
					// deliveries do not stack dialogs; a new text replaces the remembered one.
					if(!serverMessage.equals(lastServerMessage)){
						lastServerMessage = serverMessage;
						runOnUiThread(new Runnable(){
		
						@Override
						public void run() {
							
							AlertDialog.Builder builder;
							if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.HONEYCOMB){
								builder=new AlertDialog.Builder(BaseActivity.this);}
								else
								{
									
									builder=new AlertDialog.Builder(BaseActivity.this, android.R.style.Theme_Holo_Dialog);
								}
				            
				            builder.setTitle(getString(R.string.dialog_title_server_message));
				
				           
				            builder.setMessage(serverMessage)
				                    .setPositiveButton(R.string.dialog_welcome_title_button_ok, new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog,int id) {
				                            dialog.dismiss();
				                        }
				                    });
				            AlertDialog dlg=builder.create();
				            dlg.show();
				
						}});
					}
					
				}
			};
		// Both branches call onStartConnection before any connection work, so subclasses can
		// prepare before the delegate's callbacks run.
		if(client==null){
			onStartConnection();
			client = ConnectionFactory.getManager(getApplicationContext() , delegate);
		}
		else {
			onStartConnection();
			client.setDelegate(delegate);
			reconnect();
			
		}

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		screenCount--;
		if (screenCount == 0 && !dontDisconnect) { // app has been minimized
			// disconnect from server
			onDisconnected();
			// The subclass hook runs first, then the client disconnects and the factory is
			// destroyed; clearing client makes the next onStart call getManager again.
			client.disconnect();
			
			// Cleanup remaining modules
			ConnectionFactory.destroy();
			client = null;
			
			
		}
		
		// When the last screen is finishing, System.exit ends the process, so static state such as
		// dm and screenCount starts fresh on the next launch.
		if (isFinishing()) {
			
			if (screenCount == 0) {
				finish();
				System.runFinalization();
				System.exit(0);

			}

		}

		
	}
	
	
	
	
	protected void onGetConnection(){
		//override in subtypes to perform actions when a connection has been achieved
		
	}
	
	
	protected void onStartConnection(){
		//override in subtypes to perform actions when connection is attempting to occur
		
	}
	
	
	protected void onConnectionError(){
		//when the connection has had a problem
	}
	
	
	protected void onDisconnected(){
		//when the connection has been proactively disconnected.
		
	}

	/**
	 * Posting to the content view runs the toast on the UI thread, so callers on other threads can
	 * use this.
	 */
	public void showToast(final String message) {
		View v = findViewById(android.R.id.content);
		v.post(
				new Runnable() {
				    public void run() {
				    	Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
				    }}
				);
	}
	
	/**
	 * Uses the static client, so it must not be called after onStop has set it to null.
	 */
	public void reconnect(){
		client.connect();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
	

		super.onPause();
	}
	
	
	

}
