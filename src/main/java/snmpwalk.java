/**
 * Default-package entry point that hands all arguments to braroro.snmpwalk.
 */
public class snmpwalk {
  
  public static void main(String[] args) {
    braroro.snmpwalk.main(args);
  }
}
