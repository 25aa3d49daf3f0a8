package com.gp.common;

/**
 * The general constants.
 */
public class GeneralConsts {

    /**
     * The node gid of the global node; global trace codes start with it.
     */
    public static final String GLOBAL_NID = "GLOBAL";
}
