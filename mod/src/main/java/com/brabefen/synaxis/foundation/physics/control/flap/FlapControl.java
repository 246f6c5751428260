/*
 * Applies an aerodynamic force for one flap on each physics step. tick reads the config and the
 * angle and tilt suppliers, then turns the configured normal by both angles and maps it into world
 * space. It builds the air velocity at the flap from the body's linear and angular velocity, and
 * derives lift and drag from the angle between that velocity and the flap plane. The summed force
 * goes to the step context's accumulator at the flap center, relative to the center of mass. Any
 * degenerate vector ends the step with no force.
 */
package com.brabefen.synaxis.foundation.physics.control.flap;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsControl;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;

import java.util.Objects;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.util.Mth;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Angle-driven lifting-surface force control using Sable world-force accumulators. */
public final class FlapControl implements PhysicsControl {
    /**
     * Both coefficients are multiplied by this before use, so a coefficient of 1000 acts as 1 per
     * squared unit of speed.
     */
    public static final double SABLE_SCALE_FACTOR = 1.0E-3;

    private static final double EPSILON = 1.0E-12;
    /**
     * Bound on the lift and drag magnitudes, applied to each separately before they are summed.
     */
    private static final double MAX_FORCE_COMPONENT = 1.0E12;

    /**
     * Suppliers are read on every tick, so config, angle and tilt can change between steps; angle
     * and tilt are in degrees.
     */
    private final Supplier<FlapConfig> config;
    private final DoubleSupplier angle;
    private final DoubleSupplier tilt;

    public FlapControl(
            final Supplier<FlapConfig> config,
            final DoubleSupplier angle,
            final DoubleSupplier tilt
    ) {
        this.config = Objects.requireNonNull(config);
        this.angle = Objects.requireNonNull(angle);
        this.tilt = Objects.requireNonNull(tilt);
    }

    @Override
    public void tick(final PhysicsStepContext context) {
        // A null config is treated like an inactive one.
        final FlapConfig cfg = config.get();
        if (cfg == null || !cfg.active()) {
            return;
        }
        final PhysicsBodyView body = context.self();
        if (body.isEmpty()) {
            return;
        }

        // Lever arm from the center of mass to the flap, turned into world space so the rotational
        // part of the flap's velocity can be computed.
        final Vector3d radiusLocal = new Vector3d(cfg.flapCenterLocal()).sub(body.centerOfMassModel());
        final Vector3d radiusWorld = body.bodyToWorldDirection(radiusLocal, new Vector3d());
        final Vector3d normalWorld = normalWorld(body, cfg);
        if (normalWorld.lengthSquared() < EPSILON) {
            return;
        }
        normalWorld.normalize();

        // Point velocity is v + ω × r; the component along the normal is then removed, leaving the
        // flow that lies in the flap plane.
        final Vector3d velocityAtFlap = new Vector3d(body.velocity()).add(new Vector3d(body.omega()).cross(radiusWorld));
        final Vector3d projectedVelocity = new Vector3d(velocityAtFlap)
                .sub(new Vector3d(normalWorld).mul(normalWorld.dot(velocityAtFlap)));
        // Flow exactly along the normal, or a flap at rest, gives no usable direction, so no force
        // is applied.
        if (projectedVelocity.lengthSquared() < EPSILON || velocityAtFlap.lengthSquared() < EPSILON) {
            return;
        }

        final Vector3d directionFlow = projectedVelocity.normalize(new Vector3d());
        // alpha is the unsigned angle between in-plane flow and full velocity, with its sign
        // opposite to the normal component. For example velocity (1,1,0) with normal (0,1,0) gives
        // in-plane flow (1,0,0), an angle of 45° and alpha of -45°.
        final double alpha = directionFlow.angle(velocityAtFlap)
                * -Math.signum(normalWorld.dot(velocityAtFlap));

        // Legacy mode pushes along the flap normal; otherwise lift uses the normal minus its
        // component along the velocity, which is perpendicular to the airflow.
        final Vector3d liftDirection = cfg.legacyAerodynamics()
                ? new Vector3d(normalWorld)
                : tangent(normalWorld, velocityAtFlap);
        if (liftDirection.lengthSquared() < EPSILON) {
            return;
        }
        liftDirection.normalize();
        // Drag always opposes the flap velocity, which is known to be non-zero because of the
        // earlier check.
        final Vector3d dragDirection = new Vector3d(velocityAtFlap).mul(-1.0).normalize();

        // sin(2·alpha) peaks at ±45° and is zero at 0°, and its sign follows alpha, so lift can
        // point against liftDirection. For example alpha -45° gives -lift·0.001·|projected|².
        final double liftForce = clamp(
                cfg.lift()
                        * SABLE_SCALE_FACTOR
                        * Math.sin(2.0 * alpha)
                        * projectedVelocity.lengthSquared(),
                MAX_FORCE_COMPONENT
        );
        // 1 - cos(2·alpha) lies in 0..2, so drag never pushes along the velocity; it is zero for
        // edge-on flow and grows as alpha nears ±90°.
        final double dragForce = clamp(
                cfg.drag()
                        * SABLE_SCALE_FACTOR
                        * (1.0 - Math.cos(2.0 * alpha))
                        * velocityAtFlap.lengthSquared(),
                MAX_FORCE_COMPONENT
        );
        final Vector3d totalForce = liftDirection.mul(liftForce, new Vector3d())
                .add(dragDirection.mul(dragForce, new Vector3d()));
        // The force is given in world coordinates but the point in model coordinates relative to
        // the center of mass, matching the accumulator call.
        final Vector3d pointFromCenterLocal = new Vector3d(cfg.flapCenterLocal()).sub(body.centerOfMassModel());
        context.forces().applyWorldForceAtLocalPoint(totalForce, pointFromCenterLocal);
    }

    /**
     * Rotates the base normal about the angle axis by angle plus offset, then about the tilt axis
     * by tilt, both in model space, and maps the result to world space. The order matters because
     * rotations do not commute. wrapDegrees folds each sum first, so 350 + 20 becomes 10.
     */
    private Vector3d normalWorld(final PhysicsBodyView body, final FlapConfig cfg) {
        final Vector3d normalLocal = new Vector3d(cfg.baseNormalLocal());
        final double angleRadians = Math.toRadians(Mth.wrapDegrees(angle.getAsDouble() + cfg.offsetDegrees()));
        final double tiltRadians = Math.toRadians(Mth.wrapDegrees(tilt.getAsDouble()));
        normalLocal.rotateAxis(
                angleRadians,
                cfg.angleAxisLocal().x(),
                cfg.angleAxisLocal().y(),
                cfg.angleAxisLocal().z()
        );
        normalLocal.rotateAxis(
                tiltRadians,
                cfg.tiltAxisLocal().x(),
                cfg.tiltAxisLocal().y(),
                cfg.tiltAxisLocal().z()
        );
        return body.bodyToWorldDirection(normalLocal, new Vector3d());
    }

    /**
     * Subtracts from vector its projection onto p: (vector·p/|p|) times p/|p|. For example vector
     * (0,1,0) and p (1,1,0) give projection (0.5,0.5,0) and result (-0.5,0.5,0). A near-zero p
     * returns the zero vector.
     */
    private static Vector3d tangent(final Vector3dc vector, final Vector3dc projectedOnto) {
        final double length = projectedOnto.length();
        if (length < EPSILON) {
            return new Vector3d();
        }
        final Vector3d projection = projectedOnto.normalize(vector.dot(projectedOnto) / length, new Vector3d());
        return vector.sub(projection, new Vector3d());
    }

    /**
     * Symmetric clamp into [-|max|, |max|] that keeps the sign of the value.
     */
    private static double clamp(final double value, final double max) {
        final double limit = Math.abs(max);
        return Math.max(-limit, Math.min(limit, value));
    }
}
