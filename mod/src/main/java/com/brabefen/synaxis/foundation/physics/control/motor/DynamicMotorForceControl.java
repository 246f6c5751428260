/*
 * Applies a torque each physics tick to the body being stepped (the companion) so it follows a
 * motor target relative to the self body named in the config. Each tick reads the config snapshots
 * from shared atomic references and measures the pair through the kinematics. It then asks the
 * controller for an acceleration, scales that by the companion's inertia, adds the live torque
 * input and applies the sum along the motor axis. Telemetry goes to the shared reference on every
 * tick that gets past the null and lookup checks.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsControl;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.joml.Vector3d;

public final class DynamicMotorForceControl implements PhysicsControl {
    private final AtomicReference<DynamicMotorConfig> config;
    private final AtomicReference<DynamicMotorForceConfig> forceConfig;
    private final DynamicMotorLiveInputs liveInputs;
    private final DynamicControllerPort controller;
    private final DynamicMotorKinematics kinematics;
    private final AtomicReference<DynamicMotorTelemetry> telemetry;

    public DynamicMotorForceControl(
        AtomicReference<DynamicMotorConfig> config,
        AtomicReference<DynamicMotorForceConfig> forceConfig,
        DynamicMotorLiveInputs liveInputs,
        DynamicControllerPort controller,
        DynamicMotorKinematics kinematics,
        AtomicReference<DynamicMotorTelemetry> telemetry
    ) {
        this.config = Objects.requireNonNull(config);
        this.forceConfig = Objects.requireNonNull(forceConfig);
        this.liveInputs = Objects.requireNonNull(liveInputs);
        this.controller = Objects.requireNonNull(controller);
        this.kinematics = Objects.requireNonNull(kinematics);
        this.telemetry = Objects.requireNonNull(telemetry);
    }

    @Override
    public void tick(PhysicsStepContext context) {
        DynamicMotorConfig cfg = config.get();
        DynamicMotorForceConfig force = forceConfig.get();
        // If either config is unset, the tick does nothing and leaves telemetry as it was.
        if (cfg == null || force == null) {
            return;
        }
        PhysicsBodyView companion = context.self();
        // Without the self body in this step's lookup nothing can be measured, so the tick is
        // skipped.
        PhysicsBodyView self = context.lookup(cfg.selfBody()).orElse(PhysicsBodyView.EMPTY);
        if (self.isEmpty()) {
            return;
        }
        DynamicMotorMeasurement measurement = kinematics.measure(self, companion, cfg);
        // Angle mode regulates the measured angle and speed mode the measured speed; the speed is
        // passed in both cases.
        double measuredValue = cfg.angleMode() ? measurement.angle() : measurement.speed();
        double accelerationScale = controller.step(new DynamicControllerStep(measuredValue, measurement.speed(), cfg.angleMode(), context.timeStep()));
        double internalTorque = kinematics.companionMainInertia(self, companion, cfg) * accelerationScale;
        double outputTorque = liveInputs.outputTorque() + internalTorque;
        Vector3d torqueWorld = new Vector3d(kinematics.torqueAxisWorld(self, companion, cfg));
        // A near-zero axis cannot be normalized, so no torque is applied and telemetry reports
        // zero output.
        if (torqueWorld.lengthSquared() < 1.0e-12) {
            telemetry.set(new DynamicMotorTelemetry(measurement.angle(), measurement.speed(), 0.0, companion.sequence()));
            return;
        }
        torqueWorld.normalize().mul(outputTorque);
        context.forces().applyWorldTorque(torqueWorld);
        if (force.eliminateGravity()) {
            context.forces().applyWorldForce(new Vector3d(0.0, companion.mass() * 10.0, 0.0));
        }
        if (force.shouldCounter()) {
            // negate with a destination leaves torqueWorld unchanged and applies the opposite
            // torque to the self body, if it has a force sink this step.
            context.forces(cfg.selfBody()).ifPresent(sink -> sink.applyWorldTorque(torqueWorld.negate(new Vector3d())));
        }
        telemetry.set(new DynamicMotorTelemetry(measurement.angle(), measurement.speed(), outputTorque, companion.sequence()));
    }

    public DynamicMotorTelemetry telemetry() {
        return telemetry.get();
    }
}
