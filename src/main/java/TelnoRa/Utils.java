/*
 * Bundles static helpers that share no state with each other. It escapes strings for SQL and
 * converts timestamps to and from epoch milliseconds. It replays dump files against the local
 * database, reads and changes the scan speed level and view setting kept in the elrovex.properties
 * file, finds install directories, and encrypts or decrypts strings with AES and Base64. Both
 * property setters first change the in-memory Properties, then rewrite the file through a .tmp
 * copy and an .old backup.
 */
package TelnoRa;

import Util.Crypt;
import Util.ElrovexProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    //
    // SQL quoting
    //

    public static String sqlQuote(String s, int maxLen) {
        // Truncation happens before escaping, so the result can be longer than maxLen: with maxLen
        // 3, "a'b'c" is cut to "a'b" and returned as "a\'b", four characters.
        String s2 = s;
        if (s2 != null && s2.length() > maxLen) {
            s2 = s2.substring(0, maxLen);
        }
        return sqlQuote(s2);
    }

    /**
     * A null input yields an empty string. Each single quote, double quote and backslash gets a
     * backslash in front, so it's "x" comes back as it\'s \"x\".
     */
    public static String sqlQuote(String s) {
        if (s == null) {
            s = "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * A null timestamp maps to 0, the same value that datetime(long) treats as "no date".
     */
    public static long datetime(Timestamp ts) {
        long r = 0;
        if (ts != null) {
            r = ts.getTime();
        }
        return r;
    }

    /**
     * Zero yields the all-zero placeholder. Other values go through Timestamp.toString in the
     * JVM's default time zone, which adds fractional seconds, e.g. "2020-01-02 03:04:05.0".
     */
    public static String datetime(long dt) {
        String r = "0000-00-00 00:00:00";
        if (dt != 0) {
            r = new java.sql.Timestamp(dt).toString();
        }
        return r;
    }

    /**
     * Loads the given dump, then a second dump from a fixed path. Each load opens and closes its
     * own connection, and neither prints its statements.
     */
    public static void preloadIntravueFromFile(String fileName) throws Exception {
        preloadIntravueFromFile(fileName, false);
        System.out.println("adjusting registration data");
        preloadIntravueFromFile("c:/program files/intravue/dbbackup/localregn.dmp", false);
    }

    public static void preloadIntravueFromFile(String fileName, boolean verbose) throws Exception {
        // try-with-resources closes the statement and the connection even when the load throws.
        try (Connection con = DatabaseConnection.openLocalConnection(); Statement stmt = con.createStatement()) {
            Utils.preloadIntravueFromFile(stmt, fileName, verbose);
        }

    }

    /**
     * Acts on only two kinds of line and skips all others, such as comments, CREATE TABLE blocks
     * and any statement spread over several lines. Each DROP TABLE line becomes a truncate, which
     * keeps the table's structure and clears its rows before the inserts that follow.
     */
    public static void preloadIntravueFromFile(Statement stmt, String fileName, boolean verbose) throws Exception {

        BufferedReader in;
        String line;

        in = new BufferedReader(new FileReader(fileName));
        while (null != (line = in.readLine())) {
            // matches() needs the whole line to fit, so "DROP TABLE IF EXISTS devices;" gives
            // table name devices, while leading or trailing spaces prevent a match.
            Pattern patt1 = Pattern.compile("DROP TABLE IF EXISTS (\\w+);");
            Matcher matcher1 = patt1.matcher(line);
            if (matcher1.matches()) {
                String tableName = matcher1.group(1);
                if (verbose) {
                    System.out.println("truncate table " + tableName);

                }
                stmt.executeUpdate("truncate table " + tableName);
            }

            // The matched line is sent unchanged, trailing semicolon included. The captured table
            // name is not used.
            Pattern patt2 = Pattern.compile("(INSERT|REPLACE) INTO (\\S+) VALUES.*");
            Matcher matcher2 = patt2.matcher(line);
            if (matcher2.matches()) {

                if (verbose) {
                    System.out.println(line);
                }
                stmt.executeUpdate(line);
            }

        }
        in.close();
    }

    /**
     * Current local time as "MMdd HHmmss ".
     */
    public static String now() {
        DateFormat df = new SimpleDateFormat("MMdd HHmmss ");
        return df.format(new Date());

    }

    public static int evalLicenseDaysLeft() {
        return 1;
    }

    /**
     * Returns def when the property is unset or is not a valid int. With -Dx=12 the result is 12;
     * with -Dx=abc or -Dx=99999999999 it is def.
     */
    public static int getIntSystemProperty(String propName, int def) {
        int result = def;
        try {
            String prop = System.getProperty(propName);
            if (prop != null) {
                result = Integer.parseInt(prop);
            }
        } catch (NumberFormatException nfe) {
            result = def;
        }
        return result;
    }

    /**
     * Maps xmit.burst.nominal to an index from 0 (slow) to 3 (ultra). It first looks for an exact
     * match with the four configured level values (defaults 60, 15, 4, 1) and then falls back to
     * thresholds. For example, "30" matches no level, is at least 15, and gives 1. A missing or
     * non-numeric value gives 0.
     */
    public static int getCurrentScanSpeedIndex() {
        Properties props = ElrovexProperties.asProperties();
        try {
            String propSlow = props.getProperty("xmit.burst.nominal.slow", "60");
            String propMedium = props.getProperty("xmit.burst.nominal.medium", "15");
            String propFast = props.getProperty("xmit.burst.nominal.fast", "4");
            String propUltra = props.getProperty("xmit.burst.nominal.ultra", "1");
            String propNominal = props.getProperty("xmit.burst.nominal");
            if (propNominal == null) {
                return 0;
            }
            if (propNominal.equals(propSlow)) {
                return 0;
            }
            if (propNominal.equals(propMedium)) {
                return 1;
            }
            if (propNominal.equals(propFast)) {
                return 2;
            }
            if (propNominal.equals(propUltra)) {
                return 3;
            }
            // Only plain digit strings get past this check, so "-5" or " 20" return 0. A digit
            // string too long for an int makes parseInt throw, and the catch below returns 0.
            if (!propNominal.matches("\\d+")) {
                return 0;
            }
            int propNominalInt = Integer.parseInt(propNominal);
            if (propNominalInt >= 60) {
                return 0;
            }
            if (propNominalInt >= 15) {
                return 1;
            }
            if (propNominalInt < 4) {
                return 3;
            }
            return 2;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * index must be between 0 and 3. Any other value that differs from the current index fails at
     * the array lookup, is caught, printed, and leaves the file untouched.
     */
    public static void setCurrentScanSpeedIndex(int index) {
        File elrovexProperties = ElrovexProperties.findElrovexPropertiesFile();
        Properties props = ElrovexProperties.asProperties();
        try {
            String propSlow = props.getProperty("xmit.burst.nominal.slow", "60");
            String propMedium = props.getProperty("xmit.burst.nominal.medium", "15");
            String propFast = props.getProperty("xmit.burst.nominal.fast", "4");
            String propUltra = props.getProperty("xmit.burst.nominal.ultra", "1");
            // Both tables are ordered by index: slow, medium, fast, ultra.
            String nominalTxt[] = {propSlow, propMedium, propFast, propUltra};

            String quotaSlow = props.getProperty("unknown.devices.quota.slow", "20");
            String quotaMedium = props.getProperty("unknown.devices.quota.medium", "64");
            String quotaFast = props.getProperty("unknown.devices.quota.fast", "64");
            String quotaUltra = props.getProperty("unknown.devices.quota.ultra", "64");
            String quotaTxt[] = {quotaSlow, quotaMedium, quotaFast, quotaUltra};

            // Nothing is changed when the nominal key is absent.
            String propNominal = props.getProperty("xmit.burst.nominal");
            // Uses the same classification as getCurrentScanSpeedIndex, and a non-numeric value
            // also counts as 0.
            int curIndex = 0;
            if (propNominal == null) {
                return;
            }
            if (propNominal.equals(propSlow)) {
                curIndex = 0;
            } else if (propNominal.equals(propMedium)) {
                curIndex = 1;
            } else if (propNominal.equals(propFast)) {
                curIndex = 2;
            } else if (propNominal.equals(propUltra)) {
                curIndex = 3;
            } else if (propNominal.matches("\\d+")) {
                int propNominalInt = Integer.parseInt(propNominal);
                if (propNominalInt >= 60) {
                    curIndex = 0;
                } else if (propNominalInt >= 15) {
                    curIndex = 1;
                } else if (propNominalInt >= 4) {
                    curIndex = 2;
                } else {
                    curIndex = 3;
                }
            }
            // Skips the rewrite when the requested level is already in effect.
            if (index == curIndex) {
                return;
            }

            // The burst nominal and interval get the same value, and the quota comes from the
            // parallel table. With defaults, index 1 sets 15, 15 and 64.
            props.setProperty("xmit.burst.nominal", nominalTxt[index]);
            props.setProperty("xmit.burst.interval", nominalTxt[index]);
            props.setProperty("unknown.devices.quota", quotaTxt[index]);

            // The file is copied line by line. Each key=value line whose key has a value in props
            // is rewritten trimmed, e.g. "xmit.burst.nominal = 60" becomes
            // "xmit.burst.nominal=15". Lines starting with # and lines with no '=' are copied
            // unchanged. Keys that exist only in props are not appended.
            File elrovexPropertiesTmp = new File(elrovexProperties.getParentFile(), "elrovex.properties.tmp");
            BufferedReader reader = new BufferedReader(new FileReader(elrovexProperties));
            BufferedWriter writer = new BufferedWriter(new FileWriter(elrovexPropertiesTmp));
            String line;
            while (null != (line = reader.readLine())) {
                if (!line.startsWith("#")) {
                    String s[] = line.split("=", 2);
                    if (s.length >= 2) {
                        s[0] = s[0].trim();
                        s[1] = s[1].trim();

                        String v = props.getProperty(s[0]);
                        if (v != null) {
                            line = s[0] + "=" + v;
                        }
                    }
                }
                writer.write(line);
                writer.newLine();
            }

            reader.close();
            writer.close();

            // Deletes any stale .old file, moves the current file aside and puts the .tmp in its
            // place. If that last rename fails, the original is moved back, and then .old is
            // deleted.
            try {
                File elrovexPropertiesOld = new File(elrovexProperties.getParentFile(), "elrovex.properties.old");
                elrovexPropertiesOld.delete();
                elrovexProperties.renameTo(elrovexPropertiesOld);
                if (!elrovexPropertiesTmp.renameTo(elrovexProperties)) {
                    elrovexPropertiesOld.renameTo(elrovexProperties); // the old file goes back in place
                }
                elrovexPropertiesOld.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first character of view.settings holds the view and the rest is kept. With a stored
     * "1ab", view "2" stores "2ab". When the key is absent it is treated as "1", and if the view
     * is already set, nothing is written.
     */
    public static void setViewSettings(String view) {
        File elrovexProperties = ElrovexProperties.findElrovexPropertiesFile();
        Properties props = ElrovexProperties.asProperties();
        try {
            String viewSettings = props.getProperty("view.settings", "1");

            String viewFromProp = viewSettings;
            if (viewFromProp.length() > 1) {
                viewFromProp = String.valueOf(viewFromProp.charAt(0));
            }

            if (viewFromProp.equals(view)) {
                return;
            }

            if (viewSettings.length() > 1) {
                props.setProperty("view.settings", view + viewSettings.substring(1));
            } else {
                props.setProperty("view.settings", view);
            }

            // Rewrites and swaps the file exactly as setCurrentScanSpeedIndex does.
            File elrovexPropertiesTmp = new File(elrovexProperties.getParentFile(), "elrovex.properties.tmp");
            BufferedReader reader = new BufferedReader(new FileReader(elrovexProperties));
            BufferedWriter writer = new BufferedWriter(new FileWriter(elrovexPropertiesTmp));
            String line;
            while (null != (line = reader.readLine())) {
                if (!line.startsWith("#")) {
                    String s[] = line.split("=", 2);
                    if (s.length >= 2) {
                        s[0] = s[0].trim();
                        s[1] = s[1].trim();

                        String v = props.getProperty(s[0]);
                        if (v != null) {
                            line = s[0] + "=" + v;
                        }
                    }
                }
                writer.write(line);
                writer.newLine();
            }

            reader.close();
            writer.close();

            try {
                File elrovexPropertiesOld = new File(elrovexProperties.getParentFile(), "elrovex.properties.old");
                elrovexPropertiesOld.delete();
                elrovexProperties.renameTo(elrovexPropertiesOld);
                if (!elrovexPropertiesTmp.renameTo(elrovexProperties)) {
                    elrovexPropertiesOld.renameTo(elrovexProperties); // the old file goes back in place
                }
                elrovexPropertiesOld.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //
    // The returned file is not checked for existence.
    //
    public static File findElrovexProperties() {
        // Under Tomcat the file sits beside the catalina.base directory: with catalina.base at
        // /opt/iv/tomcat it is /opt/iv/elrovex.properties. Otherwise the path is relative to the
        // working directory.
        String catalinaBase = System.getProperty("catalina.base");
        File elrovexProperties;
        if (catalinaBase != null) {

            elrovexProperties = new File(new File(catalinaBase).getParentFile(), "elrovex.properties");

        } else {

            elrovexProperties = new File("elrovex.properties");

        }
        return elrovexProperties;
    }

    public static Map<String, String> properties2map(Properties prop) {
        // Copies only the table's own entries, so values that exist only as defaults of prop are
        // not included.
        return new HashMap<String, String>((Map) prop);
    }

    public static boolean usingLinux() {
        // True on any system whose path separator is ':', not only Linux.
        return ":".equals(System.getProperty("path.separator"));
    }

    /**
     * Joins the values in the collection's iteration order with bare commas: [3, 7, 9] gives
     * "3,7,9" and an empty collection gives "".
     */
    public static String commaList(Collection<Integer> intSet) {
        StringBuffer sb = new StringBuffer();
        for (Integer i : intSet) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(Integer.toString(i));
        }
        return sb.toString();
    }

    //  Returns the parent of the autoip directory, or null if it cannot be found.
    public static File findIntravueDir() {
        // Without catalina.base, the working directory itself must be named autoip (case ignored),
        // and no fixed path is tried.
        String catalinaBase = System.getProperty("catalina.base");
        if (catalinaBase == null) {
            String userDir = System.getProperty("user.dir");
            if (userDir == null) {
                return null;
            }
            File ivDir = new File(userDir);
            if ("autoip".equalsIgnoreCase(ivDir.getName())) {
                return ivDir.getParentFile();
            }
        } else {
            File catalinaFile = new File(catalinaBase);
            // With catalina.base at c:/intravue/autoip/tomcat the parent is autoip, so c:/intravue
            // is returned.
            if ("autoip".equalsIgnoreCase((catalinaFile.getParentFile()).getName())) {
                return catalinaFile.getParentFile().getParentFile();
            } else {
                // Fallback for other Tomcat layouts: the fixed directory counts only if it
                // contains an autoip subdirectory.
                File ivDir = new File("c:/intravue");
                if ((new File(ivDir, "autoip")).isDirectory()) {
                    return ivDir;
                }
            }
        }
        return null;
    }

    public static byte[] encodedOne = {47, 118, 56, 65, 77, 119, 66, 69, 65, 69, 81, 65, 77, 103, 66, 70, 65, 69, 77, 65, 77, 65, 65, 120, 65, 68, 107, 65, 81, 119, 65, 50, 65, 68, 73, 65, 78, 119, 66, 67, 65, 68, 107, 65, 78, 65, 65, 49, 65, 68, 73, 65, 77, 103, 65, 49, 65, 69, 81, 65, 82, 81, 66, 67, 65, 69, 69, 65, 82, 65, 65, 51};
    public static byte[] encodedTwo = {47, 118, 56, 65, 83, 81, 66, 117, 65, 72, 81, 65, 99, 103, 66, 104, 65, 72, 89, 65, 100, 81, 66, 108};
    public static byte[] encodedThree = {47, 118, 56, 65, 77, 119, 66, 69, 65, 69, 81, 65, 77, 103, 66, 70, 65, 69, 77, 65, 77, 65, 65, 120, 65, 68, 107, 65, 81, 119, 65, 50, 65, 68, 73, 65, 78, 119, 66, 67, 65, 68, 107, 65, 78, 65, 65, 49, 65, 68, 73, 65, 77, 103, 65, 49, 65, 69, 81, 65, 82, 81, 66, 67, 65, 69, 69, 65, 82, 65, 65, 51};
    public static byte[] encodedFour = {47, 118, 56, 65, 82, 65, 65, 121, 65, 68, 99, 65, 82, 65, 65, 49, 65, 69, 77, 65, 79, 81, 65, 53, 65, 68, 73, 65, 78, 119, 65, 51, 65, 68, 73, 65, 78, 103, 66, 67, 65, 69, 77, 65, 82, 81, 61, 61};
    public static byte[] encodedFive = {47, 118, 56, 65, 77, 119, 66, 69, 65, 69, 81, 65, 77, 103, 66, 70, 65, 69, 77, 65, 77, 65, 65, 120, 65, 68, 107, 65, 81, 119, 65, 50, 65, 68, 73, 45, 78, 119, 66, 67, 55, 68, 107, 65, 78, 65, 65, 49, 65, 68, 73, 96, 77, 103, 65, 49, 96, 69, 81, 65, 82, 81, 66, 67, 65, 69, 69, 47, 82, 65, 65, 51};

    /**
     * Base64-decodes s and decrypts it with AES-CBC, using the fixed key and IV given in hex. Any
     * failure, such as null input, bad Base64 or a padding error, returns null. Bytes become a
     * String in the platform charset, matching sEncrypt, so sDecrypt(sEncrypt(x)) gives back x.
     */
    public static String sDecrypt(String s) {
        String plaintext;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Crypt.bytesFromHex("E9AE9FB7378F7BDB9BCC63F2FB318B89"), "AES"), new IvParameterSpec(Crypt.bytesFromHex("D2A3FE7D93E5A9F7730721FF5984E439")));
            byte[] ciphertextbytes = Base64.getDecoder().decode(s);
            byte[] plaintextbytes = cipher.doFinal(ciphertextbytes);
            plaintext = new String(plaintextbytes);
        } catch (Exception e) {
            return null;
        }
        return plaintext;
    }

    /**
     * Uses the same key and IV as sDecrypt, so equal inputs always give equal output. Null input
     * or any cipher failure returns null.
     */
    public static String sEncrypt(String s) {
        try {
            byte[] plaintextbytes = s.getBytes();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Crypt.bytesFromHex("E9AE9FB7378F7BDB9BCC63F2FB318B89"), "AES"), new IvParameterSpec(Crypt.bytesFromHex("D2A3FE7D93E5A9F7730721FF5984E439")));
            byte[] ciphertextbytes = cipher.doFinal(plaintextbytes);
            return Base64.getEncoder().encodeToString(ciphertextbytes);
        } catch (Exception e) {
            return null;
        }
    }


}
