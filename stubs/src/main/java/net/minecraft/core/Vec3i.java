// Stand-in for Minecraft: net.minecraft.core.Vec3i, a plain placeholder written from this program's callers.
package net.minecraft.core;

public class Vec3i {
}
