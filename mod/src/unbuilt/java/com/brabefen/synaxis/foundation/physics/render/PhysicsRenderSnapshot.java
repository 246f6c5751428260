/*
 * Pose snapshot of one physics body for rendering, built from a body view, as identity ground, or
 * as an unavailable placeholder. The compact constructor copies each vector, quaternion and matrix
 * and replaces nulls with identity values, so the factories and callers may pass shared or missing
 * objects without the snapshot tracking later changes.
 */
package com.brabefen.synaxis.foundation.physics.render;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record PhysicsRenderSnapshot(
        BodyId bodyId,
        Vector3dc positionWorld,
        Vector3dc centerOfMassLocal,
        Quaterniondc orientation,
        Vector3dc scale,
        Matrix4dc bodyToWorld,
        Matrix4dc worldToBody,
        long sequence,
        PhysicsPoseAvailability availability
) implements PhysicsRenderView {
    public PhysicsRenderSnapshot {
        // A null id becomes the overworld ground id, so ground() is then true even for an
        // UNAVAILABLE snapshot.
        bodyId = bodyId == null ? BodyId.ground(Level.OVERWORLD) : bodyId;
        positionWorld = positionWorld == null ? new Vector3d() : new Vector3d(positionWorld);
        centerOfMassLocal = centerOfMassLocal == null ? new Vector3d() : new Vector3d(centerOfMassLocal);
        orientation = orientation == null ? new Quaterniond() : new Quaterniond(orientation);
        scale = scale == null ? new Vector3d(1.0, 1.0, 1.0) : new Vector3d(scale);
        bodyToWorld = bodyToWorld == null ? new Matrix4d() : new Matrix4d(bodyToWorld);
        worldToBody = worldToBody == null ? new Matrix4d() : new Matrix4d(worldToBody);
        // Null availability defaults to UNAVAILABLE, which available() reports as unusable.
        availability = availability == null ? PhysicsPoseAvailability.UNAVAILABLE : availability;
    }

    public static PhysicsRenderSnapshot fromBodyView(PhysicsBodyView view) {
        if (view == null || view.isEmpty()) {
            // A null or empty view yields an unavailable snapshot with the overworld ground id and
            // sequence 0.
            return unavailable(BodyId.ground(Level.OVERWORLD), 0L);
        }
        // The scalar scale is copied to x, y and z; availability is GROUND for ground ids and
        // AVAILABLE otherwise.
        return new PhysicsRenderSnapshot(
                view.bodyId(),
                view.positionWorld(),
                view.centerOfMassModel(),
                view.orientation(),
                new Vector3d(view.scale(), view.scale(), view.scale()),
                view.bodyToWorld(),
                view.worldToBody(),
                view.sequence(),
                view.bodyId().isGround() ? PhysicsPoseAvailability.GROUND : PhysicsPoseAvailability.AVAILABLE
        );
    }

    public static PhysicsRenderSnapshot identityGround(Level level) {
        // A null level maps to the overworld with sequence 0; otherwise the level's game time
        // becomes the sequence.
        ResourceKey<Level> dimension = level == null ? Level.OVERWORLD : level.dimension();
        long sequence = level == null ? 0L : level.getGameTime();
        return identityGround(BodyId.ground(dimension), sequence);
    }

    public static PhysicsRenderSnapshot identityGround(BodyId bodyId, long sequence) {
        // All transforms are identity and scale is 1, so local and world coordinates coincide.
        return new PhysicsRenderSnapshot(
                bodyId == null ? BodyId.ground(Level.OVERWORLD) : bodyId,
                new Vector3d(),
                new Vector3d(),
                new Quaterniond(),
                new Vector3d(1.0, 1.0, 1.0),
                new Matrix4d(),
                new Matrix4d(),
                sequence,
                PhysicsPoseAvailability.GROUND
        );
    }

    public static PhysicsRenderSnapshot unavailable(BodyId bodyId, long sequence) {
        // Uses the same identity values as ground but is marked UNAVAILABLE; a null id is replaced
        // by the constructor.
        return new PhysicsRenderSnapshot(
                bodyId,
                new Vector3d(),
                new Vector3d(),
                new Quaterniond(),
                new Vector3d(1.0, 1.0, 1.0),
                new Matrix4d(),
                new Matrix4d(),
                sequence,
                PhysicsPoseAvailability.UNAVAILABLE
        );
    }
}
