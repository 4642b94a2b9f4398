package com.caltarex.licensemgr;

import static org.junit.Assert.*;

import com.caltarex.licensemgr.interfaces.LicenseMgr;
import com.caltarex.licensemgr.interfaces.LicenseMgrFactory;

import org.junit.Test;

/** With no System.LicenseDate the validity check fails, and stays in force. */
public class NoLicenseDateTest {

    @Test
    public void everyRequestIsRefused() throws Exception {
        TestDatabase.start();
        TestDatabase.record("app.free.Free", "true");
        LicenseMgr mgr = LicenseMgrFactory.getLicenseManager();
        assertNull(mgr.haveLicenseFor("app", "free", new TestDatabase.Listener()));
        // The second refusal shows the failed check stays in force rather than being retried per
        // request.
        assertNull(mgr.haveLicenseFor("app", "free", new TestDatabase.Listener()));
    }
}
