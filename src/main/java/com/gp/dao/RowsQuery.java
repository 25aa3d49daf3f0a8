/*
 * Runs one SQL query through a BaseHandle taken from the JdbiContext bean, binding either
 * positional params or named paraMap. Each row is mapped with the configured RowMapper and passed
 * to a caller callback that can stop further delivery.
 */
package com.gp.dao;

import com.gp.bind.IBeanBinder;
import com.gp.common.KVPair;
import com.gp.db.BaseHandle;
import com.gp.db.JdbiContext;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jdbi.v3.core.mapper.RowMapper;

public class RowsQuery<R> implements IBeanBinder{

	private String query;
	private List<Object> params;
	private Map<String, Object> paraMap;
	private RowMapper<R> rowMapper;
	
	public RowsQuery(String query, List<Object> params) {
		this.query = query;
		this.params = params;
		this.paraMap = null;
	}
	
	public RowsQuery(String query, Map<String, Object> paraMap) {
		this.query = query;
		this.params = null;
		this.paraMap = paraMap;
	}
		
	public RowMapper<R> getRowMapper() {
		return rowMapper;
	}
	public void setRowMapper(RowMapper<R> rowMapper) {
		this.rowMapper = rowMapper;
	}

	private BaseHandle getBaseHandle(){
		return getBean(JdbiContext.class).getBaseHandle();
	}
	
	/**
	 * The handle is closed by try-with-resources. Rows are still mapped after the toucher returns
	 * false, only delivery stops; the count includes the row that returned false, so stopping on
	 * the third row yields 3. setRowMapper must be called first.
	 */
	public int query(Function<R, Boolean> toucher) {
		// key: keep passing rows to the toucher; value: number of rows passed so far
		KVPair<Boolean, Integer> cpair = KVPair.newPair(true, 0);
		try(BaseHandle jhandle = getBaseHandle()){
			// Each constructor sets only one of params and paraMap; if both are null nothing runs
			// and 0 is returned.
			if(null != params) {
				jhandle.queryList(query, params, (rs,ctx)->{
					R row = rowMapper.map(rs, ctx);
					boolean next = cpair.getKey();
					if(next) {
						next = toucher.apply(row);
						cpair.setKey(next);
						cpair.setValue(cpair.getValue()+1);
					}
					return row;
				});
				
			}else if(null != paraMap) {
				jhandle.queryList(query, paraMap,(rs,ctx)->{
					R row = rowMapper.map(rs, ctx);
					boolean next = cpair.getKey();
					if(next) {
						next = toucher.apply(row);
						cpair.setKey(next);
						cpair.setValue(cpair.getValue()+1);
					}
					return row;
				} );
			}
		}
		return cpair.getValue();
	}
}
