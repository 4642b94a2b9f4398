package com.caltarex.licensemgr.kernel;

import com.caltarex.licensemgr.interfaces.LicenseMgrEvent;

/**
 * This class contains licenses events which may raise up within the license
 * manager.
 */
public class LicenseEvent implements LicenseMgrEvent {

	/**
	 * Holds the event type value.
	 */
	private int eventType = -1;

	/**
	 * Holds the event message.
	 */
	private String eventMsg = null;

	/**
	 * Holds the optional identifier of the license related to this event.
	 */
	private Integer eventLicenseId = null;

	/**
	 * Creates an LicenseEvent with the specified values.
	 * 
	 * @param eventType
	 *            the event type
	 * @param eventMsg
	 *            the message
	 * @param eventLicenseId
	 *            the Optional identifier of the license used to send this
	 *            Notification
	 */
	LicenseEvent(int eventType, String eventMsg, Integer eventLicenseId) {
		this.eventType = eventType;
		this.eventMsg = eventMsg;
		this.eventLicenseId = eventLicenseId;
	}

	/**
	 * Returns the type of this event.
	 * 
	 * @return The event type
	 */
	public final int getEventType() {
		return this.eventType;
	}

	/**
	 * Returns the message of this event.
	 * 
	 * @return The event message
	 */
	public final String getEventMsg() {
		return this.eventMsg;
	}

	/**
	 * Returns the optional identifier of the license used to send this event.
	 * 
	 * @return eventLicenseId
	 */
	public final Integer getEventLicenseId() {
		return this.eventLicenseId;
	}
}
