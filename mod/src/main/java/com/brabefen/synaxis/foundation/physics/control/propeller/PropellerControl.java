/*
 * Each physics tick, turns a propeller config and a current speed into a force and a torque on the
 * step context's own body. Both suppliers are read fresh every tick, so a change to either takes
 * effect on the next step. Thrust and torque share one world direction, derived from the config's
 * body-local direction; thrust acts at the configured point, while torque is applied to the body
 * without a point.
 */
package com.brabefen.synaxis.foundation.physics.control.propeller;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsControl;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;

import java.util.Objects;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import org.joml.Vector3d;

public final class PropellerControl implements PhysicsControl {
    private static final double EPSILON = 1.0e-12;

    private final Supplier<PropellerConfig> config;
    private final DoubleSupplier speed;

    public PropellerControl(Supplier<PropellerConfig> config, DoubleSupplier speed) {
        this.config = Objects.requireNonNull(config);
        this.speed = Objects.requireNonNull(speed);
    }

    @Override
    public void tick(PhysicsStepContext context) {
        PropellerConfig cfg = config.get();
        if (cfg == null || !cfg.active()) {
            return;
        }

        PhysicsBodyView body = context.self();
        if (body.isEmpty()) {
            return;
        }

        // NaN or infinite speed counts as 0, which then leaves through the magnitude check below.
        double speedValue = sanitize(speed.getAsDouble());
        double thrustMagnitude = speedValue * cfg.thrustRatio();
        double torqueMagnitude = speedValue * cfg.torqueRatio();
        // Speed 2 with thrustRatio 0 and torqueRatio 0.5 gives thrust 0 and torque 1, so only the
        // torque branch below runs.
        if (Math.abs(thrustMagnitude) < EPSILON && Math.abs(torqueMagnitude) < EPSILON) {
            return;
        }

        Vector3d directionWorld = body.bodyToWorldDirection(cfg.directionLocal(), new Vector3d());
        if (directionWorld.lengthSquared() < EPSILON) {
            return;
        }
        directionWorld.normalize();

        if (Math.abs(thrustMagnitude) >= EPSILON) {
            // The force point is turned from model coordinates into an offset from the center of
            // mass, the form passed to applyWorldForceAtLocalPoint here.
            Vector3d pointFromCenterLocal = new Vector3d(cfg.forcePointLocal()).sub(body.centerOfMassModel());
            Vector3d forceWorld = new Vector3d(directionWorld).mul(thrustMagnitude);
            context.forces().applyWorldForceAtLocalPoint(forceWorld, pointFromCenterLocal);
        }
        if (Math.abs(torqueMagnitude) >= EPSILON) {
            Vector3d torqueWorld = new Vector3d(directionWorld).mul(torqueMagnitude);
            context.forces().applyWorldTorque(torqueWorld);
        }
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
