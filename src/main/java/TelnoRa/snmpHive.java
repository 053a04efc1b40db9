package TelnoRa;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Loads, searches and extends the SNMP credential hive kept in snmphive.json. Entries are
 * referenced elsewhere as "@" followed by their key "k". The file may hold a plain JSON array, or
 * an object whose "hive" field is the encrypted text of that array. Writes always use the
 * encrypted form.
 */
public class snmpHive {

    /**
     * One credential set. auth and priv are 0 for none, or 1 or 2 as set by getCredentials.
     * disabled and name are never compared when matching entries.
     */
    public static class HiveDataEntry {
        public int version; // 1 = SNMP v1, 2 = SNMP v2c, 3 = SNMP v3
        public String community;
        public String user;
        public int auth;
        public String authPass;
        public int priv;
        public String privPass;
        public int disabled = 1;
        public String name;
        
        public HiveDataEntry(int version, String community, String user, int auth, String authPass, int priv, String privPass, int disabled, String name) {

            this.version = version;
            this.community = community;
            this.user = user;
            this.auth = auth;
            this.authPass = authPass;
            this.priv = priv;
            this.privPass = privPass;
            this.disabled = disabled;
            this.name = name;
        }

        private HiveDataEntry() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
    // uses a linked hash map to preserve order 
    static LinkedHashMap<String, HiveDataEntry> hive = null;
    /**
     * Replaced by each getHive call, so getSNMPHiveJSONObject returns the array from the latest
     * read.
     */
    static JSONArray jsonHive = new JSONArray();

    /**
     * Rereads the file before counting.
     */
    public static int numEntries() {
        getHive();
        return hive.size();
    }

    /**
     * Any punctuation character can be the separator, but the same one must be used throughout.
     * For example, "|2|public|" gives version 2 and community "public". The community may itself
     * contain the separator, since only the first three characters and the last one are stripped.
     */
    public static HiveDataEntry getCredentials(String comm) // parse a credential string to get the SNMP version, user, community, etc
    {
        HiveDataEntry hde = null;

        if (comm == null) {
            return null;
        }

        if (comm.matches("(\\p{Punct})[12]\\1.*\\1")) // it's a community string, i.e, "|2|community|" - not trying to match one string to the other
        {
            int version = Integer.parseInt(comm.substring(1, 2)); // gets an integer that is the SNMP version
            String community = comm.substring(3, comm.length() - 1); // removes the first three characters and the last one

            hde = new HiveDataEntry(version, community, "", 0, "", 0, "", 0, "");
        } else if (comm.matches("(\\p{Punct})[3]\\1.*\\1.*\\1")) // it's an SNMPv3 credential string, e.g., , "|3|user|authtype|authpass|privtype|privpass|" - not trying to match one string to the other
        {
            // For example, "|3|bob|sha|pw1|aes|pw2|" splits into 8 parts with the first and last
            // empty, giving user "bob", auth 2 and priv 2. Type names are case-sensitive; anything
            // other than 1/md5 or 2/sha (1/des or 2/aes for priv) leaves 0.
            String sep = comm.substring(0, 1);
            String parts[] = comm.split(java.util.regex.Pattern.quote(sep), -1); // -1 keeps trailing empty strings

            // Fewer than 8 parts means a field is missing; null tells createHiveEntry to keep the
            // value unchanged.
            if (parts.length < 8) {
                return null;
            }
            String user = parts[2];
            String authp = parts[4];
            String privp = parts[6];
            int auth = 0;

            if (parts[3].matches("(1|md5)")) // SNMPv3 auth-type
            {
                auth = 1;
            }
            if (parts[3].matches("(2|sha)")) // SNMPv3 auth-type
            {
                auth = 2;
            }
            int priv = 0;

            if (parts[5].matches("(1|des)")) // SNMPv3 priv-type
            {
                priv = 1;
            }
            if (parts[5].matches("(2|aes)")) // SNMPv3 priv-type
            {
                priv = 2;
            }
            hde = new HiveDataEntry(3, "", user, auth, authp, priv, privp, 0, "");
        } else // it's just a community string with no special characters
        {
            // Anything matching neither pattern, including a malformed "|2|x", is taken whole as a
            // v2c community.
            hde = new HiveDataEntry(2, comm, "", 0, "", 0, "", 0, "");
        }
        return hde;
    }

    /**
     * Keys must be decimal integer strings or parseInt throws. Returns 0 when the file can't be
     * read, so new keys then start at 1.
     */
    public static int getMaxKey() {
        int max = 0;
        if (getHive() && hive != null) {
            int hiveKeyValue = 0;
            for (int i = 0; i < hive.size(); i++) {
                hiveKeyValue = Integer.parseInt(hive.keySet().toArray(new String[0])[i]);
                if (max < hiveKeyValue) {
                    max = hiveKeyValue;
                }

            }

        }
        return max;
    }

    /**
     * Returns "@" plus the key of the first entry whose version, community, user, auth and priv
     * types and passwords all equal hiveData, or "" if none matches. The hive is loaded only when
     * none is cached, so entries written later in the same run are not seen here.
     */
    public static String getKeyforHive(HiveDataEntry hiveData) {
        if (hiveData == null) {
            return "";
        }
        if (hive == null) {
            snmpHive.getHive();
        }
        if (hive == null) { // no hive file
            return "";
        }
        HiveDataEntry hd = null;
        for (int i = 0; i < hive.size(); i++) {// for each entry in the current snmphive.json file

            String ixTxt = hive.keySet().toArray(new String[0])[i];
            hd = hive.get(ixTxt);
            // check if this contains a matching version, user, community and password values
            if (hd.community.equals(hiveData.community)
                    && hd.version == hiveData.version
                    && hd.user.equals(hiveData.user)
                    && hd.auth == hiveData.auth
                    && hd.priv == hiveData.priv
                    && hd.authPass.equals(hiveData.authPass)
                    && hd.privPass.equals(hiveData.privPass)) {
                return '@' + ixTxt;
            }
        }
        return "";
    }

    /**
     * Places hiveEntries before the existing entries and rewrites the whole file encrypted.
     * Returns false when the file can't be read, in which case nothing was written.
     */
    public static boolean insertHiveEntries(JSONArray hiveEntries) {
        try {
            File hiveFile = findHivePath();
            FileReader reader = new FileReader(hiveFile);// Creates reader of hivefile

            Object listObj = JSONValue.parse(reader); // simple.json to parse the key-value pairs in the hivefile
            reader.close();

            // handle case where file was encrypted
            if (listObj instanceof JSONObject) {
                JSONObject inHive = (JSONObject) listObj;
                String ciphertext = (String) inHive.get("hive");
                String plaintext = Utils.sDecrypt(ciphertext);
                listObj = JSONValue.parse(plaintext);
            }
            JSONArray list = (JSONArray) listObj;
            // Index 0 puts new entries first, and getHive keeps array order in the LinkedHashMap.
            list.addAll(0, hiveEntries);
            overwriteHiveEntries(list);
            return true;
        } catch (FileNotFoundException ex) {
            System.out.println("cannot read file snmphive.json");
            return false;
        } // Prints to default log file if it can't find the hive file.
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } // Prints to default log file if it fails when writing string to hivefile.
    }

    /**
     * Truncates the file and wraps the encrypted array in {"hive" : "..."}, the object form that
     * getHive and insertHiveEntries decrypt on read.
     */
    public static boolean overwriteHiveEntries(JSONArray hiveEntries) throws IOException {
        File hiveFile = findHivePath();
        String encryptedString = Utils.sEncrypt(hiveEntries.toString());
        try (FileWriter writer = new FileWriter(hiveFile)) { // writes to snmphive.json file, closed on leaving
            writer.write("{\"hive\" : \"" + encryptedString + "\"}");
        }
        return true;
    }

    /**
     * Search order: the test.hive.path property, then snmphive.json in the working directory, then
     * the same name in the nearest ancestor folder named "autoip", and finally
     * ../autoip/snmphive.json. The last candidate is returned whether readable or not.
     */
    static File findHivePath() throws IOException {
        String hiveDataPath = System.getProperty("test.hive.path");
        if (hiveDataPath != null) {
            return new File(hiveDataPath);
        }
        File hiveFile = new File("snmphive.json"); // local file
        if (!hiveFile.canRead()) {
            // Canonical paths already visited stop the upward walk if it revisits a folder.
            Set<String> testedSet = new HashSet<>();
            File cwd = new File(".").getCanonicalFile();
            testedSet.add(cwd.getCanonicalPath());
            File parent = cwd.getParentFile();
            while (!parent.getName().equals("autoip")) {
                String canPath = parent.getCanonicalPath();
                if (testedSet.contains(canPath)) {
                    break;
                }
                testedSet.add(canPath);
                parent = parent.getParentFile();
                if (parent == null) {
                    break;
                }
            }
            // If the walk ran past the root, parent is null and this names snmphive.json relative
            // to the working directory.
            hiveFile = new File(parent, "snmphive.json");
        }
        if (!hiveFile.canRead()) {

            File autoDir = new File("../autoip").getCanonicalFile();
            hiveFile = new File(autoDir, "snmphive.json");
        }
        return hiveFile;
    }

    public static void generateHiveEntries() throws Exception {

        Connection con = DatabaseConnection.openNewConnection();
        // Computed once. createHiveEntry adds the count of entries already built, so each new
        // entry gets the next number.
        int hiveKey = getMaxKey() + 1;
        JSONArray hiveEntries = new JSONArray();
        String newKey = "";
        String updateSQL = "update properties set value = ? WHERE propID = ?";
        HashMap<String, String> communityHM = new HashMap<String, String>();

        // Select the values from Properties where they are communities (name "readCommunity", ref type Desc or System)
        String sql = "select value, propID from properties WHERE (refType='Desc' or refType='System') and refName='SNMP' and Name='readCommunity' and value != ''";
        PreparedStatement pStmt = con.prepareStatement(sql);
        PreparedStatement updateStmt = con.prepareStatement(updateSQL);
        Statement stmt = con.createStatement(); // runs the transaction statements
        try {
            ResultSet rs = pStmt.executeQuery();
            stmt.executeUpdate("start transaction");
            while (rs.next()) {
                // Values already of the form "@" plus up to three digits are references and are
                // left alone.
                if (!rs.getString(1).matches("@\\d{0,3}")) {
                    newKey = createHiveEntry(communityHM, hiveKey, rs.getString(1), hiveEntries);
                    updateStmt.setString(1, newKey);
                    updateStmt.setString(2, rs.getString(2));
                    updateStmt.execute();
                }
            }
            if (snmpHive.insertHiveEntries(hiveEntries)) {
                stmt.executeUpdate("commit");
            } else {
                stmt.executeUpdate("rollback");
            }
        } catch (Exception e) {
            if (stmt != null) {
                stmt.executeUpdate("rollback");
            }
            throw e;
        } finally {
            communityHM.clear(); // Free the memory
            if (pStmt != null) {
                try {
                    pStmt.close();
                    updateStmt.close();
                    stmt.close();
                } catch (SQLException e) { // Ignore
                }
            }
            DatabaseConnection.closeConnection();
        }

    }

    public static String createHiveEntry(HashMap<String, String> communityHM, int hiveKey, String propVal, JSONArray hiveEntries) {

        JSONObject hiveEntry = new JSONObject();
        HiveDataEntry hiveData = getCredentials(propVal); // parses the version, community, user and the other fields from the property value
        if (hiveData == null) { // an SNMPv3 string with too few fields is left as it is
            return propVal;
        }
        String lookedupKey = getKeyforHive(hiveData);
        if ("".equals(lookedupKey)) { // if there's no key / entry in JSON file for the hivedata then
            if (!communityHM.containsKey(hiveData.version + "/" + hiveData.community + "/" + hiveData.user + "/" + hiveData.auth + "/"
                    + hiveData.authPass + "/" + hiveData.priv + "/" + hiveData.privPass + "/")) {

                // For example, with a largest file key of 7, hiveKey arrives as 8. The first new
                // entry gets 8, and the second gets 9 because the list holds one entry by then.
                hiveKey += hiveEntries.size(); // New keys are generated each time the hiveEntries list grows. keys are numeric type.

                hiveEntry.put("k", Integer.toString(hiveKey)); // hiveDataentry k,n keys from JSON are filled with these values
                if (hiveData.version < 3) {
                    // The name is "key-community" for v1/v2c and "key-user" for v3, e.g.
                    // "8-public".
                    hiveEntry.put("n", Integer.toString(hiveKey) + '-' + hiveData.community);
                } else {
                    hiveEntry.put("n", Integer.toString(hiveKey) + '-' + hiveData.user);
                }
                hiveEntry.put("v", Integer.toString(hiveData.version));
                hiveEntry.put("d", Integer.toString(hiveData.disabled));
                hiveEntry.put("u", hiveData.user);
                hiveEntry.put("a", Integer.toString(hiveData.auth));
                hiveEntry.put("A", hiveData.authPass);
                hiveEntry.put("x", Integer.toString(hiveData.priv));
                hiveEntry.put("X", hiveData.privPass);
                hiveEntry.put("c", hiveData.community);

                hiveEntries.add(hiveEntry);

                // Update the mapped community string to use the new hive entry "@###"
                communityHM.put(hiveData.version + "/" + hiveData.community + "/" + hiveData.user + "/" + hiveData.auth + "/"
                        + hiveData.authPass + "/" + hiveData.priv + "/" + hiveData.privPass + "/", Integer.toString(hiveKey));
                return '@' + Integer.toString(hiveKey);

            } else {
                // already added during this run, reuse its key
                return '@' + communityHM.get(hiveData.version + "/" + hiveData.community + "/" + hiveData.user + "/" + hiveData.auth + "/"
                        + hiveData.authPass + "/" + hiveData.priv + "/" + hiveData.privPass + "/");
            }
        } else {
            return lookedupKey;
        }
    }

    public static JSONArray getSNMPHiveJSONObject() {
        if (!getHive()) {
            return null;
        }
        if (hive == null) // no snmp hive in this folder
        {
            return null;
        }
        return jsonHive;
    }

    /**
     * Rebuilds hive and jsonHive from the file on every call. On a read error it returns false and
     * leaves the previous hive in place.
     */
    private static boolean getHive() {
        try {
            File hiveFile = findHivePath();
            // Hive now IS a JSONArray the ugly part of this is pulling the objects out array
            FileReader reader = new FileReader(hiveFile);// reads the snmpHiveFile

            Object listObj = JSONValue.parse(reader); // simple.json PARSES  key-value pairs in JSON doc.
            reader.close();
// handle case where file was encrypted
            if (listObj instanceof JSONObject) {
                JSONObject inHive = (JSONObject) listObj;
                String ciphertext = (String) inHive.get("hive");
                String plaintext = Utils.sDecrypt(ciphertext);
                listObj = JSONValue.parse(plaintext);
            }
            jsonHive = (JSONArray) listObj;
            hive = new LinkedHashMap<>();
            Object[] objs = jsonHive.toArray();
            for (Object obj : objs) {
                // add each object to the HashMap
                JSONObject entry = (JSONObject) obj;
                // Every field is stored as a string; a, x and d must hold integer text.
                String keyText = (String) entry.get("k");
                int snmpVersion;
                if (((String) entry.get("v")).equals("2o")) // "2o" is treated as version 2
                {
                    snmpVersion = 2;
                } else {
                    snmpVersion = Integer.parseInt((String) entry.get("v"));
                }
                HiveDataEntry hde = new HiveDataEntry(snmpVersion,
                        (String) entry.get("c"), // comm
                        (String) entry.get("u"), // user
                        Integer.parseInt((String) entry.get("a")), // auth
                        (String) entry.get("A"), // authp
                        Integer.parseInt((String) entry.get("x")), // priv
                        (String) entry.get("X"), // privp
                        Integer.parseInt((String) entry.get("d")), // disable
                        (String) entry.get("n")); // name
                hive.put(keyText, hde);
            }
        } catch (FileNotFoundException ex) {
            System.out.println("cannot read file snmphive.json");
            return false;
        } // Prints to default log file if it can't find the hive file.
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } // Prints to default log file if it fails when reading the hivefile.
        return true;
    }

    public static boolean isNull() {
        return hive == null;
    }
}
