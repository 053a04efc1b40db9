package braroro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import v3supp.V3Data;

/**
 * The command-line SNMP tools against Debian's snmpd on 127.0.0.1 (src/test/resources/agents),
 * started by run-tests.sh.
 */
class SnmpToolsTest {
    static final String AGENT = "127.0.0.1";
    static final String SYSNAME = "1.3.6.1.2.1.1.5.0";

    /** Runs a tool's main and returns what it printed. */
    static String run(Runnable r) {
        PrintStream save = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Restoring the saved stream in finally keeps a failing tool from leaving later output
        // captured in this buffer.
        System.setOut(new PrintStream(buf));
        try {
            r.run();
        } finally {
            System.setOut(save);
        }
        return buf.toString();
    }

    @Test
    void snmpgetPrintsTheAgentsValues() {
        // Two OIDs in one call give one "oid: [type] value" line each, in request order.
        String out = run(() -> snmpget.main(new String[]{AGENT, "public", SYSNAME, "1.3.6.1.2.1.1.6.0"}));
        assertEquals("1.3.6.1.2.1.1.5.0: [OctetString] \"testagent\"\n"
                + "1.3.6.1.2.1.1.6.0: [OctetString] \"testlab\"\n", out);
    }

    @Test
    void snmpgetWithV3Credentials() {
        // Each credential is a '~'-separated V3 string; the third leaves its last two fields
        // empty, and all three must still read sysName.
        for (String cred : new String[]{"~3~md5des~md5~md5desAuth~des~md5desPriv~",
                "~3~shaaes~sha~shaaesAuth~aes~shaaesPriv~", "~3~md5only~md5~md5onlyAuth~~~"}) {
            V3Data.clearCache(); // an empty cache, as for one run of a tool
            String out = run(() -> snmpget.main(new String[]{AGENT, cred, SYSNAME}));
            assertEquals("1.3.6.1.2.1.1.5.0: [OctetString] \"testagent\"\n", out, cred);
        }
    }

    @Test
    void snmpgetnextAndSnmpbulkget() {
        // getnext on sysName returns the object that follows it, 1.6.0.
        assertEquals("1.3.6.1.2.1.1.6.0: [OctetString] \"testlab\"\n",
                run(() -> snmpgetnext.main(new String[]{AGENT, "public", SYSNAME})));
        String[] lines = run(() -> snmpbulkget.main(new String[]{AGENT, "public", "1.3.6.1.2.1.1"})).split("\n");
        // The system subtree yields ten bindings, and sysName is the fifth line.
        assertEquals(10, lines.length);
        assertEquals("1.3.6.1.2.1.1.5.0: [OctetString] \"testagent\"", lines[4]);
        String sys = "1.3.6.1.2.1.1"; // four times ten bindings: a reply longer than 1024 bytes
        // Each repeated OID is answered in full, so all 40 lines must come back.
        assertEquals(40, run(() -> snmpbulkget.main(new String[]{AGENT, "public", sys, sys, sys, sys})).split("\n").length);
    }

    @Test
    void snmpwalkStaysInTheSubtree() {
        // With /logtime, a "[response time: " line follows the walk, and every other line must lie
        // under the requested subtree.
        String out = snmpwalk.exec(new String[]{"-v2", AGENT, "public", "1.3.6.1.2.1.1", "/logtime"});
        assertTrue(out.startsWith("1.3.6.1.2.1.1.1.0: [OctetString] "), out);
        assertTrue(out.contains("1.3.6.1.2.1.1.6.0: [OctetString] \"testlab\"\n[response time: "), out);
        for (String line : out.split("\n"))
            assertTrue(line.startsWith("1.3.6.1.2.1.1.") || line.startsWith("[response time: "), line);
        // the switch has nothing under ipDefaultTTL (4.2); the next OID, 4.20.1.2..., is outside it
        assertEquals("", snmpwalk.exec(new String[]{"127.0.0.2", "public", "1.3.6.1.2.1.4.2"}));
    }

    @Test
    void miblistReportsTheSwitch() {
        // miblist takes the community first and the address second, the reverse of snmpget; only
        // the presence of each fragment is checked, not their order.
        String out = miblist.exec(new String[]{"public", "127.0.0.2"});
        for (String part : new String[]{
                "1.3.6.1.2.1.1.5.0: [OctetString] \"testswitch\"",
                "found local ip address: 127.0.0.2",
                "1.3.6.1.2.1.31.1.1.1.6.2: [Counter64] 20000000000",
                "1.3.6.1.2.1.4.22.1.2.1.127.0.0.1: [OctetString] HEX:00aabbccddee",
                "found port: 2",
                "1.3.6.1.2.1.17.2.5.1.5.1: [Integer] 19",
                "found 2 VLANs:",
                "listing all MAC as target known on VLAN 10\nStart of Bridge",
                "1.3.6.1.2.1.17.4.3.1.1.0.17.34.51.68.85: [OctetString] HEX:001122334455",
                "listing all MAC as target known on VLAN 20\nStart of Bridge",
                "1.3.6.1.2.1.17.4.3.1.1.0.17.34.51.68.102: [OctetString] HEX:001122334466",
                "VLAN: 20\nMAC: 00-11-22-33-44-66",
                "1.3.6.1.2.1.17.7.1.2.2.1.2.20.0.17.34.51.68.102: [Integer] 2",
                "1.0.8802.1.1.2.1.3.7.1.4.1: [OctetString] \"uplink port\"",
                "1.0.8802.1.1.2.1.4.1.1.9.0.1.1: [OctetString] \"coreswitch\"",
                "1.3.6.1.2.1.31.1.1.1.17.2: [Integer] 2",
                "1.3.6.1.2.1.16.1.1.1.8.2: [Counter32] 3",
                "unit appears to be a wireless access point"})
            assertTrue(out.contains(part), part);
        // Lines starting with "***" are the tools' error reports, as errorPaths shows, so a clean
        // switch run has none.
        assertFalse(out.contains("***"), out);
    }

    @Test
    void miblistWithV3ErrorsGivesUp() {
        // miblist also accepts '$'-separated credentials; a wrong auth passphrase stops it after
        // the first error.
        String out = miblist.exec(new String[]{"$3$md5des$md5$wrongAuth$des$md5desPriv$", AGENT});
        assertTrue(out.contains("*** V3 support but auth/priv wrong\nabandoning further queries"), out);
        // An empty auth passphrase makes run return 7.
        assertEquals(7, new miblist().run(new String[]{"$3$md5des$md5$$des$md5desPriv$", AGENT}));
    }

    @Test
    void errorPaths() {
        // "~1~public~" is the version-1 credential form; an unknown OID prints the SNMP error line
        // instead of a value.
        assertEquals("*** SNMP error - no such OID\n",
                run(() -> snmpget.main(new String[]{AGENT, "~1~public~", "1.3.6.1.2.1.1.99.0"})));
        assertEquals("*** timeout - no response from 127.0.0.9\n",
                run(() -> snmpget.main(new String[]{"127.0.0.9", "public", SYSNAME})));
        assertEquals("usage: snmpget ip community oid [oid...]\n", run(() -> snmpget.main(new String[]{AGENT, "public"})));
        // With no OID among the arguments, exec returns null rather than usage text.
        assertNull(snmpwalk.exec(new String[]{AGENT, "public", "/logtime"}));
        assertTrue(miblist.exec(new String[]{"public"}).contains("usage: java -jar miblist.jar community IP"));
    }
}
