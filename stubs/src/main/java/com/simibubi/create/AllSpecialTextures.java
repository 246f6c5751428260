// Stand-in for Create's com.simibubi.create.AllSpecialTextures: a plain replacement written from this program's callers.
package com.simibubi.create;

import net.createmod.catnip.render.BindableTexture;

import net.minecraft.resources.ResourceLocation;

/** Textures used on outlines and overlays. */
public enum AllSpecialTextures implements BindableTexture {
    BLANK("blank.png"),
    CHECKERED("checkerboard.png"),
    THIN_CHECKERED("thin_checkerboard.png"),
    CUTOUT_CHECKERED("cutout_checkerboard.png"),
    HIGHLIGHT_CHECKERED("highlighted_checkerboard.png"),
    SELECTION("selection.png"),
    GLUE("glue.png");

    private final ResourceLocation location;

    AllSpecialTextures(String filename) {
        this.location = Create.asResource("textures/special/" + filename);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }
}
