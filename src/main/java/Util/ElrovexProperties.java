/*
 * Keeps a cached copy of elrovex.properties, reloading it only when the file's modification time
 * changes, and mirrors each entry into Java system properties. asProperties and asMap each refresh
 * the cache first and then return a fresh copy, so callers cannot change the cache.
 */
package Util;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ElrovexProperties {

    /**
     * Modification time of the last loaded file; zero means nothing has been loaded yet.
     */
    static long timeStamp = 0;
    static Properties properties = new Properties();

    public static Properties asProperties() {
        updateCacheIfNeeded();
        Properties res = new Properties();
        for (String k : properties.stringPropertyNames()) {
            res.setProperty(k, properties.getProperty(k));
        }
        return res;
    }

    public static Map<String, String> asMap() {
        updateCacheIfNeeded();
        Map<String, String> res = new HashMap<>();
        for (String k : properties.stringPropertyNames()) {
            res.put(k, properties.getProperty(k));
        }
        return res;
    }

    public static File findElrovexPropertiesFile() {
        String catalinaBase = System.getProperty("catalina.base");
        File res = null;
        if (catalinaBase != null) {
            // A catalina.base containing "autoip" in any case puts the file in that folder's
            // parent; otherwise a fixed path is used, and without catalina.base the working
            // directory.
            if (catalinaBase.toLowerCase().matches(".*autoip.*")) {
                res = new File(new File(catalinaBase).getParentFile(), "elrovex.properties");
            } else {
                res = new File("c:/intravue/autoip/elrovex.properties");
            }
        } else {
            res = new File("elrovex.properties");
        }
        return res;
    }

    static void updateCacheIfNeeded() {
        File file = findElrovexPropertiesFile();
        if (!file.canRead()) {
            return;
        }
        // An unchanged modification time means the cached values are current.
        if (file.lastModified() == timeStamp) {
            return;
        }
        // Set before reading, so a failed read is not retried until the file changes again.
        timeStamp = file.lastModified();
        Reader rdr = null;
        Properties p = new Properties();
        try {
            rdr = new FileReader(file);
            p.load(rdr);
            // so file is read, update the cached values
            // so first clear the System properties we were using that are no longer in the file
            Set<String> keys = new java.util.HashSet<>(properties.stringPropertyNames());
            // but we remove the ones that still exist
            keys.removeAll(p.stringPropertyNames());
            // Keys left here were in the old file but not the new one, so their system properties
            // are cleared rather than left stale.
            for (String k : keys) {
                System.clearProperty(k);
            }
            properties = p;
            for (String k : properties.stringPropertyNames()) {
                System.setProperty(k, properties.getProperty(k));
            }
        } catch (Exception e) {
            // ignore read exceptions
        } finally {
            try {
                rdr.close();
            } catch (Exception e) {
            }
        }
    }
}
