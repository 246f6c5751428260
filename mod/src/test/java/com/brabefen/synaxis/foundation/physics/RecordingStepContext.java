/*
 * Implements PhysicsStepContext for tests. Lookups are answered from a map of body views given at
 * construction. Every force, torque or impulse sent through a force sink is copied into the public
 * applied list, tagged with its body and a kind string, so tests can read back what a control
 * pushed. Wake-ups are counted per body and constraint commands are collected. Every other
 * constraint or pose call only returns APPLIED, zero or empty, or does nothing. Static helpers
 * build body ids, constraint keys and posed PhysicsSnapshot bodies, and assert vectors within
 * 1e-9.
 */
package com.brabefen.synaxis.foundation.physics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintUpdateResult;
import com.brabefen.synaxis.foundation.physics.constraint.command.ConstraintCommand;
import com.brabefen.synaxis.foundation.physics.constraint.owner.ConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Test-side step context: bodies by id, and a record of every force, torque, wake and command. */
public final class RecordingStepContext implements PhysicsStepContext {
    /**
     * One recorded push. pointLocal is null for the kinds that take no point: force, torque,
     * impulse and torqueImpulse.
     */
    public record Applied(BodyId body, String kind, Vector3d vector, Vector3d pointLocal) {
    }

    /**
     * Entries are appended in call order, which is why tests tell pushes apart with applied.get(0)
     * and get(1).
     */
    public final List<Applied> applied = new ArrayList<>();
    public final List<ConstraintCommand> commands = new ArrayList<>();
    /**
     * Counts wakeUp calls per body, adding one each time through Map.merge.
     */
    public final Map<BodyId, Integer> wakes = new HashMap<>();
    /**
     * self is stored here too, so looking up its own id succeeds. A later body with an id already
     * present replaces the earlier view.
     */
    private final Map<BodyId, PhysicsBodyView> bodies = new HashMap<>();
    private final PhysicsBodyView self;
    private final double timeStep;

    public RecordingStepContext(PhysicsBodyView self, double timeStep, PhysicsBodyView... others) {
        this.self = self;
        this.timeStep = timeStep;
        bodies.put(self.bodyId(), self);
        for (PhysicsBodyView other : others) bodies.put(other.bodyId(), other);
    }

    /**
     * The UUID has zero high bits and n as its low bits, so id(1) and id(2) differ and repeated
     * id(1) calls are equal.
     */
    public static BodyId id(long n) {
        return new BodyId(Level.OVERWORLD, new UUID(0L, n));
    }

    /**
     * Every key sits at the overworld origin block; keys differ only by their synaxis-namespaced
     * path.
     */
    public static ConstraintKey key(String name) {
        return new ConstraintKey(new WorldBlockPos(Level.OVERWORLD, BlockPos.ZERO), net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("synaxis", name));
    }

    /** A body posed at position with orientation; model space sits at body space plus com. */
    public static PhysicsSnapshot body(BodyId id, Vector3dc position, Quaterniondc orientation, Vector3dc velocity,
                                       Vector3dc omega, double mass, Vector3dc inertiaDiagonal, Vector3dc com) {
        // JOML translation followed by rotate yields T·R, so a body-space point is first rotated
        // and then moved to position.
        Matrix4d bodyToWorld = new Matrix4d().translation(position).rotate(orientation);
        // Multiplying by the translation -com on the right maps model point p to body point p -
        // com. For example, with com (0,0,0.5), model point (0,0,2) becomes body point (0,0,1.5).
        Matrix4d modelToWorld = new Matrix4d(bodyToWorld).translate(-com.x(), -com.y(), -com.z());
        // Builds a diagonal inertia tensor from the three given values.
        Matrix3d inertia = new Matrix3d().scaling(inertiaDiagonal.x(), inertiaDiagonal.y(), inertiaDiagonal.z());
        // invert is given fresh target matrices, so bodyToWorld and modelToWorld themselves stay
        // unchanged.
        return new PhysicsSnapshot(id, velocity, omega, position, com, orientation, inertia,
                bodyToWorld, bodyToWorld.invert(new Matrix4d()), modelToWorld, modelToWorld.invert(new Matrix4d()),
                mass, 1.0, 1L);
    }

    /** Passes when actual lies within 1e-9 of expected; the failure names both. */
    public static void assertVector(Vector3dc expected, Vector3dc actual) {
        assertTrue(expected.distance(actual) < 1e-9, "expected " + expected + " got " + actual);
    }

    /**
     * Filters the recorded pushes by body and kind, keeping call order.
     */
    public List<Applied> applied(BodyId body, String kind) {
        return applied.stream().filter(a -> a.body().equals(body) && a.kind().equals(kind)).toList();
    }

    @Override public double timeStep() { return timeStep; }
    @Override public PhysicsBodyView self() { return self; }
    @Override public Optional<PhysicsBodyView> lookup(BodyId bodyId) { return Optional.ofNullable(bodies.get(bodyId)); }
    /**
     * forces() and pose() act on self. The variants that take an id return empty for any id not
     * registered at construction.
     */
    @Override public PhysicsForceSink forces() { return sink(self.bodyId()); }
    @Override public Optional<PhysicsForceSink> forces(BodyId bodyId) { return lookup(bodyId).map(b -> sink(bodyId)); }
    @Override public PhysicsPoseSink pose() { return poseSink(self.bodyId()); }
    @Override public Optional<PhysicsPoseSink> pose(BodyId bodyId) { return lookup(bodyId).map(b -> poseSink(bodyId)); }

    @Override
    public ConstraintAccess constraintAccess() {
        // A new anonymous access is made on each call, but every one of them appends to the same
        // commands list.
        return new ConstraintAccess() {
            @Override public ConstraintUpdateResult replace(ConstraintKey key, ConstraintSpec spec) { return ConstraintUpdateResult.APPLIED; }
            @Override public ConstraintUpdateResult remove(ConstraintKey key) { return ConstraintUpdateResult.APPLIED; }
            @Override public int removeBody(BodyId bodyId) { return 0; }
            @Override public void removeOwnedBy(ConstraintOwner owner) { }
            @Override public Optional<ConstraintSpec> spec(ConstraintKey key) { return Optional.empty(); }
            @Override public ConstraintUpdateResult command(ConstraintKey key, ConstraintCommand command) {
                commands.add(command);
                return ConstraintUpdateResult.APPLIED;
            }
        };
    }

    private PhysicsForceSink sink(BodyId body) {
        return new PhysicsForceSink() {
            // Each vector is copied into a new Vector3d, so the caller mutating its vector later
            // cannot change the record.
            @Override public void applyWorldForce(Vector3dc f) { applied.add(new Applied(body, "force", new Vector3d(f), null)); }
            @Override public void applyWorldTorque(Vector3dc t) { applied.add(new Applied(body, "torque", new Vector3d(t), null)); }
            @Override public void applyWorldForceAtLocalPoint(Vector3dc f, Vector3dc p) { applied.add(new Applied(body, "forceAt", new Vector3d(f), new Vector3d(p))); }
            @Override public void applyLocalImpulse(Vector3dc i) { applied.add(new Applied(body, "impulse", new Vector3d(i), null)); }
            @Override public void applyLocalTorqueImpulse(Vector3dc i) { applied.add(new Applied(body, "torqueImpulse", new Vector3d(i), null)); }
            @Override public void applyLocalImpulseAtLocalPoint(Vector3dc i, Vector3dc p) { applied.add(new Applied(body, "impulseAt", new Vector3d(i), new Vector3d(p))); }
        };
    }

    private PhysicsPoseSink poseSink(BodyId body) {
        return new PhysicsPoseSink() {
            // Pose setting and velocity reset are ignored; wakeUp is the only pose call this
            // context records.
            @Override public void setWorldPose(Vector3dc position, Quaterniondc orientation) { }
            @Override public void resetVelocity() { }
            @Override public void wakeUp() { wakes.merge(body, 1, Integer::sum); }
        };
    }
}
