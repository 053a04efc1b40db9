/*
 * Reads the elrovex.text entry from the release.properties resource on the classpath.
 */
package TelnoRa;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class Version {

    /**
     * Returns null when reading fails or the key is absent. The stream is closed by
     * try-with-resources.
     */
    public static String getVersion() {
        URL url = Version.class.getResource("/release.properties");
        Properties prop = new Properties();
        try (java.io.InputStream in = url.openStream()) {
            prop.load(in);
            return prop.getProperty("elrovex.text");
        } catch (IOException ex) {
            Log.logTrace(ex);
            return null;
        }
    }

}
