package com.gp.paging;

/**
 * The page worked out for a query: its first row and the total row count it was given.
 */
public class Pagination {

    private final Integer total;
    private final int pageStartRow;

    public Pagination(Integer total, int pageStartRow) {
        this.total = total;
        this.pageStartRow = pageStartRow;
    }

    /**
     * The total rows; -1 when no count was made.
     */
    public Integer getTotal() {
        return total;
    }

    public int getPageStartRow() {
        return pageStartRow;
    }
}
