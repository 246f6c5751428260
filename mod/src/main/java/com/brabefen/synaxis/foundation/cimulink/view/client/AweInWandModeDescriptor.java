/*
 * Describes how one wand mode appears in the mode carousel, filling in defaults at construction so
 * rendering never has to handle a missing name, description or icon.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;

import java.util.List;

import net.minecraft.network.chat.Component;

/** UI metadata for one Awe-In-Wand mode, including its label and icon. */
public record AweInWandModeDescriptor(String id, Component displayName, List<Component> description, IGuiTexture icon) {

    /**
     * Rejects a null or blank id first, because the fallback name is built from it: a null display
     * name becomes gui.synaxis.awe_in_wand.mode.<id>.name, and a null or empty description becomes
     * a one-line list holding that name, stored by List.copyOf as an unmodifiable list.
     */
    public AweInWandModeDescriptor(String id, Component displayName, List<Component> description, IGuiTexture icon) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Awe-In-Wand mode descriptor requires an id");
        }
        displayName = displayName == null
                ? Component.translatable("gui.synaxis.awe_in_wand.mode." + id + ".name")
                : displayName;
        description = List.copyOf(description == null || description.isEmpty() ? List.of(displayName) : description);
        icon = icon == null ? Icons.SETTINGS : icon;
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
    }

    public String label() {
        return displayName.getString();
    }
}
