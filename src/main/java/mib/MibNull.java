package mib;

/**
 * used by this MIB-implementation as a wildcard, eg. in a GET-request.
 * 
 */
public class MibNull extends MibItem {
	/**
	 * Tag 05 with zero length; subclasses change only the tag.
	 */
	public byte[] toBER() throws MibException {
		byte b[] = new byte[2];
		b[0] = (byte) 0x05;
		b[1] = 0x00;
		return b;
	}

	public String getTypeString() {
		return "[Null]";
	}

	public String toString() {
		return "";
	}
}
