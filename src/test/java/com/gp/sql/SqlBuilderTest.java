/*
 * Before each test, sql_item is reseeded with pen 10 and ink 20 in category a and cap 30 in
 * category b, and sql_cat with rates 2 for a and 3 for b. Built SQL is compared with expected text
 * and then run on the primary database to check the rows. The tests cover condition groups,
 * cloning, ordering and limits, joined updates and deletes, updates bound to a service, and
 * SqlEscaper.
 */
package com.gp.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gp.TestDb;
import com.gp.db.BaseHandle;
import com.gp.sql.BaseBuilder.SortOrder;
import com.gp.sql.select.SelectBuilder;
import com.gp.sql.update.UpdateBuilder;
import com.gp.svc.BaseService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SqlBuilderTest {

    static final String ITEM = "sql_item";
    static final String CAT = "sql_cat";

    @BeforeEach
    void seed() {
        TestDb.exec("primary",
            "CREATE TABLE IF NOT EXISTS " + ITEM + " (id INT PRIMARY KEY, name VARCHAR(20), price INT, cat VARCHAR(8))",
            "CREATE TABLE IF NOT EXISTS " + CAT + " (cat VARCHAR(8) PRIMARY KEY, rate INT)",
            "DELETE FROM " + ITEM, "DELETE FROM " + CAT,
            "INSERT INTO " + CAT + " VALUES ('a', 2), ('b', 3)");
        try (BaseHandle h = TestDb.primary().getBaseHandle()) {
            // Values passed to set are written into the SQL as given, so "?" becomes a placeholder
            // and 'a' a literal, in the order the set calls were made.
            String sql = SqlBuilder.insert(ITEM).set("id", "?").set("name", "?").set("price", "?").set("cat", "'a'").build();
            assertEquals("INSERT INTO " + ITEM + " (id, name, price, cat) VALUES (?, ?, ?, 'a')", sql);
            h.update(sql, 1, "pen", 10);
            h.update(sql, 2, "ink", 20);
            h.update(sql, 3, "cap", 30);
            // Moving id 3 to category b gives both categories rows for the joined update and the
            // delete.
            h.update("UPDATE " + ITEM + " SET cat = 'b' WHERE id = 3");
        }
    }

    @AfterAll
    static void drop() {
        TestDb.exec("primary", "DROP TABLE IF EXISTS " + ITEM, "DROP TABLE IF EXISTS " + CAT);
    }

    /**
     * Each helper opens its own handle and closes it in try-with-resources.
     */
    static List<Map<String, Object>> rows(String sql, Object... params) {
        try (BaseHandle h = TestDb.primary().getBaseHandle()) {
            return h.queryList(sql, params);
        }
    }

    static List<Integer> ids(String sql, Object... params) {
        try (BaseHandle h = TestDb.primary().getBaseHandle()) {
            return h.queryList(sql, params, Integer.class);
        }
    }

    @Test
    void selectWithGroupsOrderAndLimitRunsOnMariaDb() {
        SelectBuilder select = SqlBuilder.select(ITEM).column("id")
            .where(c -> c.and("price > ?").or(g -> g.and("cat = ?").and("name = ?")))
            .and("id < ?");
        // an independent clone; column() then column(x) replaces the columns
        SelectBuilder count = select.clone();
        count.column().column("count(*)").and("cat = 'b'");
        select.orderBy(List.of("price"), SortOrder.DESC).limit(0, 2);
        // Since AND binds tighter than OR, the parameters 25, "a", "ink", 3 match price above 25
        // (id 3), or ink in category a with id below 3 (id 2); descending by price this gives 3,
        // 2.
        assertEquals("SELECT id FROM " + ITEM + " WHERE price > ? OR (cat = ? AND name = ?) AND id < ? ORDER BY price DESC LIMIT 0, 2",
            select.build());
        assertEquals(List.of(3, 2), ids(select.build(), 25, "a", "ink", 3));
        // The clone's condition ends with AND cat = 'b', which rules out the category a group, so
        // only id 3 counts, giving 1; the original select has no such condition, so the two
        // builders are independent.
        assertEquals(List.of(1), ids(count.build(), 25, "a", "ink", 3));
        // all() replaces the chosen columns with *.
        assertEquals("SELECT * FROM " + ITEM, SqlBuilder.select(ITEM).column("id").all().build());

        // a nested group with the outer operator is flattened
        SelectBuilder flat = SqlBuilder.select(ITEM).where(c -> c.or("id = 1").or(g -> g.or("id = 2").or(h -> h.or("id = 3"))));
        assertTrue(flat.build().endsWith("WHERE id = 1 OR id = 2 OR id = 3"), flat.build());
        assertEquals(3, rows(flat.build()).size());

        // a group mixing AND and OR stays in parentheses; one merged takes the outer operator
        String either = SqlBuilder.select(ITEM).column("id")
            .where(c -> c.or("price = 0").or(g -> g.and("cat = ?").or(h -> h.and("price > ?").and("price < ?")))).build();
        // With b, 15 and 25, category b matches id 3 and the range 15 to 25 matches id 2 (price
        // 20).
        assertTrue(either.endsWith("WHERE price = 0 OR cat = ? OR (price > ? AND price < ?)"), either);
        assertEquals(List.of(2, 3), ids(either + " ORDER BY id", "b", 15, 25));
        String mixed = SqlBuilder.select(ITEM).column("id").where(c -> c.and("price > 15")
            .and(g -> g.and("cat = 'b'").or("name = 'pen'").and(h -> h.and("id > 0").and("id < 9")))).build();
        // Only id 3 passes: it is above 15 and in category b, while pen (id 1) fails price > 15.
        assertTrue(mixed.endsWith("WHERE price > 15 AND (cat = 'b' OR name = 'pen' AND (id > 0 AND id < 9))"), mixed);
        assertEquals(List.of(3), ids(mixed));
    }

    @Test
    void updateAndDeleteChangeTheRows() {
        UpdateBuilder update = SqlBuilder.update(ITEM).set("price", 11).column("name")
            .column(cb -> cb.set("cat", "'b'"))
            .where(c -> c.and("id = ?"));
        // set with a number writes it literally, column adds "name = ?", and the lambda form
        // appends further assignments.
        assertEquals("UPDATE " + ITEM + " SET price = 11, name = ?, cat = 'b' WHERE id = ?", update.build());

        UpdateBuilder joined = SqlBuilder.update().table(ITEM).innerJoin(CAT, CAT + ".cat = " + ITEM + ".cat")
            .set("price", "price * rate").where(ITEM + ".cat = ?").or("id = ?");
        try (BaseHandle h = TestDb.primary().getBaseHandle()) {
            assertEquals(1, h.update(update.build(), "nib", 1));
            // Category b now holds ids 1 and 3, and id 2 matches by id, so 3 rows change: 11 * 3 =
            // 33, 20 * 2 = 40, 30 * 3 = 90.
            assertEquals(3, h.update(joined.build(), "b", 2));
            // Ids 1 (33) and 3 (90) are in category b and priced above 25, so 2 rows are deleted,
            // leaving ink at 40 as checked below.
            assertEquals(2, h.update(SqlBuilder.delete(ITEM).where(c -> c.and("cat = ?")).and("price > ?").build(), "b", 25));
        }
        assertEquals(List.of(Map.of("id", 2, "name", "ink", "price", 40, "cat", "a")), rows("SELECT * FROM " + ITEM));
    }

    @Test
    void boundUpdateRunsOnTheServiceHandle() {
        // BaseService is used here as a lambda over its single abstract method, returning the
        // primary test database.
        BaseService svc = TestDb::primary;
        UpdateBuilder update = SqlBuilder.update(ITEM).set("price", ":price").where("id = :id");
        update.bind(svc).update(Map.of("price", 5, "id", 1));
        // the binder may be used again, and more often than the pool has connections
        var binder = SqlBuilder.update(ITEM).column("price").where("id = ?").bind(svc);
        for (int i = 0; i < 6; i++) {
            // Each round sets id 2 to 100 + i and id 3 to i, so after six rounds they hold 105 and
            // 5, while id 1 keeps the 5 from the named update.
            assertEquals(1, binder.update(100 + i, 2));
            SqlBuilder.update(ITEM).set("price", i).where("id = 3").bind(svc).update();
        }
        assertEquals(List.of(5, 105, 5), ids("SELECT price FROM " + ITEM + " ORDER BY id"));
    }

    @Test
    void escaperRemovesKeywordsAsWholeWords() {
        // Keywords are removed only as whole words, in any case: SELECT, from, DROP and the "from"
        // after "a." go, while FROMAGE stays.
        assertEquals(" name  items;  table x, FROMAGE (a.)", SqlEscaper.escape("SELECT name from items; DROP table x, FROMAGE (a.from)"));
        // main prints to System.out, so output is captured in a buffer and the original stream is
        // restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            SqlEscaper.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("ESCP: (){SS  S f S }"), buf.toString());
    }
}
