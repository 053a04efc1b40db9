package mib;

import java.util.Vector;

/**
 * holds a BER encoded Object ID.
 */
public class MibOID extends MibItem {
	long value[];

	public MibOID() {
	}

	/**
	 * Copies the fields, so later changes to the argument do not reach this OID.
	 */
	public MibOID(long fields[]) {
		value = new long[fields.length];
		System.arraycopy(fields, 0, value, 0, fields.length);
	}

	/**
	 * Returns the internal array itself; changes by the caller alter this OID.
	 */
	public long[] asIntArray() {
		return value;
	}

	/**
	 * this creates an MibOID from the dotted decimal notation provided by SNMP.
	 * 
	 * @param s
	 *            string in decimal notation eg: "1.0.99"
	 */
	public MibOID(String s) {
		Vector<Long> v = new Vector<Long>();
		int dotix2;
		// "1.0.99" gives [1, 0, 99]. A trailing dot ends the loop without an empty field, a
		// leading dot throws NumberFormatException, and an empty string gives no fields.
		for (int dotix = 0; dotix < s.length(); dotix = dotix2 + 1) {
			dotix2 = s.indexOf(".", dotix);
			if (dotix2 < 0) {
				v.add(new Long(Long.parseLong(s.substring(dotix))));
				break;
			}
			v.add(new Long(Long.parseLong(s.substring(dotix, dotix2))));
		}
		value = new long[v.size()];
		for (int i = 0; i < value.length; i++)
			value[i] = v.elementAt(i).longValue();
	}

	public MibOID(byte[] b) {
		Vector<Long> v = new Vector<Long>();
		// The first octet packs the first two fields as 40*X+Y; for example, 0x2B gives 1.3.
		if (b.length > 0) {
			v.add(new Long((0xff & b[0]) / 40));
			v.add(new Long((0xff & b[0]) % 40));
		}

		// Base-128 subidentifiers, with the high bit marking continuation; for example, 86 48
		// gives 6*128+72 = 840.
		for (int ix = 1; ix < b.length; ix++) {
			long val = 0;
			while (0 != (b[ix] & 0x80)) {
				val = (val << 7) + (b[ix++] & 0x7f);
			}
			val = (val << 7) + b[ix];
			v.add(new Long(val));
		}
		value = new long[v.size()];
		for (int i = 0; i < value.length; i++)
			value[i] = v.elementAt(i).longValue();
	}

	/**
	 * Deep copy of the field array.
	 */
	public MibOID(MibOID oid) {
		long v[] = oid.value;

		value = new long[v.length];
		for (int i = 0; i < v.length; i++)
			value[i] = v[i];
	}

	public MibOID makePredecessor() {
		// OID prefixes under which a trailing ".0" is treated as special
		long pa[][] = { { 1, 3, 6, 1, 2, 1, 17, 4, 3, 1, 2 } };
		boolean special = false;
		if (value[value.length - 1] == 0) {
			for (int j = 0; j < pa.length; j++) {
				long p1[] = pa[j];
				if (value.length <= p1.length)
					continue;

				special = true;
				for (int i = 0; i < p1.length; i++) {
					if (p1[i] != value[i])
						special = false;
				}

				if (special)
					break;
			}
		}

		// if it is a "special" OID do not truncate but decrement
		// otherwise truncate but do not decrement
		return makePredecessor(!special);
	}

	/**
	 * creates a predecessor of the specified OID by searching for
	 * the nearest smaller leaf.<br>
	 * example: .1.2.3.4 will be reduced to .1.2.3.3<br>
	 * .1.2.3.0 becomes .1.2.2.255<br>
	 * .1.2.3 becomes .1.2.2<br>
	 * .1.2.3.0 becomes .1.2.3 (depending on truncate)<br>
	 * 
	 * @param truncate
	 *            if true, trailing zeros are cut off instead of decrementing
	 *            the last non-zero field (.1.2.3.0 becomes .1.2.3 see above)
	 * @return returns the predecessor OID
	 */
	public MibOID makePredecessor(boolean truncate) {
		MibOID mo = new MibOID();

		int len = value.length;

		int ix = value.length - 1;
		// Requires at least one non-zero field; an all-zero OID drives ix below zero and the
		// access throws.
		while (value[ix] == 0) {
			ix--;
		}

		// truncate the OID if requested AND there is a zero at the end
		if (ix + 1 < len && truncate) {
			mo.value = new long[ix + 1];
			for (int i = 0; i <= ix; i++) {
				mo.value[i] = value[i];
			}
		} else {
			mo.value = new long[len];

			for (int i = 0; i < ix; i++) {
				mo.value[i] = value[i];
			}
			mo.value[ix] = value[ix] - 1;
			for (int i = ix + 1; i < len; i++) {
				mo.value[i] = 255;
			}
		}

		return mo;
	}

	public byte[] toBER() throws MibException {
		Vector<Byte> v = new Vector<Byte>();

		int len = value.length;

		if (len < 1)
			throw new MibException("zero length OID");

		// A single-field OID is encoded as 40*X alone.
		if (len == 1)
			v.add(new Byte((byte) (40 * value[0])));
		else
			v.add(new Byte((byte) (40 * value[0] + value[1])));

		// Base-128, most significant group first, continuation bit on all but the last; for
		// example, 840 gives 86 48.
		for (int ix = 2; ix < len; ix++) {
			long n = value[ix];
			int nb = 1;
			while (0 != (n >>> (7 * nb))) {
				nb++;
			}
			while (--nb > 0) {
				v.add(new Byte((byte) (0x80 | (0xff & (n >> (nb * 7))))));
			}
			v.add(new Byte((byte) (0x7f & n)));
		}

		byte b[] = new byte[2 + v.size()];
		b[0] = (byte) 0x06;
		// Written as one length byte, so the encoded content must stay under 128 bytes.
		b[1] = (byte) v.size();

		for (int i = 0; i < v.size(); i++) {
			b[2 + i] = v.elementAt(i).byteValue();
		}

		return b;
	}

	public String toString() {
		if (value.length == 0)
			return "";
		String s = Long.toString(value[0]);
		for (int i = 1; i < value.length; i++) {
			s += "." + Long.toString(value[i]);
		}
		return s;
	}

	public String getTypeString() {
		return "[OID]";
	}

	public boolean inTreeOf(MibOID parent) {
		// The trailing dot keeps 1.3.61 out of the tree of 1.3.6; an OID counts as inside its own
		// tree.
		return (toString() + ".").startsWith(parent.toString() + ".");
	}

	public long[] getValue() {
		return value;
	}
}
