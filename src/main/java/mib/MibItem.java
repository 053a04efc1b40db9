package mib;

/**
 * this base class simplifies BER encoding and decoding of SNMP MIB data
 * types.
 *
 * accompanying derived classes:<br>
 * 	MibPkt    : to build SNMP PDU's<br>
 * 	MibList   : for the 'Sequence' structure<br>
 * 	MibInteger: 32 or 64 bit signed integers<br>
 * 	MibCounter32, MibCounter64, MibGauge32: integer types based on MibInteger<br>
 * 	MibIpAddress: an integer type see above with a special string conversion<br>
 * 	MibTimeTicks: another integer type<br>
 * 	MibOctetString: byte-sequence, typically for text strings, IP addresses, MAC addresses<br>
 * 	MibOID    : Object Identifier<br>
 * 	MibNull   : the jack-wildcard<br>
 * 	MibNoSuchObject: a special empty item used in vardata lists to indicate a non-existing MIB object<br>
 * 	MibNoSuchInstance: a special empty item used in vardata lists to indicate a non-existing MIB  instance<br>
 * 	MibEndOfMibView: another special empty item<br>
 * 
 */
public abstract class MibItem {
	public abstract byte[] toBER() throws MibException;

	public abstract String getTypeString();

	/**
	 * finds the length of the specified item by looking at the first few
	 * bytes of it.
	 * 
	 * @param b
	 *            byte array of BER data
	 * @param off
	 *            offset of data in b
	 */

	public static int findItemLen(byte b[], int off) {
		// Returns the whole item size from off: tag, length bytes and content. For example, 04 03
		// .. gives 5, and 30 82 01 00 gives 260. Unlike decode it checks nothing, so the header
		// must already be validated.
		int len = 0;
		int ix = 1;

		// Short form: high bit clear, the byte itself is the length 0..127. Long form: the low 7
		// bits count the big-endian length bytes that follow.
		if (0 == (b[off + ix] & 0x80)) {
			len = b[off + ix++];
		} else {
			int lenlen = b[off + ix++] & 0x7f;
			while (lenlen-- > 0) {
				len = (len << 8) + (b[off + ix++] & 0xff);
			}
		}
		return len + ix;
	}

	/**
	 * decodes a BER data block into an appropriate MibItem.<br>
	 * this function calls itself for the contents of LIST-structures. For
	 * all plain tyes it decodes the byte array and converts them into a MibItem.  
	 * 
	 * @param b
	 *            byte array of BER data
	 * @param off
	 *            offset of data in b
	 */
	public static MibItem decode(byte b[], int off) throws MibException {
		int len = 0;
		int ix = 1;
		// At least the tag and the first length byte must be present.
		if (off < 0 || off + ix >= b.length) {
			throw new MibException("truncated encoding at " + off);
		}
		if (0 == (b[off + ix] & 0x80)) {
			len = b[off + ix++];
		} else {
			int lenlen = b[off + ix++] & 0x7f;
			// At most four length bytes, so the value fits an int. Four bytes can set the sign
			// bit; the len < 0 check below rejects that.
			if (lenlen > 4 || lenlen > b.length - off - ix) {
				throw new MibException("invalid length encoding at " + off);
			}
			while (lenlen-- > 0) {
				len = (len << 8) + (b[off + ix++] & 0xff);
			}
		}
		// Content must lie wholly inside the array.
		if (len < 0 || len > b.length - off - ix) {
			throw new MibException("invalid length " + len + " at " + off);
		}

		// Masked to 0..255 so context tags 0x80 and above compare as positive.
		int type = 0xff & b[off];
		MibItem item = null;

		switch (type) {
		case 0x02: // integer
		case 0x40:
		case 0x41:
		case 0x42:
		case 0x43: {
			// a long holds up to eight bytes;
			// if more are presented the most significant ones are lost
			long lval = 0;
			for (int i = 0; i < len; i++) {
				lval = (lval << 8) + (b[off + ix + i] & 0xff);
			}
			// Only INTEGER is sign-extended. The application types are unsigned, so Counter32
			// content FF FF FF FF gives 4294967295.
			if (type == 0x02) {
				// Sign extend
				lval = signExtend(lval, len);
				item = new MibInteger(lval);
			} else if (type == 0x40)
				item = new MibIpAddress(lval);
			else if (type == 0x41)
				item = new MibCounter32(lval);
			else if (type == 0x42)
				item = new MibGauge32(lval);
			else if (type == 0x43)
				item = new MibTimeTicks(lval);
			break;
		}

		case 0x04: {
			byte b2[] = new byte[len];
			for (int i = 0; i < len; i++) {
				b2[i] = b[off + ix + i];
			}
			item = new MibOctetString(b2);
			break;
		}

		case 0x05:
			item = new MibNull();
			break;

		case 0x06: {
			byte b2[] = new byte[len];
			for (int i = 0; i < len; i++) {
				b2[i] = b[off + ix + i];
			}
			// The last OID octet must have its high bit clear; otherwise the final subidentifier
			// would continue past the content.
			if (len > 0 && (b2[len - 1] & 0x80) != 0) {
				throw new MibException("truncated OID at " + off);
			}
			item = new MibOID(b2);
			break;
		}

		// decode sequence packets as SNMP
		case 0x30:
		// 0x30 is SEQUENCE; 0xa0..0xa8 are the SNMP PDU tags, decoded the same way.
		case 0xa0:
		case 0xa1:
		case 0xa2:
		case 0xa3:
		case 0xa4:
		case 0xa5:
		case 0xa6:
		case 0xa7:
		case 0xa8: {
			item = new MibList(type);
			for (int i = 0; i < len;) {
				// Decode runs before findItemLen so the child's header is validated before its
				// size is trusted.
				MibItem subItem = MibItem.decode(b, off + ix + i);
				int thisLen = MibItem.findItemLen(b, off + ix + i);
				((MibList) item).getValue().add(subItem);
				i += thisLen;
			}
			break;
		}

		// No sign extension; eight bytes with the top bit set yield a negative long.
		case 0x46: {
			long lval = 0;
			for (int i = 0; i < len; i++) {
				lval = (lval << 8) + (b[off + ix + i] &0xff);
			}
			item = new MibCounter64(lval);
			break;
		}

		// Context tags for exception values; their content is ignored.
		case 0x80:
			item = new MibNoSuchObject();
			break;

		case 0x81:
			item = new MibNoSuchInstance();
			break;

		case 0x82:
			item = new MibEndOfMibView();
			break;

		default:
			throw new MibException("unknown encoding found "
					+ Integer.toHexString(type) + " at " + off);
		}

		return item;
	}

	/**
	 * Copies bit 8*len-1 into all higher bits. For example, 0x80 with len 1 gives -128, while 0x7F
	 * stays 127.
	 */
	static long signExtend(long val, int len) {
		// Eight or more bytes already fill the long.
		if (len >= 8)
			return val;
		long mask = (val << ((8 - len) * 8)) & 0x8000000000000000L;
		mask = mask >> ((8 - len) * 8);
		mask |= val;
		return mask;
	}

	/**
	 * helper function just to show the contents of the given byte array.
	 * 
	 * @param b
	 *            byte array
	 * @param len
	 *            number of bytes to dump
	 */
	static void dumpHex(byte b[], int len) {
		// Caps at the array length, then prints 16 bytes per line to standard output.
		if (len > b.length)
			len = b.length;
		for (int i = 0; i < len; i += 16) {
			for (int j = 0; j < 16; j++) {
				if (i + j >= len)
					break;
				System.out.print(" " + Integer.toHexString(0xf & (b[i + j] >> 4)) + Integer.toHexString(0xf & b[i + j]));
			}
			System.out.println("");
		}
		System.out.println("");
		System.out.flush();
	}
}
