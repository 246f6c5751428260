// Stand-in for Minecraft: net.minecraft.core.Position, a plain placeholder written from this program's callers.
package net.minecraft.core;

public class Position {
}
