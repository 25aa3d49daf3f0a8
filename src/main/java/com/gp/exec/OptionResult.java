package com.gp.exec;

/**
 * The value an inject function hands back.
 */
public class OptionResult {

    private final Object value;

    public OptionResult(Object value) {
        this.value = value;
    }

    public static OptionResult newResult(Object value) {
        return new OptionResult(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }
}
