package TelnoRa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mib.MibItem;
import mib.MibList;
import mib.MibOID;
import mib.MibPkt;
import mib.MibQuery;
import v3supp.HiveData;
import v3supp.V3Data;

/**
 * The credential hive (snmphive.json) through snmpHive and v3supp.HiveData, with a hive file of
 * the test's own (test.hive.path).
 */
class SnmpHiveTest {
    @TempDir
    Path dir;
    Path hiveFile;

    /**
     * A v3 entry with key 5 and auth and priv types 2, the numbers that getCredentials gives for
     * 'sha' and 'aes'. V2_ENTRY has key 2 and version '2o', which atIndex reads as 2.
     */
    static final String SHA_ENTRY = "{\"k\":\"5\",\"n\":\"5-shaaes\",\"v\":\"3\",\"d\":\"0\",\"u\":\"shaaes\","
            + "\"a\":\"2\",\"A\":\"shaaesAuth\",\"x\":\"2\",\"X\":\"shaaesPriv\",\"c\":\"\"}";
    static final String V2_ENTRY = "{\"k\":\"2\",\"n\":\"2-public\",\"v\":\"2o\",\"d\":\"0\",\"u\":\"\","
            + "\"a\":\"0\",\"A\":\"\",\"x\":\"0\",\"X\":\"\",\"c\":\"public\"}";

    @BeforeEach
    void hiveOfItsOwn() {
        hiveFile = dir.resolve("snmphive.json");
        System.setProperty("test.hive.path", hiveFile.toString());
        snmpHive.hive = null;
    }

    @AfterEach
    void noHive() {
        System.clearProperty("test.hive.path");
        snmpHive.hive = null;
    }

    @Test
    void writtenEncryptedAndReadBack() throws Exception {
        Files.writeString(hiveFile, "[" + V2_ENTRY + "]");
        assertEquals(1, snmpHive.numEntries()); // a plain JSON array is read as well
        JSONArray add = (JSONArray) JSONValue.parse("[" + SHA_ENTRY + "]");
        // insertHiveEntries rewrites the file in the wrapped form that starts with {"hive" : ", in
        // which the user name no longer shows. Reading it back gives the new entry ahead of the
        // old one, and the highest key becomes 5.
        assertTrue(snmpHive.insertHiveEntries(add));

        String onDisk = Files.readString(hiveFile);
        assertTrue(onDisk.startsWith("{\"hive\" : \""), onDisk);
        assertFalse(onDisk.contains("shaaes"), onDisk);
        JSONArray back = snmpHive.getSNMPHiveJSONObject();
        assertEquals(JSONValue.parse("[" + SHA_ENTRY + "," + V2_ENTRY + "]"), back);
        assertEquals(5, snmpHive.getMaxKey());
        // getKeyforHive gives '@' plus the key of the stored entry that matches the parsed
        // credentials, or the empty string when none matches, as for 'private'.
        assertEquals("@2", snmpHive.getKeyforHive(snmpHive.getCredentials("~2~public~")));
        assertEquals("@5", snmpHive.getKeyforHive(snmpHive.getCredentials("|3|shaaes|sha|shaaesAuth|aes|shaaesPriv|")));
        assertEquals("", snmpHive.getKeyforHive(snmpHive.getCredentials("private")));
    }

    @Test
    void credentialForms() {
        // The first character sets the delimiter: '~version~community~' for v1/v2c,
        // '$3$user$auth$pass$priv$pass$' with names (md5 and des give 1), and '#' with numbers.
        // Plain text is a version 2 community, and a v3 string with too few fields gives null.
        snmpHive.HiveDataEntry e = snmpHive.getCredentials("~1~c~");
        assertArrayEquals(new Object[]{1, "c"}, new Object[]{e.version, e.community});
        e = snmpHive.getCredentials("$3$u$md5$ap$des$pp$");
        assertArrayEquals(new Object[]{3, "u", 1, "ap", 1, "pp"}, new Object[]{e.version, e.user, e.auth, e.authPass, e.priv, e.privPass});
        e = snmpHive.getCredentials("#3#u#2#ap#2#pp#");
        assertArrayEquals(new Object[]{2, 2}, new Object[]{e.auth, e.priv});
        e = snmpHive.getCredentials("plain");
        assertArrayEquals(new Object[]{2, "plain", ""}, new Object[]{e.version, e.community, e.user});
        assertNull(snmpHive.getCredentials("$3$u$md5$"));
    }

    @Test
    void createHiveEntryKeys() throws Exception {
        Files.writeString(hiveFile, "[" + V2_ENTRY + "]");
        HashMap<String, String> made = new HashMap<>();
        JSONArray entries = new JSONArray();
        // createHiveEntry numbers new credentials from one past the file's highest key (2, so 3
        // and then 4). It reuses a key already made in this run or stored in the file, and adds
        // only the new entries to the array.
        assertEquals("@3", snmpHive.createHiveEntry(made, 3, "private", entries));
        assertEquals("@4", snmpHive.createHiveEntry(made, 3, "$3$u$md5$ap$des$pp$", entries));
        assertEquals("@3", snmpHive.createHiveEntry(made, 3, "private", entries));
        assertEquals("@2", snmpHive.createHiveEntry(made, 3, "public", entries));
        assertEquals("$3$u$md5$", snmpHive.createHiveEntry(made, 3, "$3$u$md5$", entries)); // too few fields: left as it is
        assertEquals(2, entries.size());
        JSONObject v3 = (JSONObject) entries.get(1);
        assertArrayEquals(new Object[]{"4", "4-u", "3", "1", "ap", "1", "pp"},
                new Object[]{v3.get("k"), v3.get("n"), v3.get("v"), v3.get("a"), v3.get("A"), v3.get("x"), v3.get("X")});
    }

    @Test
    void hiveDataLookUps() throws Exception {
        // With no hive file, atIndex gives null, wasFound is false, and a query with '@5' returns
        // the single byte 12. A file that fails to parse counts as found but not valid, and the
        // same query returns 13 instead.
        assertNull(HiveData.atIndex(5));
        assertFalse(HiveData.wasFound());
        assertArrayEquals(new byte[]{12}, new MibQuery().querySNMP("127.0.0.1", sysNameRequest("@5"), true));

        Files.writeString(hiveFile, "[" + V2_ENTRY + ",{broken");
        assertNull(HiveData.atIndex(5));
        assertTrue(HiveData.wasFound());
        assertFalse(HiveData.isValid());
        assertArrayEquals(new byte[]{13}, new MibQuery().querySNMP("127.0.0.1", sysNameRequest("@5"), true));

        Files.writeString(hiveFile, "[" + V2_ENTRY + "," + SHA_ENTRY + "]");
        // Once the file parses, the key-5 entry comes back field by field, key 6 gives null, and
        // both flags are true.
        HiveData.HiveDataEntry e = HiveData.atIndex(5);
        assertArrayEquals(new Object[]{3, "shaaes", 2, "shaaesAuth", 2, "shaaesPriv"},
                new Object[]{e.version, e.user, e.auth, e.authPass, e.priv, e.privPass});
        assertEquals(2, HiveData.atIndex(2).version);
        assertNull(HiveData.atIndex(6));
        assertTrue(HiveData.wasFound() && HiveData.isValid());
    }

    @Test
    void queryWithAHiveIndex() throws Exception {
        Files.writeString(hiveFile, "[" + V2_ENTRY + "," + SHA_ENTRY + "]");
        // Both the v3 key and the v2 key must bring back sysName 'testagent'. Clearing the V3Data
        // cache before each pass keeps the v3 query from reusing engine data learned earlier.
        for (String comm : new String[]{"@5", "@2"}) {
            V3Data.clearCache();
            byte[] rsp = new MibQuery().querySNMP("127.0.0.1", sysNameRequest(comm));
            MibList pdu = (MibList) ((MibList) MibItem.decode(rsp, 0)).getValue().elementAt(2);
            assertEquals("[[1.3.6.1.2.1.1.5.0, \"testagent\"]]", bindings(pdu), comm);
        }
    }

    /**
     * Takes the first variable binding from element 3 of the PDU and writes out its OID and value.
     */
    static String bindings(MibList pdu) {
        MibList bind = (MibList) ((MibList) pdu.getValue().elementAt(3)).getValue().elementAt(0);
        return "[[" + bind.getValue().elementAt(0) + ", " + bind.getValue().elementAt(1) + "]]";
    }

    static MibPkt sysNameRequest(String comm) {
        // The PDU type 0xA0 is the SNMP GetRequest; the hive key string goes where the community
        // would be, and sysName.0 is the one OID asked for.
        MibPkt req = new MibPkt(0xA0, 1, comm);
        req.addOID(new MibOID("1.3.6.1.2.1.1.5.0"));
        return req;
    }
}
