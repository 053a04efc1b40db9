/*
 * Fills two static maps from numeric codes to license and statistics field names on first use, and
 * reads JSON values as strings with defaults: strings cut to a length limit and booleans as "1" or
 * "0".
 */
package Util;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class Helpers {

	private static HashMap<Integer, String> licenseMap = new HashMap<Integer, String>();
	private static HashMap<Integer, String> statisticsMap = new HashMap<Integer, String>();

	public static HashMap<Integer, String> getLicenseMap() {
		// Filled only while empty; later calls return the same map instance, so changes made by
		// callers persist.
		if (licenseMap.size() == 0) {
			licenseMap.put(0, "keyCode");
			licenseMap.put(1, "scvVerifies");
			licenseMap.put(2, "obsoletedPK");
			licenseMap.put(3, "usingSiteLicense");
			licenseMap.put(4, "verifies");
			licenseMap.put(5, "scv");
			licenseMap.put(6, "regnCode");
			licenseMap.put(7, "productKey");
			licenseMap.put(8, "expirationDate");
			licenseMap.put(9, "nodeLimit");
			licenseMap.put(10, "edition");
			licenseMap.put(11, "foundIps");
			licenseMap.put(12, "ivVersion");
		}
		return licenseMap;
	}

	public static HashMap<Integer, String> getStatisticsMap() {
		if (statisticsMap.size() == 0) {
			statisticsMap.put(30, "satelliteTotal");
			statisticsMap.put(31, "satelliteDisconnected");
			statisticsMap.put(32, "satelliteThreshold");
			statisticsMap.put(33, "satelliteCRC");
		}
		return statisticsMap;
	}
	
	public static String extractStringNotNull(JSONObject jsonObject, String parameter) {
		// The default limit is 255 characters.
		return extractStringNotNull(jsonObject, parameter, 255);
	}
	
	public static String extractStringNotNull(JSONObject jsonObject, String parameter, int charLimit) {
		String val = "";
		Object obj = jsonObject.get(parameter);
		// A missing key or a non-string value gives "" instead of null.
		if (obj != null && obj instanceof String) {
			val = (String) obj;
			// For example, a 300-character string with the default limit keeps its first 255
			// characters.
			if (val.length() > charLimit) {
				val = val.substring(0, charLimit);
			}
		}
		return val;
	}
	
	public static String extractBooleanAsString(JSONObject jsonObject, String parameter) {
		String val = "0";
		Object obj = jsonObject.get(parameter);
		// Only a Boolean true gives "1"; false, a missing key or another type such as the string
		// "true" gives "0".
		if (obj != null && obj instanceof Boolean && (boolean)obj) {
			val = "1";
		}
		return val;
	}
}
