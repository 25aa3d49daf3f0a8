/*
 * Fluent builder that fills a From object with a base table and joins. Each join method creates a
 * Join with a table, a type and an ON condition, then appends it to the From. The condition comes
 * either from a raw string or from a ConditionBuilder that the caller fills through a consumer.
 * Every method returns this so calls chain. The Identifier join overloads use the identifier's
 * schema() value as the table name and add nothing when the identifier is null.
 */
package com.gp.sql.common;

import com.gp.common.Identifier;
import com.gp.sql.BaseBuilder;

import java.util.Objects;
import java.util.function.Consumer;

public class FromBuilder {
	From from;

	public FromBuilder() {
		from = new From();
	}

	public From getFrom() {
		return from;
	}

	public FromBuilder table(String table) {
		this.from.setTable(table);
		return this;
	}

	public FromBuilder table(Identifier identifier) {
		this.from.setTable(identifier.schema());
		return this;
	}

	public FromBuilder leftJoin(String table, String onCondition) {
		Join join = new Join();
		join.table = table;
		join.type = BaseBuilder.JoinType.LEFT;
		join.condition = new Condition(onCondition);

		from.addJoin(join);

		return this;
	}

	/**
	 * The consumer runs against a fresh ConditionBuilder before the join is created, so the ON
	 * clause holds whatever the consumer added, and nothing if it added nothing.
	 */
	public FromBuilder leftJoin(String table, Consumer<ConditionBuilder> consumer) {
		ConditionBuilder builder = new ConditionBuilder();
		consumer.accept(builder);
		Condition cond = builder.getCondition();

		Join join = new Join();
		join.table = table;
		join.type = BaseBuilder.JoinType.LEFT;
		join.condition = cond;

		from.addJoin(join);

		return this;
	}

	public FromBuilder rightJoin(String table, String onCondition) {
		Join join = new Join();
		join.table = table;
		join.type = BaseBuilder.JoinType.RIGHT;
		join.condition = new Condition(onCondition);

		from.addJoin(join);

		return this;
	}

	/**
	 * A null identifier adds no join and returns the builder unchanged.
	 */
	public FromBuilder leftJoin(Identifier identifier, String onCondition) {
		if (!Objects.isNull(identifier))
			return leftJoin(identifier.schema(), onCondition);

		return this;
	}

	public FromBuilder rightJoin(String table, Consumer<ConditionBuilder> consumer) {
		ConditionBuilder builder = new ConditionBuilder();
		consumer.accept(builder);
		Condition cond = builder.getCondition();

		Join join = new Join();
		join.table = table;
		join.type = BaseBuilder.JoinType.RIGHT;
		join.condition = cond;

		from.addJoin(join);

		return this;
	}

	public FromBuilder rightJoin(Identifier identifier, String onCondition) {
		if (!Objects.isNull(identifier))
			return rightJoin(identifier.schema(), onCondition);

		return this;
	}

	public FromBuilder join(String table, String onCondition) {
		Join join = new Join();
		join.table = table;
		join.type = BaseBuilder.JoinType.INNER;
		join.condition = new Condition(onCondition);

		from.addJoin(join);

		return this;
	}

	public FromBuilder join(String table, Consumer<ConditionBuilder> consumer) {
		ConditionBuilder builder = new ConditionBuilder();
		consumer.accept(builder);
		Condition cond = builder.getCondition();

		Join join = new Join();
		join.table = table;
		join.type = BaseBuilder.JoinType.INNER;
		join.condition = cond;

		from.addJoin(join);

		return this;
	}

	public FromBuilder join(Identifier identifier, String onCondition) {
		if (!Objects.isNull(identifier))
			return join(identifier.schema(), onCondition);

		return this;
	}

}
