/*
 * Turns JSON command messages from the server into updates of the shared HaDeviceManager, stored
 * settings, delegate callbacks and local broadcasts. A message arrives as text or as a parsed
 * object at commandReceived, which reads commandType and dispatches on it. Device, scene and room
 * lists go to the process helpers, which push each parsed entry into the manager singleton and,
 * for devices and scenes, then signal that processing has finished. Z-Wave progress is relayed as
 * integer codes through broadCast, and a non-empty serverMessage goes to the delegate after the
 * dispatch. Parsing failures are caught and dropped, so bad input can leave state partly updated
 * rather than raising.
 */
package com.obvotix.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obvotix.ha.CameraDevice;
import com.obvotix.ha.HaDevice;
import com.obvotix.ha.HaDeviceIrrigationController;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.ha.HaDeviceThermostat;
import com.obvotix.ha.LevelPreset;
import com.obvotix.ha.ThermostatSetPoint;
import com.obvotix.incontrol.core.IrrigationSchedule;
import com.obvotix.util.MLSBase64Coder;
import com.obvotix.util.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServiceConnector {
    /**
     * Receiver for server messages and version replies; it is not set in this class, so it may be
     * null, and each use checks it first.
     */
    IServiceConnector.ServiceConnectorDelegate delegate;
    /**
     * Needed for Settings writes and to obtain the LocalBroadcastManager instance.
     */
    Context context;

    public ServiceConnector(Context cont){
        context = cont;
    }

    /**
     * Dispatches one parsed command by its commandType string; an unknown or missing type does
     * nothing beyond the serverMessage step. Any exception that escapes a branch jumps to the
     * outer catch, which also skips delivery of serverMessage.
     */
    protected void commandReceived( JSONObject jso ){

        try {
            String commandName = jso.optString("commandType" );
            // optJSONObject returns null when commandData is missing or is not an object, for
            // example when it is a bare array.
            JSONObject commandData = jso.optJSONObject( "commandData" );

            // optString yields an empty string rather than null when the key is absent, so the
            // length check below is what filters out messages with no text.
            String serverMessage = jso.optString( "serverMessage");

            if (  commandName.equals("device") || commandName.equals("devices")) {

                JSONArray devices;
                // Device lists come in two shapes: commandData itself is the array, or it is an
                // object holding a devices array. The null object result selects the array form.
                if ( commandData == null ) {
                    devices = jso.optJSONArray("commandData");
                }else{
                    devices = commandData.optJSONArray("devices");
                }

                processJsonDeviceList(devices);
                // The raw list is persisted only when it holds two or more entries; a
                // single-device update or an empty list leaves the stored JSON unchanged.
                if (devices != null && devices.length()  > 1){
                    Settings.setDeviceJson(this.context, devices.toString());
                }
            } else if (  commandName.equals("scenes") ){
                // Assumes commandData is an object; if it is missing, the NullPointerException
                // goes to the outer catch and nothing is processed or stored.
                JSONArray scenes = commandData.optJSONArray("scenes");
                this.processJsonSceneList(scenes);
                if (scenes != null)
                    Settings.setSceneJson(this.context, scenes.toString());
            }else if ( commandName.equals("ipCamSnapShot") ){

                try {
                    String deviceId = commandData.optString("deviceId");
                    // The image arrives as base64 text; BitmapFactory returns null for bytes it
                    // cannot decode, and such snapshots are skipped.
                    byte[] imageData = MLSBase64Coder.decode(commandData.optString("imageB64"));
                    Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    if (bmp!= null){
                        // The cast fails if the id is unknown or names a non-camera device; the
                        // exception is swallowed, so the snapshot is simply dropped.
                        CameraDevice device = (CameraDevice)HaDeviceManager.getDeviceManager().getDevice(deviceId);
                        device.setSnapshot(bmp);
                    }
                }catch(Exception ex){

                }
            } else if ( commandName.equals("serverVersion") ){

                try{

                    if (this.delegate != null ){
                        String version  = commandData.optString("serverVersion");
                        this.delegate.onServerVersionReceived(version);
                    }

                }catch(Exception innerEx){

                }

            }
            else if ( commandName.equals("deviceReportsError") ){

            } else if (commandName.equals("rooms") ) {

                JSONArray jsRooms = commandData.optJSONArray("rooms");
                processJsonRoomList(jsRooms);

            } else if (commandName.equals("zwaveIncludeStarted")) {
                try {
                    // getBoolean throws when success is absent or not boolean, in which case
                    // neither the broadcast nor the failure message is produced.
                    boolean started = commandData.getBoolean("success");
                    if (started) {
                        broadCast(15);
                    } else {
                        // Overwriting serverMessage here routes the failure text to the delegate
                        // through the common step at the end of this method.
                        serverMessage = "Unable to start z-wave inclusion.";
                    }
                } catch (Exception ex) {

                }
            }else if (commandName.equals("zwaveExcludeStarted")) {
                try {
                    boolean started = commandData.getBoolean("success");
                    if (started) {
                        broadCast(40);
                    }
                    else {
                        serverMessage = "Unable to start z-wave exclusion.";
                    }
                } catch (Exception ex) {

                }
            }else if (commandName.equals("zwaveIncludeFoundNode")) {
                // Sent with no payload check; receivers get code 45 whenever a node is reported
                // during inclusion.
                broadCast(45);
            }else if (commandName.equals("zwaveIncludeFinished")) {
                try {
                    // Inclusion result maps to code 20 on success and 25 on failure; removal below
                    // uses 30 and 35 in the same way.
                    boolean foundDevice = commandData.getBoolean("success");
                    if (!foundDevice) {
                        broadCast(25);
                    }else{
                        broadCast(20);
                    }
                }catch (Exception ex){

                }

            }else if (commandName.equals("zwaveRemoveFinished")){
                 try {
                     boolean foundDevice = commandData.getBoolean("success");
                     if (!foundDevice) {
                         broadCast(35);
                     }else{
                         broadCast(30);
                     }
                 }catch (Exception ex){

                 }
            }else if ( commandName.equals("irrigationData")){
                // look for schedule data
                try {
                    // The list is built completely before being handed to the manager, so a
                    // missing required field anywhere aborts the whole batch and no irrigation
                    // data is signalled.
                    ArrayList<IrrigationSchedule> schedules = new ArrayList<IrrigationSchedule>();
                    commandData.getString("deviceId");
                    JSONObject jsoData = commandData.getJSONObject("irrigationData");

                    JSONArray jsSchedules = jsoData.getJSONArray("irrigationSchedule");
                    // Each schedule uses getString, getBoolean and getInt rather than opt
                    // variants, so every listed key is required on every schedule and zone.
                    for (int i = 0; i < jsSchedules.length(); i++) {
                        JSONObject jsoSchedule = jsSchedules.getJSONObject(i);
                        IrrigationSchedule s = new IrrigationSchedule();
                        schedules.add(s);
                        s.scheduleName = jsoSchedule.getString("scheduleName");
                        s.scheduleId = jsoSchedule.getString("scheduleId");
                        s.everyOtherDay = jsoSchedule.getBoolean("everyOtherDay");
                        s.monday = jsoSchedule.getBoolean("monday");
                        s.tuesday = jsoSchedule.getBoolean("tuesday");
                        s.wednesday= jsoSchedule.getBoolean("wednesday");
                        s.thursday= jsoSchedule.getBoolean("thursday");
                        s.friday= jsoSchedule.getBoolean("friday");
                        s.saturday= jsoSchedule.getBoolean("saturday");
                        s.sunday= jsoSchedule.getBoolean("sunday");
                        s.deviceId= jsoSchedule.getString("deviceId");
                        JSONArray jsZones = jsoSchedule.getJSONArray("irrigationZones");
                        for (int zi = 0; zi < jsZones.length(); zi++){
                            JSONObject jsoZone = jsZones.getJSONObject(zi);
                            IrrigationSchedule.IrrigationZone z = new IrrigationSchedule.IrrigationZone();
                            z.zoneId = jsoZone.getString("zoneId");
                            z.active = jsoZone.getBoolean("active");
                            z.zoneNumber = jsoZone.getInt("zoneNumber");
                            z.runTime = jsoZone.getInt("runTime");
                            z.zoneName = jsoZone.getString("zoneName");
                            // Zones keep the order they have in the JSON array.
                            s.irrigationZones.add(z);
                        }
                    }
                    HaDeviceManager dm = HaDeviceManager.getDeviceManager();
                    dm.signalDidReceiveIrrigationData(schedules);
                }catch(Exception ex){

                }

            }else{

            }


            // Runs after every branch, including unknown command types.
            if ( serverMessage != null ) {
                if (serverMessage.length() >= 1 ) {
                    if (this.delegate != null ){
                        this.delegate.onServerMessage(serverMessage);
                    }

                }
            }

        }catch(Exception ex){

        }

    }

    /**
     * Entry point for raw text. nextValue parses one JSON value; if it is an array or a plain
     * string, the cast throws and the message is dropped silently.
     */
    protected void commandReceived( String commandText ){
        try {
            JSONTokener jtoken = new JSONTokener(commandText);
            JSONObject jso = (JSONObject)jtoken.nextValue();

            commandReceived(jso);
        }catch (Exception ex){

        }

    }

    /**
     * Registers each room with the manager by name and id. A null array is ignored, an entry that
     * is not an object is skipped, and missing fields are passed as empty strings.
     */
    private void processJsonRoomList(JSONArray jsRooms){
        if (jsRooms != null ) {
            HaDeviceManager dm = HaDeviceManager.getDeviceManager();
            for (int i = 0; i < jsRooms.length(); i++) {
                try {
                    JSONObject jsRoom = jsRooms.getJSONObject(i);
                    dm.updateRoom(jsRoom.optString("roomName"), jsRoom.optString("roomId"));
                } catch (Exception ex) {
                    // eat it for now
                }
            }
        }
    }

    /**
     * Same pattern as rooms, but the finish signal is sent only when an array was supplied, even
     * if every entry failed to parse.
     */
    private void processJsonSceneList( JSONArray scenes ){

        HaDeviceManager dm = HaDeviceManager.getDeviceManager();

        if ( scenes != null ){

            for ( int i = 0; i < scenes.length(); i++ ) {

                try {

                    JSONObject jsScene = scenes.getJSONObject(i);

                    dm.updateScene(jsScene.optString("sceneName"), jsScene.optString("sceneId"));
                }catch(Exception ex){

                }

            }
            dm.signalDidFinishSceneListProcessing();
        }

    }

    /**
     * Convenience overload that always registers parsed devices with the manager.
     */
    public static ArrayList<HaDevice> processJsonDeviceList( JSONArray devArray ){
        return  processJsonDeviceList(devArray, true);
    }

    /**
     * Builds HaDevice objects from a JSON array and returns them in input order. With trackDevices
     * false the manager only gets the finish signal, and the caller just receives the list. A null
     * array returns null and sends no signal, while an empty array returns an empty list and still
     * signals.
     */
    public static ArrayList<HaDevice> processJsonDeviceList( JSONArray devArray, boolean trackDevices ) {

        ArrayList<HaDevice> retDevs = new ArrayList<HaDevice>();

        HaDeviceManager dm = HaDeviceManager.getDeviceManager();

        if (devArray == null) {
            retDevs = null;
        }
        else {

            for (int i = 0; i < devArray.length(); i++) {

                try {


                    JSONObject jsDev = devArray.getJSONObject(i);
                    HaDevice zdevice;

                    // deviceType is required: getInt throws when it is missing, and that device is
                    // skipped. Codes 3, 13 and 25 create the subclasses that the casts below
                    // depend on. Any code not listed here, for example 9 or 12, falls to the
                    // default and is treated as a dimmer.
                    switch (jsDev.getInt("deviceType")) {
                        case 0:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.StandardSwitch);
                            break;
                        case 2:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.PowerOutlet);
                            break;
                        case 1:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.DimmerSwitch);
                            break;
                        case 3:
                            zdevice= new HaDeviceThermostat();
                            zdevice.setDeviceType(HaDevice.DeviceType.Thermostat);
                            break;
                        case 4:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.Controller);
                            break;
                        case 5:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.Unknown);
                            break;
                        case 6:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.BinarySensor);
                            break;
                        case 7:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.ZonePlayer);
                            break;
                        case 8:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.MotionSensor);
                            break;
                        case 10:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.EntryControl);
                            break;
                        case 11:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.LevelDisplayer);
                            break;
                        case 13:
                            zdevice = new CameraDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.IpCamera);
                            break;
                        case 14:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.EnergyMonitor);
                            break;
                        case 20:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.GarageDoorOpener);
                            break;
                        case 25:
                            zdevice = new HaDeviceIrrigationController();
                            zdevice.setDeviceType(HaDevice.DeviceType.IrrigationController);
                            break;
                        default:
                            zdevice = new HaDevice();
                            zdevice.setDeviceType(HaDevice.DeviceType.DimmerSwitch);
                            break;
                    }

                    if (jsDev.optString("name").toLowerCase().contains("office cans")){
                        Log.i("ICDD",String.format("ICDD: Process device list for cans %s", jsDev.optInt("level")));
                    }

                    // Common fields use opt getters, so absent values become false, 0 or empty
                    // strings instead of skipping the device.
                    zdevice.setAutoToggleOff(jsDev.optBoolean("autoToggleOff"));
                    zdevice.setDeviceId(jsDev.optString("deviceId"));
                    zdevice.setNodeName(jsDev.optString("name"));
                    zdevice.setLevel(jsDev.optInt("level"));
                    zdevice.setRoomId(jsDev.optString("roomId"));
                    // An absent timestamp gives an empty string, which isoStringToDate turns into
                    // the current time.
                    zdevice.setLastLevelUpdate(isoStringToDate(jsDev.optString("lastLevelUpdate")));

                    // set stream url if this is a camera
                    if (zdevice.getDeviceType() == HaDevice.DeviceType.IpCamera) {
                        try {
                            // Only cameras reach this block, so the cast is backed by the case 13
                            // construction above; absent URLs become empty strings.
                            String liveStreamUrl = jsDev.optString("liveStreamUrl");
                            CameraDevice camDevice = (CameraDevice) zdevice;
                            camDevice.setLiveStreamUrl(liveStreamUrl);
                            camDevice.setIpAddress(jsDev.optString("ip"));
                            camDevice.publicIpAddress = jsDev.optString("externalIp");
                            camDevice.liveStreamExternalUrl = jsDev.optString("liveStreamExternalUrl");
                            camDevice.panDownUrl = jsDev.optString("panDownUrl");
                            camDevice.panDownStopUrl = jsDev.optString("panDownStopUrl");
                            camDevice.panUpUrl = jsDev.optString("panUpUrl");
                            camDevice.panUpStopUrl = jsDev.optString("panUpStopUrl");
                            camDevice.panRightUrl = jsDev.optString("panRightUrl");
                            camDevice.panRightStopUrl = jsDev.optString("panRightStopUrl");
                            camDevice.panLeftUrl= jsDev.optString("panLeftUrl");
                            camDevice.panLeftStopUrl= jsDev.optString("panLeftStopUrl");


                        } catch (Exception ex) {

                        }
                    }

                    if (zdevice.getDeviceType() == HaDevice.DeviceType.Thermostat) {
                        try {
                            String thermostatFanState = jsDev.optString("thermostatFanState");
                            String thermostatFanMode = jsDev.optString("thermostatFanMode");
                            String thermostatSystemMode = jsDev.optString("thermostatSystemMode");
                            int currentTemp = jsDev.optInt("currentThermTemp");
                            HaDeviceThermostat zTherm = (HaDeviceThermostat) zdevice;

                            zTherm.setCurrentTemp(currentTemp);
                            zTherm.setFanMode(thermostatFanMode);
                            zTherm.setFanState(thermostatFanState);
                            zTherm.setSystemMode(thermostatSystemMode);

                            // Set points are required here; if the array is missing, the exception
                            // ends this block, but the device keeps the fan, mode and temperature
                            // values already set and is still registered.
                            JSONArray setPoints = jsDev.getJSONArray("thermostatSetPoints");

                            for (int ixSetPoint = 0; ixSetPoint < setPoints.length(); ixSetPoint++) {
                                JSONObject sp = setPoints.getJSONObject(ixSetPoint);
                                String pointName = sp.optString("pointName");
                                int temp = sp.getInt("temperature");

                                ThermostatSetPoint point = new ThermostatSetPoint();
                                point.setPointName(pointName);
                                point.setTemperature(temp);

                                // A set point whose name the thermostat already holds is updated
                                // in place when changeInternalSetpoint returns true; otherwise a
                                // new point is appended.
                                if (!zTherm.changeInternalSetpoint(pointName, temp)) {
                                    zTherm.addSetPoint(point);
                                }

                            }

                        } catch (Exception ex) {
                            // eat it for now.
                        }
                    }else if (zdevice.getDeviceType() == HaDevice.DeviceType.DimmerSwitch) {
                        try {
                            JSONArray levelPresets = jsDev.getJSONArray("levelPresets");
                            String thisDeviceId = "123-321-456";
                            for (int ixLevelPreset = 0; ixLevelPreset < levelPresets.length(); ixLevelPreset++) {
                                JSONObject lp = levelPresets.getJSONObject(ixLevelPreset);
                                LevelPreset devicePreset = new LevelPreset();
                                String phoneId = lp.getString("phoneId");
                                // Keeps presets whose phoneId matches this fixed id, ignoring
                                // case, or is exactly "shared"; others are ignored. A preset
                                // without phoneId throws and stops the remaining presets, but
                                // already added ones stay.
                                if (thisDeviceId.equalsIgnoreCase(phoneId) || phoneId.equals("shared")) {
                                    int presetLevel = lp.getInt("level");
                                    int presetLoc = lp.getInt("presetLocation");
                                    devicePreset.setPhoneId(phoneId);
                                    devicePreset.setLevel(presetLevel);
                                    devicePreset.setPresetLocation(presetLoc);
                                    zdevice.addLevelPreset(devicePreset);
                                }
                            }
                        }catch(Exception ex){

                        }

                    }

                    // add it to the list of our devices
                    if (trackDevices) {
                        // Registration happens before the device is added to the returned list;
                        // both receive the same object.
                        dm.updateDevice(zdevice);
                    }
                    // also add it to the list for this parse only.
                    retDevs.add(zdevice);


                } catch (JSONException jex) {

                }catch (Exception ex){

                }

            }

            // Sent once after all entries, regardless of how many failed.
            dm.signalDidFinishDeviceListProcessing();

        }
        return retDevs;

    }

    /**
     * Parses an ISO-8601 string with Joda-Time. Any parse failure, including an empty string,
     * returns the current time instead of throwing.
     */
    public static Date isoStringToDate(String isoDate){

        Date date;
        try{
            date = new DateTime(isoDate).toDate();

        }catch(Exception ex){
            date = new Date();
        }

        return date;
    }

    /**
     * Reads the "/Date(millis±offset)/" form. The wrapper is stripped and the rest is split on +
     * or -, which drops the sign. For example "/Date(1000+0100)/" gives ["1000", "0100"], and the
     * time is 1000 ms after the epoch. The zone set on the calendar does not change the instant
     * returned by getTime. Input without a millisecond number throws NumberFormatException to the
     * caller.
     */
    public static Date jsonDateToDate(String jsonDate){
        //"\/Date(1418215131000-0800)\/"
        String[] dateParts = jsonDate.replace("/Date(","").replace(")/","").split("[+-]");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(dateParts[0]));
        if (dateParts.length > 1)
            calendar.setTimeZone(TimeZone.getTimeZone(dateParts[1]));
        calendar.getTimeInMillis();

        return calendar.getTime();
    }

    /**
     * Sends an in-process broadcast with action "nfc-tapped" and the code in the int extra
     * "extra_broadcast"; only receivers registered with LocalBroadcastManager for that action get
     * it.
     */
    private void broadCast(int broadcast_message_type) {
        Intent intent = new Intent("nfc-tapped");
        intent.putExtra("extra_broadcast", broadcast_message_type);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
}
