package com.caltarex.licensemgr;

import static org.junit.Assert.*;

import com.caltarex.licensemgr.interfaces.LicenseMgr;
import com.caltarex.licensemgr.interfaces.LicenseMgrEvent;
import com.caltarex.licensemgr.interfaces.LicenseMgrFactory;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Throughput policy, watched by the ThroughputMonitor every second. */
public class ThroughputTest {

    private static LicenseMgr mgr;

    @BeforeClass
    public static void records() throws Exception {
        TestDatabase.start();
        TestDatabase.record("System.LicenseDate", TestDatabase.licenseDate(0));
        // Short periods make the monitor poll, judge peaks and block within seconds, well inside
        // the 20 second wait.
        TestDatabase.record("PollingPeriod", "1s");
        TestDatabase.record("PeakPeriod", "1s");
        TestDatabase.record("TimeBeforeBlocking", "1s");
        TestDatabase.record("LicenseResetPeriod", "1 day");
        // Two rules, so credits spent by one test do not touch the other's component.
        for (String rule : new String[] { "app.tput", "app.released" }) {
            TestDatabase.record(rule + ".Throughput", "true");
            TestDatabase.record(rule + ".TolerancePeakLevel", "1000");
            // One credit of each kind, against a counter that rises by 100 each poll, far above
            // the business level of 10.
            TestDatabase.record(rule + ".TolerancePeakCredit", "1");
            TestDatabase.record(rule + ".BusinessPeakLevel", "10");
            TestDatabase.record(rule + ".BusinessPeakCredit", "1");
        }
        mgr = LicenseMgrFactory.getLicenseManager();
    }

    @Test
    public void creditsAreConsumedThenTheLicenceExpires() throws Exception {
        TestDatabase.Listener listener = new TestDatabase.Listener();
        Integer id = mgr.haveLicenseFor("app", "tput", listener);
        assertNotNull(id);
        assertTrue(listener.waitFor(LicenseMgrEvent.LICENSE_EXPIRED, id, 20000));
        mgr.releaseLicenseFor(id);
        List<String> alarms = TestDatabase.alarms();
        assertTrue(alarms.stream().anyMatch(a -> a.contains("Consuming one business peak credit for component: app.tput")));
        assertTrue(alarms.stream().anyMatch(a -> a.contains("consuming one tolerance peak credit for component: app.tput")));
        assertTrue(alarms.stream().anyMatch(a -> a.contains("app.tput and class: null have been consumed")));
        // Once the credits are spent, the component is refused even for a new listener.
        assertNull(mgr.haveLicenseFor("app", "tput", new TestDatabase.Listener()));
    }

    @Test
    public void releaseStopsTheMonitorAskingTheListener() throws Exception {
        TestDatabase.Listener listener = new TestDatabase.Listener();
        Integer id = mgr.haveLicenseFor("app", "released", listener);
        // Longer than one polling period, so the monitor has asked at least once.
        Thread.sleep(1500);
        assertTrue(listener.asked > 0);
        mgr.releaseLicenseFor(id);
        // This sleep lets a poll already under way finish. After it the count must stay fixed.
        Thread.sleep(1500);
        int asked = listener.asked;
        Thread.sleep(2500);
        assertEquals(asked, listener.asked);
    }
}
