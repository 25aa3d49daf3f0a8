package com.gp.bind;

/**
 * Gives a class access to the beans registered with BindScanner.
 */
public interface IBeanBinder {

    default <T> T getBean(Class<T> clazz) {
        return BindScanner.instance().getBean(clazz);
    }
}
