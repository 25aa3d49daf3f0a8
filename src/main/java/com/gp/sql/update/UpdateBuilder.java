/*
 * Collects an UPDATE statement in one mutable Update object through chained calls for the table,
 * an inner join, the SET columns and the WHERE conditions, then renders it as SQL text with
 * build(). Each chained method changes the shared Update and returns this, so calls on one
 * instance add up. clone() gives a builder holding its own Update made from this one. bind() pairs
 * the builder with a handle source so that UpdateBinder can run the statement.
 */
package com.gp.sql.update;

import com.gp.common.Identifier;
import com.gp.dao.BaseDAO;
import com.gp.sql.BaseBuilder;
import com.gp.sql.common.ColumnBuilder;
import com.gp.sql.common.Condition;
import com.gp.sql.common.ConditionBuilder;
import com.gp.svc.BaseService;

import java.util.Collections;
import java.util.function.Consumer;

public class UpdateBuilder extends BaseBuilder implements Cloneable {
    
    /**
     * Package-private; clone() gives the copy a new Update instead of sharing this reference.
     */
    Update update = new Update();
    
    public Update getUpdate() {
        return update;
    }
    
    public UpdateBuilder table(String table) {
        update.setTable(table);
        return this;
    }
    
    public UpdateBuilder table(Identifier table) {
        // The identifier's schema() text is used as the table name.
        update.setTable(table.schema());
        return this;
    }
    
    public UpdateBuilder innerJoin(String table, String onCondition) {
        InnerJoin innerJoin = new InnerJoin();
        innerJoin.table = table;
        innerJoin.condition = new Condition(onCondition);
        update.setInnerJoin(innerJoin);
        return this;
    }
    
    public UpdateBuilder innerJoin(String table, Consumer<ConditionBuilder> consumer) {
        // The consumer fills a fresh ConditionBuilder, and the condition it ends up holding
        // becomes the ON clause of the join.
        ConditionBuilder builder = new ConditionBuilder();
        consumer.accept(builder);
        Condition cond = builder.getCondition();
        InnerJoin innerJoin = new InnerJoin();
        innerJoin.table = table;
        innerJoin.condition = cond;
        update.setInnerJoin(innerJoin);
        return this;
    }
    
    public UpdateBuilder column(Consumer<ColumnBuilder> consumer) {
        ColumnBuilder builder = new ColumnBuilder();
        consumer.accept(builder);
        // Columns and values go into two separate lists on Update, in the order the ColumnBuilder
        // returns them, after any already present.
        Collections.addAll(update.columns, builder.getColumns());
        Collections.addAll(update.values, builder.getValues());
        return this;
    }
    
    public UpdateBuilder column(String... column) {
        // A call with no names or a null array clears every column and value set so far instead of
        // adding nothing. For example, set("a", 1) followed by column() leaves no columns.
        if (null == column || column.length == 0) {
            update.columns.clear();
            update.values.clear();
            return this;
        }
        for (String col : column) {
            // Each name gets a "?" placeholder, so its value has to come from the parameters
            // passed to UpdateBinder.update.
            update.setColumn(col, "?");
        }
        return this;
    }
    
    public UpdateBuilder set(String column, Object value) {
        update.setColumn(column, value);
        return this;
    }
    
    public UpdateBuilder where(String condition) {
        update.setWhere(new Condition(condition));
        return this;
    }
    
    public UpdateBuilder where(Consumer<ConditionBuilder> condConsumer) {
        ConditionBuilder cbuilder = new ConditionBuilder();
        condConsumer.accept(cbuilder);
        update.setWhere(cbuilder.getCondition());
        return this;
    }
    
    public UpdateBuilder and(String condition) {
        // Hands the raw condition and the AND operator to Update, which decides how it is joined
        // to the existing WHERE clause.
        update.add(condition, Operator.AND);
        return this;
    }
    
    public UpdateBuilder and(Consumer<ConditionBuilder> condConsumer) {
        // The consumer is passed on unapplied; Update runs it and combines the result.
        update.add(condConsumer, Operator.AND);
        return this;
    }
    
    public UpdateBuilder or(String condition) {
        update.add(condition, Operator.OR);
        return this;
    }
    
    public UpdateBuilder or(Consumer<ConditionBuilder> condConsumer) {
        update.add(condConsumer, Operator.OR);
        return this;
    }
    
    @Override
    public String build() {
        // The SQL is rendered from Update.toString() at the moment of the call, so it reflects
        // every change made before that call.
        return update.toString();
    }
    
    @Override
    public UpdateBuilder clone() {
        // The new builder starts empty and then takes a new Update built from this builder's
        // Update.
        UpdateBuilder builder = new UpdateBuilder();
        builder.update = new Update(this.update);
        return builder;
    }
    
    /**
     * Binds to the service's JDBI context. Each update call on the binder takes a handle from it
     * and closes that handle after the statement.
     */
    public UpdateBinder bind(BaseService service) {
        // The context is looked up again on each update call, not at bind time.
        return new UpdateBinder(this, () -> service.getJdbiContext().getBaseHandle());
    }
    
    /**
     * Same as the service variant, except that handles come from the DAO's JDBI context, which is
     * also looked up on each call.
     */
    public UpdateBinder bind(BaseDAO dao) {
        return new UpdateBinder(this, () -> dao.getJdbiContext().getBaseHandle());
    }
}
