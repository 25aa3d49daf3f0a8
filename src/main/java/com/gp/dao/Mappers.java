/*
 * Static helpers for reading JDBC result sets: a label-to-index table built from the result
 * metadata, a factory for ResultParser, and a typed column reader. Each helper turns a
 * SQLException into an AbnormalException, so callers do not have to declare checked SQL errors.
 */
package com.gp.dao;

import com.google.common.collect.Maps;
import com.gp.exception.AbnormalException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

/**
 * Helpers of the row mappers; SQL failures come back as AbnormalException.
 */
public class Mappers {

    private Mappers() {}

    public static ResultParser getRowParser(ResultSet rs) {
        return new ResultParser(rs);
    }

    /**
     * The column labels of a result set and their indexes.
     */
    public static class ResultMeta {

        /**
         * key: the lower-cased label
         */
        private final Map<String, Integer> indexes = Maps.newHashMap();

        private ResultMeta(ResultSetMetaData meta) throws SQLException {
            // Walks from the last column to the first so that, when a label repeats, the lower
            // index is put last and wins; e.g. labels id, name, id map "id" to 1.
            for (int i = meta.getColumnCount(); i > 0; i--) {
                indexes.put(meta.getColumnLabel(i).toLowerCase(), i);
            }
        }

        /**
         * The 1-based index of the label, the first column of the label when repeated; fails on
         * an unknown label.
         */
        public int getIndex(String label) {
            // Matching ignores case, because the stored keys and the argument are both
            // lower-cased.
            Integer idx = indexes.get(label.toLowerCase());
            if (null == idx) {
                throw new AbnormalException("no column {} in the result", label);
            }
            return idx;
        }
    }

    public static ResultMeta getResultMeta(ResultSet rs) {
        try {
            return new ResultMeta(rs.getMetaData());
        } catch (SQLException e) {
            throw new AbnormalException(e);
        }
    }

    /**
     * The value of the column as the class; a SQL NULL gives null. java.util.Date reads a timestamp.
     */
    public static Object getColValue(ResultSet rs, int index, Class<?> clazz) {
        try {
            Object value;
            // Switching on the class name lets each boxed type share one case with its primitive.
            switch (clazz.getName()) {
                case "java.lang.String":
                    value = rs.getString(index);
                    break;
                case "java.lang.Integer":
                case "int":
                    value = rs.getInt(index);
                    break;
                case "java.lang.Long":
                case "long":
                    value = rs.getLong(index);
                    break;
                case "java.lang.Short":
                case "short":
                    value = rs.getShort(index);
                    break;
                case "java.lang.Byte":
                case "byte":
                    value = rs.getByte(index);
                    break;
                case "java.lang.Float":
                case "float":
                    value = rs.getFloat(index);
                    break;
                case "java.lang.Double":
                case "double":
                    value = rs.getDouble(index);
                    break;
                case "java.lang.Boolean":
                case "boolean":
                    value = rs.getBoolean(index);
                    break;
                case "java.util.Date":
                case "java.sql.Timestamp":
                    // A Timestamp is a java.util.Date, so the Date case can return it unchanged.
                    value = rs.getTimestamp(index);
                    break;
                default:
                    // Any other type is handed to the driver's typed getObject for conversion.
                    value = rs.getObject(index, clazz);
            }
            // wasNull is checked after the read, so the 0 or false that a primitive getter returns
            // for SQL NULL becomes null.
            return rs.wasNull() ? null : value;
        } catch (SQLException e) {
            throw new AbnormalException(e);
        }
    }
}
