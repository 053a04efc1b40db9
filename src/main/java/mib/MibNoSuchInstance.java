/*
 * Empty marker item, encoded as tag 0x81 with zero length, printed as an empty string.
 */
package mib;

public class MibNoSuchInstance extends MibNull {
	public MibNoSuchInstance() {
	}

	public byte[] toBER() throws MibException {
		byte b[] = new byte[2];
		b[0] = (byte) 0x81;
		b[1] = 0x00;
		return b;
	}

	public String getTypeString() {
		return "[NoSuchInstance]";
	}

	public String toString() {
		return "";
	}
}
