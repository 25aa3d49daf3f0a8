/*
 * Pairs a name with a typed value; both are final and set once by the constructor.
 */
package com.gp.exec;

/**
 * A named argument of an action.
 */
public class OptionArg<T> {

    private final String name;

    private final T value;

    public OptionArg(String name, T value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Same as the constructor, with T inferred from the value.
     */
    public static <T> OptionArg<T> newArg(String name, T value) {
        return new OptionArg<>(name, value);
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
