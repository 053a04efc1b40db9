/*
 * Walks one or more OID subtrees by repeating GetNextRequests, each starting from the last OID
 * returned. Output goes to a PrintStream, so exec can capture it as a string instead of printing
 * it. The constructor strips an optional leading -v2 flag. execute then peels an optional trailing
 * /logtime flag, keeps each starting OID as a subtree bound, and loops until an answer leaves its
 * subtree, repeats itself or carries an error status.
 */
package braroro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import mib.MibException;
import mib.MibInteger;
import mib.MibItem;
import mib.MibList;
import mib.MibOID;
import mib.MibPkt;
import mib.MibQuery;

public class snmpwalk
{
	String args[];
	int xid = 0;
	boolean logTime = false;
	/**
	 * Default is 0; set to 1 only when the first argument starts with -v2.
	 */
	int snmpVersion = 0;
	PrintStream out;

	public snmpwalk(String args[])
	{
		this(System.out, args);
	}
	
	public snmpwalk(PrintStream out, String args[])
	{
		this.out = out;

		// For example, "-v2 host public 1.3" gives version 1 and leaves the three arguments "host
		// public 1.3".
		if(args.length > 0 && args[0].startsWith("-v2")) {
			snmpVersion = 1;
			String nargs[] = new String[args.length-1];
			System.arraycopy(args, 1, nargs, 0, nargs.length);
			this.args = nargs;
		} else {
			this.args = args;
		}
	}
	
	public boolean execute()
	{
		if(args.length < 3) {
			out.println("usage: snmpwalk IP community OID [OID..] [/logtime]");
			return false;
		}
		MibQuery mibQuery = new MibQuery();

		// For example, "host public 1.3 /logtime" gives 2, then 1 once the flag is removed; "host
		// public /logtime" leaves 0 and is rejected below.
		int numOIDs = args.length-2;
		
		// determine if we are doing query timing
		if(args.length > 0 && args[args.length-1].equals("/logtime")) {
			numOIDs--;
			logTime = true;
		}
		if (numOIDs <= 0) {
			out.println("usage: snmpwalk IP community OID [OID..] [/logtime]");
			mibQuery.close();
			return false;
		}
		
		// we walk OIDS from base to end, so if asked for 1.3, we will stop as soon as an OID
		// does not start with 1.3. we have to keep the originals and change the last OID
		// in a variable while this is done.
		String origOID[] = new String[numOIDs];
		// This holds the cursor for each walk, advanced to every OID printed; origOID keeps the
		// subtree bound that stops the walk.
		String thisOID[] = new String[numOIDs];
		for(int i=0; i < numOIDs; i++) {
			thisOID[i] = origOID[i] = args[i+2];
		}
		
		boolean finished;
		do {
			finished = false;
			// 161 = GetNextRequest PDU
			MibPkt req = new MibPkt(161, xid++, args[1], snmpVersion);

			for(int i=0; i < numOIDs; i++) {
				req.addOID(new MibOID(thisOID[i]));
			}
			byte[] response = mibQuery.querySNMP(args[0], req);

			if (response == null) {
				out.println("warning: no response from " + args[0]);
				mibQuery.close();
				return false;
			}

			try {
				MibList rsp = (MibList) MibItem.decode(response, 0);
				MibList body = (MibList) rsp.getValue().elementAt(2);
				long error = ((MibInteger)body.getValue().elementAt(1)).getValue();
				if (error == 0) {
					MibList bindings = (MibList) body.getValue().elementAt(3);
					for (int i = 0; i < bindings.getValue().size(); i++) {
						Vector bind = ((MibList) bindings.getValue().elementAt(i)).getValue();
						MibOID oid = (MibOID) bind.elementAt(0);
						MibItem val = (MibItem) bind.elementAt(1);
						String oidString = oid.toString();
						// The walk stops if the answer falls outside the requested subtree or
						// equals the OID just asked for, which would make no progress. The break
						// also skips any remaining bindings in this reply.
						if(!oid.inTreeOf(new MibOID(origOID[i])) || oidString.equals(thisOID[i])) {
							finished = true;		// returned something beyond the OID subtree which was asked for
							break;
						} else {
							thisOID[i] = oidString;
						}
						String valType = val.getTypeString();
						String valString = val.toString();
						out.println(oidString + ": " + valType + " " + valString);
						// Prints the query time after each binding line, so a reply with several
						// bindings repeats the same figure.
						if(logTime)
							out.println("[response time: " + mibQuery.getQueryTime() + " msec]");
					}
				} else {
					// A nonzero error status ends the loop, and execute still returns true.
					finished = true;
				}
			} catch (MibException ex) {
				ex.printStackTrace();
				mibQuery.close();
				return false;
			}
		} while(!finished);
		mibQuery.close();
		return true;
	}
	
	/**
	 * Runs a walk into an in-memory buffer and returns the text, or null when execute reports
	 * failure, so output from a failed run is discarded.
	 */
	public static String exec(String args[])
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(buffer);
		boolean success = new snmpwalk(out, args).execute();
		if(success) {
			return buffer.toString();
		} else {
			return null;
		}
	}

	public static void main(String args[])
	{
		new snmpwalk(args).execute();
	}
}
