/*
 * Measures and inverts the rotation of one body relative to another about a revolute joint whose
 * axis is a face direction fixed in each body. Each Direction maps to a unit axis and a
 * perpendicular reference vector. measure turns self's axis and both references into world space,
 * then reports the signed angle from self's reference to the companion's about that axis and the
 * relative spin rate along it. relativeOrientationForAngle works the other way, building the
 * rotation that puts the companion's axis and reference onto self's axis and onto self's reference
 * turned by a desired angle. torqueAxisWorld and companionMainInertia supply a merged joint axis
 * and the companion's inertia about its own joint axis.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import net.minecraft.core.Direction;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RevoluteMotorKinematics implements DynamicMotorKinematics {
    /**
     * Compared against squared lengths; vectors below it count as zero and take fallback paths.
     */
    private static final double EPSILON = 1.0E-12;

    @Override
    public DynamicMotorMeasurement measure(final PhysicsBodyView self, final PhysicsBodyView companion, final DynamicMotorConfig config) {
        // Angle and speed are measured about self's axis only; a zero axis gives a zero
        // measurement.
        final var mainAxisWorld = self.bodyToWorldDirection(directionVector(config.motorDirection()), new Vector3d());
        if (mainAxisWorld.lengthSquared() < EPSILON) {
            return new DynamicMotorMeasurement(0.0, 0.0);
        }

        final var selfReference = self.bodyToWorldDirection(referenceVector(config.motorDirection()), new Vector3d());
        final var companionReference = companion.bodyToWorldDirection(referenceVector(config.companionDirection()), new Vector3d());
        // Positive when the companion reference lies counterclockwise from self's reference by the
        // right-hand rule about the axis.
        final var angle = signedAngleAroundAxis(mainAxisWorld, selfReference, companionReference);
        final var speed = relativeAngularSpeed(self, companion, mainAxisWorld);

        return new DynamicMotorMeasurement(angle, speed);
    }

    /**
     * Self, companion and measurement are not read; the result depends only on config and angle.
     */
    public Quaterniond relativeOrientationForAngle(
            final PhysicsBodyView self,
            final PhysicsBodyView companion,
            final DynamicMotorConfig config,
            final DynamicMotorMeasurement measurement,
            final double desiredAngle
    ) {
        return relativeOrientationForAngle(config, desiredAngle);
    }

    /**
     * The quaternion maps the companion's body-frame axis and reference onto self's body-frame
     * motor axis and onto the motor reference turned by desiredAngle. With the companion's frame
     * rotated this way relative to self's, measure would report desiredAngle. A non-finite angle
     * counts as 0.
     */
    public Quaterniond relativeOrientationForAngle(
            final DynamicMotorConfig config,
            final double desiredAngle
    ) {
        final var motorDirection = config.motorDirection();
        final var companionDirection = config.companionDirection();
        final var motorAxis = directionVector(motorDirection);
        final var motorReference = referenceVector(motorDirection);
        final var targetReference = rotateAroundAxis(
                motorReference,
                motorAxis,
                wrapRadians(sanitize(desiredAngle, 0.0))
        );

        return rotationFromJointFrames(
                directionVector(companionDirection),
                referenceVector(companionDirection),
                motorAxis,
                targetReference
        );
    }

    @Override
    public Vector3dc torqueAxisWorld(final PhysicsBodyView self, final PhysicsBodyView companion, final DynamicMotorConfig config) {
        // Axis is the normalized average of both bodies' joint axes rather than self's axis alone.
        return jointAxisWorld(self, companion, config);
    }

    @Override
    public double companionMainInertia(final PhysicsBodyView self, final PhysicsBodyView companion, final DynamicMotorConfig config) {
        // Diagonal entry of the companion's inertia tensor for its joint axis; UP and DOWN both
        // pick m11, and the absolute value is taken.
        return switch (config.companionDirection().getAxis()) {
            case X -> Math.abs(companion.inertiaTensor().m00());
            case Y -> Math.abs(companion.inertiaTensor().m11());
            case Z -> Math.abs(companion.inertiaTensor().m22());
        };
    }

    static Vector3d directionVector(final Direction direction) {
        return switch (direction) {
            case DOWN -> new Vector3d(0.0, -1.0, 0.0);
            case UP -> new Vector3d(0.0, 1.0, 0.0);
            case NORTH -> new Vector3d(0.0, 0.0, -1.0);
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
        };
    }

    /**
     * Each reference is a unit vector perpendicular to the matching directionVector. Opposite
     * faces get opposite references (UP gives +X, DOWN gives -X), so flipping the face flips both
     * axis and reference.
     */
    static Vector3d referenceVector(final Direction direction) {
        return switch (direction) {
            case DOWN -> new Vector3d(-1.0, 0.0, 0.0);
            case UP -> new Vector3d(1.0, 0.0, 0.0);
            case NORTH -> new Vector3d(0.0, -1.0, 0.0);
            case SOUTH -> new Vector3d(0.0, 1.0, 0.0);
            case WEST -> new Vector3d(0.0, 0.0, -1.0);
            case EAST -> new Vector3d(0.0, 0.0, 1.0);
        };
    }

    private static Vector3d jointAxisWorld(final PhysicsBodyView self, final PhysicsBodyView companion, final DynamicMotorConfig config) {
        final var selfAxis = self.bodyToWorldDirection(directionVector(config.motorDirection()), new Vector3d());
        final var companionAxis = companion.bodyToWorldDirection(directionVector(config.companionDirection()), new Vector3d());
        return mergeAxes(selfAxis, companionAxis);
    }

    /**
     * Both vectors are projected onto the plane normal to the axis; sin is the axis part of their
     * cross product and cos their dot, so atan2 gives (-π, π]. Example: axis +Y, from +X, to -Z
     * gives sin 1, cos 0, angle π/2. A reference parallel to the axis yields 0.
     */
    private static double signedAngleAroundAxis(final Vector3dc axisWorld, final Vector3dc fromWorld, final Vector3dc toWorld) {
        final var axis = new Vector3d(axisWorld);
        if (axis.lengthSquared() < EPSILON) {
            return 0.0;
        }
        axis.normalize();

        final var from = reject(fromWorld, axis, new Vector3d());
        final var to = reject(toWorld, axis, new Vector3d());
        if (from.lengthSquared() < EPSILON || to.lengthSquared() < EPSILON) {
            return 0.0;
        }

        from.normalize();
        to.normalize();
        final var cross = from.cross(to, new Vector3d());
        final var sin = axis.dot(cross);
        final var cos = clamp(from.dot(to), -1.0, 1.0);
        return Math.atan2(sin, cos);
    }

    /**
     * Positive when the companion spins faster than self in the axis direction.
     */
    private static double relativeAngularSpeed(final PhysicsBodyView self, final PhysicsBodyView companion, final Vector3dc axisWorld) {
        final var axis = new Vector3d(axisWorld);
        if (axis.lengthSquared() < EPSILON) {
            return 0.0;
        }
        axis.normalize();

        return new Vector3d(companion.omega())
                .sub(self.omega())
                .dot(axis);
    }

    /**
     * Inputs are normalized in place. If only one axis is nonzero it is used alone, and if both
     * are zero the result is a zero vector. Otherwise the companion axis is flipped when it points
     * away from self's, and the two are summed and normalized.
     */
    private static Vector3d mergeAxes(final Vector3d selfAxis, final Vector3d companionAxis) {
        if (selfAxis.lengthSquared() < EPSILON) {
            return companionAxis.lengthSquared() < EPSILON ? new Vector3d() : companionAxis.normalize();
        }
        if (companionAxis.lengthSquared() < EPSILON) {
            return selfAxis.normalize();
        }

        selfAxis.normalize();
        companionAxis.normalize();
        if (selfAxis.dot(companionAxis) < 0.0) {
            companionAxis.negate();
        }

        final var merged = selfAxis.add(companionAxis, new Vector3d());
        return merged.lengthSquared() < EPSILON ? selfAxis : merged.normalize();
    }

    private static Quaterniond rotationFromJointFrames(
            final Vector3dc localAxis,
            final Vector3dc localReference,
            final Vector3dc targetAxis,
            final Vector3dc targetReference
    ) {
        final var local = basis(localAxis, localReference);
        final var target = basis(targetAxis, targetReference);
        final var localMatrix = basisMatrix(local);
        final var targetMatrix = basisMatrix(target);
        // Rotation is T·Lᵀ: Lᵀ takes a vector into local-basis coordinates and T rebuilds it from
        // the target basis, so each local basis vector lands on its target counterpart.
        // setFromNormalized expects the orthonormal columns that basis produces.
        final var rotation = targetMatrix.mul(localMatrix.transpose(new Matrix3d()), new Matrix3d());
        return new Quaterniond().setFromNormalized(rotation).normalize();
    }

    private static Matrix3d basisMatrix(final JointBasis basis) {
        return new Matrix3d()
                .setColumn(0, basis.right())
                .setColumn(1, basis.up())
                .setColumn(2, basis.forward());
    }

    /**
     * Gram-Schmidt: up is the axis (+Y if zero), and forward is the reference with its axis
     * component removed. right = up × forward, and forward is recomputed as right × up, so the
     * three are orthonormal and right-handed.
     */
    private static JointBasis basis(final Vector3dc axis, final Vector3dc reference) {
        final var up = new Vector3d(axis);
        if (up.lengthSquared() < EPSILON) {
            up.set(0.0, 1.0, 0.0);
        }
        up.normalize();

        var forward = reject(reference, up, new Vector3d());
        if (forward.lengthSquared() < EPSILON) {
            forward = fallbackReference(up);
        }
        forward.normalize();

        var right = up.cross(forward, new Vector3d());
        if (right.lengthSquared() < EPSILON) {
            right = fallbackReference(up);
        }
        right.normalize();

        final var orthogonalForward = right.cross(up, new Vector3d()).normalize();
        return new JointBasis(right, up, orthogonalForward);
    }

    private static Vector3d fallbackReference(final Vector3dc axis) {
        // Starts from +Y unless the axis lies within about 26 degrees of ±Y (|y| ≥ 0.9), then from
        // +X, so the rejected vector stays well away from zero.
        final var candidate = Math.abs(axis.y()) < 0.9
                ? new Vector3d(0.0, 1.0, 0.0)
                : new Vector3d(1.0, 0.0, 0.0);
        return reject(candidate, axis, new Vector3d());
    }

    /**
     * Rodrigues form: the component along the axis is kept and the perpendicular part p becomes
     * p·cos + (axis × p)·sin; a zero axis returns an unrotated copy.
     */
    private static Vector3d rotateAroundAxis(final Vector3dc vector, final Vector3dc axis, final double angle) {
        final var normalizedAxis = new Vector3d(axis);
        if (normalizedAxis.lengthSquared() < EPSILON) {
            return new Vector3d(vector);
        }
        normalizedAxis.normalize();

        final var parallel = new Vector3d(normalizedAxis).mul(normalizedAxis.dot(vector));
        final var perpendicular = new Vector3d(vector).sub(parallel);
        final var rotatedPerpendicular = new Vector3d(perpendicular).mul(Math.cos(angle))
                .add(new Vector3d(normalizedAxis).cross(perpendicular).mul(Math.sin(angle)));

        return parallel.add(rotatedPerpendicular);
    }

    /**
     * Writes into dest and returns it; dividing by the squared length lets the axis have any
     * nonzero length, and a near-zero axis leaves the vector unchanged.
     */
    private static Vector3d reject(final Vector3dc vector, final Vector3dc axis, final Vector3d dest) {
        dest.set(vector);
        final var axisLengthSquared = axis.lengthSquared();
        if (axisLengthSquared < EPSILON) {
            return dest;
        }
        final var projection = dest.dot(axis) / axisLengthSquared;
        dest.sub(axis.x() * projection, axis.y() * projection, axis.z() * projection);
        return dest;
    }

    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double sanitize(final double value, final double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Same (-π, π] range as DynamicMotorWrapLimit.wrapRadians, with non-finite input becoming 0.
     */
    private static double wrapRadians(final double radians) {
        if (!Double.isFinite(radians)) {
            return 0.0;
        }
        final var twoPi = Math.PI * 2.0;
        final var wrapped = radians % twoPi;
        if (wrapped <= -Math.PI) {
            return wrapped + twoPi;
        }
        if (wrapped > Math.PI) {
            return wrapped - twoPi;
        }
        return wrapped;
    }

    /**
     * Column order right, up, forward is what basisMatrix relies on.
     */
    private record JointBasis(Vector3d right, Vector3d up, Vector3d forward) {
    }
}
