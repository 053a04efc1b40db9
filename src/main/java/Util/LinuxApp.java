package Util;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LinuxApp {

    // run a program, capturing stdout 
    public static String runProg(String[] cmd) {
	// Returns stdout as text, or null if the program can't be started or read. ISO-8859-1 maps
	// each byte to one char, so no byte sequence fails to decode.
	String res = null;
	try {
	    Process p = Runtime.getRuntime().exec(cmd);
	    StringBuilder sb = new StringBuilder();
	    // Closing stdin gives the child end-of-input, so a program reading it does not wait
	    // forever.
	    p.getOutputStream().close(); // close so the input is done
	    InputStream is = p.getInputStream();
	    byte[] b = new byte[1024];
	    while(true) {
		int n = is.read(b);
		if(n <= 0) break;
		sb.append(new String(b,0,n,"ISO-8859-1"));
	    }
	    res = sb.toString();
	} catch (Exception e) {
	    TelnoRa.Log.logTrace(e);
	    return null;
	}
	return res;
    }

    public static boolean isPhysicalAppliance() {
	String cmd =
	    "! uname -a|grep -q i686 || " +
	    "{ " +
	    "ip a|grep -q 00:30:18: && " +
	    "  { lspci -nn|grep -q '\\[8086:27c8\\]' && lspci -nn|grep -q '\\[10ec:8168\\]'; } || " +
	    "    { lspci -nn|grep -q '\\[8086:0f35\\]' && lspci -nn|grep -q '\\[8086:150c\\]'; } " +
	    "} ;"+
	    "echo $?";
	// The script's last command echoes the exit status of the test before it. Only output of "0"
	// after trimming counts as a physical appliance.
	String rc = runProg(new String[] {"sh", "-c", cmd});
	if(rc == null) return false;
	return rc.trim().equals("0");
    }

    public static String getRawMac() {
	String mac = runProg(new String[]
	    {"sh","-c","ip addr show dev eth0|awk '/ether/{print $2}'"});
	return mac;
    }

    /**
     * For example, "00:1a:2b:3c:4d:5e\n" becomes "001A2B3C4D5E".
     */
    public static String macAsKeyCode() {
	String mac = getRawMac();
	if(mac != null) {
	    mac = mac.trim().replaceAll(":","").toUpperCase();
	}
	return mac;
    }

    public static String getRawCpuId() {
	String id = runProg(new String[]
	    {"sh","-c","grep \"model name\" /proc/cpuinfo|head -n 1"});
	return id;
    }

    static String byteArrayToHex(byte[] a) {
	StringBuilder sb = new StringBuilder();
	for(byte b: a) {
	    // Masking with 0xff keeps negative bytes to two digits: -1 gives "FF".
	    sb.append(String.format("%02X",b&0xff));
	}
	return sb.toString();
    }
    
    public static String getCpuAsKeyCode() {
	String id = getRawCpuId();
	if(id != null) {
	    try {
		MessageDigest m = MessageDigest.getInstance("MD5");
		byte[] digest = m.digest(id.getBytes());
		// Keeps the first 8 hex digits, i.e. 4 of the 16 digest bytes, in uppercase.
		id = byteArrayToHex(digest).substring(0,8);
	    } catch (NoSuchAlgorithmException e) {
		return null;
	    }
	}
	return id;
    }

    /**
     * Returns null when /proc/cpuinfo can't be read. Physical appliances use the eth0 MAC; others
     * use a hash of the CPU model line.
     */
    public static String applianceKeyCode() {
	File cpuInfo = new File("/proc/cpuinfo");
	if(cpuInfo.canRead() == false) return null;
	String kc = macAsKeyCode();
	if(isPhysicalAppliance() == false) {
	    kc = getCpuAsKeyCode();
	}
	return kc;
    }

    // compute the registration code for a product key and key code
    // we build a fixed prefix by picking chars of "aeinrtuv" in the order [2,3,5,4,0,7,6,1]
    // we then append the product key and the key code to make a string
    // we lowercase that string and calculate its MD5 digest
    // finally we convert that digest to hex and only keep the first 24 chars
    // and prepend that with "FFFFFFFF"
    public static String rc(String pk, String kc) {
	String chars = "aeinrtuv";
	int[] order = { 2, 3, 5, 4, 0, 7, 6, 1 };
	StringBuilder sb = new StringBuilder();
	for(int i=0;i<8;i++) sb.append(chars.charAt(order[i]));
	sb.append(pk);
	sb.append(kc);
	// Lowercasing the whole string makes the result independent of the case of pk and kc.
	String s = sb.toString().toLowerCase();
	String rc = null;
	// The result is always 32 chars: eight F's, then 24 of the 32 hex digits, i.e. 12 digest
	// bytes.
	try {
	    MessageDigest m = MessageDigest.getInstance("MD5");
	    byte[] digest = m.digest(s.getBytes());
	    // now a byte array of 16 bytes
	    rc = "FFFFFFFF" + byteArrayToHex(digest).substring(0,24);
	} catch (NoSuchAlgorithmException e) {
	    return null;
	}
	return rc;
    }
}
