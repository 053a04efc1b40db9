/*
 * Empty marker item, encoded as tag 0x80 with zero length, printed as an empty string.
 */
package mib;

public class MibNoSuchObject extends MibNull {
	public MibNoSuchObject() {
	}

	public byte[] toBER() throws MibException {
		byte b[] = new byte[2];
		b[0] = (byte) 0x80;
		b[1] = 0x00;
		return b;
	}

	public String getTypeString() {
		return "[NoSuchObject]";
	}

	public String toString() {
		return "";
	}
}
