package v3supp;

import java.util.HashMap;

import TelnoRa.IpG;

/**
 * What was learned of one target's SNMPv3 engine and the keys localized to it, kept so that
 * later queries skip the discovery probes.
 */
public class V3Data
{
	static HashMap<IpG, V3Data> cache = new HashMap<IpG, V3Data>();
	
	public byte[] engineID = null;
	public int authType = 0;
	public int privType = 0;
	public byte[] localizedAuth = null;
	public byte[] localizedPriv = null;
	public long engineBoots = 0;
	/** engine time less local time, in seconds */
	public long enginetimeOffset = 0;
	
	public static synchronized V3Data ofTarget(IpG target)
	{
		V3Data d = cache.get(target);
		if (d == null)
		{
			d = new V3Data();
			cache.put(target, d);
		}
		return d;
	}
	
	public static synchronized void clearCache()
	{
		cache.clear();
	}
}
