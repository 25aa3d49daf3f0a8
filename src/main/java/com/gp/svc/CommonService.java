/*
 * Runs single reads and writes of rows and columns, addressed by InfoId, by Identifier with
 * conditions, or by trace code. Every method opens its own BaseHandle, delegates the work to it,
 * and closes it through try-with-resources before returning, so no two calls share a handle. The
 * KVPair varargs overloads first fold their pairs into a map and then delegate to the map-based
 * overloads.
 */
package com.gp.svc;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.gp.bind.BindComponent;
import com.gp.common.FlatColLocator;
import com.gp.common.Identifier;
import com.gp.common.InfoId;
import com.gp.common.KVPair;
import com.gp.db.BaseHandle;
import com.gp.db.JdbiContext;
import com.gp.info.TraceableInfo;
import com.gp.sql.SqlBuilder;
import com.gp.sql.select.SelectBuilder;

import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.mapper.RowMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BindComponent(priority = 5980)
public class CommonService extends ServiceSupport implements BaseService {

    public static Logger LOGGER = LoggerFactory.getLogger(CommonService.class);

    @Override
    public Integer update(InfoId id, Map<String, Object> fields) {
        try (BaseHandle jhandle = getBaseHandle()) {
            // Writes several columns of the row identified by id from the name-to-value map and
            // returns the count reported by the handle.
            return jhandle.updateColumns(id, fields);
        }
    }

    @Override
    public Integer update(InfoId id, FlatColLocator col, Object val) {
        try (BaseHandle jhandle = getBaseHandle()) {
            // Column addressed through a FlatColLocator instead of a plain column name.
            return jhandle.updateColumn(id, col, val);
        }
    }

    @Override
    public <T> T column(InfoId id, FlatColLocator col, Class<T> clazz) {
        try (BaseHandle jhandle = getBaseHandle()) {
            return jhandle.queryColumn(id, col, clazz);
        }
    }

    public Map<String, Object> queryColumns(InfoId id, FlatColLocator... cols) {
        // Several columns at once; the result maps column names to values as returned by the
        // handle.
        try (BaseHandle jhandle = getBaseHandle()) {
            return jhandle.queryColumns(id, cols);
        }
    }

    @Override
    public Integer update(InfoId id, String col, Object val) {
        try (BaseHandle jhandle = getBaseHandle()) {
            return jhandle.updateColumn(id, col, val);
        }
    }

    @Override
    public <T> T column(InfoId id, String col, Class<T> clazz) {
        try (BaseHandle jhandle = getBaseHandle()) {
            return jhandle.queryColumn(id, col, clazz);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T column(Identifier idf, String col, Class<T> clazz, KVPair<String, Object>... whereConds) {
        Map<String, Object> params = Maps.newHashMap();
        // Pairs go into a map keyed by name, so a repeated key keeps its last value; with no pairs
        // the map is empty. The map-based column overload does the query.
        for (KVPair<String, Object> pair : whereConds) {
            params.put(pair.getKey(), pair.getValue());
        }
        return column(idf, col, clazz, params);
    }

    @Override
    public Map<String, Object> columns(InfoId id, String... cols) {
        try (BaseHandle jhandle = getBaseHandle()) {
            return jhandle.queryColumns(id, cols);
        }
    }

    public <T> List<T> queryRows(Identifier target, String col, Class<T> clazz, String... andWhere) {
        // A null or empty andWhere throws IllegalArgumentException before any SQL is built.
        Preconditions.checkArgument(null != andWhere && andWhere.length > 0, "condition is required");
        SelectBuilder builder = SqlBuilder.select(target.schema());
        builder.column(col);
        // Each string is a raw SQL fragment, added through and() in the order given.
        for (String andstr : andWhere) {
            builder.and(andstr);
        }
        if (LOGGER.isDebugEnabled()) {
            // The debug log uses toString(), while the executed SQL comes from build().
            LOGGER.debug("SQL: {} ", builder.toString());
        }
        try (BaseHandle jhandle = getBaseHandle()) {
            // The built SQL carries no bound parameters, so every condition value must already be
            // inside the fragments.
            return jhandle.queryList(builder.build(), clazz);
        }
    }

    @Override
    public Integer update(TraceableInfo info, String... fields) {
        JdbiContext jdbiContext = getJdbiContext();
        // Unlike the other methods, this one takes its handle directly from the JDBI context
        // rather than through getBaseHandle.
        try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
            // Only the named fields of info are written.
            return jhandle.updateColumns(info, fields);
        }
    }

    @SuppressWarnings("unchecked")
    public InfoId getInfoId(Identifier idf, KVPair<String, Object>... whereConds) {
        Map<String, Object> params = Maps.newHashMap();
        // Same folding as in column above: the last value for a repeated key wins, and the map
        // overload runs the query.
        for (KVPair<String, Object> pair : whereConds) {
            params.put(pair.getKey(), pair.getValue());
        }
        return getInfoId(idf, params);
    }

    @Override
    public InfoId getInfoId(Identifier target, Map<String, Object> andWhere) {
        try (BaseHandle jhandle = getBaseHandle()) {
            return jhandle.queryInfoId(target, andWhere);
        }
    }

    public <T> T queryRow(InfoId id, RowMapper<T> mapper) {
        try (BaseHandle jhandle = getBaseHandle()) {
            // The mapper turns the single row for id into T.
            return jhandle.queryOne(id, mapper);
        }
    }

    public void queryRows(Identifier idf, Map<String, Object> params, BaseHandle.RowCallback callback) {
        try (BaseHandle jhandle = getBaseHandle()) {
            // The handle stays open only while query runs.
            jhandle.query(idf, params, callback);
        }
    }

    @Override
    public InfoId getInfoId(String traceCode) {
        try (BaseHandle jhandle = getBaseHandle()) {
            // Looks up the id that belongs to a trace code.
            return jhandle.queryInfoId(traceCode);
        }
    }

    public InfoId getInfoId(Identifier identifier, String... whereConds) {
        try (BaseHandle jhandle = getBaseHandle()) {
            // Takes raw condition strings, unlike the map-based overload.
            return jhandle.queryInfoId(identifier, whereConds);
        }
    }

    @Override
    public String getTrace(InfoId idKey) {
        try (BaseHandle jhandle = getBaseHandle()) {
            // The reverse of getInfoId(String): finds the trace code stored for an id.
            return jhandle.queryTrace(idKey);
        }
    }

}
