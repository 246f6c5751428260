/*
 * Callback invoked with the context of each topology change.
 */
package com.brabefen.synaxis.foundation.physics.constraint.topology;

@FunctionalInterface
public interface ConstraintTopologyListener {
    void onTopologyChanged(ConstraintTopologyContext context);
}
