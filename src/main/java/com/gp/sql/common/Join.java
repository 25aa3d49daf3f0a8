package com.gp.sql.common;

import com.gp.sql.BaseBuilder;

/**
 * One join of a FROM clause: LEFT, RIGHT or INNER, with its ON condition.
 */
public class Join {
	String table;
	BaseBuilder.JoinType type;
	Condition condition;

	/**
	 * An empty condition renders no ON part.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(type.name()).append(" JOIN ").append(table);
		if (condition != null && !condition.isEmpty()) {
			buf.append(" ON ").append(condition);
		}
		return buf.toString();
	}
}
