/*
 * Runs the database classes against a local MariaDB: LoopLink rows, the shared connection and its
 * restore marker, syncing the event tables with their archive, preloading from a dump file, and
 * turning SNMP credential properties into hive keys. Before each test a connection of its own is
 * opened; after it, that connection and the shared DatabaseConnection one are both closed. Each
 * test first clears the tables it reads, so rows left behind by another test do not change its
 * result.
 */
package TelnoRa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The classes that work on the database, against MariaDB loaded with schema.sql.
 */
class DatabaseTest {
    Connection con;
    Statement stmt;

    @BeforeEach
    void connect() throws Exception {
        con = DatabaseConnection.openLocalConnection();
        stmt = con.createStatement();
    }

    @AfterEach
    void close() throws Exception {
        con.close();
        // The shared connection is closed too, so a test that needs it opens it afresh instead of
        // getting one left open by an earlier test.
        DatabaseConnection.closeConnection();
    }

    /**
     * Returns each row of the query as one string of its column values joined by commas, in result
     * order. A SQL NULL comes out as the text "null", because StringBuilder.append does that with
     * a null String.
     */
    List<String> rows(String query) throws Exception {
        List<String> r = new ArrayList<>();
        ResultSet rs = stmt.executeQuery(query);
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= n; i++)
                sb.append(i > 1 ? "," : "").append(rs.getString(i));
            r.add(sb.toString());
        }
        return r;
    }

    @Test
    void loopLinks() throws Exception {
        stmt.executeUpdate("delete from looplink");
        // The expected row shows the double quotes around the first text removed on insert.
        LoopLink.insertEntry(con, 1, 1, 2, 2, 9, "\"uplink\"", "down", 0);
        LoopLink.insertEntry(con, 3, 1, 4, 1, 9, "a", "b", 1);
        assertEquals(List.of("1,1,2,2,9,uplink,down,0", "3,1,4,1,9,a,b,1"), rows("select * from looplink order by descid"));

        // insertEntryWithCheck returns false for a link already stored and true when it writes.
        // The new link on 2/2 takes the place of the row that had 2/2 as its second end, and the
        // 300-character text is cut to 255.
        assertFalse(LoopLink.insertEntryWithCheck(con, 1, 1, 2, 2, 9, "uplink", "down", 0));
        assertTrue(LoopLink.insertEntryWithCheck(con, 2, 2, 5, 5, 9, "x".repeat(300), "y", 0)); // replaces the row on 2/2
        assertEquals(List.of("2,2,5,5,9," + "x".repeat(255) + ",y,0", "3,1,4,1,9,a,b,1"), rows("select * from looplink order by descid"));

        // The two-number deleteEntry removes the row whose second end is 5/5. The one-number form
        // removes the row with descid 4 at its second end. The four-number form here removes both
        // the row on 6/1 and the row on 9/1.
        LoopLink.deleteEntry(con, 5, 5);
        assertEquals(List.of("3"), rows("select descid from looplink"));
        LoopLink.insertEntry(con, 6, 1, 7, 1, 9, "a", "b", 0);
        LoopLink.deleteEntry(con, 4);
        assertEquals(List.of("6"), rows("select descid from looplink"));
        LoopLink.insertEntry(con, 8, 1, 9, 1, 9, "a", "b", 0);
        LoopLink.deleteEntry(con, 6, 1, 9, 1);
        assertEquals(List.of(), rows("select descid from looplink"));
    }

    @Test
    void sharedConnectionAndRestoreMarker() throws Exception {
        assertNotNull(DatabaseConnection.openNewConnection());
        assertNotNull(DatabaseConnection.getOpenStatement());
        DatabaseConnection.closeConnectionIfDatabaseBeingRestored();
        assertNotNull(DatabaseConnection.getOpenConnection());

        // With every zzmarker row deleted, closeConnectionIfDatabaseBeingRestored drops the shared
        // connection and statement; while the row exists it leaves them open. The finally block
        // puts the row back, so later tests keep their connection.
        stmt.executeUpdate("delete from zzmarker");
        try {
            DatabaseConnection.closeConnectionIfDatabaseBeingRestored();
            assertNull(DatabaseConnection.getOpenConnection());
            assertNull(DatabaseConnection.getOpenStatement());
        } finally {
            stmt.executeUpdate("insert into zzmarker values (1)");
        }
    }

    @Test
    void syncMemoryTablesBothWays() throws Exception {
        // With eventidmax empty, syncMemoryTables copies the archive into event and records the
        // highest eventid, 5. Once eventidmax holds a value it copies the other way: it archives
        // the event row added since and moves emax to the new maximum.
        stmt.executeUpdate("delete from event");
        stmt.executeUpdate("delete from event_archive");
        stmt.executeUpdate("delete from eventidmax");
        stmt.executeUpdate("insert into event_archive values (5, 1, now(), '127.0.0.1', 'kept', 4)");
        DatabaseConnection.openNewConnection();
        DatabaseConnection.syncMemoryTables(); // nothing in eventidmax: restore
        assertEquals(List.of("5,kept"), rows("select eventid, description from event"));
        assertEquals(List.of("5"), rows("select emax from eventidmax"));

        stmt.executeUpdate("insert into event (descid, occurred, ipaddress, description, type) values (1, now(), '127.0.0.1', 'new', 4)");
        DatabaseConnection.syncMemoryTables(); // archive the new one
        assertEquals(List.of("kept", "new"), rows("select description from event_archive order by eventid"));
        assertEquals(rows("select max(eventid) from event"), rows("select emax from eventidmax"));
    }

    @Test
    void preloadFromADumpFile(@TempDir Path dir) throws Exception {
        // The row inserted here is gone after the load because the dump drops and recreates the
        // table. The INSERT and REPLACE rows load in file order, while the UPDATE line leaves no
        // trace: parents 7 and 10 are kept.
        stmt.executeUpdate("delete from desclink");
        stmt.executeUpdate("insert into desclink values (1, 1)");
        Path dump = dir.resolve("db.dmp");
        Files.writeString(dump, "-- dump\nDROP TABLE IF EXISTS desclink;\nCREATE TABLE desclink (parent int, child int);\n"
                + "INSERT INTO desclink VALUES (7,8),(7,9);\nREPLACE INTO desclink VALUES (10,11);\nUPDATE desclink SET parent=0;\n");
        Utils.preloadIntravueFromFile(dump.toString(), false);
        assertEquals(List.of("7,8", "7,9", "10,11"), rows("select * from desclink"));
    }

    @Test
    void hiveEntriesFromTheProperties(@TempDir Path dir) throws Exception {
        Path hive = dir.resolve("snmphive.json");
        Files.writeString(hive, "[{\"k\":\"2\",\"n\":\"2-public\",\"v\":\"2\",\"d\":\"0\",\"u\":\"\",\"a\":\"0\",\"A\":\"\",\"x\":\"0\",\"X\":\"\",\"c\":\"public\"}]");
        // The hive file is pointed at a temporary path through test.hive.path, and snmpHive.hive
        // is cleared so the file is read anew; the finally block undoes both.
        System.setProperty("test.hive.path", hive.toString());
        snmpHive.hive = null;
        try {
            stmt.executeUpdate("delete from properties");
            // Read communities become '@' keys into the hive. 'private' gets the new key 3 both
            // times, the System row 'public' gets key 2 that the file already holds, '@2' stays,
            // and the v3 string gets 4; the write community keeps its text. The file is rewritten
            // in its wrapped form, with the new entries ahead of the old one.
            stmt.executeUpdate("insert into properties (refType, refName, Name, value) values "
                    + "('Desc','SNMP','readCommunity','private'), ('System','SNMP','readCommunity','public'), "
                    + "('Desc','SNMP','readCommunity','@2'), ('Desc','SNMP','readCommunity','$3$u$sha$ap$aes$pp$'), "
                    + "('Desc','SNMP','writeCommunity','secret'), ('Desc','SNMP','readCommunity','private')");
            snmpHive.generateHiveEntries();
            assertEquals(List.of("@3", "@2", "@2", "@4", "secret", "@3"), rows("select value from properties order by propID"));
            assertTrue(Files.readString(hive).startsWith("{\"hive\" : \""));
            assertEquals(List.of("3-private", "4-u", "2-public"),
                    snmpHive.getSNMPHiveJSONObject().stream().map(e -> ((JSONObject) e).get("n")).toList());
        } finally {
            System.clearProperty("test.hive.path");
            snmpHive.hive = null;
        }
    }
}
