/*
 * Shared constants for license handling: the property and cache key names, string values and
 * integer result codes used by the throughput classes. SUCCESS is 1 and the error codes are
 * negative, while the cache-writing methods in these files report success as 0, so check which
 * convention a method follows. Key names are joined to a license key with a dot, as in
 * "K.ThroughputCounter".
 */
package com.caltarex.licensemgr.utils;

public abstract class LicenseConstants {
	public static final String THROUGHPUT_VALIDITY_KEY = "ThroughputValidity";
	public static final String LICENSE_DATE_KEY = "System.LicenseDate";
	public static final String TLC_SUFFIX = "TLC";
	public static final String MK_MARKER = "MK";
	public static final String OK_VALUE = "OK";
	/**
	 * Returned by the ThroughputSupport init methods on success; on failure they return 0 rather
	 * than one of the negative codes below.
	 */
	public static final int SUCCESS = 1;
	public static final int ERROR_GENERIC = -1;
	public static final int ERROR_INVALID = -2;
	public static final int ERROR_FAILED = -3;
	public static final int ERROR_INVALID_PARAM = -4;
	public static final int ERROR_NOT_ALLOWED = -5;

	// -- LICENSE SETTINGS KEYS ---

	public static final String TOLERANCE_PEAK_LEVEL_KEY = "TolerancePeakLevel";
	public static final String TOLERANCE_PEAK_CREDIT_KEY = "TolerancePeakCredit";
	public static final String BUSINESS_PEAK_LEVEL_KEY = "BusinessPeakLevel";
	public static final String BUSINESS_PEAK_CREDIT_KEY = "BusinessPeakCredit";
	public static final String PEAK_PERIOD_KEY = "PeakPeriod";
	public static final String LICENSE_RESET_PERIOD_KEY = "LicenseResetPeriod";
	public static final String TIME_BEFORE_BLOCKING_KEY = "TimeBeforeBlocking";
	/**
	 * Suffix of the counter entry: CounterRecord and initThroughputCounter both append it after a
	 * dot.
	 */
	public static final String THROUGHPUT_COUNTER_KEY = "ThroughputCounter";
	public static final String POLLING_PERIOD_KEY = "PollingPeriod";
	public static final String USE_UNLICENSED_PROXYLETS_KEY = "UseUnlicensedProxylets";
	public static final String PROXYLET_DEFINITION_KEY = "ProxyletDefinition";

	// -- other --
	public static final String SYSTEM_TAGS_KEY = "system.tags";
	public static final String NO_TAG_VALUE = "NO_TAG";
	public static final String SYSTEM_CONFIGURATION_NAME = "System Configuration";

	public static final int PERCENT_MAX = 100;

}
