// Stand-in for Minecraft: net.minecraft.world.level.block.state.StateDefinition, a plain placeholder written from this program's callers.
package net.minecraft.world.level.block.state;

public class StateDefinition {
}
