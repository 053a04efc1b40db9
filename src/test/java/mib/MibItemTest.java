/*
 * Checks BER encoding and decoding of each SNMP value type by comparing hex strings. ber encodes
 * an item and hex-formats the bytes, decode parses hex from offset 0, and text joins the type tag
 * and value as the tools print them. Further tests cover OID predecessor arithmetic and rejecting
 * malformed input.
 */
package mib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import v3supp.Secure;

/**
 * BER encoding and decoding of every MIB type.
 */
class MibItemTest {
    static String ber(MibItem item) throws MibException {
        return Secure.toHex(item.toBER());
    }

    static MibItem decode(String hex) throws MibException {
        return MibItem.decode(Secure.fromHex(hex), 0);
    }

    @Test
    void integersBothWays() throws Exception {
        // Integers use the shortest two's-complement form: 127 fits in one byte (7f), 128 needs a
        // leading 00 to stay positive (00 80), and -129 becomes ff 7f.
        String[][] cases = {{"0", "020100"}, {"127", "02017f"}, {"128", "02020080"}, {"-1", "0201ff"},
                {"-129", "0202ff7f"}, {"2147483647", "02047fffffff"}, {"-2147483648", "020480000000"}};
        for (String[] c : cases) {
            assertEquals(c[1], ber(new MibInteger(Long.parseLong(c[0]))), c[0]);
            MibItem back = decode(c[1]);
            assertEquals("[Integer] " + c[0], back.getTypeString() + " " + back);
        }
    }

    @Test
    void unsignedTypesBothWays() throws Exception {
        // 4294967295 has its top bit set, so Counter32 adds a leading 00 and the length becomes 5.
        assertEquals("410500ffffffff", ber(new MibCounter32(4294967295L)));
        assertEquals("[Counter32] 4294967295", text(decode("410500ffffffff")));
        assertEquals("420203e8", ber(new MibGauge32(1000)));
        assertEquals("[Gauge32] 1000", text(decode("420203e8")));
        // 0x012345 is 74565, encoded in three bytes after tag 43.
        assertEquals("4303012345", ber(new MibTimeTicks(0x012345)));
        assertEquals("[TimeTicks] 74565", text(decode("4303012345")));
        assertEquals("460500ffffffff", ber(new MibCounter64(4294967295L)));
        // 0x04a817c800 is 20000000000, a value too large for 32 bits.
        assertEquals("[Counter64] 20000000000", text(decode("460504a817c800")));
    }

    static String text(MibItem i) {
        return i.getTypeString() + " " + i;
    }

    @Test
    void ipAddressIsFourOctets() throws Exception {
        // An IpAddress always encodes as four bytes, so 1 becomes 00 00 00 01.
        assertEquals("4004c0a80101", ber(new MibIpAddress(0xc0a80101L)));
        assertEquals("400400000001", ber(new MibIpAddress(1)));
        assertEquals("[IpAdrs] 192.168.1.1", text(decode("4004c0a80101")));
    }

    @Test
    void octetStrings() throws Exception {
        // Printable text is shown in quotes, but the 00 byte in the MAC switches toString to the
        // HEX form.
        assertEquals("040461620d0a", ber(new MibOctetString("ab\r\n")));
        assertEquals("\"ab\r\n\"", decode("040461620d0a").toString());
        MibOctetString mac = (MibOctetString) decode("0406001122aabbcc");
        assertEquals("HEX:001122aabbcc", mac.toString());
        // toString(true) replaces non-printable bytes with dots: 7 becomes ".", and in 00 11 22 aa
        // bb cc only 0x22, a double quote, stays as itself.
        assertEquals("\".\"", new MibOctetString(new byte[]{7}).toString(true));
        assertEquals("\"..\"...\"", mac.toString(true));
        assertEquals("HEX:001122aabbcc", mac.toString()); // the dots went into a copy
        byte[] big = new byte[300];
        String enc = ber(new MibOctetString(big));
        // 300 needs the long length form 82 01 2c, two length bytes holding 0x12c.
        assertTrue(enc.startsWith("0482012c0000"), enc);
        assertEquals(300, ((MibOctetString) decode(enc)).getValue().length);
    }

    @Test
    void oids() throws Exception {
        // The first two arcs combine into 1*40+3 = 0x2b, and 99999 takes three base-128 bytes, 86
        // 8d 1f (6*16384 + 13*128 + 31).
        assertEquals("06082b06010401868d1f", ber(new MibOID("1.3.6.1.4.1.99999")));
        assertEquals("1.3.6.1.4.1.99999", decode("06082b06010401868d1f").toString());
        assertEquals("1.3.6.1.2.1.1.5.0", decode("06082b06010201010500").toString());
        // inTreeOf holds when the other OID is a prefix of this one.
        assertTrue(new MibOID("1.3.6.1.2.1.1.5.0").inTreeOf(new MibOID("1.3.6.1.2.1.1")));
    }

    @Test
    void nullAndExceptionValues() throws Exception {
        // Null (05) and the three exception tags 80, 81 and 82 carry no content and must re-encode
        // identically.
        String[][] cases = {{"0500", "[Null]"}, {"8000", "[NoSuchObject]"}, {"8100", "[NoSuchInstance]"}, {"8200", "[EndOfMibView]"}};
        for (String[] c : cases) {
            MibItem i = decode(c[0]);
            assertEquals(c[1], i.getTypeString());
            assertEquals(c[0], ber(i));
        }
    }

    @Test
    void packetsAndLists() throws Exception {
        MibPkt p = new MibPkt(0xA1, 5, "public", 1);
        p.addOID(new MibOID("1.3.6.1"));
        String hex = ber(p);
        assertEquals("302102010104067075626c6963a114020105020100020100300930070603" + "2b06010500", hex);
        MibList back = (MibList) decode(hex);
        // Decoding gives a generic MibList whose third element is the PDU, and re-encoding it must
        // match byte for byte.
        assertEquals(0xA1, ((MibList) back.getValue().elementAt(2)).getType());
        assertEquals(hex, ber(back));
        assertEquals(0xA1, p.getType());
        // The ten-argument form takes the PDU type as its second argument.
        assertEquals(0xA0, new MibPkt(3, 0xA0, 1, "u", 0, "", 0, "", 0, 0).getType());
    }

    @Test
    void predecessors() {
        assertEquals("1.2.3.3", new MibOID("1.2.3.4").makePredecessor(false).toString());
        assertEquals("1.2.3", new MibOID("1.2.3.0").makePredecessor(true).toString());
        assertEquals("1.2.2.255", new MibOID("1.2.3.0").makePredecessor(false).toString());
        // The no-argument form drops the trailing 0 of sysName.0 but borrows for the longer bridge
        // OID, as these two cases show.
        assertEquals("1.3.6.1.2.1.1.5", new MibOID("1.3.6.1.2.1.1.5.0").makePredecessor().toString());
        assertEquals("1.3.6.1.2.1.17.4.3.1.2.0.17.34.51.68.84.255",
                new MibOID("1.3.6.1.2.1.17.4.3.1.2.0.17.34.51.68.85.0").makePredecessor().toString());
    }

    @Test
    void truncatedOrUnknownEncodings() {
        // Cases: a missing length, length 5 with one byte, a four-byte length far past the data, a
        // sequence claiming 5 bytes but holding 3, and an unknown tag.
        for (String hex : new String[]{"04", "040501", "0484ffffffffff", "3005020101", "ff00"})
            assertThrows(MibException.class, () -> decode(hex), hex);
        // An OID with no arcs cannot be encoded.
        assertThrows(MibException.class, () -> new MibOID(new long[0]).toBER());
    }
}
