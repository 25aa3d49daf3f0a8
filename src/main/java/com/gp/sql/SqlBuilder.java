package com.gp.sql;

import com.gp.common.Identifier;
import com.gp.sql.delete.DeleteBuilder;
import com.gp.sql.insert.InsertBuilder;
import com.gp.sql.select.SelectBuilder;
import com.gp.sql.update.UpdateBuilder;

/**
 * Entry point of the builders; each call returns a new builder on the given table.
 */
public class SqlBuilder {

    public static SelectBuilder select(String table) {
        return new SelectBuilder(table);
    }

    /**
     * Uses identifier.schema() as the table.
     */
    public static SelectBuilder select(Identifier identifier) {
        return new SelectBuilder(identifier.schema());
    }

    /**
     * The table is set later through UpdateBuilder.table().
     */
    public static UpdateBuilder update() {
        return new UpdateBuilder();
    }

    public static UpdateBuilder update(String table) {
        return new UpdateBuilder().table(table);
    }

    public static DeleteBuilder delete(String table) {
        return new DeleteBuilder(table);
    }

    public static InsertBuilder insert(String table) {
        return new InsertBuilder(table);
    }
}
