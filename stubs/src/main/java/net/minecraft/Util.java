// Stand-in for Minecraft: net.minecraft.Util, a plain placeholder written from this program's callers.
package net.minecraft;

public class Util {
}
