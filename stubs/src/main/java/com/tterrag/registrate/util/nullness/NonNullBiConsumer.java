// Stand-in for Registrate's com.tterrag.registrate.util.nullness.NonNullBiConsumer: a plain replacement written from this program's callers.
package com.tterrag.registrate.util.nullness;

import java.util.function.BiConsumer;

@FunctionalInterface
public interface NonNullBiConsumer<T, U> extends BiConsumer<T, U> {

    @Override
    void accept(T t, U u);
}
