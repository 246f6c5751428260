/*
 * Identifies a constraint by the block position that owns it plus a resource-location name.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import net.minecraft.resources.ResourceLocation;

public record ConstraintKey(
        WorldBlockPos owner,
        ResourceLocation name
) {
}
