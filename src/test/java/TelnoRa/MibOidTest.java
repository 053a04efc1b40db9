/*
 * Checks Oid comparison and construction, and the Mib map operations on subtrees, using a Mib
 * whose values are the OID texts themselves. Keys sort numerically by component, and the subtree
 * checks rely on that order.
 */
package TelnoRa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Oid order and the subtree operations of Mib.
 */
class MibOidTest {
    static Oid o(String s) {
        return new Oid(s);
    }

    static Mib mib(String... oids) {
        Mib m = new Mib();
        for (String s : oids) m.put(o(s), s);
        return m;
    }

    @Test
    void numericOrder() {
        // A prefix sorts before its extension, and 10 sorts above 9 within a component; '1..3',
        // with an empty component, throws.
        assertTrue(o("1.10").compareTo(o("1.9")) > 0);
        assertTrue(o("1.3.6").compareTo(o("1.3.6.0")) < 0);
        assertEquals(0, o("1.3.6").compare(o("1.3.6")));
        assertEquals(o("1.3.6").hashCode(), new Oid(new long[]{1, 3, 6}).hashCode());
        assertEquals("1.3.7", o("1.3.6").successorSameLevel().toString());
        assertEquals("1.3.6.0", o("1.3.6").successorSubordinate().toString());
        assertArrayEquals(new long[]{3, 6}, o("1.3.6.1").getSlice(1, 2));
        assertThrows(NumberFormatException.class, () -> o("1..3"));
        assertEquals("[1.2, 1.9, 1.10]", mib("1.10", "1.9", "1.2").oidMap.keySet().toString());
    }

    @Test
    void subTrees() {
        Mib m = mib("1.3.5.9", "1.3.6", "1.3.6.1", "1.3.6.1.4", "1.3.6.2", "1.3.60", "1.3.7");
        // subTree holds the root and its descendants, not 1.3.60, which only shares text with
        // 1.3.6. clearSubTree on a copy leaves the original's seven keys intact. removeKeyRange
        // drops the keys strictly between its bounds, keeping 1.3.6 and 1.3.6.2.
        assertEquals("[1.3.6, 1.3.6.1, 1.3.6.1.4, 1.3.6.2]", m.subTree(o("1.3.6")).keySet().toString());
        assertEquals("[1.3.6.1, 1.3.6.1.4]", m.subTree(o("1.3.6.1")).keySet().toString());

        Mib copy = new Mib(m);
        copy.clearSubTree(o("1.3.6"));
        assertEquals("[1.3.5.9, 1.3.7, 1.3.60]", copy.oidMap.keySet().toString());
        assertEquals(7, m.oidMap.size());

        m.removeKeyRange(o("1.3.6"), o("1.3.6.2"));
        assertEquals("[1.3.5.9, 1.3.6, 1.3.6.2, 1.3.7, 1.3.60]", m.oidMap.keySet().toString());
    }
}
