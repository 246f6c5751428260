/*
 * Runs one AnchorControl tick on a hull with mass 10, inertia 4, velocity (4,0,0) and spin
 * (0,1,0), then reads the recorded pushes. Air drag and extra gravity arrive as forceAt entries,
 * drag first, placed at the anchor point or at the centre depending on a flag. Rotational
 * resistance arrives as a world torque. The expected numbers cover linear and squared speed drag,
 * a drag coefficient clamped to 1, and no output when every input is NaN.
 */
package com.brabefen.synaxis.foundation.physics.control.anchor;

import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.assertVector;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.body;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.RecordingStepContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class AnchorControlTest {
    // Mass 10, inertia 4, moving at 4 along +X and spinning at 1 rad/s about +Y; the anchor sits 1 above the centre.
    private static RecordingStepContext tick(double air, double gravity, double rotational, boolean atPos, boolean square) {
        var hull = body(id(1), new Vector3d(), new Quaterniond(), new Vector3d(4, 0, 0), new Vector3d(0, 1, 0), 10.0,
                new Vector3d(4, 4, 4), new Vector3d());
        RecordingStepContext ctx = new RecordingStepContext(hull, 0.05);
        AnchorConfig config = new AnchorConfig(true, new Vector3d(0, 1, 0));
        // The same atPos flag feeds both boolean suppliers that follow the rotational one; square
        // picks squared speed.
        new AnchorControl(() -> config, () -> air, () -> gravity, () -> rotational, () -> atPos, () -> atPos, () -> square).tick(ctx);
        return ctx;
    }

    @Test
    void dragGravityAndSpinDampingFollowTheirDocumentedFormulas() {
        RecordingStepContext ctx = tick(0.5, 2.0, 0.5, true, false);
        var forces = ctx.applied(id(1), "forceAt");
        // With k 0.5, m 10 and speed 4: 0.5 * 10 * 4 = 20, pointing against the +X motion.
        assertVector(new Vector3d(-20, 0, 0), forces.get(0).vector()); // -k * m * |v|
        assertVector(new Vector3d(0, 1, 0), forces.get(0).pointLocal());
        // Gravity 2 times mass 10 gives 20 downward.
        assertVector(new Vector3d(0, -20, 0), forces.get(1).vector()); // -m * g
        // 2 * 0.5 * 4 / 0.05 * 1 = 80, opposing the +Y spin.
        assertVector(new Vector3d(0, -80, 0), ctx.applied(id(1), "torque").get(0).vector()); // -2 k I / dt * w

        RecordingStepContext squared = tick(0.5, -1.0, 0.0, false, true);
        // 0.5 * 10 * 4^2 = 80. With atPos false, the push sits at the body origin.
        assertVector(new Vector3d(-80, 0, 0), squared.applied.get(0).vector()); // -k * m * |v|^2
        assertVector(new Vector3d(), squared.applied.get(0).pointLocal());
        // -m * g with g = -1 gives -10 * -1 = +10 upward.
        assertVector(new Vector3d(0, 10, 0), squared.applied.get(1).vector()); // negative extra gravity lifts
        assertEquals(2, squared.applied.size(), "zero rotational resistance applies no torque");

        // A coefficient of 7 is clamped to 1, so 1 * 10 * 4 = 40.
        assertVector(new Vector3d(-40, 0, 0), tick(7.0, 0.0, 0.0, false, false).applied.get(0).vector()); // k clamped to 1
        // The test expects NaN coefficients to produce no entries at all, not NaN forces.
        assertTrue(tick(Double.NaN, Double.NaN, Double.NaN, false, false).applied.isEmpty());
    }
}
