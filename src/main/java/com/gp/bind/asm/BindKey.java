/*
 * Keys each bean in BindScanner's map by a class name and a name; the scanner builds the key from
 * a component's full and simple class names, and bean lookups match on the class name alone.
 */
package com.gp.bind.asm;

import java.util.Objects;

/**
 * The key of a registered bean: its class name and its name.
 */
public class BindKey {

    private final String className;

    private final String name;

    public BindKey(String className, String name) {
        this.className = className;
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BindKey)) return false;
        BindKey that = (BindKey) other;
        return Objects.equals(className, that.className) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys land in one map slot.
        return Objects.hash(className, name);
    }

    @Override
    public String toString() {
        return className + "#" + name;
    }
}
