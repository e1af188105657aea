/*
 * Tests ObveLor the way a host drives it: open deletes any old database, initialises the parser
 * and creates the tables. Queries then go in as TLV strings through get_from_db, and the values a
 * select found are read back from the log's parsed reply. parseSent and the fetch tests parse a
 * query without running it and set iSNetWorkFetch, so that PostDBExec can store server replies or
 * replay sent queries locally. useServer points the property obvelor.server.db at a fresh server
 * file.
 */
package obvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import trueguidelibrary.TrueGuideLibrary;

public class ObveLorTest {
    /**
     * Replaced by every open call; select, parseSent and the sentTlvStr edits act on the log of
     * the latest open, so they only work on the ObveLor that open returned.
     */
    private TrueGuideLibrary log;

    // a host's steps: a fresh local file 2_<name> with the inventory tables
    private ObveLor open(String name) {
        log = new TrueGuideLibrary();
        log.DBfile = name;
        ObveLor b = new ObveLor(log);
        // resync_db removes a file left by an earlier run (see resyncDeletesTheFile); without it
        // CreateAcademicSchema finds the tables already there and the assertion below fails.
        b.resync_db();
        b.initParser(log);
        assertTrue(b.CreateAcademicSchema());
        return b;
    }

    /**
     * Fails unless the select found rows. A key with row 1 still yields the column for every row,
     * e.g. both Ink and Glue stick in queriesInsertUpdateAndSelect.
     */
    private List<String> select(ObveLor b, String tlv, String column) {
        assertTrue(b.get_from_db(tlv));
        return log.GetValuesFromTbl(column);
    }

    // the host's step once the queries of log.sentTlvStr went to the server: parse them, mark the fetch
    private void parseSent(ObveLor b) {
        // The flag is cleared by the parse (parseOnlyStoresNothing), so it is set before each
        // call.
        b.skip_db_exec = true;
        b.get_from_db(log.sentTlvStr);
        // Set only after parsing; postWithoutNetworkFetchChangesNothing shows PostDBExec does
        // nothing without it.
        log.iSNetWorkFetch = true;
    }

    private void useServer(String file) {
        // A fresh server file makes the server's keys start at 1, as the sent tests expect.
        new File(file).delete();
        System.setProperty("obvelor.server.db", file);
    }

    @Test
    public void mainUncompressesTheSample() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            ObveLor.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Split on any line break, so only the last printed line is compared, on any platform.
        String[] lines = buf.toString().split("\\R");
        assertEquals("len= 103uncomp    =record#1&tteachertbl.1_talukid#5&tteachertbl.2_transid#1"
                + "&tteachertbl.3_etime#1&tteachertbl.4_cityname#5", lines[lines.length - 1]);
    }

    @Test
    public void openCreatesAllTablesOnce() {
        // With a default log and no parser argument the database file is 2_inventory.db.
        ObveLor b = new ObveLor(new TrueGuideLibrary());
        b.resync_db();
        b.initParser(null);
        assertTrue(b.CreateAcademicSchema());
        assertTrue(new File("2_inventory.db").exists());

        b = open("open.db");
        assertTrue(new File("2_open.db").exists());
        // The tables exist already, so creating them again reports false.
        assertFalse(b.CreateAcademicSchema());
        b.SetcountQuery();
        // Counts tables in sqlite_master; SetcountQuery is called just before, as before every
        // count query here.
        assertEquals(Arrays.asList("12"),
                select(b, "sqlite_master.1_count(*)#?&sqlite_master.1_type_?#='table'", "sqlite_master.1_count(*)"));
    }

    @Test
    public void queriesInsertUpdateAndSelect() {
        ObveLor b = open("query.db");
        // Values with no '_?' condition field make an insert.
        assertTrue(b.get_from_db("tinvitemtbl.1_vnitemid#'1'&tinvitemtbl.1_itemname#'Pen'"));
        assertTrue(b.get_from_db("tinvitemtbl.1_vnitemid#'2'&tinvitemtbl.1_itemname#'Glue stick'"));
        // The '_?' field turns this into an update of item 1, so the select below gives Ink and
        // then Glue stick.
        assertTrue(b.get_from_db("tinvitemtbl.1_itemname#'Ink'&tinvitemtbl.1_vnitemid_?#='1'"));
        assertEquals(Arrays.asList("Ink", "Glue stick"), select(b, "tinvitemtbl.1_itemname#?", "tinvitemtbl.1_itemname"));
        // No row matches, and an unknown table also gives false rather than throwing.
        assertFalse(b.get_from_db("tinvitemtbl.1_itemname#?&tinvitemtbl.1_vnitemid_?#='9'"));
        assertFalse(b.get_from_db("nosuchtbl.1_itemname#?"));
    }

    @Test
    public void countIsFalseWhenZero() {
        ObveLor b = open("count.db");
        String count = "tinvitemtbl.1_count(*)#?&tinvitemtbl.1_qnty_?#>'5'";
        assertTrue(b.get_from_db("tinvitemtbl.1_vnitemid#'1'&tinvitemtbl.1_qnty#'3'"));
        b.SetcountQuery();
        // The only row has qnty 3, so the count of qnty > 5 is 0 and gives false; after the row
        // with 8 it is 1 and gives true.
        assertFalse(b.get_from_db(count));
        assertTrue(b.get_from_db("tinvitemtbl.1_vnitemid#'2'&tinvitemtbl.1_qnty#'8'"));
        b.SetcountQuery();
        assertTrue(b.get_from_db(count));
    }

    @Test
    public void parseOnlyStoresNothing() {
        ObveLor b = open("parse.db");
        b.skip_db_exec = true;
        // Parse only: false, the flag cleared, and dbhand reflects the parsed operation (an
        // insert, so not a select).
        assertFalse(b.get_from_db("tinvitemtbl.1_vnitemid#'1'&tinvitemtbl.1_itemname#'Pen'"));
        assertFalse(b.skip_db_exec);
        assertFalse(b.dbhand.isSelectOperation());
        // Runs for real, since the flag is now cleared; finding nothing shows the parsed insert
        // stored no row.
        assertFalse(b.get_from_db("tinvitemtbl.1_itemname#?"));
        assertTrue(b.dbhand.isSelectOperation());
    }

    @Test
    public void resyncDeletesTheFile() {
        ObveLor b = open("reset.db");
        assertTrue(b.get_from_db("tinvitemtbl.1_vnitemid#'1'&tinvitemtbl.1_itemname#'Pen'"));
        b.resync_db();
        assertFalse(new File("2_reset.db").exists());
        // The schema can be created again on the new file, and the earlier row is gone.
        assertTrue(b.CreateAcademicSchema());
        assertFalse(b.get_from_db("tinvitemtbl.1_itemname#?"));
    }

    @Test
    public void fetchedRowsAreKeptLocally() throws Exception {
        ObveLor b = open("fetch.db");
        String items = "pinvitemtbl.1_itemname#?";
        b.skip_db_exec = true;
        b.get_from_db("pinvitemtbl.1_itemid#?&" + items);
        log.iSNetWorkFetch = true;
        // '+' in a reply value decodes to a space. The second reply carries key 7 again and
        // replaces Stapler, which is why Tape comes after Glue stick.
        assertTrue(b.PostDBExec("record#2&pinvitemtbl.1_itemid#7&pinvitemtbl.1_itemname#Stapler"
                + "&pinvitemtbl.2_itemid#8&pinvitemtbl.2_itemname#Glue+stick"));
        assertTrue(b.PostDBExec("record#1&pinvitemtbl.1_itemid#7&pinvitemtbl.1_itemname#Tape"));
        assertFalse(b.PostDBExec("record#1&pinvitemtbl.1_itemname#Stapler")); // no key: not stored
        assertEquals(Arrays.asList("Glue stick", "Tape"), select(b, items, "pinvitemtbl.1_itemname"));

        useServer("target/server-fetch.db");
        String insert = "pinvitemtbl.1_itemid#?&pinvitemtbl.1_itemname#'Ruler'";
        // The server assigns Ruler's key; the select that follows leaves the server's rows in
        // rcv_buff, and posting it adds Ruler locally.
        log.performFulloperation(507, insert.length(), insert);
        log.performFulloperation(507, items.length(), "pinvitemtbl.1_itemid#?&" + items);
        assertTrue(b.PostDBExec(log.rcv_buff));
        assertEquals(Arrays.asList("Glue stick", "Tape", "Ruler"), select(b, items, "pinvitemtbl.1_itemname"));
    }

    @Test
    public void sentInsertsLandWithTheServersKeys() throws Exception {
        useServer("target/server-sent.db");
        ObveLor b = open("sent.db");
        String orders = "tinvordertbl.1_ordid#?&tinvordertbl.1_fromorgname#?";
        // Two queries joined by '~', while only the first one is parsed locally; the server's key
        // reply still lands both, with keys 1 and 2.
        log.sentTlvStr = "tinvordertbl.fromorgname#'A'~tinvordertbl.fromorgname#'B'";
        b.skip_db_exec = true;
        b.get_from_db("tinvordertbl.fromorgname#'A'");
        log.iSNetWorkFetch = true;
        assertTrue(b.PostDBExec("tinvordertbl.1_ordid"));
        assertEquals(Arrays.asList("1", "2"), select(b, orders, "tinvordertbl.1_ordid"));
        assertEquals(Arrays.asList("A", "B"), log.GetValuesFromTbl("tinvordertbl.1_fromorgname"));

        // A regex, so the caret is escaped; the sent query uses '^' between table and column and
        // still lands with key 3.
        log.delim = "\\^";
        log.sentTlvStr = "tinvordertbl^fromorgname#'C'";
        parseSent(b);
        assertTrue(b.PostDBExec("tinvordertbl^1_ordid"));
        assertEquals(Arrays.asList("1", "2", "3"), select(b, orders, "tinvordertbl.1_ordid"));

        // 5 is held locally; the server gives D the key 4. Then the server can't answer (no row may
        // land with the last reply's key), and then it gives 5
        assertTrue(b.get_from_db("tinvordertbl^ordid#'5'&tinvordertbl^fromorgname#'X'"));
        String d = "tinvordertbl^ordid#?&tinvordertbl^fromorgname#'D'";
        log.performFulloperation(702, d.length(), d);
        for (String server : new String[] {"target/no-such-dir/server.db", "target/server-sent.db"}) {
            System.setProperty("obvelor.server.db", server);
            parseSent(b);
            assertFalse(b.PostDBExec("tinvordertbl^1_ordid"));
        }
        // D is stored with neither the 4 nor the 5 of the server's replies.
        assertEquals(Arrays.asList("1", "2", "3", "5"), select(b, orders, "tinvordertbl.1_ordid"));
    }

    // an order held locally, and an update of it sent to the server, parsed
    private ObveLor openWithSentUpdate(String name) {
        ObveLor b = open(name);
        assertTrue(b.get_from_db("tinvordertbl.ordid#'1'&tinvordertbl.ordstatus#'0'"));
        log.sentTlvStr = "tinvordertbl.ordstatus#'2'&tinvordertbl.ordid_?#='1'";
        b.skip_db_exec = true;
        b.get_from_db(log.sentTlvStr);
        return b;
    }

    @Test
    public void sentUpdateIsReplayedLocally() {
        ObveLor b = openWithSentUpdate("replay.db");
        log.iSNetWorkFetch = true;
        // A null reply gives false; an empty one replays the sent update, turning status 0 into 2.
        assertFalse(b.PostDBExec(null));
        assertTrue(b.PostDBExec(""));
        assertEquals(Arrays.asList("2"), select(b, "tinvordertbl.1_ordstatus#?", "tinvordertbl.1_ordstatus"));
        log.sentTlvStr = "tinvordertbl.ordid#'1'&tinvordertbl.ordstatus#'0'"; // held already
        parseSent(b);
        // Replaying an insert of order 1, which is held already, gives false.
        assertFalse(b.PostDBExec(""));
    }

    @Test
    public void postWithoutNetworkFetchChangesNothing() {
        ObveLor b = openWithSentUpdate("nofetch.db");
        // Without the fetch flag the sent update is not replayed, so the status stays 0.
        assertFalse(b.PostDBExec(""));
        assertEquals(Arrays.asList("0"), select(b, "tinvordertbl.1_ordstatus#?", "tinvordertbl.1_ordstatus"));
    }
}
