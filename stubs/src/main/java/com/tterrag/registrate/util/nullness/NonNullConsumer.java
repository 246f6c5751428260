// Stand-in for Registrate's com.tterrag.registrate.util.nullness.NonNullConsumer: a plain replacement written from this program's callers.
package com.tterrag.registrate.util.nullness;

import java.util.function.Consumer;

@FunctionalInterface
public interface NonNullConsumer<T> extends Consumer<T> {

    @Override
    void accept(T t);
}
