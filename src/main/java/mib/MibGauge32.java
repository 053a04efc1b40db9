/*
 * Gauge32 value, stored and encoded like an integer but tagged 0x42.
 */
package mib;

public class MibGauge32 extends MibInteger {
	public MibGauge32(long n) {
		super(n);
		super.setType(0x42); // replace INTEGER by Gauge32
	}

	public String getTypeString() {
		return "[Gauge32]";
	}

	public String toString() {
		return Long.toString(value);
	}
}
