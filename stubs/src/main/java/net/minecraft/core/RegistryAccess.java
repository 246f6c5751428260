// Stand-in for Minecraft: net.minecraft.core.RegistryAccess, a plain placeholder written from this program's callers.
package net.minecraft.core;

public class RegistryAccess {
}
