/*
 * Drives a motorized generic constraint so the companion body holds a goal extension along the
 * self body's axis. Each tick re-reads the config, joint settings and handle from references held
 * by the caller. It skips the step if any of them is missing, the handle is invalid or the self
 * body cannot be found. Otherwise it measures, derives a goal and clamps it into the extension
 * range, then wakes both bodies when the command changes. It applies opposed vertical forces, sets
 * the motor on LINEAR_X and publishes telemetry. The last* fields keep the previous command only
 * to detect changes.
 */
package com.brabefen.synaxis.foundation.physics.control.linear;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsControl;
import com.brabefen.synaxis.foundation.physics.PhysicsPoseSink;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.MotorizedGenericConstraintHandle;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.DoubleSupplier;

import org.joml.Vector3d;

public final class DynamicLinearActuatorJointControl implements PhysicsControl {
    private static final double MIN_MASS_SCALE = 1.0;
    private static final double COMMAND_EPSILON = 1e-6;
    private static final double LEAD_COEFFICIENT_EPSILON = 1e-9;
    /**
     * Lead time stays between half a millisecond and 0.15 seconds, and the speed-mode lead offset
     * stays within plus or minus 8.
     */
    private static final double MIN_LEAD_TIME = 0.5 * 1e-3;
    private static final double MAX_LEAD_TIME = 0.15;
    private static final double MAX_LEAD_DISTANCE = 8.0;
    private final AtomicReference<DynamicLinearActuatorConfig> config;
    private final AtomicReference<DynamicLinearActuatorJointConfig> jointConfig;
    private final AtomicReference<MotorizedGenericConstraintHandle> handle;
    private final DoubleSupplier targetSupplier;
    private final LinearActuatorKinematics kinematics;
    private final AtomicReference<DynamicLinearActuatorTelemetry> telemetry;
    /**
     * Command from the previous tick; it is compared in commandChanged and overwritten by
     * rememberCommand on every completed tick.
     */
    private MotorizedGenericConstraintHandle lastAppliedHandle;
    private double lastGoalPosition;
    private double lastStiffness;
    private double lastDamping;
    private boolean lastContactsEnabled;
    private boolean commandInitialized;

    public DynamicLinearActuatorJointControl(
            AtomicReference<DynamicLinearActuatorConfig> config,
            AtomicReference<DynamicLinearActuatorJointConfig> jointConfig,
            AtomicReference<MotorizedGenericConstraintHandle> handle,
            DoubleSupplier targetSupplier,
            LinearActuatorKinematics kinematics,
            AtomicReference<DynamicLinearActuatorTelemetry> telemetry
    ) {
        this.config = Objects.requireNonNull(config);
        this.jointConfig = Objects.requireNonNull(jointConfig);
        this.handle = Objects.requireNonNull(handle);
        this.targetSupplier = Objects.requireNonNull(targetSupplier);
        this.kinematics = Objects.requireNonNull(kinematics);
        this.telemetry = Objects.requireNonNull(telemetry);
    }

    @Override
    public void tick(PhysicsStepContext context) {
        DynamicLinearActuatorConfig cfg = config.get();
        DynamicLinearActuatorJointConfig joint = jointConfig.get();
        MotorizedGenericConstraintHandle genericHandle = handle.get();
        if (cfg == null || joint == null || genericHandle == null || !genericHandle.isValid()) {
            return;
        }

        // The body running this control is the companion; the self body is looked up by id, and an
        // empty view ends the step.
        PhysicsBodyView companion = context.self();
        PhysicsBodyView self = context.lookup(cfg.selfBody()).orElse(PhysicsBodyView.EMPTY);
        if (self.isEmpty()) {
            return;
        }

        DynamicLinearActuatorMeasurement measurement = kinematics.measure(self, companion, cfg);
        double measuredDistance = measurement.distance();
        double measuredSpeed = measurement.speed();
        double target = sanitize(targetSupplier.getAsDouble(), 0.0);
        // Example: a mass of 40 scales a stiffness of 10 to 400; a mass below 1, or a non-finite
        // one, uses a scale of 1.
        double massScale = Math.max(MIN_MASS_SCALE, sanitize(companion.mass(), 0.0));
        double stiffness = sanitize(joint.stiffness(), 0.0) * massScale;
        double damping = sanitize(joint.damping(), 0.0) * massScale;
        double leadTime = estimateLeadTime(stiffness, damping, context.timeStep());
        // In speed mode the target is a velocity: lead the current distance by target * leadTime.
        double goalPosition = cfg.positionMode()
                ? target
                : measuredDistance + clamp(target * leadTime, MAX_LEAD_DISTANCE);
        // Position mode also passes through here, so an out-of-range target is held at the nearest
        // limit.
        goalPosition = clamp(goalPosition, joint.minExtension(), joint.maxExtension());

        boolean contactsEnabled = joint.contactsEnabled();
        // Bodies are woken only when the command differs, but the motor below is still set on
        // every tick.
        if (commandChanged(genericHandle, goalPosition, stiffness, damping, contactsEnabled)) {
            wakeBodies(context, cfg);
        }

        // Equal and opposite vertical forces of companion mass times 11 push up on the companion
        // and down on the self body; each is skipped for a body without a force sink.
        context.forces(companion.bodyId())
                .ifPresent(sink -> sink.applyWorldForce(new Vector3d(0.0, companion.mass() * 11.0, 0.0)));
        context.forces(self.bodyId())
                .ifPresent(sink -> sink.applyWorldForce(new Vector3d(0.0, -companion.mass() * 11.0, 0.0)));

        genericHandle.setMotor(
                ConstraintAxis.LINEAR_X,
                goalPosition,
                stiffness,
                damping,
                joint.hasMaxForce(),
                sanitize(joint.maxForce(), 0.0)
        );
        genericHandle.setContactsEnabled(contactsEnabled);
        // Recorded after the motor is set, so the next tick compares against what was actually
        // sent.
        rememberCommand(genericHandle, goalPosition, stiffness, damping, contactsEnabled);
        // Telemetry is replaced on each completed tick and tagged with the companion's sequence
        // number.
        telemetry.set(new DynamicLinearActuatorTelemetry(measuredDistance, measuredSpeed, goalPosition, companion.sequence()));
    }

    private static double sanitize(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Example: stiffness 100, damping 5 and time step 0.05 give (5 + 0.05*100)/100 = 0.1 s, which
     * is within range. Zero stiffness returns the maximum lead for non-negative damping and the
     * minimum otherwise.
     */
    private static double estimateLeadTime(double stiffness, double damping, double timeStep) {
        double sanitizedStiffness = sanitize(stiffness, 0.0);
        double sanitizedDamping = sanitize(damping, 0.0);
        if (Math.abs(sanitizedStiffness) < LEAD_COEFFICIENT_EPSILON) {
            return sanitizedDamping >= 0.0 ? MAX_LEAD_TIME : MIN_LEAD_TIME;
        }
        // A non-positive or non-finite time step drops the step term, leaving damping over
        // stiffness.
        double sanitizedTimeStep = Double.isFinite(timeStep) && timeStep > 0.0 ? timeStep : 0.0;
        double coefficient = sanitizedDamping + sanitizedTimeStep * sanitizedStiffness;
        return clamp(coefficient / sanitizedStiffness, MIN_LEAD_TIME, MAX_LEAD_TIME);
    }

    /**
     * Symmetric clamp to [-|limit|, |limit|]; a non-finite limit becomes 0 and a non-finite value
     * becomes 0.
     */
    private static double clamp(double value, double limit) {
        double sanitizedLimit = Math.abs(Double.isFinite(limit) ? limit : 0.0);
        return Math.max(-sanitizedLimit, Math.min(sanitizedLimit, sanitize(value, 0.0)));
    }

    /**
     * A non-finite min becomes 0, a non-finite max becomes min, reversed bounds are swapped, and a
     * non-finite value lands on min; for example, 20 with bounds 16 and 0 gives 16.
     */
    private static double clamp(double value, double min, double max) {
        double sanitizedMin = sanitize(min, 0.0);
        double sanitizedMax = sanitize(max, sanitizedMin);
        if (sanitizedMax < sanitizedMin) {
            double swap = sanitizedMin;
            sanitizedMin = sanitizedMax;
            sanitizedMax = swap;
        }
        return Math.max(sanitizedMin, Math.min(sanitizedMax, sanitize(value, sanitizedMin)));
    }

    private boolean commandChanged(
            MotorizedGenericConstraintHandle currentHandle,
            double goalPosition,
            double stiffness,
            double damping,
            boolean contactsEnabled
    ) {
        // True on the first tick, when the handle object is replaced, when goal, stiffness or
        // damping moves by more than 1e-6, or when contacts toggle.
        return !commandInitialized
                || lastAppliedHandle != currentHandle
                || Math.abs(goalPosition - lastGoalPosition) > COMMAND_EPSILON
                || Math.abs(stiffness - lastStiffness) > COMMAND_EPSILON
                || Math.abs(damping - lastDamping) > COMMAND_EPSILON
                || contactsEnabled != lastContactsEnabled;
    }

    private void wakeBodies(PhysicsStepContext context, DynamicLinearActuatorConfig cfg) {
        // Wakes the companion's pose sink and, if one is present, the self body's.
        context.pose().wakeUp();
        context.pose(cfg.selfBody()).ifPresent(PhysicsPoseSink::wakeUp);
    }

    private void rememberCommand(
            MotorizedGenericConstraintHandle currentHandle,
            double goalPosition,
            double stiffness,
            double damping,
            boolean contactsEnabled
    ) {
        lastAppliedHandle = currentHandle;
        lastGoalPosition = goalPosition;
        lastStiffness = stiffness;
        lastDamping = damping;
        lastContactsEnabled = contactsEnabled;
        commandInitialized = true;
    }
}
