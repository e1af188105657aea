/*
 * Stand-in for the host library that hands itself to ObveLor, which no registry serves: the fields
 * ObveLor reads and sets, the TLV compression tables, the parsed reply, and performFulloperation,
 * whose server is a stand-in too: it runs the TLV on its own SQLite file (the system property
 * obvelor.server.db names it) through the sqlitedblibdesktop stand-in.
 */
package trueguidelibrary;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obvelor.DBTables;
import sqlitedblibdesktop.parseMakeExecute;
import sqlitedblibdesktop.sqlitedbdesktop;

public class TrueGuideLibrary {
    public String DBfile = "";
    public boolean isstandalone = false;
    public boolean iSNetWorkFetch = false;
    public int error_code = 0;
    public String rcv_buff = "";
    public String sentTlvStr = "";
    public String delim = "\\.";
    public Map<String, String> symbols;
    private Map<String, String> reverseSymbols = new HashMap<>();
    private List<String[]> rcvFields = new ArrayList<>();

    public void initReverseCompressionTable() {
        reverseSymbols = new HashMap<>();
        if (symbols != null)
            symbols.forEach((name, symbol) -> reverseSymbols.put(symbol, name));
    }

    // swaps the table and column of each field through table; delimiters, row numbers, '_?' and values stay
    private static String swapNames(String text, Map<String, String> table) {
        if (table == null)
            return text;
        List<String> queries = new ArrayList<>();
        for (String query : text.split("~", -1)) {
            List<String> fields = new ArrayList<>();
            for (String field : query.split("&", -1)) {
                String[] nv = field.split("#", 2);
                String[] n = parseMakeExecute.splitName(nv[0]);
                fields.add(table.getOrDefault(n[0], n[0]) + n[1] + n[2] + table.getOrDefault(n[3], n[3]) + n[4]
                        + (nv.length == 2 ? "#" + nv[1] : ""));
            }
            queries.add(String.join("&", fields));
        }
        return String.join("~", queries);
    }

    public String compressData(String text) {
        return swapNames(text, symbols);
    }

    public String uncompressData(String text) {
        return swapNames(text, reverseSymbols);
    }

    public void parseRcvBuff() throws UnsupportedEncodingException {
        rcvFields = parseMakeExecute.parseReply(rcv_buff);
    }

    /** The values of that column for every row of that table in the parsed reply, in row order. */
    public List<String> GetValuesFromTbl(String key) {
        String[] n = parseMakeExecute.splitName(key);
        List<String> values = new ArrayList<>();
        for (String[] field : rcvFields)
            if (field[0].equals(n[0]) && field[2].equals(n[3]))
                values.add(field[3]);
        return values;
    }

    /** The round trip to the server stand-in: its reply becomes rcv_buff, parsed. */
    public boolean performFulloperation(int ttype, int len, String tlv) throws IOException {
        if (ttype != 507 && ttype != 702)
            throw new IOException("unknown transaction type " + ttype);
        String file = System.getProperty("obvelor.server.db", "server_inventory.db");
        sqlitedbdesktop server = new sqlitedbdesktop(file);
        if (!new File(file).exists()) {
            server.schema = DBTables.AcademicSchema;
            server.CreateDBAcademicSchema(file);
        }
        boolean ret;
        try {
            ret = server.get_from_db(tlv);
        } catch (ClassNotFoundException | SQLException ex) {
            throw new IOException("server stand-in cannot answer", ex);
        }
        rcv_buff = sqlitedbdesktop.pme.Reply_Buff;
        parseRcvBuff();
        iSNetWorkFetch = true;
        return ret;
    }
}
