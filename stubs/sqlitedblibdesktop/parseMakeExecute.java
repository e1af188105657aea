/*
 * Stand-in for the maker's sqlitedblibdesktop library, which no registry serves: parses one TLV
 * query, makes its SQL and runs it on the SQLite connection that it is given.
 */
package sqlitedblibdesktop;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class parseMakeExecute {
    // table, delimiter, optional row number and '_', column, optional '_?' of a condition
    private static final Pattern NAME = Pattern.compile("([^.^]*)([.^])(\\d+_)?(.+?)(_\\?)?");

    public String Reply_Buff = "";
    public String tablename;
    public String operation;
    private String delim;
    private final List<String> asked = new ArrayList<>();
    private final List<String> setCols = new ArrayList<>();
    private final List<String> setVals = new ArrayList<>();
    private final List<String> conds = new ArrayList<>();

    /** The parts of a field name, which joined give the name back; a name with no table delimiter is all table. */
    public static String[] splitName(String name) {
        Matcher m = NAME.matcher(name);
        if (!m.matches())
            return new String[] {name, "", "", "", ""};
        return new String[] {m.group(1), m.group(2), m.group(3) == null ? "" : m.group(3), m.group(4),
                m.group(5) == null ? "" : m.group(5)};
    }

    /** The fields of a reply as {table, row, column, decoded value}, in their order; 'record#N' left out. */
    public static List<String[]> parseReply(String buff) {
        List<String[]> fields = new ArrayList<>();
        for (String field : buff.split("&")) {
            String[] nv = field.split("#", 2);
            String[] n = splitName(nv[0]);
            if (nv.length == 2 && !n[1].isEmpty())
                fields.add(new String[] {n[0], n[2], n[3], URLDecoder.decode(nv[1], StandardCharsets.UTF_8)});
        }
        return fields;
    }

    static String insertSql(String verb, String table, List<String> cols, List<String> vals) {
        return verb + " INTO " + table + "(" + String.join(",", cols) + ") VALUES(" + String.join(",", vals) + ")";
    }

    void parse(String tlv) {
        Reply_Buff = "";
        tablename = null;
        asked.clear();
        setCols.clear();
        setVals.clear();
        conds.clear();
        for (String field : tlv.split("&")) {
            String[] nv = field.split("#", 2);
            String[] n = splitName(nv[0]);
            if (tablename == null) {
                tablename = n[0];
                delim = n[1];
            }
            if (!n[4].isEmpty())
                conds.add(n[3] + nv[1]);
            else if (nv[1].equals("?"))
                asked.add(n[3]);
            else {
                setCols.add(n[3]);
                setVals.add(nv[1]);
            }
        }
        operation = setCols.isEmpty() ? "select" : conds.isEmpty() ? "insert" : "update";
    }

    private String replyField(int row, String column, String value) {
        return "&" + tablename + delim + row + "_" + column + "#"
                + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** Runs the query parsed last; true when a select found rows, or an insert or update changed rows. */
    boolean execute(Connection c) throws SQLException {
        String where = conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds);
        StringBuilder reply = new StringBuilder();
        try (Statement st = c.createStatement()) {
            if (operation.equals("select")) {
                int rows = 0;
                try (ResultSet rs = st.executeQuery("SELECT " + String.join(",", asked) + " FROM " + tablename + where)) {
                    while (rs.next()) {
                        rows++;
                        for (int i = 0; i < asked.size(); i++)
                            reply.append(replyField(rows, asked.get(i), rs.getString(i + 1)));
                    }
                }
                Reply_Buff = "record#" + rows + reply;
                return rows > 0;
            }
            String sql;
            if (operation.equals("insert")) {
                List<String> cols = new ArrayList<>(setCols);
                List<String> vals = new ArrayList<>(setVals);
                for (String col : asked) {
                    String key;
                    try (ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(" + col + "),0)+1 FROM " + tablename)) {
                        rs.next();
                        key = rs.getString(1);
                    }
                    cols.add(col);
                    vals.add("'" + key + "'");
                    reply.append(replyField(1, col, key));
                }
                sql = insertSql("INSERT", tablename, cols, vals);
            } else {
                List<String> sets = new ArrayList<>();
                for (int i = 0; i < setCols.size(); i++)
                    sets.add(setCols.get(i) + "=" + setVals.get(i));
                sql = "UPDATE " + tablename + " SET " + String.join(",", sets) + where;
            }
            int changed = st.executeUpdate(sql);
            Reply_Buff = "record#" + changed + reply;
            return changed > 0;
        }
    }
}
