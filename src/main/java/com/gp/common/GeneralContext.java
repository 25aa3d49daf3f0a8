/*
 * Holds the state of one operation: a string-keyed bag of context data, an audit flag, and which
 * user applied which instruct to which object with which predicates. beginOperation overwrites the
 * four operation fields, and close clears the data and those fields, so the context can end a
 * try-with-resources block.
 */
package com.gp.common;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The context of an operation: the context data and the current operation.
 */
public class GeneralContext implements AutoCloseable {

    private final Map<String, Object> contextData = Maps.newHashMap();

    private boolean audit = false;

    private String username;
    private Instruct operation;
    private InfoId object;
    private Object predicates;

    public void enableAudit(boolean audit) {
        this.audit = audit;
    }

    public boolean isAudit() {
        return audit;
    }

    public void putContextData(String key, Object value) {
        contextData.put(key, value);
    }

    /**
     * A missing key gives null; a stored value of another type makes cast throw
     * ClassCastException.
     */
    public <T> T getContextData(String key, Class<T> clazz) {
        return clazz.cast(contextData.get(key));
    }

    /**
     * Records the current operation of the user on the object.
     */
    public void beginOperation(String username, Instruct operation, InfoId object, Object predicates) {
        this.username = username;
        this.operation = operation;
        this.object = object;
        this.predicates = predicates;
    }

    public String getUsername() {
        return username;
    }

    public Instruct getOperation() {
        return operation;
    }

    public InfoId getObject() {
        return object;
    }

    public Object getPredicates() {
        return predicates;
    }

    @Override
    public void close() {
        // The audit flag is not reset here.
        contextData.clear();
        username = null;
        operation = null;
        object = null;
        predicates = null;
    }
}
