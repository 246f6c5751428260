// Stand-in for Minecraft: net.minecraft.client.Minecraft, a plain placeholder written from this program's callers.
package net.minecraft.client;

public class Minecraft {
}
