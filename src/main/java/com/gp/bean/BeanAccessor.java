package com.gp.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the cached meta of bean classes.
 */
public class BeanAccessor {

    private static final Map<Class<?>, BeanMeta> META_CACHE = new ConcurrentHashMap<>();

    private BeanAccessor() {}

    public static BeanMeta getBeanMeta(Class<?> clazz) {
        return META_CACHE.computeIfAbsent(clazz, BeanMeta::new);
    }
}
