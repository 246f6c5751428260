// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.util.Function4: a plain replacement written from this program's callers.
package com.mojang.datafixers.util;

/** A function of 4 arguments (record codecs pass their decoded fields to one). */
@FunctionalInterface
public interface Function4<T1, T2, T3, T4, R> {
    R apply(T1 t1, T2 t2, T3 t3, T4 t4);
}
