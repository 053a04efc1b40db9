/*
 * Tests the trap mailer end to end. The @BeforeAll step starts GreenMail, points mail at port
 * 3025, clears and seeds the database tables, and writes the XML config into the temporary folder.
 * It then runs mailer.exec on a daemon thread with user.dir set to that folder, so the service
 * cannot keep the JVM alive. Tests send real traps with the snmptrap command, then poll the event
 * table and the mail server. The mailer, its dataserver, the mail server and the database are
 * shared by all tests, so the counts rely on the tables emptied at start.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import TelnoRa.DatabaseConnection;

/**
 * The trap mailer service as dataserver starts it, fed with Debian's snmptrap; events go to
 * MariaDB (schema.sql) and mail to GreenMail on 127.0.0.1:3025.
 */
class TrapMailerTest {
    @TempDir
    static File dir;
    static GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
    static dataserver host = new dataserver();
    static trapmailer mailer = new trapmailer(host);

    static final String XML = "<trapmailer><smtphost ip='127.0.0.1'/><defaults fromtext='traps@localhost' titletext='trap from $name'/>"
            + "<v1trap oid='1.3.6.1.4.1.99999' generic='6' specific='1' trapid='7' class='alarm' titletext='alarm from $name'/>"
            + "<v2trap oid='1.3.6.1.4.1.99999.0.2' trapid='8' class='default'/>"
            + "<trapsource ip='127.0.0.1' classes='alarm,default' totext='ops@localhost'/>"
            + "<setreg ip='127.0.0.1' trapid='7' reg='door' val='open'/>"
            + "<setreg ip='127.0.0.1' trapid='8' reg='fan' val='fail'/></trapmailer>";

    @BeforeAll
    static void start() throws Exception {
        smtp.start();
        System.setProperty("mail.smtp.port", "3025");
        sql("delete from event", "delete from ifdesc", "delete from desclink",
                "insert into ifdesc values (50, '127.0.0.1')", "insert into desclink values (40, 50)");
        Files.writeString(new File(dir, "trapmailer.xml").toPath(), XML);
        Thread t = new Thread(() -> mailer.exec(new String[]{"user.dir=" + dir}));
        t.setDaemon(true);
        t.start();
        Thread.sleep(1500);
    }

    @AfterAll
    static void stop() {
        smtp.stop();
        System.clearProperty("mail.smtp.port");
    }

    static List<String> sql(String... statements) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = DatabaseConnection.openLocalConnection(); Statement s = c.createStatement()) {
            for (String q : statements) {
                // Any statement that does not start with lower-case "select" runs as an update;
                // every select appends its rows as "col1|col2" to one list.
                if (!q.startsWith("select")) {
                    s.executeUpdate(q);
                    continue;
                }
                ResultSet rs = s.executeQuery(q);
                while (rs.next())
                    rows.add(rs.getString(1) + "|" + rs.getString(2));
            }
        }
        return rows;
    }

    static void snmptrap(String... args) throws Exception {
        // -M on the temporary folder and an empty MIBS variable keep snmptrap from loading MIB
        // modules, so all OIDs are given numerically; a nonzero exit fails the test.
        List<String> cmd = new ArrayList<>(List.of("snmptrap", "-M", dir.getPath(), "-c", "public"));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
        pb.environment().put("MIBS", "");
        assertEquals(0, pb.start().waitFor());
    }

    static List<String> waitForEvents(int n) throws Exception {
        // Polls up to 50 times at 100 ms (about 5 seconds) for at least n rows, then returns all
        // rows in eventid order; on timeout it returns fewer rows and the caller's size check
        // fails.
        for (int i = 0; i < 50 && sql("select descid, description from event").size() < n; i++)
            Thread.sleep(100);
        return sql("select descid, description from event order by eventid");
    }

    @Test
    void trapsBecomeEventsMailsAndRegisters() throws Exception {
        // The v1 arguments are the target, enterprise, agent address, generic 6, specific 1, an
        // empty uptime and one string binding whose "$3" must come through literally.
        snmptrap("-v1", "127.0.0.1:162", "1.3.6.1.4.1.99999", "127.0.0.1", "6", "1", "", "1.3.6.1.4.1.99999.1", "s", "door $3");
        // Waiting for each mail before sending the next trap keeps the received messages in send
        // order for the index checks below.
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        // For v2c, the empty argument is the uptime, followed by the trap OID and one integer
        // binding.
        snmptrap("-v2c", "127.0.0.1:162", "", "1.3.6.1.4.1.99999.0.2", "1.3.6.1.4.1.99999.1", "i", "42");
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        // from an address that no trapsource names: an event, but no mail
        snmptrap("-v2c", "--clientaddr=127.0.0.5", "127.0.0.1:162", "", "1.3.6.1.4.1.99999.0.2");

        List<String> events = waitForEvents(3);
        assertEquals(3, events.size(), events.toString());
        // The description is "Trap: <source> sent SNMP V1 Trap", then the generic name, specific
        // type, enterprise OID, agent and each binding followed by a space.
        assertEquals("40|Trap: 127.0.0.1 sent SNMP V1 Trap enterpriseSpecific specific type: 1 oid: 1.3.6.1.4.1.99999 "
                + "agent: 127.0.0.1 1.3.6.1.4.1.99999.1: [OctetString] \"door $3\" ", events.get(0));
        assertTrue(events.get(1).startsWith("40|Trap: 127.0.0.1 sent SNMP V2 Trap 1.3.6.1.4.1.99999.0.2"), events.get(1));
        assertTrue(events.get(2).startsWith("3|Trap: 127.0.0.5 sent SNMP V2 Trap"), events.get(2));

        // The pause lets any stray extra mail arrive before the count is checked.
        Thread.sleep(500);
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(2, mails.length);
        // The first mail takes the v1trap's own title and the second the default title, with $name
        // replaced by the source address in both.
        assertEquals("alarm from 127.0.0.1", mails[0].getSubject());
        assertEquals("traps@localhost", mails[0].getFrom()[0].toString());
        assertEquals("ops@localhost", mails[0].getAllRecipients()[0].toString());
        assertEquals("trap from 127.0.0.1", mails[1].getSubject());
        assertTrue(((String) mails[1].getContent()).contains("1.3.6.1.4.1.99999.1: [Integer] 42"));
        // The setreg entries land in the host's stateTable, keyed by reg.
        assertEquals("open", host.stateTable.get("door"));
        assertEquals("fail", host.stateTable.get("fan"));
    }

    @Test
    void noEventWhileTheDatabaseIsMarkedOffline() throws Exception {
        // With the aamarker row gone, postIntravueEvent must write nothing; the finally block puts
        // the row back so other tests still get their events.
        sql("delete from aamarker");
        try {
            int before = sql("select descid, description from event").size();
            mailer.postIntravueEvent("127.0.0.1", "offline test");
            assertEquals(before, sql("select descid, description from event").size());
        } finally {
            sql("insert into aamarker values (1)");
        }
    }

    @Test
    void brokenXmlIsReportedAndItsCorrectionToo() throws Exception {
        File f = new File(dir, "other.xml");
        Files.writeString(f.toPath(), "<trapmailer><smtphost ip='127.0.0.1'>");
        PrintStream save = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        // A separate mailer and dataserver keep the shared service's settings untouched.
        trapmailer tm = new trapmailer(new dataserver());
        try {
            // The same bad file is read twice, then once corrected; the three messages show that
            // the mailer remembers the last result, and the corrected file's smtphost is loaded.
            tm.processXmlFile(f);
            tm.processXmlFile(f);
            Files.writeString(f.toPath(), "<trapmailer><smtphost ip='10.1.1.1'/></trapmailer>");
            tm.processXmlFile(f);
        } finally {
            System.setOut(save);
        }
        String[] lines = buf.toString().split("\n");
        assertTrue(lines[0].endsWith("Please check XML file for structure"), lines[0]);
        assertTrue(lines[1].endsWith("XML file still bad"), lines[1]);
        assertTrue(lines[2].endsWith("Bad XML file now corrected"), lines[2]);
        assertEquals("10.1.1.1", tm.curMailData.smtpHost);
        tm.processXmlText("<trapmailer><smtphost ip='10.2.2.2'>"); // bad text keeps the settings
        assertEquals("10.1.1.1", tm.curMailData.smtpHost);
    }
}
