/*
 * Gives service classes two things: a per-thread execution context that holds call attributes, and
 * a set of query, count, update and delete helpers over one injected JdbiContext. Each helper gets
 * a BaseHandle through getJdbiContext, runs one statement inside try-with-resources, and closes
 * the handle before returning. Before each use, getJdbiContext writes this service's dataSource
 * into the shared context, so the last setDataSource value picks the database for later calls.
 * Several helpers build a SELECT or DELETE from key/value pairs: a KVPair becomes "key = ?", a
 * TriPair becomes "key op ?", and null pairs or pairs with blank keys are skipped. paginate counts
 * the matching rows, then adds ORDER BY and LIMIT to the caller's builder.
 */
package com.gp.svc;

import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.gp.bind.BindAutowired;
import com.gp.common.FlatColLocator;
import com.gp.common.FlatColumns;
import com.gp.common.IPair;
import com.gp.common.IdKeys;
import com.gp.common.Identifier;
import com.gp.common.InfoId;
import com.gp.common.KVPair;
import com.gp.common.TriPair;
import com.gp.dao.ResultSupport;
import com.gp.db.BaseHandle;
import com.gp.db.BaseHandle.RowCallback;
import com.gp.db.JdbiContext;
import com.gp.exception.AbnormalException;
import com.gp.exec.ExecAttrKey;
import com.gp.exec.ExecContext;
import com.gp.info.TraceableInfo;
import com.gp.paging.PageQuery;
import com.gp.paging.Pagination;
import com.gp.paging.Paginator;
import com.gp.sql.BaseBuilder.SortOrder;
import com.gp.sql.SqlBuilder;
import com.gp.sql.common.ConditionBuilder;
import com.gp.sql.delete.DeleteBuilder;
import com.gp.sql.select.SelectBuilder;
import com.gp.sql.update.UpdateBuilder;
import com.gp.util.BaseUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.Consumer;

import org.jdbi.v3.core.mapper.RowMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service Layer 지원 클래스
 */
public abstract class ServiceSupport extends ResultSupport {

	/**
	 * Only the two paginate methods use this logger, to write the count SQL at debug level.
	 */
	static Logger LOGGER = LoggerFactory.getLogger(ServiceSupport.class);

	/**
	 * Request per Execution Context
	 */
	private final ThreadLocal<ExecContext> contextLocal = new InheritableThreadLocal<ExecContext>() {
		// initialValue lazily gives each thread a new ExecContext on its first get(). Because this
		// is an InheritableThreadLocal, a thread created while its parent holds a context starts
		// out with a reference to that same ExecContext object.
		@Override
		protected ExecContext initialValue() { return ExecContext.newContext(); }
	};

	/**
	 * Returns the calling thread's context and creates one on first access, so this never yields a
	 * context from another unrelated thread.
	 */
	protected ExecContext getExecContext() {
		return contextLocal.get();
	}

	/**
	 * clear() empties the current context, then remove() detaches it, so the next get() on this
	 * thread builds a fresh one through initialValue. If the thread had no context, get() creates
	 * one just to clear it.
	 */
	protected void clearExecContext() {
		contextLocal.get().clear();
		this.contextLocal.remove();
	}

	/**
	 * 각 Service 호출 시 사용할 속성을 설정한다.
	 * 
	 * @param dataKey
	 * @param value
	 */
	public <T> void setExecAttr(ExecAttrKey<T> dataKey, T value) {
		// The value is stored only in the calling thread's context. Calls on other threads do not
		// see it, apart from child threads that inherited the same context object.
		contextLocal.get().set(dataKey, value);
	}

	/**
	 * 각 Service 호출 시 setup한 속성을 얻는다.
	 * 
	 * @param dataKey
	 * @return
	 */
	public <T> T getExecAttr(ExecAttrKey<T> dataKey) {
		// Reads from the calling thread's context. A key set on another thread is not seen here.
		return contextLocal.get().get(dataKey);
	}

	/**
	 * 각 Service 호출 시 사용할 속성 항목을 추가한다.
	 * 
	 * @param dataKey
	 * @param items
	 */
	public <T> void addExecAttr(ExecAttrKey<T> dataKey, T... items) {
		// Adds items under the key instead of replacing the value. listExecAttr reads them back.
		contextLocal.get().add(dataKey, items);
	}

	/**
	 * 각 Service 호출 시 setup한 속성을 반환한다.
	 * 
	 * @param dataKey
	 * @return
	 */
	public <T> List<T> listExecAttr(ExecAttrKey<T> dataKey) {
		// Returns the items that addExecAttr collected under this key in the current thread's
		// context.
		return contextLocal.get().list(dataKey);
	}

	/**
	 * Null until setDataSource is called. getJdbiContext reads it on every call, so a change takes
	 * effect on the next helper call.
	 */
	private String dataSource = null;

	/**
	 * Injected by the binding framework and shared by all helpers. Nothing in this class assigns
	 * it, so it must be injected before any query helper runs.
	 */
	@BindAutowired
	private JdbiContext jdbiContext;

	String getDataSource() {
		return dataSource;
	}

	/**
	 * 해당 Service layer가 동작하는 데이터소스를 지정한다.
	 * 
	 * @param dataSource
	 */
	public void setDataSource(String dataSource) {
		// Only stores the name. The injected context is switched lazily the next time
		// getJdbiContext runs.
		this.dataSource = dataSource;
	}

	/**
	 * Changes the shared injected context's data source to this service's value before handing it
	 * out. Every helper that calls getBaseHandle() goes through here, which undoes any source left
	 * by getBaseHandle(String).
	 */
	public JdbiContext getJdbiContext() {
		this.jdbiContext.setDataSource(getDataSource());
		return this.jdbiContext;
	}

	/**
	 * The caller owns the returned handle and must close it. The helpers below do this with
	 * try-with-resources.
	 */
	public BaseHandle getBaseHandle() {
		return this.getJdbiContext().getBaseHandle();
	}

	/**
	 * Sets the given source on the same shared context and does not restore the previous one. It
	 * stays in effect until the next getJdbiContext call resets it to this service's dataSource.
	 */
	public BaseHandle getBaseHandle(String dataSource) {
		this.jdbiContext.setDataSource(dataSource);
		return this.jdbiContext.getBaseHandle();
	}

	/**
	 * Runs the count SQL with named parameters, builds a Paginator from the total and pquery, and
	 * stores the resulting Pagination on pquery as well as returning it. Unlike paginate, it adds
	 * no ORDER BY or LIMIT to any builder.
	 */
	protected Pagination getPagination(SelectBuilder countBuilder, Map<String, Object> params, PageQuery pquery) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			Integer total = jhandle.queryOne(countBuilder.toString(), params, Integer.class);
			Paginator paginator = new Paginator(total, pquery);
			Pagination pagination = paginator.getPagination();
			pquery.setPagination(pagination);
			return pagination;
		}
	}

	/**
	 * Same steps as the Map overload, but the count SQL binds positional parameters from the list.
	 */
	protected Pagination getPagination(SelectBuilder countBuilder, List<Object> params, PageQuery pquery) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			Integer total = jhandle.queryOne(countBuilder.toString(), params, Integer.class);
			Paginator paginator = new Paginator(total, pquery);
			Pagination pagination = paginator.getPagination();
			pquery.setPagination(pagination);
			return pagination;
		}
	}

	/**
	 * Reads a single value from the one row the SQL is expected to return, binding the list
	 * positionally.
	 */
	protected <R> R column(String sql, Class<R> type, List<Object> parameters) {
		JdbiContext jdbiContext = this.getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.queryOne(sql, parameters, type);
		}
	}

	/**
	 * 단일 row에 대한 지정한 컬럼값을 반환한다.
	 * 
	 * @param sql
	 * @param type
	 * @param param
	 * @param parameters
	 * @return
	 */
	protected <R> R column(String sql, Class<R> type, Object param, Object... parameters) {
		// The first parameter and the varargs are merged into one positional array. For example,
		// ("a", 1, 2) binds ["a", 1, 2] to the three placeholders in order.
		Object[] params = concatParams(param, parameters);

		JdbiContext jdbiContext = this.getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.queryOne(sql, params, type);
		}
	}

	/**
	 * 단일 row 에 대한 지정한 컬럼값을 반환한다.
	 * 
	 * @param idf 객체 식별자
	 * @param col 컬럼명
	 * @param clazz 반환타입
	 * @param cond 조회조건
	 * @param _conds 추가 조회조건
	 * @return 컬럼값
	 */
	@SuppressWarnings("null")
	protected <T> T column(Identifier idf, String col, Class<T> clazz, IPair<String, Object> cond, @SuppressWarnings("unchecked") IPair<String, Object>... _conds) {

		// Collects cond and _conds into one list so all pairs go through the same loop.
		List<Object> conds = Lists.newArrayList();
		BaseUtils.addAll(conds, cond, _conds);

		// Throws IllegalArgumentException if nothing was collected. A list holding only null pairs
		// or blank-key pairs passes this check but adds no WHERE terms.
		Preconditions.checkArgument(conds.size() > 0, "conds is required");

		// Builds a SELECT on the identifier's table that returns only the requested column.
		SelectBuilder builder = SqlBuilder.select(idf);
		builder.column(col);

		List<Object> params = Lists.newArrayList();
		for (int i = 0; i < conds.size(); i++) {

			// Null entries are skipped. Each pair that is kept adds exactly one "?" term and one
			// bound value, so placeholders and params stay aligned by position.
			if (null != conds.get(i)) {

				@SuppressWarnings("rawtypes")
				IPair _cond = (IPair) conds.get(i);
				// The key is the column name. A null or empty key drops the whole pair, including
				// its value.
				if (!Strings.isNullOrEmpty((String) _cond.getKey())) {
					// A KVPair always compares with equality.
					if (_cond instanceof KVPair) {
						builder.and(_cond.getKey() + " = ?");
						params.add(_cond.getValue());
					}
					else if (_cond instanceof TriPair) {
						// A TriPair carries the column on the left, the bound value in the middle
						// and the operator on the right. A null or empty operator becomes "=". For
						// example, ("age", 18, ">=") adds "age >= ?" and binds 18. The operator
						// text goes into the SQL string as is.
						@SuppressWarnings("unchecked")
						TriPair<String, Object, String> _tpair = (TriPair<String, Object, String>) _cond;
						String op = Strings.isNullOrEmpty(_tpair.getRight()) ? "=" : _tpair.getRight();
						builder.and(_cond.getKey() + " " + op + " ?");
						params.add(_tpair.getMiddle());
					}
				}
			}
		}

		// params follows the same order as the AND terms were added, which matches the placeholder
		// order in the built SQL.
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryColumn(builder.build(), clazz, params);
		}
	}

	/**
	 * 단일 row에 대한 지정한 컬럼값을 반환한다.
	 * 
	 * @param idf 객체 식별자
	 * @param col 컬럼명
	 * @param clazz 반환타입
	 * @param whereConds 조회조건
	 * @return 컬럼값
	 */
	protected <T> T column(Identifier idf, String col, Class<T> clazz, Map<String, Object> whereConds) {
		// Delegates entirely to BaseHandle.queryColumn, which builds the WHERE clause from the
		// map.
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryColumn(idf, col, clazz, whereConds);
		}
	}

	/**
	 * 하나의 행에 대한 지정한 컬럼값을 반환한다.
	 * 
	 * @param id
	 * @param col
	 * @param clazz
	 * @return
	 */
	protected <T> T column(InfoId id, FlatColLocator col, Class<T> clazz) {
		// Resolves the locator to its column name and reuses the String overload.
		return this.column(id, col.getColumn(), clazz);
	}

	
	/**
	 * 하나의 행에 대한 지정한 컬럼값을 반환한다.
	 * 
	 * @param id
	 * @param col
	 * @param clazz
	 * @return
	 */
	protected <T> T column(InfoId id, String col, Class<T> clazz) {
		// Reads one column of the row identified by the InfoId.
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryColumn(id, col, clazz);
		}
	}

	/**
	 * 해당Id의 하나의 행에 대한 지정한 컬럼값을 Map 형태로 반환한다.
	 * 
	 * @param id
	 * @param cols
	 * @return
	 */
	protected Map<String, Object> columns(InfoId id, String... cols) {

		// Returns the requested columns of that row as a map, as built by queryColumns.
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryColumns(id, cols);
		}
	}
	
	/**
	 * Looks up an id by map conditions through BaseHandle.queryInfoId.
	 */
	protected InfoId getInfoId(Identifier idf, Map<String, Object> whereConds) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryInfoId(idf, whereConds);
		}
	}

	/**
	 * 조건절을 기반으로 InfoId를 반환한다.
	 * 
	 * @param idf 해당 객체 식별자
	 * @param cond 조회조건
	 * @param _conds 추가된 where 조회조건
	 * @return
	 */
	@SuppressWarnings("null")
	protected InfoId getInfoId(Identifier idf, IPair<String, Object> cond, @SuppressWarnings("unchecked") IPair<String, Object>... _conds) {

		List<Object> conds = Lists.newArrayList();
		BaseUtils.addAll(conds, cond, _conds);

		Preconditions.checkArgument(conds.size() > 0, "conds is required");

		SelectBuilder builder = SqlBuilder.select(idf);
		// Selects only the identifier's id column, so queryOne below reads a single Long.
		builder.column(idf.idColumn());

		List<Object> params = Lists.newArrayList();
		for (int i = 0; i < conds.size(); i++) {

			if (null != conds.get(i)) {

				@SuppressWarnings("rawtypes")
				IPair _cond = (IPair) conds.get(i);
				if (!Strings.isNullOrEmpty((String) _cond.getKey())) {
					if (_cond instanceof KVPair) {
						builder.and(_cond.getKey() + " = ?");
						params.add(_cond.getValue());
					}
					else if (_cond instanceof TriPair) {
						@SuppressWarnings("unchecked")
						TriPair<String, Object, String> _tpair = (TriPair<String, Object, String>) _cond;
						String op = Strings.isNullOrEmpty(_tpair.getRight()) ? "=" : _tpair.getRight();
						builder.and(_cond.getKey() + " " + op + " ?");
						params.add(_tpair.getMiddle());
					}
				}
			}
		}

		JdbiContext jdbiContext = this.getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			// The raw Long id is wrapped with the identifier by IdKeys.getInfoId to form the
			// returned InfoId.
			Long id = jhandle.queryOne(builder.build(), params, Long.class);
			return IdKeys.getInfoId(idf, id);
		}
	}
	
	/**
	 * 지정한 where 조건에 의한 info Id를 반환한다.
	 * 
	 * @param idf
	 * @param whereCond
	 * @param whereConds
	 * @return
	 */
	protected InfoId getInfoId(Identifier idf, String whereCond, String... whereConds) {
		
		// The first condition is always included. An explicit null varargs array counts as no
		// extra conditions. For example, ("a = 1", "b = 2", "c = 3") gives len 3 and conds ["a =
		// 1", "b = 2", "c = 3"].
		int len = 1 + (whereConds == null ? 0 : whereConds.length);
		final String[] conds = new String[len];
		conds[0] = whereCond;
		if ( whereConds != null) {			
			System.arraycopy(whereConds, 0, conds, 1, len-1);
		}
		
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryInfoId(idf, conds);
		}
	}

	/**
	 * Looks up the Long value of col on the identifier's table, filtered by map conditions.
	 */
	protected Long getInfoId(String col, Identifier idf, Map<String, Object> whereConds) {
		
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryInfoId(col, idf, whereConds);
		}
	}

	/**
	 * Runs caller-supplied SQL with positional parameters and returns the Long id that queryInfoId
	 * reads.
	 */
	protected Long getInfoId(String querySql, Object... params) {
		
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryInfoId(querySql, params);
		}
	}
	
	/**
	 * Resolves a trace code to its InfoId.
	 */
	protected InfoId getInfoId(String traceCode) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryInfoId(traceCode);
		}
	}

	/**
	 * Inverse of getInfoId(String): reads the trace code stored for the object id.
	 */
	protected String getTrace(InfoId objectId) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryTrace(objectId);
		}
	}

	/**
	 * Runs a count query with no bound parameters.
	 */
	protected Integer count(String countsql) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryCount(countsql);
		}
	}

	/**
	 * Merges the parameters the same way as column(...) before counting.
	 */
	protected Integer count(String countsql, Object param, Object... parameters) {

		Object[] params = concatParams(param, parameters);

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryCount(countsql, params);
		}
	}

	/**
	 * Counts with positional parameters taken from the list in order.
	 */
	protected Integer count(String countsql, List<Object> params) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryCount(countsql, params);
		}
	}

	/**
	 * Counts with parameters bound by name.
	 */
	protected Integer count(String countsql, Map<String, Object> paramap) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryCount(countsql, paramap);
		}
	}
	
	protected Integer count(Identifier idf, @SuppressWarnings("unchecked") IPair<String, Object>... conds) {

		// Rejects both a null varargs array and an empty one. Unlike the single-cond overloads,
		// these pairs are read directly, without BaseUtils.addAll.
		Preconditions.checkArgument(conds != null && conds.length > 0, "conds is required");

		SelectBuilder builder = SqlBuilder.select(idf);
		// Selects "count(1)", so the single returned value is the number of matching rows.
		builder.column("count(1)");

		List<Object> params = Lists.newArrayList();
		for (int i = 0; i < conds.length; i++) {

			if (null != conds[i]) {
				// A pair with a blank key is skipped along with its value, keeping placeholders
				// and params aligned.
				if (Strings.isNullOrEmpty(conds[i].getKey())) {
					continue;
				}

				if (conds[i] instanceof KVPair) {
					builder.and(conds[i].getKey() + " = ?");
					params.add(conds[i].getValue());
				}
				else if (conds[i] instanceof TriPair) {
					@SuppressWarnings("unchecked")
					TriPair<String, Object, String> _tpair = (TriPair<String, Object, String>) conds[i];
					String op = Strings.isNullOrEmpty(_tpair.getRight()) ? "=" : _tpair.getRight();
					builder.and(conds[i].getKey() + " " + op + " ?");
					params.add(_tpair.getMiddle());
				}

			}
		}

		// Built only after all terms are added, so the SQL and params line up.
		String sql = builder.build();

		JdbiContext jdbiContext = this.getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			return jhandle.queryCount(sql, params);
		}
	}

	/**
	 * Multi Rows를 지정한 type으로 반환한다.
	 * 
	 * @param sql
	 * @param <R>
	 * @param type
	 * @param parameters
	 * @return
	 */
	protected <R> List<R> rows(String sql, Class<R> type, Map<String, Object> parameters) {

		// Maps every row to type using named parameters and returns them as a list.
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryList(sql, parameters, type);
		}
	}

	/**
	 * Multi Rows를 지정한 type으로 반환한다.
	 * 
	 * @param sql
	 * @param <R>
	 * @param type
	 * @param parameters
	 * @return
	 */
	protected <R> List<R> rows(String sql, Class<R> type, List<Object> parameters) {

		// Same as above, but binds the list positionally.
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryList(sql, parameters, type);
		}
	}

	/**
	 * Multi Rows를 지정한 type으로 반환한다.
	 * 
	 * @param sql
	 * @param <R>
	 * @param type
	 * @param param
	 * @param parameters
	 * @return
	 */
	protected <R> List<R> rows(String sql, Class<R> type, Object param, Object... parameters) {

		// Merged parameters bind positionally, with param first.
		Object[] params = concatParams(param, parameters);

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryList(sql, params, type);
		}
	}

	/**
	 * Runs the SQL with no parameters and maps each row to type.
	 */
	protected <R> List<R> rows(String sql, Class<R> type) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryList(sql, type);
		}
	}

	protected List<Map<String, Object>> rows(String sql) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			// The empty array selects the positional overload without binding anything. Each row
			// comes back as a column-to-value map.
			return jhandle.queryList(sql, new Object[0]);
		}
	}

	/**
	 * Named parameters. Each row comes back as a column-to-value map.
	 */
	protected List<Map<String, Object>> rows(String sql, Map<String, Object> parameters) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryList(sql, parameters);
		}
	}

	/**
	 * Merged positional parameters. Each row comes back as a column-to-value map.
	 */
	protected List<Map<String, Object>> rows(String sql, Object param, Object... parameters) {

		Object[] params = concatParams(param, parameters);

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryList(sql, params);
		}
	}

	/**
	 * The caller's RowMapper turns each row into R. No parameters are bound.
	 */
	protected <R> List<R> rows(String sql, RowMapper<R> rowMapper) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryList(sql, rowMapper);
		}
	}

	/**
	 * Binds the list positionally and maps each row with the RowMapper.
	 */
	protected <R> List<R> rows(String sql, RowMapper<R> rowMapper, List<Object> parameters) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryList(sql, parameters, rowMapper);
		}
	}

	/**
	 * Binds the map by name and maps each row with the RowMapper.
	 */
	protected <R> List<R> rows(String sql, RowMapper<R> rowMapper, Map<String, Object> parameters) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryList(sql, parameters, rowMapper);
		}
	}

	/**
	 * Binds the merged parameters positionally and maps each row with the RowMapper.
	 */
	protected <R> List<R> rows(String sql, RowMapper<R> rowMapper, Object param, Object... parameters) {

		Object[] params = concatParams(param, parameters);

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryList(sql, params, rowMapper);
		}
	}

	/**
	 * Id/Name 식별자와 연결된 단일 객체와 연결된 다중 객체를 조회한다.
	 * 
	 * @param <R>
	 * @param idf
	 * @param rowMapper
	 * @param cond
	 * @param _conds
	 * @return
	 */
	@SuppressWarnings("null")
	protected <R> List<R> rows(Identifier idf, RowMapper<R> rowMapper, IPair<String, Object> cond, @SuppressWarnings("unchecked") IPair<String, Object>... _conds) {

		// Gathers the conditions so they go through the same pair-to-WHERE loop used by column and
		// getInfoId.
		List<Object> conds = Lists.newArrayList();
		BaseUtils.addAll(conds, cond, _conds);

		Preconditions.checkArgument(conds.size() > 0, "conds is required");

		SelectBuilder builder = SqlBuilder.select(idf);
		// Selects all columns, so the RowMapper sees the full row.
		builder.all();

		List<Object> params = Lists.newArrayList();
		for (int i = 0; i < conds.size(); i++) {

			if (null != conds.get(i)) {

				@SuppressWarnings("rawtypes")
				IPair _cond = (IPair) conds.get(i);
				if (!Strings.isNullOrEmpty((String) _cond.getKey())) {
					if (_cond instanceof KVPair) {
						builder.and(_cond.getKey() + " = ?");
						params.add(_cond.getValue());
					}
					else if (_cond instanceof TriPair) {
						@SuppressWarnings("unchecked")
						TriPair<String, Object, String> _tpair = (TriPair<String, Object, String>) _cond;
						String op = Strings.isNullOrEmpty(_tpair.getRight()) ? "=" : _tpair.getRight();
						builder.and(_cond.getKey() + " " + op + " ?");
						params.add(_tpair.getMiddle());
					}
				}
			}
		}

		try (BaseHandle jhandle = this.getBaseHandle()) {
			// The rowMapper builds each element from a full row that matches every kept condition.
			return jhandle.queryList(builder.build(), params, rowMapper);
		}
	}

	/**
	 * 지정한 Id에 대한 SELECT Query를 한번 수행하여 실행한다.
	 * 
	 * @param infoId
	 * @param callback
	 */
	protected void row(InfoId infoId, RowCallback callback) {

		// Runs the single-row SELECT for this id and passes that row to the callback instead of
		// returning it.
		try (BaseHandle jhandle = this.getBaseHandle()) {
			jhandle.queryOne(infoId, callback);
		}
	}

	/**
	 * Maps the single expected row to type, without parameters.
	 */
	protected <R> R row(String sql, Class<R> type) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryOne(sql, type);
		}
	}

	/**
	 * The merged positional parameters bind to the single-row query.
	 */
	protected <R> R row(String sql, Class<R> type, Object param, Object... parameters) {

		Object[] params = concatParams(param, parameters);

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryOne(sql, params, type);
		}
	}

	/**
	 * Binds the list positionally for the single-row query.
	 */
	protected <R> R row(String sql, Class<R> type, List<Object> parameters) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryOne(sql, parameters, type);
		}
	}

	/**
	 * Binds the map by name for the single-row query.
	 */
	protected <R> R row(String sql, Class<R> type, Map<String, Object> parameters) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryOne(sql, parameters, type);
		}
	}

	/**
	 * Maps the single row with the caller's RowMapper, without parameters.
	 */
	protected <R> R row(String sql, RowMapper<R> rowMapper) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryOne(sql, rowMapper);
		}
	}

	/**
	 * Merged positional parameters, and the row is mapped by the RowMapper.
	 */
	protected <R> R row(String sql, RowMapper<R> rowMapper, Object param, Object... parameters) {

		Object[] params = concatParams(param, parameters);

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryOne(sql, params, rowMapper);
		}
	}

	/**
	 * List parameters, and the row is mapped by the RowMapper.
	 */
	protected <R> R row(String sql, RowMapper<R> rowMapper, List<Object> parameters) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryOne(sql, parameters, rowMapper);
		}
	}

	/**
	 * Named parameters, and the row is mapped by the RowMapper.
	 */
	protected <R> R row(String sql, RowMapper<R> rowMapper, Map<String, Object> parameters) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryOne(sql, parameters, rowMapper);
		}
	}

	/**
	 * 단일 row에 대한 모든 값을 지정한 타입으로 반환한다.
	 * 
	 * @param idf
	 * @param rowMapper
	 * @param cond
	 * @param _conds
	 * @return
	 */
	@SuppressWarnings("null")
	protected <T> T row(Identifier idf, RowMapper<T> rowMapper, IPair<String, Object> cond, @SuppressWarnings("unchecked") IPair<String, Object>... _conds) {

		// Same condition handling as rows(Identifier, ...), but the result is read with queryOne
		// as a single row.
		List<Object> conds = Lists.newArrayList();
		BaseUtils.addAll(conds, cond, _conds);

		Preconditions.checkArgument(conds.size() > 0, "conds is required");

		SelectBuilder builder = SqlBuilder.select(idf);
		builder.all();

		List<Object> params = Lists.newArrayList();
		for (int i = 0; i < conds.size(); i++) {

			if (null != conds.get(i)) {

				@SuppressWarnings("rawtypes")
				IPair _cond = (IPair) conds.get(i);
				if (!Strings.isNullOrEmpty((String) _cond.getKey())) {
					if (_cond instanceof KVPair) {
						builder.and(_cond.getKey() + " = ?");
						params.add(_cond.getValue());
					}
					else if (_cond instanceof TriPair) {
						@SuppressWarnings("unchecked")
						TriPair<String, Object, String> _tpair = (TriPair<String, Object, String>) _cond;
						String op = Strings.isNullOrEmpty(_tpair.getRight()) ? "=" : _tpair.getRight();
						builder.and(_cond.getKey() + " " + op + " ?");
						params.add(_tpair.getMiddle());
					}
				}
			}
		}

		try (BaseHandle jhandle = this.getBaseHandle()) {
			// Binds params in the order the terms were added and maps the row with rowMapper.
			return jhandle.queryOne(builder.build(), params, rowMapper);
		}
	}

	/**
	 * 단일 row 를 지정한 타입으로 반환한다.
	 * 
	 * @param id
	 * @param rowMapper
	 * @return
	 */
	@SuppressWarnings("null")
	protected <T> T row(InfoId id, RowMapper<T> rowMapper) {

		// Loads the row for this id and maps it with the RowMapper.
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.queryOne(id, rowMapper);
		}
	}

	/**
	 * Streams rows to the callback and returns the int that BaseHandle.query reports.
	 */
	protected int query(String sql, RowCallback consumer) {
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.query(sql, consumer);
		}
	}

	/**
	 * Binds the merged positional parameters, then streams each row to the callback.
	 */
	protected int query(String sql, RowCallback consumer, Object param, Object... parameters) {
		Object[] params = concatParams(param, parameters);
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.query(sql, params, consumer);
		}
	}

	/**
	 * Binds parameters by name, then streams each row to the callback.
	 */
	protected int query(String sql, RowCallback consumer, Map<String, Object> parameters) {
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.query(sql, parameters, consumer);
		}
	}

	/**
	 * Binds the list positionally, then streams each row to the callback.
	 */
	protected int query(String sql, RowCallback consumer, List<Object> parameters) {
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.query(sql, parameters, consumer);
		}
	}

	/**
	 * Id/Name 식별자와 연결된 단일 객체와 연결된 다중 객체를 조회한다.
	 * 
	 * @param idf
	 * @param consumer
	 * @param cond
	 * @param _conds
	 * @return
	 */
	@SuppressWarnings("null")
	protected int query(Identifier idf, RowCallback consumer, IPair<String, Object> cond, @SuppressWarnings("unchecked") IPair<String, Object>... _conds) {

		// Builds the same full-row SELECT as rows(Identifier, ...), but hands each row to the
		// callback instead of collecting them.
		List<Object> conds = Lists.newArrayList();
		BaseUtils.addAll(conds, cond, _conds);

		Preconditions.checkArgument(conds.size() > 0, "conds is required");

		SelectBuilder builder = SqlBuilder.select(idf);
		builder.all();

		List<Object> params = Lists.newArrayList();
		for (int i = 0; i < conds.size(); i++) {

			if (null != conds.get(i)) {

				@SuppressWarnings("rawtypes")
				IPair _cond = (IPair) conds.get(i);
				if (!Strings.isNullOrEmpty((String) _cond.getKey())) {
					if (_cond instanceof KVPair) {
						builder.and(_cond.getKey() + " = ?");
						params.add(_cond.getValue());
					}
					else if (_cond instanceof TriPair) {
						@SuppressWarnings("unchecked")
						TriPair<String, Object, String> _tpair = (TriPair<String, Object, String>) _cond;
						String op = Strings.isNullOrEmpty(_tpair.getRight()) ? "=" : _tpair.getRight();
						builder.and(_cond.getKey() + " " + op + " ?");
						params.add(_tpair.getMiddle());
					}
				}
			}
		}

		try (BaseHandle jhandle = this.getBaseHandle()) {
			// Returns the int from BaseHandle.query for the built statement.
			return jhandle.query(builder.build(), params, consumer);
		}
	}

	/**
	 * Updates the row of this id with one SET term for each map entry, through
	 * BaseHandle.updateColumns.
	 */
	protected Integer update(InfoId id, Map<String, Object> fields) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.updateColumns(id, fields);
		}
	}

	/**
	 * Adds one SET column per map entry and binds each value in the same iteration order, so the
	 * map's order decides which value goes to which column. Only the field values are bound here.
	 * The cond consumer adds the WHERE part and gets no bound values from this method.
	 */
	protected Integer update(Identifier idf, Map<String, Object> fields, Consumer<ConditionBuilder> cond) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			UpdateBuilder update = SqlBuilder.update();
			update.table(idf.schema());

			List<Object> param = Lists.newArrayList();
			for (Entry<String, Object> entry : fields.entrySet()) {
				update.column(entry.getKey());
				param.add(entry.getValue());
			}

			update.where(cond);

			return jhandle.update(update.build(), param.toArray());
		}
	}

	/**
	 * 지정한 객체에 대해 컬럼값을 갱신한다.
	 * 
	 * @param id
	 * @param col
	 * @param val
	 * @return
	 */
	protected Integer update(InfoId id, FlatColLocator col, Object val) {
		// Resolves the locator to its column name and reuses the String overload.
		return this.update(id, col.getColumn(), val);
	}

	/**
	 * 지정한 객체에 대해 컬럼값을 갱신한다.
	 * 
	 * @param id
	 * @param col
	 * @param val
	 * @return
	 */
	protected Integer update(InfoId id, String col, Object val) {
		// Sets one column on the row of this id.
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.updateColumn(id, col, val);
		}
	}

	/**
	 * The value is the only bound parameter. The WHERE clause comes entirely from the cond
	 * consumer.
	 */
	protected Integer update(Identifier idf, String field, Object value, Consumer<ConditionBuilder> cond) {
		try (BaseHandle jhandle = this.getBaseHandle()) {
			UpdateBuilder update = SqlBuilder.update();
			update.table(idf.schema());
			update.column(field);
			update.where(cond);
			return jhandle.update(update.build(), value);
		}
	}

	/**
	 * Throws AbnormalException with the id when the info's id is not valid. info_id is removed
	 * from the map so the id column is never part of the SET list. The remaining fields go to
	 * update(InfoId, Map).
	 */
	protected Integer update(TraceableInfo info, String... fields) {

		if (!IdKeys.isValidId(info.getInfoId())) {
			throw new AbnormalException("excp.update.flat", info.getInfoId());
		}

		Map<String, Object> map = info.toMap(fields);
		map.remove("info_id");
		return update(info.getInfoId(), map);
	}

	/**
	 * Runs a write statement that has no parameters and returns the int the handle reports.
	 */
	protected int update(String sql) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.update(sql);
		}
	}

	/**
	 * Binds the merged positional parameters, with param first.
	 */
	protected int update(String sql, Object param, Object... parameters) {

		Object[] params = concatParams(param, parameters);

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.update(sql, params);
		}
	}

	/**
	 * Binds the list positionally, in order.
	 */
	protected int update(String sql, List<Object> parameters) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.update(sql, parameters);
		}
	}

	/**
	 * Binds the map by name.
	 */
	protected int update(String sql, Map<String, Object> parameters) {

		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.update(sql, parameters);
		}
	}

	@SuppressWarnings("null")
	protected Integer delete(Identifier table, @SuppressWarnings("unchecked") IPair<String, Object>... cond) {

		// Rejects a null or empty varargs array before any SQL is built.
		Preconditions.checkArgument(cond != null && cond.length > 0, "conds is required");

		// The DELETE targets the table named by the identifier's schema().
		DeleteBuilder builder = SqlBuilder.delete(table.schema());

		List<Object> params = Lists.newArrayList();
		for (int i = 0; i < cond.length; i++) {

			if (null != cond[i]) {
				if (Strings.isNullOrEmpty(cond[i].getKey())) {
					continue;
				}

				if (cond[i] instanceof KVPair) {
					builder.and(cond[i].getKey() + " = ?");
					params.add(cond[i].getValue());
				}
				else if (cond[i] instanceof TriPair) {
					@SuppressWarnings("unchecked")
					TriPair<String, Object, String> _tpair = (TriPair<String, Object, String>) cond[i];
					String op = Strings.isNullOrEmpty(_tpair.getRight()) ? "=" : _tpair.getRight();
					builder.and(cond[i].getKey() + " " + op + " ?");
					params.add(_tpair.getMiddle());
				}
			}
		}
		// Every kept pair adds both a term and a value, so an empty params list means no WHERE
		// term was built. This check stops a DELETE without conditions, for example when every
		// pair has a blank key.
		Preconditions.checkArgument(!params.isEmpty(), "conds is required");

		String sql = builder.build();

		JdbiContext jdbiContext = this.getJdbiContext();
		try (BaseHandle jhandle = jdbiContext.getBaseHandle()) {
			// Values bind positionally in the same order the AND terms were added.
			return jhandle.update(sql, params.toArray());
		}
	}

	/**
	 * Each Object[] in args holds the parameters for one run of the same SQL. The returned array
	 * is what BaseHandle.batchUpdate reports for the batch.
	 */
	protected int[] batchUpdate(String sql, List<Object[]> args) {
		try (BaseHandle jhandle = this.getBaseHandle()) {
			return jhandle.batchUpdate(sql, args);
		}
	}
	
	
	protected boolean exists(InfoId idKey) {
		
		// Counts rows on the id's table where the id column equals the id, so the result is true
		// only when such a row exists.
		SelectBuilder select = SqlBuilder.select(idKey.getIdKey().schema());
		select.column("count(" + idKey.getIdColumn() + ")");
		select.where(idKey.getIdColumn() + " = ?");
		
		try (BaseHandle jhandle = this.getBaseHandle()) {
			int cnt = jhandle.queryCount(select.build(), idKey.getId());
			return (cnt > 0 ? true : false);
		}
	}

	/**
	 * 지정한 Id에 대해 변경추적컬럼값을 갱신한다.
	 * 
	 * @param idKey
	 * @param userId
	 * @return
	 */
	protected int touch(InfoId idKey, InfoId userId) {
		// Sets the modifier and modify-time columns on the row of this id.
		UpdateBuilder upd = SqlBuilder.update();
		upd.table(idKey.getIdKey().schema());
		upd.column(FlatColumns.MODIFIER_UID.getColumn(), FlatColumns.MODIFY_TIME.getColumn());
		upd.where(idKey.getIdColumn() + " = ?");

		try (BaseHandle jhandle = this.getBaseHandle()) {
			// Bound in placeholder order: the user id and the current time for the two SET
			// columns, then the target id for the WHERE clause.
			return jhandle.update(upd.build(), userId.getId(), new Date(), idKey.getId());
		}
	}

	/**
	 * Builds one positional array with param at index 0, followed by the varargs in order. An
	 * explicit null varargs array yields just [param]. For example, ("x", [1, 2]) gives ["x", 1,
	 * 2].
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
	 * 해당 Query에 대한 페이징을 지정한다.
	 * 
	 * @param countCol
	 * @param rawSql
	 * @param params
	 * @param pquery
	 */
	protected void paginate(String countCol, SelectBuilder rawSql, List<Object> params, PageQuery pquery) {

		// With no page query, the builder is left unchanged and no count is run.
		if (Objects.isNull(pquery)) {
			return;
		}

		// Stays -1 when total counting is not requested, and that value is what the Paginator
		// receives.
		Integer total = -1;
		if (pquery.isCountTotal()) {

			// Total count query를 발생한다.
			SelectBuilder countBuilder = rawSql.clone();
			// The count runs on a clone, so the column change here does not alter rawSql. It also
			// runs before ORDER BY and LIMIT are added to rawSql, so the total covers every
			// matching row rather than one page.
			countBuilder.column().column(countCol);

			// The guard keeps build() from running just to produce a debug message.
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("SQL : {} / PARAMS : {}", countBuilder.build(), params);
			}
			
			// Reads the total as a single Integer, binding the same positional params the main
			// query uses.
			total = row(countBuilder.toString(), Integer.class, params);
		}

		// 페이지 정보를 설정한다.
		Paginator paginator = new Paginator(total, pquery);
		// The Pagination is stored on pquery so the caller can report page details along with the
		// rows.
		Pagination pagination = paginator.getPagination();
		pquery.setPagination(pagination);

		if (pquery.isOrderable()) {
						
			// The order string is upper-cased and matched against the SortOrder names. "desc"
			// gives DESC, while a value that matches no name, such as "down", falls back to ASC.
			Optional<SortOrder> opt = Enums.getIfPresent(SortOrder.class, pquery.getOrder().toUpperCase());
			SortOrder orderType = opt.isPresent( ) ? opt.get() : SortOrder.ASC;
			
			rawSql.orderBy(pquery.getOrderBy(), orderType);
		}

		if (pquery.isPageable()) {
			// The limit starts at the page's first row as computed by the Paginator and takes
			// pageSize rows.
			rawSql.limit(pagination.getPageStartRow(), pquery.getPageSize());
		}
	}

	/**
	 * 해당 Query에 대한 페이징을 지정한다.
	 * 
	 * @param countCol
	 * @param rawSql
	 * @param params
	 * @param pquery
	 */
	protected void paginate(String countCol, SelectBuilder rawSql, Map<String, Object> params, PageQuery pquery) {

		// Same sequence as the List overload: optional count on a clone, Pagination stored on
		// pquery, then ORDER BY and LIMIT on rawSql. Parameters bind by name instead of by
		// position.
		if (Objects.isNull(pquery)) {
			return;
		}

		Integer total = -1;
		if (pquery.isCountTotal()) {

			// Total count query를 발생한다.
			SelectBuilder countBuilder = rawSql.clone();
			countBuilder.column().column(countCol);
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("SQL : {} / PARAMS : {}", countBuilder.build(), params);
			}
			// The named params used by the main query also feed the count query.
			total = row(countBuilder.toString(), Integer.class, params);

		}

		// 페이지 정보를 설정한다.
		Paginator paginator = new Paginator(total, pquery);
		Pagination pagination = paginator.getPagination();
		pquery.setPagination(pagination);

		if (pquery.isOrderable()) {
						
			// Same ASC fallback as the List overload when the order text matches no SortOrder
			// name.
			Optional<SortOrder> opt = Enums.getIfPresent(SortOrder.class, pquery.getOrder().toUpperCase());
			SortOrder orderType = opt.isPresent( ) ? opt.get() : SortOrder.ASC;
			
			rawSql.orderBy(pquery.getOrderBy(), orderType);
		}

		if (pquery.isPageable()) {
			// The paging window is applied only when pquery is pageable. Otherwise rawSql returns
			// all matching rows.
			rawSql.limit(pagination.getPageStartRow(), pquery.getPageSize());
		}
	}

	/**
	 * The pairs are applied only when pquery is non-null and orderable. Otherwise they are ignored
	 * without an error.
	 */
	protected void resetOrderBy(PageQuery pquery, @SuppressWarnings("unchecked") KVPair<String, String>... pairs) {
		if (pquery != null && pquery.isOrderable()) {
			pquery.resetOrderBy(pairs);
		}
	}

}
