// Stand-in for Catnip's net.createmod.catnip.render.BindableTexture: a plain replacement written from this program's callers.
package net.createmod.catnip.render;

import net.minecraft.resources.ResourceLocation;

/** A texture known by its location. */
public interface BindableTexture {
    ResourceLocation getLocation();
}
