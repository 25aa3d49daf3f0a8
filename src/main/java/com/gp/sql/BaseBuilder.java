/*
 * Base for SQL builders. It holds the target database, which defaults to MySQL, and shared enums
 * for operators, joins and sort order. Its toString returns whatever the subclass's build
 * produces.
 */
package com.gp.sql;

public abstract class BaseBuilder {
    public static enum Operator {
        AND, OR
    }

    public static enum Database {
        ORACLE, MYSQL
    }

    public static enum JoinType {
        LEFT, RIGHT, INNER
    }

    public static enum SortOrder {
        ASC, DESC
    }

    private Database database = Database.MYSQL;

    public static String NEW_LINE = System.getProperty("line.separator");
    public static String INDENT = "  ";

    public abstract String build();

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database dbtype) {
        this.database = dbtype;
    }

    @Override
    public String toString() {
        return this.build();
    }
}
