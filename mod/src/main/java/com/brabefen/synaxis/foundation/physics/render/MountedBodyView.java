/*
 * Carries an entity's mounted-body pose and the entity and eye positions in world and body-local
 * space. Null positions become zero vectors and a null body becomes an unavailable snapshot.
 */
package com.brabefen.synaxis.foundation.physics.render;

import com.brabefen.synaxis.foundation.physics.BodyId;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record MountedBodyView(
        BodyId bodyId,
        PhysicsRenderView body,
        Vector3dc entityPositionWorld,
        Vector3dc entityPositionLocal,
        Vector3dc eyePositionWorld,
        Vector3dc eyePositionLocal
) {
    /**
     * The body is replaced first so the id fallback below can read it. If both are null, the
     * snapshot constructor substitutes the overworld ground id.
     */
    public MountedBodyView {
        if (body == null) {
            body = PhysicsRenderSnapshot.unavailable(bodyId, 0L);
        }
        bodyId = bodyId == null ? body.bodyId() : bodyId;
        entityPositionWorld = copy(entityPositionWorld);
        entityPositionLocal = copy(entityPositionLocal);
        eyePositionWorld = copy(eyePositionWorld);
        eyePositionLocal = copy(eyePositionLocal);
    }

    public boolean available() {
        return body.available();
    }

    public boolean ground() {
        return body.ground();
    }

    private static Vector3d copy(Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }
}
