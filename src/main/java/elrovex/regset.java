/*
 * Shows a Swing window in which the user enters a registration key and saves it as an XML file
 * named after the application. main reads app= and user.dir= arguments, then builds the window;
 * the constructor fills in the title, the instructions and the upper-cased platform key taken from
 * RegnCheck. Manual registration writes the file into the user.dir directory and exits the JVM,
 * while Skip Registration or closing the window exits without writing anything. interpolate
 * substitutes $name tokens from the props set up in the constructor.
 */
package elrovex;

import java.awt.event.ActionEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class regset extends JFrame {
    /**
     * Application name used in the $app token of the title and as the prefix of the registration
     * file name.
     */
    String app;
    Properties props = new Properties();

    /** Creates new form regset */
    public regset(String app) {
        // Only a warning: construction goes on, and with an empty name the file written later is
        // just "regn.xml".
        if (app.length() == 0) JOptionPane.showMessageDialog(this,
                "regset error: application name not defined"+
                "usage: regset app=elrovex");

        this.app = app;
        // Must be set before the interpolate calls below, which resolve $app from props.
        props.setProperty("app", app);
        initComponents();
        setTitle(interpolate("Please enter Auto-IP $app registration key",props));
        jTextArea1.setText(interpolate(info,props));
        pack();
        RegnCheck rc = new RegnCheck();
        rc.recordMAC();
        // Shown when getPerm() is negative; the platform key is still read and displayed
        // afterwards.
        if (rc.getPerm()<0) JOptionPane.showMessageDialog(this,
                "The AutoIP Platform Key is not known.\n"+
                "Please verify that the AutoIP Ping Daemon service is running");
        String platformKey = rc.getPlatformKey();
        // Shown upper-cased in a read-only field so the user can copy it.
        platformKeyText.setText(platformKey.toUpperCase());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        jTextArea1 = new JTextArea();
        jPanel2 = new JPanel();
        jPanel4 = new JPanel();
        jLabel1 = new JLabel();
        productKeyText = new JTextField();
        jPanel5 = new JPanel();
        jLabel2 = new JLabel();
        platformKeyText = new JTextField();
        jPanel6 = new JPanel();
        jLabel3 = new JLabel();
        regnKeyText = new JTextField();
        jPanel3 = new JPanel();
        webRegButton = new JButton();
        manualRegButton = new JButton();
        cancelButton = new JButton();

        // Closing the window ends the whole JVM rather than just disposing of the frame.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        jPanel1.setLayout(new java.awt.BorderLayout());

        jTextArea1.setColumns(50);
        jTextArea1.setEditable(false);
        jTextArea1.setLineWrap(true);
        jTextArea1.setWrapStyleWord(true);
        jPanel1.add(jTextArea1, java.awt.BorderLayout.NORTH);

        // Three rows with the column count left to the layout, so each key panel sits on its own
        // row.
        jPanel2.setLayout(new java.awt.GridLayout(3, 0));

        jLabel1.setText("Product Key");
        jPanel4.add(jLabel1);

        productKeyText.setColumns(30);
        jPanel4.add(productKeyText);

        jPanel2.add(jPanel4);

        jLabel2.setText("Platform Key");
        jPanel5.add(jLabel2);

        platformKeyText.setColumns(16);
        platformKeyText.setEditable(false);
        jPanel5.add(platformKeyText);

        jPanel2.add(jPanel5);

        jLabel3.setText("Registration Key");
        jPanel6.add(jLabel3);

        regnKeyText.setColumns(16);
        jPanel6.add(regnKeyText);

        jPanel2.add(jPanel6);

        jPanel1.add(jPanel2, java.awt.BorderLayout.CENTER);

        webRegButton.setText("Web Registration");
        webRegButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                webRegButtonActionPerformed(evt);
            }
        });

        jPanel3.add(webRegButton);

        manualRegButton.setText("Manual Registration");
        manualRegButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                manualRegButtonActionPerformed(evt);
            }
        });

        jPanel3.add(manualRegButton);

        cancelButton.setText("Skip Registration");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel3.add(cancelButton);

        jPanel1.add(jPanel3, java.awt.BorderLayout.SOUTH);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }

    private void manualRegButtonActionPerformed(ActionEvent evt) {
        // An empty key is refused with a message and nothing is written; any other text is
        // accepted without checking its format.
        if (regnKeyText.getText().length() == 0) {
            JOptionPane.showMessageDialog(this, "You must enter a registration key");
            return;
        }
        writeRegnFile();
    }

    private void webRegButtonActionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(this,
                "This facility not yet implemented\n"+
                "Please use Manual registration for now");

    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        // Exits with status 0 and writes no registration file.
        System.exit(0);
    }

    /** Exit the Application */
    private void exitForm(java.awt.event.WindowEvent evt) {
        System.exit(0);
    }

    /**
     * Replaces each $word token whose name (without the $) is a key in pr with that property's
     * value; tokens with no matching key are left in the text unchanged. Example: "Auto-IP $app
     * key" with app=elrovex gives "Auto-IP elrovex key".
     */
    static String interpolate(String f, Properties pr) {
        // \w+ is greedy, so with only app defined, "$apps" looks up "apps", finds no key and is
        // kept as it is.
        Pattern p = Pattern.compile("\\$\\w+");
        Matcher m = p.matcher(f);
        StringBuffer sb= new StringBuffer();
        while( m.find()) {
            String mp = m.group(0).substring(1);
            if (pr.containsKey(mp)) {
                // quoteReplacement stops any $ or \ in the value from being read as a group
                // reference by appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(pr.getProperty(mp)));
            }
        }
        // Copies the text after the last replaced token, including any unmatched tokens that were
        // skipped.
        m.appendTail(sb);
        return sb.toString();
    }

    void writeRegnFile() {
        String userDir = System.getProperty("user.dir");
        // Makes sure there is a separator before the file name. For example, user.dir "/opt/iv"
        // and app "elrovex" give "/opt/iv/ivserverregn.xml".
        if (!userDir.endsWith("/") && !userDir.endsWith("\\")) userDir+="/";
        // The file is created or overwritten in the user.dir directory, which main may have set
        // from its user.dir= argument.
        try (FileWriter fw = new FileWriter(userDir+app+"regn.xml")) {
            // escape the key so it cannot break out of the attribute
            String regnKey = regnKeyText.getText().replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;").replace("\"", "&quot;");
            fw.write("<registration regnKey=\""+regnKey+"\"/>\n");
            fw.close();
            JOptionPane.showMessageDialog(this,"new registration file created");
            // The JVM exits only after a successful write; on an IOException the window stays open
            // so the user can try again.
            System.exit(0);
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this,"cannot create registration file");
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        String app = "";
        // Arguments are matched by prefix and checked in order, so when one is repeated the last
        // value wins; anything else is ignored.
        for (int i=0; i<args.length; i++) {
            if (args[i].startsWith("user.dir=")) {
                // substring(9) drops "user.dir=", so "user.dir=/opt/x" sets "/opt/x" before the
                // window is built.
                System.setProperty("user.dir", args[i].substring(9));
            }
            if (args[i].startsWith("app=")) {
                // substring(4) drops "app=", so "app=elrovex" gives "elrovex"; with no such
                // argument the name stays empty.
                app = args[i].substring(4);
            }
        }
        new regset(app).setVisible(true);
    }

    private JButton cancelButton;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JTextArea jTextArea1;
    private JButton manualRegButton;
    /**
     * Read-only; the constructor fills it from RegnCheck.
     */
    private JTextField platformKeyText;
    private JTextField productKeyText;
    /**
     * Its text is the only input that writeRegnFile stores.
     */
    private JTextField regnKeyText;
    private JButton webRegButton;

    /**
     * Instructions shown in the read-only text area and passed through interpolate first; this
     * text has no $ token, so it appears unchanged.
     */
    String info = "This product requires a registration key issued by Acme Software Inc.\n\n"+
"The registration key is a 16 digit hexadecimal number such as fedcba9876543210\n"+
"This registration key in turn will only work on the computer whose Platform Key is used to calculate it\n"+
"The Platform Key is based on the MAC address of the primary network adapter for the computer."+
"\n\n"+
"You will have been given a 25-character Product Key when you purchased a license for "+
"this product.  The Product Key will look like      3ZY45 AAX63 DA999 C0123 98765\n\n"+
"To obtain your registration key, please enter your product key below "+
"and press the button to perform 'Web Registration'.\n"+
"Alternatively, if you do not have direct access to the Internet from this computer, " +
"please use a computer which does have such access and use the registration form found at\n"+
"http://www.registration.example and select AutoIP Registration.\n"+
"Then copy the registration key into the form below and press "+
"'Manual Registration'\n\n"+
"If you do not enter a valid registration key, the software will run in an"+
" 'evaluation' mode, where the number of scan items processed from the "+
"elrovex.xml file is limited.\n\n"+
"If the Platform Key is not known, it means the Ping Daemon Service is not "+
"running for some reason. Please check firewall settings and perform the install again.";
}
