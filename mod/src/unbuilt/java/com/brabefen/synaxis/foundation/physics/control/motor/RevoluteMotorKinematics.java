/*
 * Measures a revolute joint between two bodies, giving the signed angle between each body's
 * reference vector around the self body's motor axis and the relative angular speed along that
 * axis. It also builds the companion orientation in self's frame that a desired angle would
 * produce, supplies a torque axis averaged from both bodies' axes, and reads the companion's
 * inertia for its configured axis. Directions map to body-space unit axes and perpendicular
 * reference vectors, which are then turned into world space.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import net.minecraft.core.Direction;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RevoluteMotorKinematics implements DynamicMotorKinematics {

    private static final double EPSILON = 1.0E-12;
    private static final double TWO_PI = Math.PI * 2.0;

    @Override
    public DynamicMotorMeasurement measure(PhysicsBodyView self, PhysicsBodyView companion, DynamicMotorConfig config) {
        Vector3d mainAxisWorld = self.bodyToWorldDirection(directionVector(config.motorDirection()), new Vector3d());
        // A near-zero world axis gives zero angle and speed instead of normalizing a null vector.
        if (mainAxisWorld.lengthSquared() < EPSILON) {
            return new DynamicMotorMeasurement(0.0, 0.0);
        }
        Vector3d selfReference = self.bodyToWorldDirection(referenceVector(config.motorDirection()), new Vector3d());
        Vector3d companionReference = companion.bodyToWorldDirection(referenceVector(config.companionDirection()), new Vector3d());
        double angle = signedAngleAroundAxis(mainAxisWorld, selfReference, companionReference);
        double speed = relativeAngularSpeed(self, companion, mainAxisWorld);
        return new DynamicMotorMeasurement(angle, speed);
    }

    /**
     * Rotates the companion about the self motor axis by the wrapped gap between the desired and
     * the measured angle, then expresses the result in self's frame. A null measurement is
     * measured afresh, and a non-finite desired angle or a near-zero axis returns the current
     * relative orientation.
     */
    public Quaterniond relativeOrientationForAngle(
            PhysicsBodyView self,
            PhysicsBodyView companion,
            DynamicMotorConfig config,
            DynamicMotorMeasurement measurement,
            double desiredAngle
    ) {
        Quaterniond currentRelative = currentRelativeOrientation(self, companion);
        DynamicMotorMeasurement currentMeasurement = measurement == null
                ? measure(self, companion, config)
                : measurement;
        Vector3d axisWorld = self.bodyToWorldDirection(directionVector(config.motorDirection()), new Vector3d());
        if (axisWorld.lengthSquared() < EPSILON) {
            return currentRelative;
        }
        // Wrapping picks the short way round: measured 3.0 and desired -3.0 give a delta of about
        // 0.283 rather than -6.0.
        double angleDelta = wrapRadians(
                sanitize(desiredAngle, currentMeasurement.angle()) - currentMeasurement.angle()
        );
        if (Math.abs(angleDelta) < EPSILON) {
            return currentRelative;
        }
        axisWorld.normalize();
        // The world-space rotation is left-multiplied, so it applies after the companion's current
        // orientation.
        Quaterniond desiredCompanionOrientation = new Quaterniond()
                .rotateAxis(angleDelta, axisWorld.x(), axisWorld.y(), axisWorld.z())
                .mul(new Quaterniond(companion.orientation()))
                .normalize();
        return new Quaterniond(self.orientation())
                .conjugate()
                .mul(desiredCompanionOrientation)
                .normalize();
    }

    @Override
    public Vector3dc torqueAxisWorld(PhysicsBodyView self, PhysicsBodyView companion, DynamicMotorConfig config) {
        return jointAxisWorld(self, companion, config);
    }

    @Override
    public double companionMainInertia(PhysicsBodyView self, PhysicsBodyView companion, DynamicMotorConfig config) {
        // Only the axis of companionDirection matters, so EAST and WEST both read m00.
        return switch (config.companionDirection().getAxis()) {
            case X -> Math.abs(companion.inertiaTensor().m00());
            case Y -> Math.abs(companion.inertiaTensor().m11());
            case Z -> Math.abs(companion.inertiaTensor().m22());
        };
    }

    static Vector3d directionVector(Direction direction) {
        return switch (direction) {
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            case UP -> new Vector3d(0.0, 1.0, 0.0);
            case DOWN -> new Vector3d(0.0, -1.0, 0.0);
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case NORTH -> new Vector3d(0.0, 0.0, -1.0);
        };
    }

    /**
     * Each reference is perpendicular to the matching directionVector, and opposite directions get
     * opposite references; these set the zero point of the measured angle.
     */
    static Vector3d referenceVector(Direction direction) {
        return switch (direction) {
            case EAST -> new Vector3d(0.0, 0.0, 1.0);
            case WEST -> new Vector3d(0.0, 0.0, -1.0);
            case UP -> new Vector3d(1.0, 0.0, 0.0);
            case DOWN -> new Vector3d(-1.0, 0.0, 0.0);
            case SOUTH -> new Vector3d(0.0, 1.0, 0.0);
            case NORTH -> new Vector3d(0.0, -1.0, 0.0);
        };
    }

    private static Vector3d jointAxisWorld(PhysicsBodyView self, PhysicsBodyView companion, DynamicMotorConfig config) {
        Vector3d selfAxis = self.bodyToWorldDirection(directionVector(config.motorDirection()), new Vector3d());
        Vector3d companionAxis = companion.bodyToWorldDirection(directionVector(config.companionDirection()), new Vector3d());
        return mergeAxes(selfAxis, companionAxis);
    }

    private static double signedAngleAroundAxis(Vector3dc axisWorld, Vector3dc fromWorld, Vector3dc toWorld) {
        Vector3d axis = new Vector3d(axisWorld);
        if (axis.lengthSquared() < EPSILON) {
            return 0.0;
        }
        axis.normalize();
        // Projecting both references onto the plane normal to the axis removes any tilt, and a
        // reference parallel to the axis gives an angle of zero.
        Vector3d from = reject(fromWorld, axis, new Vector3d());
        Vector3d to = reject(toWorld, axis, new Vector3d());
        if (from.lengthSquared() < EPSILON || to.lengthSquared() < EPSILON) {
            return 0.0;
        }
        from.normalize();
        to.normalize();
        Vector3d cross = from.cross(to, new Vector3d());
        // Sine from the cross product along the axis and a clamped cosine feed atan2 for a signed
        // angle in [-pi, pi]; e.g. from x to y around +z gives pi/2.
        double sin = axis.dot(cross);
        double cos = clamp(from.dot(to), -1.0, 1.0);
        return Math.atan2(sin, cos);
    }

    private static double relativeAngularSpeed(PhysicsBodyView self, PhysicsBodyView companion, Vector3dc axisWorld) {
        Vector3d axis = new Vector3d(axisWorld);
        if (axis.lengthSquared() < EPSILON) {
            return 0.0;
        }
        axis.normalize();
        return new Vector3d(companion.omega()).sub(self.omega()).dot(axis);
    }

    private static Quaterniond currentRelativeOrientation(PhysicsBodyView self, PhysicsBodyView companion) {
        return new Quaterniond(self.orientation())
                .conjugate()
                .mul(companion.orientation())
                .normalize();
    }

    private static Vector3d mergeAxes(Vector3d selfAxis, Vector3d companionAxis) {
        // The passed vectors are normalized in place; if one is near zero the other is used alone,
        // and if both are, a zero vector is returned.
        if (selfAxis.lengthSquared() < EPSILON) {
            return companionAxis.lengthSquared() < EPSILON ? new Vector3d() : companionAxis.normalize();
        }
        if (companionAxis.lengthSquared() < EPSILON) {
            return selfAxis.normalize();
        }
        selfAxis.normalize();
        companionAxis.normalize();
        // Flipping the companion axis onto self's hemisphere makes opposed axes add up instead of
        // cancelling, so the merged axis is their normalized bisector.
        if (selfAxis.dot(companionAxis) < 0.0) {
            companionAxis.negate();
        }
        Vector3d merged = selfAxis.add(companionAxis, new Vector3d());
        return merged.lengthSquared() < EPSILON ? selfAxis : merged.normalize();
    }

    private static Vector3d reject(Vector3dc vector, Vector3dc axis, Vector3d dest) {
        dest.set(vector);
        double axisLengthSquared = axis.lengthSquared();
        if (axisLengthSquared < EPSILON) {
            return dest;
        }
        // Dividing by the squared length lets the axis be non-unit; e.g. (1,2,3) against axis
        // (0,0,2) gives projection 1.5 and leaves (1,2,0).
        double projection = dest.dot(axis) / axisLengthSquared;
        return dest.sub(axis.x() * projection, axis.y() * projection, axis.z() * projection);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double sanitize(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double wrapRadians(double radians) {
        if (!Double.isFinite(radians)) {
            return 0.0;
        }
        double wrapped = radians % TWO_PI;
        if (wrapped <= -Math.PI) {
            return wrapped + TWO_PI;
        }
        if (wrapped > Math.PI) {
            return wrapped - TWO_PI;
        }
        return wrapped;
    }
}
