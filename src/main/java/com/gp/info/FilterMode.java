package com.gp.info;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Set;

/**
 * The columns of an info that a write covers: INCLUDE the marked ones, EXCLUDE them, or BLIND.
 * A new filter is INCLUDE with no column, which the DAOs read as every column.
 */
public class FilterMode implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Mode {
        INCLUDE,
        EXCLUDE,
        BLIND
    }

    private final Mode mode;

    private final Set<String> columns = Sets.newLinkedHashSet();

    public FilterMode() {
        this(Mode.INCLUDE);
    }

    public FilterMode(Mode mode, String... columns) {
        this.mode = mode;
        for (String col : columns) {
            mark(col);
        }
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * The live set of the marked columns.
     */
    public Set<String> getColumns() {
        return columns;
    }

    public void mark(String column) {
        columns.add(column);
    }
}
