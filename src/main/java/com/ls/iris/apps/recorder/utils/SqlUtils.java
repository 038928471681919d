/*
 * Builds an SQL IN condition whose values are written into the text as quoted literals instead of
 * being bound as arguments.
 */
package com.ls.iris.apps.recorder.utils;

import android.database.DatabaseUtils;

import java.util.Collection;

public final class SqlUtils {

    private SqlUtils() {
    }

    /**
     * "column IN ('a','b')", each value quoted as an SQL string literal.
     */
    public static String buildInClause(String column, Collection<String> values) {
        final StringBuilder clause = new StringBuilder(column).append(" IN (");
        boolean first = true;
        for (String value : values) {
            if (!first) {
                clause.append(',');
            }
            // appendEscapedSQLString quotes each value and doubles inner quotes: "1" and "it's"
            // give "_id IN ('1','it''s')". An empty collection gives "_id IN ()".
            DatabaseUtils.appendEscapedSQLString(clause, value);
            first = false;
        }
        return clause.append(')').toString();
    }

    public static String inClause(String column, Collection<String> values) {
        return buildInClause(column, values);
    }
}
