package com.gp.exec;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The attributes of one execution: single values and lists of items, each under its key.
 */
public class ExecContext {

    private final Map<ExecAttrKey<?>, Object> attrs = Maps.newHashMap();

    private final Map<ExecAttrKey<?>, List<Object>> items = Maps.newHashMap();

    public static ExecContext newContext() {
        return new ExecContext();
    }

    public static <T> ExecAttrKey<T> itemKey(String name, Class<T> clazz) {
        return new ExecAttrKey<>(name, clazz);
    }

    public <T> void set(ExecAttrKey<T> key, T value) {
        attrs.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ExecAttrKey<T> key) {
        return (T) attrs.get(key);
    }

    /**
     * Appends the items to the list of the key.
     */
    @SafeVarargs
    public final <T> void add(ExecAttrKey<T> key, T... values) {
        List<Object> list = items.computeIfAbsent(key, k -> Lists.newArrayList());
        Collections.addAll(list, values);
    }

    /**
     * The list of the key, empty when nothing was added.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> list(ExecAttrKey<T> key) {
        List<Object> list = items.get(key);
        return null == list ? Collections.emptyList() : (List<T>) list;
    }

    public void clear() {
        attrs.clear();
        items.clear();
    }
}
