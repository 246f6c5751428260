// Stand-in for Minecraft: net.minecraft.resources.RegistryOps, a plain placeholder written from this program's callers.
package net.minecraft.resources;

public class RegistryOps {
}
