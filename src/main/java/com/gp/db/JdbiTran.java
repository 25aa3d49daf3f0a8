/*
 * Runtime method annotation that carries an isolation level (read committed by default), a
 * read-only flag (false) and a data source name (empty by default).
 */
package com.gp.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jdbi.v3.core.transaction.TransactionIsolationLevel;

@SuppressWarnings("unused")
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JdbiTran {

    TransactionIsolationLevel isolation() default TransactionIsolationLevel.READ_COMMITTED;

    boolean readOnly() default false;

    String dataSource() default "";
}
