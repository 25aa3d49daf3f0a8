package com.gp.exec;

import java.util.Objects;

/**
 * The key of an attribute of an exec context: a name and the class of the value.
 */
public class ExecAttrKey<T> {

    private final String name;

    private final Class<T> type;

    public ExecAttrKey(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ExecAttrKey)) return false;
        ExecAttrKey<?> that = (ExecAttrKey<?>) other;
        return Objects.equals(name, that.name) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }
}
