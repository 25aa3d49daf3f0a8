package com.gp.sql.common;

import com.google.common.collect.Lists;
import com.gp.sql.BaseBuilder;

import java.util.List;

/**
 * A list of clauses, each an expression with the operator that joins it to the clauses before it.
 * The first clause is rendered without its operator.
 */
public class Condition {

	/**
	 * The operator of the builder that made this condition; null until ConditionBuilder sets it.
	 */
	BaseBuilder.Operator op;

	private final List<Clause> clauses = Lists.newArrayList();

	public Condition() {
	}

	public Condition(String expression) {
		add(expression, BaseBuilder.Operator.AND);
	}

	public Condition add(String expression, BaseBuilder.Operator operator) {
		clauses.add(new Clause(expression, operator));
		return this;
	}

	/**
	 * Adds a clause of another condition, keeping its own operator.
	 */
	public Condition add(Clause clause) {
		clauses.add(clause);
		return this;
	}

	public List<Clause> clauses() {
		return clauses;
	}

	public boolean isEmpty() {
		return clauses.isEmpty();
	}

	public boolean isSingle() {
		return clauses.size() == 1;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < clauses.size(); i++) {
			Clause clause = clauses.get(i);
			if (i > 0) {
				buf.append(' ').append(clause.operator.name()).append(' ');
			}
			buf.append(clause.expression);
		}
		return buf.toString();
	}

	/**
	 * One expression and its operator; immutable, so conditions may share it.
	 */
	public static class Clause {
		final String expression;
		final BaseBuilder.Operator operator;

		public Clause(String expression, BaseBuilder.Operator operator) {
			this.expression = expression;
			this.operator = operator == null ? BaseBuilder.Operator.AND : operator;
		}
	}
}
