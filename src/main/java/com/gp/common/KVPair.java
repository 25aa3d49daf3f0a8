/*
 * A mutable pair: both setters change it in place, and either part may be null.
 */
package com.gp.common;

/**
 * A mutable key value pair.
 */
public class KVPair<K, V> implements IPair<K, V> {

    private K key;
    private V value;

    public KVPair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> KVPair<K, V> newPair(K key, V value) {
        return new KVPair<>(key, value);
    }

    /**
     * Starts with a null value, which setValue can fill later.
     */
    public static <K, V> KVPair<K, V> newPair(K key) {
        return new KVPair<>(key, null);
    }

    @Override
    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    @Override
    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
