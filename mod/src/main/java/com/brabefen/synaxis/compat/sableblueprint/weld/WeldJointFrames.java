/*
 * Builds world-space joint frames from a selected weld axis. The axis and a fixed perpendicular
 * "zero" vector are defined in the local frame of body A or body B, then rotated into world space
 * by that body's orientation. The private worldFrame turns them into a quaternion whose rotation
 * matrix has x = the axis, y = the zero direction made orthogonal to it, and z = x × y. The
 * single-vector overload chooses its own y hint.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class WeldJointFrames {

    private WeldJointFrames() {
    }

    /**
     * Throws IllegalArgumentException for a null selection; frame BODY_A uses body A's orientation
     * and any other frame uses body B's. The result is a normalised world vector.
     */
    public static Vector3d selectedAxisWorld(
            WeldAxisSelection selection,
            Quaterniondc bodyAOrientation,
            Quaterniondc bodyBOrientation
    ) {
        if (selection == null) {
            throw new IllegalArgumentException("Select an axis before applying this weld mode.");
        }
        Quaterniondc orientation = selection.frame() == WeldAxisFrame.BODY_A ? bodyAOrientation : bodyBOrientation;
        Vector3d axis = selection.axis().vector();
        orientation.transform(axis);
        // Vectors whose squared length is below 1e-12 are rejected so that normalize never divides
        // by a near-zero length.
        if (axis.lengthSquared() < 1.0e-12) {
            throw new IllegalArgumentException("Selected weld axis is invalid.");
        }
        return axis.normalize();
    }

    /**
     * Works like selectedAxisWorld, but starts from the local zero axis for the selected axis
     * instead of from the axis itself.
     */
    public static Vector3d selectedZeroWorld(
            WeldAxisSelection selection,
            Quaterniondc bodyAOrientation,
            Quaterniondc bodyBOrientation
    ) {
        if (selection == null) {
            throw new IllegalArgumentException("Select an axis before applying this weld mode.");
        }
        Quaterniondc orientation = selection.frame() == WeldAxisFrame.BODY_A ? bodyAOrientation : bodyBOrientation;
        Vector3d zero = localZeroAxis(selection.axis());
        orientation.transform(zero);
        if (zero.lengthSquared() < 1.0e-12) {
            throw new IllegalArgumentException("Selected weld zero axis is invalid.");
        }
        return zero.normalize();
    }

    public static Quaterniond worldFrame(
            WeldAxisSelection selection,
            Quaterniondc bodyAOrientation,
            Quaterniondc bodyBOrientation
    ) {
        return worldFrame(
                selectedAxisWorld(selection, bodyAOrientation, bodyBOrientation),
                selectedZeroWorld(selection, bodyAOrientation, bodyBOrientation)
        );
    }

    /**
     * A zero-length input falls back to +X. When the axis is mostly vertical (|y| > 0.85), world Z
     * is used as the hint instead of world Y, so the hint is never close to parallel with the
     * axis.
     */
    public static Quaterniond worldFrame(Vector3dc xAxis) {
        Vector3d x = new Vector3d(xAxis);
        if (x.lengthSquared() < 1.0e-12) {
            x.set(1.0, 0.0, 0.0);
        }
        x.normalize();
        Vector3d y = Math.abs(x.y) > 0.85 ? new Vector3d(0.0, 0.0, 1.0) : new Vector3d(0.0, 1.0, 0.0);
        return worldFrame(x, y);
    }

    /**
     * Each zero axis is perpendicular to its axis in local space: X uses +Y, Y uses +Z and Z uses
     * +X.
     */
    public static Vector3d localZeroAxis(WeldAxis axis) {
        return switch (axis) {
            case X -> new Vector3d(0.0, 1.0, 0.0);
            case Y -> new Vector3d(0.0, 0.0, 1.0);
            case Z -> new Vector3d(1.0, 0.0, 0.0);
        };
    }

    private static Quaterniond worldFrame(Vector3dc xAxis, Vector3dc yHint) {
        Vector3d x = new Vector3d(xAxis);
        if (x.lengthSquared() < 1.0e-12) {
            x.set(1.0, 0.0, 0.0);
        }
        x.normalize();

        Vector3d y = new Vector3d(yHint);
        if (y.lengthSquared() < 1.0e-12) {
            if (Math.abs(x.y) > 0.85) {
                y.set(0.0, 0.0, 1.0);
            } else {
                y.set(0.0, 1.0, 0.0);
            }
        }
        // Gram–Schmidt step: removes from y its component along x; if almost nothing is left, y is
        // rebuilt from +X minus its projection on x.
        y.fma(-y.dot(x), x);
        if (y.lengthSquared() < 1.0e-12) {
            y.set(1.0, 0.0, 0.0).fma(-x.x, x);
        }
        y.normalize();
        Vector3d z = new Vector3d(x).cross(y).normalize();
        // Recomputing y as z × x makes the three columns exactly orthonormal, so setFromNormalized
        // receives a true rotation matrix.
        y = new Vector3d(z).cross(x).normalize();

        Matrix3d basis = new Matrix3d()
                .setColumn(0, x)
                .setColumn(1, y)
                .setColumn(2, z);
        return new Quaterniond().setFromNormalized(basis).normalize();
    }
}
