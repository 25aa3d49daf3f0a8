/*
 * Gives an implementer transaction control by passing begin, commit, rollback and savepoint calls
 * to the Jdbi Handle that getHandle returns. The named rollback goes back to that savepoint.
 */
package com.gp.db;

import org.jdbi.v3.core.Handle;

@SuppressWarnings("unused")
public interface ITranSupport {

    Handle getHandle();

    default void begin() {
        getHandle().begin();
    }

    default void commit() {
        getHandle().commit();
    }

    default void rollback() {
        getHandle().rollback();
    }

    default void savepoint(String savepointName) {
        getHandle().savepoint(savepointName);
    }

    default void release(String savepointName) {
        getHandle().release(savepointName);
    }

    default void rollback(String savepointName) {
        getHandle().rollbackToSavepoint(savepointName);
    }

}
