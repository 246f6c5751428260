// Stand-in for Sable's dev.ryanhcode.sable.companion.math.Pose3d: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A mutable pose. */
public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1.0, 1.0, 1.0);

    public Pose3d() {
    }

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint, Vector3dc scale) {
        this.position.set(position);
        this.orientation.set(orientation);
        this.rotationPoint.set(rotationPoint);
        this.scale.set(scale);
    }

    public Pose3d(Pose3dc other) {
        set(other);
    }

    public Pose3d set(Pose3dc other) {
        this.position.set(other.position());
        this.orientation.set(other.orientation());
        this.rotationPoint.set(other.rotationPoint());
        this.scale.set(other.scale());
        return this;
    }

    /** Blends from this pose towards another one (position, rotation point and scale linearly, orientation by slerp). */
    public Pose3d lerp(Pose3dc other, double t, Pose3d dest) {
        dest.position.set(this.position).lerp(other.position(), t);
        dest.rotationPoint.set(this.rotationPoint).lerp(other.rotationPoint(), t);
        dest.scale.set(this.scale).lerp(other.scale(), t);
        new Quaterniond(this.orientation).slerp(other.orientation(), t, dest.orientation);
        return dest;
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Vector3d scale() {
        return scale;
    }

    @Override
    public String toString() {
        return "Pose3d[position=" + position + ", orientation=" + orientation + ", rotationPoint=" + rotationPoint + ", scale=" + scale + "]";
    }
}
