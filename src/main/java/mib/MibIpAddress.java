package mib;

/**
 * IPv4 address held in the low 32 bits of a long.
 */
public class MibIpAddress extends MibInteger {
	public MibIpAddress(long n) {
		super(n);
		super.setType(0x40); // replace INTEGER by IpAddress
	}

	// always four octets, where the integer encoding would add a leading zero or drop leading ones
	public byte[] toBER() throws MibException {
		return new byte[] { 0x40, 4, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public String getTypeString() {
		return "[IpAdrs]";
	}

	/**
	 * Dotted quad from the low 32 bits, most significant octet first; for example, 0xC0A80001
	 * gives 192.168.0.1.
	 */
	public String toString() {
		return Long.toString((value >> 24) & 0xff) + "."
				+ Long.toString((value >> 16) & 0xff) + "."
				+ Long.toString((value >> 8) & 0xff) + "."
				+ Long.toString((value) & 0xff);
	}
}
