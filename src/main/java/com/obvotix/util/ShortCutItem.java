/*
 * Holds one shortcut's display and identity values; the constructor sets the title inherited from
 * Item along with this class's own public fields.
 */
package com.obvotix.util;

public class ShortCutItem extends Item {
	public String subTitle;
	public int resourceId;
	public String id;
	public String hardShortCutType;
	
	public ShortCutItem(int _resourceId, String _title, String _subTitle, String _hardShortCutType, String _id) {
		resourceId = _resourceId;
		title = _title;
		subTitle = _subTitle;
		id = _id;
		hardShortCutType = _hardShortCutType;
	}
}
