/**
 * Default-package entry point that hands all arguments to braroro.miblist.
 */
public class miblist {

  public static void main(String[] args) {
    braroro.miblist.main(args);
  }
}
