// Stand-in for Minecraft: net.minecraft.client.multiplayer.ClientLevel, a plain placeholder written from this program's callers.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
