/*
 * Defines the CRUD contract for one table's DAO: an implementation supplies the id key (schema and
 * id column), the column list, per-column values, row mappers and a JdbiContext, and the default
 * methods build SQL from these. Each default query or write starts from selectSql, updateSql or
 * deleteSql on getIdKey().schema(), adds conditions, logs the SQL at debug level, then opens a
 * BaseHandle from getJdbiContext() in try-with-resources so the handle is closed after the call.
 * IPair conditions become AND clauses with ? placeholders whose values are bound in the same
 * order, so getIdKey() and getJdbiContext() must be set before any default method runs.
 */
package com.gp.dao;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.gp.common.FlatColumns;
import com.gp.common.IPair;
import com.gp.common.IdKeys;
import com.gp.common.Identifier;
import com.gp.common.InfoId;
import com.gp.common.KVPair;
import com.gp.common.TriPair;
import com.gp.db.BaseHandle;
import com.gp.db.JdbiContext;
import com.gp.info.FilterMode;
import com.gp.info.TraceableInfo;
import com.gp.sql.SqlBuilder;
import com.gp.sql.common.ConditionBuilder;
import com.gp.sql.delete.DeleteBuilder;
import com.gp.sql.insert.InsertBuilder;
import com.gp.sql.select.SelectBuilder;
import com.gp.sql.update.UpdateBuilder;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jdbi.v3.core.mapper.RowMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基本数据访问接口，提供基本的CRUD
 * 
 */
public interface BaseDAO<T> {

	static final int BASE_PRIORITY = 2000;
	/**
	 * Shared by every implementation, so debug SQL from all DAOs is logged under the BaseDAO
	 * logger name.
	 */
	static final Logger LOGGER = LoggerFactory.getLogger(BaseDAO.class);

	/**
	 * <p>
	 * 是否支持跨库操作
	 */
	public boolean isCrossDB();

	/**
	 * <p>
	 * 获取JdbiContext
	 */
	public JdbiContext getJdbiContext();

	public void setJdbiContext(final JdbiContext jdbiContext);

	public Identifier getIdKey();

	public DAOSupport.RowParser<T> getRowParser();

	public RowMapper<T> getRowMapper();

	/**
	 * Each row is first mapped by getRowMapper(), then extMapper fills extra fields on that same
	 * object from the same ResultSet, and that object is returned.
	 */
	public default RowMapper<T> getRowMapper(DAOSupport.ExtendMapper<T, ResultSet> extMapper) {
		RowMapper<T> mapper = getRowMapper();
		return (rs, ctx) -> {
			T info = mapper.map(rs, ctx);
			extMapper.map(info, rs);
			return info;
		};
	}

	public default DAOSupport.RowParser<T> getRowParser(DAOSupport.ExtendParser<T, ResultParser> extParser) {
		DAOSupport.RowParser<T> parser = getRowParser();
		// Same order for parsers: the base parse runs first, then extParser works on the same
		// result.
		return (rs, ctx) -> {
			T info = parser.parse(rs, ctx);
			extParser.map(info, rs);
			return info;
		};
	}

	public String[] getColumns();

	public Object[] getValues(T info, String... cols);

	/**
	 * <p>
	 * 获取需要插入或更新的列
	 * 
	 * @param filter
	 */
	default String[] getColumns(FilterMode filter) {
		// Falls back to the full column list when there is no filter, or when the filter names no
		// columns and is not BLIND; a BLIND filter with no columns reaches the switch, matches no
		// case there, and also ends with the full list.
		if ((null == filter) || (filter.getColumns().isEmpty() && (filter.getMode() != FilterMode.Mode.BLIND))) {
			return getColumns();
		}
		switch (filter.getMode()) {
		case INCLUDE:
			// The filter's own set is used and changed in place, so the FilterMode passed in keeps
			// the added modifier columns afterwards.
			Set<String> cols = filter.getColumns();
			// INCLUDE模式下始终包含修改人及修改时间列
			cols.add(FlatColumns.MODIFIER_UID.getColumn());
			cols.add(FlatColumns.MODIFY_TIME.getColumn());
			String[] all = getColumns();
			String[] rtv = new String[all.length];
			int idx = 0;
			// Walks getColumns() rather than the set so the result keeps the table's column order;
			// rtv is sized for the worst case and trimmed to idx. Example: with getColumns() = [a,
			// b, c] plus the two modifier columns and INCLUDE {c}, the result is c and the two
			// modifier columns, in getColumns() order.
			for (int i = 0; i < all.length; i++) {
				if (cols.contains(all[i])) {
					rtv[idx] = all[i];
					idx++;
				}
			}
			return Arrays.copyOf(rtv, idx);
		case EXCLUDE:
			cols = filter.getColumns();
			// EXCLUDE模式下不排除修改人及修改时间列
			cols.remove(FlatColumns.MODIFIER_UID.getColumn());
			cols.remove(FlatColumns.MODIFY_TIME.getColumn());
			// Example: getColumns() = [a, b, c] with EXCLUDE {b} gives [a, c]; the modifier
			// columns, if present in getColumns(), are kept.
			all = getColumns();
			rtv = new String[all.length];
			idx = 0;
			for (int i = 0; i < all.length; i++) {
				if (!cols.contains(all[i])) {
					rtv[idx] = all[i];
					idx++;
				}
			}
			return Arrays.copyOf(rtv, idx);
		default:
			break;
		}
		return getColumns();
	}

	public int create(T info);

	/**
	 * The predicate is checked before writing; when it is false the database is not touched and 0
	 * is returned.
	 */
	default int create(T info, Predicate<T> when) {
		if (when.test(info)) {
			return create(info);
		}
		return 0;
	}

	/**
	 * Deletes by id with the caching flag set to false.
	 */
	default int delete(InfoId id) {
		return delete(id, false);
	}

	public int delete(InfoId id, boolean caching);

	public int update(T info);

	/**
	 * Same guard as create(info, when): a false predicate skips update(info) and returns 0.
	 */
	default int update(T info, Predicate<T> when) {
		if (when.test(info)) {
			return update(info);
		}
		return 0;
	}

	/**
	 * The consumer writes the WHERE clause; unlike query(IPair...), no parameter list is passed to
	 * queryList.
	 */
	default List<T> query(Consumer<ConditionBuilder> condConsumer) {
		SelectBuilder selectSql = selectSql();
		selectSql.where(condConsumer);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {}", selectSql.build());
		}
		JdbiContext jdbiContext = getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.queryList(selectSql.build(), getRowMapper());
		}
	}

	default List<T> query(final IPair<String, Object>... conds) {
		SelectBuilder selectSql = selectSql();
		List<Object> params = Lists.newArrayList();
		// Turns each pair into an AND clause: a null or empty key is skipped, a KVPair becomes
		// "key = ?", a TriPair becomes "key op ?" with op taken from its right value ("=" when
		// empty) and its middle value bound, and any other IPair type adds nothing. Example: a
		// TriPair with key age, middle 18 and right ">" adds "age > ?" with 18 as the next
		// parameter.
		for (IPair<String, Object> pair : conds) {
			if (Strings.isNullOrEmpty(pair.getKey())) {
				continue;
			}
			if (pair instanceof KVPair) {
				selectSql.and(pair.getKey() + " = ?");
				params.add(pair.getValue());
			} else if (pair instanceof TriPair) {
				TriPair<String, Object, String> triPair = (TriPair<String, Object, String>) pair;
				String op = Strings.isNullOrEmpty(triPair.getRight()) ? "=" : triPair.getRight();
				selectSql.and(pair.getKey() + " " + op + " ?");
				params.add(triPair.getMiddle());
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", selectSql.build(), params);
		}
		JdbiContext jdbiContext = getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.queryList(selectSql.build(), params, getRowMapper());
		}
	}

	public T row(InfoId id);

	/**
	 * Uses the same pair-to-clause rules as query(IPair...) but returns a single mapped row
	 * through queryOne.
	 */
	default T row(final IPair<String, Object>... andConds) {
		SelectBuilder selectSql = selectSql();
		List<Object> params = Lists.newArrayList();
		for (IPair<String, Object> pair : andConds) {
			if (Strings.isNullOrEmpty(pair.getKey())) {
				continue;
			}
			if (pair instanceof KVPair) {
				selectSql.and(pair.getKey() + " = ?");
				params.add(pair.getValue());
			} else if (pair instanceof TriPair) {
				TriPair<String, Object, String> triPair = (TriPair<String, Object, String>) pair;
				String op = Strings.isNullOrEmpty(triPair.getRight()) ? "=" : triPair.getRight();
				selectSql.and(pair.getKey() + " " + op + " ?");
				params.add(triPair.getMiddle());
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", selectSql.build(), params);
		}
		JdbiContext jdbiContext = getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.queryOne(selectSql.build(), params, getRowMapper());
		}
	}

	/**
	 * <p>
	 * 查询Record属性值
	 */
	default <C> C column(String column, Class<C> type, InfoId key) {
		// Builds one KVPair on the table's id column with key.getId(), so this reads one column of
		// the row with that id.
		return column(column, type, KVPair.newPair(getIdKey().idColumn(), key.getId()));
	}

	default <C> C column(String column, Class<C> type, final IPair<String, Object>... andConds) {
		SelectBuilder selectSql = selectSql();
		// Selects only the requested column, and queryOne reads that single value as type.
		selectSql.column(column);
		List<Object> params = Lists.newArrayList();
		for (IPair<String, Object> pair : andConds) {
			if (Strings.isNullOrEmpty(pair.getKey())) {
				continue;
			}
			if (pair instanceof KVPair) {
				selectSql.and(pair.getKey() + " = ?");
				params.add(pair.getValue());
			} else if (pair instanceof TriPair) {
				TriPair<String, Object, String> triPair = (TriPair<String, Object, String>) pair;
				String op = Strings.isNullOrEmpty(triPair.getRight()) ? "=" : triPair.getRight();
				selectSql.and(pair.getKey() + " " + op + " ?");
				params.add(triPair.getMiddle());
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", selectSql.build(), params);
		}
		JdbiContext jdbiContext = getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.queryOne(selectSql.build(), params, type);
		}
	}

	/**
	 * Runs the consumer's WHERE clause as a delete with no parameter list.
	 */
	default int delete(final Consumer<ConditionBuilder> condConsumer) {
		DeleteBuilder delSql = deleteSql();
		delSql.where(condConsumer);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {}", delSql.build());
		}
		JdbiContext jdbiContext = getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.update(delSql.build());
		}
	}

	default int delete(final IPair<String, Object>... conds) {
		DeleteBuilder delSql = deleteSql();
		List<Object> params = Lists.newArrayList();
		// Same condition rules as query(IPair...). Every matching row is deleted; with no condition
		// left the delete is refused rather than run on the whole table.
		for (IPair<String, Object> pair : conds) {
			if (Strings.isNullOrEmpty(pair.getKey())) {
				continue;
			}
			if (pair instanceof KVPair) {
				delSql.and(pair.getKey() + " = ?");
				params.add(pair.getValue());
			} else if (pair instanceof TriPair) {
				TriPair<String, Object, String> triPair = (TriPair<String, Object, String>) pair;
				String op = Strings.isNullOrEmpty(triPair.getRight()) ? "=" : triPair.getRight();
				delSql.and(pair.getKey() + " " + op + " ?");
				params.add(triPair.getMiddle());
			}
		}
		Preconditions.checkArgument(!params.isEmpty(), "conds is required");
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", delSql.build(), params);
		}
		JdbiContext jdbiContext = getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.update(delSql.build(), params);
		}
	}

	/**
	 * <p>
	 * 直接更新某条记录的一个列
	 */
	default int update(Long pk, String column, Object val) {
		JdbiContext jdbiContext = getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			// Turns pk into an InfoId under this DAO's id key, and the handle updates that one
			// column of that row directly, without the SQL builders.
			InfoId key = IdKeys.getInfoId(getIdKey(), pk);
			return jhandle.updateColumn(key, column, val);
		}
	}

	/**
	 * <p>
	 * 根据实体的 {@linkplain FilterMode FilterMode} 更新指定的列
	 */
	default int update(T info, Consumer<ConditionBuilder> condConsumer) {
		// Only TraceableInfo carries a FilterMode, so any other bean is rejected before SQL is
		// built.
		if (!(info instanceof TraceableInfo)) {
			throw new UnsupportedOperationException("expect TraceableInfo bean");
		}
		FilterMode filter = ((TraceableInfo) info).getFilter();
		String[] cols = getColumns(filter);
		UpdateBuilder updSql = updateSql();
		for (String col : cols) {
			updSql.set(col, "?");
		}
		// getValues receives the same cols array, so each value lines up in order with the ? set
		// for its column above.
		Object[] params = getValues(info, cols);
		updSql.where(condConsumer);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {}", updSql.build());
		}
		JdbiContext jdbiContext = getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.update(updSql.build(), params);
		}
	}

	default int update(Map<String, Object> columns, final IPair<String, Object>... andConds) {
		UpdateBuilder updSql = updateSql();
		List<Object> params = Lists.newArrayList();
		// Column values enter params before any condition value, matching SET placeholders before
		// WHERE placeholders; the id column is skipped so this method never sets it. Example:
		// columns {name: x, id column: 5} with KVPair(status, 1) binds [x, 1].
		columns.forEach((k, v) -> {
			if (Objects.equal(k, getIdKey().idColumn())) {
				return;
			}
			updSql.column(k);
			params.add(v);
		});
		for (IPair<String, Object> pair : andConds) {
			if (Strings.isNullOrEmpty(pair.getKey())) {
				continue;
			}
			if (pair instanceof KVPair) {
				updSql.and(pair.getKey() + " = ?");
				params.add(pair.getValue());
			} else if (pair instanceof TriPair) {
				TriPair<String, Object, String> triPair = (TriPair<String, Object, String>) pair;
				String op = Strings.isNullOrEmpty(triPair.getRight()) ? "=" : triPair.getRight();
				updSql.and(pair.getKey() + " " + op + " ?");
				params.add(triPair.getMiddle());
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {}", updSql.build());
		}
		JdbiContext jdbiContext = getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.update(updSql.build(), params);
		}
	}

	default int count(final IPair<String, Object>... andConds) {
		SelectBuilder selectSql = selectSql();
		// Counts over the id column, so only rows whose id is not null are counted; conditions
		// follow the same pair rules as query(IPair...).
		selectSql.column("count(" + getIdKey().idColumn() + ")");
		List<Object> params = Lists.newArrayList();
		for (IPair<String, Object> pair : andConds) {
			if (Strings.isNullOrEmpty(pair.getKey())) {
				continue;
			}
			if (pair instanceof KVPair) {
				selectSql.and(pair.getKey() + " = ?");
				params.add(pair.getValue());
			} else if (pair instanceof TriPair) {
				TriPair<String, Object, String> triPair = (TriPair<String, Object, String>) pair;
				String op = Strings.isNullOrEmpty(triPair.getRight()) ? "=" : triPair.getRight();
				selectSql.and(pair.getKey() + " " + op + " ?");
				params.add(triPair.getMiddle());
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", selectSql.build(), params);
		}
		JdbiContext jdbiContext = getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.queryCount(selectSql.build(), params);
		}
	}

	default int count(Consumer<ConditionBuilder> condConsumer, Object... params) {
		SelectBuilder selectSql = selectSql();
		selectSql.column("count(" + getIdKey().idColumn() + ")");
		selectSql.where(condConsumer);
		// params are bound in the given order, so they must match the ? placeholders the consumer
		// writes, one for one.
		List<Object> boundParams = Lists.newArrayList(params);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SQL: {} / PARAMS: {}", selectSql.build(), boundParams);
		}
		JdbiContext jdbiContext = getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.queryCount(selectSql.build(), boundParams);
		}
	}

	/**
	 * Each builder starts on getIdKey().schema(), the table every default method reads or writes.
	 */
	default SelectBuilder selectSql() {
		return SqlBuilder.select(getIdKey().schema());
	}

	default UpdateBuilder updateSql() {
		return SqlBuilder.update(getIdKey().schema());
	}

	default DeleteBuilder deleteSql() {
		return SqlBuilder.delete(getIdKey().schema());
	}

	default InsertBuilder insertSql() {
		return SqlBuilder.insert(getIdKey().schema());
	}

	/**
	 * <p>
	 * 将记录的ID列映射为InfoId
	 */
	default RowMapper<InfoId> getInfoIdMapper() {
		Identifier target = getIdKey();
		// The Identifier is read once when the mapper is made; each row's id column is read with
		// getLong, which gives 0 for SQL NULL, and wrapped as an InfoId.
		return (rs, ctx) -> IdKeys.getInfoId(target, rs.getLong(target.idColumn()));
	}

}
