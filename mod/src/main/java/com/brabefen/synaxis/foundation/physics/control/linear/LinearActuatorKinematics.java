/*
 * Measures how far apart, and how fast, the two anchors move along the self body's configured
 * axis. The axis is the unit vector for the configured Direction, carried into world space by the
 * self body's model-to-world transform. Both anchors are carried into world space, and their
 * difference is projected onto the normalized axis. The anchors' relative point velocities are
 * projected onto the same axis.
 */
package com.brabefen.synaxis.foundation.physics.control.linear;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import net.minecraft.core.Direction;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class LinearActuatorKinematics {
    private static final double EPSILON = 1e-12;

    public DynamicLinearActuatorMeasurement measure(PhysicsBodyView self, PhysicsBodyView companion, DynamicLinearActuatorConfig config) {
        Vector3d axisWorld = axisWorld(self, config.selfDirection());
        // A near-zero axis cannot be normalized, so the reading falls back to ZERO.
        if (axisWorld.lengthSquared() < EPSILON) {
            return DynamicLinearActuatorMeasurement.ZERO;
        }
        axisWorld.normalize();

        Vector3d selfAnchorWorld = self.modelToWorldPosition(config.selfAnchor(), new Vector3d());
        Vector3d companionAnchorWorld = companion.modelToWorldPosition(config.companionAnchor(), new Vector3d());
        // Example: with an unrotated self body and direction UP, a self anchor at world y 1 and a
        // companion anchor at y 4 give a distance of 3, and swapping them gives -3.
        double distance = companionAnchorWorld.sub(selfAnchorWorld, new Vector3d()).dot(axisWorld);

        Vector3d selfVelocity = pointVelocity(self, selfAnchorWorld, new Vector3d());
        Vector3d companionVelocity = pointVelocity(companion, companionAnchorWorld, new Vector3d());
        double speed = companionVelocity.sub(selfVelocity).dot(axisWorld);
        return new DynamicLinearActuatorMeasurement(distance, speed);
    }

    /**
     * Returns the transformed axis without normalizing it.
     */
    public Vector3dc axisWorld(PhysicsBodyView self, DynamicLinearActuatorConfig config) {
        return axisWorld(self, config.selfDirection());
    }

    public static Vector3d directionVector(Direction direction) {
        return switch (direction) {
            case DOWN -> new Vector3d(0.0, -1.0, 0.0);
            case UP -> new Vector3d(0.0, 1.0, 0.0);
            case NORTH -> new Vector3d(0.0, 0.0, -1.0);
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
        };
    }

    private static Vector3d axisWorld(PhysicsBodyView body, Direction direction) {
        Vector3d axis = body.modelToWorld().transformDirection(directionVector(direction), new Vector3d());
        return axis.lengthSquared() < EPSILON ? new Vector3d() : axis;
    }

    private static Vector3d pointVelocity(PhysicsBodyView body, Vector3dc worldPoint, Vector3d dest) {
        Vector3d radius = new Vector3d(worldPoint).sub(body.positionWorld());
        // Rigid-body point velocity v + omega x r, where r is measured from the body's world
        // position.
        return new Vector3d(body.omega()).cross(radius).add(body.velocity(), dest);
    }
}
