// Stand-in for Catnip's net.createmod.catnip.animation.LerpedFloat: a plain replacement written from this program's callers.
package net.createmod.catnip.animation;

import net.createmod.catnip.math.AngleHelper;

/** A value that chases a target a little each tick and can be read between ticks. */
public class LerpedFloat {
    private final boolean angular;
    private float previousValue;
    private float value;
    private float chaseTarget;
    private float chaseSpeed;
    private Chaser chaser = Chaser.IDLE;

    protected LerpedFloat(boolean angular) {
        this.angular = angular;
    }

    public static LerpedFloat linear() {
        return new LerpedFloat(false);
    }

    /** Chases the short way round, in degrees. */
    public static LerpedFloat angular() {
        return new LerpedFloat(true);
    }

    public LerpedFloat startWithValue(double value) {
        float f = (float) value;
        this.previousValue = f;
        this.value = f;
        this.chaseTarget = f;
        return this;
    }

    public LerpedFloat chase(double target, double speed, Chaser chaser) {
        this.chaseTarget = (float) target;
        this.chaseSpeed = (float) speed;
        this.chaser = chaser;
        return this;
    }

    public void updateChaseTarget(float target) {
        this.chaseTarget = target;
    }

    public void setValue(double value) {
        this.previousValue = this.value;
        this.value = (float) value;
    }

    public boolean updateChaseSpeed(double speed) {
        float previous = chaseSpeed;
        chaseSpeed = (float) speed;
        return Math.abs(previous - chaseSpeed) > 1e-6f;
    }

    /** Moves one tick toward the target. */
    public void tickChaser() {
        previousValue = value;
        if (chaser == null) {
            return;
        }
        float target = chaseTarget;
        if (angular) {
            target = value + AngleHelper.getShortestAngleDiff(value, chaseTarget);
        }
        value = (float) chaser.chase(value, chaseSpeed, target);
        if (angular) {
            float wrapped = AngleHelper.wrapAngle180(value);
            previousValue += wrapped - value;
            value = wrapped;
        }
    }

    public float getValue() {
        return getValue(1);
    }

    public float getValue(float partialTicks) {
        if (angular) {
            return AngleHelper.angleLerp(partialTicks, previousValue, value);
        }
        return previousValue + (value - previousValue) * partialTicks;
    }

    public float getChaseTarget() {
        return chaseTarget;
    }

    public boolean settled() {
        return Math.abs(value - chaseTarget) < 1e-3f && Math.abs(previousValue - value) < 1e-3f;
    }

    public boolean isAngular() {
        return angular;
    }

    /** How a value moves toward its target in one tick. */
    @FunctionalInterface
    public interface Chaser {
        Chaser IDLE = (current, speed, target) -> current;
        /** Moves a fixed fraction (speed) of the remaining distance; snaps when very close. */
        Chaser EXP = (current, speed, target) -> {
            double diff = target - current;
            if (Math.abs(diff) < 1e-3) {
                return target;
            }
            return current + diff * Math.min(1, speed);
        };
        /** Moves at most speed per tick. */
        Chaser LINEAR = (current, speed, target) -> current + Math.max(-speed, Math.min(speed, target - current));

        double chase(double current, double speed, double target);

        static Chaser exp(double maxEffectiveSpeed) {
            return (current, speed, target) -> {
                double diff = target - current;
                double step = diff * Math.min(1, speed);
                return current + Math.max(-maxEffectiveSpeed, Math.min(maxEffectiveSpeed, step));
            };
        }
    }
}
