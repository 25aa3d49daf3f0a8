/*
 * Renders "INNER JOIN table", adding "ON condition" only when the condition has clauses. Its
 * package-private fields can be set only from this package.
 */
package com.gp.sql.update;

import com.gp.sql.common.Condition;

/**
 * The INNER JOIN of an UPDATE statement.
 */
public class InnerJoin {
    String table;
    Condition condition;

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("INNER JOIN ").append(table);
        if (condition != null && !condition.isEmpty()) {
            buf.append(" ON ").append(condition);
        }
        return buf.toString();
    }
}
