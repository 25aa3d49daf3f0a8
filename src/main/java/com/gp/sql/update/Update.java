package com.gp.sql.update;

import com.google.common.collect.Lists;
import com.gp.sql.BaseBuilder;
import com.gp.sql.common.Condition;
import com.gp.sql.common.ConditionBuilder;

import java.util.List;
import java.util.function.Consumer;

/**
 * The parts of one UPDATE statement. Each column's value sits at the same index in values and
 * goes into the SQL as given, so "?" stays a placeholder.
 */
public class Update {
    private String table;
    private InnerJoin innerJoin;
    List<String> columns = Lists.newArrayList();
    List<Object> values = Lists.newArrayList();
    private Condition where;

    public Update() {
    }

    /**
     * Copies the lists and the where clauses, so changes to the copy leave the source as is.
     */
    public Update(Update other) {
        this.table = other.table;
        this.innerJoin = other.innerJoin;
        this.columns.addAll(other.columns);
        this.values.addAll(other.values);
        if (other.where != null) {
            this.where = new Condition();
            other.where.clauses().forEach(this.where::add);
        }
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setInnerJoin(InnerJoin innerJoin) {
        this.innerJoin = innerJoin;
    }

    public void setColumn(String column, Object value) {
        columns.add(column);
        values.add(value);
    }

    public void setWhere(Condition where) {
        this.where = where;
    }

    /**
     * Appends one expression to the where condition; it starts the condition if there is none.
     */
    public void add(String expression, BaseBuilder.Operator op) {
        if (where == null) {
            where = new Condition();
        }
        where.add(expression, op);
    }

    /**
     * Appends a nested condition: nothing if empty, bare if single, else in parentheses.
     */
    public void add(Consumer<ConditionBuilder> condConsumer, BaseBuilder.Operator op) {
        ConditionBuilder builder = new ConditionBuilder();
        condConsumer.accept(builder);
        Condition cond = builder.getCondition();
        if (cond.isEmpty()) {
            return;
        }
        add(cond.isSingle() ? cond.toString() : "(" + cond + ")", op);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("UPDATE ").append(table);
        if (innerJoin != null) {
            buf.append(' ').append(innerJoin);
        }
        buf.append(" SET ");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(columns.get(i)).append(" = ").append(values.get(i));
        }
        if (where != null && !where.isEmpty()) {
            buf.append(" WHERE ").append(where);
        }
        return buf.toString();
    }
}
