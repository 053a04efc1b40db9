/*
 * Counter64 value, stored and encoded like an integer but tagged 0x46.
 */
package mib;

public class MibCounter64 extends MibInteger {
	public MibCounter64(long n) {
		super(n);
		super.setType(0x46); // replace INTEGER by Counter64
	}

	public String getTypeString() {
		return "[Counter64]";
	}

	public String toString() {
		return Long.toString(value);
	}
}
