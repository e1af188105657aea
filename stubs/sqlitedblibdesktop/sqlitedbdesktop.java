/*
 * Stand-in for the maker's sqlitedblibdesktop library, which no registry serves: one SQLite database
 * file, reached through sqlite-jdbc with a new connection for each call, so that the file can be
 * deleted between calls.
 */
package sqlitedblibdesktop;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class sqlitedbdesktop {
    public static sqlitedbdesktop dbhand;
    public static parseMakeExecute pme;
    public static boolean count_query = false;
    public static String keyStr;
    public static String newTlv;
    public String[] schema;
    public boolean skip_db_exec = false;
    private final String file;

    public sqlitedbdesktop(String file) {
        this.file = file;
    }

    private static Connection connect(String path) throws ClassNotFoundException, SQLException {
        Class.forName("org.sqlite.JDBC");
        return DriverManager.getConnection("jdbc:sqlite:" + path);
    }

    /** Runs each statement of schema on that file: true when all ran. */
    public boolean CreateDBAcademicSchema(String path) {
        boolean all = true;
        try (Connection c = connect(path); Statement st = c.createStatement()) {
            for (String sql : schema) {
                try {
                    st.executeUpdate(sql);
                } catch (SQLException ex) {
                    System.out.println("CreateDBAcademicSchema: " + ex.getMessage());
                    all = false;
                }
            }
        } catch (ClassNotFoundException | SQLException ex) {
            System.out.println("CreateDBAcademicSchema: " + ex);
            return false;
        }
        return all;
    }

    /** Parses tlv into pme and, unless skip_db_exec, runs it on this file. */
    public boolean get_from_db(String tlv) throws ClassNotFoundException, SQLException {
        pme.parse(tlv);
        if (skip_db_exec)
            return false;
        try (Connection c = connect(file)) {
            return pme.execute(c);
        }
    }

    public boolean isSelectOperation() {
        return "select".equals(pme.operation);
    }

    /**
     * After a select, tlv is the server's reply: its rows are written into this file, a row whose key
     * is held already replaced. After any other query, newTlv becomes that query with keyStr asked for.
     */
    public boolean PostDBExec(String tlv) throws ClassNotFoundException, SQLException {
        if (!isSelectOperation()) {
            newTlv = keyStr + "#?&" + tlv;
            return true;
        }
        Map<String, List<String[]>> rows = new LinkedHashMap<>();
        for (String[] field : parseMakeExecute.parseReply(tlv))
            rows.computeIfAbsent(field[0] + "." + field[1], k -> new ArrayList<>()).add(field);
        try (Connection c = connect(file); Statement st = c.createStatement()) {
            for (List<String[]> row : rows.values()) {
                List<String> cols = new ArrayList<>();
                List<String> vals = new ArrayList<>();
                for (String[] field : row) {
                    cols.add(field[2]);
                    vals.add("'" + field[3].replace("'", "''") + "'");
                }
                st.executeUpdate(parseMakeExecute.insertSql("INSERT OR REPLACE", row.get(0)[0], cols, vals));
            }
        }
        return true;
    }
}
