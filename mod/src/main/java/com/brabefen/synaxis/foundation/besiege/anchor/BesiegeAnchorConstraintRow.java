/*
 * Holds one constraint display row as plain strings, with a Codec that maps each component to a
 * snake_case field so rows can be serialized.
 */
package com.brabefen.synaxis.foundation.besiege.anchor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record BesiegeAnchorConstraintRow(
        String id,
        String displayName,
        String kind,
        String otherAnchor,
        String role,
        String status
) {
    /**
     * fieldOf makes all six fields required, so decoding fails when any of them is absent.
     */
    public static final Codec<BesiegeAnchorConstraintRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(BesiegeAnchorConstraintRow::id),
            Codec.STRING.fieldOf("display_name").forGetter(BesiegeAnchorConstraintRow::displayName),
            Codec.STRING.fieldOf("kind").forGetter(BesiegeAnchorConstraintRow::kind),
            Codec.STRING.fieldOf("other_anchor").forGetter(BesiegeAnchorConstraintRow::otherAnchor),
            Codec.STRING.fieldOf("role").forGetter(BesiegeAnchorConstraintRow::role),
            Codec.STRING.fieldOf("status").forGetter(BesiegeAnchorConstraintRow::status)
    ).apply(instance, BesiegeAnchorConstraintRow::new));

    public BesiegeAnchorConstraintRow {
        id = id == null ? "" : id;
        // This runs after id has been defaulted, so a blank display name shows the id, or "" when
        // both are null.
        displayName = displayName == null || displayName.isBlank() ? id : displayName;
        kind = kind == null ? "" : kind;
        otherAnchor = otherAnchor == null ? "" : otherAnchor;
        role = role == null ? "" : role;
        status = status == null ? "" : status;
    }
}
