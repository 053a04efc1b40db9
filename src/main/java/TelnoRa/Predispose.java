/*
 * Parses predisposition text into a MAC-range list and an IP-to-level map held in static fields,
 * then answers lookups of an SNMP suppression level for a MAC or an IpG. init, or loadFromFile,
 * which feeds it a file, must run before lookups see any data. Each init call first clears both
 * tables, builds fresh ones locally, and installs them only if every line matched a pattern.
 * Lookups return null when nothing applies, and hasOverrides and hasMacOverrides report whether
 * the tables hold entries.
 */
package TelnoRa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// TelnoRa.Predispose -- Predisposition information

/*

    CODING
        in contents, each line contains one predisposition directive.

        the contents may be blank-padded.
        Comments may be introduced on a line by a "#"; the
        "#" and all subsequent characters in a line are ignored.

        each non-blank data line must match one of the following patterns:
            mac <mac-lo> to <mac-hi> SNMP.suppress=<level>
            ip <ip-addr>(:<netgroup>)? SNMP.suppress=<level>

    USAGE
        Predispose.init(<contents>)   or   Predispose.loadFromFile(<fileName>)

        Integer suppressLevel = Predispose.getSNMPSuppress(Mac macAddrObj)

        Integer suppressLevel = Predispose.getSNMPSuppress(String macAddrText)

        Integer suppressLevel = Predispose.getSNMPSuppress(IpG ipg)
*/

public class Predispose {
    // map a MAC range or an ip to a SNMP suppression level

    public static class MacRange {
        /**
         * Both bounds are inclusive, as getSNMPSuppress checks them.
         */
        Mac lowMac;
        Mac highMac;
        int snmpSuppress;
        MacRange(Mac lowMac, Mac highMac, int snmpSuppress) {
            this.lowMac = lowMac;
            this.highMac = highMac;
            this.snmpSuppress = snmpSuppress;
        }
    }

    /**
     * Kept in file order, so the first range containing a MAC decides its level.
     */
    public static List<MacRange> ranges = new ArrayList<MacRange>();
    /**
     * A later ip line with an equal IpG key replaces the earlier level.
     */
    public static Map<IpG,Integer> suppressMap = new HashMap<IpG,Integer>();

    public static void init(String contents) {
        BufferedReader rdr = new BufferedReader(new StringReader(contents));
        init(rdr);
    }

    public static void init(BufferedReader rdr) {
        // Clearing first means a failed parse leaves both tables empty rather than holding the
        // previous load.
        ranges.clear();
        suppressMap.clear();

        List<MacRange>     locRanges     = new ArrayList<MacRange>();
        Map<IpG,Integer>   locSuppressMap = new HashMap<IpG,Integer>();

        boolean ok = true;
        while (true) {
            String line;
            try {
                // A read error stops parsing but leaves ok true, so the lines read so far are
                // installed.
                line = rdr.readLine();
                if (line == null) break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            // Strips everything from the first # to the end of the line before trimming; a line
            // left empty then matches \s* and is skipped.
            line = line.replaceFirst("#.*$", "");
            line = line.trim();

            Pattern p;
            Matcher m;

            p = Pattern.compile("\\s*");
            m = p.matcher(line);
            if (m.matches()) {
                continue;
            }

            // range
            p = Pattern.compile("mac\\s+(" +
                    "[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F]:" +
                    "[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F])" +
                    "\\s+to\\s+(" +
                    "[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F]:" +
                    "[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F]:[0-9a-fA-F][0-9a-fA-F])" +
                    "\\s+SNMP\\.suppress=(\\d+)");
            m = p.matcher(line);
            // Both MACs must be six colon-separated hex pairs; a suppress number too large for an
            // int makes Integer.parseInt throw out of init.
            if (m.matches()) {
                String macLoTxt  = m.group(1);
                String macHiTxt  = m.group(2);
                String suppressCodeTxt = m.group(3);

                Mac macLo = Mac.createMac(macLoTxt);
                Mac macHi = Mac.createMac(macHiTxt);
                int suppressCode = Integer.parseInt(suppressCodeTxt);

                MacRange range = new MacRange(macLo, macHi, suppressCode);
                locRanges.add(range);

                continue;
            }

            // IP SNMP.suppress

            p = Pattern.compile("ip\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)(?::(\\d+))?\\s+SNMP\\.suppress=(\\d+)");
            m = p.matcher(line);
            if (m.matches()) {
                String ipTxt = m.group(1);
                String netgroupTxt = m.group(2);
                if (netgroupTxt == null) {
                    netgroupTxt = "0";
                }
                int netgroup = Integer.parseInt(netgroupTxt);
                String suppressTxt = m.group(3);

                IpG ipg = IpG.createIpG(ipTxt, netgroup);
                int suppress = Integer.parseInt(suppressTxt);
                locSuppressMap.put(ipg, suppress);

                continue;
            }

            // An unmatched line marks the whole load failed, but parsing continues so every bad
            // line is logged.
            Log.log("bad pattern in Predispose data : " + line);
            ok = false;
        }

        // Installs the fresh tables only on success; e.g. two good lines and one bad line install
        // nothing.
        if (ok) {
            ranges = locRanges;
            suppressMap = locSuppressMap;
        }
    }

    public static void loadFromFile(String fileName) {
        try {
            // A missing or unreadable file empties both tables through init with empty text
            // instead of raising an error.
            if (!(new File(fileName)).canRead()) {
                Predispose.init("");
                return;
            }
            try (BufferedReader rdr = new BufferedReader(new FileReader(fileName))) {
                init(rdr);
            }
        } catch(Exception e) {
            // Open, read or parse exceptions are logged; init may already have cleared the tables
            // by then.
            Log.logTrace(e);
        }
    }

    public static Integer getSNMPSuppress(Mac mac) {
        for (MacRange r: ranges) {
            // Skips a range unless mac is at or above lowMac and at or below highMac; a mac whose
            // compare against highMac is 0 still matches.
            if (mac.compare(r.lowMac) < 0) continue;
            if (mac.compare(r.highMac) > 0) continue;

            return r.snmpSuppress;
        }

        return null;
    }

    /**
     * Returns null without consulting the ranges when Mac.createMac yields null.
     */
    public static Integer getSNMPSuppress(String macTxt) {
        Mac mac = Mac.createMac(macTxt);
        Integer snmpSuppress = null;
        if (mac != null) {
            snmpSuppress = getSNMPSuppress(mac);
        }
        return snmpSuppress;
    }

    /**
     * Returns null for an IpG that no ip line set.
     */
    public static Integer getSNMPSuppress(IpG ipg) {
        return suppressMap.get(ipg);
    }

    public static boolean hasOverrides() {
        // true if we have any predisposition information
        return !ranges.isEmpty() || !suppressMap.isEmpty();
    }

    public static boolean hasMacOverrides() {
        // true if we have predisposition information by MAC address
        return !ranges.isEmpty();
    }

}
