/*
 * Describes one joint requested by a script: a name, a kind, two frame intents, an owner anchor, a
 * contacts flag and a set of locked axes, all normalized when constructed.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorAddress;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public record LuaJointIntent(
        String name,
        LuaJointKind kind,
        LuaJointFrameIntent frameA,
        LuaJointFrameIntent frameB,
        BesiegeAnchorAddress owner,
        boolean contactsEnabled,
        Set<ConstraintAxis> lockedAxes
) {

    public LuaJointIntent {
        name = requireName(name);
        kind = kind == null ? LuaJointKind.GENERIC : kind;
        Objects.requireNonNull(frameA, "frameA");
        Objects.requireNonNull(frameB, "frameB");
        // A missing owner defaults to frame A's anchor address, so the joint's key is scoped to
        // that anchor's owner.
        owner = owner == null ? frameA.address() : owner;
        lockedAxes = immutableAxes(lockedAxes);
    }

    private static String requireName(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Lua joint name cannot be blank");
        }
        return normalized;
    }

    /**
     * Copies into an EnumSet wrapped as unmodifiable, so later changes to the caller's set don't
     * reach the record; null yields an empty set.
     */
    private static Set<ConstraintAxis> immutableAxes(Set<ConstraintAxis> axes) {
        EnumSet<ConstraintAxis> copy = EnumSet.noneOf(ConstraintAxis.class);
        if (axes != null) {
            copy.addAll(axes);
        }
        return Collections.unmodifiableSet(copy);
    }
}
