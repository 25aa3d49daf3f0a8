package com.gp.filter;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * condition group object
 */
public class FilterGroup implements FilterMeta.FilterEntry {

    /**
     * relationship operator between the different condition or group can be "and" or "or"
     */
    private FilterMeta.FilterOp condOp;

    /**
     * list of {@code FilterCond} dont have conditions if {@link FilterGroup#conds} is {@code null}
     */
    private List<FilterMeta.FilterEntry> conds = Lists.newArrayList();

    @Override
    public boolean isGroup() {
        // A group holds nested entries joined by condOp rather than a key and values.
        return true;
    }

    @Override
    public FilterMeta.FilterOp getCondOp() {
        return condOp;
    }

    public void setCondOp(FilterMeta.FilterOp condOp) {
        this.condOp = condOp;
    }

    public List<FilterMeta.FilterEntry> getConds() {
        return conds;
    }

    public void setConds(List<FilterMeta.FilterEntry> conds) {
        this.conds = conds;
    }

    /**
     * True when conds is null or empty; conds starts as an empty list, so null only arrives
     * through setConds.
     */
    public Boolean isEmpty() {
        return null == conds || conds.size() == 0;
    }
}
