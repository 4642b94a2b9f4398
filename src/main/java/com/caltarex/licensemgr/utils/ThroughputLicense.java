/*
 * Represents one throughput license as eight numeric fields and moves it between three forms: a
 * text string, an entry in a FastCache, and properties read from LicenseMgrImpl. serialize writes
 * each field after its marker and parse finds each marker again, so both depend on the same marker
 * set. The cache copy lives under the license key plus ".TLC"; saveToCache writes it with put and
 * updateInCache with update. createLicenseKey and updateLicenseKey first reset the validity and
 * counter entries through ThroughputSupport, then copy the license from the manager into the
 * cache, and main exposes parsing and writing on the command line.
 */
package com.caltarex.licensemgr.utils;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.licensemgr.kernel.LicenseMgrImpl;

import java.util.Date;

public class ThroughputLicense {

	/**
	 * Accepts two or six arguments: parse checks a license string, readFromSystem prints the
	 * license built from manager properties, and update or create also write it to the cache under
	 * args[2], with args[5] as the cache type.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 6 && args.length != 2) {
			System.err.println(usage());
			return;
		}
		if (!("parse".equalsIgnoreCase(args[0])) && !("update".equalsIgnoreCase(args[0]))
				&& !("create".equalsIgnoreCase(args[0])) && !("readFromSystem".equalsIgnoreCase(args[0]))) {
			System.err.println(usage());
			return;
		}
		// readFromSystem is handled before any parsing, so it needs only the component key in
		// args[1].
		if ("readFromSystem".equalsIgnoreCase(args[0])) {
			LicenseMgrImpl mgr = new LicenseMgrImpl();
			ThroughputLicense lic = loadFromLicenseMgr(mgr, args[1]);
			if (lic == null) {
				System.err.println("No license found with key: " + args[1]);
			} else {
				System.out.println("Found license: " + lic.serialize() + " with key: " + args[1]);
			}
			return;
		}
		// For the other commands args[1] must be a full serialized license; a parse failure stops
		// before any cache access.
		ThroughputLicense lic = ThroughputLicense.parse(args[1]);
		if (lic == null) {
			System.err.println("Parsing failed");
			return;
		}

		System.out.println("Parsing OK: " + lic.serialize());
		// With two arguments only the parse result is printed, even for update or create, since
		// the cache steps need six.
		if (args.length == 2) {
			return;
		}
		if (args.length == 6) {
			// A non-numeric cache type throws NumberFormatException out of main.
			int cacheType = Integer.parseInt(args[5]);
			FastCache fc = new FastCache();
			if ("update".equalsIgnoreCase(args[0])) {
				int ret = lic.updateInCache(args[2], fc, cacheType);
				if (ret == 0) {
					System.out.println("Key: " + args[2] + " successfully updated in DB");
				} else {
					System.out.println("Update failed: " + ret);
				}
				return;
			} else if ("create".equalsIgnoreCase(args[0])) {
				int ret = lic.saveToCache(args[2], fc, cacheType);
				if (ret == 0) {
					System.out.println("Key: " + args[2] + " successfully created in DB");
				} else {
					System.out.println("Creation failed: " + ret);
				}
				return;
			} else {
				System.err.println(usage());
				return;
			}
		} else {
			System.err.println(usage());
			return;
		}
	}

	private static String usage() {
		StringBuffer sb = new StringBuffer();
		sb.append("Usage: java ThroughputLicense <PARAMS>");
		sb.append("\n<PARAMS> can be: ");
		sb.append("\nparse <license> to parse the given license");
		sb
				.append("\nupdate <licenseAsString> <licenseKey> <dbhost> <dbport> <dbid> to update in the license database the license key");
		sb
				.append("\ncreate <licenseAsString> <licenseKey> <dbhost> <dbport> <dbid> to create in the license database a new license key");
		sb.append("\nreadFromSystem <componentKey> to read from the system the license");

		return sb.toString();
	}

	/**
	 * Levels are long and credits int; parse reads each with the matching Long or Integer parser,
	 * so a credit outside int range makes the whole parse fail.
	 */
	private long tolerancePeakLevel;
	private int tolerancePeakCredit = 0;
	private int bonusCredit = 0;
	private long businessPeakLevel;
	private int businessPeakCredit = 0;
	private int validityPeriod = 0;
	private long licenseDate = 0; // milliseconds
	private long lastUsed = 0; // milliseconds

	/**
	 * Example: levels 100 and 200, credits 5 and 7, and date 1000 with the other fields 0 give
	 * "_A:100_B:5_C:0_D:200_E:7_F:0_G:0_H:1000". A negative value adds only a minus sign, so it
	 * still parses back.
	 */
	public String serialize() {
		StringBuffer sb = new StringBuffer();
		sb.append(MARKER_A).append(tolerancePeakLevel);
		sb.append(MARKER_B).append(tolerancePeakCredit);
		sb.append(MARKER_C).append(bonusCredit);
		sb.append(MARKER_D).append(businessPeakLevel);
		sb.append(MARKER_E).append(businessPeakCredit);
		sb.append(MARKER_F).append(validityPeriod);
		sb.append(MARKER_G).append(lastUsed);
		sb.append(MARKER_H).append(licenseDate);

		return sb.toString();
	}

	/**
	 * Each field is found by the first occurrence of its marker anywhere in the string, so fields
	 * may come in any order and text before the first marker is ignored. A value runs from the end
	 * of its marker to the next "_" or the end of the string; any missing marker or unparsable
	 * value returns null.
	 */
	public static ThroughputLicense parse(String param) {
		String s = param;
		if (s == null) {
			return null;
		}
		int marker = -1, markerEnd = -1;
		if (s == null) {
			return null;
		}
		marker = s.indexOf(MARKER_A);
		if (marker < 0) {
			return null;
		}
		// Searching from marker + 1 skips the marker's own leading underscore: in "_A:100_B:5"
		// marker is 0, markerEnd is 6, and the value is the substring from 3 to 6, "100".
		markerEnd = s.indexOf(SEPARATOR, marker + 1);
		long tpl = 0;
		try {
			tpl = markerEnd < 0 ? Long.parseLong(s.substring(marker + MARKER_A.length())) : Long.parseLong(s.substring(
					marker + MARKER_A.length(), markerEnd));
		} catch (Exception ex) {
			return null;
		}
		int tpc = 0;
		marker = s.indexOf(MARKER_B);
		if (marker < 0) {
			return null;
		}
		markerEnd = s.indexOf(SEPARATOR, marker + 1);
		try {
			tpc = markerEnd < 0 ? Integer.parseInt(s.substring(marker + MARKER_B.length())) : Integer.parseInt(s
					.substring(marker + MARKER_B.length(), markerEnd));
		} catch (Exception ex) {
			return null;
		}
		int bc = 0;
		marker = s.indexOf(MARKER_C);
		if (marker < 0) {
			return null;
		}
		markerEnd = s.indexOf(SEPARATOR, marker + 1);
		try {
			bc = markerEnd < 0 ? Integer.parseInt(s.substring(marker + MARKER_C.length())) : Integer.parseInt(s
					.substring(marker + MARKER_C.length(), markerEnd));
		} catch (Exception ex) {
			return null;
		}
		int bpc = 0;
		long bpl = 0;
		marker = s.indexOf(MARKER_D);
		if (marker < 0) {
			return null;
		}
		markerEnd = s.indexOf(SEPARATOR, marker + 1);
		try {
			bpl = markerEnd < 0 ? Long.parseLong(s.substring(marker + MARKER_D.length())) : Long.parseLong(s
					.substring(marker + MARKER_D.length(), markerEnd));
		} catch (Exception ex) {
			return null;
		}
		marker = s.indexOf(MARKER_E);
		if (marker < 0) {
			return null;
		}
		markerEnd = s.indexOf(SEPARATOR, marker + 1);
		try {
			bpc = markerEnd < 0 ? Integer.parseInt(s.substring(marker + MARKER_E.length())) : Integer.parseInt(s
					.substring(marker + MARKER_E.length(), markerEnd));
		} catch (Exception ex) {
			return null;
		}
		int vp = 0;
		marker = s.indexOf(MARKER_F);
		if (marker < 0) {
			return null;
		}
		markerEnd = s.indexOf(SEPARATOR, marker + 1);
		try {
			vp = markerEnd < 0 ? Integer.parseInt(s.substring(marker + MARKER_F.length())) : Integer.parseInt(s
					.substring(marker + MARKER_F.length(), markerEnd));
		} catch (Exception ex) {
			return null;
		}
		long lu = 0;
		marker = s.indexOf(MARKER_G);
		if (marker < 0) {
			return null;
		}
		markerEnd = s.indexOf(SEPARATOR, marker + 1);
		try {
			lu = markerEnd < 0 ? Long.parseLong(s.substring(marker + MARKER_G.length())) : Long.parseLong(s.substring(
					marker + MARKER_G.length(), markerEnd));
		} catch (Exception ex) {
			return null;
		}

		long ld = 0;
		marker = s.indexOf(MARKER_H);
		if (marker < 0) {
			return null;
		}
		markerEnd = s.indexOf(SEPARATOR, marker + 1);
		try {
			ld = markerEnd < 0 ? Long.parseLong(s.substring(marker + MARKER_H.length())) : Long.parseLong(s.substring(
					marker + MARKER_H.length(), markerEnd));
		} catch (Exception ex) {
			return null;
		}

		// Fields are set only after all eight values have parsed, so a partly read license is
		// never returned.
		ThroughputLicense tf = new ThroughputLicense();
		tf.setTolerancePeakLevel(tpl);
		tf.setTolerancePeakCredit(tpc);
		tf.setBonusCredit(bc);
		tf.setBusinessPeakLevel(bpl);
		tf.setBusinessPeakCredit(bpc);
		tf.setValidityPeriod(vp);
		tf.setLastUsed(lu);
		tf.setLicenseDate(ld);

		return tf;
	}

	/**
	 * Reads four properties named key + "." + setting name, such as "K.TolerancePeakLevel", plus
	 * the shared license date; any one that is missing or not numeric returns null. Bonus credit
	 * and validity period are set to 0 and lastUsed keeps its default 0, so hasLastUsed is false
	 * on the result.
	 */
	public static ThroughputLicense loadFromLicenseMgr(LicenseMgrImpl mgr, String key) {
		String s = null;
		String prefix = key + ".";

		long tp = 0;
		s = mgr.getPropertyValue(prefix + LicenseConstants.TOLERANCE_PEAK_LEVEL_KEY);
		if (s == null) {
			return null;
		}
		try {
			tp = Long.parseLong(s);
		} catch (NumberFormatException ex) {
			return null;
		}
		int tpc = 0;
		s = mgr.getPropertyValue(prefix + LicenseConstants.TOLERANCE_PEAK_CREDIT_KEY);
		if (s == null) {
			return null;
		}
		try {
			tpc = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return null;
		}

		long bp = 0;
		s = mgr.getPropertyValue(prefix + LicenseConstants.BUSINESS_PEAK_LEVEL_KEY);
		if (s == null) {
			return null;
		}
		try {
			bp = Long.parseLong(s);
		} catch (NumberFormatException ex) {
			return null;
		}
		int bpc = 0;
		s = mgr.getPropertyValue(prefix + LicenseConstants.BUSINESS_PEAK_CREDIT_KEY);
		if (s == null) {
			return null;
		}
		try {
			bpc = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return null;
		}

		// The date comes from the manager's System.LicenseDate property, not a key-specific one,
		// and is stored as epoch milliseconds.
		Date ld = ThroughputSupport.getLicenseDate(mgr);
		if (ld == null) {
			return null;
		}
		long ldl = ld.getTime();

		ThroughputLicense tf = new ThroughputLicense();
		tf.setTolerancePeakLevel(tp);
		tf.setTolerancePeakCredit(tpc);
		tf.setBonusCredit(0);
		tf.setBusinessPeakLevel(bp);
		tf.setBusinessPeakCredit(bpc);
		tf.setValidityPeriod(0);
		tf.setLicenseDate(ldl);

		return tf;
	}

	/**
	 * Reads the entry key + ".TLC" and parses it; a null key, a cache error, an empty entry or
	 * unparsable text all give null.
	 */
	public static ThroughputLicense loadFromCache(String key, FastCache fc, int cacheType) {
		if (key == null) {
			return null;
		}
		String s = null;
		byte[] b = null;
		try {
			b = fc.get(cacheType, (key + "." + LicenseConstants.TLC_SUFFIX).getBytes());
		} catch (FastCacheException ex) {
			return null;
		}
		if (b == null || b.length == 0) {
			return null;
		}
		s = new String(b);

		return ThroughputLicense.parse(s);
	}

	public void setTolerancePeakLevel(long tpl) {
		tolerancePeakLevel = tpl;
	}

	public long getTolerancePeakLevel() {
		return tolerancePeakLevel;
	}

	public void setTolerancePeakCredit(int tpc) {
		tolerancePeakCredit = tpc;
	}

	public int getTolerancePeakCredit() {
		return tolerancePeakCredit;
	}

	public void setBonusCredit(int bc) {
		bonusCredit = bc;
	}

	public int getBonusCredit() {
		return bonusCredit;
	}

	public void setBusinessPeakLevel(long bpl) {
		businessPeakLevel = bpl;
	}

	public long getBusinessPeakLevel() {
		return businessPeakLevel;
	}

	public void setBusinessPeakCredit(int cred) {
		businessPeakCredit = cred;
	}

	public int getBusinessPeakCredit() {
		return businessPeakCredit;
	}

	public void setValidityPeriod(int va) {
		validityPeriod = va;
	}

	public int getValidityPeriod() {
		return validityPeriod;
	}

	public void setLicenseDate(long ld) {
		licenseDate = ld;
	}

	public long getLicenseDate() {
		return licenseDate;
	}

	public void setLastUsed(long l) {
		lastUsed = l;
	}

	public long getLastUsed() {
		return lastUsed;
	}

	/**
	 * A lastUsed of 0 counts as never used.
	 */
	public boolean hasLastUsed() {
		return lastUsed != 0;
	}

	/**
	 * Writes the serialized license with put under key + ".TLC" and returns 0 on success, the
	 * FastCache error code, -12 for any other exception, or ERROR_INVALID_PARAM for a null cache
	 * or a null or empty key.
	 */
	public int saveToCache(String key, FastCache fc, int cacheType) {
		if (fc == null || key == null || key.length() == 0) {
			return LicenseConstants.ERROR_INVALID_PARAM;
		}

		byte[] b = (key + "." + LicenseConstants.TLC_SUFFIX).getBytes();
		if (b == null) {
			return LicenseConstants.ERROR_INVALID_PARAM;
		}
		try {
			fc.put(cacheType, b, serialize().getBytes(), 0);
			return 0;
		} catch (FastCacheException ex) {
			return ex.getCode();
		} catch (Exception ex) {
			return -12;
		}
	}

	/**
	 * Same as saveToCache except that it writes through update with true as the last argument, as
	 * updateLicenseKey and the update command use.
	 */
	public int updateInCache(String key, FastCache fc, int cacheType) {
		if (fc == null || key == null || key.length() == 0) {
			return LicenseConstants.ERROR_INVALID_PARAM;
		}

		byte[] b = (key + "." + LicenseConstants.TLC_SUFFIX).getBytes();
		if (b == null) {
			return LicenseConstants.ERROR_INVALID_PARAM;
		}
		try {
			fc.update(cacheType, b, serialize().getBytes(), 0, true);
			return 0;
		} catch (FastCacheException ex) {
			return ex.getCode();
		} catch (Exception ex) {
			return -12;
		}
	}

	/**
	 * Returns 1 or 0, not the LicenseConstants codes. Validity and counter are reset first, and if
	 * either reset fails nothing more is written; the license is then rebuilt from the manager and
	 * put in the cache, where a result of 0 or -6 from saveToCache both count as created.
	 */
	public static int createLicenseKey(String key, FastCache fc, int cacheType, LicenseMgrImpl mgr) {
		int i = ThroughputSupport.initThroughputValidity(key, fc, cacheType);
		if (i != LicenseConstants.SUCCESS) {
			return 0;
		}
		i = ThroughputSupport.initThroughputCounter(key, fc, cacheType);
		if (i != LicenseConstants.SUCCESS) {
			return 0;
		}
		ThroughputLicense tl = ThroughputLicense.loadFromLicenseMgr(mgr, key);
		i = tl.saveToCache(key, fc, cacheType);
		if (i == -6) {
			return 1;
		} else if (i == 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * This method updates the given key with the information found in the license manager.
	 * 
	 * @return 1 if and only if the information was copied.
	 */
	public static int updateLicenseKey(String key, FastCache fc, int cacheType, LicenseMgrImpl mgr) {
		// Same steps as createLicenseKey, so updating also restarts the counter at "0", but the
		// license entry goes through updateInCache and only a result of 0 counts as success.
		int i = ThroughputSupport.initThroughputValidity(key, fc, cacheType);
		if (i != LicenseConstants.SUCCESS) {
			return 0;
		}
		i = ThroughputSupport.initThroughputCounter(key, fc, cacheType);
		if (i != LicenseConstants.SUCCESS) {
			return 0;
		}
		ThroughputLicense tl = ThroughputLicense.loadFromLicenseMgr(mgr, key);
		i = tl.updateInCache(key, fc, cacheType);
		if (i == 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Every marker begins with SEPARATOR, which parse also uses to find where a value ends, so a
	 * value must not contain an underscore.
	 */
	private static final String SEPARATOR = "_";
	private static final String MARKER_A = SEPARATOR + "A:";
	private static final String MARKER_B = SEPARATOR + "B:";
	private static final String MARKER_C = SEPARATOR + "C:";
	private static final String MARKER_D = SEPARATOR + "D:";
	private static final String MARKER_E = SEPARATOR + "E:";
	private static final String MARKER_F = SEPARATOR + "F:";
	private static final String MARKER_G = SEPARATOR + "G:";
	private static final String MARKER_H = SEPARATOR + "H:";
}
