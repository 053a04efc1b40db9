package elrovex;

import TelnoRa.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Host of the trap mailer service: starts it and keeps the state table that its setreg
 * entries update.
 */
public class dataserver
{
	final Map<String,String> stateTable=new HashMap<String,String>();
	
	/**
	 * Sets each register to the value at the same index and logs each setting.
	 */
	public void updateStateTable(Vector<String> regs,Vector<String> vals)
	{
		// Holds the lock for the whole batch, so other updates never see it half applied.
		synchronized(stateTable)
		{
			// vals needs at least as many entries as regs. A register named twice keeps the later
			// value.
			for(int i=0;i<regs.size();i++)
			{
				stateTable.put(regs.get(i),vals.get(i));
				Log.log("state table: "+regs.get(i)+" = "+vals.get(i));
			}
		}
	}
	
	/**
	 * An optional argument "user.dir=<path>" names the folder that holds trapmailer.xml.
	 */
	public static void main(String []args)
	{
		new trapmailer(new dataserver()).exec(args);
	}
}
