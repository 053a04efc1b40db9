/*
 * Checked error for MIB items that cannot be encoded or decoded.
 */
package mib;

public class MibException extends Exception {
	public MibException(String msg) {
		super(msg);
	}
}
