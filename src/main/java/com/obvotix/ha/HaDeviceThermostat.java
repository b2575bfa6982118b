/*
 * Keeps a thermostat's state in memory: a list of named set points, the current temperature, the
 * fan mode, the fan state and the system mode. The String setters turn numeric codes into enum
 * values. The heat and cool point methods pick a set point name from the system mode, or spa and
 * pool when the device has such points. They then read or write every set point whose name
 * contains that name. The setZDevice methods start a thread that sends the change through
 * HaDeviceManager, and they update the local state straight away without waiting for that call.
 */
package com.obvotix.ha;

import android.util.Log;

import java.util.ArrayList;

public class HaDeviceThermostat extends HaDevice {
	
	/**
	 * Starts with an empty list so addSetPoint and the loops over set points work before
	 * setSetPoints is ever called.
	 */
	public HaDeviceThermostat(){
		setPoints = new ArrayList<ThermostatSetPoint>();
	}
	/**
	 * getSetPoints hands out a shallow copy of this list, while setSetPoints stores the caller's
	 * list itself.
	 */
	ArrayList<ThermostatSetPoint> setPoints;
	int currentTemp;
	ThermostatSetPoint.ThermostatFanMode fanMode;
	ThermostatSetPoint.ThermostatFanState fanState;
	ThermostatSetPoint.ThermostatSystemMode systemMode;
	
	
	/**
	 * Matches the exact, case-sensitive name and changes only the first matching point; false
	 * means no point has that name.
	 */
	public boolean changeInternalSetpoint(String pointName, int newTemp){
		if(setPoints != null){
			for(ThermostatSetPoint sp : setPoints){
				if(sp.getPointName().equals(pointName)){
					sp.setTemperature(newTemp);
					return true;
				}
			}
		}
		return false;
	}
	
	public int getCurrentTemp() {
		return currentTemp;
	}
	public void setCurrentTemp(int currentTemp) {
		this.currentTemp = currentTemp;
	}
	public ThermostatSetPoint.ThermostatFanMode getFanMode() {
		return fanMode;
	}
	public void setFanMode(ThermostatSetPoint.ThermostatFanMode fanMode) {
		this.fanMode = fanMode;
	}
	
	/**
	 * Only "0" (or the same text in any case) maps to Auto; any other string, including "", gives
	 * On, and a null string throws NullPointerException.
	 */
	public void setFanMode(String fanMode) {
		if(fanMode.equalsIgnoreCase("0")){
			setFanMode(ThermostatSetPoint.ThermostatFanMode.Auto);		
		}
		else {
			setFanMode(ThermostatSetPoint.ThermostatFanMode.On);
		}
		
	}

	
	@Override
	public String getStatus(){
		// Gives the mode's display name, e.g. Heat gives "Heat", or "" before any mode has been
		// set.
		return systemMode == null ? "" : systemMode.getName();
	}
	
	
	public ThermostatSetPoint.ThermostatSystemMode getSystemMode() {
		return systemMode;
	}
	public void setSystemMode(ThermostatSetPoint.ThermostatSystemMode systemMode) {
		this.systemMode = systemMode;
	}
	

	/**
	 * Codes "0" to "13" map to the mode with the same intVal, e.g. "11" gives EnergySaveHeat; any
	 * other string, such as "14" or "", falls back to Cool, and null throws.
	 */
	public void setSystemMode(String systemMode) {
		if(systemMode.equalsIgnoreCase("0"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.Off);
		
		else if(systemMode.equalsIgnoreCase("1"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.Heat);
		
		else if(systemMode.equalsIgnoreCase("2"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.Cool);
		
		else if(systemMode.equalsIgnoreCase("3"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.Auto);
		
		else if(systemMode.equalsIgnoreCase("4"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.AuxEmergency);
		
		else if(systemMode.equalsIgnoreCase("5"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.Resume);
		
		else if(systemMode.equalsIgnoreCase("6"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.Fan);
		
		else if(systemMode.equalsIgnoreCase("7"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.Furnace);
		
		else if(systemMode.equalsIgnoreCase("8"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.DryAir);
		
		else if(systemMode.equalsIgnoreCase("9"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.MoistAir);
		
		else if(systemMode.equalsIgnoreCase("10"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.AutoChange);
		
		else if(systemMode.equalsIgnoreCase("11"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.EnergySaveHeat);
		
		else if(systemMode.equalsIgnoreCase("12"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.EnergySaveCool);

		else if(systemMode.equalsIgnoreCase("13"))
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.Away);
		
		else
			setSystemMode(ThermostatSetPoint.ThermostatSystemMode.Cool);
		
	}



	
	public ThermostatSetPoint.ThermostatFanState getFanState() {
		return fanState;
	}
	public void setFanState(ThermostatSetPoint.ThermostatFanState fanState) {
		this.fanState = fanState;
	}
	
	/**
	 * Only "0" maps to Idle; every other string gives On.
	 */
	public void setFanState(String fanState) {
		if(fanState.equalsIgnoreCase("0")){
			setFanState(ThermostatSetPoint.ThermostatFanState.Idle);
		}
		else{
			setFanState(ThermostatSetPoint.ThermostatFanState.On);
		}
		
	}

	/**
	 * True when any point is named spa or pool, ignoring case; this is an exact name test, unlike
	 * the contains test in getPointValue.
	 */
	public Boolean isMultiWave(){
		for(ThermostatSetPoint sp: setPoints){
			if(sp.getPointName().toLowerCase().equals("spa")||sp.getPointName().toLowerCase().equals("pool"))
				return true;
		}
		return false;
		
	}
	
	
	
	/**
	 * Finds and returns current heat point string value
	 * and if it's on multiwave sets it to spa
	 */
	public String getCurrentHeatPointName(){
		String pointHeatName = "";
		try {
			// Switching on a null mode throws NullPointerException, which is caught below, so the
			// name stays "". Modes not listed, such as Fan, also leave it "", and "" matches no
			// point.
			switch(getSystemMode()){
			case Heat:
			case Auto:
			case Off:
			case Cool:
				pointHeatName = "heating1";
				break;
			case EnergySaveCool:
			case EnergySaveHeat:
				pointHeatName = "heatingecon";
				break;
			case Away:
				pointHeatName = "away_heating";
				break;
			}
			
			// Spa replaces whatever the mode chose, so a device with spa or pool points always
			// uses spa for heat.
			if(isMultiWave()){
				pointHeatName = "spa";
			}
		}
		catch(Exception ex){
			Log.e("InControl", "Error with getCurrentHeatPointName()", ex);
		}
		return pointHeatName;
	}
	
	
	/**
	 * Finds and returns Cool Point string value.
	 * if its a multiwave, sets it to pool
	 */
	public String getCurrentCoolPointName(){
		String pointName = "";
		try {
			// Away has no case here, unlike in the heat lookup, so in Away mode a cool read gives
			// 0 and a cool write changes nothing, unless the device is multiwave.
			switch(getSystemMode()){
			case Heat:
			case Auto:
			case Cool:
			case Off:
				pointName = "cooling1";
				break;
			case EnergySaveCool:
			case EnergySaveHeat:
				pointName = "coolingecon";
				break;
			}
			
			if(isMultiWave()){
				pointName = "pool";
			}
		}
		catch(Exception ex){
			Log.e("InControl", "Error with getCurrentCoolPointName()", ex);
		}
		return pointName;
	}
	
	
	/**
	 * Finds and returns Point value for specified point; an empty name matches no point.
	 */
	private int getPointValue(String spName){
		int pointValue = 0;
		// The loop does not stop at a match, so when several names contain spName the last in list
		// order wins; heating1 would also match heating10. With no match the result is 0.
		for(ThermostatSetPoint p: getSetPoints()){
			if(!spName.isEmpty() && p.getPointName().toLowerCase().contains(spName.toLowerCase())){
				pointValue = p.getTemperature();
			}
		}
		return pointValue;
	}
	
	
	
	/**
	 * Sets the value of every point whose name contains the specified name; an empty name
	 * matches no point.
	 */
	private void setPointValue(String spName, int newValue){
		// Loops over the shallow copy from getSetPoints, but the point objects are shared, so the
		// changes reach the stored list; every matching point is changed.
		for(ThermostatSetPoint p: getSetPoints()){
			if(!spName.isEmpty() && p.getPointName().toLowerCase().contains(spName.toLowerCase())){
				p.setTemperature(newValue);
			}
		}
	}

	
	
	
	
	/**
	 * Returns current Heat Point value
	 * Works with multiwave adjustments
	 */
	public int getHeatPointValue(){
		// With mode Heat and points heating1=68 and cooling1=75, the name is heating1 and the
		// result is 68.
		String spName = getCurrentHeatPointName();
		return getPointValue(spName);

	}
	
	
	/**
	 * returns current cool point value
	 * Works with multiwave adjustments
	 */
	public int getCoolPointValue(){
		String spName = getCurrentCoolPointName();
		
		return getPointValue(spName);
	}
	
	/**
	 * Sets current heat point value
	 * works with multiwave adjustments
	 */
	public void setHeatPointValue(int newValue){
		String spName = getCurrentHeatPointName();
		setPointValue(spName, newValue);

	}
	
	
	/**
	 * Sets Cool Point Value.
	 * Works with multiwave adjustments
	 */
	public void setCoolPointValue(int newValue){
		String spName = getCurrentCoolPointName();
		setPointValue(spName, newValue);
	}
	

	
	
	
	public ArrayList<ThermostatSetPoint> getSetPoints() {
		// Copies only the list, not the points, so callers can add or remove entries without
		// touching this device's list.
		return (ArrayList<ThermostatSetPoint>)setPoints.clone();
	}

	public void setSetPoints(ArrayList<ThermostatSetPoint> setPoints) {
		this.setPoints = setPoints;
	}
	
	
	public void addSetPoint(ThermostatSetPoint setPoint){
		
		setPoints.add(setPoint);
		
	}
	
	
	/**
	 * The send runs on a new thread so the caller does not block; the local fan mode is set at
	 * once, whatever the remote call later does.
	 */
	public void setZDeviceNewFanMode(final ThermostatSetPoint.ThermostatFanMode newState){
		final String nodeId = this.getDeviceId();
		Thread t = new Thread(){
			@Override
			public void run(){
				HaDeviceManager.getDeviceManager().setThermoFanMode(nodeId, newState);
			}
		};
		t.start();
		
		setFanMode(newState);
	}

	
	public void setZDeviceNewSystemMode(final ThermostatSetPoint.ThermostatSystemMode newSystemMode){
		final String nodeId = this.getDeviceId();
		Thread t = new Thread(){
			@Override
			public void run(){
				HaDeviceManager.getDeviceManager().setThermoSystemMode(nodeId, newSystemMode);
			}
		};
		t.start();
		
		setSystemMode(newSystemMode);
	}

	/**
	 * The number is sent to the manager as given, but locally it goes through the string mapping,
	 * so a value outside 0 to 13 is stored as Cool.
	 */
	public void setZDeviceNewSystemMode(final int newSystemMode){
		final String nodeId = this.getDeviceId();
		Thread t = new Thread(){
			@Override
			public void run(){
				HaDeviceManager.getDeviceManager().setThermoSystemMode(nodeId, newSystemMode);
			}
		};
		t.start();
		
		setSystemMode(String.valueOf(newSystemMode));
	}
	
	
	
	/**
	 * The local copy is updated through changeInternalSetpoint, by exact name, not by the contains
	 * match that setPointValue uses.
	 */
	public void setZDeviceSetPoint(final String setPointName, final int temperature){
		final String nodeId = this.getDeviceId();
		Thread t = new Thread(){
			@Override
			public void run(){
				HaDeviceManager.getDeviceManager().setThermoSetPoint(nodeId, setPointName, temperature);
			}
		};
		t.start();
		
		changeInternalSetpoint(setPointName, temperature);

	}
}
