// Stand-in for Registrate's com.tterrag.registrate.util.nullness.NonNullBiFunction: a plain replacement written from this program's callers.
package com.tterrag.registrate.util.nullness;

import java.util.function.BiFunction;

@FunctionalInterface
public interface NonNullBiFunction<T, U, R> extends BiFunction<T, U, R> {

    @Override
    R apply(T t, U u);
}
