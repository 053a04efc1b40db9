/*
 * Tests the settings helpers against a properties file laid out as in an install directory. Before
 * each test, catalina.base is pointed at the autoip/tomcat folder inside a fresh temporary
 * directory, and the settings file sits one level above it. After each test the property is
 * cleared so it does not leak into other classes. Every write goes through write, which bumps the
 * file's modified time so a cached reader notices the change. Results are then read back through
 * the getters or as raw lines of the file.
 */
package TelnoRa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TelnoRa.Utils with an elrovex.properties of the test's own: catalina.base points into a
 * temporary autoip folder, as when the program runs in its install directory.
 */
class UtilsTest {
    @TempDir
    Path dir;
    Path props;
    /**
     * Static, so it keeps growing across tests in one run; starting 100 seconds in the past and
     * adding 2 seconds per write gives each write a distinct, later time.
     */
    static long stamp = System.currentTimeMillis() - 100000;

    @BeforeEach
    void installDir() throws Exception {
        Files.createDirectories(dir.resolve("autoip/tomcat"));
        System.setProperty("catalina.base", dir.resolve("autoip/tomcat").toString());
        props = dir.resolve("autoip/elrovex.properties");
    }

    @AfterEach
    void noInstallDir() {
        System.clearProperty("catalina.base");
    }

    void write(String text) throws Exception {
        Files.writeString(props, text);
        props.toFile().setLastModified(stamp += 2000); // seen as a new file by the cache
    }

    @Test
    void scanSpeedIndexRead() throws Exception {
        // Each pair is a file value and the index it should read as: values between the listed
        // ones (30, 2) land on the same index as their neighbours (15, 1), and a non-number reads
        // as 0.
        String[][] cases = {{"60", "0"}, {"15", "1"}, {"4", "2"}, {"1", "3"}, {"30", "1"}, {"2", "3"}, {"x", "0"}};
        for (String[] c : cases) {
            write("xmit.burst.nominal=" + c[0] + "\n");
            assertEquals(Integer.parseInt(c[1]), Utils.getCurrentScanSpeedIndex(), c[0]);
        }
        // A key that only starts with xmit.burst.nominal comes first here; the read still yields
        // 2, the index that 5 maps to.
        write("xmit.burst.nominal.fast=5\nxmit.burst.nominal=5\n");
        assertEquals(2, Utils.getCurrentScanSpeedIndex());
    }

    @Test
    void scanSpeedIndexAndViewWritten() throws Exception {
        // The file mixes a comment, spaces around '=', an unrelated key and view.settings, so the
        // expected lines show that the setter keeps these in place and order and rewrites only the
        // three speed-related values as key=value.
        write("# settings\nxmit.burst.nominal = 60\nxmit.burst.interval=60\nunknown.devices.quota=20\nother=x\nview.settings=1234\n");
        // Index 2 writes 4 to both burst keys and 64 to the quota, per the expected lines.
        Utils.setCurrentScanSpeedIndex(2);
        assertEquals(Arrays.asList("# settings", "xmit.burst.nominal=4", "xmit.burst.interval=4",
                "unknown.devices.quota=64", "other=x", "view.settings=1234"), Files.readAllLines(props));
        assertEquals(2, Utils.getCurrentScanSpeedIndex());

        // In this case only the leading character of the stored value changes (1234 becomes 5234),
        // and the speed line written above survives the rewrite.
        Utils.setViewSettings("5");
        assertEquals("view.settings=5234", Files.readAllLines(props).get(5));
        assertEquals("xmit.burst.nominal=4", Files.readAllLines(props).get(1));
    }

    @Test
    void installDirectoryFinder() {
        // The install folder is two levels above catalina.base, which is the temporary directory
        // itself.
        assertEquals(dir.toFile(), Utils.findIntravueDir());
        assertEquals(new File(dir.toFile(), "autoip/elrovex.properties"), Utils.findElrovexProperties());
    }

    @Test
    void textHelpers() {
        String plain = "[{\"k\":\"1\",\"c\":\"public\"}]";
        String cipher = Utils.sEncrypt(plain);
        assertNotEquals(plain, cipher);
        assertEquals(plain, Utils.sDecrypt(cipher));
        // Input that cannot be decoded gives null rather than an exception.
        assertNull(Utils.sDecrypt("not base64 ciphertext"));
        // Single quote, double quote and backslash are each escaped with a backslash; the
        // two-argument form cuts the input to the given length.
        assertEquals("it\\'s \\\"q\\\" \\\\", Utils.sqlQuote("it's \"q\" \\"));
        assertEquals("ab", Utils.sqlQuote("abc", 2));
        assertEquals("1,5,9", Utils.commaList(new TreeSet<>(Arrays.asList(9, 1, 5))));
        // Zero gives the all-zero datetime text rather than a 1970 date.
        assertEquals("0000-00-00 00:00:00", Utils.datetime(0));
        // Four digits, a space, six digits and a trailing space.
        assertTrue(Utils.now().matches("\\d{4} \\d{6} "));
    }
}
