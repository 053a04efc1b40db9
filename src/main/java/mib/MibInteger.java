package mib;

public class MibInteger extends MibItem {
	long value;

	int type = 2; // Integer type; SMiv2 Integer32 = SMIv1 INTEGER

	public MibInteger(long n) {
		value = n;
	}

	protected void setType(int type) {
		this.type = (byte) type;
	}

	/**
	 * Minimal two's-complement form: leading bytes are dropped while they and the next byte's top
	 * bit are all zeros or all ones. For example, 128 gives 02 02 00 80 and -1 gives 02 01 FF.
	 */
	public byte[] toBER() throws MibException {
		long v = value;
		int len = 8;
		while (len > 1) {
			// top byte plus the sign bit of the next one
			long p = (v >> (8 * len - 9)) & 0x1ff;
			if (p == 0 || p == 0x1ff) {
				len--;
			} else {
				break;
			}
		}

		byte b[] = new byte[len + 2];
		b[0] = (byte) type;
		b[1] = (byte) len;
		for (int i = 0; i < len; i++) {
			b[1 + len - i] = (byte) ((v >> (i * 8)) & 0xff);
		}
		return b;
	}

	public long getValue() {
		return value;
	}

	public String getTypeString() {
		return "[Integer]";
	}

	public String toString() {
		return Long.toString(value);
	}
}
