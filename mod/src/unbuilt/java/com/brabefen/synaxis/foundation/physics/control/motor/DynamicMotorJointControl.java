/*
 * Drives a motorized rotary constraint between the stepped companion body and the configured self
 * body by setting its target angle, stiffness and damping each physics tick. Each tick reads the
 * config snapshots and the constraint handle from shared atomic references and measures the pair
 * through the kinematics. It scales the configured stiffness and damping by the companion's
 * inertia and gets a goal angle from the servo state. The command is sent every tick, but the two
 * bodies are woken only when it differs from the last one sent. The last-command fields are plain
 * fields used only from tick.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsControl;
import com.brabefen.synaxis.foundation.physics.PhysicsPoseSink;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;
import com.brabefen.synaxis.foundation.physics.constraint.MotorizedRotaryConstraintHandle;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.DoubleSupplier;

import org.joml.Vector3d;

public final class DynamicMotorJointControl implements PhysicsControl {
    /**
     * Lower bound on the inertia scale, so tiny or invalid inertias still give at least 10× the
     * configured stiffness and damping.
     */
    private static final double MIN_INERTIA_SCALE = 10.0;
    /**
     * A change above 1e-6 in goal, stiffness or damping counts as a new command that wakes the
     * bodies.
     */
    private static final double COMMAND_EPSILON = 1.0e-6;
    private static final double LEAD_COEFFICIENT_EPSILON = 1.0e-9;
    /**
     * Lead time is kept within [0.5 ms, 0.15 s], and the speed-mode lead angle within ±π/2.
     */
    private static final double MIN_LEAD_TIME = 0.5e-3;
    private static final double MAX_LEAD_TIME = 0.15;
    private static final double MAX_LEAD_ANGLE = Math.PI / 2.0;

    private final AtomicReference<DynamicMotorConfig> config;
    private final AtomicReference<DynamicMotorJointConfig> jointConfig;
    private final AtomicReference<MotorizedRotaryConstraintHandle> handle;
    private final DoubleSupplier targetSupplier;
    private final DynamicMotorJointServoState servoState;
    private final DynamicMotorKinematics kinematics;
    private final AtomicReference<DynamicMotorTelemetry> telemetry;
    /**
     * The last command sent, compared by commandChanged; commandInitialized stays false until the
     * first command is remembered.
     */
    private MotorizedRotaryConstraintHandle lastAppliedHandle;
    private double lastGoalAngle;
    private double lastStiffness;
    private double lastDamping;
    private boolean lastContactsEnabled;
    private boolean commandInitialized;

    public DynamicMotorJointControl(
        AtomicReference<DynamicMotorConfig> config,
        AtomicReference<DynamicMotorJointConfig> jointConfig,
        AtomicReference<MotorizedRotaryConstraintHandle> handle,
        DoubleSupplier targetSupplier,
        DynamicMotorJointServoState servoState,
        DynamicMotorKinematics kinematics,
        AtomicReference<DynamicMotorTelemetry> telemetry
    ) {
        this.config = Objects.requireNonNull(config);
        this.jointConfig = Objects.requireNonNull(jointConfig);
        this.handle = Objects.requireNonNull(handle);
        this.targetSupplier = Objects.requireNonNull(targetSupplier);
        this.servoState = Objects.requireNonNull(servoState);
        this.kinematics = Objects.requireNonNull(kinematics);
        this.telemetry = Objects.requireNonNull(telemetry);
    }

    @Override
    public void tick(PhysicsStepContext context) {
        DynamicMotorConfig cfg = config.get();
        DynamicMotorJointConfig joint = jointConfig.get();
        MotorizedRotaryConstraintHandle rotaryHandle = handle.get();
        // A missing piece, or a handle that reports itself invalid, skips the tick without
        // touching the constraint or telemetry.
        if (cfg == null || joint == null || rotaryHandle == null || !rotaryHandle.isValid()) {
            return;
        }
        PhysicsBodyView companion = context.self();
        PhysicsBodyView self = context.lookup(cfg.selfBody()).orElse(PhysicsBodyView.EMPTY);
        if (self.isEmpty()) {
            return;
        }
        DynamicMotorMeasurement measurement = kinematics.measure(self, companion, cfg);
        double measuredAngle = measurement.angle();
        double measuredSpeed = measurement.speed();
        // A non-finite target becomes 0, meaning angle 0 in angle mode or zero speed in speed
        // mode.
        double target = sanitize(targetSupplier.getAsDouble(), 0.0);
        // Example: inertia 3 gives scale 10, inertia 50 gives 50, and a NaN inertia becomes 0 and
        // then 10.
        double inertiaScale = Math.max(MIN_INERTIA_SCALE, sanitize(kinematics.companionMainInertia(self, companion, cfg), 0.0));
        double stiffness = sanitize(joint.stiffness(), 0.0) * inertiaScale;
        double damping = sanitize(joint.damping(), 0.0) * inertiaScale;
        double leadTime = estimateLeadTime(stiffness, damping, context.timeStep());
        // Angle mode aims at the target angle; speed mode sets the goal ahead of the measured
        // angle by target speed times lead time.
        double goalAngle = cfg.angleMode()
            ? servoState.angleGoal(target, measuredAngle)
            : speedModeGoal(measuredAngle, target, leadTime);
        boolean contactsEnabled = joint.contactsEnabled();
        // Checked before rememberCommand, so the comparison is against the previous tick's
        // command.
        if (commandChanged(rotaryHandle, goalAngle, stiffness, damping, contactsEnabled)) {
            wakeBodies(context, cfg);
        }
        rotaryHandle.setTargetAngle(goalAngle, stiffness, damping, false, 0.0);
        rotaryHandle.setContactsEnabled(contactsEnabled);
        rememberCommand(rotaryHandle, goalAngle, stiffness, damping, contactsEnabled);
        if (joint.eliminateGravity()) {
            // Gravity offset here is an upward world force of mass × 11, while the force control
            // uses mass × 10.
            context.forces().applyWorldForce(new Vector3d(0.0, companion.mass() * 11.0, 0.0));
        }
        // Output torque is reported as 0 because this control applies no torque of its own.
        telemetry.set(new DynamicMotorTelemetry(measuredAngle, measuredSpeed, 0.0, companion.sequence()));
    }

    private static double sanitize(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private double speedModeGoal(double measuredAngle, double targetSpeed, double leadTime) {
        // Example: 6 rad/s with a 0.1 s lead time puts the goal 0.6 rad ahead; 30 rad/s would give
        // 3 rad, clamped to π/2.
        double leadOffset = clamp(sanitize(targetSpeed, 0.0) * leadTime, MAX_LEAD_ANGLE);
        return servoState.leadGoal(measuredAngle, leadOffset);
    }

    /**
     * Lead time equals damping/stiffness plus one time step, clamped; stiffness 400, damping 25
     * and step 1/60 give 0.0625 + 0.0167 ≈ 0.079 s. With stiffness near zero, the result is the
     * maximum when damping is non-negative and the minimum otherwise.
     */
    private static double estimateLeadTime(double stiffness, double damping, double timeStep) {
        double sanitizedStiffness = sanitize(stiffness, 0.0);
        double sanitizedDamping = sanitize(damping, 0.0);
        if (Math.abs(sanitizedStiffness) < LEAD_COEFFICIENT_EPSILON) {
            return sanitizedDamping >= 0.0 ? MAX_LEAD_TIME : MIN_LEAD_TIME;
        }
        double sanitizedTimeStep = Double.isFinite(timeStep) && timeStep > 0.0 ? timeStep : 0.0;
        return clamp((sanitizedDamping + sanitizedTimeStep * sanitizedStiffness) / sanitizedStiffness, MIN_LEAD_TIME, MAX_LEAD_TIME);
    }

    private static double clamp(double value, double limit) {
        double sanitizedLimit = Math.abs(Double.isFinite(limit) ? limit : 0.0);
        // Non-finite values become 0 before clamping, and only the limit's magnitude counts.
        return Math.max(-sanitizedLimit, Math.min(sanitizedLimit, sanitize(value, 0.0)));
    }

    private static double clamp(double value, double min, double max) {
        // A non-finite value falls back to min, so a NaN lead time becomes the 0.5 ms floor.
        return Math.max(min, Math.min(max, sanitize(value, min)));
    }

    private boolean commandChanged(
        MotorizedRotaryConstraintHandle currentHandle,
        double goalAngle,
        double stiffness,
        double damping,
        boolean contactsEnabled
    ) {
        // True for the first command, for a different handle object by identity, for any number
        // moved beyond 1e-6, or for a flipped contact flag.
        return !commandInitialized
            || lastAppliedHandle != currentHandle
            || Math.abs(goalAngle - lastGoalAngle) > COMMAND_EPSILON
            || Math.abs(stiffness - lastStiffness) > COMMAND_EPSILON
            || Math.abs(damping - lastDamping) > COMMAND_EPSILON
            || contactsEnabled != lastContactsEnabled;
    }

    private void wakeBodies(PhysicsStepContext context, DynamicMotorConfig cfg) {
        // Wakes the stepped body, then the self body if it has a pose sink this step.
        context.pose().wakeUp();
        context.pose(cfg.selfBody()).ifPresent(PhysicsPoseSink::wakeUp);
    }

    private void rememberCommand(
        MotorizedRotaryConstraintHandle currentHandle,
        double goalAngle,
        double stiffness,
        double damping,
        boolean contactsEnabled
    ) {
        lastAppliedHandle = currentHandle;
        lastGoalAngle = goalAngle;
        lastStiffness = stiffness;
        lastDamping = damping;
        lastContactsEnabled = contactsEnabled;
        commandInitialized = true;
    }
}
