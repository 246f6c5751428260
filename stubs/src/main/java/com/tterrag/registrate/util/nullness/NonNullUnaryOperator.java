// Stand-in for Registrate's com.tterrag.registrate.util.nullness.NonNullUnaryOperator: a plain replacement written from this program's callers.
package com.tterrag.registrate.util.nullness;

@FunctionalInterface
public interface NonNullUnaryOperator<T> extends NonNullFunction<T, T> {

    static <T> NonNullUnaryOperator<T> identity() {
        return t -> t;
    }
}
