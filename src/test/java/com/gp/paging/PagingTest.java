/*
 * Seeds page_item with seven rows priced 10 to 70 and creates ItemService through BindScanner. The
 * tests check that paginate counts the matching rows and adds ordering and limits to a select with
 * named or positional parameters. They also check how Filters.filterPageQuery turns a request map
 * into a PageQuery or null.
 */
package com.gp.paging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gp.TestDb;
import com.gp.bind.BindScanner;
import com.gp.common.Filters;
import com.gp.common.KVPair;
import com.gp.sql.SqlBuilder;
import com.gp.sql.select.SelectBuilder;
import com.gp.svc.BaseService;
import com.gp.svc.ServiceSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PagingTest {

    static final String ITEM = "page_item";

    /** Pages the items dearer than a price, as a service of the library's caller does. */
    static class ItemService extends ServiceSupport implements BaseService {

        @SuppressWarnings("unchecked")
        List<Integer> dearer(int min, PageQuery pquery) {
            // Maps the requested order key "cost" to the column "price", so afterwards the query's
            // order-by list holds "price".
            resetOrderBy(pquery, KVPair.newPair("cost", "price"));
            SelectBuilder select = SqlBuilder.select(ITEM).column("id").where("price > :min");
            // paginate receives the same parameters as the final query and must run before
            // select.build(), since the built SQL has to include the paging it adds.
            paginate("count(*)", select, Map.of("min", min), pquery);
            return rows(select.build(), Integer.class, Map.of("min", min));
        }

        List<Integer> dearerList(int min, PageQuery pquery) {
            // Same paging with a positional "?" parameter and a List of values instead of a named
            // map.
            SelectBuilder select = SqlBuilder.select(ITEM).column("id").where("price > ?");
            paginate("count(*)", select, List.of(min), pquery);
            return rows(select.build(), Integer.class, List.of(min));
        }
    }

    static ItemService service;

    @BeforeAll
    static void seed() {
        TestDb.exec("primary", "CREATE TABLE IF NOT EXISTS " + ITEM + " (id INT PRIMARY KEY, price INT)",
            "DELETE FROM " + ITEM,
            "INSERT INTO " + ITEM + " VALUES (1, 10), (2, 20), (3, 30), (4, 40), (5, 50), (6, 60), (7, 70)");
        service = BindScanner.instance().newBean(ItemService.class);
    }

    @AfterAll
    static void drop() {
        TestDb.exec("primary", "DROP TABLE IF EXISTS " + ITEM);
    }

    @Test
    void requestPagesTheSelect() {
        // Prices above 15 are ids 2 to 7, a total of 6; descending by price they are 7, 6, 5, 4,
        // 3, 2, and page 2 of size 3 starts at row 3 and gives 4, 3, 2. Snake-case keys are used
        // here and camel-case keys below, so both spellings are read.
        PageQuery pquery = Filters.filterPageQuery(Map.of("page", "2", "page_size", 3, "order_by", "cost", "order", "desc"));
        assertEquals(List.of(4, 3, 2), service.dearer(15, pquery));
        assertEquals(List.of("price"), pquery.getOrderBy());
        assertEquals(6, pquery.getPagination().getTotal());
        assertEquals(3, pquery.getPagination().getPageStartRow());
    }

    @Test
    void pageQueryRules() {
        // A null or empty map, or a page size without a page number, gives null.
        assertNull(Filters.filterPageQuery(null));
        assertNull(Filters.filterPageQuery(Map.of()));
        assertNull(Filters.filterPageQuery(Map.of("pageSize", "5")));

        // An unparseable page number and a negative size fall back to page 1 and size 15.
        PageQuery fallback = Filters.filterPageQuery(Map.of("pageNumber", "x", "pageSize", "-1"));
        assertEquals(15, fallback.getPageSize());
        assertEquals(1, fallback.getPageNumber());

        // no page number: the default PageQuery, only ordered, and a size given is ignored
        PageQuery ordered = Filters.filterPageQuery(Map.of("orderBy", List.of("price", ""), "page_size", "2"));
        assertFalse(ordered.isPageable());
        // An unknown order string is accepted; with countTotal off, the total stays -1 and the
        // unpaged query returns ids 5, 6, 7 (prices 50, 60, 70 above 45) from row 0.
        ordered.setOrder("sideways");
        ordered.setCountTotal(false);
        assertEquals(List.of(5, 6, 7), service.dearerList(45, ordered));
        assertEquals(-1, ordered.getPagination().getTotal());
        assertEquals(0, ordered.getPagination().getPageStartRow());
    }
}
