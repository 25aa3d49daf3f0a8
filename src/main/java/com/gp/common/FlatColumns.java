/*
 * Shared column constants, plus a helper that returns the column names of locators in order, e.g.
 * (MODIFIER_UID, MODIFY_TIME) gives ["modifier_uid", "modify_time"].
 */
package com.gp.common;

import java.util.Arrays;

/**
 * The columns common to the tables.
 */
public class FlatColumns {

    public static final FlatColumn MODIFIER_UID = new FlatColumn("modifier_uid");
    public static final FlatColumn MODIFY_TIME = new FlatColumn("modify_time");

    public static String[] toColumns(FlatColLocator... locators) {
        return Arrays.stream(locators).map(FlatColLocator::getColumn).toArray(String[]::new);
    }
}
