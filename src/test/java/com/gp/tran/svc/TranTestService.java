/*
 * A service whose @JdbiTran methods each write through a BaseHandle, used to observe which names
 * commit: a plain insert, nested calls, a throw after an insert, a second data source, savepoints,
 * and static methods. The static methods have no instance, so they take their handle from
 * JdbiContext.instance(). names reads a table back sorted, for the assertions.
 */
package com.gp.tran.svc;

import com.gp.db.BaseHandle;
import com.gp.db.JdbiContext;
import com.gp.db.JdbiTran;
import com.gp.svc.ServiceSupport;
import com.gp.svc.TranService;

import java.util.List;

/**
 * A caller's service, woven in place by ServiceTranspiler after test-compile (see pom.xml).
 */
public class TranTestService extends ServiceSupport implements TranService {

    static final String INSERT = "INSERT INTO tran_row (name) VALUES (?)";

    @JdbiTran
    public void add(String name) {
        try (BaseHandle h = getBaseHandle()) {
            h.update(INSERT, name);
        }
    }

    @JdbiTran
    public int addAll(String... names) {
        for (String name : names) {
            // Each add is itself @JdbiTran but runs inside addAll's transaction.
            add(name);
        }
        return names.length;
    }

    @JdbiTran
    public void addThenFail(String name) {
        add(name);
        // The throw comes after the nested add, so that insert has to roll back with this call.
        throw new IllegalStateException("fail " + name);
    }

    /**
     * Both the annotation and the handle name the "secondary" source.
     */
    @JdbiTran(dataSource = "secondary")
    public void addSide(String name) {
        try (BaseHandle h = getBaseHandle("secondary")) {
            h.update("INSERT INTO tran_side (name) VALUES (?)", name);
        }
    }

    @JdbiTran
    public void addBoth(String name, boolean fail) {
        add(name);
        addSide(name);
        // Throwing after both inserts lets one call check both sources rolling back.
        if (fail) throw new IllegalStateException("fail " + name);
    }

    @JdbiTran
    public void addAroundSavepoints(String kept, String dropped, String released) {
        try (BaseHandle h = getBaseHandle()) {
            h.update(INSERT, kept);
            h.savepoint("sp1");
            h.update(INSERT, dropped);
            // Rolling back to sp1 undoes only the dropped insert. Releasing sp2 below keeps the
            // released insert.
            h.rollback("sp1");
            h.savepoint("sp2");
            h.update(INSERT, released);
            h.release("sp2");
        }
    }

    @JdbiTran
    public static long addStatic(long id, String name) {
        // A static method cannot use the inherited getBaseHandle, so it uses the JdbiContext
        // singleton.
        try (BaseHandle h = JdbiContext.instance().getBaseHandle()) {
            h.update(INSERT, name);
        }
        // The throw comes after the insert, so a negative id shows whether the insert is rolled
        // back.
        if (id < 0) throw new IllegalArgumentException("negative id " + id);
        return id;
    }

    /** No locals but its parameter. */
    @JdbiTran
    public static void addStaticThenFail(String name) {
        // An id of 0 does not throw, so the failure below comes only from this method's own throw.
        addStatic(0L, name);
        throw new IllegalStateException("fail " + name);
    }

    public List<String> names(String table) {
        try (BaseHandle h = getBaseHandle()) {
            // The table name is concatenated into the SQL, so it is only ever given the test's own
            // table names.
            return h.queryList("SELECT name FROM " + table + " ORDER BY name", String.class);
        }
    }
}
