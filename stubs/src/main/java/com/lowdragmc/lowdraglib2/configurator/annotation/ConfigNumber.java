// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.configurator.annotation.ConfigNumber: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.configurator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a number field as configurable, with its range and kind. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigNumber {
    double[] range() default {-Double.MAX_VALUE, Double.MAX_VALUE};

    double wheel() default 0;

    Type type() default Type.AUTO;

    enum Type {
        AUTO, BYTE, SHORT, INTEGER, LONG, FLOAT, DOUBLE
    }
}
