/*
 * Names a tracked slot by resource id; two slots with equal ids are equal, and SELF and COMPANION
 * are predefined slots.
 */
package com.brabefen.synaxis.foundation.physics.redirect;

import com.brabefen.synaxis.Synaxis;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record TrackSlot(ResourceLocation id) {
    public static final TrackSlot SELF      = new TrackSlot(Synaxis.id("self"));
    public static final TrackSlot COMPANION = new TrackSlot(Synaxis.id("companion"));

    public TrackSlot {
        id = Objects.requireNonNull(id, "id");
    }
}
