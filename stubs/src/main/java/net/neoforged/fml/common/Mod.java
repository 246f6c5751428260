// Stand-in for NeoForge/FML: net.neoforged.fml.common.Mod, a plain placeholder written from this program's callers.
package net.neoforged.fml.common;

public @interface Mod {
}
