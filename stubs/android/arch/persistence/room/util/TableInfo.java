// Stand-in for android.arch.persistence.room.util.TableInfo (Android Architecture Components).
package android.arch.persistence.room.util;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A table's columns, foreign keys and indices, as expected or as read from a live database.
 */
public class TableInfo {
    public final String name;

    public final Map<String, Column> columns;

    public final Set<ForeignKey> foreignKeys;

    public final Set<Index> indices;

    public TableInfo(String name, Map<String, Column> columns, Set<ForeignKey> foreignKeys, Set<Index> indices) {
        this.name = name;
        this.columns = columns;
        this.foreignKeys = foreignKeys;
        this.indices = indices;
    }

    public static TableInfo read(SupportSQLiteDatabase database, String tableName) {
        Map<String, Column> columns = new HashMap<>();
        Cursor cursor = database.query("PRAGMA table_info(`" + tableName + "`)");
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                columns.put(name, new Column(name, cursor.getString(cursor.getColumnIndex("type")),
                        cursor.getInt(cursor.getColumnIndex("notnull")) != 0, cursor.getInt(cursor.getColumnIndex("pk"))));
            }
        } finally {
            cursor.close();
        }
        Map<Integer, ForeignKey> foreignKeys = new HashMap<>();
        cursor = database.query("PRAGMA foreign_key_list(`" + tableName + "`)");
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                ForeignKey key = foreignKeys.get(id);
                if (key == null) {
                    key = new ForeignKey(cursor.getString(cursor.getColumnIndex("table")), cursor.getString(cursor.getColumnIndex("on_delete")),
                            cursor.getString(cursor.getColumnIndex("on_update")), new ArrayList<String>(), new ArrayList<String>());
                    foreignKeys.put(id, key);
                }
                key.columnNames.add(cursor.getString(cursor.getColumnIndex("from")));
                key.referenceColumnNames.add(cursor.getString(cursor.getColumnIndex("to")));
            }
        } finally {
            cursor.close();
        }
        Set<Index> indices = new HashSet<>();
        cursor = database.query("PRAGMA index_list(`" + tableName + "`)");
        try {
            while (cursor.moveToNext()) {
                // Only indices made by CREATE INDEX; those of primary keys and UNIQUE columns are left out.
                if ("c".equals(cursor.getString(cursor.getColumnIndex("origin")))) {
                    indices.add(readIndex(database, cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getInt(cursor.getColumnIndex("unique")) == 1));
                }
            }
        } finally {
            cursor.close();
        }
        return new TableInfo(tableName, columns, new HashSet<>(foreignKeys.values()), indices);
    }

    private static Index readIndex(SupportSQLiteDatabase database, String name, boolean unique) {
        TreeMap<Integer, String> columns = new TreeMap<>();
        Cursor cursor = database.query("PRAGMA index_xinfo(`" + name + "`)");
        try {
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("cid")) >= 0) {
                    columns.put(cursor.getInt(cursor.getColumnIndex("seqno")), cursor.getString(cursor.getColumnIndex("name")));
                }
            }
        } finally {
            cursor.close();
        }
        return new Index(name, unique, new ArrayList<>(columns.values()));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TableInfo)) {
            return false;
        }
        TableInfo other = (TableInfo) o;
        // Indices are always compared; the library's equals treats a null index set on either side
        // as a match.
        return name.equals(other.name) && columns.equals(other.columns) && foreignKeys.equals(other.foreignKeys)
                && indices.equals(other.indices);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + columns.hashCode();
    }

    @Override
    public String toString() {
        return "TableInfo{name='" + name + "', columns=" + columns + ", foreignKeys=" + foreignKeys + ", indices=" + indices + "}";
    }

    // Parts of a table compare by their description, which names every field.
    private abstract static class Part {
        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && o.toString().equals(toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }
    }

    public static class Column extends Part {
        public final String name;
        public final String type;
        public final boolean notNull;
        public final int primaryKeyPosition;

        public Column(String name, String type, boolean notNull, int primaryKeyPosition) {
            this.name = name;
            this.type = type == null ? null : type.toUpperCase(Locale.US);
            this.notNull = notNull;
            this.primaryKeyPosition = primaryKeyPosition;
        }

        @Override
        public String toString() {
            return "Column{name='" + name + "', type='" + type + "', notNull=" + notNull + ", primaryKeyPosition=" + primaryKeyPosition + "}";
        }
    }

    public static class ForeignKey extends Part {
        public final String referenceTable;
        public final String onDelete;
        public final String onUpdate;
        public final List<String> columnNames;
        public final List<String> referenceColumnNames;

        public ForeignKey(String referenceTable, String onDelete, String onUpdate, List<String> columnNames, List<String> referenceColumnNames) {
            this.referenceTable = referenceTable;
            this.onDelete = onDelete;
            this.onUpdate = onUpdate;
            this.columnNames = columnNames;
            this.referenceColumnNames = referenceColumnNames;
        }

        @Override
        public String toString() {
            return "ForeignKey{referenceTable='" + referenceTable + "', onDelete='" + onDelete + "', onUpdate='" + onUpdate
                    + "', columnNames=" + columnNames + ", referenceColumnNames=" + referenceColumnNames + "}";
        }
    }

    public static class Index extends Part {
        public final String name;
        public final boolean unique;
        public final List<String> columns;

        public Index(String name, boolean unique, List<String> columns) {
            this.name = name;
            this.unique = unique;
            this.columns = columns;
        }

        @Override
        public String toString() {
            return "Index{name='" + name + "', unique=" + unique + ", columns=" + columns + "}";
        }
    }
}
