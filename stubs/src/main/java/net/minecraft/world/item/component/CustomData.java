// Stand-in for Minecraft: net.minecraft.world.item.component.CustomData, a plain placeholder written from this program's callers.
package net.minecraft.world.item.component;

public class CustomData {
}
