/*
 * Rebuilds a nested filter tree from JSON text or from an already decoded map, matching each
 * condition's key to the field metadata it was created with. Both inputs follow the same shape: an
 * entry holding a conds key becomes a FilterGroup whose entries are parsed recursively, and any
 * other entry becomes a FilterCond with an operator, a key and a list of values. Every group and
 * condition must carry cond_op as text, which is upper-cased and mapped to FilterOp.
 */
package com.gp.filter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Enums;
import com.google.common.collect.Lists;
import com.gp.exception.AbnormalException;
import com.gp.util.JsonUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * parser for filter object
 */
public class FilterParser {
    static Logger LOGGER = LoggerFactory.getLogger(FilterParser.class);

    public static final String COND_OP = "cond_op";

    public static final String COND_KEY = "cond_key";

    public static final String COND_VALS = "values";

    public static final String CONDS = "conds";

    private final List<FilterMeta> metas;

    protected FilterParser(List<FilterMeta> metas) {
        this.metas = metas;
    }

    /**
     * deserialize json string
     */
    public FilterGroup fromJson(String json) {
        FilterGroup group = null;
        // Malformed JSON is logged and yields null, while an AbnormalException from a conds value
        // that is not an array still reaches the caller.
        try {
            group = parseGroup(JsonUtils.JSON_MAPPER.readTree(json));
        } catch (JsonProcessingException e) {
            LOGGER.error("fail parse condition json", e);
        }
        return group;
    }

    /**
     * deserialize from map
     */
    public FilterGroup fromMap(Map<String, Object> map) {
        FilterGroup group = null;
        // Unlike fromJson, a null or empty map returns null without parsing.
        if (null != map && !map.isEmpty()) {
            group = parseGroup(map);
        }
        return group;
    }

    private FilterCond parseCond(JsonNode jsonNode) {
        FilterCond cond = new FilterCond();
        String op = jsonNode.path(COND_OP).textValue().toUpperCase();
        // The lookup is case-insensitive: "eq" becomes EQ, and an unknown name such as "xor"
        // becomes AND.
        FilterMeta.FilterOp _op = Enums.getIfPresent(FilterMeta.FilterOp.class, op).or(FilterMeta.FilterOp.AND);
        cond.setCondOp(_op);
        String condKey = jsonNode.path(COND_KEY).textValue();
        cond.setCondKey(condKey);

        // set meta
        FilterMeta meta = metas.stream().filter(m -> Objects.equals(m.getName(), condKey)).findFirst().orElse(null);
        // Only the first meta whose name equals cond_key is attached; with no match the condition
        // carries null.
        cond.setMeta(meta);

        // set value
        JsonNode valueNodes = jsonNode.path(COND_VALS);
        if (valueNodes.isArray()) {
            List<Object> values = Lists.newArrayList();
            // Numbers are kept as numbers and text as text, so [1, "2"] is read as [1, "2"].
            valueNodes.iterator().forEachRemaining(el -> values.add(el.isNumber() ? el.numberValue() : el.textValue()));
            cond.setValues(values);
        } else {
            // A scalar is wrapped in a one-element list; a missing values key, read as a missing
            // node whose text is null, gives a list holding one null.
            List<Object> values = Lists.newArrayList(valueNodes.isNumber() ? valueNodes.numberValue() : valueNodes.textValue());
            cond.setValues(values);
        }

        return cond;
    }

    private FilterGroup parseGroup(JsonNode jsonNode) {
        FilterGroup group = new FilterGroup();
        String op = jsonNode.path(COND_OP).textValue().toUpperCase();
        FilterMeta.FilterOp _op = Enums.getIfPresent(FilterMeta.FilterOp.class, op).or(FilterMeta.FilterOp.AND);
        group.setCondOp(_op);

        JsonNode condNodes = jsonNode.path(CONDS);
        // A missing conds key also fails here, because path returns a missing node that is not an
        // array.
        if (!condNodes.isArray()) {
            throw new AbnormalException("unexpected element, array is required");
        }

        Iterator<JsonNode> elements = condNodes.elements();

        // parse conditions
        List<FilterMeta.FilterEntry> conds = Lists.newArrayList();
        while (elements.hasNext()) {
            JsonNode node = elements.next();
            // Only the presence of conds decides the kind, so a node with both cond_key and conds
            // is read as a group.
            boolean isGroup = node.has(CONDS);
            FilterMeta.FilterEntry entry;
            if (isGroup) {
                entry = parseGroup(node);
            } else {
                entry = parseCond(node);
            }
            conds.add(entry);
        }
        group.setConds(conds);

        return group;
    }

    @SuppressWarnings("unchecked")
    private FilterCond parseCond(Map<String, Object> map) {

        FilterCond cond = new FilterCond();
        String op = ((String) map.get(COND_OP)).toUpperCase();
        FilterMeta.FilterOp _op = Enums.getIfPresent(FilterMeta.FilterOp.class, op).or(FilterMeta.FilterOp.AND);
        cond.setCondOp(_op);
        String condKey = (String) map.get(COND_KEY);
        cond.setCondKey(condKey);

        // set meta
        FilterMeta meta = metas.stream().filter(m -> Objects.equals(m.getName(), condKey)).findFirst().orElse(null);
        cond.setMeta(meta);

        // set value
        Object condVals = map.get(COND_VALS);
        if (condVals instanceof List) {
            List<Object> values = (List<Object>) condVals;
            // The caller's list is stored as the same object, so later changes to it show up in
            // the condition.
            cond.setValues(values);
        } else {
            // A single value, or null when the key is absent, becomes a one-element list.
            List<Object> values = Lists.newArrayList(condVals);
            cond.setValues(values);
        }

        return cond;
    }

    @SuppressWarnings("unchecked")
    private FilterGroup parseGroup(Map<String, Object> map) {
        FilterGroup group = new FilterGroup();
        String op = ((String) map.get(COND_OP)).toUpperCase();
        FilterMeta.FilterOp _op = Enums.getIfPresent(FilterMeta.FilterOp.class, op).or(FilterMeta.FilterOp.AND);
        group.setCondOp(_op);

        Object condsObj = map.get(CONDS);
        if (!(condsObj instanceof List)) {
            throw new AbnormalException("unexpected element, array is required");
        }

        List<Object> condNodes = (List<Object>) condsObj;

        // parse conditions
        List<FilterMeta.FilterEntry> conds = Lists.newArrayList();
        for (Object condObj : condNodes) {
            // Every element must be a map; anything else fails this cast with a
            // ClassCastException.
            Map<String, Object> cond = (Map<String, Object>) condObj;
            // containsKey counts a conds key mapped to null as a group, which then fails the array
            // check below.
            boolean isGroup = cond.containsKey(CONDS);
            FilterMeta.FilterEntry entry;
            if (isGroup) {
                entry = parseGroup(cond);
            } else {
                entry = parseCond(cond);
            }
            conds.add(entry);
        }
        group.setConds(conds);

        return group;
    }
}
