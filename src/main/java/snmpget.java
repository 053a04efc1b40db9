/**
 * Default-package entry point that hands all arguments to braroro.snmpget.
 */
public class snmpget {
  
  public static void main(String[] args) {
    braroro.snmpget.main(args);
  }

}
