/*
 * Plain holder for a room's display name and identifier, both public fields.
 */
package com.obvotix.ha;

public class HaRoom {
	public String roomName;
	public String roomId;

}
