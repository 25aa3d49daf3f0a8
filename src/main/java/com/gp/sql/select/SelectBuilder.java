/*
 * Collects the parts of a SELECT in mutable fields through chained calls and renders them only in
 * build, so the calls may come in any order. where replaces the condition, while and appends to
 * it. orderBy replaces the items and gives all of them one direction, and limit sets both paging
 * values. The database inherited from BaseBuilder picks the paging syntax, and clone gives a copy
 * whose lists and condition are separate.
 */
package com.gp.sql.select;

import com.google.common.collect.Lists;
import com.gp.sql.BaseBuilder;
import com.gp.sql.common.Condition;
import com.gp.sql.common.ConditionBuilder;
import com.gp.sql.common.From;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Builds SELECT cols FROM table [joins] [WHERE ...] [ORDER BY ...] [LIMIT ...]. With no columns
 * it selects "*".
 */
public class SelectBuilder extends BaseBuilder implements Cloneable {

    private final List<String> columns = Lists.newArrayList();
    private From from = new From();
    private Condition where;
    private final List<String> orderBy = Lists.newArrayList();
    private SortOrder sortOrder = SortOrder.ASC;
    private Integer start;
    private Integer size;

    public SelectBuilder(String table) {
        from.setTable(table);
    }

    /**
     * Appends the columns; no column clears the list, so column().column(x) replaces it.
     */
    public SelectBuilder column(String... column) {
        if (null == column || column.length == 0) {
            columns.clear();
            return this;
        }
        // Duplicates are kept, so column("a").column("a") renders "a, a".
        columns.addAll(Arrays.asList(column));
        return this;
    }

    /**
     * Selects every column.
     */
    public SelectBuilder all() {
        columns.clear();
        return this;
    }

    /**
     * Replaces any earlier condition, including clauses added through and, with one clause.
     */
    public SelectBuilder where(String condition) {
        where = new Condition(condition);
        return this;
    }

    /**
     * The consumer fills a fresh ConditionBuilder, and the condition it builds replaces the
     * current one.
     */
    public SelectBuilder where(Consumer<ConditionBuilder> condConsumer) {
        ConditionBuilder builder = new ConditionBuilder();
        condConsumer.accept(builder);
        where = builder.getCondition();
        return this;
    }

    /**
     * Appends with AND; it starts the where condition if there is none.
     */
    public SelectBuilder and(String condition) {
        if (where == null) {
            where = new Condition();
        }
        where.add(condition, Operator.AND);
        return this;
    }

    /**
     * Replaces the order-by items; each item is sorted by the given order.
     */
    public SelectBuilder orderBy(List<String> items, SortOrder order) {
        // The old items are cleared before the new ones are added, so a null list throws only
        // after the old items are already gone. A null order falls back to ASC.
        orderBy.clear();
        orderBy.addAll(items);
        sortOrder = order == null ? SortOrder.ASC : order;
        return this;
    }

    public SelectBuilder limit(int start, int size) {
        this.start = start;
        this.size = size;
        return this;
    }

    @Override
    public String build() {
        StringBuilder buf = new StringBuilder("SELECT ");
        buf.append(columns.isEmpty() ? "*" : String.join(", ", columns));
        buf.append(" FROM ").append(from);
        // An empty condition, such as one from a consumer that added nothing, renders no WHERE.
        if (where != null && !where.isEmpty()) {
            buf.append(" WHERE ").append(where);
        }
        if (!orderBy.isEmpty()) {
            buf.append(" ORDER BY ");
            for (int i = 0; i < orderBy.size(); i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                // Every item gets the same direction: items a and b with DESC render "a DESC, b
                // DESC".
                buf.append(orderBy.get(i)).append(' ').append(sortOrder.name());
            }
        }
        // Paging is rendered only after limit was called, and start is the row offset. For
        // example, limit(40, 20) gives "OFFSET 40 ROWS FETCH NEXT 20 ROWS ONLY" on Oracle and
        // "LIMIT 40, 20" elsewhere.
        if (size != null) {
            if (getDatabase() == Database.ORACLE) {
                buf.append(" OFFSET ").append(start).append(" ROWS FETCH NEXT ").append(size).append(" ROWS ONLY");
            } else {
                buf.append(" LIMIT ").append(start).append(", ").append(size);
            }
        }
        return buf.toString();
    }

    /**
     * An independent copy: later changes to either builder leave the other as is.
     */
    @Override
    public SelectBuilder clone() {
        // The table comes over with the copied From below, so the null passed here is replaced.
        SelectBuilder builder = new SelectBuilder(null);
        // The database is copied so the clone renders the same paging syntax.
        builder.setDatabase(getDatabase());
        builder.columns.addAll(columns);
        builder.from = new From(from);
        if (where != null) {
            // A new Condition, so calling and on the copy doesn't add to the source's clause list.
            builder.where = new Condition();
            where.clauses().forEach(builder.where::add);
        }
        builder.orderBy.addAll(orderBy);
        builder.sortOrder = sortOrder;
        builder.start = start;
        builder.size = size;
        return builder;
    }
}
