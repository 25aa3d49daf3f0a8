/*
 * Each constant pairs a schema with a directive, and toString joins them as "schema:directive",
 * for example "sec:auth". That string is the key under which the static block registers every
 * constant in cacheMap. getInstruct resolves such a string back to its instruct and falls back to
 * UN_KWN when the key is absent. putInstruct lets other Instruct implementations join the same
 * lookup.
 */
package com.gp.common;

import com.google.common.collect.Maps;

import java.util.Map;

public enum Instructs implements Instruct {
    SEC_AUTH("sec", "auth"),
    SEC_SOFF("sec", "soff"),
    SEC_STKN("sec", "stkn"),
    SEC_VTKN("sec", "vtkn"),

    SYN_EXTN("syn", "extn"),
    SYN_INTN("syn", "intn"),

    UN_KWN("un", "kwn");

    private final String schema, directive;
    /**
     * This must stay declared above the static block: enum statics initialise in textual order, so
     * putInstruct would otherwise meet a null map.
     */
    private static Map<String, Instruct> cacheMap = Maps.newHashMap();

    static { putInstruct(values()); }

    Instructs(final String schema, final String directive) {this.schema = schema; this.directive = directive;}

    public String schema() { return this.schema;}

    public String directive() { return this.directive;}

    @Override
    public String toString() {return this.schema + ":" + this.directive;}

    public static Instruct getInstruct(String instruct) {
        Instruct op = cacheMap.get(instruct);
        return op == null ? UN_KWN : op;
    }

    /**
     * A later instruct with the same "schema:directive" key replaces the earlier one.
     */
    public static void putInstruct(Instruct...instructs) {
        for (Instruct inst: instructs) {
            cacheMap.put(inst.toString(), inst);
        }
    }
}
