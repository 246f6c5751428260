// Stand-in for Minecraft: net.minecraft.client.renderer.RenderStateShard, a plain placeholder written from this program's callers.
package net.minecraft.client.renderer;

public class RenderStateShard {
}
