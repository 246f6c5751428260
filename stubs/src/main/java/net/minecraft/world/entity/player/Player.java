// Stand-in for Minecraft: net.minecraft.world.entity.player.Player, a plain placeholder written from this program's callers.
package net.minecraft.world.entity.player;

public class Player {
}
