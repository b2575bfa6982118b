/*
 * Feeds JSON command strings to ServiceConnector.commandReceived and checks their effect on the
 * shared HaDeviceManager, on the Settings caches and on the delegate events. Both delegates append
 * to events in call order, and the irrigation delegate stores its schedules, so each test asserts
 * the exact sequence a command produced. The manager singleton is reset by reflection before each
 * test, so every test starts with a fresh manager. The JSON uses single quotes, which org.json
 * accepts.
 */
package com.obvotix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.obvotix.AppTestRunner;
import com.obvotix.ha.CameraDevice;
import com.obvotix.ha.HaDevice;
import com.obvotix.ha.HaDeviceIrrigationController;
import com.obvotix.ha.HaDeviceManager;
import com.obvotix.ha.HaDeviceThermostat;
import com.obvotix.ha.ThermostatSetPoint;
import com.obvotix.incontrol.core.IrrigationSchedule;
import com.obvotix.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ServiceConnectorTest {

	/** Two thermostats (one without set points), a camera, a dimmer with presets for several
	 * phones, two malformed entries, an unlisted type code and an irrigation controller. */
	static final String DEVICES = "[{'deviceType':3,'deviceId':'t1','name':'Hall','level':1,'roomId':'1',"
			+ "'thermostatFanState':'0','thermostatFanMode':'1','thermostatSystemMode':'11','currentThermTemp':71,"
			+ "'thermostatSetPoints':[{'pointName':'heatingecon','temperature':62},{'pointName':'coolingecon','temperature':80},"
			+ "{'pointName':'heatingecon','temperature':63}]},"
			+ "{'deviceType':3,'deviceId':'t2','name':'Attic','thermostatSystemMode':'1','thermostatFanMode':'0','thermostatFanState':'1'},"
			+ "{'deviceType':13,'deviceId':'c1','name':'Porch cam','level':255,'ip':'cam.lan','externalIp':'cam.example',"
			+ "'liveStreamUrl':'http://{0}/live','panLeftUrl':'http://{0}/left','panLeftStopUrl':'http://{0}/stop'},"
			+ "{'deviceType':1,'deviceId':'d1','name':'Lamp','level':40,'roomId':'2','levelPresets':["
			+ "{'phoneId':'shared','level':25,'presetLocation':1},{'phoneId':'123-321-456','level':60,'presetLocation':2},"
			+ "{'phoneId':'Shared','level':5,'presetLocation':3},{'phoneId':'other-phone','level':10,'presetLocation':0}]},"
			+ "{'deviceId':'x1','name':'No type'},'garbage',"
			+ "{'deviceType':9,'deviceId':'u9','name':'Odd','levelPresets':[{'phoneId':'shared','level':33,'presetLocation':1}]},"
			+ "{'deviceType':25,'deviceId':'i1','name':'Sprinklers'}]";

	ServiceConnector connector;
	HaDeviceManager dm;
	/**
	 * Delegate callbacks in arrival order, each prefixed by its kind; only server messages,
	 * versions and list changes are recorded.
	 */
	List<String> events = new ArrayList<String>();
	/**
	 * Stays null until an irrigationData command is delivered to the manager's delegate.
	 */
	ArrayList<IrrigationSchedule> schedules;

	@Before
	public void setUp() {
		// Clears the singleton so getDeviceManager builds a fresh one; without this, devices and
		// delegates from earlier tests would carry over.
		ReflectionHelpers.setStaticField(HaDeviceManager.class, "_deviceManager", null);
		connector = new ServiceConnector(RuntimeEnvironment.getApplication());
		connector.delegate = new IServiceConnector.ServiceConnectorDelegate() {
			public void onConnect() {}
			public void onServerMessage(String message) { events.add("message " + message); }
			public void onDisconnect(String message) {}
			public void onError(Exception error) {}
			public void onServerVersionReceived(String serverVersion) { events.add("version " + serverVersion); }
			public void onNoSetup(String message) {}
		};
		dm = HaDeviceManager.getDeviceManager();
		dm.addDelegate(new HaDeviceManager.DeviceManagerDelegate() {
			public void powerDeviceCountChanged(int powerCount) {}
			public void deviceListChanged() { events.add("deviceListChanged"); }
			public void irrigationControllerDataReceived(ArrayList<IrrigationSchedule> s) { schedules = s; }
			public void sceneListChanged() { events.add("sceneListChanged"); }
			public void deviceLevelChanged(String deviceId) {}
		});
	}

	@Test
	public void deviceListBuildsTypedDevicesSkippingMalformedEntries() throws Exception {
		// With false, parsing leaves the manager's device list empty but still fires
		// deviceListChanged, as the next checks show.
		ArrayList<HaDevice> parsed = ServiceConnector.processJsonDeviceList(new JSONArray(DEVICES), false);
		List<String> ids = new ArrayList<String>();
		for (HaDevice d : parsed)
			ids.add(d.getDeviceId() + " " + d.getDeviceType() + " " + d.getClass().getSimpleName());
		// The two malformed entries are skipped, and the unlisted type 9 comes back as a plain
		// HaDevice of type DimmerSwitch.
		assertEquals(Arrays.asList("t1 Thermostat HaDeviceThermostat", "t2 Thermostat HaDeviceThermostat",
				"c1 IpCamera CameraDevice", "d1 DimmerSwitch HaDevice", "u9 DimmerSwitch HaDevice",
				"i1 IrrigationController HaDeviceIrrigationController"), ids);
		assertTrue(dm.devices.isEmpty());
		assertEquals(Arrays.asList("deviceListChanged"), events);

		// Only presets for this phone's fixed id or exactly "shared" are kept.
		HaDevice dimmer = parsed.get(3);
		assertEquals(2, dimmer.getLevelPresets().size());
		// Slot 1 holds 25 from "shared" and slot 2 holds 60 from this phone's id; "Shared" and
		// other-phone are dropped. Slots with no kept preset report 0 for slot 0 and 99 for slot
		// 3.
		assertEquals(Arrays.asList(0, 25, 60, 99), Arrays.asList(dimmer.getPresetValue(0),
				dimmer.getPresetValue(1), dimmer.getPresetValue(2), dimmer.getPresetValue(3)));
		// The unlisted type still keeps its shared preset of 33 in slot 1.
		assertEquals(33, parsed.get(4).getPresetValue(1));
		// The one-argument form returns null for a null array.
		assertNull(ServiceConnector.processJsonDeviceList(null));
	}

	@Test
	public void deviceCommandsFillTheManagerAndCacheOnlyLists() throws Exception {
		connector.commandReceived("{'commandType':'devices','commandData':{'devices':" + DEVICES + "}}");
		// Six of the eight entries become devices, the same ones processJsonDeviceList keeps.
		assertEquals(6, dm.devices.size());
		HaDeviceThermostat hall = (HaDeviceThermostat) dm.getDevice("t1");
		assertEquals(71, hall.getCurrentTemp());
		// System mode 11 shows as ESM Heat, fan state 0 as Idle and fan mode 1 as On.
		assertEquals("ESM Heat", hall.getStatus());
		assertEquals(ThermostatSetPoint.ThermostatFanState.Idle, hall.getFanState());
		assertEquals(ThermostatSetPoint.ThermostatFanMode.On, hall.getFanMode());
		// A repeated set point name updates the first one instead of adding a duplicate.
		assertEquals(2, hall.getSetPoints().size());
		// The later heatingecon value 63 replaces 62, and coolingecon stays at 80.
		assertEquals(63, hall.getHeatPointValue());
		assertEquals(80, hall.getCoolPointValue());
		HaDeviceThermostat attic = (HaDeviceThermostat) dm.getDevice("t2");
		// System mode 1 shows as Heat, and a thermostat sent without set points has none.
		assertEquals("Heat", attic.getStatus());
		assertTrue(attic.getSetPoints().isEmpty());
		CameraDevice cam = (CameraDevice) dm.getDevice("c1");
		// {0} is filled with ip at first and with externalIp once isUsingInternal is cleared.
		assertEquals("http://cam.lan/left", cam.getPanLeftUrl());
		cam.isUsingInternal = false;
		assertEquals("http://cam.example/stop", cam.getPanLeftStopUrl());
		assertTrue(dm.getDevice("i1") instanceof HaDeviceIrrigationController);
		// The cache holds the array as org.json serialises it, so the expected value goes through
		// the same conversion rather than using the single-quoted source.
		String cached = new JSONArray(DEVICES).toString();
		assertEquals(cached, Settings.getDeviceJson(RuntimeEnvironment.getApplication()));

		// A single device, sent as a bare array, updates the manager but not the cached list.
		connector.commandReceived("{'commandType':'device','commandData':[{'deviceType':1,'deviceId':'d1','name':'Lamp','level':0}]}");
		assertEquals(0, dm.getDevice("d1").getLevel());
		// A level of 0 takes the lamp out of poweredDevices.
		assertFalse(dm.poweredDevices.contains(dm.getDevice("d1")));
		assertEquals(cached, Settings.getDeviceJson(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void scenesRoomsVersionAndServerMessages() {
		connector.commandReceived("{'commandType':'scenes','serverMessage':'Welcome','commandData':{'scenes':"
				+ "[{'sceneId':'1','sceneName':'Evening'},7,{'sceneId':'2','sceneName':'Away'}]}}");
		connector.commandReceived("{'commandType':'rooms','commandData':{'rooms':[{'roomId':'1','roomName':'Kitchen'},'bad',"
				+ "{'roomId':'2','roomName':'Den'}]}}");
		connector.commandReceived("{'commandType':'deviceReportsError','serverMessage':'Lock jammed'}");
		connector.commandReceived("{'commandType':'serverVersion','commandData':{'serverVersion':'3.1'}}");
		connector.commandReceived("[{'commandType':'serverVersion'}]");
		connector.commandReceived("not json");

		// The scene list fires sceneListChanged before its server message. The rooms list, the
		// command wrapped in an array and the text that is not JSON add no events.
		assertEquals(Arrays.asList("sceneListChanged", "message Welcome", "message Lock jammed", "version 3.1"), events);
		assertEquals("Evening Away", dm.getScene("1").sceneName + " " + dm.getScene("2").sceneName);
		// The bare 7 is skipped in the manager but kept in the cached scene JSON.
		assertEquals(2, dm.scenes.size());
		assertEquals("[{\"sceneId\":\"1\",\"sceneName\":\"Evening\"},7,{\"sceneId\":\"2\",\"sceneName\":\"Away\"}]",
				Settings.getSceneJson(RuntimeEnvironment.getApplication()));
		// The string 'bad' is skipped, leaving two rooms.
		assertEquals(2, dm.rooms.size());
		assertEquals("Kitchen Den", dm.getRoom("1").roomName + " " + dm.getRoom("2").roomName);
	}

	@Test
	public void commandsWithoutTheirListStillPassTheServerMessage() {
		// With empty commandData there is no list to load, so no list-changed event fires, yet
		// each server message still reaches the delegate.
		connector.commandReceived("{'commandType':'devices','serverMessage':'No devices','commandData':{}}");
		connector.commandReceived("{'commandType':'scenes','serverMessage':'No scenes','commandData':{}}");
		assertEquals(Arrays.asList("message No devices", "message No scenes"), events);
	}

	@Test
	public void jsonDatesWithOrWithoutAnOffset() {
		// The -0800 offset does not change the result: both forms give the same millisecond value.
		assertEquals(new Date(1418215131000L), ServiceConnector.jsonDateToDate("/Date(1418215131000-0800)/"));
		assertEquals(new Date(1418215131000L), ServiceConnector.jsonDateToDate("/Date(1418215131000)/"));
	}

	@Test
	public void zwaveStartFailuresNameTheirOperation() {
		// Failed starts turn into server messages naming inclusion or exclusion rather than
		// broadcasts.
		connector.commandReceived("{'commandType':'zwaveIncludeStarted','commandData':{'success':false}}");
		connector.commandReceived("{'commandType':'zwaveExcludeStarted','commandData':{'success':false}}");
		assertEquals(Arrays.asList("message Unable to start z-wave inclusion.", "message Unable to start z-wave exclusion."), events);
	}

	@Test
	public void zwaveEventsBroadcastTheirCodes() {
		final List<Integer> codes = new ArrayList<Integer>();
		// Collects the extra_broadcast code of each local "nfc-tapped" broadcast the z-wave
		// commands send.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				codes.add(intent.getIntExtra("extra_broadcast", 0));
			}
		}, new IntentFilter("nfc-tapped"));
		// Each string finishes the quoted commandType, with optional commandData, inside the
		// template built in the loop.
		String[] commands = {"zwaveIncludeStarted','commandData':{'success':true}", "zwaveExcludeStarted','commandData':{'success':true}",
				"zwaveIncludeFoundNode'", "zwaveIncludeFinished','commandData':{'success':true}",
				"zwaveIncludeFinished','commandData':{'success':false}", "zwaveRemoveFinished','commandData':{'success':true}",
				"zwaveRemoveFinished','commandData':{'success':false}", "zwaveRemoveFinished','commandData':{}"};
		for (String command : commands)
			connector.commandReceived("{'commandType':'" + command + "}");
		// Local broadcasts are delivered through the main looper, so it must be idled before the
		// codes are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Eight commands give these seven codes in this order, and none of them reach the
		// server-message delegate.
		assertEquals(Arrays.asList(15, 40, 45, 20, 25, 30, 35), codes);
		assertTrue(events.isEmpty());
	}

	@Test
	public void irrigationDataIsDeliveredOnlyWhenComplete() {
		String zone = "{'zoneId':'z1','active':true,'zoneNumber':1,'runTime':10,'zoneName':'Lawn'}";
		String schedule = "{'scheduleName':'Morning','scheduleId':'s1','everyOtherDay':false,'monday':true,'tuesday':false,"
				+ "'wednesday':true,'thursday':false,'friday':true,'saturday':false,'sunday':false,'deviceId':'i1',"
				+ "'irrigationZones':[" + zone + "]}";
		// Without a deviceId in commandData, nothing is delivered.
		irrigation("", schedule);
		// The second schedule's zone lacks runTime; together with the missing deviceId case,
		// schedules is still null afterwards.
		irrigation("'deviceId':'i1',", schedule + "," + schedule.replace("'runTime':10,", ""));
		assertNull(schedules);
		// Both schedules are complete here; the first now holds zones z1 and z2.
		irrigation("'deviceId':'i1',", schedule.replace(zone, zone + "," + zone.replace("z1", "z2")) + "," + schedule.replace("s1", "s2"));
		assertEquals(2, schedules.size());
		IrrigationSchedule first = schedules.get(0);
		// The schedule's string form is its name, Morning.
		assertEquals("Morning s1 i1 true false true", first + " " + first.scheduleId + " " + first.deviceId + " "
				+ first.monday + " " + first.tuesday + " " + first.friday);
		assertEquals(2, first.irrigationZones.size());
		IrrigationSchedule.IrrigationZone z = first.irrigationZones.get(1);
		// The z2 copy keeps z1's number, run time, name and active flag.
		assertEquals("z2 1 10 Lawn true", z.zoneId + " " + z.zoneNumber + " " + z.runTime + " " + z.zoneName + " " + z.active);
		assertEquals("s2", schedules.get(1).scheduleId);
	}

	void irrigation(String deviceId, String list) {
		// Wraps an optional deviceId fragment, which must end with a comma or be empty, and the
		// schedule list into an irrigationData command.
		connector.commandReceived("{'commandType':'irrigationData','commandData':{" + deviceId
				+ "'irrigationData':{'irrigationSchedule':[" + list + "]}}}");
	}
}
