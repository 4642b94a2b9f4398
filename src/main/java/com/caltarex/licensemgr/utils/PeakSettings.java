/*
 * Mutable holder for one peak window: start and end times, a peak level and an integer credit, set
 * through the constructor or setters with no checks on order or range.
 */
package com.caltarex.licensemgr.utils;

public class PeakSettings {

	private long startTime;
	private long peakLevel;
	private long endTime;
	private int credit;

	/**
	 * Arguments come in the order start, end, level, credit, which differs from the field order.
	 */
	public PeakSettings(long startTime, long endTime, long peakLevel, int credit) {
		super();
		this.startTime = startTime;
		this.peakLevel = peakLevel;
		this.endTime = endTime;
		this.credit = credit;

	}

	public void setStartTime(long l) {
		startTime = l;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setEndTime(long l) {
		endTime = l;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setPeakLevel(long l) {
		peakLevel = l;
	}

	public long getPeakLevel() {
		return peakLevel;
	}

	public void setCredit(int i) {
		credit = i;
	}

	public int getCredit() {
		return credit;
	}

}
