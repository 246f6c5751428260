/*
 * Holds the state of a propeller blade mounted on a physics body. That state is a thrust ratio and
 * a torque ratio, both editable and persistent, and a runtime visual speed. The schema binds each
 * key to a getter and an apply method. The command registry sets the two ratios. The UI schema
 * shows them on a config page and the speed on a status page. Each client tick turns the visual
 * speed into a target angle, eases the animated angle toward it, and looks for an adjacent
 * propeller controller that defines the render axis. The renderer reads the angle through
 * `animatedAngle(partialTicks)`.
 */
package com.brabefen.synaxis.content.blocks.propeller;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.PublishedDoubleTracker;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PropellerBladeBlockEntity extends OnPhysicsBodyBlockEntity {

    private static final double DEFAULT_THRUST_RATIO = 1.0;
    private static final double DEFAULT_TORQUE_RATIO = 1.0;
    /**
     * Changes smaller than this are ignored by the ratio setters, and it is the tolerance the
     * visual speed tracker is built with. Setting the thrust ratio from 1.0 to 1.05 does nothing.
     */
    private static final double VALUE_EPSILON = 0.1;
    private static final double UI_RATIO_RANGE = 1_000_000.0;
    /**
     * Converts visual speed into degrees per client tick. A speed of 2.0 gives `toDegrees(2.0)` of
     * about 114.59, times 0.05, which is about 5.73 degrees per tick.
     */
    private static final float ANGLE_STEP_SCALE = 0.05f;

    public static final StateKey<Double> THRUST_RATIO =
            StateKey.doubleKey(Synaxis.id("propeller_blade/thrust_ratio"), DEFAULT_THRUST_RATIO);
    public static final StateKey<Double> TORQUE_RATIO =
            StateKey.doubleKey(Synaxis.id("propeller_blade/torque_ratio"), DEFAULT_TORQUE_RATIO);
    public static final StateKey<Double> VISUAL_SPEED =
            StateKey.doubleKey(Synaxis.id("propeller_blade/visual_speed"), 0.0);

    /**
     * Each command is built from its state key, and `defineBodyCommands` registers it as a plain
     * field setter for that key.
     */
    public static final CommandKey<Double> SET_THRUST_RATIO =
            CommandKey.fromState(Synaxis.id("propeller_blade/set_thrust_ratio"), THRUST_RATIO);
    public static final CommandKey<Double> SET_TORQUE_RATIO =
            CommandKey.fromState(Synaxis.id("propeller_blade/set_torque_ratio"), TORQUE_RATIO);

    private double thrustRatio = DEFAULT_THRUST_RATIO;
    private double torqueRatio = DEFAULT_TORQUE_RATIO;

    private final PublishedDoubleTracker visualSpeed = PublishedDoubleTracker.epsilon(0.0, VALUE_EPSILON);

    /**
     * An angular LerpedFloat, so chasing across the wrap point between 180 and -180 goes the short
     * way.
     */
    private final LerpedFloat animatedAngle = LerpedFloat.angular();
    private float targetAngle;
    /**
     * Starts as NORTH and is replaced on each client tick by `resolveRenderAxis()`.
     */
    private Direction renderAxis = Direction.NORTH;

    public PropellerBladeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public PropellerBladeBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.PROPELLER_BLADE.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Propeller Blade";
    }

    @Override
    protected void defineBodyState(StateSchema.Builder schema) {
        // Both ratios are saved, editable and synced to the UI. `validate` rejects null and
        // non-finite values before the bound apply method runs.
        schema.field(THRUST_RATIO)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::thrustRatio, this::applyThrustRatio);
        schema.field(TORQUE_RATIO)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::torqueRatio, this::applyTorqueRatio);
        // The visual speed is not saved. It is synced to the renderer and the UI, and it is bound
        // to `seed` rather than `set`.
        schema.field(VISUAL_SPEED)
                .runtime()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::visualSpeed, this::applyVisualSpeed);
    }

    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        commands.registerSetField(SET_THRUST_RATIO, THRUST_RATIO);
        commands.registerSetField(SET_TORQUE_RATIO, TORQUE_RATIO);
    }

    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("config", SynaxisUiText.text("common.page.config"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        this.addDeviceNameUi(ui)
                .group("config", SynaxisUiText.text("common.group.config"))
                .number(THRUST_RATIO)
                .id("thrust_ratio")
                .label(SynaxisUiText.text("propeller_blade.field.thrust_ratio"))
                .range(-UI_RATIO_RANGE, UI_RATIO_RANGE)
                .format("%.2f")
                .command(SET_THRUST_RATIO)
                .number(TORQUE_RATIO)
                .id("torque_ratio")
                .label(SynaxisUiText.text("propeller_blade.field.torque_ratio"))
                .range(-UI_RATIO_RANGE, UI_RATIO_RANGE)
                .format("%.2f")
                .command(SET_TORQUE_RATIO);
        ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(VISUAL_SPEED)
                .id("visual_speed")
                .label(SynaxisUiText.text("propeller_blade.field.visual_speed"));
    }

    @Override
    protected void clientTick() {
        // The target advances by the per-tick step and is wrapped into degrees between -180 and
        // 180, so it never grows without bound.
        targetAngle = Mth.wrapDegrees(targetAngle + (float) (Math.toDegrees(visualSpeed()) * ANGLE_STEP_SCALE));
        // An exponential chase at speed 1.0, advanced once per tick by `tickChaser`, smooths any
        // jump in the target.
        animatedAngle.chase(targetAngle, 1.0, LerpedFloat.Chaser.EXP);
        animatedAngle.tickChaser();
        renderAxis = resolveRenderAxis();
    }

    public double thrustRatio() {
        return thrustRatio;
    }

    public void setThrustRatio(double thrustRatio) {
        double sanitized = sanitize(thrustRatio);
        // This early return skips both the assignment and `markStateDirty`, so near-equal writes
        // cause no sync.
        if (Math.abs(this.thrustRatio - sanitized) < VALUE_EPSILON) {
            return;
        }
        applyThrustRatio(sanitized);
        markStateDirty(THRUST_RATIO);
    }

    public double torqueRatio() {
        return torqueRatio;
    }

    public void setTorqueRatio(double torqueRatio) {
        double sanitized = sanitize(torqueRatio);
        if (Math.abs(this.torqueRatio - sanitized) < VALUE_EPSILON) {
            return;
        }
        applyTorqueRatio(sanitized);
        markStateDirty(TORQUE_RATIO);
    }

    public double visualSpeed() {
        return visualSpeed.current();
    }

    /**
     * The value is sanitized and set on the tracker. Only when the tracker then reports a change
     * is it polled and the key marked dirty.
     */
    public void setVisualRotationalSpeed(double visualRotationalSpeed) {
        updateVisualSpeed(visualRotationalSpeed);
        if (!visualSpeed.changed()) {
            return;
        }
        visualSpeed.poll();
        markStateDirty(VISUAL_SPEED);
    }

    public float animatedAngle(float partialTicks) {
        return animatedAngle.getValue(partialTicks);
    }

    public Direction renderAxis() {
        // Falls back to the block's own direction when the cached axis is null.
        return renderAxis == null ? getDirection() : renderAxis;
    }

    /**
     * Scans all six neighbours for a PropellerBlockEntity whose own direction points back at this
     * block, and takes that direction as the axis. For example, a controller at `pos.west()`
     * facing EAST matches and gives EAST. The first match in `Direction.values()` order wins. If
     * none matches, the block's own direction is used.
     */
    private Direction resolveRenderAxis() {
        if (level == null) {
            return getDirection();
        }
        for (Direction direction : Direction.values()) {
            BlockPos controllerPos = getBlockPos().relative(direction);
            if (level.getBlockEntity(controllerPos) instanceof PropellerBlockEntity controller
                    && controllerPos.relative(controller.getDirection()).equals(getBlockPos())) {
                return controller.getDirection();
            }
        }
        return getDirection();
    }

    private boolean isFinite(Double value) {
        return value != null && Double.isFinite(value);
    }

    /**
     * The apply methods sanitize again, so values that arrive through the schema binding also
     * become 0.0 when they are not finite.
     */
    private void applyThrustRatio(double value) {
        thrustRatio = sanitize(value);
    }

    private void applyTorqueRatio(double value) {
        torqueRatio = sanitize(value);
    }

    /**
     * The binding path seeds the tracker, while the runtime path in `updateVisualSpeed` calls
     * `set` and leaves change detection to `setVisualRotationalSpeed`.
     */
    private void applyVisualSpeed(double value) {
        visualSpeed.seed(sanitize(value));
    }

    private void updateVisualSpeed(double value) {
        visualSpeed.set(sanitize(value));
    }

    /**
     * NaN and infinite values become 0.0. Every finite value, negative ones included, passes
     * through unchanged.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
