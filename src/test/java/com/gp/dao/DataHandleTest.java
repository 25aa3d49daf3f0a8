/*
 * Tests the binding of components and the JdbiContext and BaseHandle calls on their own, using
 * data_item rows 3101 to 3103. setUp must run first: it scans the dao and svc packages so
 * BindScanner holds the beans, creates the table, clears ids 3100 to 3199 and inserts three rows.
 * Every test then takes a BaseHandle from JdbiContext.instance() in try-with-resources, or uses
 * the scanned DataItemDAO, and checks the results against those rows.
 */
package com.gp.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.gp.TestDb;
import com.gp.bind.BindScanner;
import com.gp.common.GeneralConfig;
import com.gp.common.IdKeys;
import com.gp.common.InfoId;
import com.gp.db.BaseHandle;
import com.gp.db.JdbiContext;
import com.gp.exception.AbnormalException;
import com.gp.info.BaseIdKey;
import com.gp.info.TraceCode;
import com.gp.sql.BaseBuilder;
import com.gp.svc.CommonService;

import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.transaction.TransactionIsolationLevel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Binding, JdbiContext and the BaseHandle jobs that the DAO and service tests do not reach, on data_item
 * rows 3101..3103.
 */
class DataHandleTest {

    /**
     * Row 3102 exists, so the lookup below can only fail because of the data source it is sent to.
     */
    static final InfoId ID2 = IdKeys.getInfoId(DataItemKey.ITEM, 3102L);

    @BeforeAll
    static void setUp() {
        TestDb.primary();
        BindScanner.instance().scan("com.gp.dao", "com.gp.svc");
        // The delete clears the whole 3100..3199 range, so a rerun starts clean and id 3199 is
        // certain to be absent.
        TestDb.exec("primary", DataItemKey.DDL, "DELETE FROM data_item WHERE item_id BETWEEN 3100 AND 3199");
        TestDb.exec("primary", "INSERT INTO data_item (item_id, item_gid, item_name) VALUES (3101, 'G3101', 'one'), (3102, 'G3102', 'two'),"
                + " (3103, 'G3103', 'three')");
    }

    @Test
    void scanCreatesComponentsInPriorityOrderAndInjectsThem() {
        BindScanner scanner = BindScanner.instance();
        DataCallerService caller = scanner.getBean(DataCallerService.class);
        // getBean returns one shared instance, so the caller's injected fields must be the very
        // same objects.
        assertSame(scanner.getBean(DataItemDAO.class), caller.itemDao);
        assertSame(scanner.getBean(CommonService.class), caller.commonService);
        assertSame(JdbiContext.instance(), caller.itemDao.getJdbiContext());
        // newBean gives a separate instance, yet it still receives the shared JdbiContext.
        DataItemDAO fresh = scanner.newBean(DataItemDAO.class);
        assertNotSame(caller.itemDao, fresh);
        assertSame(JdbiContext.instance(), fresh.getJdbiContext());
    }

    @Test
    void handleFindsInfoIdsByTraceCode() {
        // The node trace is stored as user 930002's gid, so resolving it must lead back to that
        // user.
        String code = TraceCode.newNodeTrace("N93", IdKeys.getInfoId(BaseIdKey.USER, 930002L));
        // REPLACE INTO overwrites rows left by an earlier run instead of failing on the primary
        // key.
        TestDb.exec("primary",
                "CREATE TABLE IF NOT EXISTS gp_user (user_id BIGINT PRIMARY KEY, user_gid VARCHAR(64))",
                "CREATE TABLE IF NOT EXISTS gp_source (source_id BIGINT PRIMARY KEY, node_gid VARCHAR(64))",
                "CREATE TABLE IF NOT EXISTS gp_entity (entity_id BIGINT PRIMARY KEY, entity_gid VARCHAR(64))",
                "REPLACE INTO gp_user (user_id, user_gid) VALUES (930001, '930001'), (930002, '" + code + "')",
                "REPLACE INTO gp_source (source_id, node_gid) VALUES (930001, 'N930001')",
                "REPLACE INTO gp_entity (entity_id, entity_gid) VALUES (930001, 'E930001')");
        try (BaseHandle h = JdbiContext.instance().getBaseHandle()) {
            // The same queryInfoId call resolves each string by what it looks like: a bare number
            // finds a user, the node_gid finds a source, and the entity_gid finds an entity.
            assertEquals(IdKeys.getInfoId(BaseIdKey.USER, 930001L), h.queryInfoId("930001"));
            assertEquals(IdKeys.getInfoId(BaseIdKey.SOURCE, 930001L), h.queryInfoId("N930001"));
            assertEquals(IdKeys.getInfoId(BaseIdKey.ENTITY, 930001L), h.queryInfoId("E930001"));
            assertEquals(IdKeys.getInfoId(BaseIdKey.USER, 930002L), h.queryInfoId(code));
        }
    }

    @Test
    void handleBindsAListAsANamedParameter() {
        String inList = "SELECT item_name FROM data_item WHERE item_id IN (<ids>) ORDER BY item_id";
        try (BaseHandle h = JdbiContext.instance().getBaseHandle()) {
            // The list bound to ids fills the <ids> placeholder, so 3101 and 3103 give "one" and
            // "three" in item_id order.
            assertEquals(List.of("one", "three"), h.queryList(inList, Map.of("ids", List.of(3101L, 3103L)), String.class));
            assertEquals(2, h.queryCount("SELECT count(*) FROM data_item WHERE item_id IN (<ids>)", Map.of("ids", List.of(3101L, 3103L))));
            // This overload takes SQL plus positional values and returns the selected id itself.
            assertEquals(3102L, h.queryInfoId("SELECT item_id FROM data_item WHERE item_gid = ?", List.<Object>of("G3102")));
            assertNull(h.queryOne("SELECT item_name FROM data_item WHERE item_id = ?", new Object[] {3199L}, String.class));
        }
    }

    @Test
    void listsAreCappedByTheMaxRowsSetting() {
        // 600 generated numbers cross-joined with the two rows where b.n <= 2 give 1200 rows, so
        // the list size shows the cap only while the setting is below 1200.
        String many = "WITH RECURSIVE s (n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM s WHERE n < 600) SELECT a.n FROM s a, s b WHERE b.n <= 2";
        try (BaseHandle h = JdbiContext.instance().getBaseHandle()) {
            assertEquals(GeneralConfig.getConfigByKeys("database", "query.max.rows"), h.queryList(many, Long.class).size());
        }
    }

    @Test
    void oneHandleRunsOneTransactionAfterAnother() {
        DataItemDAO dao = BindScanner.instance().getBean(DataItemDAO.class);
        try (BaseHandle h = JdbiContext.instance().getBaseHandle()) {
            h.begin();
            h.update("UPDATE data_item SET qty = 1 WHERE item_id = 3101");
            h.commit();
            h.begin();
            // the DAO joins the handle's second transaction
            dao.update(3101L, "qty", 2);
            h.rollback();
        }
        assertEquals(1, dao.column("qty", Integer.class, IdKeys.getInfoId(DataItemKey.ITEM, 3101L)));
    }

    @Test
    void contextReportsDatabaseAndPoolAndRefusesAnUnknownSource() throws Exception {
        DataItemDAO dao = BindScanner.instance().getBean(DataItemDAO.class);
        assertEquals(BaseBuilder.Database.MYSQL, dao.getDatabase());
        // The message states the purpose: a transaction on the context still works after the
        // handle-based tests.
        assertEquals(Integer.valueOf(1), JdbiContext.instance().inTransaction(TransactionIsolationLevel.READ_COMMITTED,
                h -> h.createQuery("SELECT 1").mapTo(Integer.class).one()), "no stale handle is left for the next transaction");
        assertEquals("primary", JdbiContext.instance().getPoolStatistics("primary").get("pool_name"));
        DataItemDAO other = BindScanner.instance().newBean(DataItemDAO.class);
        // The source name is set only on this fresh bean, so the shared DataItemDAO keeps using
        // primary.
        other.setDataSource("missing_source");
        try {
            assertThrows(AbnormalException.class, () -> other.row(ID2));
        } finally {
            // Placed in finally so it runs even when the assertion fails.
            JdbiContext.instance().clearShot();
        }
    }
}
