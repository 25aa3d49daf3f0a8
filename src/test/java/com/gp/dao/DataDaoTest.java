/*
 * Drives DataItemDAO and DataExtDAO, as created by BindScanner, against the primary test database.
 * setUp must run first: it registers the pool, scans the DAO and service packages so the beans
 * exist, creates the table and clears the test id range. The ids are fixed, so creates on a rerun
 * would otherwise collide. Helpers build ids, items and operator triples, and dump turns a row
 * into one string so that a test compares every mapped column at once.
 */
package com.gp.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.gp.TestDb;
import com.gp.bind.BindScanner;
import com.gp.common.IdKeys;
import com.gp.common.InfoId;
import com.gp.common.KVPair;
import com.gp.common.ServiceContext;
import com.gp.common.TriPair;
import com.gp.exception.ServiceException;
import com.gp.info.BaseIdKey;
import com.gp.info.FilterMode;
import com.gp.info.Principal;
import com.gp.sql.common.ConditionBuilder;
import com.gp.validate.ValidateMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdbi.v3.core.mapper.RowMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * BaseDAO and ExtendDAO defaults and the row mapping on data_item rows 3200..3299, one range of ten
 * per test.
 */
class DataDaoTest {

    /**
     * Both DAOs are static because setUp fills them once and every test shares them.
     */
    static DataItemDAO items;
    static DataExtDAO ext;

    @BeforeAll
    static void setUp() {
        TestDb.primary();
        // The scan creates the beans that getBean reads below, including the DAOs and the services
        // that DataCallerService needs.
        BindScanner.instance().scan("com.gp.dao", "com.gp.svc");
        // The DDL comes first, then the delete removes rows left in the test range by earlier
        // runs.
        TestDb.exec("primary", DataItemKey.DDL, "DELETE FROM data_item WHERE item_id BETWEEN 3200 AND 3299");
        items = BindScanner.instance().getBean(DataItemDAO.class);
        ext = BindScanner.instance().getBean(DataExtDAO.class);
    }

    static InfoId id(long id) {
        return IdKeys.getInfoId(DataItemKey.ITEM, id);
    }

    static DataItem item(long id, String name, Integer qty) {
        DataItem info = new DataItem();
        info.setInfoId(id(id));
        info.setItemGid("G" + id);
        info.setItemName(name);
        info.setQty(qty);
        return info;
    }

    /**
     * The key and value go into the pair and the operator into its right slot. A null operator is
     * used below as a plain equality match.
     */
    static TriPair<String, Object, String> tri(String key, String op, Object value) {
        TriPair<String, Object, String> pair = TriPair.newPair(key, value);
        pair.setRight(op);
        return pair;
    }

    /**
     * Prints id, gid, name, qty, score, active and modifier uid, then only whether a modify time
     * is set, since the time varies per run.
     */
    static String dump(DataItem i) {
        return i.getId() + " " + i.getItemGid() + " " + i.getItemName() + " " + i.getQty() + " " + i.getScore() + " "
                + i.getActive() + " " + i.getModifierUid() + " " + (i.getModifyTime() != null);
    }

    @Test
    void baseDaoWritesAndReadsByPairsAndConditions() {
        // create returns the number of rows written, here 1.
        assertEquals(1, items.create(item(3201, "alpha", 1)));
        assertEquals(1, items.create(item(3202, "beta", 2)));
        assertEquals("alpha", items.row(id(3201)).getItemName());
        assertEquals("beta", items.query(KVPair.newPair("item_gid", (Object) "G3202")).get(0).getItemName());
        // Ids 3201 to 3209 with qty above 1 leave only 3202.
        assertEquals(List.of(id(3202)), items.query((ConditionBuilder c) -> c.and("item_id BETWEEN 3201 AND 3209").and("qty > 1"))
                .stream().map(DataItem::getInfoId).collect(Collectors.toList()));
        // The triples are joined with AND: 3201 <= id < 3210 matches both rows.
        assertEquals(2, items.count(tri("item_id", ">=", 3201L), tri("item_id", "<", 3210L)));
        // The ? marks are bound in order to 3201, 3209 and 2, which matches 3202 only.
        assertEquals(1, items.count(c -> c.and("item_id BETWEEN ? AND ?").and("qty = ?"), 3201L, 3209L, 2));
        assertEquals("beta", items.column("item_name", String.class, id(3202)));
        // The item_id in the column map is not written: the row keeps id 3202, as the update by id
        // 3202 below shows.
        assertEquals(1, items.update(Map.of("qty", 5, "item_id", 1L), KVPair.newPair("item_gid", (Object) "G3202")));
        assertEquals(5, items.column("qty", Integer.class, tri("item_name", "=", "beta")));
        assertEquals(1, items.update(3202L, "item_name", "gamma"));
        // A null operator matches qty = 5, the row renamed to gamma.
        assertEquals("gamma", items.row(tri("qty", null, 5)).getItemName());
        assertEquals(1, items.delete((ConditionBuilder c) -> c.and("item_gid = 'G3202'")));
        // After both deletes id 3201 is gone, so row gives null.
        assertEquals(1, items.delete(id(3201)));
        assertNull(items.row(id(3201)));
    }

    @Test
    void baseDaoUpdatesTheColumnsOfTheInfoFilter() {
        items.create(item(3211, "old", 1));
        DataItem include = item(3211, "new", 9);
        include.setModifierUid(77L);
        // Only item_name is marked. The result shows the name and modifier uid 77 written, while
        // qty stays 1 and the time stays unset.
        include.getFilter().mark("item_name");
        assertEquals(1, items.update(include, (ConditionBuilder c) -> c.and("item_id = 3211")));
        assertEquals("3211 G3211 new 1 0.0 false 77 false", dump(items.row(id(3211))));

        // EXCLUDE writes every column except item_name and item_gid.
        FilterMode exclude = new FilterMode(FilterMode.Mode.EXCLUDE, "item_name", "item_gid");
        // The anonymous subclass is how this test supplies an exclude filter in place of the
        // item's own.
        DataItem excluded = new DataItem() {
            @Override
            public FilterMode getFilter() {
                return exclude;
            }
        };
        excluded.setInfoId(id(3211));
        excluded.setItemName("ignored");
        excluded.setQty(4);
        excluded.setModifyTime(new Date());
        // With no condition the update goes by the info's id. Qty 4 and the time are written,
        // while name and gid stay, and the modifier, which this info never set, reads back as 0.
        assertEquals(1, items.update(excluded));
        assertEquals("3211 G3211 new 4 0.0 false 0 true", dump(items.row(id(3211))));
    }

    @Test
    void mappersBuildInfosFromRows() {
        DataItem full = item(3221, "alpha", 3);
        full.setScore(2.5);
        full.setActive(true);
        full.setModifierUid(8L);
        full.setModifyTime(new Date());
        items.create(full);
        // Row 3222 has a null qty, and its score, active, modifier and time are never set.
        items.create(item(3222, "beta", null));
        String sql = "SELECT * FROM data_item WHERE item_id BETWEEN 3221 AND 3222 ORDER BY item_id";
        // The default mapper reads the null columns of 3222 as 0, 0.0, false and 0.
        String expected = "[3221 G3221 alpha 3 2.5 true 8 true, 3222 G3222 beta 0 0.0 false 0 false]";

        // The id mapper returns only the InfoIds of the rows, in query order.
        assertEquals(List.of(id(3221), id(3222)), ext.rows(sql, items.getInfoIdMapper()));
        assertEquals(expected, dumps(ext.rows(sql, items.getRowMapper())));
        // parse wraps the row parser into a RowMapper that gives the same result as getRowMapper.
        RowMapper<DataItem> parsed = items.parse(items.getRowParser());
        assertEquals(expected, dumps(ext.rows(sql, parsed)));
        RowMapper<DataItem> base = (rs, ctx) -> {
            DataItem info = new DataItem();
            info.setInfoId(id(rs.getLong("item_id")));
            return info;
        };
        // build applies only the named columns to the base mapper's info, and it keeps SQL NULL as
        // null, unlike the default mapper.
        RowMapper<DataItem> built = items.build(base, b -> b.mapString("item_gid", "item_name").mapInt("qty").mapDouble("score")
                .mapBoolean("active").mapLong("modifier_uid").mapDate("modify_time"));
        assertEquals("[3221 G3221 alpha 3 2.5 true 8 true, 3222 G3222 beta null null null null false]", dumps(ext.rows(sql, built)));
        RowMapper<DataItem> bySetter = (rs, ctx) -> {
            DataItem info = base.map(rs, ctx);
            // Even for wrapper classes, setInfoProperty gives 0, 0.0, false and 0 for the null
            // columns of 3222, unlike build above.
            DAOSupport.setInfoProperty(rs, info, String.class, "item_gid", "item_name");
            DAOSupport.setInfoProperty(rs, info, int.class, "qty");
            DAOSupport.setInfoProperty(rs, info, Double.class, "score");
            DAOSupport.setInfoProperty(rs, info, Boolean.class, "active");
            DAOSupport.setInfoProperty(rs, info, Long.class, "modifier_uid");
            DAOSupport.setInfoProperty(rs, info, Date.class, "modify_time");
            return info;
        };
        assertEquals(expected, dumps(ext.rows(sql, bySetter)));
        RowMapper<DataItem> stamped = (rs, ctx) -> {
            DataItem info = base.map(rs, ctx);
            // A Timestamp column sets modify_time for 3221 and leaves it unset for the null value
            // of 3222.
            DAOSupport.setInfoProperty(rs, info, java.sql.Timestamp.class, "modify_time");
            return info;
        };
        assertEquals(Arrays.asList(true, false), ext.rows(sql, stamped).stream().map(i -> i.getModifyTime() != null).collect(Collectors.toList()));

        // Either order of the two extra steps gives upper-case names and qty times ten; the null
        // qty of 3222 reads as 0, so it stays 0.
        String twice = "[3221 G3221 ALPHA 30 2.5 true 8 true, 3222 G3222 BETA 0 0.0 false 0 false]";
        DAOSupport.ExtendMapper<DataItem, java.sql.ResultSet> upper = (info, rs) -> info.setItemName(rs.getString("item_name").toUpperCase());
        DAOSupport.ExtendParser<DataItem, ResultParser> tenfold = (info, rp) -> info.setQty(rp.getInt("qty") * 10);
        // The ResultSet step given to getRowMapper and the step added by extend both run after the
        // default mapping.
        assertEquals(twice, dumps(ext.rows(sql, items.extend(items.getRowMapper(upper), (info, rs) -> info.setQty(rs.getInt("qty") * 10)))));
        // With the parser form the second step reads the name already mapped on the info rather
        // than the row.
        assertEquals(twice, dumps(ext.rows(sql, items.extend(items.getRowParser(tenfold), (info, rp) -> info.setItemName(info.getItemName().toUpperCase())))));
    }

    static String dumps(List<DataItem> infos) {
        return infos.stream().map(DataDaoTest::dump).collect(Collectors.toList()).toString();
    }

    @Test
    void extendDaoWritesTheMarkedColumnsAndFindsRows() {
        DataItem info = item(3241, "ext", 3);
        info.setScore(9.5);
        info.getFilter().mark("item_gid");
        // Only gid and name are marked, so create stores neither qty 3 nor score 9.5, as the later
        // dump with score 0.0 shows.
        info.getFilter().mark("item_name");
        assertEquals(1, ext.create(info));
        DataItem change = item(3241, "not written", 30);
        // Only qty is marked, so the name "not written" is not stored and the row keeps "ext".
        change.getFilter().mark("qty");
        // the context marks the modifier columns of an existing record, so the update writes them
        new ServiceContext(new Principal(IdKeys.getInfoId(BaseIdKey.USER, 7L), "ann")).setTraceInfo(change);
        assertEquals(1, ext.update(change));
        assertEquals("3241 G3241 ext 30 0.0 false 7 true", dump(items.row(id(3241))));
        // touch sets the modifier to uid 55 and leaves the other columns as they were.
        assertEquals(1, ext.touch(id(3241), IdKeys.getInfoId(BaseIdKey.USER, 55L)));
        assertEquals("3241 G3241 ext 30 0.0 false 55 true", dump(items.row(id(3241))));

        // The pair and the triple are joined with AND, giving gid G3241 and qty above 3.
        assertEquals(id(3241), ext.getInfoId(DataItemKey.ITEM, ext.pair("item_gid", "G3241"), tri("qty", ">", 3)));
        assertEquals(id(3241), ext.getInfoId(DataItemKey.ITEM, Map.of("item_gid", "G3241")));
        // A raw WHERE text also selects the row.
        assertEquals(id(3241), ext.getInfoId(DataItemKey.ITEM, "item_gid = 'G3241'"));
        // For this row queryTrace gives its gid.
        assertEquals("G3241", ext.queryTrace(id(3241)));
        // The forms are an id with a column map, a key with a map and a condition, one column by
        // id, and one column by key with a condition; the dump below shows all four applied.
        assertEquals(1, ext.update(id(3241), Map.of("item_name", "e1")));
        assertEquals(1, ext.update(DataItemKey.ITEM, Map.of("qty", 31), c -> c.and("item_id = 3241")));
        assertEquals(1, ext.update(id(3241), "score", 1.5));
        assertEquals(1, ext.update(DataItemKey.ITEM, "active", true, c -> c.and("item_id = 3241")));
        assertEquals("3241 G3241 e1 31 1.5 true 55 true", dump(items.row(id(3241))));
        assertEquals(1, ext.count(DataItemKey.ITEM, ext.pair("item_gid", "G3241"), tri("qty", "<", 40)));
        // The count parameters come as varargs, as a list, or as a named map.
        assertEquals(1, ext.count("SELECT count(*) FROM data_item WHERE item_id = ? AND qty = ?", 3241L, 31));
        assertEquals(1, ext.count("SELECT count(*) FROM data_item WHERE item_id = ?", List.<Object>of(3241L)));
        assertEquals(1, ext.count("SELECT count(*) FROM data_item WHERE item_id = :id", Map.of("id", 3241L)));
        // with no condition left a delete is refused and no row goes
        assertThrows(IllegalArgumentException.class, () -> ext.delete(DataItemKey.ITEM, ext.pair("", "G3241"), null));
        // An item delete with an empty-keyed triple is refused in the same way.
        assertThrows(IllegalArgumentException.class, () -> items.delete(tri("", "=", 1)));
        // The count is still 1, so the refused deletes removed nothing.
        assertEquals(1, ext.count(DataItemKey.ITEM, ext.pair("item_gid", "G3241")));
        assertEquals(1, ext.delete(DataItemKey.ITEM, ext.pair("item_gid", "G3241"), tri("qty", "=", 31)));
        // After the delete, no row has that gid, so the lookup gives null.
        assertNull(ext.getInfoId(DataItemKey.ITEM, Map.of("item_gid", "G3241")));
    }

    @Test
    void extendDaoQueriesAndUpdatesInEveryParameterForm() {
        // The positional ? and named :id forms are reused by the calls below.
        String byId = "SELECT item_name FROM data_item WHERE item_id = ?";
        String byName = "SELECT item_name FROM data_item WHERE item_id = :id";
        RowMapper<String> name = (rs, ctx) -> rs.getString("item_name");
        // Raw SQL updates take no parameters, varargs, a list or a named map, and each returns one
        // affected row.
        assertEquals(1, ext.update("INSERT INTO data_item (item_id, item_name) VALUES (3251, 'a')"));
        assertEquals(1, ext.update("INSERT INTO data_item (item_id, item_name) VALUES (?, ?)", 3252L, "b"));
        assertEquals(1, ext.update("INSERT INTO data_item (item_id, item_name) VALUES (?, ?)", List.<Object>of(3253L, "c")));
        assertEquals(1, ext.update("UPDATE data_item SET qty = :qty WHERE item_id = :id", Map.of("qty", 3, "id", 3253L)));

        String all = "SELECT item_name FROM data_item WHERE item_id BETWEEN 3251 AND 3253 ORDER BY item_id";
        assertEquals(List.of("a", "b", "c"), ext.rows(all, name));
        // Given a class rather than a mapper, rows maps the single column to that type.
        assertEquals(List.of("a", "b", "c"), ext.rows(all, String.class));
        assertEquals(List.of("a"), ext.rows(byName, String.class, Map.of("id", 3251L)));
        assertEquals(List.of("a"), ext.rows(byId, String.class, List.<Object>of(3251L)));
        assertEquals(List.of("a"), ext.rows(byId, String.class, 3251L));
        // With neither mapper nor class each row comes back as a column-name map.
        assertEquals(List.of(Map.of("item_name", "a")), ext.rows(byName, Map.of("id", 3251L)));
        assertEquals(List.of(Map.of("item_name", "a")), ext.rows(byId, 3251L));
        assertEquals(List.of("b"), ext.rows(byId, name, List.<Object>of(3252L)));
        assertEquals(List.of("b"), ext.rows(byName, name, Map.of("id", 3252L)));
        assertEquals(List.of("b"), ext.rows(byId, name, 3252L));

        assertEquals("a", ext.row("SELECT item_name FROM data_item WHERE item_id = 3251", name));
        assertEquals("b", ext.row(byId, name, 3252L));
        assertEquals("b", ext.row(byId, name, List.<Object>of(3252L)));
        assertEquals("b", ext.row(byName, name, Map.of("id", 3252L)));
        // Both pairs are joined with AND, item_id 3253 and qty 3.
        assertEquals("c", ext.row(DataItemKey.ITEM, name, KVPair.newPair("item_id", 3253L), KVPair.newPair("qty", 3)));
        List<String> seen = new ArrayList<>();
        // row by InfoId hands the ResultSet to a callback instead of returning a value.
        ext.row(id(3253), rs -> seen.add(rs.getString("item_name")));
        assertEquals(List.of("c"), seen);

        assertEquals("c", ext.column(byId, String.class, List.<Object>of(3253L)));
        assertEquals("c", ext.column(byName, String.class, Map.of("id", 3253L)));
        assertEquals("c", ext.column(byId, String.class, 3253L));
        // Given a column name and an InfoId, column reads that column of the row.
        assertEquals(3, ext.column("qty", Integer.class, id(3253)));

        ext.query(all, rs -> seen.add(rs.getString(1)));
        ext.query(byId, rs -> seen.add(rs.getString(1)), 3251L);
        // query returns the number of rows passed to the callback, 1 here.
        assertEquals(1, ext.query(byName, rs -> seen.add(rs.getString(1)), Map.of("id", 3252L)));
        assertEquals(1, ext.query(byId, rs -> seen.add(rs.getString(1)), List.<Object>of(3253L)));
        // seen already held "c" from the row callback, then got a, b, c from the full query and a,
        // b, c from the three single-row queries.
        assertEquals(List.of("c", "a", "b", "c", "a", "b", "c"), seen);
    }

    @Test
    void abortThrowsWithItsParamsAndMessages() {
        ValidateMessage msg = new ValidateMessage("qty", "too many");
        // The {} marks are filled in order by the plain parameters "a" and 3, while the
        // ValidateMessage parameters are collected on the exception. The same message given twice
        // appears once in the resulting set.
        ServiceException excp = assertThrows(ServiceException.class, () -> ext.abort("excp.{}.{}", "a", msg, 3, msg));
        assertEquals("excp.a.3", excp.getMessage());
        assertEquals(Set.of(msg), excp.getValidateMessages());
    }
}
