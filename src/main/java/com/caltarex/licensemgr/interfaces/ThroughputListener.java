/*
 * A license manager listener that also reports a long throughput count for each counter key.
 */
package com.caltarex.licensemgr.interfaces;

public interface ThroughputListener extends LicenseMgrListener {

    public long getThroughputCounter(String counterKey);
}
