// Stand-in for NeoForge/FML: net.neoforged.neoforge.registries.NeoForgeRegistries, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
}
