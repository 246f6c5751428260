/*
 * Holds the runtime state of one BodyId: its published physics state, controls registered by
 * owning block position, and typed attachments keyed by resource location. Both publish overloads
 * forward to PublishedPhysicsState, and view and snapshot read back from it. tickControls runs
 * each registered control with the step context; if one throws a RuntimeException, it is logged
 * and the loop goes on to the rest. close empties all three stores.
 */
package com.brabefen.synaxis.foundation.physics;

import com.brabefen.synaxis.Synaxis;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3dc;
import org.joml.Matrix4dc;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public final class BodyRuntime {
    private final BodyId bodyId;
    private final PublishedPhysicsState state = new PublishedPhysicsState();
    /**
     * A concurrent map, so controls can be replaced or removed while tickControls iterates,
     * without a ConcurrentModificationException. Each owner holds one control, and a second put
     * replaces the first.
     */
    private final Map<WorldBlockPos, PhysicsControl> controls = new ConcurrentHashMap<>();
    private final Map<ResourceLocation, Object> attachments = new ConcurrentHashMap<>();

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

    public void publish(PhysicsBodyView view) {
        state.publish(view);
    }

    public void publish(
            Vector3dc velocity,
            Vector3dc omega,
            Vector3dc positionWorld,
            Vector3dc centerOfMassLocal,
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
        // Supplies this runtime's own bodyId alongside the given fields.
        state.publish(
                bodyId,
                velocity,
                omega,
                positionWorld,
                centerOfMassLocal,
                orientation,
                inertiaTensor,
                bodyToWorld,
                worldToBody,
                modelToWorld,
                worldToModel,
                mass,
                scale,
                sequence
        );
    }

    public void replaceControl(WorldBlockPos owner, PhysicsControl control) {
        controls.put(owner, control);
    }

    public void removeControl(WorldBlockPos owner) {
        controls.remove(owner);
    }

    /**
     * Returns the map's live values view, not a copy, so it reflects later replace and remove
     * calls.
     */
    public Collection<PhysicsControl> controls() {
        return controls.values();
    }

    public void tickControls(PhysicsStepContext context) {
        controls.forEach((owner, control) -> {
            try {
                control.tick(context);
            } catch (RuntimeException exception) {
                Synaxis.LOGGER.warn("Physics control at {} failed for body {}", owner, bodyId, exception);
            }
        });
    }

    public <T> void putAttachment(ResourceLocation key, T attachment) {
        attachments.put(key, attachment);
    }

    /**
     * Returns empty when nothing is stored under the key and also when the stored object is not of
     * the given type. For example, a String read as Integer gives empty rather than a
     * ClassCastException.
     */
    public <T> Optional<T> attachment(ResourceLocation key, Class<T> type) {
        return Optional.ofNullable(attachments.get(key))
                .filter(type::isInstance)
                .map(type::cast);
    }

    public void close() {
        controls.clear();
        attachments.clear();
        state.clear();
    }
}
