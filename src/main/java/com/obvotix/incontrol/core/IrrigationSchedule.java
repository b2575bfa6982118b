/*
 * Plain data holder for one irrigation schedule: its ids, start and last run times, a flag for
 * each weekday, an every-other-day flag and the zones it runs. toString returns the schedule name,
 * so a list of schedules displays by name.
 */
package com.obvotix.incontrol.core;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class IrrigationSchedule {

	public String scheduleId;
	public boolean everyOtherDay;
	public DateTime startTime;
	public DateTime lastRunTime;
	public String scheduleName;
	
	public String deviceId;
	
	public boolean monday;
	public boolean tuesday;
	public boolean wednesday;
	public boolean thursday;
	public boolean friday;
	public boolean saturday;
	public boolean sunday;
	
	
	public ArrayList<IrrigationZone> irrigationZones;
	
	/**
	 * Static, so zones can be created without a schedule instance.
	 */
	public static class IrrigationZone{
		
		public String zoneId;
		
		public String zoneName;
		
		public int zoneNumber;
		
		public int runTime;
		
		public int runTimeSeconds;
		
		
		public boolean active;
		
	}
	
	/**
	 * Starts with an empty zone list so callers can add zones straight away.
	 */
	public IrrigationSchedule(){
		irrigationZones = new ArrayList<IrrigationZone>();
	}
	
	
	/**
	 * Returns null when no name has been set.
	 */
	@Override
	public String toString() {
	
		return this.scheduleName;
	}
	
}
