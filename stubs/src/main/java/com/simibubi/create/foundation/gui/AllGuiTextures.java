// Stand-in for Create's com.simibubi.create.foundation.gui.AllGuiTextures: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.gui;

import com.simibubi.create.Create;

import net.minecraft.resources.ResourceLocation;

/** Regions of Create's GUI texture sheets. */
public enum AllGuiTextures {
    /**
     * Only this one region exists in this stub; Create's own enum lists many GUI texture regions.
     */
    HUD_BACKGROUND("overlay", 0, 0, 16, 16);

    public final ResourceLocation location;
    private final int startX;
    private final int startY;
    private final int width;
    private final int height;

    AllGuiTextures(String sheet, int startX, int startY, int width, int height) {
        this.location = Create.asResource("textures/gui/" + sheet + ".png");
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
