/*
 * Applies drag, extra gravity and spin damping to a body each tick, using a configurable anchor
 * point. Every setting comes from a supplier read during the tick, so a change takes effect
 * without rebuilding the control. tick finds the anchor's offset from the center of mass in body
 * and world space, then runs the three force steps in turn. Each step skips itself when its
 * strength is near zero. Inputs are checked for finiteness, and each force or torque component is
 * clamped to ±1e12.
 */
package com.brabefen.synaxis.foundation.physics.control.anchor;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsControl;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import org.joml.Matrix3dc;
import org.joml.Vector3d;

public final class AnchorControl implements PhysicsControl {
    /**
     * Strengths, speeds, squared spin and inertia below this threshold count as zero.
     */
    private static final double EPSILON = 1.0e-12;
    private static final double MAX_FORCE_COMPONENT = 1.0e12;

    private final Supplier<AnchorConfig> config;
    private final DoubleSupplier airResistance;
    private final DoubleSupplier extraGravity;
    private final DoubleSupplier rotationalResistance;
    private final BooleanSupplier airResistanceAtPos;
    private final BooleanSupplier extraGravityAtPos;
    private final BooleanSupplier squareDrag;

    public AnchorControl(
            Supplier<AnchorConfig> config,
            DoubleSupplier airResistance,
            DoubleSupplier extraGravity,
            DoubleSupplier rotationalResistance,
            BooleanSupplier airResistanceAtPos,
            BooleanSupplier extraGravityAtPos,
            BooleanSupplier squareDrag
    ) {
        this.config = Objects.requireNonNull(config);
        this.airResistance = Objects.requireNonNull(airResistance);
        this.extraGravity = Objects.requireNonNull(extraGravity);
        this.rotationalResistance = Objects.requireNonNull(rotationalResistance);
        this.airResistanceAtPos = Objects.requireNonNull(airResistanceAtPos);
        this.extraGravityAtPos = Objects.requireNonNull(extraGravityAtPos);
        this.squareDrag = Objects.requireNonNull(squareDrag);
    }

    @Override
    public void tick(PhysicsStepContext context) {
        AnchorConfig cfg = config.get();
        if (cfg == null || !cfg.active()) {
            return;
        }

        PhysicsBodyView body = context.self();
        if (body.isEmpty()) {
            return;
        }

        // radiusLocal is the anchor measured from the center of mass in body space. The
        // world-space copy feeds the point-velocity calculation, and the local copy can serve as
        // the point where force is applied.
        Vector3d radiusLocal = new Vector3d(cfg.anchorCenterLocal()).sub(body.centerOfMassModel());
        Vector3d radiusWorld = body.bodyToWorldDirection(radiusLocal, new Vector3d());
        applyAirResistance(context, body, radiusLocal, radiusWorld);
        applyExtraGravity(context, body, radiusLocal);
        applyRotationalResistance(context, body);
    }

    private void applyAirResistance(
            PhysicsStepContext context,
            PhysicsBodyView body,
            Vector3d radiusLocal,
            Vector3d radiusWorld
    ) {
        double k = clamp01(airResistance.getAsDouble());
        if (k < EPSILON) {
            return;
        }

        // Velocity of the anchor point: the body's linear velocity plus omega cross the
        // world-space offset.
        Vector3d pointVelocity = new Vector3d(body.velocity()).add(new Vector3d(body.omega()).cross(radiusWorld));
        double speed = pointVelocity.length();
        if (speed < EPSILON) {
            return;
        }

        // The force opposes the point's motion. With k 0.5, mass 10 and speed 2, square drag gives
        // a magnitude of 0.5·10·4 = 20; linear drag gives 10.
        double speedTerm = squareDrag.getAsBoolean() ? speed * speed : speed;
        Vector3d force = pointVelocity.normalize(new Vector3d())
                .mul(-k * finiteOrZero(body.mass()) * speedTerm);
        clampVector(force);
        // With the flag set, the force acts at the anchor offset; otherwise it acts at the zero
        // local point.
        context.forces().applyWorldForceAtLocalPoint(force, airResistanceAtPos.getAsBoolean() ? radiusLocal : new Vector3d());
    }

    private void applyExtraGravity(PhysicsStepContext context, PhysicsBodyView body, Vector3d radiusLocal) {
        double g = finiteOrZero(extraGravity.getAsDouble());
        if (Math.abs(g) < EPSILON) {
            return;
        }

        // A positive g pulls toward negative world y; for example, mass 10 and g 2 give a force of
        // (0, -20, 0). Unlike the two resistances, g is not limited to [0, 1] and may be negative.
        Vector3d force = new Vector3d(0.0, -finiteOrZero(body.mass()) * g, 0.0);
        clampVector(force);
        context.forces().applyWorldForceAtLocalPoint(force, extraGravityAtPos.getAsBoolean() ? radiusLocal : new Vector3d());
    }

    private void applyRotationalResistance(PhysicsStepContext context, PhysicsBodyView body) {
        double k = clamp01(rotationalResistance.getAsDouble());
        if (k < EPSILON || body.omega().lengthSquared() < EPSILON) {
            return;
        }

        double inertiaScale = inertiaScale(body.inertiaTensor());
        if (inertiaScale < EPSILON) {
            return;
        }

        // The step is floored at EPSILON, so a zero time step cannot cause a division by zero.
        double dt = Math.max(context.timeStep(), EPSILON);
        // Torque is -2·k·I·omega/dt; for example, k 0.5, inertia scale 4 and dt 0.05 give -80
        // times omega.
        Vector3d torque = new Vector3d(body.omega()).mul(-2.0 * k * inertiaScale / dt);
        clampVector(torque);
        context.forces().applyWorldTorque(torque);
    }

    private static double inertiaScale(Matrix3dc inertiaTensor) {
        if (inertiaTensor == null) {
            return 0.0;
        }
        // Averages the absolute diagonal entries into one scalar inertia and ignores off-diagonal
        // terms; for example, a diagonal of 2, 4, 6 gives 4.
        double scale = (Math.abs(inertiaTensor.m00()) + Math.abs(inertiaTensor.m11()) + Math.abs(inertiaTensor.m22())) / 3.0;
        return finiteOrZero(scale);
    }

    /**
     * A non-finite strength turns the effect off; any other value is limited to [0, 1].
     */
    private static double clamp01(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    /**
     * Each component is clamped on its own, so the vector's direction can shift when only one axis
     * reaches the limit.
     */
    private static void clampVector(Vector3d vector) {
        vector.x = clamp(vector.x, MAX_FORCE_COMPONENT);
        vector.y = clamp(vector.y, MAX_FORCE_COMPONENT);
        vector.z = clamp(vector.z, MAX_FORCE_COMPONENT);
    }

    private static double clamp(double value, double maxAbs) {
        double limit = Math.abs(maxAbs);
        return Math.max(-limit, Math.min(limit, value));
    }
}
