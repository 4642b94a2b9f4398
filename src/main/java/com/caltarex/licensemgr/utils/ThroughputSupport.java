/*
 * Static helpers for throughput licensing: turning duration text into seconds, parsing the license
 * date, resetting a key's validity and counter entries in a FastCache, and a reversible character
 * shift for strings. Date parsing uses one shared US-locale format with times read as GMT. The two
 * init methods write "0" with update under key + ".ThroughputValidity" and key +
 * ".ThroughputCounter" and return SUCCESS (1) or 0.
 */
package com.caltarex.licensemgr.utils;

import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.licensemgr.kernel.LicenseMgrImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ThroughputSupport {

	/**
	 * Expects weekday, month name, day, time and four-digit year separated by spaces, read in GMT
	 * as set by the static block below.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	private static final int SECONDS_PER_MINUTE = 60;
	private static final int SECONDS_PER_HOUR = 60 * SECONDS_PER_MINUTE;
	private static final int SECONDS_PER_DAY = 24 * SECONDS_PER_HOUR;
	/**
	 * A month is taken as a fixed 31 days, 2678400 seconds.
	 */
	private static final int SECONDS_PER_MONTH = 31 * SECONDS_PER_DAY;

	/**
	 * Returns seconds, or -1 for null, for text with no known unit, or for a non-numeric number
	 * before the unit. Units are tried in the order day, month, h, mn, s and the first found wins;
	 * the number is the trimmed text before it. Example: "2 Days" becomes "2 days", "day" is found
	 * at index 2, "2" is parsed, and the result is 2 * 86400 = 172800.
	 */
	public static long parseDuration(String s) {
		int start = 0, end = 0;
		if (s == null) {
			return -1;
		}
		String sortString = (s.trim()).toLowerCase();
		long val = 0;
		int multiplier = 1;
		int index = 0;
		if (TracerManager.getThreadTracer().isEnabled(7)) {
			TracerManager.getThreadTracer().log(7, "Checking date value [" + s + "]");
		}
		// check a unit
		if ((index = sortString.indexOf("day")) >= 0) {
			multiplier = ThroughputSupport.SECONDS_PER_DAY;
		} else if ((index = sortString.indexOf("month")) >= 0) {
			multiplier = ThroughputSupport.SECONDS_PER_MONTH;
		} else if ((index = sortString.indexOf("h")) >= 0) {
			multiplier = ThroughputSupport.SECONDS_PER_HOUR;
		} else if ((index = sortString.indexOf("mn")) >= 0) {
			multiplier = ThroughputSupport.SECONDS_PER_MINUTE;
		} else if ((index = sortString.indexOf("s")) >= 0) {
			multiplier = 1;
		} else {
			return -1;
		}
		try {
			val = Long.parseLong((sortString.substring(0, index)).trim());
		} catch (NumberFormatException ex) {
			return -1;
		}

		if (TracerManager.getThreadTracer().isEnabled(7)) {
			TracerManager.getThreadTracer().log(
					7,
					"Have converted [" + s + "] to [" + (val * multiplier) + "] seconds;");
		}
		return val * multiplier;
	}

	// Initializes the ThroughputCounter value to "0"
	public static int initThroughputCounter(String key, FastCache fc, int cacheType) {
		// A null cache returns 0 without writing; a cache error is traced at level 4 and also
		// returns 0.
		if (fc == null) {
			return 0;
		}
		try {
			fc.update(cacheType, (key + "." + LicenseConstants.THROUGHPUT_COUNTER_KEY).getBytes(), "0".getBytes(), 0,
					true);
			return LicenseConstants.SUCCESS;
		} catch (FastCacheException ex) {
			if (TracerManager.getThreadTracer().isEnabled(4)) {
				TracerManager.getThreadTracer().log(
						4,
						"Cannot initialize throughput counter for key[" + key + "]: " + ex);
			}
			return 0;
		}

	}

	/**
	 * Same as initThroughputCounter, with the same results, but for the key +
	 * ".ThroughputValidity" entry.
	 */
	public static int initThroughputValidity(String key, FastCache fc, int cacheType) {

		if (fc == null) {
			return 0;
		}
		try {
			fc.update(cacheType, (key + "." + LicenseConstants.THROUGHPUT_VALIDITY_KEY).getBytes(), "0".getBytes(), 0,
					true);
			return LicenseConstants.SUCCESS;
		} catch (FastCacheException ex) {
			if (TracerManager.getThreadTracer().isEnabled(4)) {
				TracerManager.getThreadTracer().log(
						4,
						"Cannot create throughput license validity key for [" + key + "]: " + ex);
			}
			return 0;
		}

	}

	public static Date getLicenseDate(LicenseMgrImpl lic) {

		// Returns null when the property is missing or does not match DATE_FORMAT.
		String d = lic.getPropertyValue(LicenseConstants.LICENSE_DATE_KEY);
		return ThroughputSupport.parseDate(d);
	}

	/**
	 * Swallows ParseException and returns null; parseDateOrThrow passes it to the caller instead.
	 */
	public static Date parseDate(String date) {
		if (date == null) {
			return null;
		}
		Date d = null;

		try {
			d = DATE_FORMAT.parse(date);
		} catch (ParseException ex) {
			d = null;
		}

		return d;
	}

	public static Date parseDateOrThrow(String date) throws ParseException {
		if (date == null) {
			return null;
		}
		return DATE_FORMAT.parse(date);
	}

	/**
	 * Reverses the string and shifts each character up by 9 within the range 32 to 127, wrapping
	 * past 127 back down by 96. Example: 'z' (122) becomes 131, above 127, so 131 - 96 = 35.
	 */
	public static String encode(String s) {
		if (s == null) {
			return null;
		}
		final int FIRST = (int) ' ';
		final int LAST = 0x7f;
		final int SHIFT = 9;

		StringBuffer sb = new StringBuffer(s.length());
		int k;
		char c;
		for (int j = s.length(); j > 0; j--) {
			c = s.charAt(j - 1);

			k = (int) c;
			k = (char) (k + SHIFT);
			if (k > LAST) {
				k -= (LAST - FIRST + 1);
			}
			c = (char) k;
			sb.append(c);

		}
		return sb.toString();

	}

	/**
	 * Reverses the string again and shifts each character down by 9, wrapping below 32 up by 96,
	 * so 35 gives 26 and then 122; decode(encode(s)) equals s when every character lies between 32
	 * and 127.
	 */
	public static String decode(String s) {
		if (s == null) {
			return null;
		}

		final int FIRST = (int) ' ';
		final int LAST = 0x7f;
		final int SHIFT = 9;

		StringBuffer sb = new StringBuffer(s.length());
		char c;
		int k;
		for (int j = s.length(); j > 0; j--) {
			c = s.charAt(j - 1);
			k = (int) c;
			k = (char) (k - SHIFT);
			if (k < FIRST) {
				k += (LAST - FIRST + 1);
			}
			c = (char) k;
			sb.append(c);
		}
		return sb.toString();
	}

}
