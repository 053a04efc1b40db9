/*
 * Tests MibQuery against live SNMP agents on loopback addresses. It covers how credential strings
 * are parsed, sysName reads with v1, community and v3 credentials, and community strings with a
 * vlan suffix. It also checks the one-byte status codes returned on failure and queries sent
 * through a relay process. The other tests build their requests with request and unpack replies
 * with firstBinding. V3Data's cache is cleared before every test, and between the cases in
 * statusCodes, so state cached by one query cannot affect the next.
 */
package mib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import v3supp.HiveData;
import v3supp.V3Data;

/**
 * MibQuery's credential forms, status codes and relay path against Debian's snmpd (127.0.0.1)
 * and the snmpsim switch (127.0.0.2), both started by run-tests.sh.
 */
class MibQueryTest {
    /**
     * Nothing answers at this address, so queries to it produce the no-reply outcomes.
     */
    static final String NO_AGENT = "127.0.0.9";

    @BeforeEach
    void freshKeys() {
        V3Data.clearCache();
    }

    static MibPkt request(int type, String comm, String oid) {
        MibPkt req = new MibPkt(type, 1, comm);
        req.addOID(new MibOID(oid));
        return req;
    }

    /** The first binding of a reply: {oid, value}. */
    static String[] firstBinding(byte[] rsp) throws MibException {
        // The decoded message is a list whose element 2 is the PDU; element 3 of the PDU is the
        // binding list, and its element 0 is the binding returned.
        MibList pdu = (MibList) ((MibList) MibItem.decode(rsp, 0)).getValue().elementAt(2);
        MibList bind = (MibList) ((MibList) pdu.getValue().elementAt(3)).getValue().elementAt(0);
        return new String[]{bind.getValue().elementAt(0).toString(), bind.getValue().elementAt(1).toString()};
    }

    static String getSysName(String target, String comm) throws MibException {
        MibQuery q = new MibQuery();
        // 0xA0 is the SNMP GetRequest tag and the OID is sysName.0, so the reply's value is the
        // agent's name, which toString renders in quotes.
        byte[] rsp = q.querySNMP(target, request(0xA0, comm, "1.3.6.1.2.1.1.5.0"));
        q.close();
        assertNotNull(rsp, comm);
        return firstBinding(rsp)[1];
    }

    @Test
    void credentialForms() {
        // The first character sets the delimiter; in the v1 form everything between the second
        // delimiter and the last one is the community, so the inner tilde of pub~lic survives.
        HiveData.HiveDataEntry e = MibQuery.getCredentials("~1~pub~lic~");
        assertEquals(1, e.version);
        assertEquals("pub~lic", e.community);
        e = MibQuery.getCredentials("$3$joe$sha$ap$aes$pp$");
        assertArrayEquals(new Object[]{3, "joe", 2, "ap", 2, "pp"},
                new Object[]{e.version, e.user, e.auth, e.authPass, e.priv, e.privPass});
        e = MibQuery.getCredentials("|3|joe|1|ap|1|pp|");
        assertArrayEquals(new Object[]{"joe", 1, 1}, new Object[]{e.user, e.auth, e.priv});
        // Unknown protocol names and none both map to 0 for auth and priv.
        e = MibQuery.getCredentials("$3$joe$none$ap$other$pp$");
        assertEquals(0, e.auth + e.priv);
        e = MibQuery.getCredentials("public");
        assertArrayEquals(new Object[]{2, "public"}, new Object[]{e.version, e.community});
        // A v3 string with too few fields, or an empty string, gives null instead of an entry.
        assertNull(MibQuery.getCredentials("$3$joe$md5$ap$"));
        assertNull(MibQuery.getCredentials(""));
    }

    @Test
    void eachVersionAgainstTheAgent() throws Exception {
        assertEquals("\"testagent\"", getSysName("127.0.0.1", "~1~public~"));
        assertEquals("\"testagent\"", getSysName("127.0.0.1", "$3$md5des$md5$md5desAuth$des$md5desPriv$"));
        assertEquals("\"testagent\"", getSysName("127.0.0.1", "#3#shaaes#2#shaaesAuth#2#shaaesPriv#"));
    }

    @Test
    void vlanSuffixReachesTheVlansCommunity() throws Exception {
        MibQuery q = new MibQuery();
        // 0xA1 is GetNext; the @10 and @20 suffixes select per-vlan communities, so the same OID
        // yields a different first entry and value for each.
        String[] b10 = firstBinding(q.querySNMP("127.0.0.2", request(0xA1, "~2~public~@10", "1.3.6.1.2.1.17.4.3.1.2")));
        String[] b20 = firstBinding(q.querySNMP("127.0.0.2", request(0xA1, "~2~public~@20", "1.3.6.1.2.1.17.4.3.1.2")));
        q.close();
        assertArrayEquals(new String[]{"1.3.6.1.2.1.17.4.3.1.2.0.17.34.51.68.85", "1"}, b10);
        assertArrayEquals(new String[]{"1.3.6.1.2.1.17.4.3.1.2.0.17.34.51.68.102", "2"}, b20);
    }

    @Test
    void statusCodes() {
        MibQuery q = new MibQuery();
        q.setTimeout(300);
        // The true flag returns a one-byte code instead of a reply; an empty auth passphrase gives
        // 7, an empty priv passphrase 8 and a wrong auth passphrase 4.
        assertArrayEquals(new byte[]{7}, q.querySNMP("127.0.0.1", request(0xA0, "$3$md5des$md5$$des$x$", "1.3"), true));
        V3Data.clearCache();
        assertArrayEquals(new byte[]{8}, q.querySNMP("127.0.0.1", request(0xA0, "$3$md5des$md5$md5desAuth$des$$", "1.3"), true));
        V3Data.clearCache();
        assertArrayEquals(new byte[]{4}, q.querySNMP("127.0.0.1", request(0xA0, "$3$md5des$md5$wrongAuth$des$md5desPriv$", "1.3"), true));
        // When no agent answers, v3 credentials give 2 and a community gives 5; without the flag
        // the same failure returns null.
        assertArrayEquals(new byte[]{2}, q.querySNMP(NO_AGENT, request(0xA0, "$3$md5des$md5$a$des$p$", "1.3"), true));
        assertArrayEquals(new byte[]{5}, q.querySNMP(NO_AGENT, request(0xA0, "public", "1.3"), true));
        assertNull(q.querySNMP(NO_AGENT, request(0xA0, "public", "1.3")));
        q.close();
    }

    @Test
    void queryThroughTheRelayStandIn() throws Exception {
        Process relay = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/RelayDaemon.java", "127.0.0.3").redirectErrorStream(true).start();
        try {
            // Blocks until the relay prints its first byte, which happens after it binds, so no
            // query is sent before it listens.
            relay.getInputStream().read(); // it prints a line once it listens
            MibQuery q = new MibQuery();
            // The third argument routes the request through the relay at 127.0.0.3.
            byte[] v2 = q.querySNMP("127.0.0.2", request(0xA0, "public", "1.3.6.1.2.1.1.5.0"), "127.0.0.3");
            byte[] v3 = q.querySNMP("127.0.0.1", request(0xA0, "$3$shaaes$sha$shaaesAuth$aes$shaaesPriv$", "1.3.6.1.2.1.1.5.0"), "127.0.0.3");
            q.close();
            assertEquals("\"testswitch\"", firstBinding(v2)[1]);
            assertEquals("\"testagent\"", firstBinding(v3)[1]);
        } finally {
            // Kills the relay even if an assertion fails, so it does not keep holding its port.
            relay.destroy();
        }
    }
}
