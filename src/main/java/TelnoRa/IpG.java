package TelnoRa;

/**
 * IpG is an Ip together with a Network Group.
 */
public class IpG implements Comparable<IpG> {

  public Ip ip;
  public int netGrp;

  public static IpG createIpG(String ip, int netGrp) {
    IpG ipg = new IpG();
    // Ip may be null here when the text does not parse.
    ipg.ip = Ip.createIp(ip);
    ipg.netGrp = netGrp;
    return ipg;
  }

  public static IpG createIpG(Ip ip, int netGrp) {
    IpG ipg = new IpG();
    ipg.ip = ip;
    ipg.netGrp = netGrp;
    return ipg;
  }

  @Override
  //compare IpG Objects
  public int compareTo(IpG ipg) {
    // Ordered by network group first, then by address.
    if (netGrp == ipg.netGrp) {
      return ip.compareTo(ipg.ip);
    } else {
      // Higher group numbers sort first, so group order is descending.
      return ipg.netGrp > netGrp ? 1 : -1;
    }
  }

  /**
   * nextHigher returns the next higher Ip, preserving the netGrp; this IpG is not
   * affected
   *
   * @return a new IpG with the next higher Ip
   */
  public IpG nextHigher() {
    return createIpG(ip.nextHigher(), netGrp);
  }

  @Override
  // toString for display, no netgrp information
  public String toString() {
    return ip.toString();
  }

  // toIpGString includes the netgrp when it is set
  public String toIpGString() {
    if (netGrp > 0) {
      return ip.toString() + "@" + netGrp;
    } else {
      return ip.toString();
    }
  }

  @Override
  public int hashCode() {
    int hc = ip.hashCode();
    // Adds the group so the same address in different groups usually hashes apart.
    hc += 999 * netGrp;
    return hc;
  }

  public boolean equals(IpG ipg) {
    if (!(ipg instanceof IpG)) {
      return false;
    }
    return 0 == compareTo(ipg);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof IpG)) {
      return false;
    }
    IpG ipg = (IpG) o;
    return 0 == compareTo(ipg);
  }

  public String toOidvalString() {
    if (netGrp == 0) {
      return ip.toString();
    } else {
      return ip.toString() + "@" + Integer.toString(netGrp);
    }
  }
}
