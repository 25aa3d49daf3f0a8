package com.gp.paging;

/**
 * Works out the pagination of a page query: the start row is (page number - 1) * page size, or 0
 * when the query is not pageable.
 */
public class Paginator {

    private final Pagination pagination;

    public Paginator(Integer total, PageQuery pquery) {
        int startRow = pquery.isPageable() ? (pquery.getPageNumber() - 1) * pquery.getPageSize() : 0;
        this.pagination = new Pagination(total, startRow);
    }

    public Pagination getPagination() {
        return pagination;
    }
}
