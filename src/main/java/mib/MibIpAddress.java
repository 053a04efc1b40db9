package mib;

public class MibIpAddress extends MibInteger {
	public MibIpAddress(long n) {
		super(n);
		super.setType(0x40); // replace INTEGER by IpAddress
	}

	public String getTypeString() {
		return "[IpAdrs]";
	}

	public String toString() {
		return Long.toString((value >> 24) & 0xff) + "."
				+ Long.toString((value >> 16) & 0xff) + "."
				+ Long.toString((value >> 8) & 0xff) + "."
				+ Long.toString((value) & 0xff);
	}
}
