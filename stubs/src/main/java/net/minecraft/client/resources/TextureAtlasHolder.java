// Stand-in for Minecraft's net.minecraft.client.resources.TextureAtlasHolder: a plain replacement written from this program's callers.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * A texture atlas stitched on resource reload from the sprites that the atlas info file
 * (atlases/<path>.json) lists. (The stand-in stitches nothing.)
 */
public abstract class TextureAtlasHolder implements PreparableReloadListener, AutoCloseable {
    private final TextureManager textureManager;
    private final ResourceLocation textureAtlasLocation;
    private final ResourceLocation atlasInfoLocation;

    public TextureAtlasHolder(TextureManager textureManager, ResourceLocation textureAtlasLocation, ResourceLocation atlasInfoLocation) {
        this.textureManager = textureManager;
        this.textureAtlasLocation = textureAtlasLocation;
        this.atlasInfoLocation = atlasInfoLocation;
    }

    public ResourceLocation getTextureAtlasLocation() {
        return textureAtlasLocation;
    }

    public ResourceLocation getAtlasInfoLocation() {
        return atlasInfoLocation;
    }

    @Override
    public void close() {
    }
}
