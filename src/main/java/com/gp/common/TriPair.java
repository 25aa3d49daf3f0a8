/*
 * A triple whose left and middle are fixed at construction while right can be set later; as an
 * IPair it reports left as the key and middle as the value.
 */
package com.gp.common;

/**
 * Three values: left (the key), middle (the value) and right.
 */
public class TriPair<L, M, R> implements IPair<L, M> {

    private final L left;
    private final M middle;
    private R right;

    public TriPair(L left, M middle, R right) {
        this.left = left;
        this.middle = middle;
        this.right = right;
    }

    /**
     * Leaves right null until setRight is called.
     */
    public static <L, M, R> TriPair<L, M, R> newPair(L left, M middle) {
        return new TriPair<>(left, middle, null);
    }

    @Override
    public L getKey() {
        return left;
    }

    @Override
    public M getValue() {
        return middle;
    }

    public M getMiddle() {
        return middle;
    }

    public R getRight() {
        return right;
    }

    public void setRight(R right) {
        this.right = right;
    }
}
