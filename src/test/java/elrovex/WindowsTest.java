/*
 * Drives the two Swing windows by searching the live component tree and clicking buttons. click
 * only queues doClick on the event thread, so it returns at once; callers then poll with
 * frameTitled for a frame or answerDialog for a modal message. The registration form is tested
 * in-process for its messages and in a child JVM for buttons that end the program. There, main
 * fills in the key and clicks, and the exit code shows whether the program exited on its own.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import braroro.switchprobe;

/**
 * The two windows under Xvfb (run-tests.sh): the real frames, driven through their buttons.
 * Paths that end in System.exit run in a child JVM, whose main is this class's main.
 */
class WindowsTest {
    @TempDir
    File dir;

    /**
     * Depth-first in component order; a container that matches is searched as well, so nested
     * matches are also returned.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }

    /**
     * Every button with exactly this label is clicked, and invokeLater lets a non-event thread
     * return even when the click opens a modal dialog.
     */
    static void click(Container c, String label) {
        for (AbstractButton b : find(c, AbstractButton.class))
            if (label.equals(b.getText())) SwingUtilities.invokeLater(b::doClick);
    }

    /** Waits for a message dialog, answers it with OK and returns its message. */
    static String answerDialog() throws Exception {
        // Polls about 10 seconds for the first showing JDialog and reads the message of its first
        // JOptionPane. It then waits until the dialog is gone so the next step cannot find it
        // again, and returns null if no dialog appears.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    String msg = find((JDialog) w, JOptionPane.class).get(0).getMessage().toString();
                    click((JDialog) w, "OK");
                    while (w.isShowing()) Thread.sleep(20);
                    return msg;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Same 10-second polling, matching a showing frame by the start of its title; null on timeout.
     */
    static Frame frameTitled(String start) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f.getTitle().startsWith(start)) return f;
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void switchprobeScansTheSwitch() throws Exception {
        switchprobe.main(new String[0]);
        Frame f = frameTitled("Examplecorp SwitchProbe");
        List<JTextField> fields = find(f, JTextField.class);
        // setText runs through invokeAndWait on the event thread, so the address is in place
        // before Scan is clicked; the second field must already hold "public".
        SwingUtilities.invokeAndWait(() -> fields.get(0).setText("127.0.0.2"));
        assertEquals("public", fields.get(1).getText());
        click(f, "Scan");
        JTextArea report = find(f, JTextArea.class).get(0);
        // Waits up to 20 seconds for the report's closing "please note".
        for (int i = 0; i < 200 && !report.getText().contains("please note"); i++) Thread.sleep(100);
        String text = report.getText();
        assertTrue(text.startsWith("getting report - please wait"), text);
        assertTrue(text.contains("IP Adrs: 127.0.0.2\nSNMP community: public"), text);
        assertTrue(text.contains("1.3.6.1.2.1.1.5.0: [OctetString] \"testswitch\"\n[response time: "), text);
        assertTrue(text.contains("End of RMON Information"), text);
        // Disposing the frame keeps it from matching later searches for windows.
        f.dispose();
    }

    @Test
    void regsetShowsTheFormAndItsMessages() throws Exception {
        regset r = new regset("netwatch");
        assertEquals("Please enter Auto-IP netwatch registration key", r.getTitle());
        RegnCheck rc = new RegnCheck();
        // recordMAC must come before getPlatformKey, which gives "" until then; the form shows
        // that key in upper case in its read-only second field.
        rc.recordMAC();
        List<JTextField> fields = find(r, JTextField.class);
        assertEquals(rc.getPlatformKey().toUpperCase(), fields.get(1).getText());
        assertFalse(fields.get(1).isEditable());
        assertTrue(find(r, JTextArea.class).get(0).getText().contains("registration key"));

        String userDir = System.getProperty("user.dir");
        // An empty temporary user.dir lets the check below show that neither button wrote a file.
        System.setProperty("user.dir", dir.getPath());
        try {
            // An empty key gives the "must enter" message; Web Registration only reports that it
            // is not implemented.
            click(r, "Manual Registration");
            assertEquals("You must enter a registration key", answerDialog());
            click(r, "Web Registration");
            assertTrue(answerDialog().startsWith("This facility not yet implemented"));
            assertEquals(0, dir.list().length);
        } finally {
            System.setProperty("user.dir", userDir);
            r.dispose();
        }
    }

    @Test
    void regsetWithoutAppSaysSoFirst() throws Exception {
        // An empty application name shows a modal error during construction, so the form is built
        // on another thread while this one answers the dialog; the join must end within 10
        // seconds.
        Thread t = new Thread(() -> new regset("").dispose());
        t.start();
        assertTrue(answerDialog().startsWith("regset error: application name not defined"));
        t.join(10000);
        assertFalse(t.isAlive());
    }

    @Test
    void regnCheckKnowsNoKeyBeforeItIsRecorded() {
        RegnCheck rc = new RegnCheck();
        // Before any key is recorded, getPerm is negative and the platform key is empty.
        assertTrue(rc.getPerm() < 0);
        assertEquals("", rc.getPlatformKey());
    }

    /** Runs regset in a child JVM with this class's main and returns its exit code. */
    int regsetChild(String... args) throws Exception {
        // The child runs this class's main, not regset's, on the same class path.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), WindowsTest.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // 0 means the program exited by itself; 3 comes from main falling through.
        return p.waitFor();
    }

    @Test
    void manualRegistrationWritesTheFileAndExits() throws Exception {
        // A key containing & < > and " must be written as XML entities into <app>regn.xml in
        // user.dir; Skip Registration exits 0 and writes no file.
        assertEquals(0, regsetChild("Manual Registration", "a&b<c>\"d", "app=netwatch", "user.dir=" + dir));
        assertEquals("<registration regnKey=\"a&amp;b&lt;c&gt;&quot;d\"/>\n",
                Files.readString(new File(dir, "netwatchregn.xml").toPath()));
        assertEquals(0, regsetChild("Skip Registration", "", "app=other", "user.dir=" + dir));
        assertFalse(new File(dir, "otherregn.xml").exists());
    }

    /** Child JVM: args are the button, the key to type, then regset's own arguments. */
    public static void main(String[] args) throws Exception {
        // Drops the button label and the key, leaving regset's own arguments.
        String[] own = new String[args.length - 2];
        System.arraycopy(args, 2, own, 0, own.length);
        regset.main(own);
        Frame f = frameTitled("Please enter");
        // The third text field is the key entry.
        SwingUtilities.invokeAndWait(() -> find(f, JTextField.class).get(2).setText(args[1]));
        click(f, args[0]);
        String msg = answerDialog();
        System.out.println("dialog: " + msg);
        // Gives the program 5 seconds after the dialog to exit on its own.
        Thread.sleep(5000);
        System.exit(3); // the program did not exit
    }
}
