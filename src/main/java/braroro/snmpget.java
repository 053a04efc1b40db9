/*
 * Sends a single GetRequest for the OIDs given after the IP and community arguments and prints
 * each binding as "oid: type value". The steps run in order: argument check, packet build,
 * querySNMP, positional decode of the reply, then printing. A missing reply is reported as a
 * timeout. Error status 2 gets its own message, and any other nonzero status is printed as a
 * number.
 */
package braroro;

import java.util.Vector;

import mib.MibException;
import mib.MibInteger;
import mib.MibItem;
import mib.MibList;
import mib.MibOID;
import mib.MibPkt;
import mib.MibQuery;

public class snmpget
{
	String args[];
	/**
	 * Post-incremented once per packet; one packet per run means id 0 is sent.
	 */
	int xid = 0;
	
	public snmpget(String args[])
	{
		this.args = args;
	}
	
	public void execute()
	{
		// The first two arguments are the IP and the community, so at least one OID must follow
		// them.
		if(args.length < 3) {
			System.out.println("usage: snmpget ip community oid [oid...]");
			return;
		}
		MibQuery mibQuery = new MibQuery();
	
		// 160 = GetRequest PDU
		MibPkt req = new MibPkt(160, xid++, args[1]);
	
		for (int i = 2; i < args.length; i++)
		{
			req.addOID(new MibOID(args[i]));
		}
		// A null result is treated as no answer within the query's wait.
		byte[] response = mibQuery.querySNMP(args[0], req);
	
		if (response == null) {
			System.out.println("*** timeout - no response from " + args[0]);
			mibQuery.close();
			return;
		}

		try {
			// Element 2 of the decoded message is the PDU; within it, index 1 holds the error
			// status and index 3 the list of OID/value pairs.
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
					String valType = val.getTypeString();
					String valString = val.toString();
					System.out.println(oidString + ": " + valType + " " + valString);
				}
			} else if (error == 2) {
				System.out.println("*** SNMP error - no such OID");
			} else {
				System.out.println("*** SNMP error " + error);
			}
		} catch (MibException ex) {
			ex.printStackTrace();
			return;
		} finally {
			// Closes the query after success, error status or a caught MibException alike.
			mibQuery.close();
		}
	}

	public static void main(String args[])
	{
		new snmpget(args).execute();
	}
}
