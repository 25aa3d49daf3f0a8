package com.gp.sql.common;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Collects columns and their values in matching order.
 */
public class ColumnBuilder {
	private final List<String> columns = Lists.newArrayList();
	private final List<Object> values = Lists.newArrayList();

	public ColumnBuilder() {
	}

	/**
	 * The value goes into the SQL as given, so "?" stays a placeholder.
	 */
	public ColumnBuilder set(String column, Object value) {
		columns.add(column);
		values.add(value);
		return this;
	}

	public String[] getColumns() {
		return columns.toArray(new String[0]);
	}

	public Object[] getValues() {
		return values.toArray();
	}
}
