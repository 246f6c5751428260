// Stand-in for Minecraft: net.minecraft.world.level.block.state.properties.EnumProperty, a plain placeholder written from this program's callers.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty {
}
