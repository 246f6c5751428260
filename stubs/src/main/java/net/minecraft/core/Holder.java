// Stand-in for Minecraft: net.minecraft.core.Holder, a plain placeholder written from this program's callers.
package net.minecraft.core;

public class Holder {
}
