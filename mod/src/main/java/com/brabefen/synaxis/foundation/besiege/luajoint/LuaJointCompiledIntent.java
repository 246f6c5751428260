/*
 * Pairs a script-declared joint intent with what the compiler resolved for it: the constraint key,
 * the physics spec, and the owner and two frame anchor records. The installer reads the key and
 * spec to place the physics constraint, and the anchors' owners to record it in the level
 * registry.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRecord;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;

import java.util.Objects;

public record LuaJointCompiledIntent(LuaJointIntent intent,
                                     ConstraintKey key,
                                     ConstraintSpec spec,
                                     BesiegeAnchorRecord ownerAnchor,
                                     BesiegeAnchorRecord anchorA,
                                     BesiegeAnchorRecord anchorB) {
    /**
     * All six components are required; a null fails construction with a `NullPointerException`
     * naming the missing component.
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
