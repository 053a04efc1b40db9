package TelnoRa;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers the SMTP server's login request with the user and password it was made with.
 */
public class trapmailerAuthenticator extends Authenticator {

  String user, pass;

  /**
   * JavaMail calls getPasswordAuthentication whenever the session must log in, and this gives the
   * same pair every time.
   */
  public trapmailerAuthenticator(String user, String pass) {
    this.user = user;
    this.pass = pass;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(user, pass);
  }
}
