package com.gp.sql.common;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The FROM table and its joins, rendered as "table [joins]".
 */
public class From {
	private String table;
	private final List<Join> joins = Lists.newArrayList();

	public From() {
	}

	/**
	 * Copies the table and the join list; the joins themselves are shared.
	 */
	public From(From other) {
		this.table = other.table;
		this.joins.addAll(other.joins);
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder().append(table);
		for (Join join : joins) {
			buf.append(' ').append(join);
		}
		return buf.toString();
	}
}
