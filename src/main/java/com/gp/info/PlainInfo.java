package com.gp.info;

/**
 * An info bean without trace columns.
 */
public class PlainInfo extends BaseInfo {

    private static final long serialVersionUID = 1L;

    public void setProperty(String name, Object value) {
        setBaseProperty(name, value);
    }
}
