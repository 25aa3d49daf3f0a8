/*
 * Tests how filter groups, parsed from JSON text or from nested maps, turn into WHERE clauses on
 * the filter_item table. seed creates four rows: pen 10, ink 20, cap 30 and pencil 40, dated from
 * January to April. It also registers the four filters, where tag uses the custom PREFIX builder.
 * The ids helper renders a group either with inline values or with named parameters, runs the
 * query and returns the matching ids in order, so each test can check both the SQL text and the
 * rows it selects.
 */
package com.gp.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gp.TestDb;
import com.gp.common.KVPair;
import com.gp.db.BaseHandle;
import com.gp.exception.AbnormalException;
import com.gp.filter.FilterMeta.FilterOp;
import com.gp.filter.FilterMeta.FilterType;
import com.gp.sql.SqlBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FilterConditionTest {

    static final String ITEM = "filter_item";
    static final FilterManager FILTERS = FilterManager.instance();

    /** "tag" filters by a name prefix. */
    static final CondBuilder PREFIX = new CondBuilder() {
        public String clausePlain(FilterCond cond, String alias) {
            return "name LIKE '" + cond.value() + "%'";
        }

        public KVPair<String, KVPair<String, Object>> clausePair(FilterCond cond, String alias) {
            return KVPair.newPair("name LIKE :tag", KVPair.newPair("tag", cond.value() + "%"));
        }
    };

    @BeforeAll
    static void seed() {
        TestDb.exec("primary",
            "CREATE TABLE IF NOT EXISTS " + ITEM + " (id INT PRIMARY KEY, name VARCHAR(20), price INT, made DATE)",
            "DELETE FROM " + ITEM,
            "INSERT INTO " + ITEM + " VALUES (1, 'pen', 10, '2024-01-05'), (2, 'ink', 20, '2024-02-10'),"
                + " (3, 'cap', 30, '2024-03-15'), (4, 'pencil', 40, '2024-04-20')");
        // Each filter lists the operators it accepts, and tag adds PREFIX as its builder.
        FILTERS.build(ITEM, b -> b.filter("name", FilterType.TEXT, FilterOp.EQ, FilterOp.LIKE)
            .filter("price", FilterType.NUMBER, FilterOp.GT, FilterOp.IN)
            .filter("made", FilterType.DATE, FilterOp.GEQ, FilterOp.LT)
            .filter("tag", FilterType.TEXT, PREFIX, FilterOp.EQ));
    }

    @AfterAll
    static void drop() {
        TestDb.exec("primary", "DROP TABLE IF EXISTS " + ITEM);
    }

    static List<Integer> ids(FilterGroup group, Map<String, Object> params) {
        String sql = SqlBuilder.select(ITEM + " i").column("i.id").where(c -> {
            // A null map selects the inline form. Otherwise apply puts each named value into
            // params, and queryList then binds them. The map sends the price key to the column
            // i.price.
            if (params == null) c.apply(group, Map.of("price", "i.price"));
            else c.apply(group, Map.of("price", "i.price"), params);
        }).build() + " ORDER BY i.id";
        try (BaseHandle h = TestDb.primary().getBaseHandle()) {
            return h.queryList(sql, params, Integer.class);
        }
    }

    @Test
    void jsonGroupRendersInlineClauses() {
        FilterGroup group = FILTERS.parse(ITEM, "{\"cond_op\":\"and\",\"conds\":["
            + "{\"cond_op\":\"gt\",\"cond_key\":\"price\",\"values\":\"15\"},"
            + "{\"cond_op\":\"or\",\"conds\":["
            + "{\"cond_op\":\"eq\",\"cond_key\":\"tag\",\"values\":\"pe\"},"
            + "{\"cond_op\":\"geq\",\"cond_key\":\"made\",\"values\":\"2024/03/01\"}]}]}");
        String where = SqlBuilder.select(ITEM).where(c -> c.apply(group, Map.of("price", "i.price"))).build();
        // Only price is mapped to i.price; name and made stay unqualified. The inline price value
        // is quoted as '15', and the date is wrapped in str_to_date.
        assertTrue(where.endsWith("(i.price > '15' AND (name LIKE 'pe%' OR made >= str_to_date('2024/03/01','%Y/%m/%d')))"), where);
        // price > 15 gives 2, 3 and 4; pe% gives 1 and 4 while made on or after 2024/03/01 gives 3
        // and 4, so the OR gives 1, 3 and 4; the AND of both leaves 3 and 4.
        assertEquals(List.of(3, 4), ids(group, null));
    }

    @Test
    void mapGroupBindsNamedParametersAndInLists() {
        Map<String, Object> in = Map.of("cond_op", "in", "cond_key", "price", "values", List.of(10, 20, 40));
        FilterGroup group = FILTERS.parse(ITEM, Map.of("cond_op", "and", "conds", List.of(in,
            Map.of("cond_op", "or", "conds", List.of(
                Map.of("cond_op", "eq", "cond_key", "tag", "values", "pe"),
                Map.of("cond_op", "lt", "cond_key", "made", "values", "2024-01-31"))))));
        Map<String, Object> params = new HashMap<>();
        // IN (10, 20, 40) gives 1, 2 and 4; pe% gives 1 and 4, and made before 2024-01-31 gives 1,
        // so the OR gives 1 and 4; the AND leaves 1 and 4.
        assertEquals(List.of(1, 4), ids(group, params));
        // There are three bound values: the IN list, "pe%" and the date. The IN list stays whole,
        // as one parameter.
        assertEquals(3, params.size());
        assertTrue(params.containsValue(List.of(10, 20, 40)) && params.containsValue("pe%"), params.toString());
    }

    @Test
    void parserRules() {
        // An and/or group with no conds is refused, as is a conds value that is not a list; an
        // empty map yields null.
        assertThrows(AbnormalException.class, () -> FILTERS.parse(ITEM, "{\"cond_op\":\"and\"}"));
        assertThrows(AbnormalException.class, () -> FILTERS.parse(ITEM, Map.of("cond_op", "or", "conds", "x")));
        assertNull(FILTERS.parse(ITEM, Map.of()));

        // an unknown cond_op is read as AND; an empty LIKE matches every name
        FilterGroup group = FILTERS.parse(ITEM, "{\"cond_op\":\"xor\",\"conds\":["
            + "{\"cond_op\":\"like\",\"cond_key\":\"name\",\"values\":\"\"},"
            + "{\"cond_op\":\"gt\",\"cond_key\":\"price\",\"values\":\"5\"}]}");
        assertEquals(FilterOp.AND, group.getCondOp());
        assertEquals(List.of(1, 2, 3, 4), ids(group, null));
        Map<String, Object> params = new HashMap<>();
        assertEquals(List.of(1, 2, 3, 4), ids(group, params));
        // The empty LIKE value binds as "%", which matches every name.
        assertTrue(params.containsValue("%"), params.toString());

        // JSON numbers are read as numbers
        FilterGroup numbers = FILTERS.parse(ITEM, "{\"cond_op\":\"and\",\"conds\":["
            + "{\"cond_op\":\"gt\",\"cond_key\":\"price\",\"values\":15},"
            + "{\"cond_op\":\"in\",\"cond_key\":\"price\",\"values\":[20, 30, 40]}]}");
        // price > 15 and IN (20, 30, 40) both select 2, 3 and 4.
        assertEquals(List.of(2, 3, 4), ids(numbers, new HashMap<>()));
    }

    @Test
    void dateConditionsBindTheirOwnDatesOnManyThreads() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<?>> runs = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                // The four days are 2024-01-10, 2024-02-11, 2024-03-12 and 2024-04-13, one for
                // each thread.
                String day = "2024-0" + (t + 1) + "-1" + t;
                Date expected = new SimpleDateFormat("yyyy-MM-dd").parse(day);
                FilterCond cond = (FilterCond) FILTERS.parse(ITEM, Map.of("cond_op", "and", "conds",
                    List.of(Map.of("cond_op", "geq", "cond_key", "made", "values", day)))).getConds().get(0);
                runs.add(pool.submit(() -> {
                    for (int i = 0; i < 500; i++) {
                        // Each thread calls clausePair 500 times on its own condition and expects
                        // the bound value to equal the Date parsed from that thread's day. The
                        // null alias is passed only because the bound value is all that is
                        // checked.
                        assertEquals(expected, cond.clausePair(null).getValue().getValue());
                    }
                    return null;
                }));
            }
            for (Future<?> run : runs) {
                // The timeout stops the test instead of letting it hang, and get rethrows any
                // failed assertion from the task.
                run.get(60, TimeUnit.SECONDS);
            }
        } finally {
            // Placed in finally so the threads stop even when a run fails or times out.
            pool.shutdownNow();
        }
    }
}
