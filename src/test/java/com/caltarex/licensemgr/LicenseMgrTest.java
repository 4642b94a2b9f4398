package com.caltarex.licensemgr;

import static org.junit.Assert.*;

import com.caltarex.licensemgr.interfaces.LicenseMgr;
import com.caltarex.licensemgr.interfaces.LicenseMgrFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** The library's jobs, on records written before the manager loads them. */
public class LicenseMgrTest {

    private static LicenseMgr mgr;

    @BeforeClass
    public static void records() throws Exception {
        TestDatabase.start();
        TestDatabase.record("System.LicenseDate", TestDatabase.licenseDate(0));
        TestDatabase.record("app.free.Free", "true");
        mgr = LicenseMgrFactory.getLicenseManager();
    }

    @Test
    public void freeRecordGrantsALicence() throws Exception {
        assertNotNull(mgr.haveLicenseFor("app", "free", new TestDatabase.Listener()));
    }

    @Test
    public void noRecordIsRefused() throws Exception {
        assertNull(mgr.haveLicenseFor("app", "unknown", new TestDatabase.Listener()));
    }
}
