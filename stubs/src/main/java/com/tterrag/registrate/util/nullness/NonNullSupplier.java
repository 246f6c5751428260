// Stand-in for Registrate: com.tterrag.registrate.util.nullness.NonNullSupplier, a plain placeholder written from this program's callers.
package com.tterrag.registrate.util.nullness;

public class NonNullSupplier {
}
