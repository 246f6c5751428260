/*
 * Computes where body B must go so that its selected face sits flush against body A's face. B's
 * face normal is turned to point opposite A's face normal in A's frame, and B is then moved so its
 * anchor lands on A's anchor. The rotation is looked for first among the 24 axis-aligned cube
 * rotations relative to A, preferring the one nearest B's current relative pose. If none of them
 * aligns the normals within tolerance, the smallest rotation that turns the current normal onto
 * the target is used instead. The returned position is the point that B's centre of mass must
 * occupy.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class WeldStage0Alignment {

    private static final double NORMAL_EPSILON_SQUARED = 1.0e-12;
    /**
     * Cosine threshold for a cube candidate: 0.999999 allows an angle of about 0.0014 rad (roughly
     * 0.08°) between the rotated and target normals.
     */
    private static final double CUBE_NORMAL_ALIGNMENT = 0.999999;
    /**
     * Built once when the class loads and shared, read-only, by all calls.
     */
    private static final List<Quaterniond> CUBE_ROTATIONS = cubeRotations();

    private WeldStage0Alignment() {
    }

    /**
     * Null normals throw NullPointerException, and near-zero normals throw
     * IllegalArgumentException. The orientations are copied and normalised, so the callers'
     * quaternions are never changed.
     */
    public static TargetPose computeTargetPose(
            Vector3dc anchorAWorld,
            Vector3dc normalAModel,
            Quaterniondc bodyAOrientation,
            Vector3dc anchorBModel,
            Vector3dc normalBModel,
            Vector3dc bodyBPositionWorld,
            Quaterniondc bodyBOrientation,
            Vector3dc bodyBCenterOfMassModel
    ) {
        Objects.requireNonNull(anchorAWorld, "anchorAWorld");
        Objects.requireNonNull(bodyAOrientation, "bodyAOrientation");
        Objects.requireNonNull(anchorBModel, "anchorBModel");
        Objects.requireNonNull(bodyBPositionWorld, "bodyBPositionWorld");
        Objects.requireNonNull(bodyBOrientation, "bodyBOrientation");
        Objects.requireNonNull(bodyBCenterOfMassModel, "bodyBCenterOfMassModel");

        // The target normal is negated because the two faces must point toward each other when
        // they touch.
        Vector3d targetNormalAModel = normalized(normalAModel, "normalAModel").negate();
        Vector3d sourceNormalBModel = normalized(normalBModel, "normalBModel");

        Quaterniond bodyA = new Quaterniond(bodyAOrientation).normalize();
        // currentRelative = conj(A) · B is B's orientation in A's frame, so the cube rotations are
        // axis-aligned relative to A rather than to the world.
        Quaterniond currentRelative = new Quaterniond(bodyA).conjugate()
                .mul(new Quaterniond(bodyBOrientation).normalize())
                .normalize();
        Quaterniond targetRelative = targetRelativeOrientation(
                sourceNormalBModel,
                targetNormalAModel,
                currentRelative
        );
        Quaterniond targetOrientation = new Quaterniond(bodyA).mul(targetRelative).normalize();

        // B's anchor is made relative to its centre of mass and rotated by the target orientation.
        // Subtracting that offset from A's anchor gives the centre-of-mass position that puts the
        // two anchors on the same point.
        Vector3d anchorBBody = new Vector3d(anchorBModel).sub(bodyBCenterOfMassModel);
        Vector3d anchorBOffsetWorld = targetOrientation.transform(anchorBBody, new Vector3d());
        Vector3d targetPositionWorld = new Vector3d(anchorAWorld).sub(anchorBOffsetWorld);

        return new TargetPose(targetPositionWorld, targetOrientation, targetRelative);
    }

    private static Quaterniond targetRelativeOrientation(
            Vector3dc sourceNormalBModel,
            Vector3dc targetNormalAModel,
            Quaterniondc currentRelative
    ) {
        Candidate candidate = closestCubeRotation(sourceNormalBModel, targetNormalAModel, currentRelative);
        // The negated >= also sends a NaN normalDot to the fallback. The fallback applies the
        // shortest-arc rotation on top of the current relative pose, which keeps B's current
        // orientation apart from that correction.
        if (candidate == null || !(candidate.normalDot() >= CUBE_NORMAL_ALIGNMENT)) {
            Vector3d currentNormal = new Vector3d(sourceNormalBModel);
            currentRelative.transform(currentNormal);
            currentNormal.normalize();
            Quaterniond normalAlignment = new Quaterniond().rotationTo(currentNormal, targetNormalAModel);
            return normalAlignment
                    .mul(new Quaterniond(currentRelative), new Quaterniond())
                    .normalize();
        }
        return new Quaterniond(candidate.rotation());
    }

    /**
     * A candidate wins if its normalDot beats the best by more than 1e-9. If the two are within
     * 1e-9, the larger |q·current| wins, using the absolute value because q and −q are the same
     * rotation. On an exact tie the earlier candidate in the list stays.
     */
    private static Candidate closestCubeRotation(
            Vector3dc sourceNormalBModel,
            Vector3dc targetNormalAModel,
            Quaterniondc currentRelative
    ) {
        Candidate best = null;
        for (Quaterniond rotation : CUBE_ROTATIONS) {
            Vector3d normal = rotation.transform(sourceNormalBModel, new Vector3d()).normalize();
            double normalDot = normal.dot(targetNormalAModel);
            double poseDot = Math.abs(dot(rotation, currentRelative));
            if (
                    best == null
                            || normalDot > best.normalDot() + 1.0e-9
                            || Math.abs(normalDot - best.normalDot()) <= 1.0e-9
                            && poseDot > best.poseDot()
            ) {
                best = new Candidate(new Quaterniond(rotation), normalDot, poseDot);
            }
        }
        return best;
    }

    /**
     * The four-component dot product; its absolute value is the cosine of half the angle between
     * two unit rotations, so 1 means the rotations are identical.
     */
    private static double dot(Quaterniondc a, Quaterniondc b) {
        return a.x() * b.x()
                + a.y() * b.y()
                + a.z() * b.z()
                + a.w() * b.w();
    }

    /**
     * Of the 6 × 6 = 36 pairs of signed axes, the 12 where both use the same axis (dot ±1) are
     * skipped, which leaves 24. Taking z = x × y keeps each basis right-handed, so every matrix is
     * a proper rotation.
     */
    private static List<Quaterniond> cubeRotations() {
        List<Quaterniond> rotations = new ArrayList<>(24);
        List<Vector3d> axes = List.of(
                new Vector3d(1.0, 0.0, 0.0),
                new Vector3d(-1.0, 0.0, 0.0),
                new Vector3d(0.0, 1.0, 0.0),
                new Vector3d(0.0, -1.0, 0.0),
                new Vector3d(0.0, 0.0, 1.0),
                new Vector3d(0.0, 0.0, -1.0)
        );
        for (Vector3d xAxis : axes) {
            for (Vector3d yAxis : axes) {
                if (Math.abs(xAxis.dot(yAxis)) > 1.0e-9) {
                    continue;
                }
                Vector3d zAxis = new Vector3d(xAxis).cross(yAxis);
                if (zAxis.lengthSquared() < NORMAL_EPSILON_SQUARED) {
                    continue;
                }
                zAxis.normalize();
                Matrix3d basis = new Matrix3d()
                        .setColumn(0, xAxis)
                        .setColumn(1, yAxis)
                        .setColumn(2, zAxis);
                rotations.add(new Quaterniond().setFromNormalized(basis).normalize());
            }
        }
        return List.copyOf(rotations);
    }

    /**
     * Returns a normalised copy of the vector, throwing if it is null or its squared length is
     * below 1e-12.
     */
    private static Vector3d normalized(Vector3dc value, String name) {
        Objects.requireNonNull(value, name);
        Vector3d result = new Vector3d(value);
        if (result.lengthSquared() < NORMAL_EPSILON_SQUARED) {
            throw new IllegalArgumentException(name + " must be non-zero");
        }
        return result.normalize();
    }

    public record TargetPose(
            Vector3dc positionWorld,
            Quaterniondc orientation,
            Quaterniondc relativeOrientation
    ) {
        /**
         * Stores copies, with both quaternions normalised, so that later changes made by the
         * caller cannot alter the pose.
         */
        public TargetPose {
            positionWorld = new Vector3d(Objects.requireNonNull(positionWorld, "positionWorld"));
            orientation = new Quaterniond(Objects.requireNonNull(orientation, "orientation")).normalize();
            relativeOrientation = new Quaterniond(Objects.requireNonNull(relativeOrientation, "relativeOrientation")).normalize();
        }
    }

    /**
     * A scored cube rotation: normalDot is how well it aligns the normals, and poseDot is how
     * close it is to the current relative pose.
     */
    private record Candidate(Quaterniond rotation, double normalDot, double poseDot) {
        private Candidate {
            rotation = new Quaterniond(rotation).normalize();
        }
    }
}
