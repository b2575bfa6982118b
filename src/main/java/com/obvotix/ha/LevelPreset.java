/*
 * Bean holding a level and a preset location for a phone id; the getter for the id is named
 * getphoneId and the setter setPhoneId.
 */
package com.obvotix.ha;

public class LevelPreset {
	private String phoneId;
	private int level;
	private int presetLocation;

	public String getphoneId() {
		return phoneId;
	}

	public void setPhoneId(String phoneId) {
		this.phoneId = phoneId;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Stores the value as given; no range is enforced here.
	 */
	public void setLevel(int presetLevel) {
		this.level = presetLevel;
	}

	public int getPresetLocation() {
		return presetLocation;
	}

	public void setPresetLocation(int presetLocation) {
		this.presetLocation = presetLocation;
	}
	

}
