// Stand-in for Catnip's net.createmod.catnip.math.AngleHelper: a plain replacement written from this program's callers.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public final class AngleHelper {
    private AngleHelper() {
    }

    /** Yaw in degrees that turns a model facing south to face the given side: SOUTH 0, WEST 90, NORTH 180, EAST 270. */
    public static float horizontalAngle(Direction facing) {
        if (facing.getAxis().isVertical()) {
            return 0;
        }
        return facing.toYRot();
    }

    public static float verticalAngle(Direction facing) {
        return facing == Direction.UP ? -90 : facing == Direction.DOWN ? 90 : 0;
    }

    public static float rad(double angle) {
        if (angle == 0) {
            return 0;
        }
        return (float) (angle / 180 * Math.PI);
    }

    public static float deg(double angle) {
        if (angle == 0) {
            return 0;
        }
        return (float) (angle * 180 / Math.PI);
    }

    /** Brings an angle into (-180, 180]. */
    public static float wrapAngle180(float angle) {
        angle %= 360;
        if (angle > 180) {
            angle -= 360;
        } else if (angle <= -180) {
            angle += 360;
        }
        return angle;
    }

    /** Shortest signed difference from one angle to another, in degrees. */
    public static float getShortestAngleDiff(double current, double target) {
        current = current % 360;
        target = target % 360;
        return (float) (((((target - current) % 360) + 540) % 360) - 180);
    }

    public static float angleLerp(double partial, double current, double target) {
        return (float) (current + getShortestAngleDiff(current, target) * partial);
    }
}
