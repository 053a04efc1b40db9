/*
 * Maintains rows of the looplink table. Each row pairs a descid and port with a second descid2 and
 * port2, plus a parent, two interface descriptions and an isloop flag. All methods take a
 * Connection from the caller and close the statements they open. A delete by descid and port
 * removes any row where that pair appears on either side. insertEntry first clears the rows
 * touching either endpoint, then adds the new row in one transaction. insertEntryWithCheck does
 * this only when an identical row is not already present.
 */
package TelnoRa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LoopLink {
  

  static String selectAll =
    "select * from looplink;";
  
  /**
   * Each endpoint is bound twice, so a descid and port pair matches whether it was stored first or
   * second.
   */
  static String deleteEntry =
      "delete from looplink where (descid=? and port=?) or (descid2=? and port2=?);";
  
  static String deleteEntries =
      "delete from looplink where (descid=?) or (descid2=?);";
  
  static String insertEntry =
      "insert into looplink (descid, port, descid2, port2, parent, ifdesc, ifdesc2, isloop) values (?,?,?,?,?,?,?,?) ";
  
  static String selectEntry =
      "select descid, port, descid2, port2, parent, ifdesc, ifdesc2, isloop " +
      " from looplink " +
      " where descid=? and port=? and descid2=? and port2=? and ifdesc=? and ifdesc2=? " +
      " and isloop=? and parent=? ";
  

  
  public static void deleteEntry(Connection conn, 
                                 int descid 
                                 ) throws SQLException {
    // Removes every row that mentions descid on either side, whatever the ports.
    PreparedStatement pstmt = conn.prepareStatement(deleteEntries);    
    pstmt.setInt(1,descid);
    pstmt.setInt(2,descid);
    pstmt.executeUpdate();
    pstmt.close();
  }
  
  public static void deleteEntry(Connection conn, 
                                 int descid, 
                                 int port 
                                 ) throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement(deleteEntry);    
    pstmt.setInt(1,descid);
    pstmt.setInt(2,port);
    pstmt.setInt(3,descid);
    pstmt.setInt(4,port);
    pstmt.executeUpdate();
    pstmt.close();
  }
  
  public static void deleteEntry(Connection conn, 
      int descid, 
      int port,
      int descid2,
      int port2 
      ) throws SQLException {
      Statement stmt = conn.createStatement();
      // Start transaction and commit bracket both deletes, so they apply together or, on error,
      // are rolled back together.
      stmt.executeUpdate("start transaction");
      PreparedStatement pstmt = conn.prepareStatement(deleteEntry);    
      try {
        pstmt.setInt(1,descid);
        pstmt.setInt(2,port);
        pstmt.setInt(3,descid);
        pstmt.setInt(4,port);
        pstmt.executeUpdate();
        // The same prepared delete is reused with the second endpoint's values.
        pstmt.setInt(1,descid2);
        pstmt.setInt(2,port2);
        pstmt.setInt(3,descid2);
        pstmt.setInt(4,port2);
        pstmt.executeUpdate();
        stmt.executeUpdate("commit");
      } catch (Exception e) {
        stmt.executeUpdate("rollback");
        // The exception is rethrown after the rollback, so the caller still sees the failure.
        throw e;
      } finally {
        pstmt.close();
        stmt.close();
      }
  }
  
  public static void insertEntry(Connection conn, 
      int descid, 
      int port,
      int descid2,
      int port2,
      int parent,
      String ifdesc,
      String ifdesc2,
      int isloop
      ) throws SQLException {
      Statement stmt = conn.createStatement();
      stmt.executeUpdate("start transaction");
      // Clearing both endpoints first keeps older links on either port from surviving beside the
      // new row.
      PreparedStatement pstmt = conn.prepareStatement(deleteEntry);    
      try {
        pstmt.setInt(1,descid);
        pstmt.setInt(2,port);
        pstmt.setInt(3,descid);
        pstmt.setInt(4,port);
        pstmt.executeUpdate();
        pstmt.setInt(1,descid2);
        pstmt.setInt(2,port2);
        pstmt.setInt(3,descid2);
        pstmt.setInt(4,port2);
        pstmt.executeUpdate();
        // The delete statement is closed before the insert statement replaces it.
        pstmt.close();
        pstmt = conn.prepareStatement(insertEntry);    
        pstmt.setInt(1,descid);
        pstmt.setInt(2,port);
        pstmt.setInt(3,descid2);
        pstmt.setInt(4,port2);
        pstmt.setInt(5,parent);
        // Descriptions are stored unquoted and cut to 255 characters, the same form
        // insertEntryWithCheck uses in its lookup.
        pstmt.setString(6,trimDoubleQuotes( ifdesc ));
        pstmt.setString(7,trimDoubleQuotes( ifdesc2 ));
        pstmt.setInt(8,isloop);
        pstmt.executeUpdate();
        stmt.executeUpdate("commit");
      } catch (Exception e) {
        stmt.executeUpdate("rollback");
        throw e;
      } finally {
        pstmt.close();
        stmt.close();
      }
  }
  
  // return true if insert performed
  public static boolean insertEntryWithCheck(Connection conn, 
      int descid, 
      int port,
      int descid2,
      int port2,
      int parent,
      String ifdesc,
      String ifdesc2,
      int isloop
      ) throws SQLException {
      boolean inserted = false;
      // The lookup binds trimmed descriptions, as insertEntry stores them, so repeating a call
      // with a quoted description still finds the existing row.
      PreparedStatement pstmt = conn.prepareStatement(selectEntry);    
      pstmt.setInt(1,descid);
      pstmt.setInt(2,port);
      pstmt.setInt(3,descid2);
      pstmt.setInt(4,port2);
      pstmt.setString(5, trimDoubleQuotes( ifdesc ) );
      pstmt.setString(6,trimDoubleQuotes( ifdesc2 ));
      pstmt.setInt(7,isloop);
      pstmt.setInt(8,parent);
      ResultSet results = pstmt.executeQuery();
      // No matching row means insertEntry runs, which also deletes any other row for either
      // endpoint.
      if( !results.next() ) {
        insertEntry( conn, descid, port,descid2,port2,
          parent,ifdesc,ifdesc2,isloop);
        inserted=true;
      }
      pstmt.close();
      return inserted;
  }
  
  
  // strips one pair of enclosing double quotes and limits the result to 255 chars
  private static String trimDoubleQuotes(String text){
      int textLength = text.length();
      String returnValue = text;
      
      // A value wrapped in quotes, such as "eth0", becomes eth0; a single quote, or a quote at
      // only one end, is kept as is.
      if( textLength >= 2 && text.charAt(0) == '"' && text.charAt(textLength -1) == '"' ){
          returnValue = text.substring(1, textLength-1);
      }
      
      // The cut comes after unquoting, so a 300-character value keeps its first 255 characters.
      return  returnValue.length() > 255?returnValue.substring(0,255):returnValue;
  }
}
