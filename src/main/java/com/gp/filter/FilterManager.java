/*
 * Keeps, per schema name, the filter metadata that a builder callback declares, and hands that
 * list to a new FilterParser when a filter arrives as JSON text or as a map. A schema must be
 * registered through build before parse is called for it, since parse looks its metadata up by
 * name; the parser's FilterGroup tree is returned as is.
 */
package com.gp.filter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class FilterManager {
    private static FilterManager instance;
    private final Map<String, List<FilterMeta>> filterMap = Maps.newHashMap();

    private FilterManager() {

    }

    /**
     * Created on the first call, and the same instance is returned afterwards.
     */
    public static FilterManager instance() {
        if (null == instance) {
            instance = new FilterManager();
        }
        return instance;
    }

    public List<FilterMeta> getFilterMetas(String schema) {
        return filterMap.get(schema);
    }

    /**
     * parse json string to filter group
     */
    public FilterGroup parse(String schema, String json) {
        FilterParser parser = new FilterParser(filterMap.get(schema));
        return parser.fromJson(json);
    }

    /**
     * parse map to filter group
     */
    public FilterGroup parse(String schema, Map<String, Object> map) {
        FilterParser parser = new FilterParser(filterMap.get(schema));
        return parser.fromMap(map);
    }

    /**
     * filter builder
     */
    public List<FilterMeta> build(String schema, Consumer<FilterBuilder> consumer) {
        FilterBuilder builder = new FilterBuilder();
        consumer.accept(builder);
        // Replaces any list registered earlier under the same schema; the stored list and the
        // returned list are one object.
        filterMap.put(schema, builder.metas);
        return builder.metas;
    }

    public class FilterBuilder {
        List<FilterMeta> metas = Lists.newArrayList();

        /**
         * add filter
         */
        public FilterBuilder filter(String name, FilterMeta.FilterType type, FilterMeta.FilterOp... ops) {
            FilterMeta meta = new FilterMeta();
            meta.setName(name);
            meta.setType(type);
            // Duplicate operators collapse into one set entry, and passing none leaves an empty
            // set.
            meta.setOperators(Sets.newHashSet(ops));
            metas.add(meta);
            return this;
        }

        public FilterBuilder filter(String name, FilterMeta.FilterType type, CondBuilder builder, FilterMeta.FilterOp... ops) {
            FilterMeta meta = new FilterMeta();
            meta.setName(name);
            meta.setType(type);
            meta.setOperators(Sets.newHashSet(ops));
            // Only this overload sets the custom condition builder; metas made by the other
            // overload keep a null one.
            meta.builder = builder;
            metas.add(meta);
            return this;
        }
    }
}
