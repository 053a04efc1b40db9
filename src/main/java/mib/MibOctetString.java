package mib;

public class MibOctetString extends MibItem {
	byte value[];

	public MibOctetString(String s) {
		// Encoded with the platform default charset.
		value = s.getBytes();
	}

	public MibOctetString(byte b[]) {
		// Keeps the given array; later changes by the caller show through.
		value = b;
	}

	public byte[] toBER() throws MibException {
		int len = value.length;
		byte bl[] = MibList.lengthToBER(len);

		int ofst = 1 + bl.length;
		byte b[] = new byte[len + ofst];
		b[0] = 0x04;
		System.arraycopy(bl, 0, b, 1, bl.length);
		System.arraycopy(value, 0, b, ofst, len);

		return b;
	}

	public String toString() {
		return toString(false);
	}

	/**
	 * produces a string of the contents of this MIB object.
	 * 
	 * @param onlyPrintableCharacters
	 *            replaces non-printable characters with a dot.
	 */
	public String toString(boolean onlyPrintableCharacters) {
		byte value[] = this.value.clone(); // the dots go into a copy, the item keeps its bytes
		String s = "";
		boolean useHex = false;
		for (int i = 0; i < value.length; i++) {
			// Bytes are signed, so 0x80..0xFF are negative and count as non-printable.
			if (value[i] < 32 || value[i] > 126) {
				if (onlyPrintableCharacters) {
					value[i] = (byte) '.'; // replace by a dot
				} else {
					// CR and LF alone keep the quoted text form; any other control or high byte
					// switches the whole value to hex, so 41 00 gives HEX:4100. In printable mode
					// hex is never used and CR and LF also become dots.
					if (value[i] != 13 && value[i] != 10) {
						useHex = true;
						break;
					}
				}
			}
		}
		if (useHex) {
			s = "HEX:";
			for (int i = 0; i < value.length; i++) {
				s += Integer.toHexString(0xf & (value[i] >> 4));
				s += Integer.toHexString(0xf & value[i]);
			}
		} else {
			s = "\"" + new String(value) + "\"";
		}
		return s;
	}

	public String getTypeString() {
		return "[OctetString]";
	}

	public byte[] getValue() {
		return value;
	}
}
