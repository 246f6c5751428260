// Stand-in for Minecraft: net.minecraft.core.component.DataComponents, a plain placeholder written from this program's callers.
package net.minecraft.core.component;

public class DataComponents {
}
