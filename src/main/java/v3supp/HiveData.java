package v3supp;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import TelnoRa.snmpHive;

/**
 * Look-ups of the stored SNMP credentials (snmphive.json) by their key, through snmpHive.
 */
public class HiveData
{
	/**
	 * The two-argument-free form leaves plainCommunity false. Both pass 0 and null for the last
	 * two base fields.
	 */
	public static class HiveDataEntry extends snmpHive.HiveDataEntry
	{
		/** true for an entry made from a plain community string */
		public boolean plainCommunity = false;
		
		public HiveDataEntry(int version, String community, String user, int auth, String authPass, int priv, String privPass)
		{
			super(version, community, user, auth, authPass, priv, privPass, 0, null);
		}
		
		public HiveDataEntry(int version, String community, String user, int auth, String authPass, int priv, String privPass, boolean plainCommunity)
		{
			this(version, community, user, auth, authPass, priv, privPass);
			this.plainCommunity = plainCommunity;
		}
	}
	
	/**
	 * Both flags describe only the latest atIndex call and are shared by all callers.
	 */
	static boolean found = false;
	static boolean valid = false;
	
	/**
	 * The entry whose key "k" is n, or null when there is none or the hive cannot be read.
	 */
	public static synchronized HiveDataEntry atIndex(int n)
	{
		JSONArray hive = null;
		try
		{
			hive = snmpHive.getSNMPHiveJSONObject();
			// A missing file gives null here, so found stays false.
			found = hive != null;
			valid = found;
		}
		catch (RuntimeException e) // the file is there but does not parse
		{
			found = true;
			valid = false;
		}
		// A file that does not parse also ends here, with found true and valid false.
		if (hive == null)
			return null;
		
		for (Object o : hive)
		{
			JSONObject e = (JSONObject) o;
			// Keys are compared as text, so "k" must be stored as a string like "5".
			if (!Integer.toString(n).equals(e.get("k")))
				continue;
			String v = (String) e.get("v");
			// Version "2o" is read as 2. Every other version must be a number.
			return new HiveDataEntry("2o".equals(v) ? 2 : Integer.parseInt(v),
					(String) e.get("c"), (String) e.get("u"),
					Integer.parseInt((String) e.get("a")), (String) e.get("A"),
					Integer.parseInt((String) e.get("x")), (String) e.get("X"));
		}
		return null;
	}
	
	public static boolean wasFound()
	{
		return found;
	}
	
	public static boolean isValid()
	{
		return valid;
	}
}
