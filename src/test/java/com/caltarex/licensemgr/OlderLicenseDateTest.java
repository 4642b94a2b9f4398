package com.caltarex.licensemgr;

import static org.junit.Assert.*;

import com.caltarex.licensemgr.interfaces.LicenseMgr;
import com.caltarex.licensemgr.interfaces.LicenseMgrFactory;
import com.caltarex.licensemgr.utils.ThroughputSupport;

import org.junit.Test;

/** A licence date older than the recorded one is refused as reused, on every call. */
public class OlderLicenseDateTest {

    @Test
    public void olderDateIsRefusedAsReused() throws Exception {
        TestDatabase.start();
        // Both recorded copies lie ten days ahead, so today's licence date counts as an older one
        // being reused.
        String newer = TestDatabase.licenseDate(10);
        TestDatabase.cache.put(100, NewerLicenseDateTest.RECORDED, newer.getBytes(), 0);
        TestDatabase.cache.put(4, NewerLicenseDateTest.TAGS, ThroughputSupport.encode(newer).getBytes(), 0);
        TestDatabase.record("System.LicenseDate", TestDatabase.licenseDate(0));
        TestDatabase.record("app.free.Free", "true");
        LicenseMgr mgr = LicenseMgrFactory.getLicenseManager();
        assertNull(mgr.haveLicenseFor("app", "free", new TestDatabase.Listener()));
        assertNull(mgr.haveLicenseFor("app", "free", new TestDatabase.Listener()));
        // The refusal leaves the recorded newer date as it was.
        assertEquals(newer, new String(TestDatabase.cache.get(100, NewerLicenseDateTest.RECORDED)));
    }
}
