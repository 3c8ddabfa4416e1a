/*
 * Mutable string holder for one room's status data: room number and type, remark, status, clean
 * code, departure date, inspect value, bed value and two counts. Every value, counts included, is
 * kept as text. The setters store whatever they are given, with no parsing, so callers that need
 * numbers must convert the strings themselves.
 */
package com.evsania.hhkm.app.to;

public class RoomStatusTO {
	
	private String mRoomNo;
	private String mRoomType;
	private String mRemark;
	private String mRoomStatus;
	private String mCleanCode;
	private String mDepDate;
	private String mInspect;
	private String mBedMk;
	private String mAcceptCnt;
	private String mEngNoCnt;
	
	/**
	 * The text fields start as empty strings so their getters give "" rather than null; the
	 * engineering count is the exception and is not set here.
	 */
	public RoomStatusTO(){
		mRoomNo = "";
		mRoomType = "";
		mRemark = "";
		mRoomStatus = "";
		mCleanCode = "";
		mDepDate = "";
		mInspect = "";
		mBedMk = "";
		// The count starts as the text "0" rather than an empty string, so a caller that parses it
		// as an integer gets 0 instead of a parse failure.
		mAcceptCnt = "0";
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
	public String getRemark() {
		return mRemark;
	}
	public void setRemark(String mRemark) {
		this.mRemark = mRemark;
	}
	public String getRoomStatus() {
		return mRoomStatus;
	}
	public void setRoomStatus(String mRoomStatus) {
		this.mRoomStatus = mRoomStatus;
	}
	
	public String getCleanCode() {
		return mCleanCode;
	}
	
	public void setCleanCode(String mCleanCode) {
		this.mCleanCode = mCleanCode;
	}
	
	public String getDepDate() {
		return mDepDate;
	}
	
	public void setDepDate(String mDepDate) {
		this.mDepDate = mDepDate;
	}
	
	public String getInspect() {
		return mInspect;
	}
	
	public void setInspect(String mInspect) {
		this.mInspect = mInspect;
	}
	
	public String getBedMk() {
		return mBedMk;
	}
	
	public void setBedMk(String mBedMk) {
		this.mBedMk = mBedMk;
	}

	public String getAcceptCnt() {
		return mAcceptCnt;
	}

	public void setAcceptCnt(String mAcceptCnt) {
		this.mAcceptCnt = mAcceptCnt;
	}

	/**
	 * This returns null until setEngNoCnt is called, because the constructor leaves this field
	 * unset, unlike the accept count.
	 */
	public String getEngNoCnt() {
		return mEngNoCnt;
	}

	public void setEngNoCnt(String mEngNoCnt) {
		this.mEngNoCnt = mEngNoCnt;
	}
}
