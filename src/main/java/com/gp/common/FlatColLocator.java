package com.gp.common;

/**
 * Locates a column of a flat table.
 */
public interface FlatColLocator {

    String getColumn();
}
