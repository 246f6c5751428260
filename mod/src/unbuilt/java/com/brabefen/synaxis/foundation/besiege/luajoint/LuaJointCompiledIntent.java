/*
 * Pairs a script intent with the constraint key and spec built for it and the three anchor records
 * it resolved to: owner, side A and side B.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRecord;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintSpec;

import java.util.Objects;

public record LuaJointCompiledIntent(
    LuaJointIntent intent,
    ConstraintKey key,
    ConstraintSpec spec,
    BesiegeAnchorRecord ownerAnchor,
    BesiegeAnchorRecord anchorA,
    BesiegeAnchorRecord anchorB
) {
    /**
     * All six parts are required; a null one fails construction with a NullPointerException naming
     * that component.
     */
    public LuaJointCompiledIntent {
        Objects.requireNonNull(intent, "intent");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        Objects.requireNonNull(ownerAnchor, "ownerAnchor");
        Objects.requireNonNull(anchorA, "anchorA");
        Objects.requireNonNull(anchorB, "anchorB");
    }
}
