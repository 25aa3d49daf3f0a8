package com.gp.exec;

/**
 * The value an inject function hands back.
 */
public class OptionResult {

    private final Object value;

    public OptionResult(Object value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        return (T) value;
    }
}
