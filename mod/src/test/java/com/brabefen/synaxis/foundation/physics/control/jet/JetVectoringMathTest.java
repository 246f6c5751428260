/*
 * Covers JetVectoringMath and JetControl. For every block facing, the test expects the facing,
 * vertical and horizontal vectors to be mutually perpendicular, and it checks the up, down and
 * null cases. thrustDirection turns two clamped angles into a direction over the three given axes,
 * and decomposeThrustVector turns a vector back into angles and a magnitude. JetControl must cap
 * thrust at the configured maximum and drop negative thrust unless reversing is allowed. It must
 * also push at the nozzle, taken relative to the centre of mass.
 */
package com.brabefen.synaxis.foundation.physics.control.jet;

import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.assertVector;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.body;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.RecordingStepContext;

import net.minecraft.core.Direction;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

class JetVectoringMathTest {
    /**
     * X, Y and Z are passed as the three basis axes. A horizontal angle swings the thrust toward X
     * and a vertical angle toward Y.
     */
    private static final Vector3dc X = new Vector3d(1, 0, 0);
    private static final Vector3dc Y = new Vector3d(0, 1, 0);
    private static final Vector3dc Z = new Vector3d(0, 0, 1);

    @Test
    void everyFacingGetsAnOrthogonalNozzleBasis() {
        for (Direction facing : Direction.values()) {
            Vector3d f = JetVectoringMath.directionVector(facing);
            Vector3d v = JetVectoringMath.directionVector(JetVectoringMath.verticalDirection(facing));
            Vector3d h = JetVectoringMath.directionVector(JetVectoringMath.horizontalDirection(facing));
            // A zero tolerance works because axis-aligned unit vectors give exact dot products.
            assertEquals(0.0, f.dot(v), 0.0, facing + " vertical");
            assertEquals(0.0, f.dot(h), 0.0, facing + " horizontal");
            assertEquals(0.0, v.dot(h), 0.0, facing + " horizontal vs vertical");
        }
        assertEquals(Direction.NORTH, JetVectoringMath.verticalDirection(Direction.UP));
        assertEquals(Direction.SOUTH, JetVectoringMath.verticalDirection(Direction.DOWN));
        // A null facing falls back to UP as its vertical direction.
        assertEquals(Direction.UP, JetVectoringMath.verticalDirection(null));
    }

    @Test
    void decomposeInvertsThrustDirectionAndAnglesAreClamped() {
        // A vertical angle of π/2 turns the direction fully onto Y.
        assertVector(Y, JetVectoringMath.thrustDirection(0.0, Math.PI / 2.0, X, Y, Z));
        assertVector(X, JetVectoringMath.thrustDirection(3.0, 0.0, X, Y, Z)); // 3 rad clamps to pi/2
        Vector3d direction = JetVectoringMath.thrustDirection(0.3, -0.7, X, Y, Z);
        // Scaling the unit direction by 5 lets decompose recover both angles, with 5 as the
        // thrust.
        JetVectoringMath.JetCommand command = JetVectoringMath.decomposeThrustVector(direction.mul(5.0, new Vector3d()));
        assertEquals(0.3, command.horizontalAngle(), 1e-9);
        assertEquals(-0.7, command.verticalAngle(), 1e-9);
        assertEquals(5.0, command.thrust(), 1e-9);

        // (0,1,1) has no X part, so the horizontal angle is 0. Equal Y and Z give a vertical angle
        // of π/4, and the length is √2.
        JetVectoringMath.JetCommand diagonal = JetVectoringMath.decomposeThrustVector(new Vector3d(0, 1, 1));
        assertEquals(0.0, diagonal.horizontalAngle(), 1e-12);
        assertEquals(Math.PI / 4.0, diagonal.verticalAngle(), 1e-12);
        assertEquals(Math.sqrt(2.0), diagonal.thrust(), 1e-12);
        // Zero and null vectors must both give ZERO, not NaN angles.
        assertEquals(JetVectoringMath.JetCommand.ZERO, JetVectoringMath.decomposeThrustVector(new Vector3d()));
        assertEquals(JetVectoringMath.JetCommand.ZERO, JetVectoringMath.decomposeThrustVector(null));
    }

    @Test
    void jetControlClampsThrustVectorsItAndPushesAtTheNozzle() {
        var hull = body(id(1), new Vector3d(), new Quaterniond(), new Vector3d(), new Vector3d(), 4.0,
                new Vector3d(1, 1, 1), new Vector3d(0, 0, 0.5));
        // Nozzle at (0,0,2), vectoring on, maximum thrust 10, reverse not allowed.
        JetConfig vectored = new JetConfig(true, new Vector3d(0, 0, 2), X, Y, Z, true, 10.0, false);
        // A one-element array lets the supplier lambda read a thrust the test changes between
        // ticks.
        double[] thrust = {25.0};

        RecordingStepContext ctx = new RecordingStepContext(hull, 0.05);
        new JetControl(() -> vectored, () -> thrust[0], () -> 0.3, () -> 0.0).tick(ctx);
        RecordingStepContext.Applied push = ctx.applied.get(0);
        // A horizontal angle of 0.3 tilts Z toward X, giving (sin 0.3, 0, cos 0.3), scaled by the
        // capped thrust of 10.
        assertVector(new Vector3d(Math.sin(0.3), 0, Math.cos(0.3)).mul(10.0), push.vector()); // 25 held at max 10
        // With com (0,0,0.5), the nozzle at (0,0,2) becomes (0,0,1.5) in the body frame.
        assertVector(new Vector3d(0, 0, 1.5), push.pointLocal()); // nozzle relative to the centre of mass

        thrust[0] = -5.0;
        RecordingStepContext reverse = new RecordingStepContext(hull, 0.05);
        new JetControl(() -> vectored, () -> thrust[0], () -> 0.3, () -> 0.0).tick(reverse);
        assertTrue(reverse.applied.isEmpty(), "reverse thrust is dropped unless allowed");

        // Vectoring off, reverse allowed, and a forward axis of (0,0,3) that the control has to
        // normalise.
        JetConfig fixed = new JetConfig(true, new Vector3d(), X, Y, new Vector3d(0, 0, 3), false, 10.0, true);
        RecordingStepContext backwards = new RecordingStepContext(hull, 0.05);
        new JetControl(() -> fixed, () -> thrust[0], () -> 1.0, () -> 1.0).tick(backwards);
        // Thrust -5 along unit Z gives (0,0,-5); the 1.0 angles from the suppliers have no effect.
        assertVector(new Vector3d(0, 0, -5), backwards.applied.get(0).vector()); // angles ignored, axis normalised
    }
}
