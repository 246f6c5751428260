// Stand-in for Minecraft: net.minecraft.world.item.Items, a plain placeholder written from this program's callers.
package net.minecraft.world.item;

public class Items {
}
