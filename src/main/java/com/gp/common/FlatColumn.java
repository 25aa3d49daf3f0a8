package com.gp.common;

/**
 * A column of a flat table.
 */
public class FlatColumn implements FlatColLocator {

    private final String column;

    public FlatColumn(String column) {
        this.column = column;
    }

    @Override
    public String getColumn() {
        return column;
    }
}
