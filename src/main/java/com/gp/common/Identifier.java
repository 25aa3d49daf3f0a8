package com.gp.common;

/**
 * The identifier of a table: its schema name, id column and trace column.
 */
public interface Identifier {

    String TBL_PREFIX = "gp_";

    String schema();

    String idColumn();

    String traceColumn();

    String name();
}
