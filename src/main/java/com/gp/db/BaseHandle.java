/*
 * Wraps a Jdbi Handle with helpers that either build single-table SELECT and UPDATE statements
 * from an id or from column conditions, or run caller-supplied SQL with array, list or map
 * parameters. Every statement goes through the wrapped handle. Values are bound by
 * DAOSupport.bindParameters, and results are read back by Jdbi mappers or by a RowCallback that
 * sees the raw ResultSet. A row cap is read once from configuration and is applied only where a
 * method sets it on its query. Closing hands the handle to an optional closer and then drops it,
 * so the instance cannot be used afterwards.
 */
package com.gp.db;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.gp.common.FlatColLocator;
import com.gp.common.FlatColumns;
import com.gp.common.GeneralConfig;
import com.gp.common.IdKeys;
import com.gp.common.Identifier;
import com.gp.common.InfoId;
import com.gp.common.KVPair;
import com.gp.dao.DAOSupport;
import com.gp.exception.AbnormalException;
import com.gp.info.BaseIdKey;
import com.gp.info.TraceCode;
import com.gp.info.TraceableInfo;
import com.gp.sql.SqlBuilder;
import com.gp.sql.select.SelectBuilder;
import com.gp.sql.update.UpdateBuilder;
import com.gp.util.NumberUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.Call;
import org.jdbi.v3.core.statement.OutParameters;
import org.jdbi.v3.core.statement.PreparedBatch;
import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.core.statement.Update;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于Manager注入的Database declarative service的外包装
 * 
 * NOTE: 实现AutoCloseable接口
 */
public class BaseHandle implements AutoCloseable, ITranSupport{
	/**
	 * Used for the debug traces of generated SQL and for the warning logged when a table has no
	 * trace column.
	 */
	static Logger LOGGER	= LoggerFactory.getLogger(BaseHandle.class);
	
	/**
	 * The Jdbi handle that runs every statement; close() sets it to null, after which any method
	 * that creates a statement fails with a NullPointerException.
	 */
	private Handle handle;
	/**
	 * Row cap for queries that apply it; zero or a negative value means no cap is set, so the
	 * driver default holds.
	 */
	private Integer	MaxRows	= -1;
	/**
	 * Optional action run on the handle at close(); it is null when the instance comes from the
	 * one-argument constructor, wrap or wrapReadOnly.
	 */
	private Consumer<Handle> closer;
	
	@Override
	public Handle getHandle() {
		return this.handle;
	}
	
	public BaseHandle(Handle handle) {
		this.handle	= handle;
		// The configured value is cast straight to Integer, so the key must hold an Integer when
		// present; when absent the cap falls back to -1, meaning unlimited.
		MaxRows	= (Integer) GeneralConfig.getConfigByKeys("database", "query.max.rows");
		if(null == MaxRows) {
			MaxRows	= -1;
		}
	}
	
	/**
	 * 可使用新的close方法
	 * @param handle
	 * @param closer
	 */
	public BaseHandle(Handle handle, Consumer<Handle> closer) {
		this(handle);
		this.closer	= closer;
	}
	
	/**
	 * Builds "UPDATE schema SET c1 = ?, ..., modify_time = ? WHERE idColumn = ?". Values are added
	 * in the same order as the placeholders: map entries in iteration order, then the current
	 * time, then the id. For fields {title: "A"} the parameters are ["A", now, id]. Returns the
	 * affected row count.
	 */
	public Integer updateColumns(InfoId id, Map<String, Object> fields) {
		UpdateBuilder builder	=  SqlBuilder.update(id.getIdKey().schema());
		List<Object>	param	= Lists.newArrayList();
		for(String col: fields.keySet()) {
			builder.set(col, "?");
			param.add(fields.get(col));
		}
		//modify_time
		builder.set("modify_time", "?");
		// modify_time is stamped here on every call, so callers do not put it in the map.
		param.add(new Date());
		builder.where(id.getIdColumn() + " = ?");
		param.add(id.getId());
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", builder, param);
		}
		Update update	= handle.createUpdate(builder.build());
		DAOSupport.bindParameters(update, param);
		return update.execute();
	}
	
	/**
	 * Resolves the locator to its column name and delegates to the String form.
	 */
	public Integer updateColumn(InfoId id, FlatColLocator col, Object val) {
		return updateColumn(id, col.getColumn(), val);
	}
	
	/**
	 * Same statement shape as updateColumns, for a single column; the array order val, now, id
	 * must match the three placeholders.
	 */
	public Integer updateColumn(InfoId id, String col, Object val) {
		UpdateBuilder builder	=  SqlBuilder.update(id.getIdKey().schema());
		builder.set(col, "?");
		//modify_time
		builder.set("modify_time", "?");
		builder.where(id.getIdColumn() + " = ?");
		Object[] params	= new Object[] { val, new Date(), id.getId()};
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", builder, Arrays.toString(params));
		}
		Update update	= handle.createUpdate(builder.build());
		DAOSupport.bindParameters(update, params);
		return update.execute();
	}
	
	/**
	 * 只更新1层属性的扁平化字段的值
	 * @param info
	 * @param fields
	 */
	public Integer updateColumns(TraceableInfo info, String... fields) {
		// An info whose id fails IdKeys.isValidId is rejected with AbnormalException before any
		// SQL runs.
		if(!IdKeys.isValidId(info.getInfoId())) {
			throw new AbnormalException("excp.update.flat", info.getInfoId());
		}
		Map<String, Object>	map	= info.toMap(fields);
		// The id entry is dropped so the id is not written back through the SET clause; it only
		// selects the row, through the WHERE clause built by updateColumns(InfoId, Map).
		map.remove("info_id");
		return updateColumns(info.getInfoId(), map);
	}
	
	public <T> T queryColumn(InfoId id, FlatColLocator col, Class<T> clazz) {
		return queryColumn(id, col.getColumn(), clazz);
	}
	
	/**
	 * Selects one column of the row with the given id and maps it to clazz. Returns null when no
	 * row matches. No row cap is applied here.
	 */
	public <T> T queryColumn(InfoId id, String col, Class<T> clazz) {
		SelectBuilder builder	= SqlBuilder.select(id.getIdKey().schema());
		builder.column(col);
		builder.where(id.getIdColumn() + " = ?");
		Object[] params	= new Object[] { id.getId()};
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", builder, Arrays.toString(params));
		}
		Query query	= handle.createQuery(builder.build());
		DAOSupport.bindParameters(query, params);
		return query.mapTo(clazz).findFirst().orElse(null);
	}
	
	/**
	 * Returns null without querying when whereConds is null or empty. Each entry with a non-empty
	 * key adds "key = ?" joined by AND, with its value appended in the same order; entries with a
	 * null or empty key are skipped. Only the first row is returned.
	 */
	public <T> T queryColumn(Identifier idf, String col, Class<T> clazz, Map<String, Object> whereConds) {
		if(null == whereConds || whereConds.size() == 0) {
			return null;
		}
		SelectBuilder builder	= SqlBuilder.select(idf.schema());
		builder.column(col);
		List<Object> params	= Lists.newArrayList();
		whereConds.forEach((k, v) -> {
			if(Strings.isNullOrEmpty(k)) {
				return;
			}
			builder.and(k + " = ?");
			params.add(v);
		});
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} ", builder);
		}
		Query query	= handle.createQuery(builder.build());
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		DAOSupport.bindParameters(query, params);
		return query.mapTo(clazz).findFirst().orElse(null);
	}
	
	/**
	 * The SQL runs as given. It returns null without running when params is null or empty, so this
	 * form cannot run a statement that has no placeholders.
	 */
	public <T> T queryColumn(String sql, Class<T> clazz, List<Object> params) {
		if(null == params || params.size() == 0) {
			return null;
		}
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} ", sql);
		}
		Query query	= handle.createQuery(sql);
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		DAOSupport.bindParameters(query, params);
		return query.mapTo(clazz).findFirst().orElse(null);
	}
	
	/**
	 * Converts the locators to column names with FlatColumns.toColumns.
	 */
	public Map<String, Object> queryColumns(InfoId id, FlatColLocator... cols) {
		return queryColumns(id, FlatColumns.toColumns(cols));
	}
	
	/**
	 * With no column names, every column is selected. The id is bound at position 0. The first row
	 * comes back as a map from column name to value, or null when no row matches.
	 */
	public Map<String, Object> queryColumns(InfoId id, String... cols) {
		SelectBuilder builder	= SqlBuilder.select(id.getIdKey().schema());
		if(null != cols && cols.length > 0)
		{
			builder.column(cols);
		} else {
			builder.all();
		}
		builder.where(id.getIdColumn() + " = ?");
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", builder, id);
		}
		Query query	= handle.createQuery(builder.build());
		query.bind(0, id.getId());
		return query.mapToMap().findFirst().orElse(null);
	}
	
	/**
	 * Selects only the identifier's id column, filtered by AND-joined "key = ?" conditions with
	 * empty keys skipped. Returns null without querying when the map is null or empty.
	 */
	public InfoId queryInfoId(Identifier idf, Map<String, Object> whereConds) {
		if(null == whereConds || whereConds.size() == 0) {
			return null;
		}
		SelectBuilder builder	= SqlBuilder.select(idf.schema());
		builder.column(idf.idColumn());
		List<Object> params	= Lists.newArrayList();
		whereConds.forEach((k, v) -> {
			if(Strings.isNullOrEmpty(k)) {
				return;
			}
			builder.and(k + " = ?");
			params.add(v);
		});
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} ", builder);
		}
		// Reads the id column as a long and pairs it with idf through IdKeys.getInfoId. Any
		// exception, including SQLException, leaves the mapper unwrapped through rethrow.
		RowMapper<InfoId> INFOID_MAPPER	= (rs, ctx) -> {
			try {
				return IdKeys.getInfoId(idf, rs.getLong(idf.idColumn()));
			} catch (Throwable ex) {
				throw rethrow(ex);
			}
		};
		Query query	= handle.createQuery(builder.build());
		DAOSupport.bindParameters(query, params);
		return query.map(INFOID_MAPPER).findFirst().orElse(null);
	}
	
	/**
	 * Each string is appended as a raw AND condition and nothing is bound, so values must already
	 * be written into the condition text.
	 */
	public InfoId queryInfoId(Identifier idf, String... whereConds) {
		if(null == whereConds || whereConds.length == 0) {
			return null;
		}
		SelectBuilder builder	= SqlBuilder.select(idf.schema());
		builder.column(idf.idColumn());
		for(String cond: whereConds) {
			builder.and(cond);
		}
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} ", builder);
		}
		RowMapper<InfoId> INFOID_MAPPER	= (rs, ctx) -> {
			try {
				return IdKeys.getInfoId(idf, rs.getLong(idf.idColumn()));
			} catch (Throwable ex) {
				throw rethrow(ex);
			}
		};
		Query query	= handle.createQuery(builder.build());
		return query.map(INFOID_MAPPER).findFirst().orElse(null);
	}
	
	/**
	 * Unlike the other map forms, each key is used as the whole condition text, not as a column
	 * name, so it must carry its own placeholder, for example "trace_code = ?". Values are bound
	 * in iteration order, and the selected column is read as a Long.
	 */
	public Long queryInfoId(String col, Identifier idf, Map<String, Object> whereConds) {
		if(null == whereConds || whereConds.size() == 0) {
			return null;
		}
		SelectBuilder builder	= SqlBuilder.select(idf.schema());
		builder.column(col);
		List<Object> params	= Lists.newArrayList();
		whereConds.forEach((k, v) -> {
			if(Strings.isNullOrEmpty(k)) {
				return;
			}
			builder.and(k);
			params.add(v);
		});
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} ", builder);
		}
		Query query	= handle.createQuery(builder.build());
		DAOSupport.bindParameters(query, params);
		return query.mapTo(Long.class).findFirst().orElse(null);
	}
	

	/**
	 * Runs caller SQL and reads the first column of the first row as a Long, or null when no row
	 * comes back. Parameters are bound only when there is at least one.
	 */
	public Long queryInfoId(String querySql, Object[] params) {
		Query query	= handle.createQuery(querySql);
		if(null != params && params.length > 0) {
			DAOSupport.bindParameters(query, params);
		}
		return query.mapTo(Long.class).findFirst().orElse(null);
	}
	
	/**
	 * List form of the same lookup, with the same binding rule.
	 */
	public Long queryInfoId(String querySql, List<Object> params) {
		Query query	= handle.createQuery(querySql);
		if(null != params && params.size() > 0) {
			DAOSupport.bindParameters(query, params);
		}
		return query.mapTo(Long.class).findFirst().orElse(null);
	}

	/**
	 * 通过Trace查询InfoId信息
	 * @param traceCode
	 * @return
	 */
	public InfoId queryInfoId(String traceCode) {
		// The table is chosen from the shape of the code. Codes accepted by NumberUtils.isDigits
		// map to USER. Codes of at most 10 characters starting with N or C map to SOURCE, and
		// codes of at most 10 characters starting with E map to ENTITY. Anything else goes to
		// TraceCode.parse, which supplies the id key. For example, "N0001" looks up SOURCE, while
		// an 11-character code starting with N is parsed instead.
		if(Strings.isNullOrEmpty(traceCode)) {
			return null;
		}
		String traceCol	= null;
		Identifier idKey	= null;
		if(NumberUtils.isDigits(traceCode)) {
			traceCol	= BaseIdKey.USER.traceColumn();
			idKey	= BaseIdKey.USER;
		} else if((traceCode.startsWith("N")
				|| traceCode.startsWith("C")) && traceCode.length() <= 10) {
			traceCol	= BaseIdKey.SOURCE.traceColumn();
			idKey	= BaseIdKey.SOURCE;
		} else if(traceCode.startsWith("E") && traceCode.length() <= 10) {
			traceCol	= BaseIdKey.ENTITY.traceColumn();
			idKey	= BaseIdKey.ENTITY;			
		} else {
			TraceCode	trcCode	= TraceCode.parse(traceCode);
			idKey	= trcCode.getIdKey();
			traceCol	= idKey.traceColumn();
		}
		// A table without a trace column yields a warning and null rather than an exception;
		// queryTrace throws in the same situation.
		if(Strings.isNullOrEmpty(traceCol)) {
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("table({}) not provide trace column", idKey.schema());
			}
			return null;
		}
		// The lookup becomes a single "traceCol = ?" condition passed to queryInfoId(Identifier,
		// Map).
		Map<String, Object>	param	= Maps.newHashMap();
		param.put(traceCol, traceCode);
		return queryInfoId(idKey, param);
	}

	/**
	 * Returns null for a null id. Otherwise it selects the trace column of that row, returning
	 * null when the row is absent.
	 */
	public String queryTrace(InfoId objectId) {
		if(null == objectId) {
			return null;
		}
		Identifier	idf	= objectId.getIdKey();
		String		idCol	= objectId.getIdColumn();
		String		traceCol	= idf.traceColumn();
		if(Strings.isNullOrEmpty(traceCol)) {
			throw new AbnormalException("Table[" + idf.schema() + "] doesn't support trace code.");
		}
		SelectBuilder builder	= SqlBuilder.select(idf.schema());
		builder.column(traceCol);
		builder.where(idCol + " = ?");
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", builder.build(), objectId.getId());
		}
		Query	query	= handle.createQuery(builder.build());
		query.bind(0, objectId.getId());
		return query.mapTo(String.class).findFirst().orElse(null);
	}
	
	/**
	 * Maps the first row's first column to Integer and returns null when the statement yields no
	 * row, so callers that unbox the result must handle null.
	 */
	public Integer queryCount(String countsql, Object... params) {
		Query query	= handle.createQuery(countsql);
		if(null != params && params.length > 0) {
			DAOSupport.bindParameters(query, params);
		}
		return query.mapTo(Integer.class).findFirst().orElse(null);
	}
	
	/**
	 * List form; binds only when the list holds at least one value.
	 */
	public Integer queryCount(String countsql, List<Object> params) {
		Query query	= handle.createQuery(countsql);
		if(null != params && params.size() > 0) {
			DAOSupport.bindParameters(query, params);
		}
		return query.mapTo(Integer.class).findFirst().orElse(null);
	}
	
	/**
	 * Map form; binds only when the map is non-empty.
	 */
	public Integer queryCount(String countsql, Map<String, Object> paramap) {
		Query query	= handle.createQuery(countsql);
		if(null != paramap && !paramap.isEmpty()) {
			DAOSupport.bindParameters(query, paramap);
		}
		return query.mapTo(Integer.class).findFirst().orElse(null);		
	}
	
	/**
	 * The queryList forms differ only in how parameters are passed and how rows are mapped. Each
	 * one applies the MaxRows cap and collects the whole result into a list.
	 */
	public <R> List<R> queryList(String sql, RowMapper<R> rowMapper) {
		Query query	= handle.createQuery(sql);
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.map(rowMapper).list();
	}
	
	public <R> List<R> queryList(String sql, Class<R> type) {
		Query query	= handle.createQuery(sql);
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.mapTo(type).list();
	}
	
	/**
	 * Map parameters are bound whenever the map is non-null, even if it is empty. Array and list
	 * parameters are bound only when they hold at least one value.
	 */
	public <R> List<R> queryList(String sql, Map<String, Object> parameters, Class<R> type) {
		Query query	= handle.createQuery(sql);
		if(null != parameters) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.mapTo(type).list();
	}
	
	public <R> List<R> queryList(String sql, Object[] parameters, Class<R> type) {
		Query query	= handle.createQuery(sql);
		if(null != parameters && parameters.length > 0) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.mapTo(type).list();
	}
	
	public <R> List<R> queryList(String sql, List<Object> parameters, Class<R> type) {
		Query query	= handle.createQuery(sql);
		if(null != parameters && parameters.size() > 0) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.mapTo(type).list();
	}
	
	/**
	 * Each row becomes a map from column name to value.
	 */
	public List<Map<String, Object>> queryList(String sql, Map<String, Object> parameters) {
		Query	query	= handle.createQuery(sql);
		if(null != parameters) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.mapToMap().list();
	}
	
	public List<Map<String, Object>> queryList(String sql, Object[] parameters) {
		Query	query	= handle.createQuery(sql);
		if(null != parameters && parameters.length > 0) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.mapToMap().list();
	}
	
	public List<Map<String, Object>> queryList(String sql, List<Object> parameters) {
		Query	query	= handle.createQuery(sql);
		if(null != parameters && parameters.size() > 0) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.mapToMap().list();
	}
	
	public <R> List<R> queryList(String sql, Map<String, Object> parameters, RowMapper<R> rowMapper) {
		Query query	= handle.createQuery(sql);
		if(null != parameters) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.map(rowMapper).list();
	}
	
	public <R> List<R> queryList(String sql, Object[] parameters, RowMapper<R> rowMapper) {
		Query query	= handle.createQuery(sql);
		if(null != parameters && parameters.length > 0) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.map(rowMapper).list();
	}
	
	public <R> List<R> queryList(String sql, List<Object> parameters, RowMapper<R> rowMapper) {
		Query query	= handle.createQuery(sql);
		if(null != parameters && parameters.size() > 0) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.map(rowMapper).list();
	}
	
	/**
	 * The queryOne forms take only the first row and return null when there is none; none of them
	 * sets the MaxRows cap.
	 */
	public <R> R queryOne(String sql, Class<R> type) {
		Query query	= handle.createQuery(sql);
		return query.mapTo(type).findFirst().orElse(null);
	}
	
	public <R> R queryOne(String sql, RowMapper<R> rowMapper) {
		Query query	= handle.createQuery(sql);
		return query.map(rowMapper).findFirst().orElse(null);
	}
	
	public <R> R queryOne(String sql, Object[] parameters, Class<R> type) {
		Query query	= handle.createQuery(sql);
		if(null != parameters && parameters.length > 0) {
			DAOSupport.bindParameters(query, parameters);
		}
		return query.mapTo(type).findFirst().orElse(null);
	}
	
	public <R> R queryOne(String sql, List<Object> parameters, Class<R> type) {
		Query query	= handle.createQuery(sql);
		if(null != parameters && parameters.size() > 0) {
			DAOSupport.bindParameters(query, parameters);
		}
		return query.mapTo(type).findFirst().orElse(null);
	}
	
	public <R> R queryOne(String sql, Map<String, Object> parameters, Class<R> type) {
		Query query	= handle.createQuery(sql);
		if(null != parameters) {
			DAOSupport.bindParameters(query, parameters);
		}
		return query.mapTo(type).findFirst().orElse(null);
	}
	
	public <R> R queryOne(String sql, Object[] parameters, RowMapper<R> rowMapper) {
		Query query	= handle.createQuery(sql);
		if(null != parameters && parameters.length > 0) {
			DAOSupport.bindParameters(query, parameters);
		}
		return query.map(rowMapper).findFirst().orElse(null);
	}
	
	public <R> R queryOne(String sql, List<Object> parameters, RowMapper<R> rowMapper) {
		Query query	= handle.createQuery(sql);
		if(null != parameters && parameters.size() > 0) {
			DAOSupport.bindParameters(query, parameters);
		}
		return query.map(rowMapper).findFirst().orElse(null);
	}
	
	public <R> R queryOne(String sql, Map<String, Object> parameters, RowMapper<R> rowMapper) {
		Query query	= handle.createQuery(sql);
		if(null != parameters) {
			DAOSupport.bindParameters(query, parameters);
		}
		return query.map(rowMapper).findFirst().orElse(null);
	}
	
	/**
	 * Selects every column of the table. The pair at index 0 opens the WHERE clause and each later
	 * pair is joined with AND, each as "key = ?" with its value appended in order; null pairs are
	 * skipped. Returns null without querying when no pairs are given.
	 */
	public <T> T queryOne(Identifier idf, RowMapper<T> rowMapper, KVPair<String, Object>... andWhere) {
		if(null == andWhere || andWhere.length == 0) {
			return null;
		}
		SelectBuilder builder	= SqlBuilder.select(idf.schema());
		builder.all();
		List<Object> params	= Lists.newArrayList();
		for(int i = 0; i < andWhere.length; i++) {
			if(null != andWhere[i]) {
				if(i == 0) {
					builder.where(andWhere[i].getKey() + " = ?");
					params.add(andWhere[i].getValue());
				} else {
					builder.and(andWhere[i].getKey() + " = ?");
					params.add(andWhere[i].getValue());
				}
			}
		}
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} ", builder);
		}
		Query query	= handle.createQuery(builder.build());
		DAOSupport.bindParameters(query, params);
		return query.map(rowMapper).findFirst().orElse(null);
	}
	
	/**
	 * Selects the whole row for the id and applies rowMapper to the first match, or returns null.
	 */
	public <T> T queryOne(InfoId id, RowMapper<T> rowMapper) {
		SelectBuilder builder	= SqlBuilder.select(id.getIdKey().schema());
		builder.all();
		builder.where(id.getIdColumn() + " = ?");
		Object[] params	= new Object[] { id.getId()};
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", builder, Arrays.toString(params));
		}
		Query query	= handle.createQuery(builder.build());
		DAOSupport.bindParameters(query, params);
		return query.map(rowMapper).findFirst().orElse(null);
	}
	
	/**
	 * Runs the callback on each matching row. The mapper returns null only so that list() drives
	 * the iteration; the collected list is discarded.
	 */
	public void queryOne(InfoId id, RowCallback callback) {
		SelectBuilder builder	= SqlBuilder.select(id.getIdKey().schema());
		builder.all();
		builder.where(id.getIdColumn() + " = ?");
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", builder, id.getId());
		}
		Query	query	= handle.createQuery(builder.build());
		query.bind(0, id.getId());
		query.map((rs, ctx) -> {
			try {
				callback.handle(rs);
			} catch (Throwable ex) {
				throw rethrow(ex);
			}
			return null;
		}).list();
	}
	
	/**
	 * Returns the number of rows handed to the callback, taken as the size of the list of null
	 * mapper results. With a positive MaxRows, that count never exceeds the cap.
	 */
	public int query(String sql, RowCallback consumer) {
		Query	query	= handle.createQuery(sql);
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.map((rs, ctx) -> {
			try {
				consumer.handle(rs);
			} catch (Throwable ex) {
				throw rethrow(ex);
			}
			return null;
		}).list().size();
	}
	
	public int query(String sql, Object[] parameters, RowCallback consumer) {
		Query query	= handle.createQuery(sql);
		if(null != parameters && parameters.length > 0) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.map((rs, ctx) -> {
			try {
				consumer.handle(rs);
			} catch (Throwable ex) {
				throw rethrow(ex);
			}
			return null;
		}).list().size();
	}
	
	public int query(String sql, Map<String, Object> parameters, RowCallback consumer) {
		Query query	= handle.createQuery(sql);
		if(null != parameters) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.map((rs, ctx) -> {
			try {
				consumer.handle(rs);
			} catch (Throwable ex) {
				throw rethrow(ex);
			}
			return null;
		}).list().size();
	}

	/**
	 * This list form binds whenever the list is non-null, even when it is empty.
	 */
	public int query(String sql, List<Object> parameters, RowCallback consumer) {
		Query query	= handle.createQuery(sql);
		if(null != parameters) {
			DAOSupport.bindParameters(query, parameters);
		}
		if(MaxRows > 0) {
			query.setMaxRows(MaxRows);
		}
		return query.map((rs, ctx) -> {
			try {
				consumer.handle(rs);
			} catch (Throwable ex) {
				throw rethrow(ex);
			}
			return null;
		}).list().size();
	}
	
	/**
	 * With no conditions it logs at debug level and returns 0 without querying. Otherwise it
	 * selects all columns under AND-joined "key = ?" conditions, skipping empty keys. No row cap
	 * is applied, and the result is the count of rows passed to the callback.
	 */
	public int query(Identifier idf, Map<String, Object> whereConds, RowCallback consumer) {
		if(null == whereConds || whereConds.size() == 0) {
			LOGGER.debug("where condition is required");
			return 0;
		}
		SelectBuilder builder	= SqlBuilder.select(idf.schema());
		builder.all();
		List<Object> params	= Lists.newArrayList();
		whereConds.forEach((k, v) -> {
			if(Strings.isNullOrEmpty(k)) {
				return;
			}
			builder.and(k + " = ?");
			params.add(v);
		});
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} ", builder);
		}
		Query query	= handle.createQuery(builder.build());
		DAOSupport.bindParameters(query, params);
		return query.map((rs, ctx) -> {
			try {
				consumer.handle(rs);
			} catch (Throwable ex) {
				throw rethrow(ex);
			}
			return null;
		}).list().size();
	}
	
	/**
	 * Each array in args supplies the positional values for one execution of sql. The returned
	 * array holds one update count per added set.
	 */
	public int[] batchUpdate(String sql, List<Object[]> args) {
		PreparedBatch batch = handle.prepareBatch(sql);
		for(Object[] arg: args) {
			batch.add(arg);
		}
		return batch.execute();
	}
	
	/**
	 * The cast to Object[] makes the call resolve to the varargs form with a null array, rather
	 * than an array holding one null, so nothing is bound.
	 */
	public int update(String sql) {
		return update(sql, (Object[]) null);
	}
	
	/**
	 * Returns the affected row count; parameters are bound only when at least one is given.
	 */
	public int update(String sql, Object... parameters) {
		Update	update	= handle.createUpdate(sql);
		if(null != parameters && parameters.length > 0)
		{
			DAOSupport.bindParameters(update, parameters);
		}
		return update.execute();
	}
	
	/**
	 * List form; binds only when the list is non-empty.
	 */
	public int update(String sql, List<Object> parameters) {
		Update update	= handle.createUpdate(sql);
		if(null != parameters && parameters.size() > 0) {
			DAOSupport.bindParameters(update, parameters);
		}
		return update.execute();
	}
	
	/**
	 * Map form; binds whenever the map is non-null.
	 */
	public int update(String sql, Map<String, Object> parameters) {
		Update update	= handle.createUpdate(sql);
		if(null != parameters) {
			DAOSupport.bindParameters(update, parameters);
		}
		return update.execute();
	}
	
	/**
	 * Handle.execute binds args by position and returns the update count.
	 */
	public int execute(String sql, Object[] args) {
		return handle.execute(sql, args);
	}
	 
	public int execute(String sql, List<Object> args) {
		// A null list is passed as an empty argument list.
		return handle.execute(sql, null == args ? new Object[0] : args.toArray());
	}

	/**
	 * Prepares a callable statement, binds args by position when present and invokes it; the
	 * returned OutParameters carry any output values.
	 */
	public OutParameters call(String sql, Object [] args) {
		Call call = handle.createCall(sql);
		if(null != args && args.length > 0) {
			DAOSupport.bindParameters(call, args);
		}
		return call.invoke();
	}

	//--------------------------WRAP-------------------------//
	/**
	 * 可以进行wrap
	 * @param handle
	 * @return
	 */
	public static BaseHandle wrap(Handle handle) {
		// No closer is set, so close() only drops the reference and the handle's owner stays
		// responsible for closing it.
		return new BaseHandle(handle);
	}
	
	/**
	 * 可以进行wrap，并被设置为readOnly模式
	 * @param handle
	 * @return
	 */
	public static BaseHandle wrapReadOnly(Handle handle) {
		// The read-only flag is set on the passed handle itself, so it stays in effect for any
		// other holder of the same handle.
		handle.setReadOnly(true);
		return new BaseHandle(handle);
	}

	/**
	 * 将受检异常原样抛出，不做包装
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, and at call sites T is inferred as
		// RuntimeException. A checked exception such as SQLException therefore leaves a lambda
		// unwrapped and unchanged. The RuntimeException return type lets callers write "throw
		// rethrow(ex)" so the compiler treats the branch as ending.
		throw (T) thrown;
	}

	/**
	 * Jdbi positions the ResultSet on the current row before each call; any SQLException thrown
	 * here passes through rethrow unwrapped.
	 */
	@FunctionalInterface
	public static interface RowCallback {
		void handle(ResultSet rs) throws SQLException;
	}
	
	@Override
	public void close() {
		// The closer runs before the reference is cleared, so it still receives the handle.
		if(closer != null) {
			closer.accept(handle);
		}
		// From here on, getHandle returns null and any query method fails.
		handle	= null;
	}
}
