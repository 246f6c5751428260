// Stand-in for NeoForge/FML: net.neoforged.neoforge.registries.DeferredItem, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.registries;

public class DeferredItem {
}
