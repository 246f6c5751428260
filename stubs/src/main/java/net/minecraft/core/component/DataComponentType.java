// Stand-in for Minecraft: net.minecraft.core.component.DataComponentType, a plain placeholder written from this program's callers.
package net.minecraft.core.component;

public class DataComponentType {
}
