/*
 * Holds one immutable-style render pose for a physics body: identity, position, centre of mass,
 * orientation, scale, velocities, both transform matrices, bounds, a sequence number and an
 * availability state. The compact constructor copies each vector, quaternion, matrix and box into
 * a fresh JOML object, or substitutes a neutral default when one is null. Callers either pass
 * values directly, copy them from a PhysicsBodyView through fromBodyView, or build placeholders
 * through identityGround and unavailable. Those factories feed nulls for the bounds on purpose and
 * let the constructor fill them in.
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
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;

public record PhysicsRenderSnapshot(
        BodyId bodyId,
        Vector3dc positionWorld,
        Vector3dc centerOfMassLocal,
        Quaterniondc orientation,
        Vector3dc scale,
        Vector3dc velocity,
        Vector3dc omega,
        Matrix4dc bodyToWorld,
        Matrix4dc worldToBody,
        AABBdc worldAABBdc,
        AABBic modelAABBic,
        long sequence,
        PhysicsPoseAvailability availability
) implements PhysicsRenderView {
    /**
     * Null inputs become neutral defaults: the ground id of the overworld, zero vectors, the
     * identity rotation and matrices, unit scale and zero-size boxes. Non-null inputs are copied
     * into new JOML objects, so later changes to the caller's objects do not reach the snapshot.
     * The sequence is stored exactly as given.
     */
    public PhysicsRenderSnapshot {
        bodyId = bodyId == null ? BodyId.ground(Level.OVERWORLD) : bodyId;
        positionWorld = positionWorld == null ? new Vector3d() : new Vector3d(positionWorld);
        centerOfMassLocal = centerOfMassLocal == null ? new Vector3d() : new Vector3d(centerOfMassLocal);
        orientation = orientation == null ? new Quaterniond() : new Quaterniond(orientation);
        scale = scale == null ? new Vector3d(1.0, 1.0, 1.0) : new Vector3d(scale);
        velocity = velocity == null ? new Vector3d() : new Vector3d(velocity);
        omega = omega == null ? new Vector3d() : new Vector3d(omega);
        bodyToWorld = bodyToWorld == null ? new Matrix4d() : new Matrix4d(bodyToWorld);
        worldToBody = worldToBody == null ? new Matrix4d() : new Matrix4d(worldToBody);
        worldAABBdc = worldAABBdc == null ? new AABBd(0, 0, 0, 0, 0, 0) : new AABBd(worldAABBdc);
        modelAABBic = modelAABBic == null ? new AABBi(0, 0, 0, 0, 0, 0) : new AABBi(modelAABBic);
        availability = availability == null ? PhysicsPoseAvailability.UNAVAILABLE : availability;
    }

    /**
     * Shorter form for callers without motion data; velocity and omega are set to zero vectors.
     */
    public PhysicsRenderSnapshot(
            BodyId bodyId,
            Vector3dc positionWorld,
            Vector3dc centerOfMassLocal,
            Quaterniondc orientation,
            Vector3dc scale,
            Matrix4dc bodyToWorld,
            Matrix4dc worldToBody,
            AABBdc worldAABBdc,
            AABBic modelAABBic,
            long sequence,
            PhysicsPoseAvailability availability
    ) {
        this(bodyId, positionWorld, centerOfMassLocal, orientation, scale, new Vector3d(), new Vector3d(),
                bodyToWorld, worldToBody, worldAABBdc, modelAABBic, sequence, availability);
    }

    /**
     * A null or empty view gives an UNAVAILABLE overworld-ground snapshot with sequence 0. The
     * view's model centre of mass fills the centerOfMassLocal slot. Its scalar scale is spread
     * over all three axes, so 2.0 becomes (2, 2, 2). This path yields only GROUND or AVAILABLE,
     * never STALE.
     */
    public static PhysicsRenderSnapshot fromBodyView(PhysicsBodyView view) {
        if (view == null || view.isEmpty())
            return unavailable(BodyId.ground(Level.OVERWORLD), 0);
        return new PhysicsRenderSnapshot(
                view.bodyId(),
                view.positionWorld(),
                view.centerOfMassModel(),
                view.orientation(),
                new Vector3d(view.scale(), view.scale(), view.scale()),
                view.velocity(),
                view.omega(),
                view.bodyToWorld(),
                view.worldToBody(),
                view.worldAABBdc(),
                view.modelAABBi(),
                view.sequence(),
                view.bodyId().isGround() ? PhysicsPoseAvailability.GROUND : PhysicsPoseAvailability.AVAILABLE
        );
    }

    /**
     * A null level falls back to the overworld and sequence 0; otherwise the level's game time
     * becomes the sequence.
     */
    public static PhysicsRenderSnapshot identityGround(Level level) {
        ResourceKey<Level> dimension = level == null ? Level.OVERWORLD : level.dimension();
        long sequence = level == null ? 0L : level.getGameTime();
        return identityGround(BodyId.ground(dimension), sequence);
    }

    /**
     * Identity pose with unit scale. The null bounds passed below turn into zero-size boxes in the
     * compact constructor.
     */
    public static PhysicsRenderSnapshot identityGround(BodyId bodyId, long sequence) {
        return new PhysicsRenderSnapshot(
                bodyId == null ? BodyId.ground(Level.OVERWORLD) : bodyId,
                new Vector3d(),
                new Vector3d(),
                new Quaterniond(),
                new Vector3d(1.0, 1.0, 1.0),
                new Vector3d(),
                new Vector3d(),
                new Matrix4d(),
                new Matrix4d(),
                null,
                null,
                sequence,
                PhysicsPoseAvailability.GROUND
        );
    }

    /**
     * Neutral pose flagged UNAVAILABLE. A null bodyId is replaced by the overworld ground id in
     * the compact constructor.
     */
    public static PhysicsRenderSnapshot unavailable(BodyId bodyId, long sequence) {
        return new PhysicsRenderSnapshot(
                bodyId,
                new Vector3d(),
                new Vector3d(),
                new Quaterniond(),
                new Vector3d(1.0, 1.0, 1.0),
                new Vector3d(),
                new Vector3d(),
                new Matrix4d(),
                new Matrix4d(),
                null,
                null,
                sequence,
                PhysicsPoseAvailability.UNAVAILABLE
        );
    }
}
