/*
 * Provides default data-access helpers that an implementor inherits once it supplies a JdbiContext
 * through getJdbiContext. Each default method opens a BaseHandle from that context in
 * try-with-resources, runs one statement and closes the handle before returning, so no handle
 * outlives a call. The write helpers build INSERT, UPDATE or DELETE SQL with SqlBuilder from a
 * key's schema and id column, read bean property values through BeanProxy, and bind the values by
 * position to "?" placeholders. The read helpers pass caller SQL and its parameters (none, a list,
 * a map, or a leading value plus varargs) through to BaseHandle query methods, and concatParams
 * merges the leading value with the varargs. abort turns a message key and mixed arguments into a
 * thrown ServiceException.
 */
package com.gp.dao;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.gp.bean.BeanAccessor;
import com.gp.bean.BeanMeta;
import com.gp.bean.BeanProxy;
import com.gp.common.FlatColumns;
import com.gp.common.IPair;
import com.gp.common.IdKeys;
import com.gp.common.Identifier;
import com.gp.common.InfoId;
import com.gp.common.KVPair;
import com.gp.common.TriPair;
import com.gp.db.BaseHandle;
import com.gp.db.JdbiContext;
import com.gp.exception.ServiceException;
import com.gp.info.TraceableInfo;
import com.gp.sql.SqlBuilder;
import com.gp.sql.common.ConditionBuilder;
import com.gp.sql.delete.DeleteBuilder;
import com.gp.sql.insert.InsertBuilder;
import com.gp.sql.select.SelectBuilder;
import com.gp.sql.update.UpdateBuilder;
import com.gp.util.BaseUtils;
import com.gp.validate.ValidateMessage;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.jdbi.v3.core.mapper.RowMapper;

/**
 * 扩展数据存取层
 *
 */
public interface ExtendDAO {
    int BASE_PRIORITY = 4000;

    /**
     * Each default method below gets its handle through this accessor, so an implementor must
     * return a usable context before any of them is called.
     */
    JdbiContext getJdbiContext();

    /**
     * 设置Jdbi上下文,由实现类提供
     */
    void setJdbiContext(JdbiContext jdbiContext);

    /**
     * Inserts one row into the table named by the InfoId key's schema. The id column gets
     * info.getId() directly, and each other column in the filter set gets a "?" bound to the bean
     * property of the same name. Returns the update count from BaseHandle. A missing InfoId or an
     * empty column set throws before any SQL is built.
     */
    default <T extends TraceableInfo> int create(T info) {
        InfoId infoKey = info.getInfoId();
        Preconditions.checkNotNull(infoKey, "info id is required");
        Set<String> columns = info.getFilter().getColumns();
        Preconditions.checkNotNull(info.getFilter() != null, "columns is required");
        Preconditions.checkArgument(columns.size() > 0, "columns is required");
        
        InsertBuilder builder = SqlBuilder.insert(infoKey.getIdKey().schema());
        // The BeanMeta for the info's runtime class supplies the proxy that reads each column's
        // value by property name.
        BeanMeta meta = BeanAccessor.getBeanMeta(info.getClass());
        BeanProxy proxy = meta.getBeanProxy();

        List<Object> params = Lists.newArrayList();
        // The id is set here and then skipped inside the loop, so it is written once even when the
        // filter lists the id column.
        builder.set(infoKey.getIdKey().idColumn(), info.getId());
        for (String col : columns) {
            if (Objects.equals(col, infoKey.getIdKey().idColumn())) {
                continue;
            }

            // Each set with "?" is paired with the add on the next line, and params is bound by
            // position, so dropping or reordering one half of the pair shifts every later value
            // onto the wrong column.
            builder.set(col, "?");
            params.add(proxy.getProperty(info, col));
        }

        JdbiContext jdbiContext = getJdbiContext();
        // The handle is closed when this block exits, including when update throws.
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.update(builder.build(), params);
        }
    }

    /**
     * Deletes rows of the table that match all conditions, joined with AND. A KVPair becomes "key
     * = ?" bound to its value. A TriPair becomes "key op ?" bound to its middle element, with op
     * taken from its right element and defaulting to "=". For example (status, 2) and TriPair(age,
     * 30, ">") give status = ? and age > ? with params [2, 30]. An IPair that is neither kind adds
     * nothing.
     */
    default Integer delete(Identifier table, IPair<String, Object>... cond) {
        Preconditions.checkArgument(cond != null && cond.length > 0, "conds is required");

        DeleteBuilder builder = SqlBuilder.delete(table.schema());
        List<Object> params = Lists.newArrayList();
        for (int i = 0; i < cond.length; i++) {
            // Null entries and pairs with a null or empty key are skipped. If every entry is
            // skipped, the delete is refused below rather than run without a condition.
            if (null == cond[i] || Strings.isNullOrEmpty(cond[i].getKey())) {
                continue;
            }

            if (cond[i] instanceof KVPair) {
                builder.and(cond[i].getKey() + " = ?");
                params.add(cond[i].getValue());
            } else if (cond[i] instanceof TriPair) {
                // The operator from getRight() becomes part of the SQL text, while only
                // getMiddle() is passed as a bind value.
                TriPair<String, Object, String> _tpair = (TriPair<String, Object, String>) cond[i];
                String op = Strings.isNullOrEmpty(_tpair.getRight()) ? "=" : _tpair.getRight();
                builder.and(cond[i].getKey() + " " + op + " ?");
                params.add(_tpair.getMiddle());
            }
        }
        Preconditions.checkArgument(!params.isEmpty(), "conds is required");

        String sql = builder.build();
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.update(sql, params.toArray());
        }
    }

    /**
     * Updates the row whose id column equals info.getId(), setting each filter column except the
     * id column to its bean property value. The id is appended last because the WHERE placeholder
     * follows the SET list. With filter {name, status} on id 7 the params are [name value, status
     * value, 7].
     */
    default <T extends TraceableInfo> int update(T info) {
        InfoId infoKey = info.getInfoId();
        Preconditions.checkNotNull(infoKey, "info id is required");
        Set<String> columns = info.getFilter().getColumns();
        Preconditions.checkNotNull(info.getFilter() != null, "columns is required");
        Preconditions.checkArgument(columns.size() > 0, "columns is required");

        UpdateBuilder builder = SqlBuilder.update(infoKey.getIdKey().schema());
        BeanMeta meta = BeanAccessor.getBeanMeta(info.getClass());
        BeanProxy proxy = meta.getBeanProxy();
        List<Object> params = Lists.newArrayList();
        for (String col : columns) {
            if (Objects.equals(col, infoKey.getIdKey().idColumn())) {
                continue;
            }

            builder.set(col, "?");
            params.add(proxy.getProperty(info, col));
        }

        builder.where(infoKey.getIdKey().idColumn() + " = ? ");
        params.add(info.getId());

        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.update(builder.build(), params.toArray());
        }
    }

    /**
     * Delegates to BaseHandle.updateColumns for the row identified by the key; the SQL is built
     * there.
     */
    default Integer update(InfoId id, Map<String, Object> fields) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.updateColumns(id, fields);
        }
    }

    /**
     * Updates every row of the table that matches the condition the consumer fills in. Each map
     * entry adds one column, and its value is appended in the same iteration, so columns and
     * values follow the same map iteration order. Only the map values are passed as bind
     * parameters.
     */
    default Integer update(Identifier idf, Map<String, Object> fields, Consumer<ConditionBuilder> cond) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            UpdateBuilder update = SqlBuilder.update();

            update.table(idf.schema());
            List<Object> param = Lists.newArrayList();
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                update.column(entry.getKey());
                param.add(entry.getValue());
            }
            update.where(cond);

            return jhandle.update(update.build(), param.toArray());
        }
    }

    /**
     * Single-column counterpart of the map overload above, delegating to BaseHandle.updateColumn.
     */
    default Integer update(InfoId id, String col, Object val) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.updateColumn(id, col, val);
        }
    }

    /**
     * Sets one field on the rows that match the condition; value is the sole bind parameter passed
     * with the statement.
     */
    default Integer update(Identifier idf, String field, Object value, Consumer<ConditionBuilder> cond) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            UpdateBuilder update = SqlBuilder.update();
            update.table(idf.schema());
            update.column(field);
            update.where(cond);

            return jhandle.update(update.build(), new Object[]{value});
        }
    }

    /**
     * 根据查询条件（包括单个、多个）获取主键对象:InfoId
     *
     * @param idf 数据表标识
     *
     * @param cond 设置单个查询条件，包含key、value值
     *
     * @param _conds 设置多个查询条件，包含key、value值
     *
     * @return 主键对象
     *
     */
    default InfoId getInfoId(Identifier idf, IPair<String, Object> cond, IPair<String, Object>... _conds) {
        // The loop below still skips null entries and pairs whose key is null or empty.
        List<Object> conds = Lists.newArrayList();
        BaseUtils.addAll(conds, cond, _conds);

        Preconditions.checkArgument(conds.size() > 0, "conds is required");

        // Only the table's id column is selected, and queryOne reads that single value as Long.
        SelectBuilder builder = SqlBuilder.select(idf);
        builder.column(idf.idColumn());
        List<Object> params = Lists.newArrayList();
        for (int i = 0; i < conds.size(); i++) {
            if (null == conds.get(i)) {
                continue;
            }

            IPair<String, Object> _cond = (IPair) conds.get(i);
            if (Strings.isNullOrEmpty(_cond.getKey())) {
                continue;
            }

            // Conditions are translated the same way as in delete: "=" for a KVPair, and the
            // TriPair's operator, "=" when empty, with its middle element as the value.
            if (_cond instanceof KVPair) {
                builder.and(_cond.getKey() + " = ?");
                params.add(_cond.getValue());
            } else if (_cond instanceof TriPair) {
                TriPair<String, Object, String> _tpair = (TriPair<String, Object, String>) _cond;
                String op = Strings.isNullOrEmpty(_tpair.getRight()) ? "=" : _tpair.getRight();
                builder.and(_cond.getKey() + " " + op + " ?");
                params.add(_tpair.getMiddle());
            }
        }

        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            Long id = jhandle.queryOne(builder.build(), params, Long.class);
            // IdKeys.getInfoId pairs the fetched id with idf to form the returned key.
            return IdKeys.getInfoId(idf, id);
        }
    }

    /**
     * Matching the map and building the key are both done by BaseHandle.queryInfoId.
     */
    default InfoId getInfoId(Identifier idf, Map<String, Object> whereConds) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.queryInfoId(idf, whereConds);
        }
    }

    /**
     * The raw where fragments go straight to BaseHandle.queryInfoId.
     */
    default InfoId getInfoId(Identifier idf, String... whereConds) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.queryInfoId(idf, whereConds);
        }
    }

    /**
     * 查询对象的跟踪信息
     *
     */
    default String queryTrace(InfoId objectId) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            // The lookup is done entirely by BaseHandle.queryTrace on the object's key.
            return jhandle.queryTrace(objectId);
        }
    }

    /**
     * 执行count查询并返回行数
     */
    default Integer count(String countsql, Object param, Object... parameters) {
        // concatParams puts param first and the varargs after it, so count(sql, a, b, c) binds [a,
        // b, c] in that order.
        Object[] params = concatParams(param, parameters);

        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryCount(countsql, params);
        }
    }

    default Integer count(String countsql, List<Object> params) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryCount(countsql, params);
        }
    }

    default Integer count(String countsql, Map<String, Object> paramap) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryCount(countsql, paramap);
        }
    }

    /**
     * 根据查询条件统计记录数
     *
     * @param idf 数据表标识
     *
     * @param cond 查询条件，包含key、value值
     *
     * @return 返回记录总数
     */
    default Integer count(Identifier idf, IPair<String, Object>... cond) {
        // Counts rows of the table that match all conditions, built exactly as in delete: "key =
        // ?" for a KVPair and "key op ?" for a TriPair.
        Preconditions.checkArgument(cond != null && cond.length > 0, "conds is required");

        SelectBuilder builder = SqlBuilder.select(idf);
        // count(1) is the only selected column, so queryCount reads one numeric value.
        builder.column("count(1)");
        List<Object> params = Lists.newArrayList();
        for (int i = 0; i < cond.length; i++) {
            if (null == cond[i] || Strings.isNullOrEmpty(cond[i].getKey())) {
                continue;
            }

            if (cond[i] instanceof KVPair) {
                builder.and(cond[i].getKey() + " = ?");
                params.add(cond[i].getValue());
            } else if (cond[i] instanceof TriPair) {
                TriPair<String, Object, String> _tpair = (TriPair<String, Object, String>) cond[i];
                String op = Strings.isNullOrEmpty(_tpair.getRight()) ? "=" : _tpair.getRight();
                builder.and(cond[i].getKey() + " " + op + " ?");
                params.add(_tpair.getMiddle());
            }
        }

        String sql = builder.build();
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryCount(sql, params);
        }
    }

    /**
     * The rows overloads differ only in how parameters are bound (none, list, map, or a leading
     * value plus varargs) and how each row is mapped (RowMapper, target class, or a
     * column-to-value map); each forwards to the matching BaseHandle.queryList.
     */
    default <R> List<R> rows(String sql, RowMapper<R> rowMapper) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryList(sql, rowMapper);
        }
    }

    default <R> List<R> rows(String sql, Class<R> type) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryList(sql, type);
        }
    }

    default <R> List<R> rows(String sql, Class<R> type, Map<String, Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryList(sql, parameters, type);
        }
    }

    default <R> List<R> rows(String sql, Class<R> type, List<Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryList(sql, parameters, type);
        }
    }

    /**
     * A null param is still bound as the first value, since concatParams always fills index 0.
     */
    default <R> List<R> rows(String sql, Class<R> type, Object param, Object... parameters) {
        Object[] params = concatParams(param, parameters);

        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryList(sql, params, type);
        }
    }

    default List<Map<String, Object>> rows(String sql, Map<String, Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryList(sql, parameters);
        }
    }

    default List<Map<String, Object>> rows(String sql, Object param, Object... parameters) {
        Object[] params = concatParams(param, parameters);
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryList(sql, params);
        }
    }

    default <R> List<R> rows(String sql, RowMapper<R> rowMapper, List<Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryList(sql, parameters, rowMapper);
        }
    }

    default <R> List<R> rows(String sql, RowMapper<R> rowMapper, Map<String, Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryList(sql, parameters, rowMapper);
        }
    }

    default <R> List<R> rows(String sql, RowMapper<R> rowMapper, Object param, Object... parameters) {
        Object[] params = concatParams(param, parameters);

        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryList(sql, params, rowMapper);
        }
    }

    /**
     * Fetches the row for the key through BaseHandle and hands it to the callback instead of
     * returning it.
     */
    default void row(InfoId infoId, BaseHandle.RowCallback callback) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            jhandle.queryOne(infoId, callback);
        }
    }

    /**
     * Single-row counterparts of rows, each forwarding to BaseHandle.queryOne with the same
     * parameter-binding choices.
     */
    default <R> R row(String sql, RowMapper<R> rowMapper) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryOne(sql, rowMapper);
        }
    }

    default <R> R row(String sql, RowMapper<R> rowMapper, Object param, Object... parameters) {
        Object[] params = concatParams(param, parameters);

        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.queryOne(sql, params, rowMapper);
        }
    }

    default <R> R row(String sql, RowMapper<R> rowMapper, List<Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.queryOne(sql, parameters, rowMapper);
        }
    }

    /**
     * 获取单行数据,根据指定的条件匹配
     *
     */
    default <R> R row(String sql, RowMapper<R> rowMapper, Map<String, Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.queryOne(sql, parameters, rowMapper);
        }
    }

    /**
     * 单条查询
     */
    default <T> T row(Identifier idf, RowMapper<T> rowMapper, KVPair<String, Object>... andWhere) {
        // Accepts only KVPair conditions, unlike count and delete, which also take TriPair; they
        // go to BaseHandle.queryOne unchanged.
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.queryOne(idf, rowMapper, andWhere);
        }
    }

    /**
     * Same queryOne path as row, but the result is converted to the given type, suited to a select
     * that yields a single value.
     */
    default <R> R column(String sql, Class<R> type, List<Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.queryOne(sql, parameters, type);
        }
    }

    /**
     * 获取单个列值，根据指定条件匹配
     *
     */
    default <R> R column(String sql, Class<R> type, Map<String, Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.queryOne(sql, parameters, type);
        }
    }

    default <R> R column(String sql, Class<R> type, Object param, Object... parameters) {
        Object[] params = concatParams(param, parameters);

        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.queryOne(sql, params, type);
        }
    }

    //按主键获取指定列的值
    default <C> C column(String column, Class<C> type, InfoId key) {
        // Builds a select of the named column from the key's table with idColumn = ? as the only
        // condition; the key's id is the only parameter.
        SelectBuilder selectSql = SqlBuilder.select(key.getIdKey().schema());
        selectSql.column(column);
        List<Object> params = Lists.newArrayList();
        selectSql.and(key.getIdKey().idColumn() + " = ?");
        params.add(key.getId());

        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            return jhandle.queryOne(selectSql.build(), params, type);
        }
    }

    /**
     * Rows go to the callback instead of being returned.
     */
    default void query(String sql, BaseHandle.RowCallback consumer) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            jhandle.query(sql, consumer);
        }
    }

    default void query(String sql, BaseHandle.RowCallback consumer, Object param, Object... parameters) {
        Object[] params = concatParams(param, parameters);

        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            jhandle.query(sql, params, consumer);
        }
    }

    /**
     * The map and list overloads return the int from BaseHandle.query, while the two overloads
     * above return nothing.
     */
    default int query(String sql, BaseHandle.RowCallback consumer, Map<String, Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.query(sql, parameters, consumer);
        }
    }

    default int query(String sql, BaseHandle.RowCallback consumer, List<Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.query(sql, parameters, consumer);
        }
    }

    /**
     * 执行更新语句
     */
    default int update(String sql) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle(); ) {
            // Runs the statement with no bound parameters and returns the handle's update count.
            return jhandle.update(sql);
        }
    }

    /**
     * update(sql, x) binds just [x]. A List or Map argument is matched by the overloads below
     * instead, because Java prefers a non-varargs match.
     */
    default int update(String sql, Object param, Object... parameters) {
        Object[] params = concatParams(param, parameters);

        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.update(sql, params);
        }
    }

    default int update(String sql, List<Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.update(sql, parameters);
        }
    }

    default int update(String sql, Map<String, Object> parameters) {
        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            return jhandle.update(sql, parameters);
        }
    }

    /**
     * Stamps the key's row with the modifier's id and the current time. The three bound values,
     * modifier id, new Date() and row id, follow the two columns in the order they were given to
     * column() and then the WHERE placeholder.
     */
    default int touch(InfoId idKey, InfoId userId) {
        UpdateBuilder upd = SqlBuilder.update();
        upd.table(idKey.getIdKey().schema());
        upd.column(FlatColumns.MODIFIER_UID.getColumn(), FlatColumns.MODIFY_TIME.getColumn());
        upd.where(idKey.getIdColumn() + " = ?");

        JdbiContext jdbiContext = getJdbiContext();
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            // new Date() is the JVM clock time at the moment of the call.
            return jhandle.update(upd.build(), new Object[]{userId.getId(), new Date(), idKey.getId()});
        }
    }

    /**
     * 抛出业务异常
     */
    default void abort(String patternKey, Object... msgsOrParams) throws ServiceException {
        if (null == msgsOrParams || msgsOrParams.length == 0) {
            throw new ServiceException(patternKey, new Object[0]);
        }

        // The HashSet keeps one copy of ValidateMessage arguments that are equal to one another.
        Set<ValidateMessage> msgs = Sets.newHashSet();
        List<Object> params = Lists.newArrayList(msgsOrParams);
        for (Object param : msgsOrParams) {
            if (param instanceof ValidateMessage) {
                msgs.add((ValidateMessage) param);
                // remove(Object) drops the first equal element on each visit, so the other
                // arguments keep their relative order.
                params.remove(param);
            }
        }

        ServiceException excp = params.size() == 0 ? new ServiceException(patternKey, new Object[0]) : new ServiceException(patternKey, params.toArray());
        if (msgs.size() > 0) {
            excp.addValidateMessages(msgs);
        }

        throw excp;
    }

    /**
     * Builds a new array of length 1 plus the varargs length, with param at index 0. A null
     * varargs array, as when a caller passes (Object[]) null, gives just [param]. For example
     * ("a", {1, 2}) gives ["a", 1, 2].
     */
    private Object[] concatParams(Object param, Object... parameters) {
        Object[] params = new Object[1 + (null == parameters ? 0 : parameters.length)];
        params[0] = param;
        if (null != parameters) {
            System.arraycopy(parameters, 0, params, 1, parameters.length);
        }

        return params;
    }

    /**
     * 创建键值对(通常将作为条件使用)
     *
     * @param pk 键名称
     *
     * @param pv 键值
     *
     * @return KVPair
     *
     * @see KVPair
     */
    default KVPair<String, Object> pair(String pk, Object pv) {
        // Builds the KVPair conditions accepted by count, delete, getInfoId and row(Identifier,
        // ...).
        return new KVPair<>(pk, pv);
    }
}
