package com.caltarex.licensemgr.interfaces;

public interface LicenseMgrListener {

    /**
     * Handles a license event, such as a license expiring or being canceled.
     * 
     * @param event the license event
     */
    public void handleEvent(LicenseMgrEvent event);
}
