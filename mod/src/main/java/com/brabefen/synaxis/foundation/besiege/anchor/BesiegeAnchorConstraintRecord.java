/*
 * Describes a physics constraint that links two anchor block positions, together with the anchor
 * that owns it, its kind and a display label. The id defaults to encodeKey of the key, which needs
 * the key to have a block owner. contains, ownedBy and otherAnchor let the registry index a record
 * under every anchor it touches and present it from any of them.
 */
package com.brabefen.synaxis.foundation.besiege.anchor;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;

import java.util.Objects;

public record BesiegeAnchorConstraintRecord(
        String id,
        ConstraintKey key,
        WorldBlockPos ownerAnchor,
        WorldBlockPos anchorA,
        WorldBlockPos anchorB,
        ConstraintKind kind,
        String displayName
) {
    public BesiegeAnchorConstraintRecord {
        // The id is defaulted before the key null check, so a null key with a blank id fails
        // inside encodeKey, with a NullPointerException still naming "key".
        id = id == null || id.isBlank() ? encodeKey(key) : id;
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(ownerAnchor, "ownerAnchor");
        Objects.requireNonNull(anchorA, "anchorA");
        Objects.requireNonNull(anchorB, "anchorB");
        kind = kind == null ? ConstraintKind.GENERIC : kind;
        // A blank label falls back to the key's name, and a given label is trimmed.
        displayName = displayName == null || displayName.isBlank() ? key.name().toString() : displayName.trim();
    }

    public static BesiegeAnchorConstraintRecord of(
            ConstraintKey key,
            WorldBlockPos ownerAnchor,
            WorldBlockPos anchorA,
            WorldBlockPos anchorB,
            ConstraintKind kind,
            String displayName
    ) {
        return new BesiegeAnchorConstraintRecord(encodeKey(key), key, ownerAnchor, anchorA, anchorB, kind, displayName);
    }

    public boolean contains(WorldBlockPos anchor) {
        return anchorA.equals(anchor) || anchorB.equals(anchor) || ownerAnchor.equals(anchor);
    }

    public boolean ownedBy(WorldBlockPos anchor) {
        return ownerAnchor.equals(anchor);
    }

    public WorldBlockPos otherAnchor(WorldBlockPos anchor) {
        if (anchorA.equals(anchor)) {
            return anchorB;
        }
        if (anchorB.equals(anchor)) {
            return anchorA;
        }
        // This is reached when the anchor is neither end, for example when it is only the owner;
        // anchorA is then treated as the other side.
        return anchorA;
    }

    public static String encodeKey(ConstraintKey key) {
        Objects.requireNonNull(key, "key");
        // orElseThrow throws NoSuchElementException when the key has no block owner, so only
        // block-owned keys can be encoded.
        WorldBlockPos owner = key.blockOwner().orElseThrow();
        // For example, an owner at (1, 64, -3) whose dimension location prints as
        // minecraft:overworld, with a name printing as hinge, gives
        // "minecraft:overworld|1|64|-3|hinge".
        return owner.dimension().location() + "|" + owner.pos().getX() + "|" + owner.pos().getY() + "|" + owner.pos().getZ() + "|" + key.name();
    }
}
