package com.gp.sql.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects columns and their values in matching order.
 */
public class ColumnBuilder {
    private final List<String> columns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public ColumnBuilder() {
    }

    /**
     * The value goes into the SQL as given, so "?" stays a placeholder.
     */
    public ColumnBuilder set(String column, Object value) {
        columns.add(column);
        values.add(value);
        return this;
    }

    public String[] getColumns() {
        return columns.toArray(new String[0]);
    }

    public Object[] getValues() {
        return values.toArray();
    }
}
