/**
 * Default-package entry point that hands all arguments to braroro.snmpbulkget.
 */
public class snmpbulkget {
  
  public static void main(String[] args) {
    braroro.snmpbulkget.main(args);

  }
}
