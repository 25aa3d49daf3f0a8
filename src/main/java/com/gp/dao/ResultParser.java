/*
 * Wraps one result set and reads columns of its current row by label, caching each label's index
 * after the first findColumn call. It never moves the cursor: the caller advances the result set,
 * and the parser reads whatever row is current.
 */
package com.gp.dao;

import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

/**
 * Reads the columns of the current row of a result set by label, looking each label's index up
 * once. As with JDBC, a SQL NULL gives 0 or false from the primitive getters.
 */
public class ResultParser {

    private final ResultSet rs;

    /**
     * Keyed by the exact label string passed in, so "ID" and "id" are cached separately even
     * though findColumn resolves both to one column.
     */
    private final Map<String, Integer> indexes = Maps.newHashMap();

    public ResultParser(ResultSet rs) {
        this.rs = rs;
    }

    private int index(String label) throws SQLException {
        Integer idx = indexes.get(label);
        if (null == idx) {
            // An unknown label makes findColumn throw SQLException before anything is cached.
            idx = rs.findColumn(label);
            indexes.put(label, idx);
        }
        return idx;
    }

    public String getString(String label) throws SQLException {
        return rs.getString(index(label));
    }

    public int getInt(String label) throws SQLException {
        return rs.getInt(index(label));
    }

    public long getLong(String label) throws SQLException {
        return rs.getLong(index(label));
    }

    public short getShort(String label) throws SQLException {
        return rs.getShort(index(label));
    }

    public byte getByte(String label) throws SQLException {
        return rs.getByte(index(label));
    }

    public float getFloat(String label) throws SQLException {
        return rs.getFloat(index(label));
    }

    public double getDouble(String label) throws SQLException {
        return rs.getDouble(index(label));
    }

    public boolean getBoolean(String label) throws SQLException {
        return rs.getBoolean(index(label));
    }

    public Timestamp getTimestamp(String label) throws SQLException {
        return rs.getTimestamp(index(label));
    }
}
