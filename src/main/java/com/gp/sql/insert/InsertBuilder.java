package com.gp.sql.insert;

import com.google.common.collect.Lists;
import com.gp.sql.BaseBuilder;

import java.util.List;

/**
 * Builds INSERT INTO table (c1, c2) VALUES (v1, v2). Each value goes into the SQL as given, so
 * "?" stays a placeholder.
 */
public class InsertBuilder extends BaseBuilder {

    private final String table;
    private final List<String> columns = Lists.newArrayList();
    private final List<Object> values = Lists.newArrayList();

    public InsertBuilder(String table) {
        this.table = table;
    }

    public InsertBuilder set(String column, Object value) {
        columns.add(column);
        values.add(value);
        return this;
    }

    @Override
    public String build() {
        StringBuilder buf = new StringBuilder("INSERT INTO ").append(table);
        buf.append(" (").append(String.join(", ", columns)).append(") VALUES (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(values.get(i));
        }
        return buf.append(')').toString();
    }
}
