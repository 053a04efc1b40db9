/*
 * Holds the version string that miblist prints in its startup banner.
 */
package braroro;

public class Version {
    
    public final static String miblistVersion = "V2.09 1/11/19";
    
}
