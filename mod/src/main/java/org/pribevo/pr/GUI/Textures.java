package org.pribevo.pr.GUI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.TextureAtlasHolder;
import net.minecraft.resources.ResourceLocation;

import org.pribevo.pr.C6C;

/**
 * The mod's GUI sprite atlas, c6c:textures/atlas/gui.png, stitched on every client resource reload
 * from the sprites listed in assets/c6c/atlases/gui.json. Client only.
 */
public class Textures {
    public static final Textures INSTANCE = new Textures();
    public static final ResourceLocation ATLAS = C6C.id("textures/atlas/gui.png");

    private TextureAtlasHolder spriteUploader;

    private Textures() {}

    /**
     * Made on first use, when the client's texture manager exists; C6CClient registers it as a
     * reload listener.
     */
    public TextureAtlasHolder getSpriteUploader() {
        if (spriteUploader == null) {
            spriteUploader = new TextureAtlasHolder(Minecraft.getInstance().getTextureManager(), ATLAS, C6C.id("gui")) {};
        }
        return spriteUploader;
    }
}
