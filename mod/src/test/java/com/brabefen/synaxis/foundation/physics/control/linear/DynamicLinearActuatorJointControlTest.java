/*
 * Runs the linear actuator joint control for one physics step against a recording context and
 * reads back the first recorded command, the forces on each body and the published telemetry. The
 * recording context's own body is the companion, and the actuator is the other body. The tick
 * helper builds a fresh config and control on every call, so nothing carries over between ticks.
 * Only the target array, the telemetry reference and lastContext are shared with the tests. The
 * last test drives the auto-lock latch directly with distances instead of angles.
 */
package com.brabefen.synaxis.foundation.physics.control.linear;

import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.body;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

class DynamicLinearActuatorJointControlTest {
    private static final BodyId SELF = id(1);
    private static final BodyId COMPANION = id(2);
    // The actuator body spins about +X at 1 rad/s; its anchor sits at model (0, 0, 1).
    private static final PhysicsSnapshot ACTUATOR = body(SELF, new Vector3d(), new Quaterniond(), new Vector3d(),
            new Vector3d(1, 0, 0), 10.0, new Vector3d(1, 1, 1), new Vector3d());

    /**
     * Companion three units up world Y and moving up at 2, so the measured distance along the
     * actuator's UP axis is 3; its mass sets the gain scale and the lifting force.
     */
    private static PhysicsSnapshot companion(double mass) {
        return body(COMPANION, new Vector3d(0, 3, 0), new Quaterniond(), new Vector3d(0, 2, 0), new Vector3d(),
                mass, new Vector3d(1, 1, 1), new Vector3d());
    }

    private final AtomicReference<DynamicLinearActuatorTelemetry> telemetry = new AtomicReference<>();
    /**
     * One-element array so the target supplier reads whatever value a test stores before calling
     * tick.
     */
    private final double[] target = {0.0};
    /**
     * Kept so a test can inspect the forces of the last tick after tick has already returned the
     * command.
     */
    private RecordingStepContext lastContext;

    /**
     * Index 0 and the cast assume the control records a GenericMotorCommand first; a tick that
     * records nothing fails here with an exception rather than an assertion.
     */
    private GenericMotorCommand tick(boolean positionMode, DynamicLinearActuatorJointConfig joint, double companionMass) {
        DynamicLinearActuatorConfig config = new DynamicLinearActuatorConfig(SELF, COMPANION, Direction.UP, Direction.DOWN,
                new Vector3d(0, 0, 1), new Vector3d(), positionMode);
        DynamicLinearActuatorJointControl control = new DynamicLinearActuatorJointControl(new AtomicReference<>(config),
                new AtomicReference<>(joint), () -> RecordingStepContext.key("slider"), () -> target[0],
                new LinearActuatorKinematics(), telemetry);
        RecordingStepContext ctx = new RecordingStepContext(companion(companionMass), 0.05, ACTUATOR);
        control.tick(ctx);
        lastContext = ctx;
        return (GenericMotorCommand) ctx.commands.get(0);
    }

    @Test
    void speedModeLeadsTheMeasuredExtensionWithMassScaledGainsAndHoldsTheCompanionUp() {
        target[0] = 3.0;
        GenericMotorCommand cmd = tick(false, new DynamicLinearActuatorJointConfig(false, 100.0, 5.0, true, Double.NaN, 0.0, 16.0), 40.0);
        // Gains x40: 4000 and 200; lead (200 + 0.05*4000)/4000 = 0.1 s -> 0.3 beyond the measured 3.
        assertEquals(ConstraintAxis.LINEAR_X, cmd.axis());
        assertEquals(3.3, cmd.target(), 1e-9);
        assertEquals(4000.0, cmd.stiffness(), 1e-9);
        assertEquals(200.0, cmd.damping(), 1e-9);
        assertTrue(cmd.hasMaxForce());
        assertEquals(0.0, cmd.maxForce(), 0.0, "a non-finite force cap is sent as 0");
        // The companion is lifted by its mass 40 times 11, and the actuator body is pushed down by
        // the same amount.
        assertEquals(440.0, lastContext.applied(COMPANION, "force").get(0).vector().y, 1e-9);
        assertEquals(-440.0, lastContext.applied(SELF, "force").get(0).vector().y, 1e-9);
        // Distance along the actuator's UP axis: 3. Speed: companion 2 minus the anchor's (w x r).y = -1.
        assertEquals(3.0, telemetry.get().distance(), 1e-9);
        assertEquals(3.0, telemetry.get().speed(), 1e-9);
    }

    @Test
    void goalIsClampedIntoTheOrderedExtensionRange() {
        target[0] = 1000.0; // lead capped at 8 -> 11, then into the swapped range 5..10
        // Gains 1 and 0 give a lead time of (0 + 0.05*1)/1 = 0.05 s, and 0.05 s of the commanded
        // 1000 is 50, well past the cap.
        assertEquals(10.0, tick(false, new DynamicLinearActuatorJointConfig(false, 1.0, 0.0, false, 0.0, 10.0, 5.0), 1.0).target(), 1e-9);
        target[0] = -4.0; // position mode: the target itself, raised to the minimum
        assertEquals(0.0, tick(true, DynamicLinearActuatorJointConfig.DEFAULT, 1.0).target(), 1e-9);
        target[0] = 7.0; // a non-finite maximum collapses onto the minimum
        assertEquals(2.0, tick(true, new DynamicLinearActuatorJointConfig(false, 1.0, 0.0, false, 0.0, 2.0, Double.NaN), 1.0).target(), 1e-9);
        // A light companion keeps the configured gains (scale floored at 1).
        assertEquals(100.0, tick(true, new DynamicLinearActuatorJointConfig(false, 100.0, 5.0, false, 0.0, 0.0, 16.0), 0.25).stiffness(), 1e-9);
    }

    @Test
    void autoLockPositionModeLatchesWithoutWrapping() {
        DynamicLinearActuatorAutoLockState lock = new DynamicLinearActuatorAutoLockState();
        // As plain distances 3.13 and -3.14 are 6.27 apart, far above the enter value 0.025,
        // whereas the revolute motor's latch treats the same pair as 0.013 apart across the seam.
        assertFalse(lock.update(true, true, 3.13, -3.14, 0.025, 0.04, 0.01), "distances do not wrap like angles");
        // Error 0.05 is below the enter value 0.1, so the latch engages.
        assertTrue(lock.update(true, true, 1.0, 1.05, 0.1, 0.2, 0.01));
        assertTrue(lock.update(true, true, 1.0, 1.15, 0.1, 0.2, 0.01), "inside the band the lock holds");
        // Error 0.25 is past the exit value 0.2, so the latch releases.
        assertFalse(lock.update(true, true, 1.0, 1.25, 0.1, 0.2, 0.01));
        // With the second flag false only the size of the target matters: 0.005 is within the
        // threshold 0.01, so the latch engages.
        assertTrue(lock.update(true, false, -0.005, 0.0, 0.0, 0.0, 0.01));
        // reset returns true here because it cleared a latch that the previous update left active.
        assertTrue(lock.reset());
        assertFalse(lock.active());
    }
}
