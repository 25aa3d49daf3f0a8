/*
 * Keeps one Jdbi for each registered DataSource name, plus a per-thread TransactionShot that
 * records the chosen source, the read-only flag, the isolation level and the transaction state.
 * Callers pick a source with isInTransaction or setDataSource, then run work through withHandle,
 * useHandle, inTransaction, useTransaction or getBaseHandle. Outside a transaction these open a
 * handle from the chosen Jdbi; inside one they reuse the transaction's handles. Each Jdbi gets
 * InnerTransactionHandler, so handles opened by a thread share one JdbiTranHandler: the first is
 * primary and later ones are traced as secondaries. That handler's event hook marks the shot as
 * begun on BEGIN and clears it on COMMIT or ROLLBACK.
 */
package com.gp.db;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.gp.bind.BindScanner;
import com.gp.bind.asm.BindKey;
import com.gp.exception.AbnormalException;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.InvocationTargetException;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.HandleCallback;
import org.jdbi.v3.core.HandleConsumer;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.mapper.CaseStrategy;
import org.jdbi.v3.core.mapper.MapMappers;
import org.jdbi.v3.core.statement.SqlStatements;
import org.jdbi.v3.core.transaction.LocalTransactionHandler;
import org.jdbi.v3.core.transaction.TransactionHandler;
import org.jdbi.v3.core.transaction.TransactionIsolationLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbiContext {

    static Logger LOGGER = LoggerFactory.getLogger(JdbiContext.class);

    /**
     * setDataSource ignores this name and keeps whatever source the shot already holds.
     */
    public static final String AS_IS_SOURCE = "AS_IS";

    /**
     * Set to the first name passed to register unless setDefault changes it; used whenever a null
     * or empty source is asked for.
     */
    private String defaultSource;

    /**
     * Each thread gets its own shot on first get. After clearShot removes it, the next get builds
     * a new one.
     */
    private final ThreadLocal<TransactionShot> transactionShot = InheritableThreadLocal.withInitial(TransactionShot::new);

    /**
     * Both maps are keyed by the name given to register; registering the same name again replaces
     * its entries.
     */
    private final Map<String, Jdbi> jdbiMap = Maps.newHashMap();
    private final Map<String, DataSource> dataSourceMap = Maps.newHashMap();

    @SuppressWarnings("all")
    private static JdbiContext Instance = null;

    /**
     * Lazily creates the single context on first call. TransactionShot reads defaultSource through
     * Instance, so shots can only be built after this has run.
     */
    public static JdbiContext instance() {
        if (null == Instance) {
            Instance = new JdbiContext();
        }
        return Instance;
    }

    @SuppressWarnings("unchecked")
    private JdbiContext() {
        // Publishes this context to BindScanner under a key made from the class name and
        // "JdbiContext".
        BindKey bindKey = new BindKey(this.getClass().getName(), "JdbiContext");
        BindScanner.instance().setBean(bindKey, this);
    }

    /**
     * The first name ever registered becomes the default. CaseStrategy.NOP keeps column names
     * exactly as the driver returns them in map results, and unused bindings are allowed so one
     * parameter set can serve several statements.
     */
    public void register(String name, DataSource dataSource) {
        if (Strings.isNullOrEmpty(defaultSource)) {
            defaultSource = name;
        }
        Jdbi jdbi = Jdbi.create(dataSource);
        jdbi.getConfig(MapMappers.class).setCaseChange(CaseStrategy.NOP);
        jdbi.getConfig(SqlStatements.class).setUnusedBindingAllowed(true);
        jdbi.setTransactionHandler(new InnerTransactionHandler());
        jdbiMap.put(name, jdbi);
        dataSourceMap.put(name, dataSource);
    }

    /**
     * Works only for a HikariDataSource, because of the cast. An unregistered name yields null, so
     * the first getter call throws NullPointerException.
     */
    public Map<String, Object> getPoolStatistics(String name) {
        HikariDataSource dataSource = (HikariDataSource) dataSourceMap.get(name);
        Map<String, Object> info = Maps.newHashMap();
        info.put("pool_name", dataSource.getPoolName());
        info.put("idle_timeout", dataSource.getIdleTimeout());
        info.put("validation_timeout", dataSource.getValidationTimeout());
        info.put("connection_timeout", dataSource.getConnectionTimeout());
        info.put("leak_detection_threshold", dataSource.getLeakDetectionThreshold());
        info.put("max_lifetime", dataSource.getMaxLifetime());
        info.put("minimum_idle", dataSource.getMinimumIdle());
        info.put("maximum_pool_size", dataSource.getMaximumPoolSize());
        return info;
    }

    /**
     * Shots already created on a thread keep the source they started with; only shots built after
     * this call pick up the new default.
     */
    public void setDefault(String dataSource) {
        this.defaultSource = dataSource;
    }

    /**
     * Normalises the driver's product name. For example, "DB2/LINUXX8664" becomes "DB2", and
     * "Adaptive Server Enterprise" or "SQL Server" (any case) become "Sybase". Other names pass
     * through unchanged, and null comes back when the metadata lookup fails.
     */
    public String getDatabase() {
        String source = (String)getDatabaseMetaInfo("getDatabaseProductName");
        String name = source;
        if (source != null && source.startsWith("DB2")) {
            name = "DB2";
        } else if ("Sybase SQL Server".equals(source)
                || "Adaptive Server Enterprise".equals(source)
                || "ASE".equals(source)
                || "sql server".equalsIgnoreCase(source)) {
            name = "Sybase";
        }
        return name;
    }

    /**
     * Records isolation and read-only in the thread's shot and selects the source, using the
     * default when it is null or empty. It does this whether or not a transaction is open. It
     * returns true only while the shot is in the BEGIN state.
     */
    public boolean isInTransaction(TransactionIsolationLevel isolation, boolean readOnly, String dataSource) {
        TransactionShot shot = transactionShot.get();
        shot.shot(isolation, readOnly);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("InnerTrans [{}] -> check transaction available", dataSource);
        }
        if (!shot.isTransAvail()) {
            shot.setDataSource(Strings.isNullOrEmpty(dataSource) ? defaultSource : dataSource);
            return false;
        } else {
            shot.setDataSource(Strings.isNullOrEmpty(dataSource) ? defaultSource : dataSource);
            return true;
        }
    }

    /**
     * True once two or more distinct names have been registered.
     */
    public boolean isMultiSource() {
        return jdbiMap.size() > 1;
    }


    private Object getDatabaseMetaInfo(String metaDataMethodName) {
        // Uses the thread's handle as getBaseHandle gives it, so no stale handler is left in the
        // shot. It calls the named no-argument DatabaseMetaData method by reflection.
        try(BaseHandle h = getBaseHandle()) {
            DatabaseMetaData dbmd = h.getHandle().getConnection().getMetaData();
            return DatabaseMetaData.class.getMethod(metaDataMethodName).invoke(dbmd);
        } catch (InvocationTargetException | NoSuchMethodException | SQLException | IllegalAccessException e) {
            LOGGER.warn("fail get database metadata", e);
            return null;
        }
    }

    /**
     * Outside a transaction, Jdbi opens and closes a handle for this call, and the thread's shot
     * is cleared after it as when a handle of getBaseHandle closes. Inside one, the transaction's
     * handle for the current source is reused, so the work joins it. Checked exceptions come back
     * wrapped in AbnormalException.
     */
    protected <R, X extends Exception> R withHandle(HandleCallback<R, X> callback) {
        try {
            TransactionShot shot = transactionShot.get();
            if (!shot.isTransAvail()) {
                try {
                    return determineJdbi().withHandle(callback);
                } finally {
                    clearShot();
                }
            } else {
                Handle handle = determineHandle();
                return callback.withHandle(handle);
            }
        } catch (Exception e) {
            throw new AbnormalException(e);
        }
    }

    /**
     * Follows the same two paths as withHandle but returns nothing.
     */
    protected <X extends Exception> void useHandle(HandleConsumer<X> consumer) {
        try {
            TransactionShot shot = transactionShot.get();
            if (!shot.isTransAvail()) {
                try {
                    determineJdbi().useHandle(consumer);
                } finally {
                    clearShot();
                }
            } else {
                Handle handle = determineHandle();
                consumer.useHandle(handle);
            }
        } catch (Exception e) {
            throw new AbnormalException(e);
        }
    }

    /**
     * Outside a transaction, a new handle runs the callback through JdbiTranHandler.inTransaction.
     * There its begin hook marks the shot and its commit or rollback hook clears it, so no
     * clearShot is needed here. Inside a transaction, the callback runs directly on the existing
     * handle and joins the open transaction.
     */
    protected <R, X extends Exception> R inTransaction(HandleCallback<R, X> callback) {
        try {
            TransactionShot shot = transactionShot.get();
            if (!shot.isTransAvail()) {
                return determineJdbi().withHandle(h -> h.inTransaction(callback));
            } else {
                Handle handle = determineHandle();
                return callback.withHandle(handle);
            }
        } catch (Exception e) {
            throw new AbnormalException(e);
        }
    }

    /**
     * Unlike inTransaction above, the inside-transaction branch passes the callback through the
     * handle's own useTransaction instead of calling it directly.
     */
    protected <X extends Exception> void useTransaction(HandleConsumer<X> callback) {
        try {
            TransactionShot shot = transactionShot.get();
            if (!shot.isTransAvail()) {
                determineJdbi().useHandle(h -> h.useTransaction(callback));
            } else {
                Handle handle = determineHandle();
                handle.useTransaction(callback);
            }
        } catch (Exception e) {
            throw new AbnormalException(e);
        }
    }

    /**
     * Not wrapped in AbnormalException, so checked exceptions reach the caller as thrown. Both
     * branches apply the given isolation level for the duration of the callback.
     */
    public <R, X extends Exception> R inTransaction(TransactionIsolationLevel level, HandleCallback<R, X> callback) throws Exception {
        TransactionShot shot = transactionShot.get();
        if (!shot.isTransAvail()) {
            return determineJdbi().withHandle(h -> h.inTransaction(level, callback));
        } else {
            Handle handle = determineHandle();
            return handle.inTransaction(level, callback);
        }
    }

    public <X extends Exception> void useTransaction(TransactionIsolationLevel level, HandleConsumer<X> callback) throws Exception {
        TransactionShot shot = transactionShot.get();
        if (!shot.isTransAvail()) {
            determineJdbi().useHandle(h -> h.useTransaction(level, callback));
        } else {
            Handle handle = determineHandle();
            handle.useTransaction(level, callback);
        }
    }

    /**
     * Outside a transaction, the returned handle closes the Jdbi handle and then clears the shot,
     * so it must be closed. Inside one, it wraps the transaction's current handle and passes no
     * close action.
     */
    public BaseHandle getBaseHandle() {
        TransactionShot shot = transactionShot.get();
        if (!shot.isTransAvail()) {
            LOGGER.debug("InnerTrans [{}] -> allocate a new jdbi handle");
            return new BaseHandle(determineJdbi().open(), h -> {
                try {
                    LOGGER.debug("InnerTrans [{}] -> close jdbi handle");
                    h.close();
                } finally {
                    clearShot();
                }
            });
        } else {
            LOGGER.debug("InnerTrans [{}] -> allocate an existed jdbi handle");
            Handle handle = determineHandle();
            return new BaseHandle(handle);
        }
    }

    /**
     * Only used while the shot is in BEGIN, when shot.transHandler is a JdbiTranHandler. The
     * primary source gets the primary handle; another source gets its traced handle, or a new one.
     */
    private Handle determineHandle() {
        TransactionShot shot = transactionShot.get();
        Handle handle;
        JdbiTranHandler jTransHandler = (JdbiTranHandler) shot.transHandler;
        if (jTransHandler.isPrimary(shot.dataSource)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(" Get primary handler from transaction handler: [{}] ", shot.dataSource);
            }
            return jTransHandler.getPrimaryHandle();
        }
        handle = jTransHandler.getTracedHandle(shot.dataSource);
        if (handle == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(" Get handler from jdbi: [{}] ", shot.dataSource);
            }
            // Opening the handle runs InnerTransactionHandler.specialize, which traces it into the
            // running transaction. A later call for the same source then finds it through
            // getTracedHandle.
            handle = determineJdbi().open();
        }
        return handle;
    }


    /**
     * Throws AbnormalException when the shot's source is null or was never registered.
     */
    private Jdbi determineJdbi() {
        TransactionShot shot = transactionShot.get();
        Jdbi jdbi = jdbiMap.get(shot.dataSource);
        if (null == jdbi) {
            throw new AbnormalException("data shource [" + shot.dataSource + "] is not found");
        }
        return jdbi;
    }

    public String getDataSource() {
        return transactionShot.get().dataSource;
    }

    /**
     * Returns true only the first time a source is selected in this shot. For example, setting "a"
     * twice gives true and then false. A null source selects the default, and AS_IS_SOURCE returns
     * false with nothing changed.
     */
    public boolean setDataSource(String dataSource) {
        if (Objects.equals(AS_IS_SOURCE, dataSource)) {
            return false;
        }
        return transactionShot.get().setDataSource(dataSource == null ? defaultSource : dataSource);
    }

    /**
     * clear nulls the shot's set, so the shot must not be reused. Removing the thread-local value
     * makes the next get start from a fresh shot.
     */
    public void clearShot() {
        TransactionShot shot = transactionShot.get();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" Clear shot: [{}] ", shot.dataSource);
        }
        shot.clear();
        transactionShot.remove();
    }

    /**
     * BEGIN marks the shot so isTransAvail() turns true, and hands the shot the handler when it
     * has none, as when a handle begins again after an earlier commit or rollback. COMMIT and
     * ROLLBACK also clear the shot, ending the thread's transaction state.
     */
    private Consumer<String> getEventHook(JdbiTranHandler handler) {
        return evt -> {
            LOGGER.debug("InnerTrans [{}] -> event hook: {}", evt);
            switch (evt) {
                case JdbiTranHandler.EVT_BEGIN:
                    transactionShot.get().state = evt;
                    if (null == transactionShot.get().transHandler) {
                        transactionShot.get().transHandler = handler;
                    }
                    break;
                case JdbiTranHandler.EVT_COMMIT:
                case JdbiTranHandler.EVT_ROLLBACK:
                    transactionShot.get().state = evt;
                    clearShot();
                    break;
            }
        };
    }

    /**
     * Reports the flag last recorded by isInTransaction, or false for a fresh shot.
     */
    public Boolean isReadOnly() {
        return transactionShot.get().readOnly;
    }

    /**
     * Per-thread transaction state. state stays empty until the BEGIN hook fires; transHandler is
     * set by specialize or by the hook. dataSourceSet records every source selected since the shot
     * was created.
     */
    static class TransactionShot {
        Boolean readOnly = false;
        TransactionIsolationLevel isolation;
        String dataSource = JdbiContext.Instance.defaultSource;
        Set<String> dataSourceSet = Sets.newHashSet();
        TransactionHandler transHandler;
        String state = "";

        boolean setDataSource(String dataSource) {
            this.dataSource = dataSource;
            return dataSourceSet.add(dataSource);
        }

        /**
         * Only the EVT_BEGIN value counts; empty, commit and rollback states all mean no open
         * transaction.
         */
        boolean isTransAvail() {
            LOGGER.debug("-- shot state is {}", state);
            return Objects.equals(state, JdbiTranHandler.EVT_BEGIN);
        }

        void clear() {
            this.transHandler = null;
            this.dataSourceSet.clear();
            this.dataSourceSet = null;
        }

        void shot(TransactionIsolationLevel isolation, boolean readOnly) {
            this.isolation = isolation;
            this.readOnly = readOnly;
        }

    }

    /**
     * Jdbi asks specialize for each handle it opens. This hands every handle opened by the thread
     * the same JdbiTranHandler, stored in the shot.
     */
    private static class InnerTransactionHandler extends LocalTransactionHandler {

        @Deprecated
        private final LocalTransactionHandler localTranHandler = LocalTransactionHandler.binding();

        @Override
        public TransactionHandler specialize(Handle handle) throws SQLException {
            TransactionShot shot = JdbiContext.Instance.transactionShot.get();
            JdbiTranHandler jTransHandler = null;
            // With no handler yet in the shot, this handle becomes the primary handle of a new
            // handler. The handler's hook points back into this context.
            if (shot.transHandler == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("InnerTrans [{}] -> create transaction handler for primary handle", shot.dataSource);
                }
                jTransHandler = new JdbiTranHandler(shot.dataSource, handle);
                jTransHandler.setEventHook(JdbiContext.Instance.getEventHook(jTransHandler));
                // The shot's read-only flag is pushed onto every handle, primary or secondary,
                // when it differs.
                if (shot.readOnly != handle.isReadOnly()) {
                    handle.setReadOnly(shot.readOnly);
                }
                shot.transHandler = jTransHandler;
            } else {
                jTransHandler = (JdbiTranHandler)shot.transHandler;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("InnerTrans [{}] -> trace secondary handle", shot.dataSource);
                }
                jTransHandler.trace(shot.dataSource, handle);
                if (shot.readOnly != handle.isReadOnly()) {
                    handle.setReadOnly(shot.readOnly);
                }
            }
            return jTransHandler;
        }

    }

}
