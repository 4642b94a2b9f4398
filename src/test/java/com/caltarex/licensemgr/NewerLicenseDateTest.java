package com.caltarex.licensemgr;

import static org.junit.Assert.*;

import com.caltarex.licensemgr.interfaces.LicenseMgrFactory;
import com.caltarex.licensemgr.utils.ThroughputSupport;

import org.junit.Test;

/** A licence date newer than the recorded one is recorded. */
public class NewerLicenseDateTest {

    static final byte[] TAGS = "/System Configuration/system.tags".getBytes();
    static final byte[] RECORDED = "System.LicenseDate".getBytes();

    @Test
    public void newerDateIsRecorded() throws Exception {
        TestDatabase.start();
        String older = TestDatabase.licenseDate(-10), date = TestDatabase.licenseDate(0);
        // The recorded date is kept twice: plain in cache 100 and encoded in the system tags of
        // cache 4. Both are set ten days back.
        TestDatabase.cache.put(100, RECORDED, older.getBytes(), 0);
        TestDatabase.cache.put(4, TAGS, ThroughputSupport.encode(older).getBytes(), 0);
        TestDatabase.record("System.LicenseDate", date);
        TestDatabase.record("app.free.Free", "true");
        assertNotNull(LicenseMgrFactory.getLicenseManager().haveLicenseFor("app", "free", new TestDatabase.Listener()));
        // The grant replaces both copies with the newer licence date.
        assertEquals(date, new String(TestDatabase.cache.get(100, RECORDED)));
        assertEquals(date, ThroughputSupport.decode(new String(TestDatabase.cache.get(4, TAGS))));
    }
}
