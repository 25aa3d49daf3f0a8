package com.gp.dao;

import com.gp.common.Identifier;

/**
 * The test table data_item, with its trace column (ITEM) and seen as a table without one (NOTRACE).
 */
public enum DataItemKey implements Identifier {
    ITEM("item_gid"),
    NOTRACE("");

    private final String traceColumn;

    DataItemKey(String traceColumn) {
        this.traceColumn = traceColumn;
    }

    public static final String DDL = "CREATE TABLE IF NOT EXISTS data_item (item_id BIGINT PRIMARY KEY, item_gid VARCHAR(40),"
            + " item_name VARCHAR(64), qty INT, score DOUBLE, active BOOLEAN, modifier_uid BIGINT, modify_time DATETIME)";

    @Override
    public String schema() {
        return "data_item";
    }

    @Override
    public String idColumn() {
        return "item_id";
    }

    @Override
    public String traceColumn() {
        return traceColumn;
    }
}
