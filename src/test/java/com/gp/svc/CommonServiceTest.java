/*
 * Exercises CommonService against data_item rows. Setup clears the 3300..3399 id range, gets the
 * service bean after BindScanner scans the dao and svc packages, and batch-inserts rows
 * 3301..3303, which the lookup and query tests only read. The update test inserts row 3311,
 * changes its columns through each update overload, reads them back and finally deletes it. The
 * other two tests resolve InfoIds and trace codes for 3302, and run count, rows, row and query in
 * every parameter form: positional varargs, a List, a named Map, and KVPair conditions.
 */
package com.gp.svc;

import static org.junit.jupiter.api.Assertions.*;

import com.gp.TestDb;
import com.gp.bind.BindScanner;
import com.gp.common.FlatColumns;
import com.gp.common.IdKeys;
import com.gp.common.InfoId;
import com.gp.common.KVPair;
import com.gp.dao.RowsQuery;
import com.gp.dao.DataItem;
import com.gp.dao.DataItemKey;
import com.gp.exception.AbnormalException;
import com.gp.info.BaseIdKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.mapper.RowMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CommonService, as the scanner creates it, on data_item rows 3301..3309 (3301..3303 are only read)
 * and 3310.. for the writes.
 */
class CommonServiceTest {

    static CommonService svc;

    /**
     * Wraps a raw item_id in the InfoId form that the id-based overloads take; for example,
     * id(3311) addresses the row the update test inserts.
     */
    static InfoId id(long id) {
        return IdKeys.getInfoId(DataItemKey.ITEM, id);
    }

    @BeforeAll
    static void setUp() {
        // The returned JdbiContext is not kept here; the call is made before the scan and the
        // DELETE that follow.
        TestDb.primary();
        BindScanner.instance().scan("com.gp.dao", "com.gp.svc");
        // Clears the whole range, so rows left by an earlier failed run, such as 3311, cannot make
        // the inserts below hit duplicate keys.
        TestDb.exec("primary", DataItemKey.DDL, "DELETE FROM data_item WHERE item_id BETWEEN 3300 AND 3399");
        svc = BindScanner.instance().getBean(CommonService.class);
        // batchUpdate returns one affected-row count per parameter array, so three single-row
        // inserts give {1, 1, 1}. Seeding in BeforeAll lets the reading tests find rows 3301..3303
        // whatever order the tests run in.
        assertArrayEquals(new int[] {1, 1, 1}, svc.batchUpdate("INSERT INTO data_item (item_id, item_gid, item_name, qty) VALUES (?, ?, ?, ?)",
                List.of(new Object[] {3301L, "G3301", "one", 1}, new Object[] {3302L, "G3302", "two", 2}, new Object[] {3303L, "G3303", "three", 3})));
    }

    @Test
    void serviceUpdatesAndReadsColumns() {
        // Only item_id and item_gid are given here; the updates below fill in the other columns.
        svc.update("INSERT INTO data_item (item_id, item_gid) VALUES (?, ?)", 3311L, "G3311");
        assertEquals(1, svc.update(id(3311), Map.of("item_name", "s1")));
        // Only checks that modify_time is set, since its value depends on the clock.
        assertNotNull(svc.column(id(3311), "modify_time", java.sql.Timestamp.class));
        assertEquals(1, svc.update(id(3311), "qty", 11));
        assertEquals(1, svc.update(id(3311), FlatColumns.MODIFIER_UID, 9L));
        // The table-key overloads take a condition callback instead of an InfoId. Here it adds the
        // raw clause "item_id = 3311", so a count of 1 shows that only that row matched.
        assertEquals(1, svc.update(DataItemKey.ITEM, Map.of("score", 2.5), c -> c.and("item_id = 3311")));
        assertEquals(1, svc.update(DataItemKey.ITEM, "active", true, c -> c.and("item_id = 3311")));
        assertEquals("s1", svc.column(id(3311), "item_name", String.class));
        assertEquals(9L, svc.column(id(3311), FlatColumns.MODIFIER_UID, Long.class));
        assertEquals(11, svc.column(DataItemKey.ITEM, "qty", Integer.class, KVPair.newPair("item_gid", "G3311")));
        // Both pairs must hold: gid G3311 matches, and qty 11 > 10 is true, so 11 comes back.
        assertEquals(11, svc.column(DataItemKey.ITEM, "qty", Integer.class, svc.pair("item_gid", "=", "G3311"), svc.pair("qty", ">", 10)));
        // Map.equals only passes if score comes back as the Double 2.5 and active as the Boolean
        // true, and if no other columns are in the map.
        assertEquals(Map.of("score", 2.5, "active", true), svc.columns(id(3311), "score", "active"));
        // The FlatColumns constant is reported under its plain column name, "modifier_uid".
        assertEquals(Map.of("modifier_uid", 9L), svc.queryColumns(id(3311), FlatColumns.MODIFIER_UID));

        DataItem info = new DataItem();
        info.setInfoId(id(3311));
        info.setItemGid("G3311");
        info.setItemName("s2");
        info.setQty(12);
        assertEquals(1, svc.update(info));
        info.setItemName("s3");
        info.setQty(13);
        // Only item_name is written, so qty stays at the 12 from the full update even though info
        // now holds 13.
        assertEquals(1, svc.update(info, "item_name"));
        assertEquals(Map.of("item_name", "s3", "qty", 12), svc.columns(id(3311), "item_name", "qty"));
        // An InfoId with id 0 makes the column-limited update throw AbnormalException instead of
        // returning 0.
        info.setInfoId(id(0));
        assertThrows(AbnormalException.class, () -> svc.update(info, "item_name"));

        assertTrue(svc.exists(id(3311)));
        // The user InfoId's id, 66, is what lands in modifier_uid, as the next read shows.
        assertEquals(1, svc.touch(id(3311), IdKeys.getInfoId(BaseIdKey.USER, 66L)));
        assertEquals(66L, svc.column(id(3311), "modifier_uid", Long.class));
        // with no condition left the delete is refused and no row goes
        assertThrows(IllegalArgumentException.class, () -> svc.delete(DataItemKey.ITEM, svc.pair("", "=", "x")));
        assertTrue(svc.exists(id(3311)));
        // The two-argument pair means equality. Both conditions hold (gid G3311, and qty 12 < 20),
        // so exactly one row is deleted.
        assertEquals(1, svc.delete(DataItemKey.ITEM, svc.pair("item_gid", "G3311"), svc.pair("qty", "<", 20)));
        assertFalse(svc.exists(id(3311)));
    }

    @Test
    void serviceFindsInfoIdsAndTraces() {
        assertEquals(id(3302), svc.getInfoId(DataItemKey.ITEM, KVPair.newPair("item_gid", "G3302")));
        assertEquals(id(3302), svc.getInfoId(DataItemKey.ITEM, Map.of("item_gid", "G3302")));
        assertEquals(id(3302), svc.getInfoId(DataItemKey.ITEM, svc.pair("item_gid", "=", "G3302"), svc.pair("qty", "=", 2)));
        assertEquals(id(3302), svc.getInfoId(DataItemKey.ITEM, new String[] {"item_gid = 'G3302'"}));
        // The column-name form returns the raw item_id as a Long, not an InfoId. Its map key
        // carries its own "= ?" placeholder.
        assertEquals(3302L, svc.getInfoId("item_id", DataItemKey.ITEM, Map.of("item_gid = ?", "G3302")));
        assertEquals(3302L, svc.getInfoId("SELECT item_id FROM data_item WHERE item_gid = ?", "G3302"));
        // For the ITEM key the trace code is the row's item_gid.
        assertEquals("G3302", svc.getTrace(id(3302)));
        // The same row id under the NOTRACE key makes getTrace throw, so whether a trace is found
        // depends on the key, not on the row.
        assertThrows(AbnormalException.class, () -> svc.getTrace(IdKeys.getInfoId(DataItemKey.NOTRACE, 3302L)));
    }

    @Test
    void serviceCountsAndQueriesInEveryParameterForm() {
        // byId binds positionally and byName binds the named :id parameter. all reads the three
        // seeded rows in id order.
        String byId = "SELECT item_name FROM data_item WHERE item_id = ?";
        String byName = "SELECT item_name FROM data_item WHERE item_id = :id";
        String all = "SELECT item_name FROM data_item WHERE item_id BETWEEN 3301 AND 3303 ORDER BY item_id";
        RowMapper<String> name = (rs, ctx) -> rs.getString("item_name");

        assertEquals(3, svc.count("SELECT count(*) FROM data_item WHERE item_id BETWEEN 3301 AND 3303"));
        assertEquals(2, svc.count("SELECT count(*) FROM data_item WHERE item_id BETWEEN ? AND ?", 3301L, 3302L));
        assertEquals(1, svc.count("SELECT count(*) FROM data_item WHERE item_id = ?", List.<Object>of(3301L)));
        assertEquals(1, svc.count("SELECT count(*) FROM data_item WHERE item_id = :id", Map.of("id", 3301L)));
        // Only 3302 and 3303 lie strictly between 3301 and 3304, hence 2.
        assertEquals(2, svc.count(DataItemKey.ITEM, svc.pair("item_id", ">", 3301L), svc.pair("item_id", "<", 3304L)));

        assertEquals(List.of("one", "two", "three"), svc.rows(all, String.class));
        assertEquals(List.of("one", "two", "three"), svc.rows(all, name));
        // Without a Class or a RowMapper, each row comes back as a column-name-to-value map.
        assertEquals(List.of(Map.of("item_name", "one")), svc.rows("SELECT item_name FROM data_item WHERE item_id = 3301"));
        assertEquals(List.of("one"), svc.rows(byName, String.class, Map.of("id", 3301L)));
        assertEquals(List.of("one"), svc.rows(byId, String.class, List.<Object>of(3301L)));
        assertEquals(List.of("one"), svc.rows(byId, String.class, 3301L));
        assertEquals(List.of(Map.of("item_name", "one")), svc.rows(byName, Map.of("id", 3301L)));
        assertEquals(List.of(Map.of("item_name", "one")), svc.rows(byId, 3301L));
        assertEquals(List.of("two"), svc.rows(byId, name, List.<Object>of(3302L)));
        assertEquals(List.of("two"), svc.rows(byName, name, Map.of("id", 3302L)));
        assertEquals(List.of("two"), svc.rows(byId, name, 3302L));
        assertEquals(List.of("two"), svc.rows(DataItemKey.ITEM, name, svc.pair("item_gid", "G3302")));
        // Takes one column name and a raw condition string instead of KVPairs.
        assertEquals(List.of("three"), svc.queryRows(DataItemKey.ITEM, "item_name", String.class, "item_id = 3303"));

        assertEquals("one", svc.row("SELECT item_name FROM data_item WHERE item_id = 3301", String.class));
        assertEquals("one", svc.row(byId, String.class, 3301L));
        assertEquals("one", svc.row(byId, String.class, List.<Object>of(3301L)));
        assertEquals("one", svc.row(byName, String.class, Map.of("id", 3301L)));
        assertEquals("two", svc.row("SELECT item_name FROM data_item WHERE item_id = 3302", name));
        assertEquals("two", svc.row(byId, name, 3302L));
        assertEquals("two", svc.row(byId, name, List.<Object>of(3302L)));
        assertEquals("two", svc.row(byName, name, Map.of("id", 3302L)));
        assertEquals("three", svc.row(DataItemKey.ITEM, name, svc.pair("item_gid", "G3303")));
        assertEquals("three", svc.row(id(3303), name));
        assertEquals("three", svc.queryRow(id(3303), name));

        List<String> seen = new ArrayList<>();
        // The callback forms return how many rows they fed. seen grows as follows: one (the row
        // call here); one, two, three (all); two three times (byId, byName, List); three (pair on
        // G3303); three (queryRows). That gives the nine entries checked below.
        svc.row(id(3301), rs -> seen.add(rs.getString("item_name")));
        assertEquals(3, svc.query(all, rs -> seen.add(rs.getString(1))));
        assertEquals(1, svc.query(byId, rs -> seen.add(rs.getString(1)), 3302L));
        assertEquals(1, svc.query(byName, rs -> seen.add(rs.getString(1)), Map.of("id", 3302L)));
        assertEquals(1, svc.query(byId, rs -> seen.add(rs.getString(1)), List.<Object>of(3302L)));
        assertEquals(1, svc.query(DataItemKey.ITEM, rs -> seen.add(rs.getString("item_name")), svc.pair("item_gid", "G3303")));
        svc.queryRows(DataItemKey.ITEM, Map.of("item_gid", "G3303"), rs -> seen.add(rs.getString("item_name")));
        assertEquals(List.of("one", "one", "two", "three", "two", "two", "two", "three", "three"), seen);

        // a caller outside the package runs a RowsQuery; it stops feeding rows after the callback's false
        RowsQuery<String> rows = new RowsQuery<>("SELECT item_name FROM data_item WHERE item_id BETWEEN ? AND ? ORDER BY item_id",
                List.<Object>of(3301L, 3303L));
        // Each row is turned into its item_name before the callback sees it.
        rows.setRowMapper(name);
        seen.clear();
        // For "one", seen.size() is 1, so the callback returns true; for "two" it is 2, so it
        // returns false and "three" is never fed. query returns 2, the number of rows fed.
        assertEquals(2, rows.query(item -> seen.add(item) && seen.size() < 2));
        assertEquals(List.of("one", "two"), seen);
    }
}
