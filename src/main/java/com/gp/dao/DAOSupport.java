/*
 * Base class for DAOs. It holds a data source name and a JdbiContext, and hands out a handle and
 * the database kind. Its static helpers read ResultSet columns into info objects and bind
 * parameters to Jdbi statements. getJdbiContext writes this DAO's data source name into the
 * context before returning it, so getBaseHandle runs against that source. The cross-database flag
 * is read once from configuration when the class loads. The binding helpers bind nulls as VARCHAR
 * nulls, InfoId values as their Long id, and other values by their runtime class.
 */
package com.gp.dao;

import com.google.common.base.Preconditions;
import com.gp.bind.BindAutowired;
import com.gp.common.Filters;
import com.gp.common.GeneralConfig;
import com.gp.common.InfoId;
import com.gp.db.BaseHandle;
import com.gp.db.JdbiContext;
import com.gp.info.InfoCopier;
import com.gp.info.TraceableInfo;
import com.gp.sql.BaseBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.statement.SqlStatement;
import org.jdbi.v3.core.statement.StatementContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description:
 * <pre>
 * DAO基类
 * </pre>
 */
public abstract class DAOSupport extends ResultSupport{

    static Logger LOGGER = LoggerFactory.getLogger(DAOSupport.class);

    /**
     * Starts as JdbiContext.AS_IS_SOURCE until setDataSource is called; getJdbiContext copies it
     * into the context on every call.
     */
    private String dataSource = JdbiContext.AS_IS_SOURCE;

    static final boolean crossDB;

    static {
        // castToBool can yield null, and the next line turns that into false, so the flag is only
        // true when the configured value casts to true.
        Boolean val = Filters.castToBool(GeneralConfig.getStringByKey("database.cross.enable"));
        crossDB = val == null ? false : val;
    }

    public boolean isCrossDB() { return crossDB;}

    /**
     * Must be set, by injection or setJdbiContext, before getJdbiContext, getBaseHandle or
     * getDatabase is called, since each of them dereferences it.
     */
    @BindAutowired
    private JdbiContext jdbiContext;

    String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public JdbiContext getJdbiContext() {
        // Writes the source onto the context object itself, so the setting stays on that context
        // after this method returns.
        jdbiContext.setDataSource(getDataSource());
        return jdbiContext;
    }

    public void setJdbiContext(JdbiContext jdbiContext) {
        this.jdbiContext = jdbiContext;
    }

    public BaseHandle getBaseHandle() {
        return getJdbiContext().getBaseHandle();
    }

    public BaseBuilder.Database getDatabase() {
        // Upper-cases the context's database name to match an enum constant, e.g. "mysql" becomes
        // MYSQL; a name with no matching constant makes valueOf throw IllegalArgumentException.
        return BaseBuilder.Database.valueOf(jdbiContext.getDatabase().toUpperCase());
    }

    public static boolean isExistColumn(ResultSet resultSet, String columnName) {
        try {
            // findColumn throws SQLException for an unknown label, so the catch below is the usual
            // "absent" path; a positive index means the column exists.
            if (resultSet.findColumn(columnName) > 0) {
                return true;
            }
        } catch (SQLException e) {
            return  false;
        }

        return  false;
    }

    /**
     * Reads each named column with the JDBC getter that matches clazz and stores it on info under
     * the same name. Primitive and wrapper names share a case: "int" and "java.lang.Integer" both
     * use getInt. An SQLException on one column is logged and the loop moves on, so the remaining
     * fields are still set. Per JDBC, the numeric and boolean getters return 0 or false for SQL
     * NULL.
     */
    public static void setInfoProperty(ResultSet resultSet, TraceableInfo info, Class<?> clazz, String... fields){
        if (null == fields || fields.length == 0) {
            return;
        }
        // A class outside InfoCopier.VALUE_CLASSES is logged and ignored rather than thrown.
        if (!InfoCopier.VALUE_CLASSES.contains(clazz)) {
            LOGGER.warn("field type:{} is not supported",clazz.getName());
            return;
        }
        switch (clazz.getName()) {
            case "java.lang.String":
                for(String f : fields) {
                    try {
                        info.setProperty(f, resultSet.getString(f));
                    }catch (SQLException se) {
                        LOGGER.error("fail to get data", se);
                    }
                }
                break;
            case "java.lang.Integer":
            case "int":
                for(String f : fields) {
                    try {
                        info.setProperty(f, resultSet.getInt(f));
                    }catch (SQLException se) {
                        LOGGER.error("fail to get data", se);
                    }
                }
                break;
            case "java.lang.Long":
            case "long":
                for(String f : fields) {
                    try {
                        info.setProperty(f, resultSet.getLong(f));
                    }catch (SQLException se) {
                        LOGGER.error("fail to get data", se);
                    }
                }
                break;
            case "java.lang.Short":
            case "short":
                for(String f : fields) {
                    try {
                        info.setProperty(f, resultSet.getShort(f));
                    }catch (SQLException se) {
                        LOGGER.error("fail to get data", se);
                    }
                }
                break;
            case "java.lang.Float":
            case "float":
                for(String f : fields) {
                    try {
                        info.setProperty(f, resultSet.getFloat(f));
                    }catch (SQLException se) {
                        LOGGER.error("fail to get data", se);
                    }
                }
                break;
            case "java.lang.Double":
            case "double":
                for(String f : fields) {
                    try {
                        info.setProperty(f, resultSet.getDouble(f));
                    }catch (SQLException se) {
                        LOGGER.error("fail to get data", se);
                    }
                }
                break;
            case "java.lang.Boolean":
            case "boolean":
                for(String f : fields) {
                    try {
                        info.setProperty(f, resultSet.getBoolean(f));
                    }catch (SQLException se) {
                        LOGGER.error("fail to get data", se);
                    }
                }
                break;
            // Both types are read with getTimestamp; a Timestamp is a java.util.Date, so it fits
            // either kind of property.
            case "java.util.Date":
            case "java.sql.Timestamp":
                for(String f : fields) {
                    try {
                        info.setProperty(f, resultSet.getTimestamp(f));
                    }catch (SQLException se) {
                        LOGGER.error("fail to get data", se);
                    }
                }
                break;
            // Reached for classes that are in VALUE_CLASSES but have no case above.
            default:
                LOGGER.warn("field type:{} is not supported",clazz.getName());
        }
    }

    @FunctionalInterface
    public interface RowParser<T> {
        T parse(ResultParser rs, StatementContext ctx) throws SQLException;
    }

    @FunctionalInterface
    public interface ExtendMapper<T, R>{
        void map(T t, R rs) throws SQLException;
    }

    @FunctionalInterface
    public interface ExtendParser<T, P>{
        void map(T t, P rs) throws SQLException;
    }

    /**
     * Binds by zero-based position in list order. Only statement is checked, so a null list throws
     * on size().
     */
    public static void bindParameters(SqlStatement<?> statement, List<Object> parameters) {
        Preconditions.checkNotNull(statement, "Update is null");
        for(int i = 0; i < parameters.size(); i++){
            if( null == parameters.get(i)){
                // Every null parameter is bound with a VARCHAR type.
                statement.bindNull(i, Types.VARCHAR);
                continue;
            }
            Object param = parameters.get(i);
            if (param instanceof InfoId) {
                // An InfoId is bound as its numeric id with Long as the declared type.
                statement.bindByType(i, ((InfoId)param).getId(), Long.class);
            } else {
                // The value's runtime class picks the Jdbi argument type, e.g. a String binds as
                // String.
                statement.bindByType(i, param, param.getClass());
            }
        }
    }

    public static void bindParameters(SqlStatement<?> statement, Map<String, Object> parameters) {
        Preconditions.checkNotNull(statement, "Update is null");
        // Binding is by name, so the map's iteration order does not affect the result.
        parameters.forEach((k,v)->{
            if (null == v) {
                // Null values are bound as VARCHAR, the same as in the positional overloads.
                statement.bindNull(k, Types.VARCHAR);
            } else if (v instanceof Iterable<?>) {
                // Jdbi's bindList binds the elements to a list attribute named k that the SQL
                // template must reference; it is not an ordinary named parameter.
                statement.bindList(k, (Iterable<Object>) v);
            } else if (v instanceof InfoId) {
                statement.bindByType(k, ((InfoId)v).getId(), Long.class);
            } else {
                statement.bindByType(k, v, v.getClass());
            }
        });
    }

    /**
     * Same rules as the List overload, but Iterable elements are bound by their class rather than
     * expanded, unlike the Map overload.
     */
    public static void bindParameters(SqlStatement<?> statement, Object[] parameters) {
        Preconditions.checkNotNull(statement, "Update is null");
        for(int i = 0; i < parameters.length; i++) {
            if (null == parameters[i]){
                statement.bindNull(i, Types.VARCHAR);
            } else {
                Object param = parameters[i];
                if (param instanceof InfoId) {
                    statement.bindByType(i, ((InfoId)param).getId(), Long.class);
                } else {
                    statement.bindByType(i, param, param.getClass());
                }
            }
        }
    }
}
