// Stand-in for NeoForge/FML: net.neoforged.fml.config.ModConfig, a plain placeholder written from this program's callers.
package net.neoforged.fml.config;

public class ModConfig {
}
