/*
 * Covers the weld maths through static calls: snapping a hit to one of nine points on a face,
 * working out the stage-0 pose that puts body B face to face with body A, and building angular and
 * linear limit records. The tests share no state, and each one builds its own positions, normals
 * and rotations.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.assertVector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.command.GenericLimitConfiguration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

/** Weld maths: face snapping, the stage-0 face-to-face pose and the limit records. */
class WeldGeometryTest {
    @Test
    void faceSnapperPicksTheNearestOfNinePointsOnTheFace() {
        BlockPos pos = new BlockPos(2, 5, -3);
        // The block spans (2..3, 5..6, -3..-2), so the top face lies at y = 6. The snapped point
        // is x = 2 + 1.0 and z = -3 + 0.5.
        WeldFaceSnapper.FaceSnap top = WeldFaceSnapper.snap(pos, Direction.UP, new Vec3(2.8, 6.0, -2.26));
        assertEquals(5, top.index()); // u 0.8 -> 1.0, v 0.74 -> 0.5
        assertEquals(new Vec3(3.0, 6.0, -2.5), top.point());
        assertEquals(new Vec3(0, 1, 0), top.normal());
        // Halfway goes to the lower point; a hit past the edge is clamped onto the face.
        WeldFaceSnapper.FaceSnap west = WeldFaceSnapper.snap(pos, Direction.WEST, new Vec3(2.0, 5.25, -3.4));
        assertEquals(0, west.index());
        assertEquals(0.0, west.u(), 0.0);
        assertEquals(new Vec3(2.0, 5.0, -3.0), west.point());
        // grid returns all nine candidates, so looking up snap's index in it must give the same
        // point.
        var grid = WeldFaceSnapper.grid(pos, Direction.UP);
        assertEquals(9, grid.size());
        assertEquals(top.point(), grid.get(top.index()).point());
    }

    /**
     * Fixes every argument except the two body orientations and the two face normals, so each case
     * below varies only those.
     */
    private static WeldStage0Alignment.TargetPose align(Quaterniondc bodyA, Vector3dc normalA, Vector3dc normalB, Quaterniondc bodyB) {
        return WeldStage0Alignment.computeTargetPose(new Vector3d(0, 1, 0), normalA, bodyA,
                new Vector3d(1, 0.5, 0.5), normalB, new Vector3d(9, 9, 9), bodyB, new Vector3d(0.5, 0.5, 0.5));
    }

    @Test
    void stage0PutsBsAnchorOnAsAnchorWithTheFacesOpposed() {
        Quaterniond bodyA = new Quaterniond().rotationY(0.3);
        WeldStage0Alignment.TargetPose pose = align(bodyA, new Vector3d(0, 1, 0), new Vector3d(1, 0, 0), new Quaterniond());
        // A rotation about Y leaves (0, -1, 0) unchanged, so B's local normal +x must end up
        // pointing straight down, opposite A's up face.
        assertVector(bodyA.transform(new Vector3d(0, -1, 0)), pose.orientation().transform(new Vector3d(1, 0, 0)));
        // The offset (0.5, 0, 0) is B's anchor (1, 0.5, 0.5) minus the (0.5, 0.5, 0.5) that align
        // passes last. The position is measured from that point, and B's anchor must land on A's
        // anchor at (0, 1, 0).
        Vector3d anchorB = pose.orientation().transform(new Vector3d(0.5, 0, 0)).add(pose.positionWorld());
        assertVector(new Vector3d(0, 1, 0), anchorB);
        // The relative orientation is one of the 24 axis-aligned rotations.
        Vector3d column = pose.relativeOrientation().transform(new Vector3d(0, 0, 1));
        // A unit column has an absolute-value sum of exactly 1 only when it lies on an axis. Any
        // tilt pushes the sum above 1.
        assertEquals(1.0, Math.abs(column.x) + Math.abs(column.y) + Math.abs(column.z), 1e-9);

        // A pose already face to face keeps its twist about the normal.
        Quaterniond twisted = new Quaterniond().rotationY(Math.PI / 2.0).mul(new Quaterniond().rotationZ(-Math.PI / 2.0));
        Quaterniondc kept = align(new Quaterniond(), new Vector3d(0, 1, 0), new Vector3d(1, 0, 0), twisted).orientation();
        // An absolute dot product of 1 means the same rotation, because q and -q describe the same
        // turn.
        assertEquals(1.0, Math.abs(kept.dot(twisted)), 1e-9);

        // A slanted normal cannot be met by a cube rotation; it is still turned onto -normalA.
        Quaterniondc slanted = align(new Quaterniond(), new Vector3d(0, 1, 0), new Vector3d(1, 1, 0), new Quaterniond()).orientation();
        assertVector(new Vector3d(0, -1, 0), slanted.transform(new Vector3d(1, 1, 0).normalize()));
        // A zero-length normal for A is rejected.
        assertThrows(IllegalArgumentException.class, () -> align(new Quaterniond(), new Vector3d(), new Vector3d(1, 0, 0), new Quaterniond()));
    }

    @Test
    void angularAndLinearLimitsValidateAndCommandTheirAxis() {
        // For the range -1 to 2, the offset is the midpoint 0.5 and the command is the half span
        // of ±1.5 on ANGULAR_X.
        WeldAngularLimit between = new WeldAngularLimit(-1.0, 2.0, WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS);
        assertEquals(0.5, between.angleOffset(), 1e-12);
        assertEquals(new GenericLimitConfiguration(ConstraintAxis.ANGULAR_X, -1.5, 1.5), between.command());
        // The range -2.5 to 2.5 with ACROSS_WRAP takes the short arc through ±π. That centres it
        // on π and leaves a span of 2π - 5, about 1.28 rad.
        WeldAngularLimit across = new WeldAngularLimit(-2.5, 2.5, WeldAngularLimit.ArcSelection.ACROSS_WRAP);
        assertTrue(across.acrossWrap());
        assertEquals(Math.PI, across.angleOffset(), 1e-9);
        assertEquals(2.0 * Math.PI - 5.0, across.nativeMax() - across.nativeMin(), 1e-9);
        // A min above the max is rejected, and so is -4, which lies below -π.
        assertThrows(IllegalArgumentException.class, () -> new WeldAngularLimit(1.0, 0.5, WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS));
        assertThrows(IllegalArgumentException.class, () -> new WeldAngularLimit(-4.0, 0.0, WeldAngularLimit.ArcSelection.BETWEEN_ENDPOINTS));

        // Equal linear bounds are allowed and command LINEAR_X. A reversed or infinite bound is
        // rejected.
        assertEquals(new GenericLimitConfiguration(ConstraintAxis.LINEAR_X, 2.0, 2.0), new WeldLinearLimit(2.0, 2.0).command());
        assertThrows(IllegalArgumentException.class, () -> new WeldLinearLimit(3.0, 1.0));
        assertThrows(IllegalArgumentException.class, () -> new WeldLinearLimit(0.0, Double.POSITIVE_INFINITY));
    }
}
