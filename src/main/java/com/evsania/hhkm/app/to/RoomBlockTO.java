/*
 * Mutable holder of string values for a room block: day, room number, room type, block type and
 * its name, remark, number and click value. The class does no checking or conversion. Callers fill
 * it through the setters and read the values back through the getters.
 */
package com.evsania.hhkm.app.to;

public class RoomBlockTO {
	
	private String mDay;
	private String mRoomNo;
	private String mRoomType;
	private String mBlockType;
	private String mBlockTypeName;
	private String mBlockRmk;
	private String mRvNo;
	private String mClick;
	
	/**
	 * Every field except the block type name starts as an empty string, so those getters return ""
	 * rather than null until a setter changes them.
	 */
	public RoomBlockTO(){
		mDay = "";
		mRoomNo = "";
		mRoomType = "";
		mBlockType = "";
		mBlockRmk = "";
		mRvNo = "";
		mClick = "";
	}
	
	public String getDay() {
		return mDay;
	}
	public void setDay(String mDay) {
		this.mDay = mDay;
	}
	public String getRoomNo() {
		return mRoomNo;
	}
	public void setRoomNo(String mRoomNo) {
		this.mRoomNo = mRoomNo;
	}
	public String getRoomType() {
		return mRoomType;
	}
	public void setRoomType(String mRoomType) {
		this.mRoomType = mRoomType;
	}
	public String getBlockType() {
		return mBlockType;
	}
	public void setBlockType(String mBlockType) {
		this.mBlockType = mBlockType;
	}
	/**
	 * This returns null until setBlockTypeName is called, because the constructor leaves the field
	 * unset.
	 */
	public String getBlockTypeName() {
		return mBlockTypeName;
	}
	public void setBlockTypeName(String mBlockTypeName) {
		this.mBlockTypeName = mBlockTypeName;
	}
	public String getBlockRmk() {
		return mBlockRmk;
	}
	public void setBlockRmk(String mBlockRmk) {
		this.mBlockRmk = mBlockRmk;
	}
	public String getRvNo() {
		return mRvNo;
	}
	public void setRvNo(String mRvNo) {
		this.mRvNo = mRvNo;
	}
	public String getClick() {
		return mClick;
	}
	public void setClick(String click) {
		this.mClick = click;
	}
}
