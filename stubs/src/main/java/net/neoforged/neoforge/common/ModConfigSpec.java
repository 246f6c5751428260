// Stand-in for NeoForge/FML: net.neoforged.neoforge.common.ModConfigSpec, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
}
