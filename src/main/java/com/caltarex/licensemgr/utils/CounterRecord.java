/*
 * Holds one throughput counter for a license key with an optional suffix, and reads and writes
 * counter values in a FastCache. The instance methods build the cache key from the license key and
 * suffix and write counterValue as decimal text through update. The static loadCounter and
 * storeCounter take a ready key instead and do the same conversion in each direction. Writes
 * report 0 when stored, the FastCache error code when the cache refuses, or a negative code for
 * missing input.
 */
package com.caltarex.licensemgr.utils;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

public class CounterRecord {

	public CounterRecord() {
	}

	public CounterRecord(String literalKey, String suffix) {
		this.licenseKey = literalKey;
		this.suffix = suffix;
	}

	public void setLicenseKey(String key) {
		this.licenseKey = key;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setCounterValue(long value) {
		this.counterValue = value;
	}

	public long getCounterValue() {
		return counterValue;
	}

	/**
	 * Appends THROUGHPUT_COUNTER_KEY to the base key, so license key "K" with suffix "s" gives
	 * "K.s.ThroughputCounter" and with no suffix "K.ThroughputCounter"; a null license key gives
	 * null.
	 */
	public String getCacheKey() {
		if (licenseKey == null) {
			return null;
		}
		if (suffix == null) {
			return licenseKey + "." + LicenseConstants.THROUGHPUT_COUNTER_KEY;
		}
		return licenseKey + "." + suffix + "." + LicenseConstants.THROUGHPUT_COUNTER_KEY;
	}

	public String getBaseKey() {
		if (licenseKey == null) {
			return null;
		}
		return (suffix == null) ? licenseKey : licenseKey + "." + suffix;
	}

	public void resetCounter() {
		counterValue = 0;
	}

	/**
	 * @return 0 for success
	 */
	public int saveCounter(FastCache fc, int type) {
		// A null cache or a null license key gives ERROR_INVALID_PARAM before anything is written;
		// the value goes out as decimal text bytes in the platform charset.
		if (fc == null) {
			return LicenseConstants.ERROR_INVALID_PARAM;
		}
		String k = getCacheKey();
		if (k == null) {
			return LicenseConstants.ERROR_INVALID_PARAM;
		}
		byte[] key = k.getBytes();
		try {
			fc.update(type, key, Long.toString(counterValue).getBytes(), 0, true);
			return 0;
		} catch (FastCacheException e) {
			return e.getCode();
		}
	}

	/**
	 * This method loads the current value in cache of the given key, and returns the counter value.
	 * 
	 * @return -1 in case of error.
	 */
	public static long loadCounter(String key, FastCache fc, int type) {
		// A cache error, a missing or empty entry and non-numeric text all yield -1, so a stored
		// value of -1 reads the same as a failure.
		if (fc == null || key == null) {
			return -1;
		}
		byte[] refKey = key.getBytes();
		byte[] b = null;
		try {
			b = fc.get(type, refKey);
		} catch (FastCacheException e) {
			return -1;
		}
		if (b == null || b.length == 0) {
			return -1;
		}
		String as = new String(b);
		try {
			return Long.parseLong(as);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static int storeCounter(String key, long value, FastCache fc, int type) {
		if (key == null) {
			return LicenseConstants.ERROR_INVALID_PARAM;
		}
		if (fc == null) {
			// A null cache is reported as -24, distinct from the -4 returned for a null key.
			return -24;
		}
		try {
			fc.update(type, key.getBytes(), Long.toString(value).getBytes(), 0, true);
			return 0;
		} catch (FastCacheException e) {
			return e.getCode();
		}
	}

	private String licenseKey;
	private String suffix;
	private long counterValue;

}
