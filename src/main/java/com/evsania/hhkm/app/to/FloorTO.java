/*
 * Mutable holder of three strings for a floor: code, name and a click value. The constructor sets
 * each to an empty string, so the getters return non-null until a setter stores null.
 */
package com.evsania.hhkm.app.to;

public class FloorTO{
	
	private String mFloorCode;
	private String mFloorName;
	private String mClick;
	
	public FloorTO(){
		mFloorCode = "";
		mFloorName = "";
		mClick = "";
	}
	
	public String getFloorCode() {
		return mFloorCode;
	}
	public void setFloorCode(String floorCode) {
		this.mFloorCode = floorCode;
	}
	public String getFloorName() {
		return mFloorName;
	}
	public void setFloorName(String floorName) {
		this.mFloorName = floorName;
	}
	public String getClick() {
		return mClick;
	}
	public void setClick(String click) {
		this.mClick = click;
	}
}
