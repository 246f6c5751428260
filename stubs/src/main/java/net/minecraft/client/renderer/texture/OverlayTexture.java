// Stand-in for Minecraft: net.minecraft.client.renderer.texture.OverlayTexture, a plain placeholder written from this program's callers.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
