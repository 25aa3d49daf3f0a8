package com.gp.dao;

import com.gp.common.Identifier;

/**
 * The test table t3_item, with its trace column (ITEM) and seen as a table without one (NOTRACE).
 */
public enum T3Key implements Identifier {
    ITEM("item_gid"),
    NOTRACE("");

    private final String traceColumn;

    T3Key(String traceColumn) {
        this.traceColumn = traceColumn;
    }

    public static final String DDL = "CREATE TABLE IF NOT EXISTS t3_item (item_id BIGINT PRIMARY KEY, item_gid VARCHAR(40),"
            + " item_name VARCHAR(64), qty INT, score DOUBLE, active BOOLEAN, modifier_uid BIGINT, modify_time DATETIME)";

    @Override
    public String schema() {
        return "t3_item";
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
