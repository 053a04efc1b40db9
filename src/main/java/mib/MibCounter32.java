/*
 * Counter32 value, stored and encoded like an integer but tagged 0x41.
 */
package mib;

public class MibCounter32 extends MibInteger {
	public MibCounter32(long n) {
		super(n);
		super.setType(0x41); // replace INTEGER by Counter32
	}

	public String getTypeString() {
		return "[Counter32]";
	}

	public String toString() {
		return Long.toString(value);
	}
}
