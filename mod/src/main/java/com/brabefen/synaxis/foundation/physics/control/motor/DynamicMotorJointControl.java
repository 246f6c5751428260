/*
 * Drives a motor joint once per physics step by sending an angle goal to the constraint's
 * ANGULAR_X motor. Each tick measures angle and speed between the looked-up self body and the
 * context's own body. It scales stiffness and damping by the companion inertia that the kinematics
 * report. In angle mode the servo state turns the target into a goal, and in speed mode the goal
 * leads the measured angle. The goal is converted to native form with the offset supplier, and the
 * last command is remembered so the bodies wake only on a change.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsControl;
import com.brabefen.synaxis.foundation.physics.PhysicsPoseSink;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.command.GenericMotorCommand;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import org.joml.Vector3d;

public final class DynamicMotorJointControl implements PhysicsControl {
    /**
     * Floor for the inertia factor: an inertia of 3 still scales the gains by 10, while 25 scales
     * them by 25.
     */
    private static final double MIN_INERTIA_SCALE = 10.0;
    private static final double COMMAND_EPSILON = 1.0e-6;
    private static final double LEAD_COEFFICIENT_EPSILON = 1.0e-9;
    private static final double MIN_LEAD_TIME = 0.0005;
    private static final double MAX_LEAD_TIME = 0.15;
    /**
     * Cap on how far the speed-mode goal may lead the measured angle, π/2 either way.
     */
    private static final double MAX_LEAD_ANGLE = Math.PI / 2.0;

    private final AtomicReference<DynamicMotorConfig> config;
    private final AtomicReference<DynamicMotorJointConfig> jointConfig;
    private final Supplier<ConstraintKey> constraintKey;
    private final DoubleSupplier targetSupplier;
    /**
     * Offset passed with the goal to DynamicMotorWrapLimit.toNative; read every tick, and a
     * non-finite value counts as 0.
     */
    private final DoubleSupplier angleOffsetSupplier;
    /**
     * Provides the goal in both modes: angleGoal in angle mode and leadGoal in speed mode.
     */
    private final DynamicMotorJointServoState servoState;
    private final DynamicMotorKinematics kinematics;
    private final AtomicReference<DynamicMotorTelemetry> telemetry;
    /**
     * Last command, in native angle form, which commandChanged uses to decide whether to wake the
     * bodies.
     */
    private ConstraintKey lastCommandKey;
    private double lastGoalAngle;
    private double lastStiffness;
    private double lastDamping;
    private boolean lastContactsEnabled;
    private boolean commandInitialized;

    public DynamicMotorJointControl(
        AtomicReference<DynamicMotorConfig> config,
        AtomicReference<DynamicMotorJointConfig> jointConfig,
        Supplier<ConstraintKey> constraintKey,
        DoubleSupplier targetSupplier,
        DoubleSupplier angleOffsetSupplier,
        DynamicMotorJointServoState servoState,
        DynamicMotorKinematics kinematics,
        AtomicReference<DynamicMotorTelemetry> telemetry
    ) {
        this.config = Objects.requireNonNull(config);
        this.jointConfig = Objects.requireNonNull(jointConfig);
        this.constraintKey = Objects.requireNonNull(constraintKey);
        this.targetSupplier = Objects.requireNonNull(targetSupplier);
        this.angleOffsetSupplier = Objects.requireNonNull(angleOffsetSupplier);
        this.servoState = Objects.requireNonNull(servoState);
        this.kinematics = Objects.requireNonNull(kinematics);
        this.telemetry = Objects.requireNonNull(telemetry);
    }

    @Override
    public void tick(PhysicsStepContext context) {
        DynamicMotorConfig cfg = config.get();
        DynamicMotorJointConfig joint = jointConfig.get();
        ConstraintKey key = constraintKey.get();

        // Missing config, joint settings or key skip the step entirely and leave the previous
        // telemetry in place.
        if (cfg == null || joint == null || key == null) return;

        // The context's own body is the companion and the self body is looked up by id; without it
        // nothing is commanded.
        PhysicsBodyView companion = context.self();
        PhysicsBodyView self = context.lookup(cfg.selfBody()).orElse(PhysicsBodyView.EMPTY);
        if (self.isEmpty()) return;

        DynamicMotorMeasurement measurement = kinematics.measure(self, companion, cfg);
        double measuredAngle = measurement.angle();
        double measuredSpeed = measurement.speed();
        double target = sanitize(targetSupplier.getAsDouble(), 0.0);
        // Example: companion inertia 40 with joint stiffness 2 gives stiffness 80; a non-finite
        // inertia counts as 0 and is raised to 10.
        double inertiaScale = Math.max(MIN_INERTIA_SCALE, sanitize(kinematics.companionMainInertia(self, companion, cfg), 0.0));
        double stiffness = sanitize(joint.stiffness(), 0.0) * inertiaScale;
        double damping = sanitize(joint.damping(), 0.0) * inertiaScale;
        double leadTime = estimateLeadTime(stiffness, damping, context.timeStep());
        // Angle mode asks servoState for a goal from the target and the measured angle; speed mode
        // builds one from a clamped lead offset.
        double goalAngle = cfg.angleMode()
            ? servoState.angleGoal(target, measuredAngle)
            : speedModeGoal(measuredAngle, target, leadTime);
        // The native angle, not goalAngle, is both sent to the constraint and compared by the
        // change check.
        double nativeGoalAngle = DynamicMotorWrapLimit.toNative(goalAngle, sanitize(angleOffsetSupplier.getAsDouble(), 0.0));

        boolean contactsEnabled = joint.contactsEnabled();

        if (commandChanged(key, nativeGoalAngle, stiffness, damping, contactsEnabled)) {
            wakeBodies(context, cfg);
        }
        // Sent every tick, with the max-force flag off and a max force of 0.
        context.constraintAccess().command(
            key,
            new GenericMotorCommand(ConstraintAxis.ANGULAR_X, nativeGoalAngle, stiffness, damping, false, 0.0)
        );
        // Recorded after sending, so the next tick's comparison is against this command.
        rememberCommand(key, nativeGoalAngle, stiffness, damping, contactsEnabled);

        // When enabled, an upward force proportional to the companion's mass goes to the context's
        // own body only, with no opposite force on the self body, unlike the linear actuator.
        if (joint.eliminateGravity())
            context.forces().applyWorldForce(new Vector3d(0.0, companion.mass() * 11.0, 0.0));

        // The third telemetry value is always 0.0 here; the measured angle, speed and the
        // companion's sequence fill the rest.
        telemetry.set(new DynamicMotorTelemetry(measuredAngle, measuredSpeed, 0.0, companion.sequence()));
    }

    private static double sanitize(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    // Speed mode: the goal leads the measured angle by the distance covered during the lead time
    private double speedModeGoal(double measuredAngle, double targetSpeed, double leadTime) {
        // Example: target speed 4 with lead time 0.1 gives an offset of 0.4; speed 20 with lead
        // 0.15 gives 3.0, which is capped at π/2.
        double leadOffset = clamp(sanitize(targetSpeed, 0.0) * leadTime, MAX_LEAD_ANGLE);
        return servoState.leadGoal(measuredAngle, leadOffset);
    }

    /**
     * Lead time is (damping + timeStep * stiffness) / stiffness, kept within MIN_LEAD_TIME and
     * MAX_LEAD_TIME.
     */
    private static double estimateLeadTime(double stiffness, double damping, double timeStep) {
        double sanitizedStiffness = sanitize(stiffness, 0.0);
        double sanitizedDamping = sanitize(damping, 0.0);
        // With near-zero stiffness, non-negative damping picks the longest lead and negative
        // damping the shortest.
        if (Math.abs(sanitizedStiffness) < LEAD_COEFFICIENT_EPSILON) {
            return sanitizedDamping >= 0.0 ? MAX_LEAD_TIME : MIN_LEAD_TIME;
        }

        double sanitizedTimeStep = Double.isFinite(timeStep) && timeStep > 0.0 ? timeStep : 0.0;
        return clamp((sanitizedDamping + sanitizedTimeStep * sanitizedStiffness) / sanitizedStiffness,
            MIN_LEAD_TIME, MAX_LEAD_TIME);
    }

    /**
     * Symmetric clamp to plus or minus the absolute limit; a non-finite value becomes 0, and a
     * non-finite limit forces the result to 0.
     */
    private static double clamp(double value, double limit) {
        double sanitizedLimit = Math.abs(Double.isFinite(limit) ? limit : 0.0);
        return Math.max(-sanitizedLimit, Math.min(sanitizedLimit, sanitize(value, 0.0)));
    }

    /**
     * Uses the bounds as given, so callers must pass finite bounds with min no greater than max; a
     * non-finite value returns min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, sanitize(value, min)));
    }

    private boolean commandChanged(
        ConstraintKey currentKey,
        double goalAngle,
        double stiffness,
        double damping,
        boolean contactsEnabled
    ) {
        // The first command, or any change in key, native goal, gains or contact flag beyond the
        // tolerance, counts as a change.
        return !commandInitialized
            || !Objects.equals(lastCommandKey, currentKey)
            || Math.abs(goalAngle - lastGoalAngle) > COMMAND_EPSILON
            || Math.abs(stiffness - lastStiffness) > COMMAND_EPSILON
            || Math.abs(damping - lastDamping) > COMMAND_EPSILON
            || contactsEnabled != lastContactsEnabled;
    }

    /**
     * Wakes the context's own body, then the self body when a pose sink is available for it.
     */
    private void wakeBodies(PhysicsStepContext context, DynamicMotorConfig cfg) {
        context.pose().wakeUp();
        context.pose(cfg.selfBody()).ifPresent(PhysicsPoseSink::wakeUp);
    }

    /**
     * Overwrites the snapshot and marks it initialized.
     */
    private void rememberCommand(
        ConstraintKey currentKey,
        double goalAngle,
        double stiffness,
        double damping,
        boolean contactsEnabled
    ) {
        lastCommandKey = currentKey;
        lastGoalAngle = goalAngle;
        lastStiffness = stiffness;
        lastDamping = damping;
        lastContactsEnabled = contactsEnabled;
        commandInitialized = true;
    }
}
