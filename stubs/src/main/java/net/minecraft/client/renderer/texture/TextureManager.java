// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: a plain replacement written from this program's callers.
package net.minecraft.client.renderer.texture;

/** The client's loaded textures. (Nothing is loaded by the stand-in.) */
public class TextureManager {
    public TextureManager() {
    }
}
