/*
 * Runs the revolute motor joint control one step at a time in speed and angle mode, against a
 * recording context whose own body is the companion and whose other body is the motor. Each
 * control gets its own servo state. The first test reuses one control across ticks, so that state
 * decides whether an unchanged command wakes the bodies again. Target and offset reach the control
 * through suppliers over shared arrays, so a test can change them between ticks. The last test
 * round-trips the kinematics over every pair of directions.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.body;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;
import com.brabefen.synaxis.foundation.physics.RecordingStepContext;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.command.GenericMotorCommand;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.Direction;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class DynamicMotorJointControlTest {
    private static final BodyId SELF = id(1);
    private static final BodyId COMPANION = id(2);
    private static final PhysicsSnapshot MOTOR_BODY = body(SELF, new Vector3d(), new Quaterniond(), new Vector3d(),
            new Vector3d(), 5.0, new Vector3d(1, 1, 1), new Vector3d());

    /**
     * The rotation about Y becomes the measured angle under the UP axis (0.3 reads back as 0.3),
     * and the Y inertia scales the gains: 2 is floored to 10 in the first test, 50 multiplies them
     * in the second.
     */
    private static PhysicsSnapshot companion(double angleAboutY, double inertiaY) {
        return body(COMPANION, new Vector3d(0, 1, 0), new Quaterniond().rotationY(angleAboutY), new Vector3d(),
                new Vector3d(), 2.0, new Vector3d(1, inertiaY, 1), new Vector3d());
    }

    private final AtomicReference<DynamicMotorTelemetry> telemetry = new AtomicReference<>();
    private final double[] target = {0.0};
    private final double[] offset = {0.0};

    /**
     * A new servo state per call means a fresh control has no memory of earlier commands; only
     * reusing the returned control exercises the no-change path.
     */
    private DynamicMotorJointControl control(boolean angleMode, DynamicMotorJointConfig joint) {
        return new DynamicMotorJointControl(
                new AtomicReference<>(new DynamicMotorConfig(SELF, COMPANION, Direction.UP, Direction.UP, angleMode)),
                new AtomicReference<>(joint), () -> RecordingStepContext.key("motor"),
                () -> target[0], () -> offset[0], new DynamicMotorJointServoState(), new RevoluteMotorKinematics(), telemetry);
    }

    @Test
    void speedModeLeadsTheMeasuredAngleWithInertiaScaledGainsAndWakesOnlyOnChange() {
        DynamicMotorJointControl control = control(false, new DynamicMotorJointConfig(true, false, 40.0, 2.5));
        RecordingStepContext ctx = new RecordingStepContext(companion(0.3, 2.0), 0.05, MOTOR_BODY);
        target[0] = 4.0;

        control.tick(ctx);
        // Inertia 2 is floored to 10: stiffness 400, damping 25; lead (25 + 0.05*400)/400 = 0.1125 s -> 0.45 rad.
        GenericMotorCommand cmd = (GenericMotorCommand) ctx.commands.get(0);
        assertEquals(ConstraintAxis.ANGULAR_X, cmd.axis());
        assertEquals(0.3 + 0.45, cmd.target(), 1e-9);
        assertEquals(400.0, cmd.stiffness(), 1e-9);
        assertEquals(25.0, cmd.damping(), 1e-9);
        assertEquals(0.3, telemetry.get().angle(), 1e-9);
        // Gravity compensation lifts only the companion (the context's own body): mass 2 * 11.
        assertEquals(22.0, ctx.applied(COMPANION, "force").get(0).vector().y, 1e-9);
        // Unlike the linear actuator, the motor body gets no opposite force.
        assertTrue(ctx.applied(SELF, "force").isEmpty());
        // The first command counts as a change, so both bodies are woken once.
        assertEquals(1, ctx.wakes.get(COMPANION));
        assertEquals(1, ctx.wakes.get(SELF));

        // Same inputs again: a command is still recorded, but it equals the last one, so no wake
        // follows.
        control.tick(ctx);
        assertEquals(2, ctx.commands.size());
        assertEquals(1, ctx.wakes.get(COMPANION), "an unchanged command must not wake the bodies again");

        // A lead of 0.1125 s on 1000 is 112.5 rad, which is clamped to a quarter turn past the
        // measured angle; the new command differs, so the companion is woken again.
        target[0] = 1000.0;
        control.tick(ctx);
        assertEquals(0.3 + Math.PI / 2.0, ((GenericMotorCommand) ctx.commands.get(2)).target(), 1e-9);
        assertEquals(2, ctx.wakes.get(COMPANION));
    }

    @Test
    void angleModeCommandsTheWrappedNativeGoalAndAnOffsetChangeWakes() {
        // Inertia 50 is above the floor of 10, so it multiplies the gains as given; gravity
        // compensation is off.
        DynamicMotorJointControl control = control(true, new DynamicMotorJointConfig(false, false, 400.0, 25.0));
        RecordingStepContext ctx = new RecordingStepContext(companion(0.0, 50.0), 0.05, MOTOR_BODY);
        target[0] = 3.0;
        // Target 3 minus offset -0.5 gives a goal of 3.5, which is past pi and is wrapped to 3.5 -
        // 2 pi.
        offset[0] = -0.5;

        control.tick(ctx);
        GenericMotorCommand cmd = (GenericMotorCommand) ctx.commands.get(0);
        assertEquals(3.5 - 2.0 * Math.PI, cmd.target(), 1e-9);
        assertEquals(400.0 * 50.0, cmd.stiffness(), 1e-9);
        assertEquals(25.0 * 50.0, cmd.damping(), 1e-9);
        assertTrue(ctx.applied.isEmpty(), "no gravity force when eliminateGravity is off");

        offset[0] = Double.NaN; // counts as 0
        control.tick(ctx);
        // With the offset read as 0 the goal 3 lies inside the range and is sent unwrapped; it
        // differs from the last command, so the companion is woken a second time.
        assertEquals(3.0, ((GenericMotorCommand) ctx.commands.get(1)).target(), 1e-9);
        assertEquals(2, ctx.wakes.get(COMPANION));
    }

    @Test
    void missingSelfBodyCommandsNothing() {
        DynamicMotorJointControl control = control(false, DynamicMotorJointConfig.DEFAULT);
        // No motor body in this context, so the control neither commands nor publishes telemetry,
        // which stays null.
        RecordingStepContext ctx = new RecordingStepContext(companion(0.0, 1.0), 0.05);
        control.tick(ctx);
        assertTrue(ctx.commands.isEmpty());
        assertNull(telemetry.get());
    }

    @Test
    void kinematicsMeasuresTheAngleThatRelativeOrientationForAngleProduces() {
        RevoluteMotorKinematics kinematics = new RevoluteMotorKinematics();
        // Six motor directions by six side directions by four angles: every pose built from a
        // desired angle must measure back to that angle, and a spin along the motor axis must read
        // as speed 3.
        for (Direction motor : Direction.values()) {
            for (Direction side : Direction.values()) {
                DynamicMotorConfig config = new DynamicMotorConfig(SELF, COMPANION, motor, side, true);
                Vector3d spin = RevoluteMotorKinematics.directionVector(motor).mul(3.0);
                for (double desired : new double[] {-2.0, 0.0, 1.2, 3.0}) {
                    Quaterniond relative = kinematics.relativeOrientationForAngle(config, desired);
                    PhysicsSnapshot posed = body(COMPANION, new Vector3d(), relative, new Vector3d(),
                            spin, 1.0, new Vector3d(1, 1, 1), new Vector3d());
                    DynamicMotorMeasurement m = kinematics.measure(MOTOR_BODY, posed, config);
                    assertEquals(desired, m.angle(), 1e-9, motor + "/" + side + " at " + desired);
                    // The companion spins at 3 rad/s about the motor axis.
                    assertEquals(3.0, m.speed(), 1e-9);
                }
            }
        }
    }
}
