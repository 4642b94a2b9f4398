package com.caltarex.licensemgr;

import static org.junit.Assert.*;

import com.caltarex.licensemgr.interfaces.LicenseMgr;
import com.caltarex.licensemgr.interfaces.LicenseMgrEvent;
import com.caltarex.licensemgr.interfaces.LicenseMgrFactory;
import com.caltarex.licensemgr.kernel.LicenseMgrImpl;

import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/** The library's features, on records written before the manager loads them. */
public class LicenseMgrTest {

    private static LicenseMgr mgr;

    /**
     * All records are written before the factory is first called, since the manager loads them
     * then. The tests share this one manager, so each uses a component of its own.
     */
    @BeforeClass
    public static void records() throws Exception {
        TestDatabase.start();
        String ip = InetAddress.getLocalHost().getHostAddress();
        TestDatabase.record("System.LicenseDate", TestDatabase.licenseDate(0));
        TestDatabase.record("app.free.Free", "true");
        TestDatabase.record("app.off.Free", "false");
        TestDatabase.record("app.token.Token", "2");
        TestDatabase.record("app.session.Session", "1");
        // The first address cannot match this host, so the grant rests on the second entry of the
        // list.
        TestDatabase.record("app.ip.Ip", "nohost, " + ip);
        TestDatabase.record("app.subnet.Ip", ip.substring(0, ip.lastIndexOf('.') + 1));
        TestDatabase.record("app.otherip.Ip", "nohost");
        // dateLicenceExpiresWithItsStoredEntry cuts this short by rewriting the stored entry.
        TestDatabase.record("app.date.Date", "30 days");
        TestDatabase.record("app.pxlet.ProxyletDefinition", "com.example.MyProxylet");
        // Records whose policies this manager refuses; see remoteAndVolatileRecordsAreRefused.
        TestDatabase.record("app.remote.Remote", "1");
        TestDatabase.record("app.volatile.Volatile", "1");
        // Not a licence rule; it is read back through getPropertyValue.
        TestDatabase.record("Some.Setting", "42");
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

    @Test
    public void refusalStoresAnAlarmWithTheNamesSet() throws Exception {
        // The names stay set on the shared manager for every later alarm in this class.
        mgr.setHostname("host1");
        mgr.setAppName("application1");
        mgr.setInstanceName("instance1");
        assertNull(mgr.haveLicenseFor("app", "off", new TestDatabase.Listener()));
        assertTrue(TestDatabase.alarms().contains("host1|application1|instance1|No license for this software."));
    }

    @Test
    public void tokenGrantsNRequestsInAll() throws Exception {
        assertNotNull(mgr.haveLicenseFor("app", "token", new TestDatabase.Listener()));
        Integer id = mgr.haveLicenseFor("app", "token", new TestDatabase.Listener());
        // Release does not give the request back: Token counts requests in all, so the third one
        // is refused.
        mgr.releaseLicenseFor(id);
        assertNull(mgr.haveLicenseFor("app", "token", new TestDatabase.Listener()));
        // Once the tokens are spent, the entry C.app.token.1 is left in cache 100.
        assertTrue(TestDatabase.cache.check(100, "C.app.token.1".getBytes()));
        assertTrue(TestDatabase.alarms().stream().anyMatch(a -> a.endsWith("License expired. Max tries [2] reached.")));
    }

    @Test
    public void sessionGrantsNAtOnceAndReleaseFreesASlot() throws Exception {
        Integer id = mgr.haveLicenseFor("app", "session", new TestDatabase.Listener());
        assertNotNull(id);
        // Session counts grants held at once, so a second one while the first is held is refused.
        assertNull(mgr.haveLicenseFor("app", "session", new TestDatabase.Listener()));
        assertTrue(TestDatabase.alarms().stream().anyMatch(a -> a.contains("Max active sessions [1] reached.")));
        mgr.releaseLicenseFor(id);
        assertNotNull(mgr.haveLicenseFor("app", "session", new TestDatabase.Listener()));
    }

    @Test
    public void ipPolicyMatchesThisMachinesAddressOrSubnet() throws Exception {
        assertNotNull(mgr.haveLicenseFor("app", "ip", new TestDatabase.Listener()));
        assertNotNull(mgr.haveLicenseFor("app", "subnet", new TestDatabase.Listener()));
        assertNull(mgr.haveLicenseFor("app", "otherip", new TestDatabase.Listener()));
        // The alarm names the addresses of the record that did not match.
        assertTrue(TestDatabase.alarms().stream().anyMatch(a -> a.endsWith("following ip addresses [nohost]")));
    }

    @Test
    public void dateLicenceExpiresWithItsStoredEntry() throws Exception {
        TestDatabase.Listener listener = new TestDatabase.Listener(), released = new TestDatabase.Listener();
        Integer id = mgr.haveLicenseFor("app", "date", listener);
        // Released before expiry, so this listener must get no event.
        Integer releasedId = mgr.haveLicenseFor("app", "date", released);
        assertNotNull(id);
        mgr.releaseLicenseFor(releasedId);
        byte[] key = "app.date.Date".getBytes();
        // Rewrites the stored entry with a 2 second ttl. When it expires, the holder must get
        // LICENSE_EXPIRED.
        TestDatabase.cache.update(100, key, TestDatabase.cache.get(100, key), 2, false);
        assertTrue(listener.waitFor(LicenseMgrEvent.LICENSE_EXPIRED, id, 10000));
        assertTrue(released.events.isEmpty());
        assertNull(mgr.haveLicenseFor("app", "date", new TestDatabase.Listener()));
        assertTrue(TestDatabase.alarms().stream().anyMatch(a -> a.endsWith("License expired. Date expired.")));
    }

    @Test
    public void proxyletDefinitionGrantsAndMapsClassAndComponent() throws Exception {
        assertNotNull(mgr.haveLicenseFor("app", "pxlet", new TestDatabase.Listener()));
        LicenseMgrImpl impl = (LicenseMgrImpl) mgr;
        // Lookups ignore case both ways, while the stored class name keeps its own case.
        assertEquals("app.pxlet", impl.getComponantIdForClassName("COM.EXAMPLE.MYPROXYLET"));
        assertEquals("com.example.MyProxylet", impl.getClassNameForComponantId("App.Pxlet"));
        // A component with no ProxyletDefinition has no class name.
        assertNull(impl.getClassNameForComponantId("app.free"));
    }

    @Test
    public void remoteAndVolatileRecordsAreRefused() throws Exception {
        assertNull(mgr.haveLicenseFor("app", "remote", new TestDatabase.Listener()));
        assertNull(mgr.haveLicenseFor("app", "volatile", new TestDatabase.Listener()));
    }

    @Test
    public void isLicensedTellsWhetherARecordExists() {
        assertTrue(mgr.isLicensed("app", "free"));
        assertFalse(mgr.isLicensed("app", "unknown"));
    }

    @Test
    public void getPropertyValueGivesTheStoredValue() {
        assertEquals("42", mgr.getPropertyValue("Some.Setting"));
        assertNull(mgr.getPropertyValue("Missing.Setting"));
    }
}
