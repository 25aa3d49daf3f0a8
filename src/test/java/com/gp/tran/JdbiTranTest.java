/*
 * Runs the woven TranTestService against the primary and a registered secondary data source. Each
 * test starts from empty tran_row and tran_side tables and checks which names survive: commit on
 * return, rollback on a throw, nested calls that join the outer transaction, a second source that
 * commits and rolls back with the primary, savepoints, and static methods.
 */
package com.gp.tran;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gp.TestDb;
import com.gp.bind.BindScanner;
import com.gp.tran.svc.TranTestService;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs TranTestService as the build wove it: the process-test-classes phase runs
 * ServiceTranspiler over com.gp.tran.svc before the tests.
 */
class JdbiTranTest {

    static TranTestService svc;

    @BeforeAll
    static void setUp() {
        TestDb.register("secondary");
        // InnoDB is used because the rollback checks need a transactional engine.
        TestDb.exec("primary", "CREATE TABLE IF NOT EXISTS tran_row (name VARCHAR(40) PRIMARY KEY) ENGINE=InnoDB",
                "CREATE TABLE IF NOT EXISTS tran_side (name VARCHAR(40) PRIMARY KEY) ENGINE=InnoDB");
        svc = BindScanner.instance().newBean(TranTestService.class);
    }

    @BeforeEach
    void clean() {
        // Runs before each test, so every expected names list starts from empty tables.
        TestDb.exec("primary", "DELETE FROM tran_row", "DELETE FROM tran_side");
    }

    @AfterAll
    static void drop() {
        TestDb.exec("primary", "DROP TABLE IF EXISTS tran_row", "DROP TABLE IF EXISTS tran_side");
    }

    @Test
    void commitsOnReturn() throws Exception {
        // the build's weaving keeps the original body under an inner name
        TranTestService.class.getDeclaredMethod("add$inner", String.class);
        svc.add("a");
        assertEquals(List.of("a"), svc.names("tran_row"));
    }

    @Test
    void rollsBackOnThrowWithTheNestedCall() {
        // The exception reaches the caller with its own type and message.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> svc.addThenFail("b"));
        assertEquals("fail b", e.getMessage());
        // The nested add("b") is itself @JdbiTran, yet its insert is undone with the outer call,
        // so it did not commit on its own.
        assertEquals(List.of(), svc.names("tran_row"));
    }

    @Test
    void nestedCallsJoinAndPrimitiveReturns() {
        // The int return value still comes through the woven method.
        assertEquals(2, svc.addAll("c", "d"));
        assertEquals(List.of("c", "d"), svc.names("tran_row"));
    }

    @Test
    void secondSourceCommitsAndRollsBackWithThePrimary() {
        svc.addBoth("e", false);
        // "f" was inserted in both tables and is gone from both, since the throw happened after
        // both inserts.
        assertThrows(IllegalStateException.class, () -> svc.addBoth("f", true));
        assertEquals(List.of("e"), svc.names("tran_row"));
        assertEquals(List.of("e"), svc.names("tran_side"));
    }

    @Test
    void savepointsRollBackAndRelease() {
        svc.addAroundSavepoints("g", "h", "i");
        // "h" was rolled back to sp1; "g" and the released "i" are kept.
        assertEquals(List.of("g", "i"), svc.names("tran_row"));
    }

    @Test
    void staticMethodsCommitAndRollBack() {
        assertEquals(7L, TranTestService.addStatic(7L, "j"));
        // Both calls throw after an insert, so "k" and "l" are rolled back and only "j" remains.
        assertThrows(IllegalArgumentException.class, () -> TranTestService.addStatic(-1L, "k"));
        assertThrows(IllegalStateException.class, () -> TranTestService.addStaticThenFail("l"));
        assertEquals(List.of("j"), svc.names("tran_row"));
    }
}
