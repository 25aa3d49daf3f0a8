/*
 * Carries the paging and sorting a caller asks of a query. Page size and number default to 0, so a
 * query is not pageable until both are given as positive numbers. The query owns its order-by
 * list: both setters copy into a new list, while getOrderBy and resetOrderBy work on that list in
 * place. The pagination field only holds what is set on it.
 */
package com.gp.paging;

import com.google.common.collect.Lists;
import com.gp.common.KVPair;

import java.util.List;

/**
 * The paging and ordering a query asks for. Without a page size and number it is not pageable.
 */
public class PageQuery {

    private int pageSize;
    private int pageNumber;
    private List<String> orderBy = Lists.newArrayList();
    private String order = "asc";
    private boolean countTotal = true;
    private Pagination pagination;

    public PageQuery() {
    }

    public PageQuery(int pageSize, int pageNumber) {
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public List<String> getOrderBy() {
        return orderBy;
    }

    /**
     * Copies the caller's list, so later changes to it don't reach this query; a null list throws
     * here.
     */
    public void setOrderBy(List<String> orderBy) {
        this.orderBy = Lists.newArrayList(orderBy);
    }

    /**
     * A single order-by item.
     */
    public void setOrderBy(String orderBy) {
        // A fresh list, so a list taken earlier from getOrderBy no longer affects this query.
        this.orderBy = Lists.newArrayList();
        this.orderBy.add(orderBy);
    }

    /**
     * "asc" or "desc"; "asc" by default.
     */
    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public boolean isOrderable() {
        return orderBy != null && !orderBy.isEmpty();
    }

    /**
     * Both must be positive. For example, size 20 with number 0 is not pageable, and Paginator
     * then starts at row 0.
     */
    public boolean isPageable() {
        return pageSize > 0 && pageNumber > 0;
    }

    public boolean isCountTotal() {
        return countTotal;
    }

    public void setCountTotal(boolean countTotal) {
        this.countTotal = countTotal;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    /**
     * Renames order-by items: an item equal to a pair's key becomes the pair's value.
     */
    @SuppressWarnings("unchecked")
    public void resetOrderBy(KVPair<String, String>... pairs) {
        if (orderBy == null || pairs == null) {
            return;
        }
        // Each item takes the value of the first pair whose key matches, and then the break stops.
        // So pairs a→b and b→c turn "a" into "b", not "c".
        for (int i = 0; i < orderBy.size(); i++) {
            for (KVPair<String, String> pair : pairs) {
                if (pair != null && orderBy.get(i).equals(pair.getKey())) {
                    orderBy.set(i, pair.getValue());
                    break;
                }
            }
        }
    }
}
