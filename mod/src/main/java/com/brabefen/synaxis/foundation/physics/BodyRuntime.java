/*
 * Holds the physics data for one body: a published state that readers query through view and
 * snapshot, and a concurrent map of controls keyed by owner. Writers publish either a ready view
 * or raw components. The shorter component overload forwards to the full one with the zero
 * bounding boxes of the empty view, and the full overload tags the data with this body's id.
 * tickControls runs every control, logging any failure without stopping the rest, and close drops
 * all controls and clears the published state.
 */
package com.brabefen.synaxis.foundation.physics;

import com.brabefen.synaxis.Synaxis;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix3dc;
import org.joml.Matrix4dc;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBic;

public final class BodyRuntime {
    private final BodyId bodyId;
    private final PublishedPhysicsState state = new PublishedPhysicsState();
    /**
     * The concurrent map lets controls be added or removed while tickControls iterates. Since put
     * replaces any earlier entry, each owner holds at most one control.
     */
    private final Map<Object, PhysicsControl> controls = new ConcurrentHashMap<>();

    /**
     * Package-private; PhysicsRuntime.body creates instances through computeIfAbsent.
     */
    BodyRuntime(BodyId bodyId) {
        this.bodyId = bodyId;
    }

    public BodyId bodyId() {
        return bodyId;
    }

    public PhysicsBodyView view() {
        return state.view();
    }

    public PhysicsSnapshot snapshot() {
        return state.snapshot();
    }

    public void publish(PhysicsBodyView value) {
        state.publish(value);
    }

    public void publish(
            Vector3dc velocity,
            Vector3dc omega,
            Vector3dc positionWorld,
            Vector3dc centerOfMassModel,
            Quaterniondc orientation,
            Matrix3dc inertiaTensor,
            Matrix4dc bodyToWorld,
            Matrix4dc worldToBody,
            Matrix4dc modelToWorld,
            Matrix4dc worldToModel,
            double mass,
            double scale,
            long sequence
    ) {
        // Passes the all-zero world and model boxes of PhysicsBodyView.EMPTY, since this overload
        // has no bounds to publish.
        publish(
                velocity,
                omega,
                positionWorld,
                centerOfMassModel,
                orientation,
                inertiaTensor,
                bodyToWorld,
                worldToBody,
                modelToWorld,
                worldToModel,
                PhysicsBodyView.EMPTY.worldAABBdc(),
                PhysicsBodyView.EMPTY.modelAABBi(),
                mass,
                scale,
                sequence
        );
    }

    public void publish(
            Vector3dc velocity,
            Vector3dc omega,
            Vector3dc positionWorld,
            Vector3dc centerOfMassModel,
            Quaterniondc orientation,
            Matrix3dc inertiaTensor,
            Matrix4dc bodyToWorld,
            Matrix4dc worldToBody,
            Matrix4dc modelToWorld,
            Matrix4dc worldToModel,
            AABBdc worldAABB,
            AABBic modelAABB,
            double mass,
            double scale,
            long sequence
    ) {
        state.publish(
                bodyId,
                velocity,
                omega,
                positionWorld,
                centerOfMassModel,
                orientation,
                inertiaTensor,
                bodyToWorld,
                worldToBody,
                modelToWorld,
                worldToModel,
                worldAABB,
                modelAABB,
                mass,
                scale,
                sequence
        );
    }

    public void replaceControl(Object ownerKey, PhysicsControl control) {
        // ConcurrentHashMap rejects null keys and values anyway; these checks make the failure
        // name the offending argument.
        controls.put(Objects.requireNonNull(ownerKey, "ownerKey"), Objects.requireNonNull(control, "control"));
    }

    public void removeControl(Object ownerKey) {
        // Removing an owner that has no control does nothing, but a null key throws
        // NullPointerException from the map.
        controls.remove(ownerKey);
    }

    public Collection<PhysicsControl> controls() {
        // Returns a live view of the map's values, not a copy, so it reflects later replacements
        // and removals.
        return controls.values();
    }

    public void tickControls(PhysicsStepContext context) {
        // Controls tick in map iteration order, not in the order they were submitted.
        controls.forEach((ownerKey, control) -> {
            try {
                control.tick(context);
            } catch (RuntimeException exception) {
                Synaxis.LOGGER.warn("Physics control {} failed for body {}", ownerKey, bodyId, exception);
            }
        });
    }

    public void close() {
        controls.clear();
        state.clear();
    }
}
