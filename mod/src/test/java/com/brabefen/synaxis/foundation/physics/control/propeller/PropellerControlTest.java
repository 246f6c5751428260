/*
 * Checks that the propeller control applies thrust as a force at a mount point and a torque along
 * its axis, both scaled by speed and turned into world space by the hull's orientation. It also
 * checks that nothing is applied when the config is disabled, the ratios are non-finite or the
 * speed is non-finite.
 */
package com.brabefen.synaxis.foundation.physics.control.propeller;

import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.assertVector;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.body;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;
import com.brabefen.synaxis.foundation.physics.RecordingStepContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class PropellerControlTest {
    // Turned a quarter turn about Y, so the local +Z axis points along world +X.
    private static final PhysicsSnapshot HULL = body(id(1), new Vector3d(5, 0, 0), new Quaterniond().rotationY(Math.PI / 2.0),
            new Vector3d(), new Vector3d(), 3.0, new Vector3d(1, 1, 1), new Vector3d(0.5, 0, 0));

    /**
     * Builds a fresh control per call, so each returned context holds only that one tick's
     * applications.
     */
    private static RecordingStepContext tick(PropellerConfig config, double speed) {
        RecordingStepContext ctx = new RecordingStepContext(HULL, 0.05);
        new PropellerControl(() -> config, () -> speed).tick(ctx);
        return ctx;
    }

    @Test
    void thrustAndTorqueScaleWithSpeedAlongTheWorldAxisAtTheMount() {
        // Axis (0, 0, 3) acts as a unit +Z: thrust is ratio 2 times speed 10, giving 20 rather
        // than 60, and the quarter turn sends it along world +X.
        PropellerConfig config = new PropellerConfig(true, new Vector3d(0.5, 1, 2), new Vector3d(0, 0, 3), 2.0, -0.5);
        RecordingStepContext ctx = tick(config, 10.0);
        RecordingStepContext.Applied thrust = ctx.applied(id(1), "forceAt").get(0);
        assertVector(new Vector3d(20, 0, 0), thrust.vector());
        // The recorded point is the mount minus the hull snapshot's last vector (0.5, 0, 0).
        assertVector(new Vector3d(0, 1, 2), thrust.pointLocal());
        // Torque ratio -0.5 times speed 10 gives -5 along the same world axis.
        assertVector(new Vector3d(-5, 0, 0), ctx.applied(id(1), "torque").get(0).vector());
    }

    @Test
    void zeroRatiosNonFiniteSpeedOrAnInactiveConfigApplyNothing() {
        // Thrust ratio 0 suppresses the force, so only the torque 1 * 4 is applied.
        PropellerConfig torqueOnly = new PropellerConfig(true, null, null, 0.0, 1.0);
        RecordingStepContext ctx = tick(torqueOnly, 4.0);
        assertEquals(1, ctx.applied.size());
        assertVector(new Vector3d(4, 0, 0), ctx.applied(id(1), "torque").get(0).vector()); // null axis -> +Z
        assertTrue(tick(new PropellerConfig(true, null, null, 2.0, 1.0), Double.NaN).applied.isEmpty());
        assertTrue(tick(new PropellerConfig(true, null, null, Double.NaN, Double.POSITIVE_INFINITY), 5.0).applied.isEmpty());
        assertTrue(tick(PropellerConfig.disabled(), 100.0).applied.isEmpty());
    }
}
