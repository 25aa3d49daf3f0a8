package com.gp.sql.common;

import com.gp.common.KVPair;
import com.gp.filter.FilterCond;
import com.gp.filter.FilterGroup;
import com.gp.filter.FilterMeta;
import com.gp.sql.BaseBuilder;

import java.util.Map;
import java.util.function.Consumer;

public class ConditionBuilder {
	private Condition condition;

	public ConditionBuilder() {
		condition = new Condition();
	}

	public ConditionBuilder and(String expression) {
		condition.add(expression, BaseBuilder.Operator.AND);
		return this;
	}

	public ConditionBuilder or(String expression) {
		condition.add(expression, BaseBuilder.Operator.OR);
		return this;
	}

	/**
	 * Sets this builder's operator first so that the merge in add() can compare it with the nested
	 * group's operator.
	 */
	public ConditionBuilder and(Consumer<ConditionBuilder> condConsumer) {
		condition.op = BaseBuilder.Operator.AND;
		add(condConsumer, BaseBuilder.Operator.AND);
		return this;
	}

	public ConditionBuilder or(Consumer<ConditionBuilder> condConsumer) {
		condition.op = BaseBuilder.Operator.OR;
		add(condConsumer, BaseBuilder.Operator.OR);
		return this;
	}

	public Condition getCondition() {
		return condition;
	}

	/**
	 * Builds a nested condition and merges it.
	 */
	private ConditionBuilder add(Consumer<ConditionBuilder> condConsumer, BaseBuilder.Operator op) {
		ConditionBuilder builder = new ConditionBuilder();
		condConsumer.accept(builder);
		return merge(builder.condition, op);
	}

	/**
	 * Joins a nested condition with op. An empty nested condition adds nothing. A single clause is
	 * added bare. A nested group with this builder's operator, whose clauses after the first are all
	 * joined by op, is flattened clause by clause, each joined by op. Any other group is wrapped in
	 * parentheses.
	 */
	private ConditionBuilder merge(Condition cond, BaseBuilder.Operator op) {
		if (cond.isEmpty()) {
			return this;
		}

		if (cond.isSingle()) {
			condition.add(cond.toString(), op);
		} else {
			if (cond.op == condition.op && cond.clauses().stream().skip(1).allMatch(c -> c.operator == op)) {
				cond.clauses().forEach(c -> {
					condition.add(c.expression, op);
				});
			} else {
				condition.add("(" + cond.toString() + ")", op);
			}
		}

		return this;
	}

	/**
	 * Renders a filter group into a fresh builder and merges it the same way add() does. Any group
	 * operator other than AND is treated as OR.
	 */
	public ConditionBuilder apply(FilterGroup group, Map<String, String> aliasMap) {
		BaseBuilder.Operator op = group.getCondOp() == FilterMeta.FilterOp.AND ?  BaseBuilder.Operator.AND : BaseBuilder.Operator.OR;
		ConditionBuilder builder = new ConditionBuilder();
		for (FilterMeta.FilterEntry entry : group.getConds()) {
			if (entry instanceof FilterCond) {
				FilterCond cond = (FilterCond) entry;
				// An alias is passed only when aliasMap exists and maps this key to a non-null
				// value. Otherwise the clause gets null.
				String alias = (aliasMap != null && aliasMap.get(cond.getCondKey()) != null) ? aliasMap.get(cond.getCondKey()) : null;
				String condClause = cond.clause(alias);
				// Conditions that render no clause are skipped.
				if(null == condClause)continue;
				
				if (group.getCondOp() == FilterMeta.FilterOp.AND) {
					builder.and( condClause);
				} else {
					builder.or(condClause);
				}
			} else {
				FilterGroup subGroup = (FilterGroup) entry;
				// A subgroup is joined with this group's operator, in parentheses when it has more
				// than one clause.
				if (group.getCondOp() == FilterMeta.FilterOp.AND) {
					builder.and(b -> b.apply(subGroup, aliasMap));
				} else {
					builder.or(b -> b.apply(subGroup, aliasMap));
				}
			}
		}

		return merge(builder.condition, op);
	}
	
	/**
	 * Same as the two-argument apply, but each clause's named parameter is also recorded.
	 */
	public ConditionBuilder apply(FilterGroup group, Map<String, String> aliasMap, Map<String, Object> parameterMap) {
		BaseBuilder.Operator op = group.getCondOp() == FilterMeta.FilterOp.AND ?  BaseBuilder.Operator.AND : BaseBuilder.Operator.OR;
		ConditionBuilder builder = new ConditionBuilder();
		for (FilterMeta.FilterEntry entry : group.getConds()) {
			if (entry instanceof FilterCond) {
				FilterCond cond = (FilterCond) entry;
				String alias = (aliasMap != null && aliasMap.get(cond.getCondKey()) != null) ? aliasMap.get(cond.getCondKey()) : null;
				KVPair<String, KVPair<String, Object>> condPair = cond.clausePair(alias);
				if(null == condPair)continue;
				String condClause = condPair.getKey();
				KVPair<String, Object> paramPair = condPair.getValue();
				// parameterMap must be non-null once any condition yields a pair. A repeated
				// parameter name replaces the earlier value.
				parameterMap.put(paramPair.getKey(), paramPair.getValue());
				
				if (group.getCondOp() == FilterMeta.FilterOp.AND) {
					builder.and( condClause);
				} else {
					builder.or(condClause);
				}
			} else {
				FilterGroup subGroup = (FilterGroup) entry;
				// A subgroup is joined with this group's operator, in parentheses when it has more
				// than one clause.
				if (group.getCondOp() == FilterMeta.FilterOp.AND) {
					builder.and(b -> b.apply(subGroup, aliasMap, parameterMap));
				} else {
					builder.or(b -> b.apply(subGroup, aliasMap, parameterMap));
				}
			}
		}

		return merge(builder.condition, op);
	}
}
