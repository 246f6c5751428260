// Stand-in for Registrate's com.tterrag.registrate.util.nullness.NonNullFunction: a plain replacement written from this program's callers.
package com.tterrag.registrate.util.nullness;

import java.util.function.Function;

@FunctionalInterface
public interface NonNullFunction<T, R> extends Function<T, R> {

    @Override
    R apply(T t);
}
