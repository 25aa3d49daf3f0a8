package com.gp.common;

import java.util.Objects;

/**
 * An instruct is a directive within a schema, e.g. "sec:auth".
 */
public interface Instruct {

    String schema();

    String directive();

    /**
     * Two instructs are equal when their schema and directive are.
     */
    default boolean equals(Instruct other) {
        return null != other && Objects.equals(schema(), other.schema()) && Objects.equals(directive(), other.directive());
    }
}
