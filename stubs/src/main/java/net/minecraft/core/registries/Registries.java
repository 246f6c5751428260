// Stand-in for Minecraft: net.minecraft.core.registries.Registries, a plain placeholder written from this program's callers.
package net.minecraft.core.registries;

public class Registries {
}
