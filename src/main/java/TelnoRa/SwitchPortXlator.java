package TelnoRa;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// TelnoRa.SwitchPortXlator -- Port translation class for IvTools

/*

    CODING
        in contents, each non-blank line contains either a host, as IP address,
        or an instance index mapping or VLAN ID(s) for the current host.

        each non-blank line must match the following patterns with the
        following interpretations:

            [<ip-addr>(:<netgroup>)]
            <instance-index>-><g num>
            vlan:<vlan-id>(,<vlan-id>)*

        g nums must be unique within a switch to avoid collisions.

        the contents may be blank-padded. Comments may be introduced
        on a line by a "#"; the "#" and all subsequent characters in
        a line are ignored.

        Each line beginning with "[" introduces a new ip address.
        All group definitions following are for this switch

        If no group numbers are defined for a switch, g num == instance index

        Example:
            [10.1.2.3:5]
            1->6
            2->7
            3->8   # this comment ignored

    USAGE
    Usual usage:
        Map<IpG, Map<Integer, Integer>> groupMap  = SwitchPortXlator.getGroupMap();
        Map<IpG, Map<Integer, Integer>> portMap   = SwitchPortXlator.getPortMap();

        int gportNum = SwitchPortXlator.port2Group(IpG ip, port);
        int  portNum = SwitchPortXlator.group2Port(IpG ip, gport);
        List<Integer> vlanList = SwitchPortXlator.ip2vlan(IpG ip)
*/

public class SwitchPortXlator {
    private static Map<IpG, Map<Integer, Integer>> groupMap  = new HashMap<IpG, Map<Integer, Integer>>();
    private static Map<IpG, Map<Integer, Integer>> portMap   = new HashMap<IpG, Map<Integer, Integer>>();
    /**
     * Unlike the group and port maps, not cleared at the start of init, so a failed parse keeps
     * the old VLANs.
     */
    private static Map<IpG, List<Integer>>         vlanMap   = new HashMap<IpG, List<Integer>>();

    public static Map<IpG, Map<Integer, Integer>> getGroupMap() {
        return groupMap;
    }
    public static Map<IpG, Map<Integer, Integer>> getPortMap() {
        return portMap;
    }
    public static Map<IpG,List<Integer>> getVlanMap() {
        return vlanMap;
    }

    public static void init(String contents) {
        BufferedReader rdr = new BufferedReader(new StringReader(contents));
        init(rdr);
    }

    public static void init(BufferedReader rdr) {
        // Cleared first, so on a failed parse port and group lookups fall back to identity for
        // every switch.
        groupMap.clear();
        portMap.clear();

        Map<IpG,Map<Integer,Integer>>  locGroupMap  = new HashMap<IpG,Map<Integer,Integer>>();
        Map<IpG,Map<Integer,Integer>>  locPortMap   = new HashMap<IpG,Map<Integer,Integer>>();
        Map<Integer,Integer> curGroupSubMap = null;
        Map<Integer,Integer> curPortSubMap  = null;
        Map<IpG,List<Integer>>         locVlanMap   = new HashMap<IpG,List<Integer>>();

        IpG curIp = null;
        boolean ok = true;
        while (true) {
            String line;
            try {
                line = rdr.readLine();
                if (line == null) break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

            line = line.replaceFirst("#.*$", "");
            line = line.trim();

            Pattern p;
            Matcher m;

            p = Pattern.compile("\\s*");
            m = p.matcher(line);
            if (m.matches()) {
                continue;
            }

            // ip address and subnet group
            p = Pattern.compile("\\[(\\d+\\.\\d+\\.\\d+\\.\\d+)(?::(\\d+))?\\]");
            m = p.matcher(line);
            if (m.matches()) {
                String ipTxt = m.group(1);
                String netGrpTxt = m.group(2);

                int netGrp = 0;
                if (netGrpTxt != null) {
                    netGrp = Integer.parseInt(netGrpTxt);
                }

                IpG ip = IpG.createIpG(ipTxt, netGrp);
                curIp = ip;
                // A repeated [ip] header starts fresh submaps, which replace the earlier section's
                // mappings for that switch.
                curGroupSubMap = new HashMap<Integer,Integer>();
                curPortSubMap = new HashMap<Integer,Integer>();
                locGroupMap.put(ip, curGroupSubMap);
                locPortMap.put(ip, curPortSubMap);
                continue;
            }

            // group definition
            p = Pattern.compile("(\\d+)->(\\d+)");
            m = p.matcher(line);
            if (m.matches()) {
                if (curGroupSubMap == null) {
                    Log.log("group definition before ip in SwitchPortXlat data : " + line);
                    ok = false;
                    continue;
                }
                String fromTxt = m.group(1);
                String toTxt = m.group(2);
                Integer fromInt = new Integer(fromTxt);
                Integer toInt = new Integer(toTxt);
                curGroupSubMap.put(fromInt, toInt);
                // Reverse map keeps the first port mapped to a group; with "1->6" then "2->6",
                // group 6 maps back to port 1.
                if (!curPortSubMap.containsKey(toInt)) {
                    curPortSubMap.put(toInt, fromInt);
                }
                continue;
            }

            // VLAN spec
            p = Pattern.compile("vlan:(\\d+(?:,\\d+)*)?");
            m = p.matcher(line);
            if (m.matches()) {
                List<Integer> vlanList = new ArrayList<Integer>();
                String s = m.group(1);
                if (s != null) {
                    String[] ss = s.split(",");
                    for (int i = 0; i < ss.length; i++) {
                        vlanList.add(Integer.parseInt(ss[i]));
                    }
                }
                // Checked after parsing the ids, so an out-of-int-range id throws even when no ip
                // has been seen.
                if (curIp == null) {
                    Log.log("vlan definition before ip in SwitchPortXlat data : " + line);
                    ok = false;
                    continue;
                }
                locVlanMap.put(curIp, vlanList);
                continue;
            }

            Log.log("bad pattern in SwitchPortXlat data : " + line);
            ok = false;
        }

        if (ok) {
            groupMap  = locGroupMap;
            portMap   = locPortMap;
            vlanMap   = locVlanMap;
        }
    }

    public static int   port2Group(IpG ip, int port) {
        Integer groupInt = port2GroupInt(ip, port);
        // Returns 0 only for a null port, which cannot happen from an int; otherwise unmapped
        // ports pass through unchanged.
        if (groupInt == null) return 0;
        return groupInt;
    }

    /**
     * Identity fallback: a switch or port without an entry returns the port itself, so "If no
     * group numbers are defined, g num == instance index".
     */
    public static Integer port2GroupInt(IpG ip, Integer portInt) {
        Map<Integer,Integer> groupSubMap = groupMap.get(ip);

        if (portInt != null && groupSubMap != null) {
            Integer groupInt = groupSubMap.get(portInt);
            if (groupInt != null) return groupInt;
        }

        return portInt;
    }

    public static int group2Port(IpG ip, int group) {
        Integer portInt = group2PortInt(ip, group);
        if (portInt == null) return 0;
        return portInt;
    }

    /**
     * Same identity fallback as port2GroupInt, so a group with no reverse entry is taken as its
     * own port.
     */
    public static Integer group2PortInt(IpG ip, Integer groupInt) {
        Map<Integer,Integer> portSubMap = portMap.get(ip);

        if (groupInt != null && portSubMap != null) {
            Integer portInt = portSubMap.get(groupInt);
            if (portInt != null) return portInt;
        }

        return groupInt;
    }

    /**
     * Null when the switch has no vlan line.
     */
    public static List<Integer> ip2vlan(IpG ip) {
        return vlanMap.get(ip);
    }

    /**
     * Unlike Predispose, a missing file throws before init runs and is only logged, so the
     * previous maps stay in place.
     */
    public static void loadFromFile(String fileName) {
        try (BufferedReader rdr = new BufferedReader(new FileReader(fileName))) {
            init(rdr);
        } catch(Exception e) {
            Log.logTrace(e);
        }
    }

    /**
     * Looks at group definitions only; a switch header with no mapping lines still counts, but
     * VLAN data alone does not.
     */
    public static boolean hasOverrides() {
        return !groupMap.isEmpty();
    }
}
