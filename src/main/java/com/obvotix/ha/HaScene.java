/*
 * Plain holder pairing a scene's identifier with its display name.
 */
package com.obvotix.ha;

public class HaScene {
	
	public HaScene() {
	}
	
	public String sceneId;
	public String sceneName;
	
}
