/*
 * Coordinates one transaction across a primary handle and any secondary handles from other data
 * sources. begin turns autocommit off on the primary. trace enlists secondaries after that,
 * copying the primary's isolation. commit and rollback act on every enlisted connection, fire the
 * event hook, then restore state and drop the secondaries. Savepoints from all handles share one
 * stack, so rollback to a name undoes work on each handle.
 */
package com.gp.db;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.HandleCallback;
import org.jdbi.v3.core.transaction.TransactionException;
import org.jdbi.v3.core.transaction.TransactionHandler;
import org.jdbi.v3.core.transaction.TransactionIsolationLevel;
import org.jdbi.v3.core.transaction.UnableToRestoreAutoCommitStateException;

public class JdbiTranHandler implements TransactionHandler {

    public static final String EVT_BEGIN = "_begin";
    public static final String EVT_COMMIT = "_commit";
    public static final String EVT_ROLLBACK = "_rollback";

    /**
     * Always holds the primary wrapper added by the constructor. Secondaries are added by trace
     * and removed on restore. HandleWrapper has no equals, so entries are distinct by identity.
     */
    private final Set<HandleWrapper> handles = new HashSet<>();

    /**
     * set of savepoints representing the current transaction
     */
    private final Stack<TransactionPoint> savepoints = new Stack<>();

    /**
     * Set by begin and cleared by restoreAutoCommitState. While it is false, trace ignores
     * handles; while it is true, begin does nothing.
     */
    private boolean didBegin;

    /**
     * keeps a marker that says at least part of the transaction was rolled back
     */
    private boolean didTxnRollback;

    /**
     * A no-op until setEventHook installs the context's hook.
     */
    private Consumer<String> eventHook = event -> {};

    /**
     * The autocommit value read here is what restoreAutoCommitState later puts back on the
     * primary.
     */
    JdbiTranHandler(String dataSource, Handle handle) throws SQLException {
        boolean autocommit = handle.getConnection().getAutoCommit();
        HandleWrapper hwrapper = HandleWrapper.primary(dataSource, handle, autocommit);
        handles.add(hwrapper);
    }

    public void setEventHook(Consumer<String> eventHook) {
        this.eventHook = eventHook;
    }

    /**
     * Saves the handle's own isolation and autocommit before changing them, so restore can undo
     * both. The handle then takes the primary's isolation level and joins the transaction with
     * autocommit off.
     */
    public void trace(String dataSource, Handle handle) {
        try {
            if (didBegin) {
                boolean autocommit = handle.getConnection().getAutoCommit();
                HandleWrapper hwrapper = HandleWrapper.secondary(dataSource, handle, autocommit);
                hwrapper.level = handle.getTransactionIsolationLevel();
                TransactionIsolationLevel level = getPrimary().handle.getTransactionIsolationLevel();
                handle.setTransactionIsolation(level);
                handles.add(hwrapper);
                handle.getConnection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new TransactionException("Failed to start transaction", e);
        }
    }

    /**
     * Looks only at secondaries and returns the first with a matching source, or null.
     */
    public Handle hasTraced(String dataSource) {
        HandleWrapper hwrapper = handles.stream()
                .filter(hw -> !hw.primary && Objects.equal(hw.dataSource, dataSource))
                .findFirst()
                .orElse(null);
        if (null == hwrapper) {
            return null;
        }
        return hwrapper.handle;
    }

    /**
     * The handle argument is not used; autocommit is turned off on the primary's connection. The
     * rollback flag and savepoint stack are reset before the BEGIN event fires.
     */
    @Override
    public void begin(Handle handle) {
        try {
            if (!didBegin) {
                HandleWrapper primary = getPrimary();
                Connection conn = primary.handle.getConnection();
                didTxnRollback = false;
                savepoints.clear();
                conn.setAutoCommit(false);
                didBegin = true;
                eventHook.accept(EVT_BEGIN);
            }
        } catch (SQLException e) {
            throw new TransactionException("Failed to start transaction", e);
        }
    }

    /**
     * Commits each distinct connection. If one throws, the later ones are not committed, but the
     * finally block still fires the COMMIT event and restores state.
     */
    @Override
    public void commit(Handle handle) {
        try {
            Set<Handle> allHandles = handles.stream().map(hw -> hw.handle).collect(Collectors.toSet());
            for (Handle _handle : allHandles) {
                _handle.getConnection().commit();
            }
        } catch (SQLException e) {
            throw new TransactionException("Failed to commit transaction", e);
        } finally {
            eventHook.accept(EVT_COMMIT);
            restoreAutoCommitState(handle);
        }
    }

    /**
     * Sets didTxnRollback first, so inTransaction skips its commit after a rollback made inside
     * the callback.
     */
    @Override
    public void rollback(Handle handle) {
        didTxnRollback = true;
        try {
            Set<Handle> allHandles = handles.stream().map(hw -> hw.handle).collect(Collectors.toSet());
            for (Handle _handle : allHandles) {
                _handle.getConnection().rollback();
            }
        } catch (SQLException e) {
            throw new TransactionException("Failed to rollback transaction", e);
        } finally {
            eventHook.accept(EVT_ROLLBACK);
            this.restoreAutoCommitState(handle);
        }
    }

    /**
     * The savepoint is taken on the given handle's connection and stacked together with that
     * handle, so release and rollback reach the right connection.
     */
    @Override
    public void savepoint(Handle handle, String name) {
        Connection conn = handle.getConnection();
        try {
            Savepoint savepoint = conn.setSavepoint(name);
            TransactionPoint tpoint = TransactionPoint.point(name, handle, savepoint);
            savepoints.push(tpoint);
        } catch (SQLException e) {
            throw new TransactionException(String.format("Unable to create savepoint '%s'", name), e);
        }
    }

    /**
     * Matching is by name only, and indexOf returns the lowest index, so the oldest savepoint with
     * that name is released.
     */
    @Override
    public void releaseSavepoint(Handle handle, String name) {
        try {
            int index = savepoints.indexOf(TransactionPoint.blank(name));
            if (index < 0) {
                throw new TransactionException(String.format("Attempt to release non-existent savepoint, '%s'", name));
            }
            TransactionPoint tpoint = savepoints.remove(index);
            Connection conn = tpoint.handle.getConnection();
            conn.releaseSavepoint(tpoint.savepoint);
        } catch (SQLException e) {
            throw new TransactionException(String.format("Unable to create savepoint %s", name), e);
        }
    }

    /**
     * Drops the named savepoint and everything stacked after it. Then, for each handle, it rolls
     * back to the oldest dropped point on that handle, which also undoes the newer ones on that
     * connection. For example, with stack [a(h1), b(h2), c(h1)], rolling back to b rolls h2 to b
     * and h1 to c, leaving [a].
     */
    @Override
    public void rollbackToSavepoint(Handle handle, String name) {

        try {
            int index = savepoints.indexOf(TransactionPoint.blank(name));

            if (index < 0) {
                throw new TransactionException(String.format("Attempt to rollback to non-existent savepoint, '%s'", name));
            }

            // copy the view, the backing stack is modified below
            List<TransactionPoint> dropped = Lists.newArrayList(savepoints.subList(index, savepoints.size()));
            dropped.forEach(tp -> savepoints.removeElement(tp));
            List<TransactionPoint> rollbackPoints = Lists.newArrayList();
            handles.forEach(hw -> {
                TransactionPoint oldest = dropped.stream().filter(tp -> tp.handle == hw.handle).findFirst().orElse(null);
                if (null != oldest) {
                    rollbackPoints.add(oldest);
                }
            });

            for (TransactionPoint point : rollbackPoints) {
                Connection conn = point.handle.getConnection();
                conn.rollback(point.savepoint);
            }
        } catch (SQLException e) {
            throw new TransactionException(String.format("Unable to create savepoint %s", name), e);
        }
    }

    /**
     * A connection with autocommit off counts as being in a transaction.
     */
    @Override
    public boolean isInTransaction(Handle handle) {
        try {
            return !handle.getConnection().getAutoCommit();
        } catch (SQLException e) {
            throw new TransactionException("Failed to test for transaction status", e);
        }
    }

    /**
     * Runs begin, the callback, then commit, unless a rollback already happened during the
     * callback. Any throwable triggers a rollback, with a rollback failure attached as suppressed,
     * and the original is rethrown. The flag is reset in every case.
     */
    @Override
    public <R, X extends Exception> R inTransaction(Handle handle, HandleCallback<R, X> callback) throws X {
        if (isInTransaction(handle)) {
            throw new IllegalStateException("Already in transaction");
        }

        didTxnRollback = false;
        R returnValue;
        try {
            handle.begin();
            returnValue = callback.withHandle(handle);

            if (!didTxnRollback) {
                handle.commit();
            }
        } catch (Throwable e) {
            try {
                handle.rollback();
            } catch (Exception rollback) {
                e.addSuppressed(rollback);
            }
            if (e instanceof RuntimeException)
                e.printStackTrace();
            throw e;
        } finally {
            didTxnRollback = false;
        }

        return returnValue;
    }

    @Override
    public <R, X extends Exception> R inTransaction(Handle handle, TransactionIsolationLevel level, HandleCallback<R, X> callback) throws X {
        final TransactionIsolationLevel initial = handle.getTransactionIsolationLevel();

        try {
            handle.setTransactionIsolation(level);
            return inTransaction(handle, callback);
        } finally {
            /*
             * Return the connection back to its original isolation level.
             */
            handle.setTransactionIsolation(initial);
        }
    }

    /**
     * Returns the transaction handler to the state it was in before the transaction started if the state was altered.
     */
    private void restoreAutoCommitState(Handle handle) {
        // The handle argument is not used. Autocommit is turned back on only where it was on at
        // first. Secondaries get their original isolation back and are closed, while the primary
        // stays open for its owner. Afterwards the handler holds only the primary and its event
        // hook, so the next transaction on the same handle begins as the first did.
        try {
            for (HandleWrapper hw : handles) {
                if (hw.autocommit) {
                    hw.handle.getConnection().setAutoCommit(hw.autocommit);
                }
                if (!hw.primary) {
                    hw.handle.setTransactionIsolation(hw.level);
                    hw.handle.close();
                }
            }
            handles.removeIf(hw -> !hw.primary);
            savepoints.clear();
            didBegin = false;
        } catch (SQLException e) {
            throw new UnableToRestoreAutoCommitStateException(e);
        }
    }

    /**
     * The constructor adds a primary and restore keeps it, so this finds one.
     */
    private HandleWrapper getPrimary() {
        return handles.stream().filter(hw -> hw.primary).findFirst().orElse(null);
    }

    public Handle getPrimaryHandle() {
        HandleWrapper hwrapper = handles.stream().filter(hw -> hw.primary).findFirst().orElse(null);
        if (hwrapper != null) {
            return hwrapper.handle;
        }
        return null;
    }

    /**
     * Unlike hasTraced, this also matches the primary and returns the first wrapper with that
     * source.
     */
    public Handle getTracedHandle(String dataSource) {
        HandleWrapper hwrapper = handles.stream().filter(hw -> Objects.equal(hw.dataSource, dataSource)).findFirst().orElse(null);
        if (hwrapper != null) {
            return hwrapper.handle;
        }
        return null;
    }

    /**
     * False when the name differs from the primary's source, including a null name against a
     * non-null source.
     */
    public boolean isPrimary(String dataSource) {
        HandleWrapper hwrapper = handles.stream().filter(hw -> hw.primary).findFirst().orElse(null);
        if (hwrapper != null) {
            return Objects.equal(dataSource, hwrapper.dataSource);
        }
        return false;
    }

    /**
     * One enlisted handle with the autocommit value it had when enlisted. level is set only for
     * secondaries, by trace, and restore puts it back.
     */
    private static class HandleWrapper {
        String dataSource;
        Handle handle;
        boolean autocommit;
        boolean primary = false;
        TransactionIsolationLevel level;

        static HandleWrapper primary(String dataSource, Handle handle, boolean autocommit) {
            HandleWrapper rtv = new HandleWrapper();
            rtv.dataSource = dataSource;
            rtv.handle = handle;
            rtv.autocommit = autocommit;
            rtv.primary = true;
            return rtv;
        }

        static HandleWrapper secondary(String dataSource, Handle handle, boolean autocommit) {
            HandleWrapper rtv = new HandleWrapper();
            rtv.dataSource = dataSource;
            rtv.handle = handle;
            rtv.autocommit = autocommit;
            rtv.primary = false;
            return rtv;
        }

    }


    /**
     * Equality and hash use the name only, so a blank probe with the same name finds a stacked
     * point through indexOf.
     */
    private static class TransactionPoint {
        Savepoint savepoint;
        Handle handle;
        String name;

        @Override
        public boolean equals(Object object) {

            if (object == null) {
                return false;
            }
            if (object == this) {
                return true;
            }
            if (!(object instanceof TransactionPoint)) {
                return false;
            }
            TransactionPoint other = (TransactionPoint)object;
            return Objects.equal(other.name, name);
        }

        @Override
        public int hashCode() {
            return this.name.hashCode();
        }


        static TransactionPoint point(String name, Handle handle, Savepoint savepoint) {
            TransactionPoint rtv = new TransactionPoint();
            rtv.name = name;
            rtv.handle = handle;
            rtv.savepoint = savepoint;
            return rtv;
        }

        /**
         * Lookup key with no handle or savepoint; only its name takes part in equals.
         */
        static TransactionPoint blank(String name) {
            TransactionPoint rtv = new TransactionPoint();
            rtv.name = name;
            return rtv;
        }
    }

}
