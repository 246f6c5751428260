/*
 * Turns a block mounted on a physics body into a camera that reads view input from a camera
 * session at its world position and casts rays against blocks, physics bodies or entities.
 * Editable settings live in volatile fields that are bound to persistent, synced state. Ray
 * results drive a 0–15 redstone signal, the runtime status fields and snapshots read by a plant
 * port registered with the level's Cimulink runtime. Calls from outside the tick only bump atomic
 * counters or replace atomic references, and serverTick consumes them in a fixed order. Results
 * are published as snapshot objects held in atomic references.
 */
package com.brabefen.synaxis.content.blocks.camera;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.camera.CameraSession;
import com.brabefen.synaxis.foundation.camera.CameraSessionManager;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraDebugRenderer;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.CameraPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyHit;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseTransforms;
import com.brabefen.synaxis.foundation.physics.render.ViewAngles;
import com.brabefen.synaxis.foundation.redstone.RedstoneSideMask;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class CameraBlockEntity extends OnPhysicsBodyBlockEntity implements PlantEndpointProvider {
    /**
     * Ray period bounds in ticks. The RAY_PERIOD_TICKS validator, the UI slider range and the
     * clamp in applyRayPeriodTicks all use them.
     */
    private static final int MIN_RAY_PERIOD_TICKS = 1;
    private static final int MAX_RAY_PERIOD_TICKS = 200;
    /**
     * Ray length bounds in blocks. MAX_RAY_RANGE also caps the trigger distance, whose lower bound
     * is 0 rather than MIN_RAY_RANGE.
     */
    private static final double MIN_RAY_RANGE = 1.0D;
    private static final double MAX_RAY_RANGE = 1024.0D;
    /**
     * Bounds for both third-person offset scales, shared by the validator, the clamp and the UI
     * range. The default of 1.0 is also the fallback for non-finite input.
     */
    private static final double MIN_THIRD_PERSON_OFFSET_SCALE = 0.0D;
    private static final double MAX_THIRD_PERSON_OFFSET_SCALE = 8.0D;
    private static final double DEFAULT_THIRD_PERSON_OFFSET_SCALE = 1.0D;
    /**
     * Two seconds in nanoseconds. refreshCameraSession compares it with System.nanoTime() minus
     * the session's last input time and releases a session that has gone quiet longer than this.
     */
    private static final long SESSION_TIMEOUT_NANOS = 2_000_000_000L;

    /**
     * Stores the side mask as the lowercase enum name and encodes null as NONE. Decoding goes
     * through parseSideMask, so an unrecognised string becomes NONE and decoding never fails.
     */
    private static final Codec<RedstoneSideMask> REDSTONE_SIDE_CODEC = Codec.STRING.xmap(
            CameraBlockEntity::parseSideMask,
            value -> (value == null ? RedstoneSideMask.NONE : value).name().toLowerCase(Locale.ROOT)
    );

    /**
     * Each key's default matches the initializer of the volatile field it is bound to in
     * defineBodyState, so a fresh camera and a camera loaded with no saved data start out the
     * same.
     */
    public static final StateKey<CameraRotationPolicy> ROTATION_POLICY = StateKey.codec(
            Synaxis.id("camera/rotation_policy"),
            CameraRotationPolicy.CODEC,
            CameraRotationPolicy.FOLLOW_BODY
    );
    public static final StateKey<Boolean> THIRD_PERSON = StateKey.bool(
            Synaxis.id("camera/third_person"),
            false
    );
    public static final StateKey<Double> THIRD_PERSON_BACKWARD_SCALE = StateKey.doubleKey(
            Synaxis.id("camera/third_person_backward_scale"),
            DEFAULT_THIRD_PERSON_OFFSET_SCALE
    );
    public static final StateKey<Double> THIRD_PERSON_VERTICAL_SCALE = StateKey.doubleKey(
            Synaxis.id("camera/third_person_vertical_scale"),
            DEFAULT_THIRD_PERSON_OFFSET_SCALE
    );
    public static final StateKey<CameraRayDebugMode> DEBUG_RAY_MODE = StateKey.codec(
            Synaxis.id("camera/debug_ray_mode"),
            CameraRayDebugMode.CODEC,
            CameraRayDebugMode.NO_RAY
    );
    public static final StateKey<Boolean> RAY_ENABLED = StateKey.bool(
            Synaxis.id("camera/ray_enabled"),
            false
    );
    public static final StateKey<Integer> RAY_PERIOD_TICKS = StateKey.integer(
            Synaxis.id("camera/ray_period_ticks"),
            5
    );
    public static final StateKey<Double> RAY_RANGE = StateKey.doubleKey(
            Synaxis.id("camera/ray_range"),
            64.0D
    );
    public static final StateKey<Double> TRIGGER_DISTANCE = StateKey.doubleKey(
            Synaxis.id("camera/trigger_distance"),
            8.0D
    );
    public static final StateKey<RedstoneSideMask> REDSTONE_OUTPUT_SIDE = StateKey.codec(
            Synaxis.id("camera/redstone_output_side"),
            REDSTONE_SIDE_CODEC,
            RedstoneSideMask.NONE
    );
    public static final StateKey<Boolean> ACTIVE = StateKey.bool(
            Synaxis.id("camera/active"),
            false
    );
    public static final StateKey<Boolean> LATEST_HIT = StateKey.bool(
            Synaxis.id("camera/latest_hit"),
            false
    );
    public static final StateKey<Double> LATEST_DISTANCE = StateKey.doubleKey(
            Synaxis.id("camera/latest_distance"),
            0.0D
    );
    /**
     * These two keys are read from localYaw and localPitch, not viewYaw and viewPitch. What is
     * persisted and synced is the angle after ViewPoseResolver has applied the body transform.
     */
    public static final StateKey<Double> VIEW_YAW = StateKey.doubleKey(
            Synaxis.id("camera/view_yaw"),
            0.0D
    );
    public static final StateKey<Double> VIEW_PITCH = StateKey.doubleKey(
            Synaxis.id("camera/view_pitch"),
            0.0D
    );
    /**
     * Reports the value of outputSignal. The per-side value that neighbours see comes from
     * redstoneSignal.
     */
    public static final StateKey<Integer> REDSTONE_SIGNAL = StateKey.integer(
            Synaxis.id("camera/redstone_signal"),
            0
    );

    /**
     * Each command key is built from the state key it writes, and defineBodyCommands registers
     * every one as a plain set-field command. A command value therefore passes the same validator
     * as a state edit before the apply method runs.
     */
    public static final CommandKey<CameraRotationPolicy> SET_ROTATION_POLICY = CommandKey.fromState(
            Synaxis.id("camera/set_rotation_policy"),
            ROTATION_POLICY
    );
    public static final CommandKey<Boolean> SET_THIRD_PERSON = CommandKey.fromState(
            Synaxis.id("camera/set_third_person"),
            THIRD_PERSON
    );
    public static final CommandKey<Double> SET_THIRD_PERSON_BACKWARD_SCALE = CommandKey.fromState(
            Synaxis.id("camera/set_third_person_backward_scale"),
            THIRD_PERSON_BACKWARD_SCALE
    );
    public static final CommandKey<Double> SET_THIRD_PERSON_VERTICAL_SCALE = CommandKey.fromState(
            Synaxis.id("camera/set_third_person_vertical_scale"),
            THIRD_PERSON_VERTICAL_SCALE
    );
    public static final CommandKey<CameraRayDebugMode> SET_DEBUG_RAY_MODE = CommandKey.fromState(
            Synaxis.id("camera/set_debug_ray_mode"),
            DEBUG_RAY_MODE
    );
    public static final CommandKey<Boolean> SET_RAY_ENABLED = CommandKey.fromState(
            Synaxis.id("camera/set_ray_enabled"),
            RAY_ENABLED
    );
    public static final CommandKey<Integer> SET_RAY_PERIOD_TICKS = CommandKey.fromState(
            Synaxis.id("camera/set_ray_period_ticks"),
            RAY_PERIOD_TICKS
    );
    public static final CommandKey<Double> SET_RAY_RANGE = CommandKey.fromState(
            Synaxis.id("camera/set_ray_range"),
            RAY_RANGE
    );
    public static final CommandKey<Double> SET_TRIGGER_DISTANCE = CommandKey.fromState(
            Synaxis.id("camera/set_trigger_distance"),
            TRIGGER_DISTANCE
    );
    public static final CommandKey<RedstoneSideMask> SET_REDSTONE_OUTPUT_SIDE = CommandKey.fromState(
            Synaxis.id("camera/set_redstone_output_side"),
            REDSTONE_OUTPUT_SIDE
    );

    /**
     * Settings are volatile so that reads from render, UI or plant code see the latest value
     * written by an apply method or the tick without locking.
     */
    private volatile CameraRotationPolicy rotationPolicy = CameraRotationPolicy.FOLLOW_BODY;
    private volatile boolean thirdPerson;
    private volatile double thirdPersonBackwardScale = DEFAULT_THIRD_PERSON_OFFSET_SCALE;
    private volatile double thirdPersonVerticalScale = DEFAULT_THIRD_PERSON_OFFSET_SCALE;
    private volatile CameraRayDebugMode debugRayMode = CameraRayDebugMode.NO_RAY;
    private volatile boolean rayEnabled;
    private volatile int rayPeriodTicks = 5;
    private volatile double rayRange = 64.0D;
    private volatile double triggerDistance = 8.0D;
    private volatile RedstoneSideMask redstoneOutputSide = RedstoneSideMask.NONE;
    private volatile boolean active;
    /**
     * The world-space forward vector, cached by refreshDerivedViewPose. It starts at +Z but is
     * overwritten in the constructor by seedViewFromBlockFacing.
     */
    private volatile double absForwardX;
    private volatile double absForwardY;
    private volatile double absForwardZ = 1.0D;
    /**
     * The raw view input: the mode plus yaw and pitch as given by a session or by the policy
     * capture. localYaw and localPitch below are derived from these on each
     * refreshDerivedViewPose.
     */
    private volatile ViewRotationMode viewMode = ViewRotationMode.FOLLOW_BODY;
    private volatile double viewYaw;
    private volatile double viewPitch;
    private volatile double localYaw;
    private volatile double localPitch;
    /**
     * Set by sampleRay and by the target-tracking methods. The tick compares them with the
     * lastPublished copies to decide which UI fields need syncing.
     */
    private volatile boolean latestHit;
    private volatile double latestDistance;

    /**
     * outputSignal always holds 0–15 because publishOutputSignal clamps it. The pending flag is
     * raised on every change and cleared by drainRedstoneOutputNotification, so several changes in
     * one tick cause a single round of neighbour updates.
     */
    private final AtomicInteger outputSignal = new AtomicInteger();
    private final AtomicBoolean outputNotificationPending = new AtomicBoolean();
    /**
     * Monotonic counter bumped by requestRaySample. consumeRayRequests compares it with
     * handledRayRequestSequence, so any number of requests between two ticks produce one ray
     * sample.
     */
    private final AtomicLong requestedRaySequence = new AtomicLong();
    private final AtomicLong targetRequestCounter = new AtomicLong();
    /**
     * Only the request with the highest sequence is kept. A later request made before the next
     * tick replaces an earlier one, and the earlier one is never handled.
     */
    private final AtomicReference<CameraTargetRequest> pendingTargetRequest =
            new AtomicReference<>(CameraTargetRequest.NONE);
    /**
     * The target chosen by the last handled request. It holds the model-space hit point so that
     * snapshots can follow the target as its body moves.
     */
    private final AtomicReference<CameraTargetRef> targetRef =
            new AtomicReference<>(CameraTargetRef.EMPTY);
    private final AtomicReference<CameraTargetSnapshot> targetSnapshot =
            new AtomicReference<>(CameraTargetSnapshot.EMPTY);
    private final AtomicReference<CameraPlantSnapshot> plantSnapshot =
            new AtomicReference<>(CameraPlantSnapshot.EMPTY);
    /**
     * Used only by targetPlantSample for BLOCK and BODY targets. It samples the live body view
     * instead of the snapshot from the last tick.
     */
    private final CameraPhysicsTargetSampler physicsTargetSampler = new CameraPhysicsTargetSampler();
    /**
     * A fresh random id for each instance. The plant port is registered under it and
     * unregisterPlant removes it by the same id.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    private final CameraPlantPort plantPort = new CameraPlantPort(this, plantEndpointId);

    /**
     * Plain fields with no atomics, written by the server tick and by the lifecycle methods that
     * unregister the plant.
     */
    private boolean plantRegistered;
    private int periodicRayTick;
    private long latestSnapshotSequence;
    private long handledRayRequestSequence;
    private long handledTargetRequestSequence;
    private long latestTargetSequence;

    /**
     * The values last marked dirty. refreshRuntimeStatusSync queues a field only when its current
     * value differs from the copy kept here.
     */
    private boolean lastPublishedActive;
    private boolean lastPublishedHit;
    private double lastPublishedDistance;
    private double lastPublishedYaw;
    private double lastPublishedPitch;
    private int lastPublishedSignal;
    /**
     * The side that neighbours were last notified on. Keeping it lets a change of output side also
     * update blocks on the old side, so they stop seeing the signal.
     */
    private RedstoneSideMask lastNotifiedOutputSide = RedstoneSideMask.NONE;

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    /**
     * Seeding the view here makes the camera look out of its block front before any session input
     * or saved state arrives.
     */
    public CameraBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        seedViewFromBlockFacing();
    }

    public CameraBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.CAMERA.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Camera";
    }

    /**
     * Persistent editable fields get validators that reject out-of-range values, and each apply
     * method also clamps or defaults its input. Runtime fields are server-only and read-only,
     * exposed through getters over the volatile fields. VIEW_YAW and VIEW_PITCH are persistent but
     * still read-only because the camera derives them.
     */
    @Override
    protected void defineBodyState(StateSchema.Builder builder) {
        builder.field(ROTATION_POLICY)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(Objects::nonNull)
                .bind(this::rotationPolicy, this::applyRotationPolicy);
        builder.field(THIRD_PERSON)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .bind(this::thirdPerson, this::applyThirdPerson);
        builder.field(THIRD_PERSON_BACKWARD_SCALE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(CameraBlockEntity::validThirdPersonOffsetScale)
                .bind(this::thirdPersonBackwardScale, this::applyThirdPersonBackwardScale);
        builder.field(THIRD_PERSON_VERTICAL_SCALE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(CameraBlockEntity::validThirdPersonOffsetScale)
                .bind(this::thirdPersonVerticalScale, this::applyThirdPersonVerticalScale);
        builder.field(DEBUG_RAY_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(Objects::nonNull)
                .bind(this::debugRayMode, this::applyDebugRayMode);
        builder.field(RAY_ENABLED)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::rayEnabled, this::applyRayEnabled);
        // Accepts 1 to 200 inclusive. A value of 0 or null is rejected before applyRayPeriodTicks
        // is called.
        builder.field(RAY_PERIOD_TICKS)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && value >= MIN_RAY_PERIOD_TICKS && value <= MAX_RAY_PERIOD_TICKS)
                .bind(this::rayPeriodTicks, this::applyRayPeriodTicks);
        builder.field(RAY_RANGE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(value -> value != null && Double.isFinite(value) && value >= MIN_RAY_RANGE && value <= MAX_RAY_RANGE)
                .bind(this::rayRange, this::applyRayRange);
        // Unlike the ray range, the trigger distance may be 0. With 0, only a hit at exactly
        // distance 0 turns the signal on.
        builder.field(TRIGGER_DISTANCE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value) && value >= 0.0D && value <= MAX_RAY_RANGE)
                .bind(this::triggerDistance, this::applyTriggerDistance);
        // Besides the UI, this field syncs to tracking clients, as REDSTONE_SIGNAL does, so those
        // clients see both the side and the signal level.
        builder.field(REDSTONE_OUTPUT_SIDE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.TRACKING)
                .validate(Objects::nonNull)
                .bind(this::redstoneOutputSide, this::applyRedstoneOutputSide);

        // The four runtime status fields are filled from server state only.
        // refreshRuntimeStatusSync marks them dirty when they change.
        builder.field(ACTIVE)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::active);
        builder.field(LATEST_HIT)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::latestHit);
        builder.field(LATEST_DISTANCE)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::latestDistance);
        builder.field(VIEW_YAW)
                .persistent()
                .sync(SyncTarget.RENDER, SyncTarget.TRACKING)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::localYaw);
        builder.field(VIEW_PITCH)
                .persistent()
                .sync(SyncTarget.RENDER, SyncTarget.TRACKING)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::localPitch);
        builder.field(REDSTONE_SIGNAL)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI, SyncTarget.TRACKING)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::currentOutputSignal);
    }

    /**
     * Registers one set-field command for each editable field and no command for the read-only
     * ones.
     */
    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        commands.registerSetField(SET_ROTATION_POLICY, ROTATION_POLICY);
        commands.registerSetField(SET_THIRD_PERSON, THIRD_PERSON);
        commands.registerSetField(SET_THIRD_PERSON_BACKWARD_SCALE, THIRD_PERSON_BACKWARD_SCALE);
        commands.registerSetField(SET_THIRD_PERSON_VERTICAL_SCALE, THIRD_PERSON_VERTICAL_SCALE);
        commands.registerSetField(SET_DEBUG_RAY_MODE, DEBUG_RAY_MODE);
        commands.registerSetField(SET_RAY_ENABLED, RAY_ENABLED);
        commands.registerSetField(SET_RAY_PERIOD_TICKS, RAY_PERIOD_TICKS);
        commands.registerSetField(SET_RAY_RANGE, RAY_RANGE);
        commands.registerSetField(SET_TRIGGER_DISTANCE, TRIGGER_DISTANCE);
        commands.registerSetField(SET_REDSTONE_OUTPUT_SIDE, REDSTONE_OUTPUT_SIDE);
    }

    /**
     * Builds three pages: settings with view, ray and redstone options; the third-person offset
     * scales; and read-only status. Every editable control is wired to the command for the same
     * field.
     */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("settings", SynaxisUiText.text("common.page.settings"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui)
                .group("view", SynaxisUiText.text("camera.group.view"))
                .option(ROTATION_POLICY, CameraRotationPolicy.class)
                .id("rotation_policy")
                .label(SynaxisUiText.text("camera.field.rotation_policy"))
                .labelTooltipKey("camera.field.rotation_policy.label_tooltip")
                .valueTooltipKey("camera.field.rotation_policy.value_tooltip")
                .optionLabel(CameraRotationPolicy.FOLLOW_BODY, SynaxisUiText.text("camera.option.follow_body"))
                .optionTooltipKey(CameraRotationPolicy.FOLLOW_BODY, "camera.option.follow_body.tooltip")
                .optionLabel(CameraRotationPolicy.WORLD_STABILIZED, SynaxisUiText.text("camera.option.world_stabilized"))
                .optionTooltipKey(CameraRotationPolicy.WORLD_STABILIZED, "camera.option.world_stabilized.tooltip")
                .command(SET_ROTATION_POLICY)
                .toggle(THIRD_PERSON)
                .id("third_person")
                .label(SynaxisUiText.text("camera.field.third_person"))
                .labelTooltipKey("camera.field.third_person.label_tooltip")
                .valueTooltipKey("camera.field.third_person.value_tooltip")
                .command(SET_THIRD_PERSON)
                .option(DEBUG_RAY_MODE, CameraRayDebugMode.class)
                .id("debug_ray_mode")
                .label(SynaxisUiText.text("camera.field.debug_ray_mode"))
                .labelTooltipKey("camera.field.debug_ray_mode.label_tooltip")
                .valueTooltipKey("camera.field.debug_ray_mode.value_tooltip")
                .optionLabel(CameraRayDebugMode.NO_RAY, SynaxisUiText.text("camera.option.ray_never"))
                .optionTooltipKey(CameraRayDebugMode.NO_RAY, "camera.option.ray_never.tooltip")
                .optionLabel(CameraRayDebugMode.RAY_ALWAYS, SynaxisUiText.text("camera.option.ray_always"))
                .optionTooltipKey(CameraRayDebugMode.RAY_ALWAYS, "camera.option.ray_always.tooltip")
                .optionLabel(CameraRayDebugMode.RAY_ON_USE, SynaxisUiText.text("camera.option.ray_on_use"))
                .optionTooltipKey(CameraRayDebugMode.RAY_ON_USE, "camera.option.ray_on_use.tooltip")
                .command(SET_DEBUG_RAY_MODE)
                .toggle(RAY_ENABLED)
                .id("ray_enabled")
                .label(SynaxisUiText.text("camera.field.ray_enabled"))
                .labelTooltipKey("camera.field.ray_enabled.label_tooltip")
                .valueTooltipKey("camera.field.ray_enabled.value_tooltip")
                .command(SET_RAY_ENABLED)
                .number(RAY_PERIOD_TICKS)
                .id("ray_period")
                .label(SynaxisUiText.text("camera.field.ray_period"))
                .labelTooltipKey("camera.field.ray_period.label_tooltip")
                .valueTooltipKey("camera.field.ray_period.value_tooltip")
                .range(MIN_RAY_PERIOD_TICKS, MAX_RAY_PERIOD_TICKS)
                .format("%.0f")
                .unit(SynaxisUiText.text("common.unit.tick"))
                .command(SET_RAY_PERIOD_TICKS)
                .number(RAY_RANGE)
                .id("ray_range")
                .label(SynaxisUiText.text("camera.field.ray_range"))
                .labelTooltipKey("camera.field.ray_range.label_tooltip")
                .valueTooltipKey("camera.field.ray_range.value_tooltip")
                .range(MIN_RAY_RANGE, MAX_RAY_RANGE)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.block"))
                .command(SET_RAY_RANGE)
                .number(TRIGGER_DISTANCE)
                .id("trigger_distance")
                .label(SynaxisUiText.text("camera.field.trigger_distance"))
                .labelTooltipKey("camera.field.trigger_distance.label_tooltip")
                .valueTooltipKey("camera.field.trigger_distance.value_tooltip")
                .range(0.0D, MAX_RAY_RANGE)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.block"))
                .command(SET_TRIGGER_DISTANCE)
                .option(REDSTONE_OUTPUT_SIDE, RedstoneSideMask.class)
                .id("redstone_output_side")
                .label(SynaxisUiText.text("camera.field.redstone_output_side"))
                .labelTooltipKey("camera.field.redstone_output_side.label_tooltip")
                .valueTooltipKey("camera.field.redstone_output_side.value_tooltip")
                .optionLabel(RedstoneSideMask.NONE, SynaxisUiText.text("redstone.option.side.none"))
                .optionTooltipKey(RedstoneSideMask.NONE, "redstone.option.side.none.tooltip")
                .optionLabel(RedstoneSideMask.ALL, SynaxisUiText.text("redstone.option.side.all"))
                .optionTooltipKey(RedstoneSideMask.ALL, "redstone.option.side.all.tooltip")
                .optionLabel(RedstoneSideMask.DOWN, SynaxisUiText.text("redstone.option.side.down"))
                .optionTooltipKey(RedstoneSideMask.DOWN, "redstone.option.side.down.tooltip")
                .optionLabel(RedstoneSideMask.UP, SynaxisUiText.text("redstone.option.side.up"))
                .optionTooltipKey(RedstoneSideMask.UP, "redstone.option.side.up.tooltip")
                .optionLabel(RedstoneSideMask.NORTH, SynaxisUiText.text("redstone.option.side.north"))
                .optionTooltipKey(RedstoneSideMask.NORTH, "redstone.option.side.north.tooltip")
                .optionLabel(RedstoneSideMask.SOUTH, SynaxisUiText.text("redstone.option.side.south"))
                .optionTooltipKey(RedstoneSideMask.SOUTH, "redstone.option.side.south.tooltip")
                .optionLabel(RedstoneSideMask.WEST, SynaxisUiText.text("redstone.option.side.west"))
                .optionTooltipKey(RedstoneSideMask.WEST, "redstone.option.side.west.tooltip")
                .optionLabel(RedstoneSideMask.EAST, SynaxisUiText.text("redstone.option.side.east"))
                .optionTooltipKey(RedstoneSideMask.EAST, "redstone.option.side.east.tooltip")
                .command(SET_REDSTONE_OUTPUT_SIDE);

        // Slider ranges here repeat the validator bounds, so the UI cannot offer a value that the
        // state layer would reject.
        ui.page("third_person", SynaxisUiText.text("camera.page.third_person"))
                .group("offset", SynaxisUiText.text("camera.group.third_person_offset"))
                .number(THIRD_PERSON_BACKWARD_SCALE)
                .id("third_person_backward_scale")
                .label(SynaxisUiText.text("camera.field.third_person_backward_scale"))
                .labelTooltipKey("camera.field.third_person_backward_scale.label_tooltip")
                .valueTooltipKey("camera.field.third_person_backward_scale.value_tooltip")
                .range(MIN_THIRD_PERSON_OFFSET_SCALE, MAX_THIRD_PERSON_OFFSET_SCALE)
                .format("%.2f")
                .command(SET_THIRD_PERSON_BACKWARD_SCALE)
                .number(THIRD_PERSON_VERTICAL_SCALE)
                .id("third_person_vertical_scale")
                .label(SynaxisUiText.text("camera.field.third_person_vertical_scale"))
                .labelTooltipKey("camera.field.third_person_vertical_scale.label_tooltip")
                .valueTooltipKey("camera.field.third_person_vertical_scale.value_tooltip")
                .range(MIN_THIRD_PERSON_OFFSET_SCALE, MAX_THIRD_PERSON_OFFSET_SCALE)
                .format("%.2f")
                .command(SET_THIRD_PERSON_VERTICAL_SCALE);

        // Only read-only fields appear on this page. Their values come from the runtime and
        // persistent keys that the server marks dirty.
        ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(ACTIVE)
                .id("active")
                .label(SynaxisUiText.text("camera.field.active"))
                .labelTooltipKey("camera.field.active.label_tooltip")
                .valueTooltipKey("camera.field.active.value_tooltip")
                .readonly(LATEST_HIT)
                .id("latest_hit")
                .label(SynaxisUiText.text("camera.field.latest_hit"))
                .labelTooltipKey("camera.field.latest_hit.label_tooltip")
                .valueTooltipKey("camera.field.latest_hit.value_tooltip")
                .readonly(LATEST_DISTANCE)
                .id("latest_distance")
                .label(SynaxisUiText.text("camera.field.latest_distance"))
                .labelTooltipKey("camera.field.latest_distance.label_tooltip")
                .valueTooltipKey("camera.field.latest_distance.value_tooltip")
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.block"))
                .readonly(VIEW_YAW)
                .id("view_yaw")
                .label(SynaxisUiText.text("camera.field.view_yaw"))
                .labelTooltipKey("camera.field.view_yaw.label_tooltip")
                .valueTooltipKey("camera.field.view_yaw.value_tooltip")
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"))
                .readonly(VIEW_PITCH)
                .id("view_pitch")
                .label(SynaxisUiText.text("camera.field.view_pitch"))
                .labelTooltipKey("camera.field.view_pitch.label_tooltip")
                .valueTooltipKey("camera.field.view_pitch.value_tooltip")
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"))
                .readonly(REDSTONE_SIGNAL)
                .id("redstone_signal")
                .label(SynaxisUiText.text("camera.field.redstone_signal"))
                .labelTooltipKey("camera.field.redstone_signal.label_tooltip")
                .valueTooltipKey("camera.field.redstone_signal.value_tooltip");
    }

    /**
     * The order matters. Session input comes first so that rays use the current view. Explicit ray
     * and target requests come before the periodic ray. Snapshots are published after all rays so
     * they carry this tick's results. Status sync and redstone notifications follow every change
     * to the signal, and the plant port is registered or refreshed last with the final snapshot.
     */
    @Override
    protected void serverTick() {
        refreshCameraSession();
        consumeRayRequests();
        consumeTargetRequests();
        tickPeriodicRay();
        publishPlantSnapshot();
        publishTargetSnapshot();
        refreshRuntimeStatusSync();
        drainRedstoneOutputNotification();
        refreshPlantRegistration();
    }

    @Override
    protected void clientTick() {
        // The client side only draws the debug ray, using the synced state. No ray casting or
        // session handling happens there.
        ClientCameraDebugRenderer.renderDebugRay(this);
    }

    public CameraRotationPolicy rotationPolicy() {
        return rotationPolicy;
    }

    public boolean thirdPerson() {
        return thirdPerson;
    }

    public double thirdPersonBackwardScale() {
        return thirdPersonBackwardScale;
    }

    public double thirdPersonVerticalScale() {
        return thirdPersonVerticalScale;
    }

    public boolean rayEnabled() {
        return rayEnabled;
    }

    public CameraRayDebugMode debugRayMode() {
        return debugRayMode;
    }

    public int rayPeriodTicks() {
        return rayPeriodTicks;
    }

    public double rayRange() {
        return rayRange;
    }

    public double triggerDistance() {
        return triggerDistance;
    }

    public RedstoneSideMask redstoneOutputSide() {
        return redstoneOutputSide;
    }

    public boolean active() {
        return active;
    }

    public boolean latestHit() {
        return latestHit;
    }

    public double latestDistance() {
        return latestDistance;
    }

    public double localYaw() {
        return localYaw;
    }

    public double localPitch() {
        return localPitch;
    }

    /**
     * On the client this returns the synced VIEW_YAW value, because session input is applied only
     * on the server. On the server it returns the locally derived localYaw.
     */
    public double viewYawForRender() {
        if (level != null && level.isClientSide()) {
            return state().get(VIEW_YAW);
        }
        return localYaw;
    }

    /**
     * Same split as viewYawForRender: synced VIEW_PITCH on the client, localPitch on the server.
     */
    public double viewPitchForRender() {
        if (level != null && level.isClientSide()) {
            return state().get(VIEW_PITCH);
        }
        return localPitch;
    }

    public CameraPlantSnapshot plantSnapshot() {
        return plantSnapshot.get();
    }

    public CameraTargetSnapshot targetSnapshot() {
        return targetSnapshot.get();
    }

    /**
     * BLOCK and BODY targets are re-sampled from the live physics body at the time of the call.
     * ENTITY and PLAYER targets return the snapshot computed on the last server tick.
     */
    public CameraTargetSnapshot targetPlantSample() {
        CameraTargetRef ref = targetRef.get();
        if (ref == null || !ref.hasTarget()) {
            return CameraTargetSnapshot.EMPTY;
        }
        return switch (ref.kind()) {
            case BLOCK, BODY -> samplePhysicsTarget(ref);
            case ENTITY, PLAYER -> targetSnapshot.get();
            case NONE -> CameraTargetSnapshot.EMPTY;
        };
    }

    public void requestRaySample(long sequence) {
        // Each call bumps the counter by one. For example, three calls between ticks raise it from
        // 5 to 8, and the next tick sees 8 > 5, samples once and records 8.
        requestedRaySequence.incrementAndGet();
    }

    public void requestTarget(CameraTargetKind kind, long sequence) {
        CameraTargetKind requestedKind = kind == null ? CameraTargetKind.NONE : kind;
        // The caller's sequence is ignored; requests are ordered by a local counter.
        long requestSequence = targetRequestCounter.incrementAndGet();
        CameraTargetRequest request = new CameraTargetRequest(
                requestSequence,
                requestedKind
        );
        // updateAndGet keeps the request with the higher sequence. A thread that took sequence 7
        // but writes after the thread holding 8 cannot replace request 8.
        pendingTargetRequest.updateAndGet(previous -> previous.sequence() >= request.sequence()
                ? previous
                : request);
    }

    public int currentOutputSignal() {
        return outputSignal.get();
    }

    /**
     * Neighbours get the signal only on the sides selected in redstoneOutputSide. All other sides,
     * and every side when the mask is NONE, read 0.
     */
    public int redstoneSignal(Direction direction) {
        return redstoneOutputSide.test(direction) ? currentOutputSignal() : 0;
    }

    /**
     * The session is released and the plant port unregistered before the superclass teardown runs,
     * while level is still set. Both helpers return early without a server level.
     */
    @Override
    public void invalidate() {
        releaseCameraSession();
        unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        releaseCameraSession();
        unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        releaseCameraSession();
        unregisterPlant();
        super.destroy();
    }

    /**
     * On the client, or with no active session at this position, the camera is inactive. For
     * example, a session whose last input was 2.5 s ago exceeds the 2 s timeout, so it is released
     * here and the camera goes inactive. Otherwise the session's mode, yaw and pitch become the
     * view input each tick.
     */
    private void refreshCameraSession() {
        if (level == null || level.isClientSide()) {
            active = false;
            return;
        }
        CameraSession session = CameraSessionManager.sessionAt(WorldBlockPos.of(level, worldPosition)).orElse(null);
        if (session == null || !session.active()) {
            active = false;
            return;
        }
        if (System.nanoTime() - session.lastInputAtNanos() > SESSION_TIMEOUT_NANOS) {
            CameraSessionManager.releaseCamera(WorldBlockPos.of(level, worldPosition));
            active = false;
            return;
        }
        applyViewInput(session.mode(), session.yaw(), session.pitch());
        active = true;
    }

    private void releaseCameraSession() {
        if (level != null && !level.isClientSide()) {
            CameraSessionManager.releaseCamera(WorldBlockPos.of(level, worldPosition));
        }
    }

    /**
     * Recording the handled value before sampling means a request that arrives during the sample
     * gets a higher counter value and is handled on the next tick.
     */
    private void consumeRayRequests() {
        long requested = requestedRaySequence.get();
        if (requested <= handledRayRequestSequence) {
            return;
        }
        handledRayRequestSequence = requested;
        sampleRay();
    }

    /**
     * A request is handled once, when its sequence exceeds the last handled one. Its kind chooses
     * the tracking method, and NONE clears the target. The target snapshot is then rebuilt at
     * once, so it reflects the new target within this call.
     */
    private void consumeTargetRequests() {
        CameraTargetRequest request = pendingTargetRequest.get();
        if (request.sequence() <= handledTargetRequestSequence) {
            return;
        }
        handledTargetRequestSequence = request.sequence();
        switch (request.kind()) {
            case NONE -> storeTarget(CameraTargetRef.EMPTY);
            case BLOCK -> trackBlockTarget();
            case BODY -> trackBodyTarget();
            case ENTITY -> trackEntityTarget(false);
            case PLAYER -> trackEntityTarget(true);
        }
        publishTargetSnapshot();
    }

    /**
     * With a period of 5, the counter reaches 5 on the fifth enabled tick, a ray is cast and the
     * counter resets. When rays are disabled the counter restarts from 0 and the signal is forced
     * to 0 every tick.
     */
    private void tickPeriodicRay() {
        if (!rayEnabled) {
            periodicRayTick = 0;
            publishOutputSignal(0);
            return;
        }
        periodicRayTick++;
        if (periodicRayTick < rayPeriodTicks) {
            return;
        }
        periodicRayTick = 0;
        sampleRay();
    }

    /**
     * The signal turns on only if periodic rays are enabled and the ray hits within the trigger
     * distance. For example, with a trigger of 8, a hit at 6.2 gives 15 and a hit at 9.0 gives 0.
     * A requested sample while rays are disabled still updates hit and distance but leaves the
     * signal at 0.
     */
    private void sampleRay() {
        if (level == null || level.isClientSide()) {
            return;
        }
        BlockRaySample sample = clipBlockRay(rayPose());
        latestHit = sample.hit();
        latestDistance = sample.distance();
        publishOutputSignal(rayEnabled && sample.hit() && sample.distance() <= triggerDistance ? 15 : 0);
        publishPlantSnapshot();
    }

    /**
     * Casts the same block ray as sampleRay and applies the same trigger rule to the signal. A
     * miss clears the target and drops the signal to 0.
     */
    private void trackBlockTarget() {
        if (level == null || level.isClientSide()) {
            storeTarget(CameraTargetRef.EMPTY);
            return;
        }
        BlockRaySample sample = clipBlockRay(rayPose());
        latestHit = sample.hit();
        latestDistance = sample.distance();
        if (!sample.hit()) {
            storeTarget(CameraTargetRef.EMPTY);
            publishOutputSignal(0);
            return;
        }
        // The pre-increment gives every stored target a new sequence number, which is carried into
        // each snapshot built from it.
        storeTarget(new CameraTargetRef(
                ++latestTargetSequence,
                CameraTargetKind.BLOCK,
                sample.bodyId(),
                null,
                sample.hitWorld(),
                sample.hitModel(),
                sample.distance()
        ));
        publishOutputSignal(rayEnabled && sample.distance() <= triggerDistance ? 15 : 0);
        publishPlantSnapshot();
    }

    /**
     * Casts the same pose against physics bodies, excluding the camera's own body or ground id. A
     * miss clears the target.
     */
    private void trackBodyTarget() {
        if (!(level instanceof ServerLevel serverLevel)) {
            storeTarget(CameraTargetRef.EMPTY);
            return;
        }
        CameraRayPose pose = rayPose();
        Vector3dc start = pose.start();
        Vector3dc end = pose.end();
        BodyId selfBody = physicsBodyOrGroundId();
        Optional<PhysicsBodyHit> hit = SynaxisPhysics.spatialQueries().clipBody(serverLevel, start, end, selfBody);
        latestHit = hit.isPresent();
        if (hit.isEmpty()) {
            storeTarget(CameraTargetRef.EMPTY);
            return;
        }
        PhysicsBodyHit bodyHit = hit.get();
        // The hit point is also stored in the body's model space, so later snapshots can map it
        // back to world space as the body moves. If the conversion yields nothing, the world point
        // is used as is.
        Vector3d hitModel = SynaxisPhysics.spatialQueries()
                .worldToModel(serverLevel, bodyHit.bodyId(), bodyHit.locationWorld(), new Vector3d())
                .orElseGet(() -> new Vector3d(bodyHit.locationWorld()));
        storeTarget(new CameraTargetRef(
                ++latestTargetSequence,
                CameraTargetKind.BODY,
                bodyHit.bodyId(),
                null,
                bodyHit.locationWorld(),
                hitModel,
                bodyHit.distance()
        ));
    }

    /**
     * When playersOnly is true the target kind is PLAYER, otherwise ENTITY. The model-space point
     * is left at zero because entities are followed by UUID.
     */
    private void trackEntityTarget(boolean playersOnly) {
        if (!(level instanceof ServerLevel serverLevel)) {
            storeTarget(CameraTargetRef.EMPTY);
            return;
        }
        EntityRayHit hit = clipEntity(rayPose(), serverLevel, playersOnly);
        latestHit = hit != null;
        if (hit == null) {
            storeTarget(CameraTargetRef.EMPTY);
            return;
        }
        storeTarget(new CameraTargetRef(
                ++latestTargetSequence,
                playersOnly ? CameraTargetKind.PLAYER : CameraTargetKind.ENTITY,
                null,
                hit.entity().getUUID(),
                hit.location(),
                new Vector3d(),
                hit.distance()
        ));
    }

    /**
     * Runs the level's block clip on outline shapes, ignoring fluids, then looks up the body id at
     * the hit location and maps that point through the body transform to world space. A miss
     * reports the ground id, the ray end and a distance equal to rayRange. On a hit the distance
     * is measured from the ray start to the mapped world point.
     */
    private BlockRaySample clipBlockRay(CameraRayPose pose) {
        if (level == null || level.isClientSide()) {
            return BlockRaySample.miss(rayRange);
        }
        Vector3dc start = pose.start();
        Vector3dc end = pose.end();
        BlockHitResult hitResult = level.clip(new ClipContext(
                toVec3(start),
                toVec3(end),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()
        ));
        boolean hit = hitResult.getType() != HitResult.Type.MISS;
        Vector3d hitModel = toVector3d(hitResult.getLocation());
        BodyId hitBody = hit
                ? SynaxisPhysics.bodyOrGroundAt(level, hitModel)
                : SynaxisPhysics.bodyLookup().ground(level);
        Vector3d hitWorld = hit
                ? SynaxisPhysics.spatialQueries().modelToWorld(level, hitBody, hitModel, new Vector3d())
                .orElseGet(() -> new Vector3d(hitModel))
                : new Vector3d(end);
        double distance = hit ? start.distance(hitWorld) : rayRange;
        return new BlockRaySample(hit, hitBody, hitWorld, hitModel, distance);
    }

    /**
     * The search box is the segment's bounding box grown by 1 block on every side. The non-player
     * branch asks the level for entities in that box, excluding server players. The player branch
     * walks every player and filters by the box itself. The best distance starts at the squared
     * segment length, so a 64-block ray accepts hits up to 4096.
     */
    private EntityRayHit clipEntity(CameraRayPose pose, ServerLevel serverLevel, boolean playersOnly) {
        Vec3 start = toVec3(pose.start());
        Vec3 end = toVec3(pose.end());
        AABB bounds = boundsBetween(pose.start(), pose.end()).inflate(1.0D);
        Entity nearest = null;
        Vec3 nearestHit = null;
        double nearestDistanceSquared = start.distanceToSqr(end);
        Iterable<? extends Entity> candidates = playersOnly
                ? serverLevel.players()
                : serverLevel.getEntities((Entity) null, bounds, candidate -> !(candidate instanceof ServerPlayer));
        for (Entity entity : candidates) {
            if (entity == null || !entity.isAlive() || entity.isRemoved()) {
                continue;
            }
            if (playersOnly && !entity.getBoundingBox().intersects(bounds)) {
                continue;
            }
            Optional<Vec3> hit = entity.getBoundingBox().inflate(entity.getPickRadius()).clip(start, end);
            if (hit.isEmpty()) {
                continue;
            }
            double distanceSquared = start.distanceToSqr(hit.get());
            // Uses > rather than >=, so a later candidate at exactly the same distance replaces
            // the earlier one.
            if (distanceSquared > nearestDistanceSquared) {
                continue;
            }
            nearest = entity;
            nearestHit = hit.get();
            nearestDistanceSquared = distanceSquared;
        }
        if (nearest == null || nearestHit == null) {
            return null;
        }
        return new EntityRayHit(nearest, toVector3d(nearestHit), Math.sqrt(nearestDistanceSquared));
    }

    /**
     * Null becomes EMPTY, so targetRef never holds null after a store.
     */
    private void storeTarget(CameraTargetRef ref) {
        targetRef.set(ref == null ? CameraTargetRef.EMPTY : ref);
    }

    /**
     * A null or ground body id, or a body lookup that is missing or empty, passes a null view to
     * the sampler.
     */
    private CameraTargetSnapshot samplePhysicsTarget(CameraTargetRef ref) {
        BodyId bodyId = ref.bodyId();
        PhysicsBodyView body = bodyId == null || bodyId.isGround()
                ? null
                : SynaxisPhysics.body(bodyId).filter(view -> !view.isEmpty()).orElse(null);
        return physicsTargetSampler.sample(ref, body);
    }

    /**
     * Runs every tick, so the snapshot follows a moving target. It becomes EMPTY when there is no
     * target or when not on a server level.
     */
    private void publishTargetSnapshot() {
        CameraTargetRef ref = targetRef.get();
        if (ref == null || !ref.hasTarget() || !(level instanceof ServerLevel serverLevel)) {
            targetSnapshot.set(CameraTargetSnapshot.EMPTY);
            return;
        }
        targetSnapshot.set(switch (ref.kind()) {
            case BLOCK -> snapshotBlockTarget(serverLevel, ref);
            case BODY -> snapshotBodyTarget(serverLevel, ref);
            case ENTITY, PLAYER -> snapshotEntityTarget(serverLevel, ref);
            case NONE -> CameraTargetSnapshot.EMPTY;
        });
    }

    /**
     * The stored model-space point is mapped through the body's current transform, so the tracked
     * point follows a moving body. Velocity is taken at that point. The body counts as valid when
     * it is ground or loaded. The snapshot's position and hit point are both the mapped point.
     */
    private CameraTargetSnapshot snapshotBlockTarget(ServerLevel serverLevel, CameraTargetRef ref) {
        BodyId bodyId = ref.bodyId() == null ? SynaxisPhysics.bodyLookup().ground(serverLevel) : ref.bodyId();
        Vector3d hitWorld = SynaxisPhysics.spatialQueries()
                .modelToWorld(serverLevel, bodyId, ref.hitModel(), new Vector3d())
                .orElseGet(() -> new Vector3d(ref.hitWorld()));
        Vector3d velocity = SynaxisPhysics.spatialQueries()
                .velocityAt(serverLevel, bodyId, hitWorld, new Vector3d())
                .orElseGet(Vector3d::new);
        Vector3d omega = SynaxisPhysics.body(bodyId)
                .filter(view -> !view.isEmpty())
                .map(view -> new Vector3d(view.omega()))
                .orElseGet(Vector3d::new);
        boolean valid = bodyId.isGround() || SynaxisPhysics.bodyLookup().isBodyLoaded(serverLevel, bodyId);
        return targetSnapshot(ref, valid, hitWorld, velocity, hitWorld, omega);
    }

    /**
     * Becomes EMPTY as soon as the body is ground, unloaded or has an empty view. Otherwise the
     * position and velocity are the body's own, and the hit point is recomputed from model space.
     */
    private CameraTargetSnapshot snapshotBodyTarget(ServerLevel serverLevel, CameraTargetRef ref) {
        BodyId bodyId = ref.bodyId();
        if (bodyId == null || bodyId.isGround() || !SynaxisPhysics.bodyLookup().isBodyLoaded(serverLevel, bodyId)) {
            return CameraTargetSnapshot.EMPTY;
        }
        Optional<PhysicsBodyView> body = SynaxisPhysics.body(bodyId).filter(candidate -> !candidate.isEmpty());
        if (body.isEmpty()) {
            return CameraTargetSnapshot.EMPTY;
        }
        PhysicsBodyView view = body.get();
        Vector3d hitWorld = SynaxisPhysics.spatialQueries()
                .modelToWorld(serverLevel, bodyId, ref.hitModel(), new Vector3d())
                .orElseGet(() -> new Vector3d(ref.hitWorld()));
        return targetSnapshot(
                ref,
                true,
                new Vector3d(view.positionWorld()),
                new Vector3d(view.velocity()),
                hitWorld,
                new Vector3d(view.omega())
        );
    }

    /**
     * getDeltaMovement is per tick, so multiplying by 20 gives per second at the game's 20 ticks
     * per second. For example, 0.05 blocks per tick becomes 1.0 block per second. The hit point
     * stays where the ray first struck.
     */
    private CameraTargetSnapshot snapshotEntityTarget(ServerLevel serverLevel, CameraTargetRef ref) {
        UUID entityId = ref.entityId();
        if (entityId == null) {
            return CameraTargetSnapshot.EMPTY;
        }
        Entity entity = serverLevel.getEntity(entityId);
        if (entity == null || entity.isRemoved() || !entity.isAlive()) {
            return CameraTargetSnapshot.EMPTY;
        }
        if (ref.kind() == CameraTargetKind.PLAYER && !(entity instanceof ServerPlayer)) {
            return CameraTargetSnapshot.EMPTY;
        }
        Vector3d position = toVector3d(entity.position());
        Vector3d velocity = toVector3d(entity.getDeltaMovement()).mul(20.0D);
        return targetSnapshot(ref, true, position, velocity, new Vector3d(ref.hitWorld()), new Vector3d());
    }

    /**
     * Flattens the vectors into the snapshot's scalar fields, replacing any null vector with
     * zeros. Sequence, kind and distance come from the target ref.
     */
    private static CameraTargetSnapshot targetSnapshot(
            CameraTargetRef ref,
            boolean valid,
            Vector3dc position,
            Vector3dc velocity,
            Vector3dc hit,
            Vector3dc omega
    ) {
        Vector3dc safePosition = position == null ? new Vector3d() : position;
        Vector3dc safeVelocity = velocity == null ? new Vector3d() : velocity;
        Vector3dc safeHit = hit == null ? new Vector3d() : hit;
        Vector3dc safeOmega = omega == null ? new Vector3d() : omega;
        return new CameraTargetSnapshot(
                ref.sequence(),
                ref.kind(),
                valid,
                ref.distance(),
                safePosition.x(),
                safePosition.y(),
                safePosition.z(),
                safeVelocity.x(),
                safeVelocity.y(),
                safeVelocity.z(),
                safeHit.x(),
                safeHit.y(),
                safeHit.z(),
                safeOmega.x(),
                safeOmega.y(),
                safeOmega.z()
        );
    }

    /**
     * Builds the ray from the block's model position along the current world forward, for rayRange
     * blocks, through the physics transform of the camera's own body.
     */
    private CameraRayPose rayPose() {
        return CameraRayPoseResolver.resolveWorldForward(
                positionModel(),
                worldForward(),
                rayRange,
                CameraRayPoseResolver.bodyTransform(readSelfPhysics())
        );
    }

    public Vector3d worldForward() {
        // Resolves the pose afresh instead of reading the cached absForward fields, so it reflects
        // the body transform at the time of the call.
        return resolveViewPose().absForward();
    }

    /**
     * Re-resolves the view pose first, so the snapshot uses the body's current transform even
     * without new input. Each publish takes a new sequence number, so readers can tell it from the
     * previous one.
     */
    private void publishPlantSnapshot() {
        ViewPoseResolver.ResolvedViewPose pose = refreshDerivedViewPose();
        plantSnapshot.set(new CameraPlantSnapshot(
                ++latestSnapshotSequence,
                active,
                pose.mode(),
                pose.viewYaw(),
                pose.viewPitch(),
                pose.localYaw(),
                pose.localPitch(),
                pose.absForwardX(),
                pose.absForwardY(),
                pose.absForwardZ(),
                latestHit,
                latestDistance
        ));
    }

    /**
     * Clamps to 0–15, so 20 becomes 15 and -3 becomes 0. Only a real change raises the
     * notification flag.
     */
    private void publishOutputSignal(int signal) {
        int sanitized = Math.max(0, Math.min(15, signal));
        int previous = outputSignal.getAndSet(sanitized);
        if (previous != sanitized) {
            outputNotificationPending.set(true);
        }
    }

    private void drainRedstoneOutputNotification() {
        // getAndSet clears the flag in the same step that reads it, so a change made after this
        // point stays pending for the next tick.
        if (!(level instanceof ServerLevel serverLevel) || !outputNotificationPending.getAndSet(false)) {
            return;
        }
        // Neighbors of the camera are updated, then neighbors of each block on the current or the
        // previously notified output side. That second step makes blocks powered through the
        // adjacent block re-read the signal too.
        serverLevel.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        RedstoneSideMask side = redstoneOutputSide;
        for (Direction direction : Direction.values()) {
            if (!side.test(direction) && !lastNotifiedOutputSide.test(direction)) {
                continue;
            }
            BlockPos neighborPos = worldPosition.relative(direction);
            serverLevel.updateNeighborsAt(neighborPos, serverLevel.getBlockState(neighborPos).getBlock());
        }
        // Remembering the side used here is what allows the next notification to reach the old
        // side after the mask changes.
        lastNotifiedOutputSide = side;
    }

    /**
     * Doubles are compared with a tolerance of 0.0001, so changes smaller than that are not
     * synced. The stored copy is updated only when a sync is queued.
     */
    private void refreshRuntimeStatusSync() {
        if (lastPublishedActive != active) {
            lastPublishedActive = active;
            queueDirty(ACTIVE);
        }
        if (lastPublishedHit != latestHit) {
            lastPublishedHit = latestHit;
            queueDirty(LATEST_HIT);
        }
        if (Math.abs(lastPublishedDistance - latestDistance) > 0.0001D) {
            lastPublishedDistance = latestDistance;
            queueDirty(LATEST_DISTANCE);
        }
        if (Math.abs(lastPublishedYaw - localYaw) > 0.0001D) {
            lastPublishedYaw = localYaw;
            queueDirty(VIEW_YAW);
        }
        if (Math.abs(lastPublishedPitch - localPitch) > 0.0001D) {
            lastPublishedPitch = localPitch;
            queueDirty(VIEW_PITCH);
        }
        int signal = currentOutputSignal();
        if (lastPublishedSignal != signal) {
            lastPublishedSignal = signal;
            queueDirty(REDSTONE_SIGNAL);
        }
    }

    /**
     * The first server tick registers the port. Later ticks only refresh it, and after
     * unregisterPlant the next tick registers it again.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    /**
     * Does nothing unless the port was registered, so repeated lifecycle calls unregister at most
     * once.
     */
    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    /**
     * The world forward is read while the old policy still applies, then captured as yaw and pitch
     * for the new policy's view mode, so the camera keeps looking the same way when the policy
     * changes.
     */
    private void applyRotationPolicy(CameraRotationPolicy value) {
        CameraRotationPolicy next = value == null ? CameraRotationPolicy.FOLLOW_BODY : value;
        Vector3d currentForward = worldForward();
        rotationPolicy = next;
        ViewPoseResolver.CapturedViewInput input = ViewPoseResolver.capture(
                next.viewMode(),
                currentForward,
                ViewPoseResolver.bodyTransform(readSelfPhysics())
        );
        applyViewInput(input.mode(), input.yaw(), input.pitch());
    }

    private void applyThirdPerson(boolean value) {
        thirdPerson = value;
    }

    private void applyThirdPersonBackwardScale(double value) {
        thirdPersonBackwardScale = sanitizeThirdPersonOffsetScale(value);
    }

    private void applyThirdPersonVerticalScale(double value) {
        thirdPersonVerticalScale = sanitizeThirdPersonOffsetScale(value);
    }

    private void applyDebugRayMode(CameraRayDebugMode value) {
        debugRayMode = value == null ? CameraRayDebugMode.NO_RAY : value;
    }

    /**
     * Turning rays off drops the signal to 0 at once instead of waiting for the next tick.
     */
    private void applyRayEnabled(boolean value) {
        rayEnabled = value;
        if (!rayEnabled) {
            publishOutputSignal(0);
        }
    }

    /**
     * Clamps to 1–200, so 0 becomes 1 and 500 becomes 200.
     */
    private void applyRayPeriodTicks(int value) {
        rayPeriodTicks = Math.max(MIN_RAY_PERIOD_TICKS, Math.min(MAX_RAY_PERIOD_TICKS, value));
    }

    private void applyRayRange(double value) {
        rayRange = sanitizeRange(value);
    }

    /**
     * NaN or an infinity gives 0. Other values are clamped to 0–1024.
     */
    private void applyTriggerDistance(double value) {
        if (!Double.isFinite(value)) {
            triggerDistance = 0.0D;
            return;
        }
        triggerDistance = Math.max(0.0D, Math.min(MAX_RAY_RANGE, value));
    }

    /**
     * NONE forces the signal to 0. Any other side raises the notification flag even when the
     * signal is unchanged, so neighbours on the new side re-read it.
     */
    private void applyRedstoneOutputSide(RedstoneSideMask value) {
        redstoneOutputSide = value == null ? RedstoneSideMask.NONE : value;
        if (redstoneOutputSide == RedstoneSideMask.NONE) {
            publishOutputSignal(0);
        } else {
            outputNotificationPending.set(true);
        }
    }

    /**
     * Turns the block's local front vector into yaw and pitch and stores them in FOLLOW_BODY mode.
     */
    private void seedViewFromBlockFacing() {
        Vector3d forward = frontLocal();
        ViewAngles angles = PhysicsPoseTransforms.yawPitchFromForward(forward);
        applyViewInput(ViewRotationMode.FOLLOW_BODY, angles.yaw(), angles.pitch());
    }

    /**
     * Null mode becomes FOLLOW_BODY. Yaw is wrapped and pitch is wrapped then clamped. The derived
     * local angles and forward vector are recomputed at once.
     */
    private void applyViewInput(ViewRotationMode mode, double yaw, double pitch) {
        viewMode = mode == null ? ViewRotationMode.FOLLOW_BODY : mode;
        viewYaw = sanitizeAngleDegrees(yaw);
        viewPitch = clampPitch(sanitizeAngleDegrees(pitch));
        refreshDerivedViewPose();
    }

    /**
     * Caches local yaw, local pitch and world forward from a fresh resolve, and returns the pose
     * for callers that need the whole result.
     */
    private ViewPoseResolver.ResolvedViewPose refreshDerivedViewPose() {
        ViewPoseResolver.ResolvedViewPose pose = resolveViewPose();
        localYaw = pose.localYaw();
        localPitch = pose.localPitch();
        absForwardX = pose.absForwardX();
        absForwardY = pose.absForwardY();
        absForwardZ = pose.absForwardZ();
        return pose;
    }

    private ViewPoseResolver.ResolvedViewPose resolveViewPose() {
        return ViewPoseResolver.resolve(
                viewMode,
                viewYaw,
                viewPitch,
                ViewPoseResolver.bodyTransform(readSelfPhysics())
        );
    }

    /**
     * Trims the input, maps hyphens and spaces to underscores and upper-cases it before enum
     * lookup. For example, " down " becomes DOWN and "All" becomes ALL. Null, blank or unknown
     * input gives NONE.
     */
    private static RedstoneSideMask parseSideMask(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return RedstoneSideMask.NONE;
        }
        String normalized = encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        try {
            return RedstoneSideMask.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return RedstoneSideMask.NONE;
        }
    }

    private static double sanitizeRange(double value) {
        if (!Double.isFinite(value)) {
            // Non-finite ranges fall back to 64, the field's default. Finite ones are clamped to
            // 1–1024.
            return 64.0D;
        }
        return Math.max(MIN_RAY_RANGE, Math.min(MAX_RAY_RANGE, value));
    }

    /**
     * Used as the validator for both offset scales: finite and within 0–8 inclusive.
     */
    private static boolean validThirdPersonOffsetScale(Double value) {
        return value != null
                && Double.isFinite(value)
                && value >= MIN_THIRD_PERSON_OFFSET_SCALE
                && value <= MAX_THIRD_PERSON_OFFSET_SCALE;
    }

    private static double sanitizeThirdPersonOffsetScale(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_THIRD_PERSON_OFFSET_SCALE;
        }
        return Math.max(MIN_THIRD_PERSON_OFFSET_SCALE, Math.min(MAX_THIRD_PERSON_OFFSET_SCALE, value));
    }

    /**
     * Java's % keeps the sign of the dividend, so results land in [-180, 180]. For example, 370
     * gives 10, -190 gives 170, and 540 gives 180, which is kept because it is not above 180.
     * Non-finite input gives 0.
     */
    private static double sanitizeAngleDegrees(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        double wrapped = value % 360.0D;
        if (wrapped > 180.0D) {
            wrapped -= 360.0D;
        } else if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    /**
     * Limits pitch to straight down through straight up. It runs after wrapping, so 100 stays 100
     * and is clamped to 90.
     */
    private static double clampPitch(double pitch) {
        return Math.max(-90.0D, Math.min(90.0D, pitch));
    }

    /**
     * Orders each axis, since the ray may point in any direction.
     */
    private static AABB boundsBetween(Vector3dc a, Vector3dc b) {
        return new AABB(
                Math.min(a.x(), b.x()),
                Math.min(a.y(), b.y()),
                Math.min(a.z(), b.z()),
                Math.max(a.x(), b.x()),
                Math.max(a.y(), b.y()),
                Math.max(a.z(), b.z())
        );
    }

    private static Vec3 toVec3(Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    private static Vector3d toVector3d(Vec3 value) {
        return new Vector3d(value.x, value.y, value.z);
    }

    /**
     * NONE has sequence 0, so the first real request, numbered from 1, is always newer. A null
     * kind becomes NONE.
     */
    private record CameraTargetRequest(long sequence, CameraTargetKind kind) {
        private static final CameraTargetRequest NONE = new CameraTargetRequest(0L, CameraTargetKind.NONE);

        private CameraTargetRequest {
            kind = kind == null ? CameraTargetKind.NONE : kind;
        }
    }

    /**
     * Copies both vectors, replacing null with zero. A non-finite distance becomes 0.
     */
    private record BlockRaySample(
            boolean hit,
            BodyId bodyId,
            Vector3dc hitWorld,
            Vector3dc hitModel,
            double distance
    ) {
        private BlockRaySample {
            hitWorld = new Vector3d(Objects.requireNonNullElseGet(hitWorld, Vector3d::new));
            hitModel = new Vector3d(Objects.requireNonNullElseGet(hitModel, Vector3d::new));
            distance = Double.isFinite(distance) ? distance : 0.0D;
        }

        /**
         * A miss carries no body id and zero vectors. Its distance is the value the caller passes
         * in.
         */
        private static BlockRaySample miss(double distance) {
            return new BlockRaySample(false, null, new Vector3d(), new Vector3d(), distance);
        }
    }

    /**
     * A hit must have an entity. The location is copied and defaults to zero, and a non-finite
     * distance becomes 0.
     */
    private record EntityRayHit(Entity entity, Vector3dc location, double distance) {
        private EntityRayHit {
            Objects.requireNonNull(entity, "entity");
            location = new Vector3d(Objects.requireNonNullElseGet(location, Vector3d::new));
            distance = Double.isFinite(distance) ? distance : 0.0D;
        }
    }
}
