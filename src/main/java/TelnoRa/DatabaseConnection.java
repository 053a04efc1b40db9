/*
 * Keeps one process-wide JDBC connection and statement to the intravue database on a MariaDB
 * server at the local address. Both are held in static fields that every method shares.
 * openNewConnection replaces them, closeConnection clears them, and the getters return whatever is
 * current, which is null until a connect succeeds and after any close. The other methods run
 * queries on the shared statement and do nothing while it is null.
 */
package TelnoRa;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseConnection {
  static String sqlHost = "127.0.0.1";
  
  static Connection con;
  static Statement stmt;

  public static Connection openLocalConnection() throws SQLException {
    String url = "jdbc:mariadb://" + sqlHost + "/intravue";
    String driver = "org.mariadb.jdbc.Driver";
    String user = "netvue";
    String pass = "DB_PASSWORD";

    try {
      // Loads the driver class so DriverManager can find it; a missing driver is only logged, and
      // the connect is still tried.
      Class.forName(driver);
    } catch (ClassNotFoundException e) {
      Log.log("MySql driver org.mariadb.jdbc.Driver not found");
    }

    // Get a connection
    return DriverManager.getConnection(url, user, pass);
  }

  // closes any open connection and opens a new connection and statement
  public static Connection openNewConnection() {
    // Closing first means an earlier connection is not left open when the fields are overwritten.
    closeConnection();

    try {
      con = openLocalConnection();
      stmt = con.createStatement();
    } catch (SQLException sqle) {
        Log.log("failed to connect to mysql server");
        // On failure both fields go back to null, so callers get null and the query methods below
        // skip their work.
        closeConnection();
    }

    return con;
  }

  public static Connection getOpenConnection() {
    return con;
  }

  public static Statement getOpenStatement() {
    return stmt;
  }

  public static void closeConnection() {
    if (con != null) {
      try {
        con.close();
      } catch (SQLException sqle) {
          Log.logTrace(sqle);
      }
    }
    // The fields are cleared even when close throws, so the next open starts from nothing.
    con = null;
    stmt = null;
  }

  public static void closeConnectionIfDatabaseBeingRestored() {
    if (stmt != null) {
      try {
        // A row in zzmarker keeps the connection; an empty table or a failing query falls through
        // to closeConnection.
        ResultSet rs = stmt.executeQuery("select * from zzmarker");
        if (rs.next()) { // marker row present, keep the connection
          return;
        }
      }
      catch (SQLException sqle1) {
      } catch (Exception e1) {
        Log.logTrace(e1);
      }
      closeConnection();
    }
  }

  public static void syncMemoryTables() {
    if (stmt != null) { 
      String check = "select emax from eventidmax";
      try {
          ResultSet r; 
          // update the archive if the memory table max is set, otherwise restore the memory tables
          r = stmt.executeQuery(check);
          // A row in eventidmax selects the archive update; an empty table selects restoring the
          // memory tables instead.
          if (r.next()) {
            stmt.executeUpdate("call update_event_archive()");
          } else {
            stmt.executeUpdate("call restore_memory_tables()");
          }

      }
      catch (SQLException sqle) {
        Log.log("failed to run syncMemoryTables");
      }
    }
  }
}
