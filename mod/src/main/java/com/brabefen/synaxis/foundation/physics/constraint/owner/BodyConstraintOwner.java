/*
 * Identifies a constraint owner by a physics body plus a slot key, so different slots on the same
 * body give different ids. The dimension comes from the body, and the stable id joins the
 * dimension key, body id and slot with '|'. Both components must be non-null.
 */
package com.brabefen.synaxis.foundation.physics.constraint.owner;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record BodyConstraintOwner(BodyId body, ResourceLocation slot) implements ConstraintOwner {

    public static final ResourceLocation TYPE = Synaxis.id("body");

    public BodyConstraintOwner {
        Objects.requireNonNull(body, "body");
        Objects.requireNonNull(slot, "slot");
    }

    @Override
    public ResourceKey<Level> dimension() {
        return body.dimension();
    }

    @Override
    public ResourceLocation type() {
        return TYPE;
    }

    @Override
    public String stableId() {
        return body.dimension().location() + "|" + body.id() + "|" + slot;
    }
}
