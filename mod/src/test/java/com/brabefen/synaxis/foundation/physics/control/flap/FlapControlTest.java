/*
 * Ticks FlapControl on a unit-mass hull whose flap sits at (0,0,1) with its normal starting at +Y,
 * and checks the single forceAt push it records. In legacy mode lift points along the normal. In
 * the newer mode lift is perpendicular to the flow. In both, drag opposes the motion. The flap
 * angle and the configured offset add before turning the normal about +Z. No push is expected when
 * the flow runs straight along the normal or the flap is at rest.
 */
package com.brabefen.synaxis.foundation.physics.control.flap;

import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.assertVector;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.body;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.id;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.RecordingStepContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

class FlapControlTest {
    /**
     * HALF is sin and cos of 45 degrees, the unit components of a diagonal flow.
     */
    private static final double HALF = Math.sqrt(0.5);

    private static RecordingStepContext tick(Vector3dc velocity, boolean legacy, double angle, double offset) {
        var hull = body(id(1), new Vector3d(), new Quaterniond(), velocity, new Vector3d(), 1.0,
                new Vector3d(1, 1, 1), new Vector3d());
        RecordingStepContext ctx = new RecordingStepContext(hull, 0.05);
        // Normal +Y, turned about +Z by angle + offset; lift 10, drag 5.
        FlapConfig config = new FlapConfig(true, new Vector3d(0, 0, 1), null, null, null, offset, 10.0, 5.0, legacy);
        // The flap angle comes from the second supplier; the third supplier is fixed at zero.
        new FlapControl(() -> config, () -> angle, () -> 0.0).tick(ctx);
        return ctx;
    }

    @Test
    void liftFollowsSinTwoAlphaAndDragOneMinusCosTwoAlpha() {
        // Falling at 45 degrees onto a flat flap: alpha 45, lift 10e-3 * 1 * 4 = 0.04, drag 5e-3 * 1 * 8 = 0.04.
        RecordingStepContext legacy = tick(new Vector3d(2, -2, 0), true, 0.0, 0.0);
        // Lift of 0.04 lies along the +Y normal. Drag of 0.04 opposes the (2,-2) motion, giving
        // the direction (-HALF, HALF).
        assertVector(new Vector3d(0, 0.04, 0).add(-0.04 * HALF, 0.04 * HALF, 0), legacy.applied.get(0).vector());
        assertVector(new Vector3d(0, 0, 1), legacy.applied.get(0).pointLocal());
        // The newer model lifts perpendicular to the flow instead of along the normal.
        RecordingStepContext modern = tick(new Vector3d(2, -2, 0), false, 0.0, 0.0);
        // Lift perpendicular to the flow runs along (HALF, HALF). Added to the same drag, the x
        // parts cancel and 0.08 * HALF remains on Y.
        assertVector(new Vector3d(0, 0.08 * HALF, 0), modern.applied.get(0).vector());
        // Angle and offset add: -30 - 60 turns the normal to +X.
        RecordingStepContext turned = tick(new Vector3d(-2, -2, 0), true, -30.0, -60.0);
        // With the normal turned to +X and motion (-2,-2), lift is 0.04 along +X and drag is 0.04
        // along (HALF, HALF), opposite the motion.
        assertVector(new Vector3d(0.04, 0, 0).add(0.04 * HALF, 0.04 * HALF, 0), turned.applied.get(0).vector());

        assertTrue(tick(new Vector3d(0, -3, 0), true, 0.0, 0.0).applied.isEmpty(), "flow straight along the normal");
        assertTrue(tick(new Vector3d(), true, 0.0, 0.0).applied.isEmpty(), "a flap at rest");
    }
}
