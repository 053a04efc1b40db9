/*
 * Runs a command-line SNMP survey of one device and prints everything it finds. run reads the
 * community and IP, and doDetail then sends a fixed sequence of single-OID get requests. It walks
 * tables by calling getnext repeatedly, and each walk stops once the returned OID leaves the
 * table's prefix. All requests share one MibQuery and the xid counter, so every packet gets a
 * fresh request id, and doDetail closes the MibQuery when it finishes. Bridge tables may be read
 * per VLAN by appending @vlan to the community, and exec runs the same report while capturing
 * System.out into a string.
 */
package braroro;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import mib.MibInteger;
import mib.MibItem;
import mib.MibList;
import mib.MibOID;
import mib.MibPkt;
import mib.MibQuery;

import v3supp.V3Data;

public class miblist {
    
    /**
     * Printed in the banner by run.
     */
    String version = Version.miblistVersion;

    /**
     * Target address, set from the second argument in run before any query; every request in the
     * run goes to it.
     */
    String ip = "";
    String baseCommunity = "";
    /**
     * Request id counter: each packet takes the current value and increments it, so ids run 0, 1,
     * 2, ... across all queries of one instance.
     */
    int xid = 0;
    /**
     * Set only by a third argument of exactly /logtime; when true, get prints the MibQuery query
     * time after each returned binding.
     */
    boolean logTime = false;
    
    /**
     * Shared transport for every request; doDetail closes it either at the end or right after the
     * first query fails.
     */
    MibQuery mibQuery = new MibQuery();
    

    void usage() {
        System.out.println("usage: java -jar miblist.jar community IP [/logtime]\neg.   java -jar miblist.jar public 10.1.2.3");
    }
    
    
    void printHeader() {
        System.out.println("IP Adrs: " + ip);
        System.out.println("SNMP community: " + baseCommunity);
    }
    
    
    /**
     * Sends one get for reqOid with the given community and prints each returned binding as "oid:
     * type value". It returns -1 on timeout or an undecodable reply, or the one-byte local code
     * from MibQuery. A reply of type 0xa8 yields 9 to 11, and any other reply yields its SNMP
     * error-status, with 0 meaning success. With report false the timeout, local-code and
     * error-status messages are suppressed so a caller can print its own, but bindings, V3 lines
     * and bad-response lines still print.
     */
    int get(String reqOid, String title, boolean report, String community) {

        System.out.println("\nrequesting " + reqOid + " (" + title + ")");

        // 0xA0 is the packet type used for a plain get here, while getnext builds its packets with
        // 0xA1.
        MibPkt req = new MibPkt(0xA0, xid++, community);
        req.addOID(new MibOID(reqOid));
        
        // Null means no reply arrived, and a one-byte array carries a local failure code instead
        // of an SNMP message.
        byte response[] = mibQuery.querySNMP(ip, req, true);
        if (response == null) {
            if (report) System.out.println("*** timeout - no response from " + ip);
            return -1;
        }
        
        if (response.length == 1) {
            // this is our 1-byte response indicating some exception, usually internal communication
            if (report) {
                // Codes 1 to 13 each map to a fixed message, and any other single byte is reported
                // as an internal error, but every code is still returned.
                if (response[0] == 1) {
                    System.out.println("*** unknown SNMP credential");
                }
                else if (response[0] == 2) {
                    System.out.println("*** no SNMP V3 support");
                }
                else if (response[0] == 3) {
                    System.out.println("*** no response to enginetime query");
                }
                else if (response[0] == 4) {
                    System.out.println("*** V3 support but auth/priv wrong");
                }
                else if (response[0] == 5) {
                    System.out.println("*** no response to V1/V2 query");
                }
                else if (response[0] == 6) {
                    System.out.println("*** corrupt V3 response");
                }
                else if (response[0] == 7) {
                    System.out.println("*** auth password empty");
                }
                else if (response[0] == 8) {
                    System.out.println("*** priv password empty");
                }
                else if (response[0] == 9) {
                    System.out.println("*** incorrect V3 user name");
                }
                else if (response[0] == 10) {
                    System.out.println("*** incorrect V3 authentication password");
                }
                else if (response[0] == 11) {
                    System.out.println("*** snmp V3 error - unknown reason");
                }
                else if (response[0] == 12) {
                    System.out.println("*** cannot find snmphive file");
                }
                else if (response[0] == 13) {
                    System.out.println("*** snmphive file incorrect format");
                } else {
                    System.out.println("*** internal error type " + response[0] + " from " + ip);
                }
            }
            // Returned unchanged, so doDetail treats any nonzero local code from its first query
            // as a reason to stop the survey.
            return response[0];
        }
        
        try {
            // Follows the SNMP message layout: element 2 of the message is the PDU, and in the PDU
            // element 1 is the error-status and element 3 the binding list. A failed cast or a
            // missing element lands in the catch and gives -1.
            MibList rsp = (MibList)MibItem.decode(response, 0);
            MibList body = (MibList)rsp.getValue().elementAt(2);
            // Kept so the binding loop can single out a reply body of type 0xa8.
            int type = body.getType();
            long error = ((MibInteger)body.getValue().elementAt(1)).getValue();
            // A nonzero status is still returned below even when report suppressed its message;
            // for example a missing OID yields 2.
            if (error != 0) {
                if (report) {
                    if (error == 2) {
                        System.out.println("*** SNMP error - no such OID (+ " + reqOid + ")");
                    } else if (error == -1) {
                        System.out.println("*** SNMP error - malformed response");
                    } else if (error == 16) {
                        System.out.println("*** SNMP V3 error - bad authorization");
                    }
                    else {
                        System.out.println("*** SNMP error " + error);
                    }
                }
            } else {
                MibList varBinds = (MibList)body.getValue().elementAt(3);
                for (int i=0; i<varBinds.getValue().size(); i++) {
                    // Each binding is a two-element list holding the OID first and the value
                    // second.
                    Vector bind = ((MibList)varBinds.getValue().elementAt(i)).getValue();
                    MibOID oid = ((MibOID)bind.elementAt(0));
                    MibItem val = ((MibItem)bind.elementAt(1));
                    String oidString = oid.toString();
                    String valType = val.getTypeString();
                    String valString = val.toString();
                    System.out.println(oidString + ": " + valType + " " + valString);
                    // In a 0xa8 body the first binding settles the result: its OID selects 9, 10
                    // or 11 and the method returns at once, so later bindings are not printed.
                    if (type == 0xa8) { // report OID if this is a V3 reply
                        if (oidString.equals("1.3.6.1.6.3.15.1.1.3.0")) {
                            System.out.println("SNMP V3 error - incorrect user name");
                            return 9;
                        } else if (oidString.equals("1.3.6.1.6.3.15.1.1.5.0")) {
                            System.out.println("SNMP V3 error - incorrect auth password");
                            return 10;
                        } else {
                            System.out.println("SNMP V3 error - unknown reason");
                            return 11;
                        }
                    }
                   // Runs once per printed binding, after that binding's line.
                   if (logTime) System.out.println("[response time: " + mibQuery.getQueryTime() + " msec]");
                }
            }
            
            // 0 when the loop finished normally; the error-status otherwise.
            return (int)error;

        } catch (Exception e) {
            System.out.println("*** Bad SNMP response from " + ip + " to OID " + reqOid);
            System.out.println("*** Bad SNMP response - aborting (OID = " + reqOid + ")");
            return -1;
        }

    }

/**
 * Silent variant of get that returns the value text of the last binding, or null on timeout,
 * nonzero error-status, an empty binding list or any decode failure. It prints nothing. doDetail
 * uses it to compare VLAN table values.
 */
String getVal(String reqOid, String localCommunity) {

        String valString = null;
        MibPkt req = new MibPkt(0xA0, xid++, localCommunity);
        req.addOID(new MibOID(reqOid));
        byte response[] = mibQuery.querySNMP(ip, req);
        if (response == null) {
            return null;
        }

        try {
            MibList rsp = (MibList)MibItem.decode(response, 0);
            MibList body = (MibList)rsp.getValue().elementAt(2);
            long error = ((MibInteger)body.getValue().elementAt(1)).getValue();
            if (error != 0) {
                return null;
            } else {
                MibList varBinds = (MibList)body.getValue().elementAt(3);
                for (int i=0; i<varBinds.getValue().size(); i++) {
                    Vector bind = ((MibList)varBinds.getValue().elementAt(i)).getValue();
                    MibOID oid = ((MibOID)bind.elementAt(0));
                    MibItem val = ((MibItem)bind.elementAt(1));
                    // Overwritten on each pass, so only the last binding's value survives; the
                    // request carries a single OID.
                    valString = val.toString();
                }
                return valString;
            }
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Convenience form that prints every error itself.
     */
    int get(String reqOid, String title, String community) {
        return get(reqOid, title, true, community);
    }
    
    /**
     * Form for optional objects: the inner call runs silently and the status is reprinted here.
     * Status 2 prints noOidString, for example "no default gateway configured", and any other
     * nonzero status, including -1, prints a generic SNMP error line.
     */
    int get(String reqOid, String title, String noOidString, String community) {
        int err = get(reqOid, title, false, community);
        if (err != 0) {
            if (err == 2) {
                System.out.println(noOidString);
            }
            else {
                System.out.println("*** SNMP error " + err);
            }
        }
        return err;
    }
    
    
    /**
     * Sends one getnext and returns the OID string of the following object. It returns "" on
     * timeout, SNMP error, decode failure, a reply without exactly one binding, or a reply that
     * names reqOid itself. Callers loop on while ((nxt = getnext(nxt, c)).startsWith(prefix)), so
     * "" ends every walk, and the same-OID check ends a walk that would otherwise request the same
     * OID forever.
     */
    String getnext(String reqOid, String community) {
        // Fixed to true, so every failure here is printed.
        boolean report = true;
        MibPkt req = new MibPkt(0xA1, xid++, community);
        req.addOID(new MibOID(reqOid));
        
        byte response[] = mibQuery.querySNMP(ip, req);
        if (response == null) {
            if (report) System.out.println("*** timeout - no response from " + ip);
            return "";
        }

        try {
                MibList rsp = (MibList)MibItem.decode(response, 0);
                MibList body = (MibList)rsp.getValue().elementAt(2);
                long error = ((MibInteger)body.getValue().elementAt(1)).getValue();
                if (error != 0) {
                    if (report) {
                        if (error == 2) {
                            System.out.println("*** SNMP error - no such OID (+ " + reqOid + ")");
                        }
                        else {
                            System.out.println("*** SNMP error " + error);
                        }
                    }
                    return "";
                } else {
                    MibList varBinds = (MibList)body.getValue().elementAt(3);
                    // Exactly one binding is expected because the request carried one OID.
                    if (varBinds.getValue().size() != 1) {
                        System.out.println("*** serious error - wrong # of results to getnext " + reqOid);
                        return "";
                    }
                    Vector bind = ((MibList)varBinds.getValue().elementAt(0)).getValue();
                    MibOID oid = ((MibOID)bind.elementAt(0));
                    String oidString = oid.toString();
                    if (oidString.equals(reqOid)) return "";
                    return oidString;
                }
        } catch (Exception e) {
            System.out.println("*** Bad SNMP response from " + ip + " to OID+ " + reqOid);
            System.out.println("*** Bad SNMP response - aborting (OID+ = " + reqOid + ")");
            return "";
        }
    }
    

    /**
     * Runs the survey in a fixed order: the system group, default route and IP forwarding, address
     * table, interfaces, ARP table, bridge data if present, LLDP, connector-present and RMON
     * tables, and finally a wireless check. Only the first query can stop the survey, and later
     * failures are printed while the survey continues. Returns that first query's status, or 0
     * after closing the MibQuery.
     */
    int doDetail() {
        
        // System name is read first and acts as the reachability and credential check for the
        // whole survey.
        int er = get("1.3.6.1.2.1.1.5.0", "System Name", baseCommunity);
        // Any nonzero result, including -1 for a timeout or a local code, ends the survey here and
        // becomes the process exit status through run and main.
        if (er != 0) {
            System.out.println("abandoning further queries to this device");
            mibQuery.close();
            return er;
        }

        get("1.3.6.1.2.1.1.6.0", "Location", baseCommunity);
        get("1.3.6.1.2.1.1.1.0", "Description", baseCommunity);
        
        get("1.3.6.1.2.1.4.21.1.7.0.0.0.0", "Default Gateway (if any)", "no default gateway configured", baseCommunity);
        get("1.3.6.1.2.1.4.1.0", "IP Forwarding if 1, not if 2", baseCommunity);
        get("1.3.6.1.2.1.4.21.1.2.0.0.0.0", "Interface of Default Gateway (if any)", "no default gateway configured", baseCommunity);
        
        String ipadrs;

        System.out.println("\nlisting all local IP addresses (if none found, verify SNMP configured to report IP)");
        String nxt = "1.3.6.1.2.1.4.20.1.2";
        // The trailing dot in the prefix test makes OIDs of the next column, such as
        // ...4.20.1.3.x, end the walk rather than pass as entries.
        while ((nxt = getnext(nxt, baseCommunity)).startsWith("1.3.6.1.2.1.4.20.1.2.")) {
            ipadrs = nxt.substring("1.3.6.1.2.1.4.20.1.2.".length());
            System.out.println("found local ip address: " + ipadrs);
            get("1.3.6.1.2.1.4.20.1.2." + ipadrs, "Interface for IP", baseCommunity);
            get("1.3.6.1.2.1.4.20.1.3." + ipadrs, "NetMask for IP", baseCommunity);
        }
        System.out.println("end of list of IP addresses\n");

        String ifoid;
        
        get("1.3.6.1.2.1.2.1.0", "Number of interfaces", baseCommunity);
        
        System.out.println("listing all interfaces (if none found, verify SNMP configured to report interfaces)");
        nxt = "1.3.6.1.2.1.2.2.1.2";   // use ifDesc to list
        // Each suffix is an interface index, for example 3, which is then reused for the 32-bit
        // counters under 2.2.1 and the 64-bit counters and high speed under 31.1.1.1.
        while ((nxt = getnext(nxt, baseCommunity)).startsWith("1.3.6.1.2.1.2.2.1.2.")) {
            ifoid = nxt.substring("1.3.6.1.2.1.2.2.1.2.".length());
            System.out.println("found interface: " + ifoid);
            get("1.3.6.1.2.1.2.2.1.2." + ifoid, "Interface desc", baseCommunity);
            get("1.3.6.1.2.1.2.2.1.3." + ifoid, "Interface type (6=ethernet)", baseCommunity);
            get("1.3.6.1.2.1.2.2.1.5." + ifoid, "Interface speed (bits/sec)", baseCommunity);
            get("1.3.6.1.2.1.2.2.1.6." + ifoid, "Interface MAC", baseCommunity);
            get("1.3.6.1.2.1.2.2.1.10." + ifoid, "Interface recvd bytes", baseCommunity);
            get("1.3.6.1.2.1.2.2.1.14." + ifoid, "Interface In Errors", baseCommunity);
            get("1.3.6.1.2.1.2.2.1.16." + ifoid, "Interface xmitd bytes", baseCommunity);
            get("1.3.6.1.2.1.31.1.1.1.6." + ifoid, "Interface recvd bytes (64 bit)", baseCommunity);
            get("1.3.6.1.2.1.31.1.1.1.10." + ifoid, "Interface xmitd bytes (64 bit)", baseCommunity);
            get("1.3.6.1.2.1.31.1.1.1.15." + ifoid, "Interface HI speed in Mbps", baseCommunity);
        }
        System.out.println("end of list of interfaces\n");

        
        System.out.println("listing ARP table if any");
        System.out.println("for each entry, the IP address should match a range defined by a local IP address");
        System.out.println("and netmask above, and the interface number should match the interface reported");
        System.out.println("as the interface of such local IP address");
        nxt = "1.3.6.1.2.1.4.22.1.2";
        // ARP suffixes hold the interface index followed by the IP address, for example
        // 2.10.1.2.3, so the whole suffix is reused as one index.
        while ((nxt = getnext(nxt, baseCommunity)).startsWith("1.3.6.1.2.1.4.22.1.2.")) {
            String ifipoid = nxt.substring("1.3.6.1.2.1.4.22.1.2.".length());
            System.out.println("found target interface+IP: " + ifipoid);
            get("1.3.6.1.2.1.4.22.1.2." + ifipoid, "target MAC", baseCommunity);
        }
        System.out.println("end of ARP table\n");

        
        // Sorted and duplicate-free, so each VLAN's bridge table is walked once, in ascending
        // order.
        TreeSet<Integer> vlanSet = new TreeSet();
        nxt = "1.3.6.1.2.1.17";
        // A getnext from the bridge subtree root that returns an OID inside that subtree counts as
        // switch support; "" or an OID outside it means no bridge data.
        if (getnext(nxt, baseCommunity).startsWith(nxt + ".")) {

            System.out.println("looking for managed switch data");
            
            System.out.println("listing all switch ports");
            nxt = "1.3.6.1.2.1.17.1.4.1.2";
            while ((nxt = getnext(nxt, baseCommunity)).startsWith("1.3.6.1.2.1.17.1.4.1.2.")) {
                // The suffix is the bridge port number, which indexes both the interface mapping
                // and the optional path cost.
                String swport = nxt.substring("1.3.6.1.2.1.17.1.4.1.2.".length());
                System.out.println("\nfound port: " + swport);
                get("1.3.6.1.2.1.17.1.4.1.2." + swport, "interface number for port", baseCommunity);
                get("1.3.6.1.2.1.17.2.5.1.5." + swport, "spanning tree path cost for port (optional)", "no path cost declared", baseCommunity);
            }

            System.out.println("checking if it has a CISCO VLAN list");
            nxt = "1.3.6.1.4.1.9.9.46.1.3.1.1.3";
            // Same existence test applied to the VLAN table column; if nothing lies under it, the
            // bridge table is walked once with the plain community.
            if (getnext(nxt, baseCommunity).startsWith(nxt + ".")) {
                System.out.println("switch reports a CISCO VLAN list as follows");
                while ((nxt = getnext(nxt, baseCommunity)).startsWith("1.3.6.1.4.1.9.9.46.1.3.1.1.3.")) {
                    String vlanipoid = nxt.substring("1.3.6.1.4.1.9.9.46.1.3.1.1.3.".length());
                    System.out.println("found target mgt+vlan: " + vlanipoid);
                    String vlanTxt = getVal("1.3.6.1.4.1.9.9.46.1.3.1.1.3." + vlanipoid,baseCommunity);
                    System.out.println("mgt.vlan " + vlanipoid + " is type " + vlanTxt);
                    // The suffix is expected as two numbers, a management index and a VLAN, for
                    // example 1.20. Only entries whose value text is exactly "1" add the second
                    // number, 20, to vlanSet, and other shapes are skipped silently.
                    String s[] = vlanipoid.split("\\.");
                    if (s.length == 2) {
                        if ("1".equals(vlanTxt)) {
                            try {
                                // A non-numeric part makes the Integer constructor throw, and that
                                // entry is then reported and skipped.
                                vlanSet.add(new Integer(s[1]));
                            } catch (Exception e) {
                                System.out.println("bad OID 1.3.6.1.4.1.9.9.46.1.3.1.1.3." + vlanipoid + "=" + vlanTxt);
                            }
                        }
                    }
                }
                System.out.println("found " + vlanSet.size() + " VLANs:");
                Iterator it = vlanSet.iterator();
                while (it.hasNext()) {
                    Integer vlanInt = (Integer)it.next();
                    System.out.println("\nlisting all MAC as target known on VLAN " + vlanInt.toString());
                    // For VLAN 20 and community public, the walk runs with community public@20.
                    reportBridgeMib(baseCommunity + "@" + vlanInt.toString());  // use community vlan indexing, try every known VLAN
                }
            }
            else {
                System.out.println("no CISCO VLAN list reported");
                System.out.println("\nlisting all MAC as target known to switch");
                reportBridgeMib(baseCommunity);
            }
            
            get("1.3.6.1.2.1.17.4.2.0", "BridgeMIB Aging Time", baseCommunity);
            System.out.println();
            // The Q-Bridge walk uses only the base community and runs after all per-VLAN bridge
            // walks.
            reportQBridgeMib(baseCommunity);
        } else {
            System.out.println("unit does not report as a managed switch");
        }
        
        // These four run whether or not bridge data was found; each prints an empty section when
        // its table is absent.
        reportLocLLDP(baseCommunity);
        reportRemLLDP(baseCommunity);
        reportIfConnectorPresent(baseCommunity);
        reportPortInfo(baseCommunity);
        
         nxt = "1.2.840.10036";
        System.out.println("\nrequesting (getnext) " + nxt + " (check existence wireless MIB)");
        // Only a returned OID inside 1.2.840.10036 counts as a positive result; "" from any
        // failure counts as negative.
        if (getnext(nxt, baseCommunity).startsWith(nxt + ".")) {
            System.out.println("unit appears to be a wireless access point (1.2.840.10036)");
        }
        else {
            System.out.println("unit does not appear to be a wireless access point (1.2.840.10036)");
        }
        System.out.println("\n\n");
        mibQuery.close();
        
        return 0;
        
    }
    
    
    /**
     * Walks the forwarding table's port column, whose suffix is a MAC written as six decimal
     * bytes, for example 0.17.34.51.68.85. That suffix indexes both the address and port columns.
     * The community is a parameter so the walk can be repeated once per VLAN.
     */
    void reportBridgeMib(String community) {
            System.out.println("Start of Bridge");
            String nxt = "1.3.6.1.2.1.17.4.3.1.2";
            while ((nxt = getnext(nxt, community)).startsWith("1.3.6.1.2.1.17.4.3.1.2.")) {
                String decmac = nxt.substring("1.3.6.1.2.1.17.4.3.1.2.".length());
                get("1.3.6.1.2.1.17.4.3.1.1." + decmac, "HEX MAC address found", community);
                get("1.3.6.1.2.1.17.4.3.1.2." + decmac, "port number for MAC above", community);
            }
            System.out.println("End of Bridge");
    }
    
    /**
     * Walks the Q-Bridge forwarding port column, whose suffix is the VLAN followed by six decimal
     * MAC bytes. convertVlanAndMac decodes the VLAN and MAC from that suffix locally, so only the
     * port column is queried from the device.
     */
    void reportQBridgeMib(String community) {
            System.out.println("Start of Q-Bridge");
            String nxt = "1.3.6.1.2.1.17.7.1.2.2.1.2";
            while ((nxt = getnext(nxt, community)).startsWith("1.3.6.1.2.1.17.7.1.2.2.1.2.")) {
                String vlanAndDecmac = nxt.substring("1.3.6.1.2.1.17.7.1.2.2.1.2.".length());
                convertVlanAndMac(vlanAndDecmac);
                get("1.3.6.1.2.1.17.7.1.2.2.1.2." + vlanAndDecmac, "port number for MAC above", community);
            }
            System.out.println("End of Q-Bridge");
    }
    
    /**
     * Prints the VLAN and MAC from a seven-number suffix, plus a line shaped like get's output
     * under the address column OID, all built locally without a query. A suffix with any other
     * number of parts is reported and skipped.
     */
    void convertVlanAndMac(String oid) {
        String parts[] = oid.split("\\.");
        if (parts.length != 7){
            System.out.println("Invalid string: " + oid);
            return;
        }
        else{
            System.out.println();
            System.out.println("VLAN: " + parts[0]);
            System.out.print("MAC: ");
            String valString = "";
            for(int i = 1; i < 7; i++){
                // Prefixing "0" and keeping the last two hex digits pads single digits: 5 becomes
                // "05", and 171 becomes "0AB" and then "AB". A value above 255, such as 300, keeps
                // only "2C". A non-numeric part throws NumberFormatException out of this method.
                String temp = "0" + Integer.toHexString(Integer.parseInt(parts[i])).toUpperCase();
                System.out.print(temp.substring(temp.length() - 2));
                // The console shows the dash-separated uppercase form, while valString collects
                // the lowercase form run together, for example 0011ab..., for the summary line.
                valString += temp.substring(temp.length() - 2).toLowerCase();
                if(i != 6) System.out.print("-");
                else System.out.println();
            }
            System.out.println("1.3.6.1.2.1.17.7.1.2.2.1.1." + oid + ": [OctetString] HEX:" + valString);
        }
    }
    
    /**
     * Reads four scalar local-system objects, then walks the local port table. Each suffix there
     * is a local port number, which indexes three columns.
     */
    void reportLocLLDP(String community) {
            System.out.println();
            System.out.println("Start of LLDP Local System Data");
            get("1.0.8802.1.1.2.1.3.1.0", "lldpLocChassisIdSubtype", community);
            get("1.0.8802.1.1.2.1.3.2.0", "lldpLocChassisId", community);
            get("1.0.8802.1.1.2.1.3.3.0", "lldpLocSysName", community);
            get("1.0.8802.1.1.2.1.3.4.0", "lldpLocSysDesc", community);
            String nxt = "1.0.8802.1.1.2.1.3.7.1.2";
            while ((nxt = getnext(nxt, community)).startsWith("1.0.8802.1.1.2.1.3.7.1.2.")) {
                String locPortNum = nxt.substring("1.0.8802.1.1.2.1.3.7.1.2.".length());
                System.out.println();
                System.out.println("Local Port Number: " + locPortNum);
                get("1.0.8802.1.1.2.1.3.7.1.2." + locPortNum, "lldpLocPortIdSubtype for Local Port Number: " + locPortNum, community);
                get("1.0.8802.1.1.2.1.3.7.1.3." + locPortNum, "lldpLocPortId for Local Port Number: " + locPortNum, community);
                get("1.0.8802.1.1.2.1.3.7.1.4." + locPortNum, "lldpLocPortDesc for Local Port Number: " + locPortNum, community);
            }
            System.out.println("End of LLDP Local System Data");
    }
    
    /**
     * Walks remote LLDP entries through the chassis-subtype column. The suffix holds three
     * numbers: time mark, local port number and remote index, for example 0.5.1. The middle number
     * labels the output and the whole suffix indexes all seven columns.
     */
    void reportRemLLDP(String community) {
            System.out.println();
            System.out.println("Start of LLDP Remote Systems Data");
            String nxt = "1.0.8802.1.1.2.1.4.1.1.4";
            while ((nxt = getnext(nxt, community)).startsWith("1.0.8802.1.1.2.1.4.1.1.4.")) {
                String index = nxt.substring("1.0.8802.1.1.2.1.4.1.1.4.".length());
                String parts[] = index.split("\\.");
                // An entry whose suffix does not split into three parts is printed and skipped,
                // and the walk continues from that OID.
                if (parts.length != 3){
                    System.out.println("Invalid index: " + index);
                }
                else{
                    System.out.println();
                    System.out.println("Local Port Number: " + parts[1]);
                    get("1.0.8802.1.1.2.1.4.1.1.4." + index, "lldpRemChassisIdSubtype for Local Port Number: " + parts[1], community);
                    get("1.0.8802.1.1.2.1.4.1.1.5." + index, "lldpRemChassisId for Local Port Number: " + parts[1], community);
                    get("1.0.8802.1.1.2.1.4.1.1.6." + index, "lldpRemPortIdSubtype for Local Port Number: " + parts[1], community);
                    get("1.0.8802.1.1.2.1.4.1.1.7." + index, "lldpRemPortId for Local Port Number: " + parts[1], community);
                    get("1.0.8802.1.1.2.1.4.1.1.8." + index, "lldpRemPortDesc for Local Port Number: " + parts[1], community);
                    get("1.0.8802.1.1.2.1.4.1.1.9." + index, "lldpRemSysName for Local Port Number: " + parts[1], community);
                    get("1.0.8802.1.1.2.1.4.1.1.10." + index, "lldpRemSysDesc for Local Port Number: " + parts[1], community);
                }
            }
            System.out.println("End of LLDP Remote Systems Data");
    }
    
    /**
     * Walks the connector-present column; each suffix is an interface index and is read back
     * individually.
     */
    void reportIfConnectorPresent(String community) {
            System.out.println();
            System.out.println("Start of IfConnectorPresent Information");
            String nxt = "1.3.6.1.2.1.31.1.1.1.17";
            while ((nxt = getnext(nxt, community)).startsWith("1.3.6.1.2.1.31.1.1.1.17.")) {
                String index = nxt.substring("1.3.6.1.2.1.31.1.1.1.17.".length());
                System.out.println();
                System.out.println("IfIndex: " + index);
                get("1.3.6.1.2.1.31.1.1.1.17." + index, "ifConnectorPresent ", community);
            }
            System.out.println();
            System.out.println("End of IfConnectorPresent Information");
    }
    
    /**
     * Walks the RMON ether-stats CRC alignment error column; each suffix indexes a single read of
     * that column.
     */
    void reportPortInfo(String community) {
            System.out.println();
            System.out.println("Start of RMON Information");
            String nxt = "1.3.6.1.2.1.16.1.1.1.8";
            while ((nxt = getnext(nxt, community)).startsWith("1.3.6.1.2.1.16.1.1.1.8.")) {
                String index = nxt.substring("1.3.6.1.2.1.16.1.1.1.8.".length());
                System.out.println();
                System.out.println("IfIndex: " + index);
                get("1.3.6.1.2.1.16.1.1.1.8." + index, "etherstats crc align errors ", community);
            }
            System.out.println();
            System.out.println("End of RMON Information");
    }
    
    
    /**
     * Clears the V3Data cache and prints the banner. At least a community and an IP are required,
     * and fewer arguments print usage and return 1. A third argument of exactly /logtime enables
     * timing, and anything else in that position is ignored. Returns doDetail's status.
     */
    int run(String[] args) {
        
        V3Data.clearCache();
        System.out.println("Intravue SNMP Query Test Report utility version " + version);
        if (args.length < 2) {
            usage();
            return 1;
        }

        if (args.length > 2 && args[2].equals("/logtime")) logTime = true;
        baseCommunity = args[0];
        ip = args[1];
        
        printHeader();

        return doDetail();

    }
    
    public static void main (String[] args) {
        // run's status becomes the exit code: 0 after a full survey, 1 for missing arguments, or
        // the first query's failure status.
        System.exit((new miblist()).run(args));
    }

    /**
     * Runs the report and returns its printed text instead of writing it to the console; run's
     * status is discarded. System.out is replaced by an in-memory stream for the whole run and put
     * back afterwards, so output from other threads in that time is captured as well.
     */
    public static String exec (String[] args) {
        ByteArrayOutputStream bar = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bar);
        PrintStream saveOut = System.out;
        System.setOut(out);
        (new miblist()).run(args);
        System.setOut(saveOut);
        // toString decodes with the platform default charset, the same one the PrintStream used to
        // encode, since neither names a charset.
        return bar.toString();
    }

}
