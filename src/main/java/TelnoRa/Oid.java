/*
 * Holds an SNMP object identifier as an array of long parts, parsed from or printed as dotted
 * text, with a total ordering used to walk a MIB tree. compare orders part by part, and a prefix
 * sorts before any longer OID; equals and compareTo are derived from it, and hashCode is derived
 * from the parts. successorSameLevel and successorSubordinate build new Oids beside or below this
 * one and leave this one unchanged.
 */
package TelnoRa;

// TelnoRa.Oid -- an SNMP OID object for IvTools

public class Oid implements Comparable {
    /**
     * Each shared constant is built from dotted text through the String constructor.
     */
    public static final Oid OID_WAP                = new Oid("1.2.840.10036.0");
    public static final Oid OID_1_1_0              = new Oid("1.3.6.1.2.1.1.1.0");
    public static final Oid OID_1_5_0              = new Oid("1.3.6.1.2.1.1.5.0");
    public static final Oid OID_1_6_0              = new Oid("1.3.6.1.2.1.1.6.0");
    public static final Oid OID_2_2_1_6            = new Oid("1.3.6.1.2.1.2.2.1.6");
    public static final Oid OID_4_1_0              = new Oid("1.3.6.1.2.1.4.1.0");
    public static final Oid OID_4_20_1_2           = new Oid("1.3.6.1.2.1.4.20.1.2");
    public static final Oid OID_4_20_1_3           = new Oid("1.3.6.1.2.1.4.20.1.3");
    public static final Oid OID_4_22_1_2           = new Oid("1.3.6.1.2.1.4.22.1.2");
    public static final Oid OID_4_21_1_7_0_0_0_0   = new Oid("1.3.6.1.2.1.4.21.1.7.0.0.0.0");
    public static final Oid OID_17_1_4_1_2         = new Oid("1.3.6.1.2.1.17.1.4.1.2");
    public static final Oid OID_17_4_3_1_2         = new Oid("1.3.6.1.2.1.17.4.3.1.2");
    public static final Oid OID_17_4_3_1_3         = new Oid("1.3.6.1.2.1.17.4.3.1.3");
    public static final Oid OID_17_7_1_2_2_1_2     = new Oid("1.3.6.1.2.1.17.7.1.2.2.1.2");
    public static final Oid OID_CISCO_9_46_1_3_1_1_3
                                                   = new Oid("1.3.6.1.4.1.9.9.46.1.3.1.1.3");
    public static final Oid OID_SCORPION_1_0       = new Oid("1.3.6.1.4.1.11478.1.0");

    /**
     * One entry per dotted component, in order; the no-arg constructor makes an empty array, which
     * is a zero-length OID.
     */
    private long[] oidPart;

    Oid() {
        oidPart = new long[0];
    }

    /**
     * Copies the array so the new Oid can be changed, as successorSameLevel does, without touching
     * the source.
     */
    Oid(Oid oid) {
        oidPart = new long[oid.oidPart.length];
        System.arraycopy(oid.oidPart, 0, oidPart, 0, oidPart.length);
    }

    public int compareTo(Object o) throws ClassCastException {
        Oid oid = (Oid)o;
        return compare(oid);
    }

    public Oid successorSameLevel() {
        Oid oid = new Oid(this);
        int ix = oid.oidPart.length;
        oid.oidPart[ix - 1] += 1;
        return oid;
    }

    public Oid successorSubordinate() {
        Oid oid = new Oid();
        oid.oidPart = new long[oidPart.length + 1];
        System.arraycopy(oidPart, 0, oid.oidPart, 0, oidPart.length);
        oid.oidPart[oidPart.length] = 0;
        return oid;
    }

    public int getLength() {
        return oidPart.length;
    }

    public boolean equals(Object oidObj) {
        if (!(oidObj instanceof Oid)) return false;
        Oid oid = (Oid)oidObj;
        return 0 == compare(oid);
    }

    /**
     * Folds each part, cast to int, into r with multiplier 259, so Oids with equal parts, which
     * equals treats as equal, give equal hashes.
     */
    public int hashCode() {
        int r = 0;
        for (int i = 0; i < oidPart.length; i++) {
            r = r * 259 + (int)oidPart[i];
        }
        return r;
    }

    public int compare(Oid oid) {
        // Compare this Oid to the param oid Oid.
        // Returns -1 if this oid is before the param oid Oid,
        //      0 if the Oids are the same,
        //      1 if this oid is after the param oid Oid.

        int thisLen = oidPart.length;
        int oidLen = oid.oidPart.length;

        for (int i = 0; i < thisLen; i++) {
            if (i >= oidLen) return 1;    // param ran out
            if (oidPart[i] > oid.oidPart[i]) {
                return 1;
            } else if (oidPart[i] < oid.oidPart[i]) {
                return -1;
            }
        }

        if (thisLen == oidLen) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Copies len parts starting at start; System.arraycopy throws if that range runs past the end.
     */
    public long[] getSlice(int start, int len) {
        long[] r = new long[len];
        System.arraycopy(oidPart, start, r, 0, len);
        return r;
    }

    public long getPart(int i) {
        return oidPart[i];
    }

    /**
     * Splits on literal dots and parses each piece; a non-numeric piece makes Long.parseLong throw
     * NumberFormatException.
     */
    public Oid(String oidTxt) {
        String[] parts = oidTxt.split("\\.");
        oidPart = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            oidPart[i] = Long.parseLong(parts[i]);
        }
    }

    /**
     * Copies element by element, so later writes to part do not change this Oid.
     */
    public Oid(long[] part) {
        oidPart = new long[part.length];
        for (int i = 0; i < part.length; i++) {
            oidPart[i] = part[i];
        }
    }

    public String toString() {
        String s = "";
        for (int i = 0; i < oidPart.length; i++) {
            if (i > 0) s += ".";
            s += oidPart[i];
        }
        return s;
    }

    /**
     * Returns the internal array itself, not a copy, so writes through it change this Oid's
     * ordering and hash.
     */
    public long[] asLongArray() {
        return oidPart;
    }
}
