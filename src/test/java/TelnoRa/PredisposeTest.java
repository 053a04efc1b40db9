/*
 * Feeds Predispose and SwitchPortXlator their directive text, directly or from a file, and checks
 * the look-ups. Both classes keep static state that init and loadFromFile replace, so each test
 * begins with an init call, and later checks within a test depend on the order of the calls before
 * them.
 */
package TelnoRa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Predispose directives and SwitchPortXlator maps, from text and from files.
 */
class PredisposeTest {
    /**
     * Lines may be blank, indented or end in a '#' comment. A mac line gives an inclusive range,
     * and an ip line gives an address with an optional ':group'.
     */
    static final String DIRECTIVES = "# predisposition\n\n"
            + "mac 00:11:22:00:00:00 to 00:11:22:ff:ff:ff SNMP.suppress=2   # vendor\n"
            + "  mac 00:11:22:33:00:00 to 00:11:22:33:ff:ff SNMP.suppress=5\n"
            + "ip 10.0.0.1 SNMP.suppress=1\n"
            + "ip 10.0.0.1:3 SNMP.suppress=4\n";

    @Test
    void directivesAndLookUps() {
        Predispose.init(DIRECTIVES);
        assertTrue(Predispose.hasOverrides() && Predispose.hasMacOverrides());
        assertEquals(2, Predispose.getSNMPSuppress(new Mac("00:11:22:33:44:55"))); // first range wins
        assertEquals(2, Predispose.getSNMPSuppress("00:11:22:ff:ff:ff"));
        assertNull(Predispose.getSNMPSuppress("00:11:23:00:00:00"));
        assertEquals(1, Predispose.getSNMPSuppress(IpG.createIpG("10.0.0.1", 0)));
        assertEquals(4, Predispose.getSNMPSuppress(IpG.createIpG("10.0.0.1", 3)));
        assertNull(Predispose.getSNMPSuppress(IpG.createIpG("10.0.0.2", 0)));
    }

    @Test
    void aBadLineDropsTheWholeLoad(@TempDir Path dir) throws Exception {
        // One line without '=' makes init keep no overrides at all. A file load replaces
        // everything, so the mac ranges are gone, and loading a file that does not exist leaves no
        // overrides.
        Predispose.init(DIRECTIVES + "ip 10.0.0.2 suppress\n");
        assertFalse(Predispose.hasOverrides());

        Path f = dir.resolve("predispose.txt");
        Files.writeString(f, "ip 10.0.0.7 SNMP.suppress=3\n");
        Predispose.loadFromFile(f.toString());
        assertEquals(3, Predispose.getSNMPSuppress(IpG.createIpG("10.0.0.7", 0)));
        assertFalse(Predispose.hasMacOverrides());
        Predispose.loadFromFile(dir.resolve("missing.txt").toString());
        assertFalse(Predispose.hasOverrides());
    }

    @Test
    void switchPortMaps(@TempDir Path dir) throws Exception {
        // Sections start with '[ip:group]'; lines map port->group, and 'vlan:' lists VLANs, with
        // nothing after it for none. Unmapped ports and unknown switches map to themselves both
        // ways. With ports 1 and 2 both on group 6, group2Port gives 1.
        SwitchPortXlator.init("[10.1.2.3:5]\n1->6\n2->6   # shares group 6\n3->8\nvlan:10,20\n\n[10.1.2.4]\nvlan:\n");
        IpG sw = IpG.createIpG("10.1.2.3", 5);
        assertEquals(6, SwitchPortXlator.port2Group(sw, 2));
        assertEquals(1, SwitchPortXlator.group2Port(sw, 6)); // the first port mapped to it
        assertEquals(8, SwitchPortXlator.port2Group(sw, 3));
        assertEquals(9, SwitchPortXlator.port2Group(sw, 9)); // identity fallback
        assertEquals(4, SwitchPortXlator.group2Port(IpG.createIpG("10.9.9.9", 0), 4));
        assertEquals(java.util.List.of(10, 20), SwitchPortXlator.ip2vlan(sw));
        assertEquals(java.util.List.of(), SwitchPortXlator.ip2vlan(IpG.createIpG("10.1.2.4", 0)));
        assertTrue(SwitchPortXlator.hasOverrides());

        // A mapping before any section makes init drop the port maps, yet the VLAN list from the
        // earlier init stays. A file load replaces both, so the switch then has no VLAN list
        // (null), and a missing file keeps what was loaded before.
        SwitchPortXlator.init("1->2\n[10.1.2.3:5]\n3->4\n"); // a mapping before any ip
        assertFalse(SwitchPortXlator.hasOverrides());
        assertEquals(3, SwitchPortXlator.port2Group(sw, 3));
        assertEquals(java.util.List.of(10, 20), SwitchPortXlator.ip2vlan(sw)); // vlans kept

        Path f = dir.resolve("xlat.txt");
        Files.writeString(f, "[10.1.2.3:5]\n4->40\n");
        SwitchPortXlator.loadFromFile(f.toString());
        assertEquals(40, SwitchPortXlator.port2Group(sw, 4));
        assertNull(SwitchPortXlator.ip2vlan(sw));
        SwitchPortXlator.loadFromFile(dir.resolve("missing.txt").toString());
        assertEquals(40, SwitchPortXlator.port2Group(sw, 4));
    }
}
