package com.caltarex.licensemgr.interfaces;

/**
 * Entry point for license requests. A granted license is identified by the returned id, which is
 * later passed to releaseLicenseFor. Host, application and instance names are registered
 * separately through the setters.
 */
public interface LicenseMgr {

    /**
     * Requests a license for the given key.
     * 
     * @param key The key to be used by the license manager to detect a feature
     * @param appName the application name
     * @param listener notified when the license expires or is canceled
     * @return the id of the granted license
     */
    public Integer haveLicenseFor(String key, String appName, LicenseMgrListener listener) throws Exception;

    /**
     * Releases the license issued with the given id.
     */
    public void releaseLicenseFor(Integer sessionId);

    /**
     * Gets a dynamic property value for the given key.
     * 
     * @return The requested property value.
     */
    public String getPropertyValue(String key);

    /**
     * Registers the host name.
     */
    public void setHostname(String hostname);

    /**
     * Registers the application name.
     */
    public void setAppName(String appName);

    /**
     * Registers the instance name.
     */
    public void setInstanceName(String instanceName);

    /**
     * Determines if a feature is licensed.
     * 
     * @param key the feature key
     * @param value the feature value
     * @return true if the key is valid
     */
    boolean isLicensed(String key, String value);
}
