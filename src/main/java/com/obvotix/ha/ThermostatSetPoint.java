/*
 * Describes one named thermostat set point and its temperature, and defines the enums for a
 * thermostat's system mode, fan mode and fan state. Each system mode carries a numeric code and a
 * display name; HaDeviceThermostat parses the codes and shows the name as its status.
 */
package com.obvotix.ha;

public class ThermostatSetPoint {
	
	
	String pointName;
	int temperature;
	
	
	public String getPointName() {
		return pointName;
	}
	public void setPointName(String pointName) {
		this.pointName = pointName;
	}
	public int getTemperature() {
		return temperature;
	}
	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}
	
	

	
	/**
	 * intVal runs from 0 to 13 and matches the codes parsed by
	 * HaDeviceThermostat.setSystemMode(String).
	 */
	public enum ThermostatSystemMode{
		Off (0, "Off"),
		Heat (1, "Heat"),
		Cool (2, "Cool"),
		Auto (3, "Auto"),
		AuxEmergency(4, "Auxilary"),
		Resume(5, "Resume"),
		Fan(6,"Fan"),
		Furnace(7, "Furnace"),
		DryAir(8, "Dryair"),
		MoistAir(9, "Moist Air"),
		AutoChange(10, "Auto changeover"),
		EnergySaveHeat(11, "ESM Heat"),
		EnergySaveCool(12, "ESM Cool"),
		Away(13, "Away");
		
		private int intVal;
		private String name;
		private ThermostatSystemMode(int intVal, String name){
			this.intVal = intVal;
			this.name = name;
		}
		public int getIntVal(){
			return intVal;
		}
		
		/**
		 * Separate from the enum's built-in name(), which gives the constant's identifier, e.g.
		 * "AuxEmergency" where this returns "Auxilary".
		 */
		public String getName(){
			return name;
		}
		
		
		}
	
	public enum ThermostatFanMode{
		Auto,	
		On
		
	}
	
	
	
	
	public enum ThermostatFanState{
		Idle,
		On
		
	}
	
	

}
