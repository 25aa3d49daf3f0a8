package com.gp.common;

/**
 * A key and its value.
 */
public interface IPair<K, V> {

    K getKey();

    V getValue();
}
