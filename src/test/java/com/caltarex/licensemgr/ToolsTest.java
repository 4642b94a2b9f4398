package com.caltarex.licensemgr;

import static org.junit.Assert.*;

import com.caltarex.licensemgr.kernel.LicenseLogger;
import com.caltarex.licensemgr.utils.LmgrUnlock;
import com.caltarex.licensemgr.utils.MasterKey;
import com.caltarex.licensemgr.utils.PropValueLoader;
import com.caltarex.licensemgr.utils.PxletLicenseHelper;
import com.caltarex.licensemgr.utils.ThroughputLicense;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The command-line tools through their main, the logger and the public properties. */
public class ToolsTest {

    /**
     * All eight fields A to H, as ThroughputLicense.parse needs.
     */
    private static final String LICENCE = "_A:1000_B:2_C:0_D:10_E:3_F:0_G:0_H:0";
    /**
     * The key LmgrUnlock works on, in cache 100.
     */
    private static final byte[] ADMIN_KEY = "Admin_LicenMgr".getBytes();

    interface Main {
        void run() throws Exception;
    }

    @BeforeClass
    public static void records() throws Exception {
        TestDatabase.start();
        // A fixed date rather than today's, so the H field readFromSystem prints is a known number
        // of milliseconds.
        TestDatabase.record("System.LicenseDate", "Thu Dec 10 00:00:00 2026");
        // PxletLicenseHelper option 1 prints this back.
        TestDatabase.record("UseUnlicensedProxylets", "false");
        TestDatabase.record("app.pxlet.ProxyletDefinition", "com.example.MyProxylet");
        // These come back from readFromSystem as A 1000, B 2, D 10 and E 3. Fields with no record
        // come out as 0.
        TestDatabase.record("app.tput.TolerancePeakLevel", "1000");
        TestDatabase.record("app.tput.TolerancePeakCredit", "2");
        TestDatabase.record("app.tput.BusinessPeakLevel", "10");
        TestDatabase.record("app.tput.BusinessPeakCredit", "3");
    }

    /** What main prints, standard output then standard error. */
    private static String output(Main main) throws Exception {
        // Both streams go to one buffer, so the text keeps the order it was printed in. The old
        // streams are put back even if main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        System.setErr(new PrintStream(bytes, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    /** Runs a command as its users do, in a JVM of its own, and returns what it printed once it has returned. */
    private static String command(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-Dfastcache.port=" + TestDatabase.server.getPort();
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // A tool that does not return within 60 s is killed and the test fails, rather than
        // hanging the build.
        boolean returned = p.waitFor(60, TimeUnit.SECONDS);
        if (!returned)
            p.destroyForcibly();
        assertTrue("returned to the prompt", returned);
        return new String(p.getInputStream().readAllBytes());
    }

    @Test
    public void pxletLicenseHelperReturnsAfterPrintingTheSetting() throws Exception {
        // Run in a JVM of its own, since the point is that the process returns after printing.
        assertTrue(command(PxletLicenseHelper.class.getName(), "1").contains("Use unlicensed proxylets is set to: false"));
    }

    @Test
    public void pxletLicenseHelperMapsClassAndComponent() throws Exception {
        // The class is given in lower case and is still found.
        assertTrue(output(() -> PxletLicenseHelper.main(new String[] { "2", "com.example.myproxylet" }))
                .contains("Found componant key: app.pxlet for class: com.example.myproxylet"));
        assertTrue(output(() -> PxletLicenseHelper.main(new String[] { "3", "app.pxlet" }))
                .contains("Found class: com.example.MyProxylet for componant: app.pxlet"));
        // An unknown option prints the usage, while no arguments at all gives Invalid syntax.
        assertTrue(output(() -> PxletLicenseHelper.main(new String[] { "4", "x" })).startsWith("Usage"));
        assertTrue(output(() -> PxletLicenseHelper.main(new String[0])).startsWith("Invalid syntax"));
    }

    @Test
    public void masterKeyParsesAndUpdates() throws Exception {
        String key = "_A:10_B:N_C:0_D:N_E:30_F:40";
        assertTrue(output(() -> MasterKey.main(new String[] { "parse", key })).startsWith("Parsing OK: " + key));
        assertTrue(output(() -> MasterKey.main(new String[] { "parse", "_A:10" })).startsWith("Parsing failed"));
        // The key is stored in cache 100 as the component name followed by .MK.
        assertTrue(output(() -> MasterKey.main(new String[] { "update", key, "app.mk", "100" }))
                .contains("Key: app.mk successfully updated in DB"));
        assertEquals(key, new String(TestDatabase.cache.get(100, "app.mk.MK".getBytes())));
    }

    @Test
    public void throughputLicenseCreatesUpdatesAndReads() throws Exception {
        assertTrue(output(() -> ThroughputLicense.main(new String[] { "parse", LICENCE })).startsWith("Parsing OK: " + LICENCE));
        String[] create = { "create", LICENCE, "app.tl", "localhost", "7070", "100" };
        assertTrue(output(() -> ThroughputLicense.main(create)).contains("Key: app.tl successfully created in DB"));
        // Creating the same key again fails with code -6.
        assertTrue(output(() -> ThroughputLicense.main(create)).contains("Creation failed: -6"));
        String updated = LICENCE.replace("_C:0", "_C:1");
        assertTrue(output(() -> ThroughputLicense.main(new String[] { "update", updated, "app.tl", "localhost", "7070", "100" }))
                .contains("Key: app.tl successfully updated in DB"));
        // Update overwrites the entry, stored in cache 100 under the component name followed by
        // .TLC.
        assertEquals(updated, new String(TestDatabase.cache.get(100, "app.tl.TLC".getBytes())));
        assertTrue(output(() -> ThroughputLicense.main(new String[] { "readFromSystem", "app.tput" }))
                .contains("Found license: _A:1000_B:2_C:0_D:10_E:3_F:0_G:0_H:1796860800000 with key: app.tput"));
        assertTrue(output(() -> ThroughputLicense.main(new String[] { "readFromSystem", "app.none" }))
                .contains("No license found with key: app.none"));
    }

    @Test
    public void lmgrUnlockUnlocksTheAdministrationKey() throws Exception {
        // The key is made and locked first, so the tool has a lock to undo.
        TestDatabase.cache.update(100, ADMIN_KEY, "0".getBytes(), 0, true);
        TestDatabase.cache.lock(100, ADMIN_KEY, true);
        assertTrue(output(() -> LmgrUnlock.main(new String[0])).startsWith("Unlock successful."));
        // Locked again, then removed: unlocking a key that is gone must fail.
        TestDatabase.cache.lock(100, ADMIN_KEY, true);
        TestDatabase.cache.remove(100, ADMIN_KEY);
        assertTrue(output(() -> LmgrUnlock.main(new String[0])).startsWith("Unlocking failed."));
    }

    @Test
    public void publicPropertyIsLoadedFromCache4() throws Exception {
        // Public properties live in cache 4 under /module/name.
        TestDatabase.cache.put(4, "/Module/name".getBytes(), "value".getBytes(), 0);
        assertEquals("value", PropValueLoader.loadPublicProperty("Module", "name", TestDatabase.cache).getValue());
        assertNull(PropValueLoader.loadPublicProperty("Module", "other", TestDatabase.cache));
    }

    @Test
    public void exampleGetsAndReleasesALicence() throws Exception {
        TestDatabase.record("app.free.Free", "true");
        // A single-file source program, which the java launcher compiles and runs. The first
        // licence granted in that new JVM gets id 0.
        String out = command("examples/RequestLicense.java", "app", "free");
        assertTrue(out, out.contains("Licence granted, id 0") && out.contains("Licence 0 released"));
    }

    @Test
    public void loggerWritesExceptionsAndRotatesTheFile() throws Exception {
        File dir = Files.createTempDirectory("licenselog").toFile();
        // Only the named categories are written, so category 1 must be left out below.
        LicenseLogger logger = new LicenseLogger(dir.getPath(), "ERROR DEBUG", 1000);
        logger.log(0, new Exception("boom"));
        logger.log(1, "not an enabled category");
        String log = new String(Files.readAllBytes(new File(dir, "License.log").toPath()));
        // The trace starts with the calling test method, on the line after the message.
        assertTrue(log.contains("Exception [java.lang.Exception: boom] occured at " + System.lineSeparator()
                + "\tat com.caltarex.licensemgr.ToolsTest.loggerWritesExceptionsAndRotatesTheFile"));
        assertFalse(log.contains("not an enabled category"));
        for (int i = 0; i < 300; i++)
            logger.log(2, "line " + i);
        // 300 lines past the size bound must leave exactly two files.
        assertEquals(2, dir.list().length);
    }

    @Test
    public void loggerKeepsEveryLineWhenThreadsLogTogether() throws Exception {
        // Repeated 50 times, since lost or mixed lines show up only now and then.
        for (int round = 0; round < 50; round++) {
            File dir = Files.createTempDirectory("licenselog").toFile();
            // A bound of 1 forces rotation while eight threads write at once.
            LicenseLogger logger = new LicenseLogger(dir.getPath(), "DEBUG", 1);
            Thread[] threads = new Thread[8];
            for (int t = 0; t < threads.length; t++) {
                threads[t] = new Thread(() -> {
                    for (int i = 0; i < 50; i++)
                        logger.log(2, "line " + i);
                });
                threads[t].start();
            }
            for (Thread thread : threads)
                thread.join();
            int lines = 0;
            for (File f : dir.listFiles()) {
                for (String line : new String(Files.readAllBytes(f.toPath())).substring(1).split("\n")) {
                    // Each line must be whole: one header and its message, with nothing of another
                    // thread's line.
                    assertTrue(line, line.matches("\\[DEBUG \\S+ \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{4}\\] line \\d+"));
                    lines++;
                }
                f.delete();
            }
            dir.delete();
            // 8 threads times 50 lines: all 400 must be found across the files.
            assertEquals(400, lines);
        }
    }
}
