/*
 * Reads and writes big-endian ints and shorts in a byte array at a given offset, and turns four
 * bytes into a dotted IPv4 string or six bytes into a colon-separated lowercase hex MAC.
 */
package Util;

public class Butil {
    public static int readInt(byte[] b, int off) {
	// Masking each byte with 0xff stops sign extension, so bytes 0x01,0x02,0x03,0x04 give
	// 0x01020304 and 0xff stays 255.
	return
	    (0xff & b[off+0]) << 24 |
	    (0xff & b[off+1]) << 16 |
	    (0xff & b[off+2]) << 8 |
	    (0xff & b[off+3]);
    }
    public static int readShort(byte[] b, int off) {
	return
	    (0xff & b[off+0]) << 8 |
	    (0xff & b[off+1]);
    }
    public static void writeInt(byte[] b, int off, int v) {
	b[off+0] = (byte)(0xff & (v >> 24));
	b[off+1] = (byte)(0xff & (v >> 16));
	b[off+2] = (byte)(0xff & (v >> 8));
	b[off+3] = (byte)(0xff & v);
    }
    /**
     * Only the low 16 bits of v are written, high byte first; higher bits are dropped.
     */
    public static void writeShort(byte[] b, int off, int v) {
	b[off] =   (byte)(0xff & (v >> 8));
	b[off+1] = (byte)(0xff & v);
    }
    /**
     * The caller must leave room for v.length bytes after off, or the index throws.
     */
    public static void writeBytes(byte[] b, int off, byte[] v) {
	for(int i=0; i<v.length; i++) b[off+i] = v[i];
    }
    public static String readIPString(byte[] b, int off) {
	return	"" +
	    (0xff & b[off+0]) + "." +
	    (0xff & b[off+1]) + "." +
	    (0xff & b[off+2]) + "." +
	    (0xff & b[off+3]);
    }
    
    static char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9',
			       'a','b','c','d','e','f'};
    /**
     * Uses only the low 8 bits of i, so a negative byte such as -1 gives "ff".
     */
    public static String h2(int i) {
	return "" +
	    hexDigits[0xf&(i>>4)] +
	    hexDigits[0xf&i];
    }
    public static String readMac(byte[] b, int off) {
	return
	    h2(b[off]) + ":" +
	    h2(b[off+1]) + ":" +
	    h2(b[off+2]) + ":" +
	    h2(b[off+3]) + ":" +
	    h2(b[off+4]) + ":" +
	    h2(b[off+5]);
    }
    
}
