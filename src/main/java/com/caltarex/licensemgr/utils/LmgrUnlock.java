/*
 * Command-line tool that connects a DbaseLib built with 100, calls lock on a fixed key with false,
 * disconnects, and reports success or the exception.
 */
package com.caltarex.licensemgr.utils;

import com.caltarex.dbase.api.DbaseLib;

public class LmgrUnlock {

	public static void main(String args[]) {
		byte key[] = "Admin_LicenMgr".getBytes();
		try {
			DbaseLib dbase = new DbaseLib(100);
			dbase.connect();
			dbase.lock(key, false);
			dbase.disconnect();
			System.out.println("Unlock successful.");
		} catch (Exception e) {
			System.out.println("Unlocking failed. [" + e.toString() + "]");
		}
	}
}
