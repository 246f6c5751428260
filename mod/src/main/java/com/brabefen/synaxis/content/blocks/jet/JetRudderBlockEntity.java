/*
 * Mirrors the adjacent jet's angles and thrust for rendering only. On the server each tick, the
 * jet's current values are copied into three target fields, or zeros when no jet is found. Each
 * setter clamps the value and queues a render sync only when the change exceeds its epsilon. On
 * the client each tick, LerpedFloats chase those targets, and the exhaust direction is rotated one
 * step, so renderDirection can interpolate between the last two ticks. The jet also pushes its
 * values into the rudder during its own tick, and the epsilon checks keep the second write of
 * identical values from queuing anything.
 */
package com.brabefen.synaxis.content.blocks.jet;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.physics.control.jet.JetVectoringMath;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import java.util.Optional;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Jet rudder BlockEntity：舵面不持有角度或推力的 source of truth；这里只保留渲染插值。
 */
public class JetRudderBlockEntity extends OnPhysicsBodyBlockEntity {
    private static final double HALF_PI = 1.57079632679489661923;
    /**
     * A change smaller than this leaves the angle and queues nothing; for example, moving from 0.5
     * to 0.5000005 is ignored.
     */
    private static final double ANGLE_EPSILON = 1e-6;
    /**
     * Thrust uses a coarser threshold; for example, going from 2.0 to 2.0005 differs by 5e-4 and
     * is ignored.
     */
    private static final double THRUST_EPSILON = 1e-3;
    /**
     * The speed handed to every EXP chase in tickAnimation, for all three lerped values.
     */
    private static final double ANIMATION_CHASE = 0.2;
    /**
     * These keys sync only to RENDER and are not editable, so players cannot set them.
     */
    public static final StateKey<Double> TARGET_HORIZONTAL_ANGLE =
            StateKey.doubleKey(Synaxis.id("jet_rudder/target_horizontal_angle"), 0.0);
    public static final StateKey<Double> TARGET_VERTICAL_ANGLE =
            StateKey.doubleKey(Synaxis.id("jet_rudder/target_vertical_angle"), 0.0);
    public static final StateKey<Double> TARGET_THRUST =
            StateKey.doubleKey(Synaxis.id("jet_rudder/target_thrust"), 0.0);

    /**
     * The angles use angular lerps, while thrust uses a linear one.
     */
    private final LerpedFloat animatedHorizontalAngle = LerpedFloat.angular();
    private final LerpedFloat animatedVerticalAngle = LerpedFloat.angular();
    private final LerpedFloat animatedThrust = LerpedFloat.linear();

    /**
     * Set on the server by the setters, and on clients by the bound apply methods when synced
     * values arrive.
     */
    private double targetHorizontalAngle;
    private double targetVerticalAngle;
    private double targetThrust;
    /**
     * Both start along +Z. renderDirection blends from last to this by the partial tick.
     */
    private Vector3d lastTickDirection = new Vector3d(0.0, 0.0, 1.0);
    private Vector3d thisTickDirection = new Vector3d(0.0, 0.0, 1.0);

    public JetRudderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    public JetRudderBlockEntity(BlockPos pos, BlockState blockState) {
        this(SynaxisBlockEntities.JET_RUDDER.get(), pos, blockState);
    }

    /** @brief 舵面的默认设备名。 */
    @Override
    protected String defaultDeviceName() {
        return "Jet Rudder";
    }

    /** @brief 舵面不拥有 source of truth，只接收 render-safe 目标角和推力显示值。 */
    @Override
    protected void defineBodyState(StateSchema.Builder builder) {
        // Incoming values are validated as finite, then clamped again in the apply methods; they
        // are never queued back as dirty.
        builder.field(TARGET_HORIZONTAL_ANGLE)
                .runtime()
                .sync(SyncTarget.RENDER)
                .validate(this::isFinite)
                .bind(this::targetHorizontalAngle, this::applyTargetHorizontalAngle);
        builder.field(TARGET_VERTICAL_ANGLE)
                .runtime()
                .sync(SyncTarget.RENDER)
                .validate(this::isFinite)
                .bind(this::targetVerticalAngle, this::applyTargetVerticalAngle);
        builder.field(TARGET_THRUST)
                .runtime()
                .sync(SyncTarget.RENDER)
                .validate(this::isFinite)
                .bind(this::targetThrust, this::applyTargetThrust);
    }

    /** @brief 服务器同步当前连接喷射器的渲染输入。 */
    @Override
    protected void serverTick() {
        // With no jet behind the rudder, the targets fall back to zero angles and zero thrust.
        attachedJet()
                .ifPresentOrElse(
                        jet -> setAnimatedAngles(jet.horizontalAngle(), jet.verticalAngle(), jet.thrust()),
                        () -> setAnimatedAngles(0.0, 0.0, 0.0)
                );
    }

    /** @brief 客户端推进渲染插值和尾焰方向插值。 */
    @Override
    protected void clientTick() {
        // Animation values are chased first, then the exhaust direction history is shifted.
        tickAnimation();
        tickDirections();
    }

    public double targetHorizontalAngle() {
        return targetHorizontalAngle;
    }

    public double targetVerticalAngle() {
        return targetVerticalAngle;
    }

    public double targetThrust() {
        return targetThrust;
    }

    public float animatedHorizontalAngle(final float partialTick) {
        return animatedHorizontalAngle.getValue(partialTick);
    }

    public float animatedVerticalAngle(final float partialTick) {
        return animatedVerticalAngle.getValue(partialTick);
    }

    public float animatedThrust(final float partialTick) {
        return animatedThrust.getValue(partialTick);
    }

    /** @brief 写入舵面当前目标角和功率，等待下一次状态同步。 */
    public void setAnimatedAngles(final double horizontalAngle, final double verticalAngle, final double thrust) {
        // Sets only the synced targets; the smoothed render values move toward them on later
        // client ticks.
        setTargetHorizontalAngle(horizontalAngle);
        setTargetVerticalAngle(verticalAngle);
        setTargetThrust(thrust);
    }

    /** @brief 设置水平推力方向角。 */
    public void setTargetHorizontalAngle(final double value) {
        final double sanitized = sanitizeAngle(value);
        // The comparison uses the clamped value, so repeated inputs beyond HALF_PI, such as 2.0
        // then 3.0, both clamp to HALF_PI and queue only once.
        if (Math.abs(targetHorizontalAngle - sanitized) < ANGLE_EPSILON) {
            return;
        }
        targetHorizontalAngle = sanitized;
        queueDirty(TARGET_HORIZONTAL_ANGLE);
    }

    /** @brief 设置垂直推力方向角。 */
    public void setTargetVerticalAngle(final double value) {
        final double sanitized = sanitizeAngle(value);
        if (Math.abs(targetVerticalAngle - sanitized) < ANGLE_EPSILON) {
            return;
        }
        targetVerticalAngle = sanitized;
        queueDirty(TARGET_VERTICAL_ANGLE);
    }

    /** @brief 设置舵面渲染使用的当前推力。 */
    public void setTargetThrust(final double value) {
        // Thrust is not clamped here; only NaN and infinities become 0.0.
        final double sanitized = sanitizeThrust(value);
        if (Math.abs(targetThrust - sanitized) < THRUST_EPSILON) {
            return;
        }
        targetThrust = sanitized;
        queueDirty(TARGET_THRUST);
    }

    /** @brief 取在当前 partial tick 插值后的尾焰方向（local 空间）。 */
    public Vector3dc renderDirection(final float partialTick) {
        // The lerp writes into a new vector, so both stored directions stay unchanged.
        final Vector3d interpolated = lastTickDirection.lerp(thisTickDirection, partialTick, new Vector3d());
        // When the two directions nearly cancel, for example +Z and -Z at partialTick 0.5, the
        // blend is near zero length and cannot be normalized, so the current direction is
        // recomputed instead.
        if (interpolated.lengthSquared() < 1e-12) {
            return currentExhaustDirection();
        }
        return interpolated.normalize();
    }

    private void tickAnimation() {
        // Each chase retargets the lerp, and tickChaser then advances it one step.
        animatedHorizontalAngle.chase(
                (float) targetHorizontalAngle,
                (float) ANIMATION_CHASE,
                LerpedFloat.Chaser.EXP
        );
        animatedVerticalAngle.chase(
                (float) targetVerticalAngle,
                (float) ANIMATION_CHASE,
                LerpedFloat.Chaser.EXP
        );
        animatedThrust.chase(
                (float) targetThrust,
                (float) ANIMATION_CHASE,
                LerpedFloat.Chaser.EXP
        );

        animatedHorizontalAngle.tickChaser();
        animatedVerticalAngle.tickChaser();
        animatedThrust.tickChaser();
    }

    private void tickDirections() {
        // The old current direction becomes the previous one, and the new one is computed from the
        // latest synced targets.
        lastTickDirection = new Vector3d(thisTickDirection);
        thisTickDirection = currentExhaustDirection();
    }

    private Vector3d currentExhaustDirection() {
        // attachedJet 为自身所连上的 jet BE；若没有 jet，则回退到舵面自身朝向计算基向量。
        final Vector3d horizontalBasis = attachedJet()
                .map(JetBlockEntity::horizontalBasisLocal)
                .orElseGet(() -> JetVectoringMath.directionVector(JetVectoringMath.horizontalDirection(getDirection())));
        final Vector3d verticalBasis = attachedJet()
                .map(JetBlockEntity::verticalBasisLocal)
                .orElseGet(() -> JetVectoringMath.directionVector(JetVectoringMath.verticalDirection(getDirection())));
        // The exhaust base direction is the negated front vector, which is then deflected by the
        // target angles along the two bases.
        return JetVectoringMath.thrustDirection(
                targetHorizontalAngle,
                targetVerticalAngle,
                horizontalBasis,
                verticalBasis,
                frontLocal().mul(-1.0)
        );
    }

    private Optional<JetBlockEntity> attachedJet() {
        if (level == null) {
            return Optional.empty();
        }
        // Uses the same opposite-of-facing neighbour rule as the jet, but from the rudder's own
        // facing.
        final BlockPos jetPos = getBlockPos().relative(getDirection().getOpposite());
        if (level.getBlockEntity(jetPos) instanceof final JetBlockEntity jet) {
            return Optional.of(jet);
        }
        return Optional.empty();
    }

    private boolean isFinite(final Double value) {
        return value != null && Double.isFinite(value);
    }

    private void applyTargetHorizontalAngle(final double value) {
        targetHorizontalAngle = sanitizeAngle(value);
    }

    private void applyTargetVerticalAngle(final double value) {
        targetVerticalAngle = sanitizeAngle(value);
    }

    private void applyTargetThrust(final double value) {
        targetThrust = sanitizeThrust(value);
    }

    private static double sanitizeAngle(final double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(-HALF_PI, Math.min(HALF_PI, value));
    }

    private static double sanitizeThrust(final double value) {
        // Unlike sanitizeAngle, finite thrust is kept as it is, including negative values.
        return Double.isFinite(value) ? value : 0.0;
    }

}
