/*
 * Keeps a list of devices and tells registered observers when add(HaDevice) or a successful
 * remove(Object) changes it. It also counts the devices whose level is above zero. Only these two
 * overrides notify observers; the other mutators inherited from ArrayList change the list without
 * telling anyone.
 */
package com.obvotix.ha;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class ArrayListDevice extends ArrayList<HaDevice>
{
	/**
	 * Each observer is held once, because addObserver skips duplicates; null entries are skipped
	 * when notifying.
	 */
	ArrayList<ArrayListDeviceObserver> observers = new ArrayList<ArrayListDeviceObserver>();
	public DateTime lastUpdate = new DateTime();
	
	/**
	 * Counts devices with a positive level; for example, levels 0, 30 and 255 give 2. If any
	 * element throws, such as a null entry, counting stops and the count reached so far is
	 * returned.
	 */
	public int getPoweredCount() 
	{
		int count = 0;
		try
		{
			for (int i=0;i<this.size(); i++)
			{
				count += (this.get(i).getLevel() > 0) ? 1 : 0;
			}
		}
		catch (Exception e) 
		{}
		return count;
	}
	
	@Override
	public boolean add(HaDevice object) 
	{
		boolean success = super.add(object);
		// Observers run after the insertion, so they already see the new device in the list.
		raiseObserverChange(object, true);
		return success;
	}
	
	@Override
	public boolean remove(Object object) {
		boolean removed = super.remove(object);
		// Observers are told only when a device was removed.
		if (removed)
			raiseObserverChange((HaDevice)object, false);
		return removed;
	}

	private void raiseObserverChange(HaDevice device, boolean didAdd) 
	{
		for (ArrayListDeviceObserver d : observers)
			if (d != null) d.onChange(device, didAdd);
	}
	
	/**
	 * Registering the same observer twice has no effect, so it is notified once per change.
	 */
	public void addObserver(ArrayListDeviceObserver delegate)
	{
		if (!observers.contains(delegate))
			observers.add(delegate);
	}
	
	public void removeObserver(ArrayListDeviceObserver delegate)
	{
		observers.remove(delegate);
	}
	
	public interface ArrayListDeviceObserver
	{
		public void onChange(HaDevice device, boolean didAdd);
	}
}
