/*
 * Drives a linear actuator joint once per physics step by turning a target into a goal for the
 * constraint's LINEAR_X motor. Each tick reads the shared config, joint settings and constraint
 * key. It then measures extension and speed between the looked-up self body and the context's own
 * body, which acts as companion. Stiffness and damping are scaled by the companion's mass, and the
 * goal is clamped into the extension range. The last command sent is kept in fields so the bodies
 * are woken only when something changed, and telemetry is published at the end of each completed
 * tick.
 */
package com.brabefen.synaxis.foundation.physics.control.linear;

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

public final class DynamicLinearActuatorJointControl implements PhysicsControl {
    /**
     * Floor for the mass factor, so a companion lighter than 1, or one whose mass is non-finite
     * and becomes 0, still uses the raw joint stiffness and damping.
     */
    private static final double MIN_MASS_SCALE = 1.0;
    /**
     * A difference at or below this in any compared number counts as an unchanged command and
     * doesn't wake the bodies.
     */
    private static final double COMMAND_EPSILON = 1.0e-6;
    private static final double LEAD_COEFFICIENT_EPSILON = 1.0e-9;
    /**
     * Range for the lead time from estimateLeadTime; in speed mode, target times lead time is how
     * far ahead the goal is placed, and that distance is further capped by MAX_LEAD_DISTANCE.
     */
    private static final double MIN_LEAD_TIME = 0.0005;
    private static final double MAX_LEAD_TIME = 0.15;
    private static final double MAX_LEAD_DISTANCE = 8.0;

    /**
     * Shared holders read once at the start of each tick, so new contents take effect on the next
     * step; a null content skips the tick.
     */
    private final AtomicReference<DynamicLinearActuatorConfig> config;
    private final AtomicReference<DynamicLinearActuatorJointConfig> jointConfig;
    private final Supplier<ConstraintKey> constraintKey;
    private final DoubleSupplier targetSupplier;
    private final LinearActuatorKinematics kinematics;
    private final AtomicReference<DynamicLinearActuatorTelemetry> telemetry;
    /**
     * Snapshot of the last command, compared by commandChanged and overwritten by rememberCommand;
     * commandInitialized stays false until the first command, so the first tick always wakes the
     * bodies.
     */
    private ConstraintKey lastCommandKey;
    private double lastGoalPosition;
    private double lastMinExtension;
    private double lastMaxExtension;
    private double lastStiffness;
    private double lastDamping;
    private boolean lastContactsEnabled;
    private boolean commandInitialized;

    public DynamicLinearActuatorJointControl(
        AtomicReference<DynamicLinearActuatorConfig> config,
        AtomicReference<DynamicLinearActuatorJointConfig> jointConfig,
        Supplier<ConstraintKey> constraintKey,
        DoubleSupplier targetSupplier,
        LinearActuatorKinematics kinematics,
        AtomicReference<DynamicLinearActuatorTelemetry> telemetry
    ) {
        this.config = Objects.requireNonNull(config);
        this.jointConfig = Objects.requireNonNull(jointConfig);
        this.constraintKey = Objects.requireNonNull(constraintKey);
        this.targetSupplier = Objects.requireNonNull(targetSupplier);
        this.kinematics = Objects.requireNonNull(kinematics);
        this.telemetry = Objects.requireNonNull(telemetry);
    }

    @Override
    public void tick(PhysicsStepContext context) {
        DynamicLinearActuatorConfig cfg = config.get();
        DynamicLinearActuatorJointConfig joint = jointConfig.get();
        ConstraintKey key = constraintKey.get();

        // Missing config, joint settings or key skip the whole step: no force, no command and no
        // new telemetry.
        if (cfg == null || joint == null || key == null) return;

        // The context's own body is the companion and the self body is found by id; if no such
        // body exists the step is skipped.
        PhysicsBodyView companion = context.self();
        PhysicsBodyView self = context.lookup(cfg.selfBody()).orElse(PhysicsBodyView.EMPTY);
        if (self.isEmpty()) return;

        DynamicLinearActuatorMeasurement measurement = kinematics.measure(self, companion, cfg);
        double measuredDistance = measurement.distance();
        double measuredSpeed = measurement.speed();
        double target = sanitize(targetSupplier.getAsDouble(), 0.0);
        // Example: companion mass 40 with joint stiffness 5 and damping 0.5 gives stiffness 200
        // and damping 20; a mass of 0.3 is raised to 1.
        double massScale = Math.max(MIN_MASS_SCALE, sanitize(companion.mass(), 0.0));
        double stiffness = sanitize(joint.stiffness(), 0.0) * massScale;
        double damping = sanitize(joint.damping(), 0.0) * massScale;
        // Lead time is (damping + timeStep * stiffness) / stiffness, so stiffness 200, damping 20
        // and step 0.05 give (20 + 10) / 200 = 0.15, and a target speed of 3 then puts the goal
        // 0.45 ahead.
        double leadTime = estimateLeadTime(stiffness, damping, context.timeStep());
        // In speed mode the target is a velocity, turned into a position goal ahead of the current extension
        double goalPosition = cfg.positionMode()
            ? target
            : measuredDistance + clamp(target * leadTime, MAX_LEAD_DISTANCE);
        // A non-finite max falls back to the min, and reversed bounds are swapped, so min 5 and
        // max 2 become the range 2 to 5.
        double minExtension = sanitize(joint.minExtension(), 0.0);
        double maxExtension = sanitize(joint.maxExtension(), minExtension);
        if (maxExtension < minExtension) {
            double swap = minExtension;
            minExtension = maxExtension;
            maxExtension = swap;
        }
        // The clamp applies in both modes, so a position target outside the range is pulled to the
        // nearest bound.
        goalPosition = clamp(goalPosition, minExtension, maxExtension);
        boolean contactsEnabled = joint.contactsEnabled();

        // Bodies wake only on the first command or when the key, goal, range, gains or contact
        // flag moved beyond COMMAND_EPSILON; a resting actuator can stay asleep while the same
        // command keeps being sent.
        if (commandChanged(key, goalPosition, minExtension, maxExtension, stiffness, damping, contactsEnabled)) {
            wakeBodies(context, cfg);
        }
        // Counteract the companion's weight, with the reaction applied to the actuator body
        context.forces(companion.bodyId()).ifPresent(sink -> sink.applyWorldForce(
            new Vector3d(0.0, companion.mass() * 11.0, 0.0)
        ));
        context.forces(self.bodyId()).ifPresent(sink -> sink.applyWorldForce(
            new Vector3d(0.0, -companion.mass() * 11.0, 0.0)
        ));
        // The motor command is sent every tick whether or not it changed; the max force goes with
        // its enable flag, and a non-finite max force becomes 0.
        context.constraintAccess().command(
            key,
            new GenericMotorCommand(
                ConstraintAxis.LINEAR_X,
                goalPosition,
                stiffness,
                damping,
                joint.hasMaxForce(),
                sanitize(joint.maxForce(), 0.0)
            )
        );
        // Comes after the change check and the command, so the next tick compares against what was
        // just sent.
        rememberCommand(key, goalPosition, minExtension, maxExtension, stiffness, damping, contactsEnabled);

        // Reports the measured distance and speed, the clamped goal and the companion's sequence
        // value.
        telemetry.set(new DynamicLinearActuatorTelemetry(
            measuredDistance, measuredSpeed, goalPosition, companion.sequence()));
    }

    /**
     * Replaces NaN and infinite values with the fallback; finite values pass unchanged.
     */
    private static double sanitize(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double estimateLeadTime(double stiffness, double damping, double timeStep) {
        double sanitizedStiffness = sanitize(stiffness, 0.0);
        double sanitizedDamping = sanitize(damping, 0.0);
        // With near-zero stiffness the ratio can't be formed, so non-negative damping gives the
        // longest lead time and negative damping the shortest.
        if (Math.abs(sanitizedStiffness) < LEAD_COEFFICIENT_EPSILON) {
            return sanitizedDamping >= 0.0 ? MAX_LEAD_TIME : MIN_LEAD_TIME;
        }

        // A non-positive or non-finite time step adds nothing, leaving damping / stiffness before
        // the clamp.
        double sanitizedTimeStep = Double.isFinite(timeStep) && timeStep > 0.0 ? timeStep : 0.0;
        return clamp((sanitizedDamping + sanitizedTimeStep * sanitizedStiffness) / sanitizedStiffness,
            MIN_LEAD_TIME, MAX_LEAD_TIME);
    }

    /**
     * Symmetric clamp to plus or minus the absolute limit; a non-finite value becomes 0. Example:
     * target 100 with lead 0.15 gives 15, which is capped at 8.
     */
    private static double clamp(double value, double limit) {
        double sanitizedLimit = Math.abs(Double.isFinite(limit) ? limit : 0.0);
        return Math.max(-sanitizedLimit, Math.min(sanitizedLimit, sanitize(value, 0.0)));
    }

    /**
     * Clamp that tolerates bad bounds: a non-finite max takes the min, reversed bounds are
     * swapped, and a non-finite value settles on the lower bound.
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
        ConstraintKey currentKey,
        double goalPosition,
        double minExtension,
        double maxExtension,
        double stiffness,
        double damping,
        boolean contactsEnabled
    ) {
        return !commandInitialized
            || !Objects.equals(lastCommandKey, currentKey)
            || Math.abs(goalPosition - lastGoalPosition) > COMMAND_EPSILON
            || Math.abs(minExtension - lastMinExtension) > COMMAND_EPSILON
            || Math.abs(maxExtension - lastMaxExtension) > COMMAND_EPSILON
            || Math.abs(stiffness - lastStiffness) > COMMAND_EPSILON
            || Math.abs(damping - lastDamping) > COMMAND_EPSILON
            || contactsEnabled != lastContactsEnabled;
    }

    /**
     * Wakes the context's own body through pose(), then the self body when a pose sink exists for
     * it.
     */
    private void wakeBodies(PhysicsStepContext context, DynamicLinearActuatorConfig cfg) {
        context.pose().wakeUp();
        context.pose(cfg.selfBody()).ifPresent(PhysicsPoseSink::wakeUp);
    }

    /**
     * Called after each command; it sets commandInitialized so later ticks compare against these
     * values.
     */
    private void rememberCommand(
        ConstraintKey currentKey,
        double goalPosition,
        double minExtension,
        double maxExtension,
        double stiffness,
        double damping,
        boolean contactsEnabled
    ) {
        lastCommandKey = currentKey;
        lastGoalPosition = goalPosition;
        lastMinExtension = minExtension;
        lastMaxExtension = maxExtension;
        lastStiffness = stiffness;
        lastDamping = damping;
        lastContactsEnabled = contactsEnabled;
        commandInitialized = true;
    }
}
