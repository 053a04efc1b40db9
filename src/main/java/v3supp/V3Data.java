package v3supp;

import java.util.HashMap;
import java.util.List;

import TelnoRa.IpG;

/**
 * What was learned of one target's SNMPv3 engine and one credential's keys localized to it,
 * kept so that later queries skip the discovery probes.
 */
public class V3Data
{
	/**
	 * Keyed by target and credential together. An IpG's group is part of its equality, so each
	 * group has its own entry.
	 */
	static HashMap<List<Object>, V3Data> cache = new HashMap<List<Object>, V3Data>();
	
	public byte[] engineID = null;
	public int authType = 0;
	public int privType = 0;
	public byte[] localizedAuth = null;
	public byte[] localizedPriv = null;
	public long engineBoots = 0;
	/** engine time less local time, in seconds */
	public long enginetimeOffset = 0;
	
	/** The keys are localized from the credential's passwords, so each credential has its own. */
	public static synchronized V3Data ofTarget(IpG target, String credential)
	{
		// List.of rejects null, so a null target or credential throws NullPointerException.
		return cache.computeIfAbsent(List.of(target, credential), k -> new V3Data());
	}
	
	public static synchronized void clearCache()
	{
		// After this, the next query to a target runs the discovery probes again.
		cache.clear();
	}
}
