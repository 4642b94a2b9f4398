/*
 * Static command-line helpers that ask the license manager from LicenseMgrFactory for mappings
 * between component ids and class names, and for the UseUnlicensedProxylets property. Each call
 * casts the manager to LicenseMgrImpl, so any other implementation raises ClassCastException.
 */
package com.caltarex.licensemgr.utils;

import com.caltarex.licensemgr.interfaces.LicenseMgrFactory;
import com.caltarex.licensemgr.kernel.LicenseMgrImpl;

public class PxletLicenseHelper {
	
	public static String getComponantIdForClassName(String className) {
		return ((LicenseMgrImpl)LicenseMgrFactory.getLicenseManager()).getComponantIdForClassName(className);
	}
	
	public static String getClassNameForComponantId(String componantId) {
		return ((LicenseMgrImpl)LicenseMgrFactory.getLicenseManager()).getClassNameForComponantId(componantId);
	}
	
	/**
	 * Only a case-insensitive "false" returns false; a null property or any other text, such as
	 * "no", returns true.
	 */
	public static boolean useUnlicensedProxylets() {
		String pValue = ((LicenseMgrImpl)LicenseMgrFactory.getLicenseManager()).getPropertyValue("UseUnlicensedProxylets");
		if(pValue == null) { return true; } //by default no limitation
		if("false".equalsIgnoreCase(pValue)) { return false; }
		else { return true; }
	}
	
	public static void usage() {
		System.out.println("Usage: PxletLicenseHelper [PARAMS]");
		System.out.println("[PARAMS] can be: ");
		System.out.println("\t1 to check license and know if unlicensed proxylets can run or not");
		System.out.println("\t2 <class> where class is a proxylet class to get the componant associated to the given class");
		System.out.println("\t3 <key> where key is a componant key to get the class associated to the given componant");
	}
	
	/**
	 * Option 1 takes no further argument, and options 2 and 3 take one. An unknown option prints
	 * usage, while a wrong argument count prints only "Invalid syntax". A null mapping result is
	 * printed as "null".
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 1) {
			if("1".equals(args[0])) {
				boolean useUnlicensed = useUnlicensedProxylets();
				System.out.println("Use unlicensed proxylets is set to: " + useUnlicensed);
			}
			else { usage(); }
		}
		else if(args.length == 2) {
				if("2".equals(args[0])) {
					String compKey = getComponantIdForClassName(args[1]);
					System.out.println("Found componant key: " + compKey + " for class: " + args[1]);
				}
				else if("3".equals(args[0])) {
					String className = getClassNameForComponantId(args[1]);
					System.out.println("Found class: " + className + " for componant: " + args[1]);
				}
				else { usage(); }
		}
		else { System.out.println("Invalid syntax"); }
	}

}
