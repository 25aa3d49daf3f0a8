/*
 * Runs the SQL text produced by an UpdateBuilder against a handle taken from the supplier. Each
 * call opens one handle and closes it afterwards. The builder is rendered again on every call, so
 * changes made to it after binding show up in the next update.
 */
package com.gp.sql.update;

import com.gp.db.BaseHandle;

import java.util.Map;
import java.util.function.Supplier;

public class UpdateBinder {
    
    private final UpdateBuilder builder;
    /**
     * Called once per update; the handle it returns is closed by try-with-resources when the
     * statement finishes, including when it throws.
     */
    private final Supplier<BaseHandle> handles;
    
    protected UpdateBinder(UpdateBuilder builder, Supplier<BaseHandle> handles) {
        this.builder = builder;
        this.handles = handles;
    }
    
    public int update(Object... params) {
        try (BaseHandle baseHandle = handles.get()) {
            // Positional parameters fill the "?" placeholders in the order the columns and
            // conditions appear in the built SQL.
            return baseHandle.update(builder.build(), params);
        }
    }
    
    public int update(Map<String, Object> params) {
        try (BaseHandle baseHandle = handles.get()) {
            return baseHandle.update(builder.build(), params);
        }
    }
}
