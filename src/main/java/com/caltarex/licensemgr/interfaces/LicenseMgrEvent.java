/*
 * Describes a license event by numeric type code, message text and affected license id; two type
 * codes are defined.
 */
package com.caltarex.licensemgr.interfaces;

public interface LicenseMgrEvent {

    public static int LICENSE_EXPIRED = 1;
    public static int LICENSE_CANCELED = 2;

    public int getEventType();

    public String getEventMsg();

    public Integer getEventLicenseId();

}
