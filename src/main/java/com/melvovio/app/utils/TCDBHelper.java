package com.melvovio.app.utils;

import com.melvovio.app.utils.database.DB;

import java.util.ArrayList;

/**
 * Query rows as list rows (TCListObject), with String headers between them.
 */
public class TCDBHelper {

    /**
     * Which columns of the query fill a list row. Columns may be null.
     */
    public static class TCListHelperObject {
        final String text, sub1, sub2, premium, img, table;
        final boolean idWithTable;
        final String[] extra;

        public TCListHelperObject(String text, String sub1, String img) {
            this(text, sub1, null, null, img, false, null);
        }

        /**
         * premium: rows with a value here come under a header of that value; idWithTable: ids
         * become "table:id"; extra: columns kept in the row's extra as "column:value".
         */
        public TCListHelperObject(String text, String sub1, String sub2, String premium, String img, boolean idWithTable, String table, String... extra) {
            this.text = text;
            this.sub1 = sub1;
            this.sub2 = sub2;
            this.premium = premium;
            this.img = img;
            this.idWithTable = idWithTable;
            this.table = table;
            this.extra = extra;
        }
    }

    /**
     * The rows of the query (none for an empty query); with letterHeaders, a header with the first
     * letter of the text goes before each row whose letter differs from the row above.
     */
    public static ArrayList<Object> getTCListFromDb(String sql, TCListHelperObject map, boolean letterHeaders) {
        ArrayList<Object> list = new ArrayList<>();
        if (sql == null || sql.trim().isEmpty()) {
            return list;
        }
        String header = null;
        for (TCObject row : DB.getQueryFromDb(sql)) {
            if (map.idWithTable) {
                row.put("id", map.table + ":" + row.get("id"));
            }
            String title = map.premium != null && row.has(map.premium) ? row.get(map.premium)
                    : letterHeaders ? Normalizer.removeDiacritic(Converter.getInitial(row.get(map.text))) : null;
            if (title != null && !title.equals(header)) {
                list.add(title);
            }
            header = title;
            TCListObject item = new TCListObject(row, "id", map.text, map.sub1, map.sub2, map.img);
            StringBuilder extra = new StringBuilder();
            for (String column : map.extra) {
                extra.append(extra.length() == 0 ? "" : ",").append(column).append(':').append(row.get(column));
            }
            item.extra = extra.toString();
            list.add(item);
        }
        return list;
    }
}
