package elrovex;

import Util.LinuxApp;

/**
 * The platform key of this computer, as regset shows it: the key code LinuxApp computes.
 */
public class RegnCheck {
    /**
     * Null until recordMAC runs.
     */
    String platformKey;

    public void recordMAC() {
        platformKey = LinuxApp.applianceKeyCode();
    }

    /** Negative when the platform key is not known, else 0. */
    public int getPerm() {
        // An empty key counts as unknown, the same as null.
        if (platformKey == null || platformKey.isEmpty()) return -1;
        return 0;
    }

    public String getPlatformKey() {
        // Callers get "" rather than null before recordMAC.
        if (platformKey == null) return "";
        return platformKey;
    }
}
