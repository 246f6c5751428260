// Stand-in for Minecraft: net.minecraft.util.StringRepresentable, a plain placeholder written from this program's callers.
package net.minecraft.util;

public interface StringRepresentable {
}
