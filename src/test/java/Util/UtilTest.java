/*
 * Covers the helpers in Util plus the release version string. FileUtil is exercised as a command:
 * fileUtil starts a child JVM on the same class path and returns its exit code followed by
 * everything it printed, so a System.exit in the command ends only the child. The remaining tests
 * call static helpers directly, and some depend on the machine: sh must exist, and the key code
 * and address come from the host.
 */
package Util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import TelnoRa.Version;

/**
 * FileUtil mergefolder (in a child JVM, as the command runs), Helpers, LinuxApp, Butil, Daemon and
 * the release version.
 */
class UtilTest {
    @TempDir
    File dir;

    /** Runs FileUtil's main in a child JVM; returns its exit code followed by what it printed. */
    static String fileUtil(String... args) throws Exception {
        // The java binary of the running JDK and this JVM's class path give the child the same
        // compiled classes, including Util.FileUtil.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "Util.FileUtil"));
        cmd.addAll(List.of(args));
        // Merging stderr into stdout puts messages from either stream into the result, and reading
        // all output before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // For example, a silent successful run gives "0 ".
        return p.waitFor() + " " + out;
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    void mergefolderCopiesWhatDstLacks() throws Exception {
        File src = new File(dir, "src"), dst = new File(dir, "dst");
        write(new File(src, "a.txt"), "new a");
        // A fixed old timestamp on b.txt lets the test check that the copy keeps the modification
        // time.
        write(new File(src, "b.txt"), "new b").setLastModified(1000000000000L);
        write(new File(src, "sub/c.txt"), "new c");
        write(new File(dst, "a.txt"), "old a");
        write(new File(dst, "sub/d.txt"), "old d");
        // Merging only adds: a.txt already in dst stays "old a", b.txt and sub/c.txt are copied
        // in, and sub/d.txt, which exists only in dst, is left alone.
        assertEquals("0 ", fileUtil("mergefolder", src.getPath(), dst.getPath()));
        assertEquals("old a", Files.readString(new File(dst, "a.txt").toPath()));
        assertEquals("new b", Files.readString(new File(dst, "b.txt").toPath()));
        assertEquals(1000000000000L, new File(dst, "b.txt").lastModified());
        assertEquals("new c", Files.readString(new File(dst, "sub/c.txt").toPath()));
        assertEquals("old d", Files.readString(new File(dst, "sub/d.txt").toPath()));
    }

    @Test
    void mergefolderUsage() throws Exception {
        // A missing source folder and an unknown verb both exit 1 with the usage line, while no
        // arguments at all exit 1 and print nothing.
        assertEquals("1 usage: FileUtil mergefolder src dst\n", fileUtil("mergefolder", new File(dir, "none").getPath(), dir.getPath()));
        assertEquals("1 usage: FileUtil mergefolder src dst\n", fileUtil("copy", "a", "b"));
        assertEquals("1 ", fileUtil());
    }

    @Test
    void jsonExtraction() {
        JSONObject o = new JSONObject();
        o.put("name", "abcdef");
        o.put("num", 5L);
        o.put("on", true);
        o.put("off", false);
        // A non-string value or a missing key gives "" rather than null; the three-argument form
        // cuts to the given length.
        assertEquals("abcdef", Helpers.extractStringNotNull(o, "name"));
        assertEquals("abc", Helpers.extractStringNotNull(o, "name", 3));
        assertEquals("", Helpers.extractStringNotNull(o, "num"));
        assertEquals("", Helpers.extractStringNotNull(o, "missing"));
        // Only a true Boolean gives "1"; false and a non-Boolean value both give "0".
        assertEquals("1", Helpers.extractBooleanAsString(o, "on"));
        assertEquals("0", Helpers.extractBooleanAsString(o, "off"));
        assertEquals("0", Helpers.extractBooleanAsString(o, "name"));
    }

    @Test
    void programsAndKeyCodeOnThisMachine() {
        // Only standard output comes back, without the "err" written to stderr, and a program that
        // cannot start gives null.
        assertEquals("out\n", LinuxApp.runProg(new String[]{"sh", "-c", "echo out; echo err >&2"}));
        assertNull(LinuxApp.runProg(new String[]{"/no/such/program"}));
        String key = LinuxApp.applianceKeyCode();
        // The key code is 12 or 8 upper-case hex digits and must be the same on a second call.
        assertTrue(key.matches("[0-9A-F]{12}|[0-9A-F]{8}"), key);
        assertEquals(key, LinuxApp.applianceKeyCode());
        assertEquals(8, LinuxApp.getCpuAsKeyCode().length());
    }

    @Test
    void bytesAndAddresses() {
        byte[] b = new byte[8];
        // -2 is stored big-endian as ff ff ff fe in bytes 0 to 3 and 0xabcd as ab cd in bytes 4
        // and 5; writeBytes then overwrites bytes 2 and 3 with c0 a8, leaving ff ff c0 a8 ab cd
        // for the address and MAC reads.
        Butil.writeInt(b, 0, -2);
        Butil.writeShort(b, 4, 0xabcd);
        assertEquals(-2, Butil.readInt(b, 0));
        assertEquals(0xabcd, Butil.readShort(b, 4));
        Butil.writeBytes(b, 2, new byte[]{(byte) 192, (byte) 168});
        assertEquals("255.255.192.168", Butil.readIPString(b, 0));
        assertEquals("ff:ff:c0:a8:ab:cd", Butil.readMac(b, 0));
        // Pads to two lower-case hex digits.
        assertEquals("0f", Butil.h2(15));
        assertEquals("127.0.0.1", Daemon.getIp());
        assertEquals("V2.09 1/11/19", Version.getVersion());
    }
}
