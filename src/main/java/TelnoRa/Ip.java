/*
 * Represents an IPv4 address as four ints in ipPart, most significant octet first. It can be built
 * from ints, bytes, longs, dotted text or another Ip. Ordering, equality and hashing all work from
 * those octets. The subnet helpers combine them with a netmask to get network and broadcast
 * addresses, which isSeenBy then compares against. Each helper that returns an Ip builds a new one
 * and leaves this one unchanged.
 */
package TelnoRa;

public class Ip implements Comparable<Ip> {

  public int[] ipPart = new int[4];

  public Ip(Ip ip) {
    // Goes through the int[] constructor, so the new Ip gets its own copy of the octets.
    this(ip.ipPart);
  }

  public Ip(int[] parts) {
    System.arraycopy(parts, 0, ipPart, 0, 4);
  }

  public Ip(byte[] bytes) {
    for (int i = 0; i < 4; i++) {
      // Masking with 0xff turns signed bytes into 0 to 255; for example, byte -64 becomes 192.
      ipPart[i] = 0xff & bytes[i];
    }
  }

  public Ip(long[] longs) {
    for (int i = 0; i < 4; i++) {
      ipPart[i] = (int) (0xff & longs[i]);
    }
  }

  public Ip(String ipTxt) {
    String[] s = ipTxt.split("\\.");
    for (int i = 0; i < 4; i++) {
      // The text needs at least four dot-separated numbers: fewer throws
      // ArrayIndexOutOfBoundsException, a non-number throws NumberFormatException, and parts past
      // the fourth are ignored.
      ipPart[i] = Integer.parseInt(s[i]);
    }
  }

  public Ip() {
    this(new int[4]);
  }

  @Override
  public int hashCode() {
    return ipPart[3] | ipPart[2] << 8 | ipPart[1] << 16 | ipPart[0] << 24;
  }

  public boolean equals(Ip ip) {
    if (!(ip instanceof Ip)) {
      return false;
    }
    return 0 == compareTo(ip);

  }

  @Override
  public boolean equals(Object ipObj) {
    if (!(ipObj instanceof Ip)) {
      return false;
    }
    Ip ip = (Ip) ipObj;

    return 0 == compareTo(ip);
  }

  // return 1 if this > ip
  // return 0 if this = ip
  // return -1 is this < ip
  @Override
  public int compareTo(Ip ip) {
    int thisLen = ipPart.length;
    int ipLen = ip.ipPart.length;
    for (int i = 0; i < thisLen; i++) {
      if (ipPart[i] > ip.ipPart[i]) {
        return 1;
      }
      if (ipPart[i] < ip.ipPart[i]) {
        return -1;
      }
    }
    if (thisLen == ipLen) {
      return 0;
    } else {
      return -1;
    }
  }

  // returns the next higher ip, wrapping around after 255.255.255.255
  public Ip nextHigher() {

    Ip r = new Ip(this);
    // increment last digit, carrying into the higher digits
    for (int i = 0; i < 4; i++) {
      int ix = 3 - i;
      r.ipPart[ix] = (r.ipPart[ix] + 1) % 256;
      if (r.ipPart[ix] != 0) //didn't overflow
      {
        break;
      }
    }

    return r;
  }

  // does Ip Network Layer and NetMask calculation
  public Ip networkIp(Ip netmask) {
    Ip r = new Ip(this);
    for (int i = 0; i < 4; i++) {
      r.ipPart[i] &= netmask.ipPart[i];
    }
    return r;
  }

  // does Ip Network Layer and NetMask calculation
  public Ip broadcastIp(Ip netmask) {
    Ip r = new Ip(this);
    for (int i = 0; i < 4; i++) {
      r.ipPart[i] |= 255 - netmask.ipPart[i];
    }
    return r;
  }

  private static String canonicalIp(String ipTxt) {
    return new Ip(ipTxt).toString();
  }

  @Override
  public String toString() {
    return ipPart[0] + "."
            + ipPart[1] + "."
            + ipPart[2] + "."
            + ipPart[3];
  }

  // true if this ip lies strictly between the network and broadcast ip of dest
  public boolean isSeenBy(Ip destIp, Ip destNetmask) {
    Ip destBroadcast = destIp.broadcastIp(destNetmask);
    Ip destNetwork = destIp.networkIp(destNetmask);
    if (this.compareTo(destNetwork) > 0 && this.compareTo(destBroadcast) < 0) {
      return true;
    }
    return false;

  }

  public static Ip createIp(String ipTxt) {
    try {
      // Unparsable text gives null here instead of an exception.
      return new Ip(ipTxt);
    } catch (Exception e) {
      return null;
    }
  }

  public String asGhostString() {
    return ipPart[0] + "-"
            + ipPart[1] + "-"
            + ipPart[2] + "-"
            + ipPart[3];
  }

  public byte[] asByteArray() {
    byte b[] = new byte[4];
    for (int i = 0; i < 4; i++) {
      // The cast keeps the low eight bits, so 200 is stored as byte -56.
      b[i] = (byte) ipPart[i];
    }
    return b;
  }
}
