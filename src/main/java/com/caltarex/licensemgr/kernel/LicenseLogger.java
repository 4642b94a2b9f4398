package com.caltarex.licensemgr.kernel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class LicenseLogger implements Logger {

	private FileOutputStream output = null;
	private String[] categoryNames;
	private boolean[] categoryEnabled;
	private int maxFileSize = 0;
	private static final int DEFAULT_LINE_LIMIT = 256;
	private int linesRemaining = DEFAULT_LINE_LIMIT;
	private String logPath = null;

	/**
	 * The formatter that is used to put a timestamp on the log entries. It
	 * ensures that each log entry begins with a timestamp that has the a unique
	 * and chronological format.
	 */
	private SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss:SSSS");

	/**
	 * Initializes a LicenseLogger. The logs are written to a given file.
	 * 
	 * @param logDirectory
	 *            The directory in which the log file will be stored.
	 * @param enabledCategories
	 *            The traces that are enabled for logging.
	 * @param maxFileSize
	 *            The size above which the log file is rotated.
	 */
	public LicenseLogger(String logDirectory, String enabledCategories,
			int maxFileSize) {

		// The token order fixes the category indices: ERROR is 0, ADMIN 1, DEBUG 2 and MALDIVES 3.
		StringTokenizer st = new StringTokenizer("ERROR ADMIN DEBUG MALDIVES");
		int index = 0;
		categoryEnabled = new boolean[st.countTokens()];
		categoryNames = new String[st.countTokens()];

		while (st.hasMoreElements()) {
			String token = st.nextToken();
			categoryNames[index] = token;
			// This is a substring match, so "ERRORS" or "DEBUGGING" also enables the category.
			if (enabledCategories.indexOf(token) != -1) {
				categoryEnabled[index] = true;
			}
			else {
				categoryEnabled[index] = false;
			}
			index++;
		}

		int i = 0;
		// Up to 20 attempts are made. Attempt i (from 1 on) appends ".i" to the file name, so
		// License.log, License.log.1 and so on are tried. If none opens, output stays null and
		// log() prints to System.out.
		while (output == null && i < 20) {
			try {
				File f = new File(logDirectory);
				this.maxFileSize = maxFileSize;
				if (!f.isDirectory())
					f.mkdirs();
				try {
					this.logPath = logDirectory + "/" + "License.log";
					if (i != 0) {
						this.logPath += "." + i;
					}
					output = new FileOutputStream(this.logPath, true);
				}
				catch (Exception e) {
					// If the given directory cannot be written, the same name is tried under /tmp.
					this.logPath = "/tmp/License.log";
					if (i != 0) {
						this.logPath += "." + i;
					}
					output = new FileOutputStream(this.logPath, true);
				}
			}
			catch (Exception e) {
				i++;
				output = null;
			}
		}
	}

	/**
	 * Logs a given string if the given category is enabled. Otherwise, does
	 * nothing. These categories are initialized in the constructor.
	 * 
	 * @param category
	 *            The category associated with the logged message.
	 * @param s
	 *            The string containing the trace.
	 * 
	 * @see Logger
	 * @see LicenseLogger#LicenseLogger(String, String, int)
	 */
	public synchronized void log(int category, String s) {

		// An out-of-range category throws here, while in the file branch below it is silently
		// swallowed.
		if (output == null) {
			if (categoryEnabled[category]) {
				System.out.print("\n[" + categoryNames[category] + " "
						+ Thread.currentThread().getName() + " "
						+ timestampFormat.format(new Date()) + "] " + s);
			}
			return;
		}

		try {
			if (categoryEnabled[category]) {
				output.write(("\n[" + categoryNames[category] + " "
						+ Thread.currentThread().getName() + " "
						+ timestampFormat.format(new Date()) + "] " + s)
						.getBytes());

				// The file size is checked once the line budget is used up,
				// and the file is rotated when it is too large.
				if (linesRemaining-- < 0) {
					// The test reads the counter before decrementing it, so this first runs on the
					// 258th enabled write. Until a rotation resets the counter, it then runs on
					// every write. maxFileSize is compared in bytes.
					File f = new File(logPath);
					if (f.length() > maxFileSize) {
						try {
							SimpleDateFormat df = new SimpleDateFormat(
									"yyyy.MM.dd-HH.mm.ss");
							// The full file is renamed with a timestamp suffix, so the reopen
							// below starts a new file at the same path.
							f.renameTo(new File(this.logPath + "."
									+ df.format(new Date())));
						}
						catch (Exception e) {}
						output.close();
						try {
							output = new FileOutputStream(logPath, true);
						}
						catch (Exception e) {
							// From here on, all logging and rotation use /tmp.
							logPath = "/tmp/License.log";
							output = new FileOutputStream(logPath, true);
						}
						linesRemaining = DEFAULT_LINE_LIMIT;

					}
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Logs a given exception. The log severity is the given category.
	 * 
	 * @param category
	 *            The category associated with the logged exception.
	 * @param e
	 *            The exception.
	 */
	public void log(int category, Exception e) {
		StringBuffer sb = new StringBuffer("Exception [");
		sb.append(e.toString()).append("] occured at ");
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		// The trace text begins with e.toString(), so that prefix is cut to avoid printing it
		// twice.
		sb.append(sw.getBuffer().substring(e.toString().length()));
		log(category, sb.toString());
	}

	/**
	 * Tags a given string with a given identifier and logs it if the given
	 * category is enabled.
	 * 
	 * @param tag
	 *            The identifier associated with the trace.
	 * @param category
	 *            The category associated with the logged message.
	 * @param s
	 *            The string containing the trace.
	 * 
	 */
	public void logTagged(String tag, int category, String s) {
		log(category, "*" + tag + "* " + s);
	}

	/**
	 * Logs a given exception if the given category is enabled. The tag is not
	 * used.
	 * 
	 * @param tag
	 *            The identifier associated with the exception.
	 * @param category
	 *            The category associated with the logged exception..
	 * @param e
	 *            The exception associated with the trace.
	 */
	public void logTagged(String tag, int category, Exception e) {
		log(category, e);
	}

	/**
	 * Checks whether a given category is enabled.
	 * 
	 * @param category
	 *            The category (information, error, etc.) for which you want to
	 *            obtain the state (active or inactive) within the log.
	 * 
	 */
	public boolean isEnabled(int category) {
		return categoryEnabled[category];
	}
}
