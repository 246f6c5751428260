/*
 * Carries three flags that control how a body cluster is gathered, plus one preset factory.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

public record ConstraintClusterOptions(
        boolean includeGroundEdges,
        boolean traverseGround,
        boolean includeInactive
) {
    /**
     * Preset that keeps ground edges, does not walk onward through ground, and leaves out inactive
     * constraints.
     */
    public static ConstraintClusterOptions controlCraftDefault() {
        return new ConstraintClusterOptions(true, false, false);
    }
}
