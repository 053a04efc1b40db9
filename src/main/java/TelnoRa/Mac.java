/*
 * Holds a six-octet MAC address as ints and converts it between text and byte forms. Text may be
 * "HEX:" followed by twelve hex digits, six colon-separated hex octets, or six space-separated
 * ones. Any other layout, or a parse error, leaves the address all zeros, which isNullMac reports.
 * Equality and ordering compare the octets in order. The output methods give dotted decimal,
 * upper-case space-separated hex, and lower-case colon-separated hex.
 */
package TelnoRa;

public class Mac implements Comparable {

  private int[] macPart = new int[6];

  public Mac(String macTxt) {
    try {
      if (macTxt.startsWith("HEX:")) {
        for (int i = 0; i < 6; i++) {
            // Each octet takes two characters after the four-character prefix, from position 4+2i
            // to 6+2i; for example, HEX:001A2B3C4D5E gives 00, 1A, 2B and so on.
            macPart[i] = Integer.parseInt(macTxt.substring(4 + 2 * i, 6 + 2 * i), 16);
        } 
    } else {
      String[] s = macTxt.split(":");
      if (s.length == 6) {
        for (int i = 0; i < 6; i++) {
          macPart[i] = Integer.parseInt(s[i], 16);
        }
      } else {
        // Tried only when the colon split did not give exactly six parts.
        s = macTxt.split(" ");
        if (s.length == 6) {
          for (int i = 0; i < 6; i++) {
            macPart[i] = Integer.parseInt(s[i], 16);
          }
        }
      }
    }
    } catch(Exception e) {
      macPart = new int[6]; // a partly parsed address is dropped, as any other layout
    }
  }

  public Mac(byte[] bytes) {
    for (int i = 0; i < 6; i++) {
      macPart[i] = 0xff & bytes[i];
    }
  }
 
  public Mac(int[] parts) {
    System.arraycopy(parts, 0, this.macPart, 0, 6);
  }
  
  public Mac(long[] longs) {
    for (int i = 0; i < 6; i++) {
      // The long is cast to int before masking, so only its low eight bits are kept.
      macPart[i] = 0xff & ((int) longs[i]);
    }
  }
  
  public Mac(Mac mac) {
    this(mac.macPart);
  }
  
  public String asDecimal6() {
    return "" + macPart[0] + "." +
        macPart[1] + "." +
        macPart[2] + "." +
        macPart[3] + "." +
        macPart[4] + "." +
        macPart[5];
  }
  
  public String asIntravueFormat() {
    char[] ucHex = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < 6; i++) {
      if (i > 0) {
        sb.append(' ');
      }
      // Writes the high nibble and then the low nibble, so octet 171 prints as AB.
      sb.append(ucHex[0xf & (macPart[i] >> 4)]);
      sb.append(ucHex[0xf & macPart[i]]);
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object macObj) {
    if (!(macObj instanceof Mac)) {
      return false;
    }
    Mac mac = (Mac) macObj;
    return 0 == compare(mac);
  }

  @Override
  public int hashCode() {
    // Only the last four octets feed the hash, so addresses that differ only in the first two
    // share a hash, and equals still tells them apart.
    return macPart[5] | macPart[4] << 8 | macPart[3] << 16 | macPart[2] << 24;
  }
  // return 1 if this > mac
  // return 0 if this = mac
  // return -1 is this < mac

  public int compare(Mac mac) {
    int thisLen = macPart.length;
    int macLen = mac.macPart.length;
    for (int i = 0; i < thisLen; i++) {
      if (macPart[i] > mac.macPart[i]) {
        return 1;
      }
      if (macPart[i] < mac.macPart[i]) {
        return -1;
      }
    }
    if (thisLen == macLen) {
      return 0;
    } else {
      return -1;
    }
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < 6; i++) {
      if (i > 0) {
        sb.append(":");
      }
      // Each nibble is printed separately, so small octets keep a leading zero; for example, 10
      // becomes 0a.
      sb.append(Integer.toString(0xf & (macPart[i] >> 4), 16));
      sb.append(Integer.toString(0xf & macPart[i], 16));
    }
    return sb.toString();
  }

  @Override
  public int compareTo(Object o) {
    // An argument that is not a Mac fails this cast with ClassCastException.
    Mac mac = (Mac) o;
    return compare(mac);
  }

  public static Mac createMac(String macTxt) {
    try {
      return new Mac(macTxt);
    } catch (Exception e) {
      return null;
    }
  }

  public boolean isNullMac() {
    for (int p : macPart) {
      if (p != 0) {
        return false;
      }
    }
    return true;
  }

  public byte[] asByteArray() {
    byte[] b = new byte[6];
    for (int i = 0; i < 6; i++) {
      b[i] = (byte) macPart[i];
    }
    return b;
  }
 
}
