package com.caltarex.licensemgr;

import static org.junit.Assert.*;

import com.caltarex.licensemgr.interfaces.LicenseMgrEvent;
import com.caltarex.licensemgr.interfaces.LicenseMgrFactory;

import org.junit.Test;

/** When the database goes down, the listeners of granted licences are told. */
public class DatabaseDownTest {

    @Test
    public void listenersGetLicenseCanceled() throws Exception {
        // Each test class starts its own server, so this one can stop it without touching the
        // others.
        TestDatabase.start();
        TestDatabase.record("System.LicenseDate", TestDatabase.licenseDate(0));
        TestDatabase.record("app.free.Free", "true");
        TestDatabase.Listener listener = new TestDatabase.Listener();
        Integer id = LicenseMgrFactory.getLicenseManager().haveLicenseFor("app", "free", listener);
        assertNotNull(id);
        // The database goes away while licence id is still held; no release comes before the
        // cancel is awaited.
        TestDatabase.server.stop();
        assertTrue(listener.waitFor(LicenseMgrEvent.LICENSE_CANCELED, id, 10000));
    }
}
