/*
 * Checks Log's two outputs: lines on standard output, filtered by debug channel, and files named
 * from a pattern that roll over past a size. After each test the pattern, a rotation size of
 * 1000000 and an empty debugVar are put back, because these are static and would leak into other
 * tests.
 */
package TelnoRa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {
    @TempDir
    File dir;

    @AfterEach
    void back() {
        Log.setLogFilePattern(null);
        Log.setLogFileRotationSize(1000000);
        Log.debugVar = "";
    }

    @Test
    void toStdoutWithDebugChannels() {
        PrintStream save = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer and restored in finally. With debugVar "8", the
        // plain line and channel '8' print but channel '9' does not. Each line starts with a
        // 4-digit and a 6-digit stamp, and a channel line shows its channel in brackets.
        System.setOut(new PrintStream(buf));
        try {
            Log.debugVar = "8";
            Log.log("plain");
            Log.log('8', "on");
            Log.log('9', "off");
        } finally {
            System.setOut(save);
        }
        String[] lines = buf.toString().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches("\\d{4} \\d{6} plain"), lines[0]);
        assertTrue(lines[1].endsWith(" (8) on"), lines[1]);
    }

    @Test
    void toFilesRotatedPastTheSize() throws Exception {
        // '$1' in the pattern becomes a six-digit, underscore, six-digit stamp. Past 100 bytes the
        // next line opens a new file. The sleep of over a second gives that file a different
        // stamp, so there are two files, and the first holds both the message and the stack trace.
        Log.setLogFilePattern(new File(dir, "log_$1.txt").getPath());
        Log.setLogFileRotationSize(100);
        Log.log("first");
        Log.logTrace(new Exception("boom"));
        Thread.sleep(1100);
        Log.log("second");
        String[] names = dir.list();
        java.util.Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[0].matches("log_\\d{6}_\\d{6}\\.txt"), names[0]);
        String first = Files.readString(new File(dir, names[0]).toPath());
        assertTrue(first.contains("first") && first.contains("java.lang.Exception: boom"), first);
        assertTrue(Files.readString(new File(dir, names[1]).toPath()).endsWith("second\n"));
    }
}
