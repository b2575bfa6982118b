/*
 * Checks how HaDeviceThermostat picks its current heat and cool set points from the system mode
 * and how the value setters write through to those points. It also checks that SPA and Pool points
 * take over in any mode, and how server codes become mode and fan texts. Thermostats are built by
 * thermostat() from name and temperature pairs, the same helper HaDeviceManagerTest uses.
 */
package com.obvotix.ha;

import com.obvotix.AppTestRunner;
import com.obvotix.ha.ThermostatSetPoint.ThermostatSystemMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class HaDeviceThermostatTest {

	@Test
	public void setPointsFollowTheSystemMode() {
		// Five named points in this order, so get(2) below is heatingecon.
		HaDeviceThermostat t = thermostat("heating1", 68, "cooling1", 76, "heatingecon", 60, "coolingecon", 82, "away_heating", 55);
		List<String> seen = new ArrayList<String>();
		// Null mode and Fan give no point names; Off uses the plain points, EnergySaveCool uses
		// the econ pair and Away has only a heat point.
		for (ThermostatSystemMode mode : new ThermostatSystemMode[] {null, ThermostatSystemMode.Off, ThermostatSystemMode.EnergySaveCool,
				ThermostatSystemMode.Away, ThermostatSystemMode.Fan}) {
			t.setSystemMode(mode);
			seen.add(t.getCurrentHeatPointName() + "/" + t.getCurrentCoolPointName());
		}
		assertEquals(Arrays.asList("/", "heating1/cooling1", "heatingecon/coolingecon", "away_heating/", "/"), seen);
		t.setSystemMode(ThermostatSystemMode.Heat);
		t.setHeatPointValue(70);
		t.setCoolPointValue(74);
		// In Heat mode the setters write to heating1 and cooling1, and the econ point at index 2
		// keeps its 60.
		assertEquals("70 74 60", t.getHeatPointValue() + " " + t.getCoolPointValue() + " " + t.getSetPoints().get(2).getTemperature());
		// Only an exact, case-sensitive name is changed in place.
		assertFalse(t.changeInternalSetpoint("Heating1", 50));
		assertTrue(t.changeInternalSetpoint("heating1", 66));
		assertEquals(66, t.getHeatPointValue());
	}

	@Test
	public void aModeWithoutAPointLeavesThePointsAlone() {
		// In Fan mode no point is current, so the getters read 0 and the setters leave the stored
		// 68 and 76 unchanged.
		HaDeviceThermostat t = thermostat("Heating1", 68, "Cooling1", 76);
		t.setSystemMode(ThermostatSystemMode.Fan);
		t.setHeatPointValue(90);
		t.setCoolPointValue(50);
		assertEquals("0 0 68 76", t.getHeatPointValue() + " " + t.getCoolPointValue() + " "
				+ t.getSetPoints().get(0).getTemperature() + " " + t.getSetPoints().get(1).getTemperature());
	}

	@Test
	public void multiwaveUsesSpaAndPoolInAnyMode() {
		HaDeviceThermostat t = thermostat("heating1", 68, "cooling1", 76);
		assertFalse(t.isMultiWave());
		// A point named SPA and one named Pool make the thermostat multi-wave; the names come back
		// lower-case below.
		t = thermostat("heating1", 68, "SPA", 102, "Pool", 84);
		assertTrue(t.isMultiWave());
		// Even in an econ mode, SPA serves as the heat point and Pool as the cool point.
		t.setSystemMode(ThermostatSystemMode.EnergySaveHeat);
		assertEquals("spa=102 pool=84", t.getCurrentHeatPointName() + "=" + t.getHeatPointValue() + " "
				+ t.getCurrentCoolPointName() + "=" + t.getCoolPointValue());
		t.setHeatPointValue(100);
		// Index 1 is the SPA point, which the heat setter changed.
		assertEquals(100, t.getSetPoints().get(1).getTemperature());
	}

	@Test
	public void serverCodesMapToModes() {
		HaDeviceThermostat t = new HaDeviceThermostat();
		assertEquals("", t.getStatus());
		List<String> seen = new ArrayList<String>();
		// The test expects "0", "4" and "13" to read Off, Auxilary and Away, and the unknown "x"
		// to read Cool.
		for (String code : new String[] {"0", "4", "13", "x"}) {
			t.setSystemMode(code);
			seen.add(t.getStatus());
		}
		assertEquals(Arrays.asList("Off", "Auxilary", "Away", "Cool"), seen);
		t.setFanMode("0");
		t.setFanState("0");
		// Fan mode "0" reads Auto and fan state "0" reads Idle; "2" and "1" both read On.
		assertEquals("Auto Idle", t.getFanMode() + " " + t.getFanState());
		t.setFanMode("2");
		t.setFanState("1");
		assertEquals("On On", t.getFanMode() + " " + t.getFanState());
	}

	/**
	 * Arguments alternate a String name and an Integer temperature; an odd count or other types
	 * make the indexing or the casts throw.
	 */
	static HaDeviceThermostat thermostat(Object... namesAndTemperatures) {
		HaDeviceThermostat t = new HaDeviceThermostat();
		for (int i = 0; i < namesAndTemperatures.length; i += 2) {
			ThermostatSetPoint point = new ThermostatSetPoint();
			point.setPointName((String) namesAndTemperatures[i]);
			point.setTemperature((Integer) namesAndTemperatures[i + 1]);
			t.addSetPoint(point);
		}
		return t;
	}
}
