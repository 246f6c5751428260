// Stand-in for Minecraft: net.minecraft.world.level.block.state.properties.Property, a plain placeholder written from this program's callers.
package net.minecraft.world.level.block.state.properties;

public class Property {
}
