/*
 * Returns the daemon.ip system property, cached on first call, else 127.0.0.1.
 */
package Util;

public class Daemon {
    static String ip = null;
    public static String getIp() {
	if(ip == null) ip = System.getProperty("daemon.ip","127.0.0.1");
	return ip;
    }
}
