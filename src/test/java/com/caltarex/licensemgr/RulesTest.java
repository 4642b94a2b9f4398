package com.caltarex.licensemgr;

import static org.junit.Assert.*;

import com.caltarex.licensemgr.kernel.ThroughputMonitor;
import com.caltarex.licensemgr.utils.MasterKey;
import com.caltarex.licensemgr.utils.ThroughputLicense;
import com.caltarex.licensemgr.utils.ThroughputSupport;

import java.text.ParseException;

import org.junit.Test;

/** The parsing, encoding and tracking rules that the license manager rests on. */
public class RulesTest {

    @Test
    public void durationsAreParsedInSeconds() {
        // Case and surrounding spaces are ignored. A month counts as 31 days, so 2 months is
        // 5356800 seconds.
        assertEquals(3 * 86400, ThroughputSupport.parseDuration(" 3 Days "));
        assertEquals(2 * 31 * 86400, ThroughputSupport.parseDuration("2 months"));
        assertEquals(4 * 3600, ThroughputSupport.parseDuration("4h"));
        assertEquals(5 * 60, ThroughputSupport.parseDuration("5mn"));
        assertEquals(7, ThroughputSupport.parseDuration("7s"));
        // A count that is not a number, a missing unit or null gives -1, not an exception.
        assertEquals(-1, ThroughputSupport.parseDuration("many days"));
        assertEquals(-1, ThroughputSupport.parseDuration("12"));
        assertEquals(-1, ThroughputSupport.parseDuration(null));
    }

    @Test
    public void licenceDatesAreParsedInGmt() throws Exception {
        // Read in GMT: one day after the epoch is 86400000 ms whatever the local zone.
        assertEquals(86400000L, ThroughputSupport.parseDate("Fri Jan 02 00:00:00 1970").getTime());
        // parseDate gives null on another format, while parseDateOrThrow throws ParseException.
        assertNull(ThroughputSupport.parseDate("1970-01-02"));
        try {
            ThroughputSupport.parseDateOrThrow("1970-01-02");
            fail();
        } catch (ParseException expected) {
        }
    }

    @Test
    public void encodeReversesAndShiftsWithinPrintables() {
        // The text is reversed and each character shifted by 9: "abc" reversed is "cba", and 'c'+9
        // is 'l'. Characters past '~' wrap back into the printable range.
        assertEquals("lkj", ThroughputSupport.encode("abc"));
        assertEquals("'", ThroughputSupport.encode("~"));
        String date = "Thu Dec 10 17:00:00 2026";
        assertEquals(date, ThroughputSupport.decode(ThroughputSupport.encode(date)));
    }

    @Test
    public void masterKeyParsesWhatItSerializes() {
        String key = "_A:10_B:Y_C:20_D:N_E:30_F:40";
        MasterKey mk = MasterKey.parse(key);
        assertEquals(key, mk.serialize());
        assertTrue(mk.isActive());
        assertFalse(mk.isLocked());
        // All six fields A to F are needed, and a number where one is expected. Any failure gives
        // null, not an exception.
        assertNull(MasterKey.parse("_A:10_B:Y_C:20_D:N_E:30"));
        assertNull(MasterKey.parse("_A:ten_B:Y_C:20_D:N_E:30_F:40"));
    }

    @Test
    public void throughputLicenseParsesWhatItSerializes() {
        String lic = "_A:1000_B:2_C:1_D:10_E:3_F:2_G:0_H:86400000";
        ThroughputLicense tl = ThroughputLicense.parse(lic);
        assertEquals(lic, tl.serialize());
        // E holds the business peak credit.
        assertEquals(3, tl.getBusinessPeakCredit());
        assertFalse(tl.hasLastUsed());
        // All eight fields A to H are needed, each a number.
        assertNull(ThroughputLicense.parse("_A:1000_B:2_C:1_D:10_E:3_F:2_G:0"));
        assertNull(ThroughputLicense.parse("_A:1000_B:x_C:1_D:10_E:3_F:2_G:0_H:1"));
    }

    @Test
    public void untrackFindsTheComponentHoldingTheId() {
        // Both orders, so the id is found whether its component was tracked first or last.
        for (int first = 1; first <= 2; first++) {
            ThroughputMonitor monitor = new ThroughputMonitor(null, 100, null, null);
            monitor.track(1, "app.one", null);
            monitor.track(2, "app.two", null);
            assertTrue(monitor.untrack(first));
            assertTrue(monitor.untrack(3 - first));
            assertFalse(monitor.isTracking());
        }
    }
}
