// Stand-in for Minecraft: net.minecraft.client.player.LocalPlayer, a plain placeholder written from this program's callers.
package net.minecraft.client.player;

public class LocalPlayer {
}
