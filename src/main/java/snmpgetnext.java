/**
 * Default-package entry point that hands all arguments to braroro.snmpgetnext.
 */
public class snmpgetnext {
  
  public static void main(String[] args) {
    braroro.snmpgetnext.main(args);
  }

}
