// Stand-in for Minecraft: net.minecraft.util.Mth, a plain placeholder written from this program's callers.
package net.minecraft.util;

public class Mth {
}
