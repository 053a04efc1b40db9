/*
 * Holds the trap mailer's shared settings and lookup tables. The constructor fills every
 * collection with an empty instance, so none starts out null, and seeds default message
 * properties.
 */
package elrovex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

class trapmailerData {
	public boolean authenticate;
	public String user = "";
	public String pass = "";

	public String smtpHost = null;
	public Properties defaults;

	public HashMap<String, Properties> v1Traps;
	public HashMap<String, Properties> v2Traps;

	public ArrayList<NamedPropertyList> trapSource;

	public Properties variables;
	public Properties names;
	public HashMap<String, HashMap<String, String>> regsetMap;

	public trapmailerData() {
		defaults = new Properties();
		// Default title text carries the $name placeholder. Body text starts empty, classes starts
		// as "*" and class as "default".
		defaults.setProperty("titletext", "SNMP trap from $name");
		defaults.setProperty("bodytext", "");
		defaults.setProperty("classes", "*");
		defaults.setProperty("class", "default");
		v1Traps = new HashMap<String, Properties>();
		v2Traps = new HashMap<String, Properties>();
		trapSource = new ArrayList<NamedPropertyList>();
		variables = new Properties();
		names = new Properties();
		regsetMap = new HashMap<String, HashMap<String, String>>();
	}
}
