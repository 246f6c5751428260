/*
 * Applies jet thrust on each physics step. tick reads the config plus the thrust and two angle
 * suppliers, and limits thrust and angles. It blends the nozzle basis into a direction through
 * JetVectoringMath, rotates that direction to world space and scales it by thrust. The force is
 * applied at the nozzle center relative to the center of mass. Inactive configs, empty bodies, and
 * near-zero thrust or direction skip the step.
 */
package com.brabefen.synaxis.foundation.physics.control.jet;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsControl;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;

import java.util.Objects;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.util.Mth;

import org.joml.Vector3d;

/** Thrust-vector jet control using Sable world-force accumulators. */
public final class JetControl implements PhysicsControl {
        private static final double EPSILON = 1.0E-12;

        /**
         * Limit for both vectoring angles, so the angle suppliers are read as radians.
         */
        private static final double HALF_PI = Math.PI / 2.0;

        private final Supplier<JetConfig> config;
        /**
         * All suppliers are read fresh on each tick.
         */
        private final DoubleSupplier thrust;
        private final DoubleSupplier horizontalAngle;
        private final DoubleSupplier verticalAngle;

        public JetControl(
                final Supplier<JetConfig> config,
                final DoubleSupplier thrust,
                final DoubleSupplier horizontalAngle,
                final DoubleSupplier verticalAngle
        ) {
            this.config = Objects.requireNonNull(config);
            this.thrust = Objects.requireNonNull(thrust);
            this.horizontalAngle = Objects.requireNonNull(horizontalAngle);
            this.verticalAngle = Objects.requireNonNull(verticalAngle);
        }

        @Override
        public void tick(final PhysicsStepContext context) {
            final JetConfig cfg = config.get();
            if (cfg == null || !cfg.active()) {
                return;
            }
            final PhysicsBodyView body = context.self();
            if (body.isEmpty()) {
                return;
            }

            // Thrust is limited by maxThrust and the reverse-thrust rule before any direction
            // work, so a zero result skips the vector math.
            final double sanitizedThrust = sanitizeThrust(cfg, thrust.getAsDouble());
            if (Math.abs(sanitizedThrust) < EPSILON) {
                return;
            }

            // With vectoring off both angles are zero, so the direction is the thrust axis itself.
            final double horizontal = cfg.vectoringEnabled() ? sanitizeAngle(horizontalAngle.getAsDouble()) : 0.0;
            final double vertical = cfg.vectoringEnabled() ? sanitizeAngle(verticalAngle.getAsDouble()) : 0.0;
            final Vector3d directionLocal = JetVectoringMath.thrustDirection(
                    horizontal,
                    vertical,
                    cfg.basisHorizontalLocal(),
                    cfg.basisVerticalLocal(),
                    cfg.basisThrustLocal()
            );
            if (directionLocal.lengthSquared() < EPSILON) {
                return;
            }

            // Normalizing here matters when thrustDirection falls back to the raw, possibly
            // non-unit thrust axis; the force magnitude then equals the sanitized thrust.
            final Vector3d forceWorld = body.bodyToWorldDirection(directionLocal.normalize(), new Vector3d())
                    .mul(sanitizedThrust);
            final Vector3d pointFromCenterLocal = new Vector3d(cfg.nozzleCenterLocal()).sub(body.centerOfMassModel());
            context.forces().applyWorldForceAtLocalPoint(forceWorld, pointFromCenterLocal);
        }

        private static double sanitizeThrust(final JetConfig config, final double value) {
            if (!Double.isFinite(value)) {
                return 0.0;
            }
            // With maxThrust 100, an input of 150 gives 100 and -30 gives -30, or 0 when reverse
            // thrust is off; non-finite input gives 0.
            final double clamped = Mth.clamp(value, -config.maxThrust(), config.maxThrust());
            if (!config.allowReverseThrust()) {
                return Math.max(0.0, clamped);
            }
            return clamped;
        }

        private static double sanitizeAngle(final double value) {
            if (!Double.isFinite(value)) {
                return 0.0;
            }
            // Non-finite angles become 0 and others are clamped to ±π/2.
            return Mth.clamp(value, -HALF_PI, HALF_PI);
        }
}
