/*
 * An immutable description of who runs a piece of Cimulink logic: its endpoint and address, the
 * physics body it sits on, an anchor point and a physics snapshot. EMPTY stands for no owner.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record CimulinkExecutionOwner(
        EndpointId endpointId,
        EndpointAddress address,
        BodyId bodyId,
        Vector3dc modelAnchor,
        PhysicsSnapshot physics
) {
    public static final CimulinkExecutionOwner EMPTY = new CimulinkExecutionOwner(
            null,
            null,
            null,
            new Vector3d(),
            PhysicsSnapshot.EMPTY
    );

    public CimulinkExecutionOwner {
        // The anchor is copied into a fresh vector, so later changes to the caller's vector can't
        // reach the record; a null anchor becomes the origin.
        modelAnchor = modelAnchor == null ? new Vector3d() : new Vector3d(modelAnchor);
        physics = physics == null ? PhysicsSnapshot.EMPTY : physics;
    }

    public static CimulinkExecutionOwner empty() {
        return EMPTY;
    }

    /**
     * An endpoint id and an address are enough to count as present; body and physics may be
     * missing. EMPTY is therefore never present.
     */
    public boolean present() {
        return endpointId != null && address != null;
    }

    public boolean hasPhysics() {
        return physics != null && !physics.isEmpty();
    }
}
