package com.gp.sql.update;

import com.gp.db.BaseHandle;

import java.util.Map;

/**
 * Runs the statement built by an UpdateBuilder on a handle. The SQL is rebuilt from the builder on
 * every update call.
 */
public class UpdateBinder {
    
    private final UpdateBuilder builder;
    private final BaseHandle baseHandle;
    
    protected UpdateBinder(UpdateBuilder builder, BaseHandle baseHandle) {
        this.builder = builder;
        this.baseHandle = baseHandle;
    }
    
    public int update(Object... params) {
        return baseHandle.update(builder.build(), params);
    }
    
    public int update(Map<String, Object> params) {
        return baseHandle.update(builder.build(), params);
    }
}
