/*
 * Checks how HaDeviceManager files device snapshots into its typed lists, tells delegates and
 * observers about level and power changes, and answers lookups by id, room, search text and
 * favorite. Each test starts from a new manager and feeds it plain HaDevice objects built by
 * device(). Lists are read back through ids(), so results compare as id lists in filing order. The
 * recorder delegate turns each callback into a string in events, which makes the order of
 * notifications part of what is checked.
 */
package com.obvotix.ha;

import com.obvotix.AppTestRunner;
import com.obvotix.incontrol.core.IrrigationSchedule;
import com.obvotix.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class HaDeviceManagerTest {

	HaDeviceManager dm;
	/**
	 * Holds callback tags in arrival order; only the recorder adds to it, and only while it is
	 * registered.
	 */
	List<String> events = new ArrayList<String>();
	HaDeviceManager.DeviceManagerDelegate recorder = new HaDeviceManager.DeviceManagerDelegate() {
		public void powerDeviceCountChanged(int powerCount) { events.add("power " + powerCount); }
		public void deviceListChanged() { events.add("list"); }
		// Irrigation data is ignored, so that callback never shows up in events.
		public void irrigationControllerDataReceived(ArrayList<IrrigationSchedule> schedule) {}
		public void sceneListChanged() { events.add("scenes"); }
		public void deviceLevelChanged(String deviceId) { events.add("level " + deviceId); }
	};

	@Before
	public void setUp() {
		// The manager is a static singleton that Robolectric keeps between tests; clearing the
		// field lets getDeviceManager hand this test a manager with empty lists.
		ReflectionHelpers.setStaticField(HaDeviceManager.class, "_deviceManager", null);
		dm = HaDeviceManager.getDeviceManager();
	}

	@Test
	public void newDevicesAreFiledByTypeOnce() {
		HaDevice.DeviceType[] types = HaDevice.DeviceType.values();
		// Each device's id and name are its type name, so the id lists below name the types each
		// list accepted.
		for (int i = 0; i < types.length; i++)
			dm.updateDevice(device(types[i], types[i].name(), 0, "r1"));
		assertEquals(types.length, dm.devices.size());
		// EnergyMonitor appears here and also in energyMonitor, so one device can sit in more than
		// one list.
		assertEquals(Arrays.asList("BinarySensor", "MotionSensor", "MultiLevelSensor", "LevelDisplayer", "EnergyMonitor"), ids(dm.sensors));
		assertEquals(Arrays.asList("EnergyMonitor"), ids(dm.energyMonitor));
		assertEquals(Arrays.asList("StandardSwitch", "DimmerSwitch"), ids(dm.lights));
		assertEquals(Arrays.asList("PowerOutlet"), ids(dm.outlets));
		assertEquals(Arrays.asList("EntryControl"), ids(dm.locks));
		assertEquals(Arrays.asList("GarageDoorOpener"), ids(dm.gdos));
		// A plain HaDevice went in for these three types, yet the lists are expected to hold the
		// subclass, so the manager builds the typed instance itself.
		assertTrue(dm.cameras.get(0) instanceof CameraDevice);
		assertTrue(dm.thermostats.get(0) instanceof HaDeviceThermostat);
		assertTrue(dm.irrigations.get(0) instanceof HaDeviceIrrigationController);

		// Later snapshots update the same instance, copying the subclass fields, without refiling it.
		HaDevice lamp = dm.getDevice("DimmerSwitch");
		// This snapshot has the id of an existing device but a new type and room.
		dm.updateDevice(device(HaDevice.DeviceType.PowerOutlet, "DimmerSwitch", 0, "r2"));
		assertSame(lamp, dm.getDevice("DimmerSwitch"));
		assertEquals(HaDevice.DeviceType.PowerOutlet + " r2", lamp.getDeviceType() + " " + lamp.getRoomId());
		// outlets still holds only the original PowerOutlet, even though DimmerSwitch now reports
		// that type.
		assertEquals(Arrays.asList("PowerOutlet"), ids(dm.outlets));
		CameraDevice cam = new CameraDevice();
		cam.setIpAddress("cam.lan");
		cam.panUpUrl = "http://{0}/up";
		dm.updateDevice(device(cam, HaDevice.DeviceType.IpCamera, "IpCamera", 0, "r1"));
		assertEquals("http://cam.lan/up", ((CameraDevice) dm.getDevice("IpCamera")).getPanUpUrl());
		HaDeviceThermostat tstat = HaDeviceThermostatTest.thermostat("heating1", 68);
		tstat.setSystemMode(ThermostatSetPoint.ThermostatSystemMode.Heat);
		dm.updateDevice(device(tstat, HaDevice.DeviceType.Thermostat, "Thermostat", 0, "r1"));
		// The stored thermostat takes the snapshot's set points and mode, so its Heat-mode heat
		// point reads the 68 of heating1.
		assertEquals(68, ((HaDeviceThermostat) dm.getDevice("Thermostat")).getHeatPointValue());
	}

	@Test
	public void powerCountAndLevelChangesReachDelegates() {
		// A null delegate is registered first; the test expects it to be passed over without
		// breaking the callbacks to recorder.
		dm.addDelegate(null);
		dm.addDelegate(recorder);
		dm.updateDevice(device(HaDevice.DeviceType.DimmerSwitch, "d1", 40, "r1"));
		dm.updateDevice(device(HaDevice.DeviceType.PowerOutlet, "o1", 255, "r1"));
		dm.updateDevice(device(HaDevice.DeviceType.PowerOutlet, "o1", 255, "r1"));
		HaDevice renamed = device(HaDevice.DeviceType.PowerOutlet, "o1", 255, "r1");
		renamed.setNodeName("Heater");
		dm.updateDevice(renamed);
		dm.updateDevice(device(HaDevice.DeviceType.DimmerSwitch, "d1", 0, "r1"));
		dm.signalDidFinishDeviceListProcessing();
		dm.signalDidFinishSceneListProcessing();
		// Trace: d1 at 40 gives a level event and one powered device. o1 at 255 gives a level
		// event and two. The repeated o1 and the renamed o1, both at 255, add one "power 2"
		// between them and no level event. d1 back at 0 gives a level event and one powered
		// device. The two signals add the list and scene events.
		assertEquals(Arrays.asList("level d1", "power 1", "level o1", "power 2", "power 2", "level d1", "power 1", "list", "scenes"), events);
		assertEquals(Arrays.asList("o1"), ids(dm.poweredDevices));

		dm.removeDelegate(recorder);
		dm.updateDevice(device(HaDevice.DeviceType.PowerOutlet, "o1", 0, "r1"));
		// Once removed, the recorder hears nothing more, so the count stays at nine.
		assertEquals(9, events.size());
	}

	@Test
	public void lookupsByRoomNameAndFavorite() {
		dm.updateDevice(device(HaDevice.DeviceType.DimmerSwitch, "d1", 0, "r1"));
		dm.updateDevice(device(HaDevice.DeviceType.StandardSwitch, "s1", 0, "r2"));
		assertEquals(Arrays.asList("d1"), ids(dm.getRoomDevices("r1")));
		dm.updateDevice(device(HaDevice.DeviceType.PowerOutlet, "o1", 0, "r1"));
		// The room's list is an object with a lastUpdate stamp; the test backdates it three hours
		// before expecting o1, which was added after the first lookup, to appear.
		dm.getRoomDevices("r1").lastUpdate = DateTime.now().minusHours(3);
		assertEquals(Arrays.asList("d1", "o1"), ids(dm.getRoomDevices("r1")));

		dm.getDevice("s1").setNodeName("Porch Light");
		// Lower-case "porch l" finds "Porch Light", so the search ignores case and matches part of
		// the name.
		assertEquals(Arrays.asList("s1"), ids(dm.getSearchedItems("porch l")));
		assertEquals(3, dm.getSearchedItems("").size());
		// No device with id "2" was added here, yet the lookup is expected to return one named
		// "Camera".
		assertEquals("Camera", dm.getDevice("2").getNodeName());
		assertNull(dm.getDevice("nope"));

		Settings.setFavoriteDevice(RuntimeEnvironment.getApplication(), "o1", true);
		dm.updateFavorites(RuntimeEnvironment.getApplication());
		assertEquals(Arrays.asList("o1"), ids(dm.favorites));

		dm.updateScene("Evening", "1");
		// A second call with the same id replaces the name instead of adding an entry, for scenes
		// and rooms alike.
		dm.updateScene("Night", "1");
		dm.updateRoom("Den", "4");
		dm.updateRoom("Study", "4");
		assertEquals("1 Night 1 Study", dm.scenes.size() + " " + dm.getScene("1").sceneName + " " + dm.rooms.size() + " " + dm.getRoom("4").roomName);
	}

	@Test
	public void realDeviceWithADemoIdOrNoRoomIsListed() {
		List<String> told = new ArrayList<String>();
		// Records each device the powered list adds or drops, with true for an addition.
		dm.poweredDevices.addObserver((d, added) -> told.add(d.getDeviceId() + " " + added));
		// This device has id "1" and no room.
		dm.updateDevice(device(HaDevice.DeviceType.DimmerSwitch, "1", 0, null));
		dm.updateDevice(device(HaDevice.DeviceType.DimmerSwitch, "d2", 50, "r1"));
		dm.updateDevice(device(HaDevice.DeviceType.DimmerSwitch, "d2", 0, "r1"));
		// Both devices are listed as lights, even though "1" has no room.
		assertEquals(Arrays.asList("1", "d2"), ids(dm.lights));
		assertEquals("Door button", HaDeviceManager.getDemoDevices().get(0).getNodeName());
		// The roomless device stays out of the room's list.
		assertEquals(Arrays.asList("d2"), ids(dm.getRoomDevices("r1")));
		// Observers hear of a removal only when the device was listed.
		assertEquals(Arrays.asList("d2 true", "d2 false"), told);
	}

	static HaDevice device(HaDevice.DeviceType type, String id, int level, String roomId) {
		return device(new HaDevice(), type, id, level, roomId);
	}

	/**
	 * Filling a given instance lets a test pass a CameraDevice or HaDeviceThermostat with its own
	 * fields set, which the manager then copies.
	 */
	static HaDevice device(HaDevice device, HaDevice.DeviceType type, String id, int level, String roomId) {
		device.setDeviceType(type);
		device.setDeviceId(id);
		device.setNodeName(id);
		device.setLevel(level);
		device.setRoomId(roomId);
		return device;
	}

	static List<String> ids(List<HaDevice> devices) {
		List<String> ids = new ArrayList<String>();
		for (HaDevice d : devices)
			ids.add(d.getDeviceId());
		return ids;
	}
}
