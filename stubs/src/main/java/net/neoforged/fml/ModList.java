// Stand-in for NeoForge/FML: net.neoforged.fml.ModList, a plain placeholder written from this program's callers.
package net.neoforged.fml;

public class ModList {
}
