/*
 * Sends mail through an in-process GreenMail SMTP server on port 3025 that has one user with a
 * password, and checks what arrives. Before each test the server starts and emailServer and
 * emailport are set; after it, the server stops, so received mail does not carry over to the next
 * test.
 */
package TelnoRa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * EmailTask sending through GreenMail on 127.0.0.1:3025, which knows the user "mailer".
 */
class EmailTaskTest {
    GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
    Properties props = new Properties();

    @BeforeEach
    void start() {
        smtp.setUser("mailer@localhost", "mailer", "secret");
        smtp.start();
        props.setProperty("emailServer", "127.0.0.1");
        props.setProperty("emailport", "3025");
    }

    @AfterEach
    void stop() {
        smtp.stop();
    }

    @Test
    void sendsWithAuthenticationToTheGoodAddresses() throws Exception {
        // Of the three recipients, the one that is no address is dropped and the mail still
        // reaches the other two. The value under key 12 comes back as the From address.
        new EmailTask(List.of("a@localhost", "not an address", "b@localhost"), props,
                Map.of(12, "alerts@example.org", 13, "mailer", 14, "secret", 15, "1"), "link down", "alert").run();
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage m = smtp.getReceivedMessages()[0];
        assertEquals("alert", m.getSubject());
        assertEquals("alerts@example.org", m.getFrom()[0].toString());
        assertEquals("link down", m.getContent());
        assertEquals(2, m.getAllRecipients().length);
    }

    @Test
    void fromTextThatIsNoAddressAndNoAuthentication() throws Exception {
        // The sender text 'alerts' is no address, and user and password are empty, yet the mail is
        // still delivered.
        new EmailTask(List.of("a@localhost"), props, Map.of(12, "alerts", 13, "", 14, "", 15, "0"), "m", "s").run();
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        String from = smtp.getReceivedMessages()[0].getFrom()[0].toString();
        assertTrue(from.endsWith("@example.com"), from); // the built-in sender address
    }

    @Test
    void wrongPasswordOrNoRecipientSendsNothing() throws Exception {
        // A wrong password and an empty recipient list both end with no mail and no exception out
        // of run, so the one-second wait for a message fails.
        new EmailTask(List.of("a@localhost"), props, Map.of(12, "x@example.org", 13, "mailer", 14, "wrong", 15, "1"), "m", "s").run();
        new EmailTask(List.of(), props, Map.of(12, "x@example.org", 13, "", 14, "", 15, "0"), "m", "s").run();
        assertFalse(smtp.waitForIncomingEmail(1000, 1));
    }
}
