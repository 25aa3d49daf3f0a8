/*
 * Renders a DELETE statement from a table and an optional condition. where replaces the condition
 * with one built by a ConditionBuilder, while and appends to the current one. Calling where after
 * and therefore drops the earlier clauses.
 */
package com.gp.sql.delete;

import com.gp.sql.BaseBuilder;
import com.gp.sql.common.Condition;
import com.gp.sql.common.ConditionBuilder;

import java.util.function.Consumer;

/**
 * Builds DELETE FROM table [WHERE ...].
 */
public class DeleteBuilder extends BaseBuilder {

    private final String table;
    private Condition where;

    public DeleteBuilder(String table) {
        this.table = table;
    }

    public DeleteBuilder where(Consumer<ConditionBuilder> condConsumer) {
        ConditionBuilder builder = new ConditionBuilder();
        condConsumer.accept(builder);
        where = builder.getCondition();
        return this;
    }

    /**
     * Appends with AND; it starts the where condition if there is none.
     */
    public DeleteBuilder and(String condition) {
        if (where == null) {
            where = new Condition();
        }
        where.add(condition, Operator.AND);
        return this;
    }

    @Override
    public String build() {
        StringBuilder buf = new StringBuilder("DELETE FROM ").append(table);
        // With no condition, or an empty one, the WHERE part is left out, so the statement covers
        // every row of the table.
        if (where != null && !where.isEmpty()) {
            buf.append(" WHERE ").append(where);
        }
        return buf.toString();
    }
}
