package com.gp.bind;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that BindScanner creates and registers; the lower priority is created first.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BindComponent {

    /**
     * A negative priority means the one of Services.calcPriority.
     */
    int priority() default -1;
}
