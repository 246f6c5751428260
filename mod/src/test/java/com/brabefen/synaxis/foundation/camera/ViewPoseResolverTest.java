/*
 * Tests ViewPoseResolver in both directions. capture turns a world-space forward direction into
 * stored yaw and pitch under a rotation mode and a body transform. resolve turns those stored
 * angles back into a pose that gives both world and local angles. worldUp derives the camera's up
 * vector. Each body comes from the shared body helper, and only the orientation changes between
 * cases, so rotation alone drives every result. The last test pins the string names that
 * CameraRotationPolicy is saved under.
 */
package com.brabefen.synaxis.foundation.camera;

import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.assertVector;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.body;
import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.content.blocks.camera.CameraRotationPolicy;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver.ViewTransform;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class ViewPoseResolverTest {
    /**
     * Wraps the given orientation in a body transform; every other body field is fixed, so the
     * test cases differ only in rotation.
     */
    private static ViewTransform turned(Quaterniondc orientation) {
        return ViewPoseResolver.bodyTransform(body(id(1), new Vector3d(4, 5, 6), orientation, new Vector3d(), new Vector3d(),
                1.0, new Vector3d(1, 1, 1), new Vector3d()));
    }

    @Test
    void followBodyStoresBodyAnglesAndAbsoluteStoresWorldAngles() {
        ViewTransform quarterTurn = turned(new Quaterniond().rotationY(Math.PI / 2.0)); // local +Z -> world +X
        // After the quarter turn, world +X is the body's own forward axis, so in body terms east
        // is straight ahead.
        Vector3d east = new Vector3d(1, 0, 0);
        // Follow-body capture stores angles relative to the body: east is the body's forward, so
        // both yaw and pitch are zero.
        ViewPoseResolver.CapturedViewInput follow = ViewPoseResolver.capture(CameraRotationPolicy.FOLLOW_BODY.viewMode(), east, quarterTurn);
        assertEquals(0.0, follow.yaw(), 1e-9);
        assertEquals(0.0, follow.pitch(), 1e-9);
        // The world-stabilized policy maps to ABSOLUTE mode and stores world angles. East comes
        // out as yaw -90, which fixes the convention that yaw 0 faces +Z and -90 faces +X.
        ViewPoseResolver.CapturedViewInput absolute = ViewPoseResolver.capture(CameraRotationPolicy.WORLD_STABILIZED.viewMode(), east, quarterTurn);
        assertEquals(ViewRotationMode.ABSOLUTE, absolute.mode());
        assertEquals(-90.0, absolute.yaw(), 1e-9);

        // Resolving each capture against the same transform gives back east, so capture and
        // resolve undo each other. The pose reports world and local yaw whichever mode stored the
        // angles.
        ViewPoseResolver.ResolvedViewPose fromBody = ViewPoseResolver.resolve(follow.mode(), follow.yaw(), follow.pitch(), quarterTurn);
        assertVector(east, fromBody.absForward());
        assertEquals(-90.0, fromBody.worldYaw(), 1e-9);
        ViewPoseResolver.ResolvedViewPose fromWorld = ViewPoseResolver.resolve(absolute.mode(), absolute.yaw(), absolute.pitch(), quarterTurn);
        assertVector(east, fromWorld.absForward());
        assertEquals(0.0, fromWorld.localYaw(), 1e-9);

        // An unavailable render view takes the world direction as local; an empty body is the identity.
        assertEquals(-90.0, ViewPoseResolver.capture(ViewRotationMode.FOLLOW_BODY, east, ViewPoseResolver.renderTransform(null)).yaw(), 1e-9);
        assertTrue(ViewPoseResolver.bodyTransform(PhysicsBodyView.EMPTY).available());
        assertFalse(ViewPoseResolver.renderTransform(null).available());
    }

    @Test
    void anglesAreWrappedThenPitchIsClampedAndNullModeFollowsTheBody() {
        // A null mode defaults to FOLLOW_BODY, and a null transform is accepted. Yaw 540 wraps to
        // 180 rather than -180, so the wrap range includes +180.
        ViewPoseResolver.ResolvedViewPose pose = ViewPoseResolver.resolve(null, 540.0, 200.0, null);
        assertEquals(ViewRotationMode.FOLLOW_BODY, pose.mode());
        assertEquals(180.0, pose.viewYaw(), 0.0);
        assertEquals(-90.0, pose.viewPitch(), 0.0); // 200 wraps to -160, then clamps
        assertVector(new Vector3d(0, 1, 0), pose.absForward()); // pitch -90 looks straight up
        // A NaN yaw becomes 0 instead of spreading NaN into the pose.
        ViewPoseResolver.ResolvedViewPose nan = ViewPoseResolver.resolve(ViewRotationMode.ABSOLUTE, Double.NaN, -180.0, null);
        assertEquals(0.0, nan.viewYaw(), 0.0);
        assertEquals(90.0, nan.viewPitch(), 0.0); // -180 wraps to 180, clamped to 90
    }

    @Test
    void worldUpIsPerpendicularToTheViewAndRollsWithAFollowedBody() {
        // For each yaw and pitch pair with no body, the up vector must be unit length and at right
        // angles to forward.
        for (double[] angles : new double[][] {{0, 0}, {37, -20}, {-120, 65}}) {
            Vector3d forward = ViewPoseResolver.forwardFromYawPitch(angles[0], angles[1]);
            Vector3d up = ViewPoseResolver.worldUp(ViewRotationMode.ABSOLUTE, angles[0], angles[1], null);
            assertEquals(0.0, forward.dot(up), 1e-12);
            assertEquals(1.0, up.length(), 1e-12);
        }
        // A quarter roll about Z carries the body's up from +Y to -X. FOLLOW_BODY keeps that roll,
        // while ABSOLUTE ignores the body and stays on world +Y.
        ViewTransform rolled = turned(new Quaterniond().rotationZ(Math.PI / 2.0));
        assertVector(new Vector3d(-1, 0, 0), ViewPoseResolver.worldUp(ViewRotationMode.FOLLOW_BODY, 0, 0, rolled));
        assertVector(new Vector3d(0, 1, 0), ViewPoseResolver.worldUp(ViewRotationMode.ABSOLUTE, 0, 0, rolled));
    }

    @Test
    void cameraRotationPolicyPersistsBySerializedName() {
        // The codec writes the policy's serialized name as a string tag and parses it back by that
        // name. Renaming a constant's serialized name would make earlier saved tags fail to parse.
        assertEquals(StringTag.valueOf("world_stabilized"),
                CameraRotationPolicy.CODEC.encodeStart(NbtOps.INSTANCE, CameraRotationPolicy.WORLD_STABILIZED).getOrThrow());
        assertEquals(CameraRotationPolicy.FOLLOW_BODY,
                CameraRotationPolicy.CODEC.parse(NbtOps.INSTANCE, StringTag.valueOf("follow_body")).getOrThrow());
    }
}
