/*
 * Sends one plain-text email to a fixed recipient list each time it runs; it extends TimerTask so
 * a Timer can schedule it. The constructor copies the recipients and properties and reads the
 * sender, login name, password and auth flag from the strings map under keys 12 to 15. On each
 * run, run builds fresh JavaMail session properties from the copied props, adding host, port, auth
 * and STARTTLS settings, then hands the message to Transport.send. Any failure is logged and
 * swallowed, so the timer thread keeps going.
 */
package TelnoRa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailTask extends TimerTask {

  Properties props = new Properties();
  String fromTxt, authUser, authPass;
  boolean authenticate;
  String messageTxt, subjectTxt;
  List<String> emailTo;

  public EmailTask(List<String> emailTo, Properties props, Map<Integer, String> strings, String message, String subject) {

    this.emailTo = new ArrayList<>(emailTo);  // copy in case emailTo changes
    this.props.putAll(props);
    messageTxt = message;
    subjectTxt = subject;

    fromTxt = strings.get(12);
    authUser = strings.get(13);
    authPass = strings.get(14);
    String authTxt = strings.get(15);
    // Any value other than the exact text "1" leaves authentication off.
    if (authTxt.equals("1")) {
        authenticate = true;
    }
  }

  @Override
  public void run() {
    Log.log("EmailTask runs: " + messageTxt + " to " + emailTo);
    
    boolean encrypt = false; 
    boolean portDefined = false;
    int portNumber = 587;
    String smtpHost;
    String value = null;

    try {
      // An empty recipient list ends the run before any session is built.
      if (emailTo.size() == 0) {
        return;
      }

      Properties localProps = new Properties();
      if (props.containsKey("emailServer")) {
        smtpHost = props.getProperty("emailServer");
        localProps.put("mail.smtp.host", smtpHost);
      }

      if (props.containsKey("emailencryption")) {

          value = props.getProperty("emailencryption");
          
          if (value != null && value.equals("1")) {
              encrypt = true;
          }
      }

      if (props.containsKey("emailport")) {

          value = props.getProperty("emailport");

          // Port 25 or an empty value leaves mail.smtp.port unset, so JavaMail's own default
          // applies. For example, "465" sets port 465, while "abc" fails to parse and also leaves
          // it unset.
          if (value != null && value.length()  > 0 && !value.equals("25")) {

              try { //if this parse fails the default port is used
                  portNumber = Integer.parseInt(value);
                  portDefined = true;
              } catch (Exception eParse) {
                  eParse.printStackTrace();
              }
          }
      }

      if (portDefined) {
          localProps.put("mail.smtp.port", String.valueOf(portNumber));
      }

      Session session;
      if (authenticate) {
          localProps.put("mail.smtp.auth", "true");

          // STARTTLS is only requested when authentication is on; with authentication off, the
          // encryption setting has no effect.
          if (encrypt) {
              localProps.put("mail.smtp.starttls.enable", "true");
              localProps.put("mail.smtp.EnableSSL.enable", "true");
          }

          // The login name and password read in the constructor reach the session through this
          // authenticator.
          Authenticator auth = new trapmailerAuthenticator(authUser, authPass);
          session = Session.getInstance(localProps, auth);

      } else {
          localProps.put("mail.smtp.auth", "false");
          session = Session.getInstance(localProps, null);
      }
      MimeMessage message = new MimeMessage(session);
      message.setText(messageTxt);
      message.setSubject(subjectTxt);
      String replyTo = fromTxt;

      // A sender that lacks the shape of an address, such as a bare name with no @ and dot, is
      // replaced by a fixed fallback address.
      if (!replyTo.matches(".+@.+\\..+")) 
        replyTo = "intravue@example.com";

      message.setFrom(new InternetAddress(replyTo));
      message.setSentDate(new Date());
      for (String to : emailTo) {
        // A malformed recipient is skipped with a warning, so the others still receive the
        // message.
        try {
          InternetAddress recip = new InternetAddress(to);
          message.addRecipient(Message.RecipientType.TO, recip);
        } catch (AddressException ae) {
          System.out.println(Utils.now() + "warning - bad email address: " + to);
        }
      }
      Transport.send(message);
    } catch (Exception e) {
      System.out.println(Utils.now());
      Log.logTrace(e);
    }
  }
}
