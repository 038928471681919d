/*
 * Collects the parts of one SQL statement and hands them to SQLiteDatabase's query, update or
 * delete. table() must be called before any of those, else getTable throws. where() grows the
 * clause and its argument list in step, so the nth ? takes the nth argument. mapTable entries take
 * effect when the selection or column list is read, not when conditions are added. Nothing is ever
 * cleared, so a builder serves a single statement.
 */
package com.ls.iris.apps.recorder.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the table, the WHERE clause and its arguments of one SQL statement. Each where() adds a
 * condition AND-ed with the earlier ones; mapTable() qualifies a column that is ambiguous in a
 * join with its table.
 */
public final class SelectionBuilder {

    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<String>();
    /**
     * Column name to table name, used by both mapColumns overloads.
     */
    private final Map<String, String> columnTables = new HashMap<String, String>();

    public SelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * An empty selection adds nothing; its args are then not allowed.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            if (selectionArgs != null && selectionArgs.length > 0) {
                throw new IllegalArgumentException("Selection arguments without a selection");
            }
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // Parentheses stop an OR inside one condition from binding across the AND: where("a=? OR
        // b=?", "1", "2") then where("c=?", "3") gives "(a=? OR b=?) AND (c=?)" with args 1, 2, 3.
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                this.selectionArgs.add(arg);
            }
        }
        return this;
    }

    public SelectionBuilder mapTable(String column, String table) {
        columnTables.put(column, table);
        return this;
    }

    private String getTable() {
        if (table == null) {
            throw new IllegalStateException("Table not specified");
        }
        return table;
    }

    /**
     * Qualifies the mapped columns where they stand as whole words outside a qualified name.
     */
    private String mapColumns(String sql) {
        for (Map.Entry<String, String> entry : columnTables.entrySet()) {
            // The lookbehind skips a name already qualified or ending a longer word, the lookahead
            // a name that continues: with _id mapped to recordings, "_id=?" becomes
            // "recordings._id=?", while "tags._id" and "category_id" stay unchanged.
            sql = sql.replaceAll("(?<![\\w.])" + entry.getKey() + "(?!\\w)", entry.getValue() + "." + entry.getKey());
        }
        return sql;
    }

    private String[] mapColumns(String[] columns) {
        if (columns == null) {
            // Null stays null, which SQLiteDatabase.query reads as all columns.
            return null;
        }
        final String[] mapped = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            final String table = columnTables.get(columns[i]);
            // An exact mapped column becomes "table.col AS col", so the cursor still names it col;
            // anything else, such as an expression, gets the text replacement.
            mapped[i] = table != null ? table + "." + columns[i] + " AS " + columns[i] : mapColumns(columns[i]);
        }
        return mapped;
    }

    public String getSelection() {
        return mapColumns(selection.toString());
    }

    public String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, columns, null, null, orderBy, null);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy, String limit) {
        // getTable is evaluated first, so a missing table throws before the database is touched.
        return db.query(getTable(), mapColumns(columns), getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(getTable(), values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(getTable(), getSelection(), getSelectionArgs());
    }
}
