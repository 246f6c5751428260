// Stand-in for Minecraft: net.minecraft.world.item.context.UseOnContext, a plain placeholder written from this program's callers.
package net.minecraft.world.item.context;

public class UseOnContext {
}
