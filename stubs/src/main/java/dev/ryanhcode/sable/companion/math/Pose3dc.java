// Stand-in for Sable's dev.ryanhcode.sable.companion.math.Pose3dc: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.companion.math;

import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A read-only pose: the world position of the rotation point, an orientation, the rotation point in
 * model space and a scale. Model to world is translate(position) * rotate(orientation) *
 * scale(scale) * translate(-rotationPoint).
 */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    default Matrix4d bakeIntoMatrix(Matrix4d dest) {
        return dest.translation(position())
                .rotate(orientation())
                .scale(scale())
                .translate(-rotationPoint().x(), -rotationPoint().y(), -rotationPoint().z());
    }

    /** Model to world, in place. */
    default Vector3d transformPosition(Vector3d position) {
        return transformPosition(position, position);
    }

    default Vector3d transformPosition(Vector3dc position, Vector3d dest) {
        dest.set(position).sub(rotationPoint()).mul(scale());
        orientation().transform(dest);
        return dest.add(position());
    }

    /** World to model, in place. */
    default Vector3d transformPositionInverse(Vector3d position) {
        return transformPositionInverse(position, position);
    }

    default Vector3d transformPositionInverse(Vector3dc position, Vector3d dest) {
        dest.set(position).sub(position());
        orientation().transformInverse(dest);
        return dest.div(scale()).add(rotationPoint());
    }

    /** Model to world for a direction (rotation only). */
    default Vector3d transformNormal(Vector3dc normal, Vector3d dest) {
        return orientation().transform(normal, dest);
    }

    default Vector3d transformNormalInverse(Vector3dc normal, Vector3d dest) {
        return orientation().transformInverse(normal, dest);
    }
}
