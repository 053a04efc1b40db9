/*
 * Empty marker item, encoded as tag 0x82 with zero length, printed empty.
 */
package mib;

public class MibEndOfMibView extends MibNull {
	public byte[] toBER() throws MibException {
		byte b[] = new byte[2];
		b[0] = (byte) 0x82;
		b[1] = 0x00;
		return b;
	}

	public String getTypeString() {
		return "[EndOfMibView]";
	}

	public String toString() {
		return "";
	}

}
