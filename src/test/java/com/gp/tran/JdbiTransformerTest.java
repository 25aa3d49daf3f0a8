/*
 * Runs JdbiTransformer the way a JVM agent would. PlainTranService's class bytes are read from the
 * classpath, passed through transform() with a fresh loader, defined there, and made into a bean
 * by BindScanner. The test then checks through reflection that add commits or rolls back, that the
 * protected addTwice joins its two nested adds, and reads tran_plain directly. A class that is not
 * a TranService gets null back, which a ClassFileTransformer uses to mean its bytes stay
 * unchanged.
 */
package com.gp.tran;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gp.TestDb;
import com.gp.bind.BindScanner;
import com.gp.db.BaseHandle;
import com.gp.db.JdbiContext;
import com.gp.db.asm.JdbiTransformer;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Does the JVM's part for JdbiTransformer: the unwoven bytes of PlainTranService (a package the
 * build does not weave) go through transform() and are defined in a fresh class loader.
 */
class JdbiTransformerTest {

    static final String PLAIN = "com.gp.tran.plain.PlainTranService";

    @BeforeAll
    static void setUp() {
        TestDb.exec("primary", "CREATE TABLE IF NOT EXISTS tran_plain (name VARCHAR(40) PRIMARY KEY) ENGINE=InnoDB",
                "DELETE FROM tran_plain");
    }

    @AfterAll
    static void drop() {
        TestDb.exec("primary", "DROP TABLE IF EXISTS tran_plain");
    }

    /**
     * Turns a binary class name into its .class resource path; the try closes the stream.
     */
    static byte[] bytes(String className) throws Exception {
        try (InputStream in = JdbiTransformerTest.class.getClassLoader()
                .getResourceAsStream(className.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    /**
     * defineClass is protected, so this subclass exposes it. Defining the class directly in this
     * child skips parent delegation, which gives a woven class distinct from the unwoven one the
     * parent already holds, while its dependencies still resolve through the parent.
     */
    static class FreshLoader extends ClassLoader {
        FreshLoader() {
            super(JdbiTransformerTest.class.getClassLoader());
        }

        Class<?> define(String name, byte[] b) {
            return defineClass(name, b, 0, b.length);
        }
    }

    @Test
    void transformedServiceCommitsAndRollsBack() throws Exception {
        FreshLoader loader = new FreshLoader();
        JdbiTransformer transformer = new JdbiTransformer();
        // Takes the slash-form internal name. The null arguments stand for the class being
        // redefined and the protection domain, as in ClassFileTransformer.
        byte[] woven = transformer.transform(loader, PLAIN.replace('.', '/'), null, null, bytes(PLAIN));
        assertNotNull(woven);
        Class<?> clazz = loader.define(PLAIN, woven);
        Object svc = BindScanner.instance().newBean(clazz);
        Method add = clazz.getMethod("add", String.class, boolean.class);

        assertEquals(1, add.invoke(svc, "a", false));
        // Reflection wraps the service's exception, so the cause is what gets checked.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> add.invoke(svc, "b", true));
        assertEquals(IllegalStateException.class, e.getCause().getClass());
        Method addTwice = clazz.getDeclaredMethod("addTwice", String.class);
        // addTwice is protected and this test is in another package, so reflection needs access
        // opened.
        addTwice.setAccessible(true);
        assertEquals(2, addTwice.invoke(svc, "c"));

        JdbiContext ctx = TestDb.primary();
        // Picks which source the handle below comes from.
        ctx.setDataSource("primary");
        try (BaseHandle h = ctx.getBaseHandle()) {
            // "b" was rolled back. "c" and "c2" come from the two adds inside addTwice.
            assertEquals(List.of("a", "c", "c2"), h.queryList("SELECT name FROM tran_plain ORDER BY name", String.class));
        }
    }

    @Test
    void otherClassesKeepTheirBytes() throws Exception {
        // not a TranService
        assertNull(new JdbiTransformer().transform(null, "com/gp/TestDb", null, null, bytes("com.gp.TestDb")));
    }
}
