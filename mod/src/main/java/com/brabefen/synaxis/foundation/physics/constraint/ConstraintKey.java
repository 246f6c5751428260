/*
 * Identifies a constraint by its owner plus a ResourceLocation name. As a record, two keys are
 * equal when both parts are equal.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.owner.BlockConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.owner.ConstraintOwner;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Stable generic identity for one constraint on a physics body. */
public record ConstraintKey(
    ConstraintOwner owner,
    ResourceLocation name
) {
    public ConstraintKey {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(name, "name");
    }

    /**
     * Convenience constructor that wraps a block position in a BlockConstraintOwner.
     */
    public ConstraintKey(WorldBlockPos owner, ResourceLocation name) {
        this(new BlockConstraintOwner(owner), name);
    }

    /**
     * Delegates to the owner, which decides whether it has a block position.
     */
    public Optional<WorldBlockPos> blockOwner() {
        return owner.blockPos();
    }
}
