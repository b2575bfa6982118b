/*
 * Checks single HaDevice behaviour: the waiting-update flag, level presets stored per slot over
 * the defaults, and the garage door status text chosen from the level.
 */
package com.obvotix.ha;

import com.obvotix.AppTestRunner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class HaDeviceTest {

	@Test
	public void setWaitingUpdateStoresItsArgument() {
		HaDevice device = new HaDevice();
		device.setWaitingUpdate(true);
		assertTrue(device.isWaitingUpdate());
		device.setWaitingUpdate(false);
		assertFalse(device.isWaitingUpdate());
	}

	@Test
	public void storedPresetsOverrideTheDefaultsPerLocation() {
		HaDevice device = new HaDevice();
		// These are the defaults for slots 0 to 4 before anything is stored.
		assertEquals(Arrays.asList(0, 30, 70, 99, 0), presets(device));
		device.replacePresetValue(1, 45);
		// Writing slot 1 twice keeps one stored entry with the later value, so only two presets
		// are stored in all.
		device.replacePresetValue(1, 50);
		device.replacePresetValue(3, 80);
		assertEquals(Arrays.asList(0, 50, 70, 80, 0), presets(device));
		assertEquals(2, device.getLevelPresets().size());
	}

	@Test
	public void garageDoorLongStatusByLevel() {
		HaDevice door = new HaDevice();
		door.setDeviceType(HaDevice.DeviceType.GarageDoorOpener);
		String[] texts = new String[4];
		// Each level picks a different text: 0 gives closed, 255 opened, 254 moving and 7 error.
		int[] levels = {0, 255, 254, 7};
		for (int i = 0; i < levels.length; i++) {
			door.setLevel(levels[i]);
			// Null is passed as the argument, and the asserted texts still carry their time words.
			texts[i] = door.getLongStatus(null);
		}
		assertEquals(Arrays.asList("closed just now", "opened just now", "moving ", "error"), Arrays.asList(texts));
	}

	static List<Integer> presets(HaDevice device) {
		return Arrays.asList(device.getPresetValue(0), device.getPresetValue(1), device.getPresetValue(2),
				device.getPresetValue(3), device.getPresetValue(4));
	}
}
