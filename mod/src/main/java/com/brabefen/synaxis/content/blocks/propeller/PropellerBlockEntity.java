/*
 * Drives a physics-body propeller from a block entity, once per server tick. Each tick it finds a
 * blade block entity directly in front, copies that blade's thrust and torque ratios, and rebuilds
 * the config that propellerControl reads through a supplier. It then submits that control to the
 * physics runtime for the current body, publishes changed values to the UI, and registers or
 * refreshes a plant port with the level's Cimulink runtime. Target speed arrives through the state
 * field, the set command, a redstone slot or writePhysicsTargetSpeed, and is forced finite. The
 * invalidate, remove and destroy hooks zero the blade's visual speed, withdraw the control and
 * unregister the plant.
 */
package com.brabefen.synaxis.content.blocks.propeller;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.PropellerPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.control.propeller.PropellerConfig;
import com.brabefen.synaxis.foundation.physics.control.propeller.PropellerControl;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.state.PublishedDoubleTracker;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PropellerBlockEntity extends OnPhysicsBodyBlockEntity implements PlantEndpointProvider {
    /**
     * Shared tolerance for the target-speed tracker and the ratio publishing; for example, a
     * thrust ratio going from 0.5 to 0.55 is not republished, but 0.5 to 0.7 is.
     */
    private static final double VALUE_EPSILON = 0.1;
    /**
     * Bounds the UI slider to -128..128, while the redstone slot only suggests 0..128.
     */
    private static final double UI_SPEED_RANGE = 128d;

    public static final StateKey<Double> TARGET_SPEED = StateKey.doubleKey(Synaxis.id("propeller/target_speed"), 0d);
    public static final StateKey<Boolean> ATTACHED = StateKey.bool(Synaxis.id("propeller/attached"), false);
    public static final StateKey<Double> ATTACHED_THRUST_RATIO =
            StateKey.doubleKey(Synaxis.id("propeller/attached_thrust_ratio"), 0d);
    public static final StateKey<Double> ATTACHED_TORQUE_RATIO =
            StateKey.doubleKey(Synaxis.id("propeller/attached_torque_ratio"), 0d);
    /**
     * Derived from TARGET_SPEED, so the command carries the same value type and is registered
     * below as a plain setter of that field.
     */
    public static final CommandKey<Double> SET_TARGET_SPEED =
            CommandKey.fromState(Synaxis.id("propeller/set_target_speed"), TARGET_SPEED);

    private final PublishedDoubleTracker targetSpeed = PublishedDoubleTracker.epsilon(0d, VALUE_EPSILON);
    /**
     * Replaced with a new instance on each tick rather than mutated; volatile so a reader on
     * another thread sees the newest instance.
     */
    private volatile PropellerConfig physicsConfig = PropellerConfig.disabled();
    /**
     * The control receives suppliers, not values, so each read picks up whatever config and target
     * speed this entity holds at that moment.
     */
    private final PropellerControl propellerControl =
            new PropellerControl(() -> physicsConfig, this::targetSpeed);
    /**
     * Body the control is currently submitted to, or null when nothing is submitted; used to
     * withdraw from the old body when the body changes.
     */
    private BodyId submittedBody;
    private final EndpointId plantEndpointId = EndpointId.random();
    private boolean plantRegistered = false;

    private boolean attachedBlade;
    private double attachedBladeThrustRatio;
    private double attachedBladeTorqueRatio;

    /**
     * Boxed so that null means "never published", which forces each attachment field to be queued
     * on the first tick.
     */
    private Boolean lastPublishedAttachedBlade;
    private Double lastPublishedAttachedBladeThrustRatio;
    private Double lastPublishedAttachedBladeTorqueRatio;
    /**
     * Blade whose visual speed this entity last set, kept so that blade can be zeroed once it is
     * no longer in front or this entity goes away.
     */
    private BlockPos lastDrivenBladePos;

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    public PropellerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public PropellerBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.PROPELLER.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Propeller";
    }

    @Override
    protected void defineBodyState(StateSchema.Builder builder) {
        // Reads go through targetSpeed() and writes through applyTargetSpeed; the validator
        // rejects null, NaN and infinities before a write is applied.
        builder.field(TARGET_SPEED)
                .runtime()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::targetSpeed, this::applyTargetSpeed);
        // The three attachment fields are computed on the server each tick and are only mirrored
        // to the UI, never written from it.
        builder.field(ATTACHED)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::hasAttachedBlade);
        builder.field(ATTACHED_THRUST_RATIO)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::attachedBladeThrustRatio);
        builder.field(ATTACHED_TORQUE_RATIO)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::attachedBladeTorqueRatio);
    }

    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        commands.registerSetField(SET_TARGET_SPEED, TARGET_SPEED);
    }

    @Override
    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
        // Redstone writes go through setTargetSpeed, which queues the field at once instead of
        // waiting for the next tick's publish.
        redstone.doubleSlot("target_speed", TARGET_SPEED, this::setTargetSpeed)
                .label(SynaxisUiText.text("propeller.field.target_speed"))
                .suggestedRange(0d, UI_SPEED_RANGE);
    }

    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui)
                .group("control", SynaxisUiText.text("common.group.control"))
                .number(TARGET_SPEED)
                .id("target_speed")
                .label(SynaxisUiText.text("propeller.field.target_speed"))
                .range(-UI_SPEED_RANGE, UI_SPEED_RANGE)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.per_second"))
                .command(SET_TARGET_SPEED);

        // The status page shows the same TARGET_SPEED value, labelled as the current speed.
        ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(TARGET_SPEED)
                .id("current_speed")
                .label(SynaxisUiText.text("propeller.field.current_speed"))
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.per_second"))
                .group("attachment", SynaxisUiText.text("propeller.group.attachment"))
                .readonly(ATTACHED)
                .id("attached")
                .label(SynaxisUiText.text("propeller.field.attached"))
                .readonly(ATTACHED_THRUST_RATIO)
                .id("attached_thrust_ratio")
                .label(SynaxisUiText.text("propeller_blade.field.thrust_ratio"))
                .readonly(ATTACHED_TORQUE_RATIO)
                .id("attached_torque_ratio")
                .label(SynaxisUiText.text("propeller_blade.field.torque_ratio"));
    }

    /**
     * Order matters: attachment is read first so the physics config uses this tick's ratios, and
     * publishing follows both so the UI sees the values just computed.
     */
    @Override
    protected void serverTick() {
        refreshAttachmentState();
        refreshPhysicsConfig();
        publishRuntimeState();
        refreshPlantRegistration();
    }

    public double targetSpeed() {
        return targetSpeed.current();
    }

    /**
     * Queues nothing when the tracker reports no change; otherwise poll() runs before queueDirty,
     * the same pairing publishRuntimeState uses.
     */
    public void setTargetSpeed(double value) {
        updateTargetSpeed(value);
        if (!targetSpeed.changed()) {
            return;
        }
        targetSpeed.poll();
        queueDirty(TARGET_SPEED);
    }

    /**
     * Updates the tracker without queueing anything; the next serverTick's publishRuntimeState
     * sees the change and queues the field.
     */
    public void writePhysicsTargetSpeed(double value, long sequence) {
        updateTargetSpeed(value);
    }

    public boolean hasAttachedBlade() {
        return attachedBlade;
    }

    public double attachedBladeThrustRatio() {
        return attachedBladeThrustRatio;
    }

    public double attachedBladeTorqueRatio() {
        return attachedBladeTorqueRatio;
    }

    /**
     * The invalidate, remove and destroy hooks share this cleanup and run it before the
     * superclass, while level and position are still usable.
     */
    @Override
    public void invalidate() {
        clearDrivenBlade();
        removeSubmittedControl();
        unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        clearDrivenBlade();
        removeSubmittedControl();
        unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        clearDrivenBlade();
        removeSubmittedControl();
        unregisterPlant();
        super.destroy();
    }

    /**
     * Example: if the blade stood at A last tick and nothing is in front now, A is zeroed, the
     * ratios fall to 0 and lastDrivenBladePos becomes null.
     */
    private void refreshAttachmentState() {
        Optional<PropellerBladeBlockEntity> blade = attachedBlade();
        // Stored as an immutable copy so that a mutable position from the blade cannot change the
        // remembered one.
        BlockPos currentBladePos = blade.map(BlockEntity::getBlockPos)
                .map(BlockPos::immutable)
                .orElse(null);
        // Zeroes the previous blade only when it differs from the current one, so a blade that
        // stays in place is not reset before being driven again.
        if (lastDrivenBladePos != null && !lastDrivenBladePos.equals(currentBladePos)) {
            clearBladeVisualSpeed(lastDrivenBladePos);
        }
        if (blade.isPresent()) {
            PropellerBladeBlockEntity attached = blade.get();
            attachedBlade = true;
            attachedBladeThrustRatio = attached.thrustRatio();
            attachedBladeTorqueRatio = attached.torqueRatio();
            // Pushed every tick, so the blade's spin follows target-speed changes with a delay of
            // at most one tick.
            attached.setVisualRotationalSpeed(targetSpeed());
            lastDrivenBladePos = currentBladePos;
            return;
        }
        attachedBlade = false;
        attachedBladeThrustRatio = 0d;
        attachedBladeTorqueRatio = 0d;
        lastDrivenBladePos = null;
    }

    private Optional<PropellerBladeBlockEntity> attachedBlade() {
        if (level == null) {
            return Optional.empty();
        }
        // The blade must sit in the block directly adjacent along this block's facing direction.
        BlockPos bladePos = getBlockPos().relative(getDirection());
        if (level.getBlockEntity(bladePos) instanceof PropellerBladeBlockEntity blade) {
            return Optional.of(blade);
        }
        return Optional.empty();
    }

    /**
     * Without a level or a non-ground body the control is withdrawn and the config disabled;
     * otherwise the config is rebuilt each tick from the latest attachment values.
     */
    private void refreshPhysicsConfig() {
        if (level == null) {
            disablePhysicsControl();
            return;
        }
        BodyId bodyId = physicsBodyId().orElse(null);
        if (bodyId == null || bodyId.isGround()) {
            disablePhysicsControl();
            return;
        }
        WorldBlockPos owner = WorldBlockPos.of(level, getBlockPos());
        physicsConfig = new PropellerConfig(
                attachedBlade,
                positionModel(),
                frontLocal(),
                attachedBladeThrustRatio,
                attachedBladeTorqueRatio
        );
        // On a body change the control is removed from the old body before being submitted to the
        // new one.
        if (submittedBody != null && !submittedBody.equals(bodyId)) {
            SynaxisPhysics.runtime().removeControl(submittedBody, owner);
        }
        SynaxisPhysics.runtime().submitControl(bodyId, owner, propellerControl);
        submittedBody = bodyId;
    }

    private void disablePhysicsControl() {
        physicsConfig = PropellerConfig.disabled();
        removeSubmittedControl();
    }

    /**
     * Without a level no WorldBlockPos can be built, so the body is simply forgotten without
     * calling the runtime.
     */
    private void removeSubmittedControl() {
        if (submittedBody == null || level == null) {
            submittedBody = null;
            return;
        }
        SynaxisPhysics.runtime().removeControl(submittedBody, WorldBlockPos.of(level, getBlockPos()));
        submittedBody = null;
    }

    private void clearDrivenBlade() {
        if (lastDrivenBladePos != null) {
            clearBladeVisualSpeed(lastDrivenBladePos);
            lastDrivenBladePos = null;
        }
    }

    /**
     * Only a block entity that is still a blade at that position is touched; anything else found
     * there is left alone.
     */
    private void clearBladeVisualSpeed(BlockPos bladePos) {
        if (level == null || bladePos == null) {
            return;
        }
        if (level.getBlockEntity(bladePos) instanceof PropellerBladeBlockEntity blade) {
            blade.setVisualRotationalSpeed(0d);
        }
    }

    /**
     * Each field is queued only on a real change; the Boolean comparison unboxes, so it compares
     * values rather than references.
     */
    private void publishRuntimeState() {
        if (targetSpeed.changed()) {
            targetSpeed.poll();
            queueDirty(TARGET_SPEED);
        }
        if (lastPublishedAttachedBlade == null || lastPublishedAttachedBlade != attachedBlade) {
            lastPublishedAttachedBlade = attachedBlade;
            queueDirty(ATTACHED);
        }
        if (lastPublishedAttachedBladeThrustRatio == null
                || Math.abs(lastPublishedAttachedBladeThrustRatio - attachedBladeThrustRatio) >= VALUE_EPSILON) {
            lastPublishedAttachedBladeThrustRatio = attachedBladeThrustRatio;
            queueDirty(ATTACHED_THRUST_RATIO);
        }
        if (lastPublishedAttachedBladeTorqueRatio == null
                || Math.abs(lastPublishedAttachedBladeTorqueRatio - attachedBladeTorqueRatio) >= VALUE_EPSILON) {
            lastPublishedAttachedBladeTorqueRatio = attachedBladeTorqueRatio;
            queueDirty(ATTACHED_TORQUE_RATIO);
        }
    }

    /**
     * Runs on server levels only; registers once, then refreshes each tick with a new port object
     * that carries the same endpoint id.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        PropellerPlantPort plantPort = new PropellerPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
        } else {
            levelRuntime.refreshPlantPort(plantPort);
        }
    }

    /**
     * The plantRegistered flag keeps this from unregistering twice when several teardown hooks
     * run.
     */
    private void unregisterPlant() {
        if (level instanceof ServerLevel serverLevel && plantRegistered) {
            CimulinkWorldRuntimes.forLevel(serverLevel)
                    .unregisterPlantPort(plantEndpointId);
            plantRegistered = false;
        }
    }

    private boolean isFinite(Double value) {
        return value != null && Double.isFinite(value);
    }

    /**
     * The schema-bound write seeds the tracker, while every other path calls set; both sanitize
     * first.
     */
    private void applyTargetSpeed(double value) {
        targetSpeed.seed(sanitize(value));
    }

    private void updateTargetSpeed(double value) {
        targetSpeed.set(sanitize(value));
    }

    /**
     * Replaces NaN or an infinity with 0; for example, NaN becomes 0.0 and 12.5 stays 12.5.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) ? value : 0d;
    }
}
