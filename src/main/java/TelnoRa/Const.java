/*
 * Holds one shared constant, numViews, fixed at the value nine.
 */
package TelnoRa;

public class Const {

  public static final int numViews = 9;
}
