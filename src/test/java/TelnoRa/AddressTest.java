/*
 * Checks the address types against fixed values: Ip parsing, byte forms and numeric order, the
 * carry of nextHigher, mask arithmetic, how IpG groups sort and act as map keys, and the text
 * forms of Mac. Each test builds its own values, so the tests share no state and can run in any
 * order.
 */
package TelnoRa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Ip, IpG and Mac: parsing, order and the network arithmetic.
 */
class AddressTest {
    static Ip ip(String s) {
        return new Ip(s);
    }

    @Test
    void ipParsingAndOrder() {
        // Only the first four dotted fields are kept, so a fifth field is ignored; three fields or
        // a field that is not a number make createIp give null rather than throw.
        assertEquals("10.1.2.3", ip("10.1.2.3.99").toString());
        assertNull(Ip.createIp("10.1.2"));
        assertNull(Ip.createIp("10.x.2.3"));
        // Bytes are read unsigned, so -1 prints as 255; asByteArray goes the other way, turning
        // 200 into -56.
        assertEquals("255.0.0.1", new Ip(new byte[]{-1, 0, 0, 1}).toString());
        assertTrue(ip("10.1.2.10").compareTo(ip("10.1.2.9")) > 0);
        assertTrue(ip("9.255.255.255").compareTo(ip("10.0.0.0")) < 0);
        assertEquals(ip("10.1.2.3"), ip("10.1.2.3"));
        assertEquals("10-1-2-3", ip("10.1.2.3").asGhostString());
        assertArrayEquals(new byte[]{10, 1, 2, -56}, ip("10.1.2.200").asByteArray());
    }

    @Test
    void nextHigherCarries() {
        assertEquals("10.1.2.4", ip("10.1.2.3").nextHigher().toString());
        // Carries ripple left: 255 in a field rolls over to 0 and adds one to the field before it,
        // and the all-255 address wraps to 0.0.0.0.
        assertEquals("10.1.3.0", ip("10.1.2.255").nextHigher().toString());
        assertEquals("11.0.0.0", ip("10.255.255.255").nextHigher().toString());
        assertEquals("0.0.0.0", ip("255.255.255.255").nextHigher().toString());
        // On an IpG, nextHigher keeps the group (4 here); toIpGString writes the group after '@',
        // while toString shows the address alone.
        IpG g = IpG.createIpG("10.1.2.255", 4);
        assertEquals("10.1.3.0@4", g.nextHigher().toIpGString());
        assertEquals("10.1.2.255", g.toString());
    }

    @Test
    void networkArithmetic() {
        Ip mask = ip("255.255.255.0");
        assertEquals("192.168.5.0", ip("192.168.5.77").networkIp(mask).toString());
        assertEquals("192.168.5.255", ip("192.168.5.77").broadcastIp(mask).toString());
        assertTrue(ip("192.168.5.1").isSeenBy(ip("192.168.5.77"), mask));
        assertFalse(ip("192.168.5.0").isSeenBy(ip("192.168.5.77"), mask));
        assertFalse(ip("192.168.5.255").isSeenBy(ip("192.168.5.77"), mask));
        assertFalse(ip("192.168.6.1").isSeenBy(ip("192.168.5.77"), mask));
    }

    @Test
    void ipGroupsOrderAndKeys() {
        IpG a = IpG.createIpG("10.0.0.2", 0), b = IpG.createIpG("10.0.0.1", 0), c = IpG.createIpG("10.0.0.9", 3);
        TreeSet<IpG> set = new TreeSet<>(List.of(a, b, c));
        // The TreeSet orders by group first, with the higher group ahead (3 before 0), then by
        // address. Equal address and group give equal map keys, but a different group does not.
        assertEquals("[10.0.0.9, 10.0.0.1, 10.0.0.2]", set.toString()); // higher group first
        assertEquals(Integer.valueOf(7), Map.of(IpG.createIpG("10.0.0.9", 3), 7).get(c));
        assertNotEquals(IpG.createIpG("10.0.0.9", 0), c);
        // The oidval text adds '@group' only when the group is not 0.
        assertEquals("10.0.0.9@3", c.toOidvalString());
        assertEquals("10.0.0.2", a.toOidvalString());
    }

    @Test
    void macTextForms() {
        // Mac accepts colon, space-separated and 'HEX:' forms in either case. toString gives the
        // lower-case colon form, and asDecimal6 gives each byte in decimal, so 0x1a becomes 26.
        Mac m = new Mac("00:1a:2B:3c:4d:5e");
        assertEquals("00:1a:2b:3c:4d:5e", m.toString());
        assertEquals(m, new Mac("HEX:001A2B3C4D5E"));
        assertEquals(m, new Mac("00 1A 2B 3C 4D 5E"));
        assertEquals("00 1A 2B 3C 4D 5E", m.asIntravueFormat());
        assertEquals("0.26.43.60.77.94", m.asDecimal6());
        assertArrayEquals(new byte[]{0, 26, 43, 60, 77, 94}, m.asByteArray());
        // Text that is no MAC gives a null MAC, not an exception. compareTo and compare order by
        // bytes, so a first byte of 01 puts that MAC above any that starts with 00.
        assertTrue(new Mac("not a mac").isNullMac());
        assertTrue(m.compareTo(new Mac("00:1a:2b:3c:4d:5f")) < 0);
        assertTrue(new Mac("01:00:00:00:00:00").compare(m) > 0);
    }
}
