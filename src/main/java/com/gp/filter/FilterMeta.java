/*
 * Describes one filterable field by name, value type, allowed operators and an optional custom
 * condition builder, and declares the entry interface shared by groups and conditions in a parsed
 * filter tree.
 */
package com.gp.filter;

import com.google.common.base.Objects;

import java.util.Set;

/**
 * filter meta class constrains field filter information
 */
public class FilterMeta {
    /**
     * Package-private so FilterManager.FilterBuilder can assign it; it stays null unless a builder
     * is passed.
     */
    CondBuilder builder;
    FilterType type;
    String name;

    Set<FilterOp> operators;


    public FilterType getType() {
        return type;
    }

    public void setType(FilterType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<FilterOp> getOperators() {
        return operators;
    }

    public void setOperators(Set<FilterOp> operators) {
        this.operators = operators;
    }

    /**
     * filter type
     */
    public static enum FilterType {
        DATE,
        DATETIME,
        TEXT,
        NUMBER
    }

    /**
     * filter option (aka relationship operator)
     */
    public static enum FilterOp {
        /**
         * Parsing falls back to AND when an operator name matches none of these constants.
         */
        AND,
        OR,
        EQ,
        NEQ,
        GT,
        GEQ,
        LT,
        LEQ,
        IN,
        LIKE
    }

    /**
     * interface that group {@link FilterGroup} and condition {@link FilterCond} implement
     */
    public static interface FilterEntry {

        default String getParamName() {
            int hash = Objects.hashCode(this);
            // Named after the absolute hash, so a hash of -42 gives param42.
            return "param" + Math.abs(hash);
        }

        boolean isGroup();

        FilterOp getCondOp();
    }
}
