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
        String out = run(() -> snmpget.main(new String[]{AGENT, "public", SYSNAME, "1.3.6.1.2.1.1.6.0"}));
        assertEquals("1.3.6.1.2.1.1.5.0: [OctetString] \"testagent\"\n"
                + "1.3.6.1.2.1.1.6.0: [OctetString] \"testlab\"\n", out);
    }

    @Test
    void snmpgetWithV3Credentials() {
        for (String cred : new String[]{"~3~md5des~md5~md5desAuth~des~md5desPriv~",
                "~3~shaaes~sha~shaaesAuth~aes~shaaesPriv~", "~3~md5only~md5~md5onlyAuth~~~"}) {
            V3Data.clearCache(); // keys are cached per target, as for one run of a tool
            String out = run(() -> snmpget.main(new String[]{AGENT, cred, SYSNAME}));
            assertEquals("1.3.6.1.2.1.1.5.0: [OctetString] \"testagent\"\n", out, cred);
        }
    }
}
