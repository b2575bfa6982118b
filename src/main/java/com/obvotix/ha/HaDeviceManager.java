/*
 * Keeps the app's in-memory model of home automation devices, scenes and rooms, and sends device
 * commands as JSON messages. Incoming device data is merged through updateDevice, which keeps one
 * stored object per device id, files new ones into per-type lists and tracks which devices are
 * powered; scenes and rooms are merged by updateScene and updateRoom. Three reentrant locks guard
 * the device, scene and room lists, and getRoomDevices takes the room lock before the device lock.
 * Registered delegates are told of changes synchronously on the calling thread, and the signal
 * methods let loading code announce finished lists and irrigation data. Command methods build a
 * JSON payload and hand it to the connection manager, some on a new thread.
 */
package com.obvotix.ha;

import android.content.Context;
import android.util.Log;

import com.obvotix.incontrol.core.IrrigationSchedule;
import com.obvotix.service.ConnectionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class HaDeviceManager {
	
	/**
	 * Callbacks registered through addDelegate; every raise method calls them synchronously on
	 * whichever thread made the change, skipping null entries.
	 */
	public interface DeviceManagerDelegate{
		/**
		 * Called when the power device count has changed.
		 * @param powerCount The new count 
		 */
		void powerDeviceCountChanged(int powerCount);
		
		/**
		 * Called when the device list as been entirely loaded.
		 */
		void deviceListChanged();
		
		/**
		 * Receives the schedule list exactly as it was passed to signalDidReceiveIrrigationData.
		 */
		void irrigationControllerDataReceived(ArrayList<IrrigationSchedule> schedule);
		
		/**
		 * Called when the scene list as been entirely loaded.
		 */
		void sceneListChanged();
		
		/**
		 * Occures when a device's level has changed.
		 * @param deviceId The device id that was changed.
		 */
		void deviceLevelChanged(String deviceId);
	}
	
	/**
	 * Single shared instance, created on the first call to getDeviceManager.
	 */
	static HaDeviceManager _deviceManager = null;
	
	/**
	 * Guards devices and the per-type, powered and favorite lists; all three locks are reentrant,
	 * which the nested calls into getDevice, getScene and getRoom rely on.
	 */
	private final Lock 		deviceSyncLock = new ReentrantLock(false);
	private final Lock 		sceneSyncLock = new ReentrantLock(false);
	private final Lock 		roomSyncLock = new ReentrantLock(false);
	/**
	 * Master list of stored devices, one object per device id; the per-type lists below hold these
	 * same objects, not copies.
	 */
	public ArrayListDevice 			devices = new ArrayListDevice();
	public ArrayListDevice 			cameras = new ArrayListDevice();
	public ArrayListDevice 			outlets = new ArrayListDevice();
	public ArrayListDevice 			lights = new ArrayListDevice();
	public ArrayListDevice 			sensors = new ArrayListDevice();
	public ArrayListDevice 			thermostats = new ArrayListDevice();
	public ArrayListDevice 			irrigations = new ArrayListDevice();
	public ArrayListDevice 			locks = new ArrayListDevice();
	public ArrayListDevice 			gdos = new ArrayListDevice();
	/**
	 * Devices whose last reported level was above zero; its size is the count passed to
	 * powerDeviceCountChanged.
	 */
	public ArrayListDevice 			poweredDevices = new ArrayListDevice();
	public List<HaDevice> 			energyMonitor = new ArrayListDevice();
	public ArrayListDevice 			favorites = new ArrayListDevice();
	/**
	 * Cache of getRoomDevices results keyed by its room argument; an entry is cleared when stale
	 * and refilled on the next call.
	 */
	public HashMap<String,ArrayListDevice> roomDeviceHash = new HashMap<String,ArrayListDevice>();
	
	List<DeviceManagerDelegate> 	delegates = new ArrayList<DeviceManagerDelegate>();
	public List<HaScene> 			scenes = new ArrayList<HaScene>();
	public List<HaRoom> 			rooms = new ArrayList<HaRoom>();
	/**
	 * Built lazily by getDemoDevices and getDemoScenes and kept in static fields, so edits to the
	 * returned objects persist across calls.
	 */
	static ArrayList<HaDevice>		demoDevices = null;
	static ArrayList<HaScene>		demoScenes = null;
	
	/**
	 * Lazily creates the shared instance; every caller sees the same lists and delegates.
	 */
	public static HaDeviceManager getDeviceManager(){
		if (_deviceManager == null)
			_deviceManager = new HaDeviceManager();
		
		return _deviceManager;
	}
	
	/**
	 * Builds the four demo devices with ids "1" to "4" once, then returns the same list and
	 * objects on every later call.
	 */
	public static ArrayList<HaDevice> getDemoDevices(){
		if (demoDevices == null){
			demoDevices = new ArrayList<HaDevice>();
			HaDevice newDevice = new HaDevice();
			newDevice.setNodeName("Door button");
			newDevice.setDeviceId("1");
			newDevice.setLevel(72);
			newDevice.deviceType = HaDevice.DeviceType.DimmerSwitch;
			demoDevices.add(newDevice);
			
			newDevice = new HaDevice();
			newDevice.setNodeName("Camera");
			newDevice.setDeviceId("2");
			newDevice.setLevel(255);
			newDevice.deviceType = HaDevice.DeviceType.IpCamera;
			demoDevices.add(newDevice);
			
			newDevice = new HaDevice();
			newDevice.setNodeName("Front door lock");
			newDevice.setDeviceId("3");
			newDevice.setLevel(255);
			newDevice.deviceType = HaDevice.DeviceType.EntryControl;
			demoDevices.add(newDevice);
			
			newDevice = new HaDevice();
			newDevice.setNodeName("Front Porch Light");
			newDevice.setDeviceId("4");
			newDevice.setLevel(0);
			newDevice.deviceType = HaDevice.DeviceType.StandardSwitch;
			demoDevices.add(newDevice);
		}
		return demoDevices;
	}
	
	/**
	 * Builds five demo scenes with ids "1" to "5" once; later calls return the same list,
	 * including any scenes added by addDemoScene.
	 */
	public static ArrayList<HaScene> getDemoScenes(){
		if (demoScenes == null){
			demoScenes = new ArrayList<HaScene>();
			HaScene newScene = new HaScene();
			newScene.sceneName = "Welcome Home";
			newScene.sceneId = "1";
			demoScenes.add(newScene);
			
			newScene = new HaScene();
			newScene.sceneName = "Front Door";
			newScene.sceneId = "2";
			demoScenes.add(newScene);
			
			newScene = new HaScene();
			newScene.sceneName = "Bed Time";
			newScene.sceneId = "3";
			demoScenes.add(newScene);
			
			newScene = new HaScene();
			newScene.sceneName = "Leaving for Work";
			newScene.sceneId = "4";
			demoScenes.add(newScene);
			
			newScene = new HaScene();
			newScene.sceneName = "Away on Vacation";
			newScene.sceneId = "5";
			demoScenes.add(newScene);
		}
		return demoScenes;
	}
	
	/**
	 * Requires getDemoScenes to have been called first, since demoScenes stays null until then and
	 * add would throw NullPointerException.
	 */
	public static void addDemoScene(HaScene newScene){
		demoScenes.add(newScene);
	}
	
	/**
	 * Returns the cached device list for a room, rebuilding it from the master list when it is
	 * missing, empty or stale. It is guarded by the room lock and the device lock.
	 */
	public ArrayListDevice getRoomDevices(String roomName){
		ArrayListDevice roomDevices = null;
		roomSyncLock.lock();
		deviceSyncLock.lock();
		try{
			boolean shouldLoad = true;
			if (roomDeviceHash.containsKey(roomName)){
				// Has the items... see when they last loaded
				roomDevices = roomDeviceHash.get(roomName);
				// Age is measured from the list's lastUpdate; 10000000 ms is just under 2 hours 47
				// minutes, so a list stamped at 9:00 counts as stale from about 11:47.
				if (DateTime.now().getMillis() - roomDevices.lastUpdate.getMillis() > 10000000)
					roomDevices.clear(); // Items become stale fast enough
				
				// A cleared or never-filled list triggers a rebuild, while a nonempty one is
				// returned as cached.
				if (roomDevices.size() == 0)
					shouldLoad = true;
				else
					shouldLoad = false;
			}
				
			if (shouldLoad){
				// Reuses the cached list object when one exists, so callers already holding it see
				// the refill; only a room seen for the first time gets a new entry.
				if (roomDevices == null){
					roomDevices = new ArrayListDevice();
					roomDeviceHash.put(roomName,roomDevices);
				}
				
				for (int i=0; i<this.devices.size(); i++){
					HaDevice nextDevice = this.devices.get(i);
					// Devices are matched by their room id against the roomName argument, so
					// callers must pass the room id here. A device without a room id is in no room.
					if (roomName.equals(nextDevice.getRoomId()))
						roomDevices.add(nextDevice);
				}
			}
		}
		catch (Exception ex){
			// Any exception is swallowed and the list as filled so far is returned; the finally
			// block still releases both locks in reverse order of taking them.
			ex.getMessage();
		}
		finally{
			deviceSyncLock.unlock();
			roomSyncLock.unlock();
		}
		
		return roomDevices;
	}
	
	public void updateDevice(HaDevice device) {
		deviceSyncLock.lock();
		try{
			// getDevice takes deviceSyncLock again; this works because ReentrantLock lets the
			// holding thread reacquire it.
			HaDevice storedDevice = getDevice(device.getDeviceId());
			// getDevice falls back to the demo devices, which are not this manager's own.
			if (storedDevice == null || !devices.contains(storedDevice)){
				// New device... determine how to set it up
				storedDevice = new HaDevice();
		
				// The type picks which category list the new object joins; camera, thermostat and
				// irrigation types first replace the plain HaDevice with a subclass so the subtype
				// field copy below can apply. Unlisted types join only devices.
				switch (device.getDeviceType()){
					case LevelDisplayer:
					case BinarySensor:
					case MultiLevelSensor:
					case MotionSensor:{
						sensors.remove(storedDevice);
						sensors.add(storedDevice);
						break;
					}
					case EnergyMonitor:{
						sensors.remove(storedDevice);
						sensors.add(storedDevice);
						energyMonitor.remove(storedDevice);
						energyMonitor.add(storedDevice);
						break;
					}
					case StandardSwitch:
					case DimmerSwitch:{
						lights.remove(storedDevice);
						lights.add(storedDevice);
						break;
					}
					case PowerOutlet:{
						outlets.remove(storedDevice);
						outlets.add(storedDevice);
						break;
					}
					case IpCamera:{
						storedDevice = new CameraDevice();
						cameras.remove(storedDevice);
						cameras.add(storedDevice);
						break;
					}
					case Thermostat:{
						storedDevice = new HaDeviceThermostat();
						thermostats.remove(storedDevice);
						thermostats.add(storedDevice);
						break;
					}
					case EntryControl:{
						locks.remove(storedDevice);
						locks.add(storedDevice);
						break;
					}
					case GarageDoorOpener:{
						gdos.remove(storedDevice);
						gdos.add(storedDevice);
						break;
					}
					case IrrigationController:{
						storedDevice = new HaDeviceIrrigationController();
						irrigations.remove(storedDevice);
						irrigations.add(storedDevice);
						break;
					}
					default:
						break;
				}

				// Only the id is set here; name, type, room and level come from the common code
				// below, so new and known devices follow the same path.
				storedDevice.setDeviceId(device.getDeviceId());
				devices.add(storedDevice);
			}
			
			// Set when the powered set or the name changes, so the count callback fires once at
			// the end instead of once per change.
			boolean shouldRaise = false;
			
			// See if the power devices needs adjusted
			if (device.getLevel() == 0)
				shouldRaise = poweredDevices.remove(storedDevice);
			else if (device.getLevel() > 0 && !poweredDevices.contains(storedDevice)){
				poweredDevices.add(storedDevice);
				shouldRaise = true;
			}
			
			// Example: stored level 0, incoming 72: the device joins poweredDevices and
			// shouldRaise is set, then the level is stored and deviceLevelChanged fires here,
			// before name, type and room are copied and while the device lock is held. A negative
			// level neither adds to nor removes from poweredDevices.
			if (storedDevice.getLevel() != device.getLevel()){
				storedDevice.setLevel(device.getLevel());
				raiseDeviceChanged(device.getDeviceId());
			}
			
			// A rename sets shouldRaise, so listeners get powerDeviceCountChanged even when the
			// count itself did not change.
			if (!device.getNodeName().equals(storedDevice.getNodeName()))
				shouldRaise = true;
			
			storedDevice.setNodeName(device.getNodeName());
			storedDevice.setDeviceType(device.getDeviceType());
			storedDevice.setRoomId(device.getRoomId());
			storedDevice.setLastLevelUpdate(device.getLastLevelUpdate());
			
			// Exact class checks, not instanceof: subtype fields are copied only when both objects
			// are exactly HaDeviceThermostat or exactly CameraDevice, so a device stored as a
			// plain HaDevice never receives subtype data.
			if (storedDevice.getClass() == HaDeviceThermostat.class &&
				device.getClass() == HaDeviceThermostat.class){
				((HaDeviceThermostat) storedDevice).currentTemp = ((HaDeviceThermostat) device).currentTemp;
				((HaDeviceThermostat) storedDevice).fanMode = ((HaDeviceThermostat) device).fanMode;
				((HaDeviceThermostat) storedDevice).fanState = ((HaDeviceThermostat) device).fanState;
				((HaDeviceThermostat) storedDevice).systemMode = ((HaDeviceThermostat) device).systemMode;
				((HaDeviceThermostat) storedDevice).setPoints = ((HaDeviceThermostat) device).setPoints;
			}
			else if (storedDevice.getClass() == CameraDevice.class &&
					device.getClass() == CameraDevice.class){
				CameraDevice ipCamDevice = ((CameraDevice)storedDevice);
				ipCamDevice.ipAddress = ((CameraDevice)device).ipAddress;
				ipCamDevice.panDownStopUrl = ((CameraDevice)device).panDownStopUrl;
				ipCamDevice.panDownUrl = ((CameraDevice)device).panDownUrl;
				ipCamDevice.panLeftStopUrl = ((CameraDevice)device).panLeftStopUrl;
				ipCamDevice.panLeftUrl = ((CameraDevice)device).panLeftUrl;
				ipCamDevice.panRightStopUrl = ((CameraDevice)device).panRightStopUrl;
				ipCamDevice.panRightUrl = ((CameraDevice)device).panRightUrl;
				ipCamDevice.panUpStopUrl = ((CameraDevice)device).panUpStopUrl;
				ipCamDevice.panUpUrl = ((CameraDevice)device).panUpUrl;
				ipCamDevice.publicIpAddress = ((CameraDevice)device).publicIpAddress;
				ipCamDevice.liveStreamExternalUrl = ((CameraDevice)device).liveStreamExternalUrl;
				ipCamDevice.liveStreamUrl = ((CameraDevice)device).liveStreamUrl;
			}
			
			// Fires after every field is updated, still inside the device lock, with the new
			// poweredDevices size.
			if (shouldRaise)
				raisePowerDeviceCountChanged();
		}
		finally{
			deviceSyncLock.unlock();
		}
	}
	
	/**
	 * Rebuilds favorites from scratch by asking each stored device; an exception ends the loop and
	 * leaves only the favorites found before it.
	 */
	public void updateFavorites(Context context){
		deviceSyncLock.lock();
		try{
			favorites.clear();
			for (int i=0; i<devices.size(); i++){
				HaDevice nextDevice = devices.get(i);
				if (nextDevice.isFavorite(context))
					favorites.add(nextDevice);
			}
		}
		catch (Exception ex){}
		finally{
			deviceSyncLock.unlock();
		}
	}
	
	/**
	 * Delegates run on the caller's thread; a callback that adds or removes a delegate would make
	 * this for-each loop, and those in the other raise methods, throw
	 * ConcurrentModificationException.
	 */
	private void raiseDeviceChanged(String deviceId){
		for (DeviceManagerDelegate d : delegates){
			if (d != null)
				d.deviceLevelChanged(deviceId);
		}
	}
	
	private void raisePowerDeviceCountChanged(){
		for (DeviceManagerDelegate d : delegates){
			if (d != null)
				d.powerDeviceCountChanged(poweredDevices.size());
		}
	}
	
	private void raiseDeviceListChanged(){
		for (DeviceManagerDelegate d : delegates){
			if (d != null)
				d.deviceListChanged();
		}
	}
	
	private void raiseIrrigationScheduleReceived(ArrayList<IrrigationSchedule> schedule){
		for (DeviceManagerDelegate d : delegates){
			if (d != null)
				d.irrigationControllerDataReceived(schedule);
		}
	}
	
	private void raiseSceneListChanged(){
		for (DeviceManagerDelegate d : delegates){
			if (d != null)
				d.sceneListChanged();
		}
	}
	
	
	/**
	 * Searches stored devices under the lock, then the demo devices outside it, so a demo device
	 * can be returned even though it is not in devices; updateDevice checks for that case. Returns
	 * the first id match, or null.
	 */
	public HaDevice getDevice(String deviceId){		
		deviceSyncLock.lock();
		try{
			for (HaDevice device : devices){
				if (device.getDeviceId().equals(deviceId))
					return device;
			}
		}
		finally{
			deviceSyncLock.unlock();
		}
		
		// Not a known device, fall back to the demo devices
		ArrayList<HaDevice> deviceList = HaDeviceManager.getDemoDevices();
		for (HaDevice device : deviceList){
			if (device.getDeviceId().equals(deviceId))
				return device;
		}
		return null;
	}
	
	/**
	 * Returns the first scene with a matching id, or null; updateScene calls this while already
	 * holding the scene lock.
	 */
	public HaScene getScene(String sceneId){
		sceneSyncLock.lock();
		try{
			for (HaScene scene : scenes){
				if (scene.sceneId.equals(sceneId))
					return scene;
			}
		}
		finally{
			sceneSyncLock.unlock();
		}
		return null;
	}
	
	/**
	 * Returns the first room with a matching id, or null; updateRoom calls this while already
	 * holding the room lock.
	 */
	public HaRoom getRoom(String roomId){
		roomSyncLock.lock();
		try{
			for (HaRoom room : rooms){
				if (room.roomId.equals(roomId))
					return room;
			}
		}
		finally{
			roomSyncLock.unlock();
		}
		return null;
	}
	
	/**
	 * Only raises deviceListChanged; it does not touch the stored lists.
	 */
	public void signalDidFinishDeviceListProcessing(){
		raiseDeviceListChanged();
	}
	
	public void signalDidReceiveIrrigationData(ArrayList<IrrigationSchedule> schedule){
		raiseIrrigationScheduleReceived(schedule);
	}
	
	public void signalDidFinishSceneListProcessing(){
		raiseSceneListChanged();
	}
	
	/**
	 * Sends a setTimer command on the calling thread with keys deviceId, powered, hours and
	 * minutes; any failure is ignored.
	 */
	public void setDeviceTimer(String deviceId, int hours, int minute, Boolean isOn) {
		JSONObject jso = new JSONObject();
		try{
			jso.put("deviceId", deviceId);
			jso.put("powered", isOn);
			jso.put("hours", hours);
			jso.put("minutes", minute);
			ConnectionFactory.getManager(null, null).sendMessage("setTimer",jso);
		}
		catch (Exception ex){
		}
	}
	
	/**
	 * Sends on a new thread so the caller never waits on sendMessage; the enum itself is put under
	 * fanMode, unlike the system mode methods, which send an int.
	 */
	public void setThermoFanMode(final String deviceId, final ThermostatSetPoint.ThermostatFanMode newState){
		Thread t = new Thread (new Runnable(){
			public void run(){
				JSONObject jso = new JSONObject();
				try{
					jso.put("deviceId", deviceId);
					jso.put("fanMode", newState);
					ConnectionFactory.getManager(null,null).sendMessage("setThermoFanMode",jso);
				}
				catch (Exception ex){
				}
			}
		});
		t.start();
	}
	
	/**
	 * Sends the enum's int value on the calling thread, while the int overload below sends the
	 * same message from a new thread.
	 */
	public void setThermoSystemMode(final String deviceId, ThermostatSetPoint.ThermostatSystemMode newSystemMode){
		JSONObject jso = new JSONObject();
		try{
			jso.put("deviceId", deviceId);
			jso.put("systemMode", newSystemMode.getIntVal());
			ConnectionFactory.getManager(null,null).sendMessage("setThermoSystemMode",jso);
		}
		catch (Exception ex){
		}
	}
	
	public void setThermoSystemMode(final String deviceId, final int systemMode){
		Thread t = new Thread(new Runnable(){
			public void run(){
				JSONObject jso = new JSONObject();
				try{
					jso.put("deviceId", deviceId);
					jso.put("systemMode", systemMode);
					ConnectionFactory.getManager(null,null).sendMessage("setThermoSystemMode",jso);
				}
				catch (Exception ex){
				}
			}
		});
		t.start();
	}
	
	/**
	 * The temperature goes under the key level, next to setPointName, in a setSetPoint message
	 * sent from a new thread.
	 */
	public void setThermoSetPoint(final String deviceId, final String setPointName, final int temperature){
		Thread t = new Thread(new Runnable(){
			public void run(){
				JSONObject jso = new JSONObject();
				try{
					jso.put("deviceId", deviceId);
					jso.put("level", temperature);
					jso.put("setPointName", setPointName);
					ConnectionFactory.getManager(null,null).sendMessage("setSetPoint",jso);
				}
				catch (Exception ex){
				}
			}
		});
		t.start();
	}
	
	/**
	 * Only sends the command; the stored device's level changes only through updateDevice.
	 */
	public void setDeviceLevel(String deviceId, int level){
		JSONObject jso = new JSONObject();
		try{
			jso.put("deviceId", deviceId);
			jso.put("level", level);
			ConnectionFactory.getManager(null,null).sendMessage("setLevel",jso);
		}
		catch (Exception ex){
		}
	}
	
	public void setDeviceName(String deviceId, String deviceName){
		JSONObject jso = new JSONObject();
		try{
			jso.put("deviceId", deviceId);
			jso.put("name", deviceName);
			ConnectionFactory.getManager(null,null).sendMessage("setName",jso);
		}
		catch (Exception ex){
		}
	}
	
	/**
	 * Returns an empty string on success or the exception's message on failure, which may itself
	 * be null.
	 */
	public String setDevicePower(String deviceId, boolean isOn){
		String result = "";
		JSONObject jso = new JSONObject();
		try{
			jso.put("deviceId", deviceId);
			jso.put("powered", isOn);
			ConnectionFactory.getManager(null,null).sendMessage("setPower",jso);
		}
		catch (Exception ex){
			result = ex.getMessage();
		}
		return result;
	}
	
	/**
	 * Sends only the id, so the resulting power state is not decided or recorded by this method.
	 */
	public void setDeviceTogglePower(String deviceId){
		JSONObject jso = new JSONObject();
		try{
			jso.put("deviceId", deviceId);
			ConnectionFactory.getManager(null,null).sendMessage("togglePower",jso);
		}
		catch (Exception ex){
		}
	}
	
	/**
	 * Logs each activation under the InControl tag, and logs failures together with the exception.
	 */
	public void activateScene(String sceneId){
		JSONObject jso = new JSONObject();
		try{
			jso.put("sceneId", sceneId);
			ConnectionFactory.getManager(null,null).sendMessage("activateScene",jso);
			Log.i("InControl", "NFC: activateScene " + sceneId);
		}
		catch (Exception ex){
			// Log error
			Log.e("InControl", "NFC: Error activating scene" , ex);
		}
	}
	
	/**
	 * Only sends the request; delegates hear of the data only when signalDidReceiveIrrigationData
	 * is called.
	 */
	public void getIrrigationZoneSetup(String deviceId){
		JSONObject jso = new JSONObject();
		try{
			jso.put("deviceId", deviceId);
			ConnectionFactory.getManager(null,null).sendMessage("getIrrigationControllerData",jso);
		}
		catch (Exception ex){
			// Log error
			Log.e("InControl", "NFC: Error activating scene" , ex);
		}
	}
	
	/**
	 * The schedule number is sent as a string under scheduleId.
	 */
	public void startIrrigationSchedule(String deviceId, String scheduleNumber){
		JSONObject jso = new JSONObject();
		try{
			jso.put("deviceId", deviceId);
			jso.put("scheduleId", scheduleNumber);
			ConnectionFactory.getManager(null,null).sendMessage("runirrigationschedule",jso);
		}
		catch (Exception ex){
			// Log error
			Log.e("InControl", "NFC: Error activating scene" , ex);
		}
	}
	
	/**
	 * Duplicates are allowed and are called once per entry; removeDelegate removes only the first
	 * matching entry.
	 */
	public void addDelegate(DeviceManagerDelegate delegate){
		delegates.add(delegate);
	}

	/**
	 * The lookup and the add run under the scene lock.
	 */
	public void updateScene(String sceneName, String sceneId) {
		sceneSyncLock.lock();
		try{
			// getScene reacquires sceneSyncLock, which ReentrantLock allows; holding it across
			// lookup and add keeps two callers from adding the same id twice.
			HaScene scene = getScene(sceneId);
			if (scene == null){
				scene = new HaScene();
				scene.sceneId = sceneId;
				scenes.add(scene);
			}
			scene.sceneName = sceneName;
		}
		finally{
			sceneSyncLock.unlock();
		}
	}
	
	public void updateRoom(String roomName, String roomId){
		roomSyncLock.lock();
		try{
			// Same pattern as updateScene under the room lock: an unknown id gets a new room, and
			// the name is always overwritten.
			HaRoom room = getRoom(roomId);
			if (room == null){
				room = new HaRoom();
				room.roomId = roomId;
				rooms.add(room);
			}
			
			room.roomName = roomName;
		}
		finally{
			roomSyncLock.unlock();
		}
	}
	
	/**
	 * Runs on a new thread; if putting the id fails, the JSONException is ignored and the message
	 * is still sent.
	 */
	public void getCameraSnapshotAsync(final String deviceId) {
		Thread t = new Thread(){
			public void run(){
				try{
					JSONObject json = new JSONObject();
					try{
						json.put("deviceId", deviceId);
					}
					catch (JSONException ex){
					}
					ConnectionFactory.getManager(null,null).sendMessage("getCameraSnapShot",json);
				}
				catch (Exception ex){
				}
			}
		};
		t.start();
	}
	
	/**
	 * Case-insensitive substring match on node names under the device lock; an empty query matches
	 * every device, and the result is a new list separate from devices.
	 */
	public ArrayListDevice getSearchedItems(String query){
		ArrayListDevice searchedItems = new ArrayListDevice();
		deviceSyncLock.lock();
		try{
		    for (int i=0; i<devices.size(); i++){
		    	HaDevice device = devices.get(i);
		       if(device.getNodeName().toLowerCase().contains(query.toLowerCase()))
		       {
		    	   searchedItems.add(device);
		       }
		    }       
		}
		finally{
			deviceSyncLock.unlock();
		}
		return searchedItems;
	} 
	
	public void removeDelegate(DeviceManagerDelegate dmDelegate) {
		this.delegates.remove(dmDelegate);
	}
}
