package Util;

public class Crypt {

    /**
     * Hex text (two digits a byte, either case) to bytes, e.g. "0aFF" gives {10, -1}.
     */
    public static byte[] bytesFromHex(String hex) {
	// An odd length drops the last digit, since length / 2 rounds down. A non-hex pair throws
	// NumberFormatException.
	byte[] b = new byte[hex.length() / 2];
	for(int i=0; i<b.length; i++) {
	    b[i] = (byte) Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
	}
	return b;
    }
}
