/*
 * Drives a camera block that sits on a physics body and turns view angles from a player camera
 * session into ray casts, tracked targets and a redstone output. Each server tick runs a fixed
 * sequence: it refreshes the session angles, serves queued ray and target requests, and runs the
 * periodic ray. It then publishes plant and target snapshots, queues sync for changed status
 * fields, sends pending redstone neighbour updates and keeps the plant port registered with the
 * level's Cimulink runtime. Callers only record requests in atomic counters and references, and
 * the tick consumes them. Settings are declared as state keys, exposed as set-field commands and
 * laid out in the UI schema, and their bound setters clamp values a second time.
 */
package com.brabefen.synaxis.content.blocks.camera;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.camera.CameraSession;
import com.brabefen.synaxis.foundation.camera.CameraSessionManager;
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

/**
 * Camera device whose settings and status live in the body state schema, and which also serves as
 * a plant endpoint whose port is built from this block entity and its endpoint id.
 */
public class CameraBlockEntity extends OnPhysicsBodyBlockEntity implements PlantEndpointProvider {
    private static final int MIN_RAY_PERIOD_TICKS = 1;
    private static final int MAX_RAY_PERIOD_TICKS = 200;
    private static final double MIN_RAY_RANGE = 1.0;
    private static final double MAX_RAY_RANGE = 1024.0;
    /**
     * Two seconds in nanoseconds. A session whose last input is older than this is released by
     * refreshCameraSession.
     */
    private static final long SESSION_TIMEOUT_NANOS = 2_000_000_000L;
    /**
     * Encodes the mask as its lower-case enum name and writes null as "none". Decoding goes
     * through parseSideMask, so blank or unknown strings come back as NONE instead of failing.
     */
    private static final Codec<RedstoneSideMask> REDSTONE_SIDE_CODEC = Codec.STRING.xmap(
            CameraBlockEntity::parseSideMask,
            value -> (value == null ? RedstoneSideMask.NONE : value).name().toLowerCase(Locale.ROOT)
    );

    /**
     * Configurable settings. Each default matches the initial value of the matching volatile field
     * below, so the key default and the field start out equal.
     */
    public static final StateKey<CameraRotationPolicy> ROTATION_POLICY = StateKey.codec(
            Synaxis.id("camera/rotation_policy"),
            CameraRotationPolicy.CODEC,
            CameraRotationPolicy.FOLLOW_BODY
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
            64.0
    );
    public static final StateKey<Double> TRIGGER_DISTANCE = StateKey.doubleKey(
            Synaxis.id("camera/trigger_distance"),
            8.0
    );
    public static final StateKey<RedstoneSideMask> REDSTONE_OUTPUT_SIDE = StateKey.codec(
            Synaxis.id("camera/redstone_output_side"),
            REDSTONE_SIDE_CODEC,
            RedstoneSideMask.NONE
    );
    /**
     * Runtime status values. Each is bound read-only to a getter in defineBodyState and is
     * refreshed for sync by refreshRuntimeStatusSync when it changes.
     */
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
            0.0
    );
    public static final StateKey<Double> VIEW_YAW = StateKey.doubleKey(
            Synaxis.id("camera/view_yaw"),
            0.0
    );
    public static final StateKey<Double> VIEW_PITCH = StateKey.doubleKey(
            Synaxis.id("camera/view_pitch"),
            0.0
    );
    public static final StateKey<Integer> REDSTONE_SIGNAL = StateKey.integer(
            Synaxis.id("camera/redstone_signal"),
            0
    );

    /**
     * Each command is derived from its state key and registered in defineBodyCommands as a plain
     * setter of that same field.
     */
    public static final CommandKey<CameraRotationPolicy> SET_ROTATION_POLICY = CommandKey.fromState(
            Synaxis.id("camera/set_rotation_policy"),
            ROTATION_POLICY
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
     * Live setting values read by the tick and by getters. The state schema writes them through
     * the apply methods, which clamp or default them again.
     */
    private volatile CameraRotationPolicy rotationPolicy = CameraRotationPolicy.FOLLOW_BODY;
    private volatile CameraRayDebugMode debugRayMode = CameraRayDebugMode.NO_RAY;
    private volatile boolean rayEnabled;
    private volatile int rayPeriodTicks = 5;
    private volatile double rayRange = 64.0;
    private volatile double triggerDistance = 8.0;
    private volatile RedstoneSideMask redstoneOutputSide = RedstoneSideMask.NONE;
    private volatile boolean active;
    /**
     * View angles in degrees. updateViewAngles and refreshCameraSession wrap yaw to [-180, 180]
     * and clamp pitch to [-90, 90]; the constructor seeds both from the block's facing.
     */
    private volatile double localYaw;
    private volatile double localPitch;
    private volatile boolean latestHit;
    private volatile double latestDistance;
    /**
     * Redstone level held in the range 0 to 15. publishOutputSignal sets the pending flag only
     * when this value actually changes.
     */
    private final AtomicInteger outputSignal = new AtomicInteger();
    private final AtomicBoolean outputNotificationPending = new AtomicBoolean();

    /**
     * Incremented by requestRaySample. consumeRayRequests compares it with
     * handledRayRequestSequence, so any number of requests made between two ticks yields one
     * sample.
     */
    private final AtomicLong requestedRaySequence = new AtomicLong();
    private final AtomicLong targetRequestCounter = new AtomicLong();
    /**
     * Holds only the newest target request; older ones that were never consumed are dropped.
     */
    private final AtomicReference<CameraTargetRequest> pendingTargetRequest = new AtomicReference<>(CameraTargetRequest.NONE);
    /**
     * targetRef records what was acquired. targetSnapshot is rebuilt from it on every tick, so a
     * moving target keeps fresh position and velocity.
     */
    private final AtomicReference<CameraTargetRef> targetRef = new AtomicReference<>(CameraTargetRef.EMPTY);
    private final AtomicReference<CameraTargetSnapshot> targetSnapshot = new AtomicReference<>(CameraTargetSnapshot.EMPTY);
    private final AtomicReference<CameraPlantSnapshot> plantSnapshot = new AtomicReference<>(CameraPlantSnapshot.EMPTY);
    /**
     * Fixed for the life of this instance so that registration, refresh and unregistration all
     * address the same port.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    private boolean plantRegistered;

    /**
     * Counts ticks since the last periodic ray and resets to zero on each sample.
     */
    private int periodicRayTick;
    private long latestSnapshotSequence;
    private long handledRayRequestSequence;
    private long handledTargetRequestSequence;
    private long latestTargetSequence;
    /**
     * Values last queued for sync. They are compared against the live fields so queueDirty runs
     * only on change.
     */
    private boolean lastPublishedActive;
    private boolean lastPublishedHit;
    private double lastPublishedDistance;
    private double lastPublishedYaw;
    private double lastPublishedPitch;
    private int lastPublishedSignal;
    /**
     * Side mask used in the previous redstone notification. It lets a side that was just switched
     * off still get an update.
     */
    private RedstoneSideMask lastNotifiedOutputSide = RedstoneSideMask.NONE;

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    public CameraBlockEntity(
            BlockEntityType<?> type,
            BlockPos pos,
            BlockState state
    ) {
        super(type, pos, state);
        // The view starts out looking along the block's front, so the ray points the way the block
        // faces before any session input arrives.
        seedViewFromBlockFacing();
    }

    public CameraBlockEntity(
            BlockPos pos,
            BlockState state
    ) {
        // Uses the registered camera block entity type.
        this(SynaxisBlockEntities.CAMERA.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Camera";
    }

    /**
     * Validators reject out-of-range or null values at the schema level. The bound apply methods
     * also clamp or default, so a value that gets past validation still lands in range.
     */
    @Override
    protected void defineBodyState(StateSchema.Builder builder) {
        builder.field(ROTATION_POLICY)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(Objects::nonNull)
                .bind(this::rotationPolicy, this::applyRotationPolicy);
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
        // Accepts only 1 to 200 ticks; for example 0 or 250 fails validation.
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
        // Zero is allowed, and then only a hit at distance 0 or less raises the signal.
        builder.field(TRIGGER_DISTANCE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value) && value >= 0.0 && value <= MAX_RAY_RANGE)
                .bind(this::triggerDistance, this::applyTriggerDistance);
        builder.field(REDSTONE_OUTPUT_SIDE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.TRACKING)
                .validate(Objects::nonNull)
                .bind(this::redstoneOutputSide, this::applyRedstoneOutputSide);
        // Runtime status is computed on the server and only replicated out; its getters are the
        // single source.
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
        // Not server-only: yaw and pitch go to the render and tracking targets so clients can draw
        // the camera, and viewYawForRender and viewPitchForRender read the replicated values back.
        builder.field(VIEW_YAW)
                .runtime()
                .sync(SyncTarget.RENDER, SyncTarget.TRACKING)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::localYaw);
        builder.field(VIEW_PITCH)
                .runtime()
                .sync(SyncTarget.RENDER, SyncTarget.TRACKING)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::localPitch);
        // Backed by currentOutputSignal, so the UI shows the same level that redstoneSignal
        // reports on enabled sides.
        builder.field(REDSTONE_SIGNAL)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI, SyncTarget.TRACKING)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::currentOutputSignal);
    }

    /**
     * Each command writes straight into its field, so the schema's validator and apply method
     * handle every command value.
     */
    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        commands.registerSetField(SET_ROTATION_POLICY, ROTATION_POLICY);
        commands.registerSetField(SET_DEBUG_RAY_MODE, DEBUG_RAY_MODE);
        commands.registerSetField(SET_RAY_ENABLED, RAY_ENABLED);
        commands.registerSetField(SET_RAY_PERIOD_TICKS, RAY_PERIOD_TICKS);
        commands.registerSetField(SET_RAY_RANGE, RAY_RANGE);
        commands.registerSetField(SET_TRIGGER_DISTANCE, TRIGGER_DISTANCE);
        commands.registerSetField(SET_REDSTONE_OUTPUT_SIDE, REDSTONE_OUTPUT_SIDE);
    }

    @Override
    protected void defineUi(UiSchema.Builder ui) {
            // Opens the settings page and identity group. addDeviceNameUi then adds the name field
            // there, and its returned builder carries the view group and the setting controls.
            ui.page("settings", SynaxisUiText.text("common.page.settings"))
            .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui)
            .group("view", SynaxisUiText.text("camera.group.view"))
            .option(ROTATION_POLICY, CameraRotationPolicy.class)
                .id("rotation_policy")
                .label(SynaxisUiText.text("camera.field.rotation_policy"))
                .optionLabel(CameraRotationPolicy.FOLLOW_BODY, SynaxisUiText.text("camera.option.follow_body"))
                .optionLabel(CameraRotationPolicy.WORLD_STABILIZED, SynaxisUiText.text("camera.option.world_stabilized"))
                .command(SET_ROTATION_POLICY)
            .option(DEBUG_RAY_MODE, CameraRayDebugMode.class)
                .id("debug_ray_mode")
                .label(SynaxisUiText.text("camera.field.debug_ray_mode"))
                .optionLabel(CameraRayDebugMode.NO_RAY, SynaxisUiText.text("camera.option.ray_never"))
                .optionLabel(CameraRayDebugMode.RAY_ALWAYS, SynaxisUiText.text("camera.option.ray_always"))
                .optionLabel(CameraRayDebugMode.RAY_ON_USE, SynaxisUiText.text("camera.option.ray_on_use"))
                .command(SET_DEBUG_RAY_MODE)
            .toggle(RAY_ENABLED)
                .id("ray_enabled")
                .label(SynaxisUiText.text("camera.field.ray_enabled"))
                .command(SET_RAY_ENABLED)
            .number(RAY_PERIOD_TICKS)
                .id("ray_period")
                .label(SynaxisUiText.text("camera.field.ray_period"))
                .range(MIN_RAY_PERIOD_TICKS, MAX_RAY_PERIOD_TICKS)
                .format("%.0f")
                .unit(SynaxisUiText.text("common.unit.tick"))
                .command(SET_RAY_PERIOD_TICKS)
            .number(RAY_RANGE)
                .id("ray_range")
                .label(SynaxisUiText.text("camera.field.ray_range"))
                .range(MIN_RAY_RANGE, MAX_RAY_RANGE)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.block"))
                .command(SET_RAY_RANGE)
            .number(TRIGGER_DISTANCE)
                .id("trigger_distance")
                .label(SynaxisUiText.text("camera.field.trigger_distance"))
                .range(0.0, MAX_RAY_RANGE)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.block"))
                .command(SET_TRIGGER_DISTANCE)
            .option(REDSTONE_OUTPUT_SIDE, RedstoneSideMask.class)
                .id("redstone_output_side")
                .label(SynaxisUiText.text("camera.field.redstone_output_side"))
                .optionLabel(RedstoneSideMask.NONE, SynaxisUiText.text("redstone.option.side.none"))
                .optionLabel(RedstoneSideMask.ALL, SynaxisUiText.text("redstone.option.side.all"))
                .optionLabel(RedstoneSideMask.DOWN, SynaxisUiText.text("redstone.option.side.down"))
                .optionLabel(RedstoneSideMask.UP, SynaxisUiText.text("redstone.option.side.up"))
                .optionLabel(RedstoneSideMask.NORTH, SynaxisUiText.text("redstone.option.side.north"))
                .optionLabel(RedstoneSideMask.SOUTH, SynaxisUiText.text("redstone.option.side.south"))
                .optionLabel(RedstoneSideMask.WEST, SynaxisUiText.text("redstone.option.side.west"))
                .optionLabel(RedstoneSideMask.EAST, SynaxisUiText.text("redstone.option.side.east"))
                .command(SET_REDSTONE_OUTPUT_SIDE)
            ;
            // Status page holding only read-only rows for the runtime keys.
            ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(ACTIVE)
                    .id("active")
                    .label(SynaxisUiText.text("camera.field.active"))
                .readonly(LATEST_HIT)
                    .id("latest_hit")
                    .label(SynaxisUiText.text("camera.field.latest_hit"))
                .readonly(LATEST_DISTANCE)
                    .id("latest_distance")
                    .label(SynaxisUiText.text("camera.field.latest_distance"))
                    .format("%.2f")
                    .unit(SynaxisUiText.text("common.unit.block"))
                .readonly(VIEW_YAW)
                    .id("view_yaw")
                    .label(SynaxisUiText.text("camera.field.view_yaw"))
                    .format("%.2f")
                    .unit(SynaxisUiText.text("common.unit.degree"))
                .readonly(VIEW_PITCH)
                    .id("view_pitch")
                    .label(SynaxisUiText.text("camera.field.view_pitch"))
                    .format("%.2f")
                    .unit(SynaxisUiText.text("common.unit.degree"))
                .readonly(REDSTONE_SIGNAL)
                    .id("redstone_signal")
                    .label(SynaxisUiText.text("camera.field.redstone_signal"))
                ;
    }

    /**
     * The order matters. The session refresh runs first so rays use this tick's angles. Requests
     * and the periodic ray run before the snapshots are published, so the snapshots reflect this
     * tick's samples. Status sync and the redstone drain follow every change to the signal, and
     * plant registration comes last.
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

    /**
     * Runs on each client tick so the debug ray follows the replicated view.
     */
    @Override
    protected void clientTick() {
        ClientCameraDebugRenderer.renderDebugRay(this);
    }

    public CameraRotationPolicy rotationPolicy() {
        return rotationPolicy;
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
     * On a client it reads the replicated VIEW_YAW state, because localYaw is only kept current on
     * the server; elsewhere it returns the field.
     */
    public double viewYawForRender() {
        if (level != null && level.isClientSide()) {
            return state().get(VIEW_YAW);
        }
        return localYaw;
    }

    /**
     * Same split as viewYawForRender, using VIEW_PITCH on clients.
     */
    public double viewPitchForRender() {
        if (level != null && level.isClientSide()) {
            return state().get(VIEW_PITCH);
        }
        return localPitch;
    }

    /**
     * Returns the last published snapshot as one atomic read, so a reader never sees half of an
     * update.
     */
    public CameraPlantSnapshot plantSnapshot() {
        return plantSnapshot.get();
    }

    public CameraTargetSnapshot targetSnapshot() {
        return targetSnapshot.get();
    }

    /**
     * Only bumps the request counter. The sample happens on the next server tick, and several
     * calls before then produce one ray.
     */
    public void requestRaySample(long sequence) {
        requestedRaySequence.incrementAndGet();
    }

    /**
     * A null kind becomes NONE, which clears the target when consumed. updateAndGet keeps
     * whichever request has the higher counter value, so under concurrent calls the later counter
     * value wins.
     */
    public void requestTarget(CameraTargetKind kind, long sequence) {
        CameraTargetKind requestedKind = kind == null ? CameraTargetKind.NONE : kind;
        long requestSequence = targetRequestCounter.incrementAndGet();
        CameraTargetRequest request = new CameraTargetRequest(requestSequence, requestedKind);
        pendingTargetRequest.updateAndGet(previous -> previous.sequence() >= request.sequence() ? previous : request);
    }

    /**
     * Applies the same wrapping and clamping as the session path and publishes a plant snapshot at
     * once. A live session will overwrite these angles on the next tick.
     */
    public void updateViewAngles(double yaw, double pitch, boolean active) {
        localYaw = sanitizeAngleDegrees(yaw);
        localPitch = Math.max(-90.0, Math.min(90.0, sanitizeAngleDegrees(pitch)));
        this.active = active;
        publishPlantSnapshot();
    }

    public int currentOutputSignal() {
        return outputSignal.get();
    }

    /**
     * Returns the full signal on directions the mask enables and 0 on all others.
     */
    public int redstoneSignal(Direction direction) {
        return redstoneOutputSide.test(direction) ? currentOutputSignal() : 0;
    }

    /**
     * invalidate, remove and destroy each release the camera session and unregister the plant port
     * before the superclass runs. A removed camera therefore leaves behind no session and no
     * runtime port.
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
     * Sets active only when an active session exists at this world position and has had input
     * within the timeout. On clients, and whenever there is no session, the camera is marked
     * inactive.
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
        // For example, with the last input 2.5 seconds ago the difference exceeds 2e9 ns, so the
        // session is released and the camera goes inactive.
        if (System.nanoTime() - session.lastInputAtNanos() > SESSION_TIMEOUT_NANOS) {
            CameraSessionManager.releaseCamera(WorldBlockPos.of(level, worldPosition));
            active = false;
            return;
        }
        // The session's angles become the camera angles, wrapped and clamped the same way as in
        // updateViewAngles.
        localYaw = sanitizeAngleDegrees(session.yaw());
        localPitch = Math.max(-90.0, Math.min(90.0, sanitizeAngleDegrees(session.pitch())));
        active = true;
    }

    private void releaseCameraSession() {
        if (level != null && !level.isClientSide()) {
            CameraSessionManager.releaseCamera(WorldBlockPos.of(level, worldPosition));
        }
    }

    /**
     * For example, if the counter is 7 and 5 was handled, it records 7 and takes a single sample.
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
     * A request whose counter is not above the handled value is ignored, so each request is
     * consumed at most once even though it stays in the reference.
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
        // Rebuilds the snapshot at once so it reflects the new target before the tick's own
        // publish step.
        publishTargetSnapshot();
    }

    /**
     * With the default period of 5, the counter reaches 5 on every fifth tick and a ray is cast.
     * Disabling the ray resets the counter and drives the output to 0.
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
     * Updates the hit status and output and publishes a snapshot. The output is 15 only when the
     * ray is enabled and the hit lies within the trigger distance. For example, with a trigger of
     * 8 a hit at 6.3 gives 15 and one at 9.0 gives 0; a manual sample with the ray disabled always
     * gives 0.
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
     * Casts the same block ray as sampleRay and also records the hit as the target, keeping the
     * body it lies on together with both world and model positions. A miss clears the target and
     * the output.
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
        storeTarget(new CameraTargetRef(
                ++latestTargetSequence,
                CameraTargetKind.BLOCK,
                sample.bodyId(),
                null,
                sample.hitWorld(),
                sample.hitModel(),
                sample.distance()
        ));
        // The hit is already known here, so only the enabled flag and the distance decide the
        // output.
        publishOutputSignal(rayEnabled && sample.distance() <= triggerDistance ? 15 : 0);
        publishPlantSnapshot();
    }

    /**
     * Casts the ray against physics bodies only and records the nearest one hit, together with the
     * hit point in that body's model space.
     */
    private void trackBodyTarget() {
        if (!(level instanceof ServerLevel serverLevel)) {
            storeTarget(CameraTargetRef.EMPTY);
            return;
        }
        CameraRayPose pose = rayPose();
        Vector3dc start = pose.start();
        Vector3dc end = pose.end();
        // Passes the camera's own body, or the ground id, into the query so the ray does not hit
        // the body the camera sits on.
        BodyId selfBody = physicsBodyOrGroundId();
        Optional<PhysicsBodyHit> hit = SynaxisPhysics.spatialQueries().clipBody(serverLevel, start, end, selfBody);
        if (hit.isEmpty()) {
            storeTarget(CameraTargetRef.EMPTY);
            return;
        }
        PhysicsBodyHit bodyHit = hit.get();
        // If the model-space conversion is not available, the world point is stored as the model
        // point.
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
     * Records the nearest living entity or player crossed by the ray by UUID. The model position
     * is left at zero, because entity snapshots use the live entity and the stored world hit.
     */
    private void trackEntityTarget(boolean playersOnly) {
        if (!(level instanceof ServerLevel serverLevel)) {
            storeTarget(CameraTargetRef.EMPTY);
            return;
        }
        EntityRayHit hit = clipEntity(rayPose(), serverLevel, playersOnly);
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
     * Casts against block outlines and ignores fluids. The clip location is treated as a
     * model-space point: the body under it is looked up and the point is mapped to world space,
     * and the distance is measured from the ray start to that world point.
     */
    private BlockRaySample clipBlockRay(CameraRayPose pose) {
        if (level == null || level.isClientSide()) {
            return BlockRaySample.miss(rayRange);
        }
        Vector3dc start = pose.start();
        Vector3dc end = pose.end();
        BlockHitResult hit = level.clip(new ClipContext(
                toVec3(start),
                toVec3(end),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                CollisionContext.empty()
        ));
        // On a miss the result uses the ground body, the ray end point and the full range as the
        // distance, so a miss reads as the farthest possible distance.
        boolean blockHit = hit.getType() != HitResult.Type.MISS;
        Vector3d hitModel = toVector3d(hit.getLocation());
        BodyId hitBody = blockHit
                ? SynaxisPhysics.bodyOrGroundAt(level, hitModel)
                : SynaxisPhysics.bodyLookup().ground(level);
        Vector3d hitWorld = blockHit
                ? SynaxisPhysics.spatialQueries().modelToWorld(level, hitBody, hitModel, new Vector3d()).orElseGet(() -> new Vector3d(hitModel))
                : new Vector3d(end);
        double distance = blockHit ? start.distance(hitWorld) : rayRange;
        return new BlockRaySample(blockHit, hitBody, hitWorld, hitModel, distance);
    }

    /**
     * Scans candidates whose bounding box, grown by its pick radius, is clipped by the segment,
     * and keeps the closest hit measured from the ray start.
     */
    private EntityRayHit clipEntity(CameraRayPose pose, ServerLevel serverLevel, boolean playersOnly) {
        Vec3 start = toVec3(pose.start());
        Vec3 end = toVec3(pose.end());
        AABB bounds = boundsBetween(pose.start(), pose.end()).inflate(1.0);
        Entity nearest = null;
        Vec3 nearestHit = null;
        // Seeded with the full squared length of the ray, so only hits within the ray segment can
        // become the nearest.
        double nearestDistanceSquared = start.distanceToSqr(end);
        // All players are listed here and then filtered by bounds below. Other entities are
        // fetched within the bounds grown by one block, with players excluded.
        Iterable<? extends Entity> candidates = playersOnly
                ? serverLevel.players()
                : serverLevel.getEntities((Entity) null, bounds, entity -> !(entity instanceof ServerPlayer));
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
            // Equal distances do not skip, so of two entities at the same distance the later one
            // in the iteration wins.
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
        // The square root is taken only once, on the winning hit.
        return new EntityRayHit(nearest, toVector3d(nearestHit), Math.sqrt(nearestDistanceSquared));
    }

    /**
     * Null is stored as EMPTY, so readers of targetRef never see null.
     */
    private void storeTarget(CameraTargetRef ref) {
        targetRef.set(ref == null ? CameraTargetRef.EMPTY : ref);
    }

    /**
     * Builds a fresh snapshot from the stored reference using live physics and entity data.
     * Without a target, or off the server, the snapshot is EMPTY.
     */
    private void publishTargetSnapshot() {
        CameraTargetRef ref = targetRef.get();
        if (ref == null || !ref.hasTarget()) {
            targetSnapshot.set(CameraTargetSnapshot.EMPTY);
            return;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            targetSnapshot.set(CameraTargetSnapshot.EMPTY);
            return;
        }
        targetSnapshot.set(switch (ref.kind()) {
            case NONE -> CameraTargetSnapshot.EMPTY;
            case BLOCK -> snapshotBlockTarget(serverLevel, ref);
            case BODY -> snapshotBodyTarget(serverLevel, ref);
            case ENTITY, PLAYER -> snapshotEntityTarget(serverLevel, ref);
        });
    }

    /**
     * Maps the stored model point through the body's current pose so a hit on a moving body
     * follows it. The velocity is taken at that point and the spin from the body view; missing
     * data falls back to the stored world point or to zero.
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
        // A ground hit is always valid, while a hit on a body counts as valid only while that body
        // is loaded.
        boolean valid = bodyId.isGround() || SynaxisPhysics.bodyLookup().isBodyLoaded(serverLevel, bodyId);
        return targetSnapshot(ref, valid, hitWorld, velocity, hitWorld, omega);
    }

    /**
     * Reports the body's own position and velocity instead of the hit point's. It returns EMPTY
     * for the ground, for an unloaded body or for an empty view.
     */
    private CameraTargetSnapshot snapshotBodyTarget(ServerLevel serverLevel, CameraTargetRef ref) {
        BodyId bodyId = ref.bodyId();
        if (bodyId == null || bodyId.isGround() || !SynaxisPhysics.bodyLookup().isBodyLoaded(serverLevel, bodyId)) {
            return CameraTargetSnapshot.EMPTY;
        }
        Optional<PhysicsBodyView> body = SynaxisPhysics.body(bodyId).filter(view -> !view.isEmpty());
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
     * Looks the entity up again by UUID on each call, so a despawned or dead entity gives EMPTY.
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
        // A PLAYER target whose UUID now resolves to a non-player entity is dropped.
        if (ref.kind() == CameraTargetKind.PLAYER && !(entity instanceof ServerPlayer)) {
            return CameraTargetSnapshot.EMPTY;
        }
        Vector3d position = toVector3d(entity.position());
        // Delta movement is per tick; scale to per second.
        Vector3d velocity = toVector3d(entity.getDeltaMovement()).mul(20.0);
        // The hit point stays the one recorded at acquisition, and the spin is zero.
        return targetSnapshot(ref, true, position, velocity, new Vector3d(ref.hitWorld()), new Vector3d());
    }

    /**
     * Replaces null vectors with zero and flattens everything into scalar fields, taking the
     * sequence, kind and distance from the reference.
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
     * Combines the block's model position, the view angles, the rotation policy and the range with
     * the current body transform, so the ray follows the body under FOLLOW_BODY.
     */
    private CameraRayPose rayPose() {
        return CameraRayPoseResolver.resolve(
                positionModel(),
                localYaw,
                localPitch,
                rotationPolicy,
                rayRange,
                CameraRayPoseResolver.bodyTransform(readSelfPhysics())
        );
    }

    /**
     * Uses the same inputs as rayPose without position or range, yielding only the world-space
     * view direction.
     */
    public Vector3d worldForward() {
        return CameraRayPoseResolver.worldForward(
                localYaw,
                localPitch,
                rotationPolicy,
                CameraRayPoseResolver.bodyTransform(readSelfPhysics())
        );
    }

    /**
     * Every call increments the sequence, including calls from updateViewAngles, sampleRay and
     * trackBlockTarget as well as the per-tick publish, so readers can tell a newer snapshot by
     * its sequence.
     */
    private void publishPlantSnapshot() {
        Vector3d forward = worldForward();
        plantSnapshot.set(new CameraPlantSnapshot(
                ++latestSnapshotSequence,
                active,
                localYaw,
                localPitch,
                forward.x(),
                forward.y(),
                forward.z(),
                latestHit,
                latestDistance
        ));
    }

    /**
     * Clamps to 0 to 15. For example, 20 becomes 15 and -3 becomes 0, and a value equal to the
     * current one raises no notification.
     */
    private void publishOutputSignal(int signal) {
        int sanitized = Math.max(0, Math.min(15, signal));
        int previous = outputSignal.getAndSet(sanitized);
        if (previous != sanitized) {
            outputNotificationPending.set(true);
        }
    }

    /**
     * Runs only on the server and only when a change is pending. getAndSet clears the flag, so
     * each change triggers one round of updates.
     */
    private void drainRedstoneOutputNotification() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!outputNotificationPending.getAndSet(false)) {
            return;
        }
        // Notifies all six neighbours of the camera, then also the blocks around each neighbour on
        // the current or previously notified output side, reaching blocks two steps away.
        serverLevel.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        // The side is read once so that the loop and the recorded mask use the same value.
        RedstoneSideMask side = redstoneOutputSide;
        for (Direction direction : Direction.values()) {
            // Including the previous mask means that when the side changes, for example from NORTH
            // to EAST, blocks around both the north and east neighbours are updated, and the north
            // side sees the signal drop.
            if (!side.test(direction) && !lastNotifiedOutputSide.test(direction)) {
                continue;
            }
            BlockPos neighborPos = worldPosition.relative(direction);
            serverLevel.updateNeighborsAt(neighborPos, serverLevel.getBlockState(neighborPos).getBlock());
        }
        lastNotifiedOutputSide = side;
    }

    /**
     * Queues sync only for values that moved since the last queue, so a camera at rest sends
     * nothing.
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
        // A tolerance of 1e-4 stops tiny floating-point drift from triggering sync; for example, a
        // change from 6.30000 to 6.30005 is not sent.
        if (Math.abs(lastPublishedDistance - latestDistance) > 1.0e-4) {
            lastPublishedDistance = latestDistance;
            queueDirty(LATEST_DISTANCE);
        }
        if (Math.abs(lastPublishedYaw - localYaw) > 1.0e-4) {
            lastPublishedYaw = localYaw;
            queueDirty(VIEW_YAW);
        }
        if (Math.abs(lastPublishedPitch - localPitch) > 1.0e-4) {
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
     * Registers a port on the first server tick and refreshes it on each later tick, each time
     * with a new port object that wraps this block entity and the same endpoint id.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        CameraPlantPort plantPort = new CameraPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    /**
     * Does nothing off the server or when nothing was registered, so being called from several
     * removal paths is harmless.
     */
    private void unregisterPlant() {
        if (level instanceof ServerLevel serverLevel && plantRegistered) {
            CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
            plantRegistered = false;
        }
    }

    /**
     * The apply methods are the bound setters of the state fields. A null enum value falls back to
     * the key default.
     */
    private void applyRotationPolicy(CameraRotationPolicy value) {
        rotationPolicy = value == null ? CameraRotationPolicy.FOLLOW_BODY : value;
    }

    private void applyDebugRayMode(CameraRayDebugMode value) {
        debugRayMode = value == null ? CameraRayDebugMode.NO_RAY : value;
    }

    /**
     * Turning the ray off drops the output to 0 at once, without waiting for the next tick.
     */
    private void applyRayEnabled(boolean value) {
        rayEnabled = value;
        if (!rayEnabled) {
            publishOutputSignal(0);
        }
    }

    /**
     * For example, 0 becomes 1 and 500 becomes 200.
     */
    private void applyRayPeriodTicks(int value) {
        rayPeriodTicks = Math.max(MIN_RAY_PERIOD_TICKS, Math.min(MAX_RAY_PERIOD_TICKS, value));
    }

    private void applyRayRange(double value) {
        rayRange = sanitizeRange(value);
    }

    /**
     * A non-finite value becomes 0, and anything else is clamped to 0 to 1024.
     */
    private void applyTriggerDistance(double value) {
        if (!Double.isFinite(value)) {
            triggerDistance = 0.0;
            return;
        }
        triggerDistance = Math.max(0.0, Math.min(MAX_RAY_RANGE, value));
    }

    /**
     * Choosing NONE zeroes the output. Any other side forces a notification even if the signal is
     * unchanged, so the newly selected side's neighbours are updated.
     */
    private void applyRedstoneOutputSide(RedstoneSideMask value) {
        redstoneOutputSide = value == null ? RedstoneSideMask.NONE : value;
        if (redstoneOutputSide == RedstoneSideMask.NONE) {
            publishOutputSignal(0);
            return;
        }
        outputNotificationPending.set(true);
    }

    /**
     * Derives yaw and pitch from the block's local front vector.
     */
    private void seedViewFromBlockFacing() {
        Vector3d forward = frontLocal();
        ViewAngles angles = PhysicsPoseTransforms.yawPitchFromForward(forward);
        localYaw = angles.yaw();
        localPitch = angles.pitch();
    }

    /**
     * Trims the text, turns dashes and spaces into underscores and upper-cases it before the enum
     * lookup. For example, " down " gives DOWN, while an unknown name such as "sideways" gives
     * NONE.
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

    /**
     * A non-finite value becomes 1024 / 16 = 64 blocks, the same as the key default. Anything else
     * is clamped to 1 to 1024.
     */
    private static double sanitizeRange(double value) {
        if (!Double.isFinite(value)) {
            return MAX_RAY_RANGE / 16.0;
        }
        return Math.max(MIN_RAY_RANGE, Math.min(MAX_RAY_RANGE, value));
    }

    /**
     * The % operator keeps the sign, so results fall in [-180, 180]. For example, 370 gives 10,
     * 190 gives -170, -190 gives 170 and 540 gives 180. A non-finite angle becomes 0.
     */
    private static double sanitizeAngleDegrees(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        double wrapped = value % 360.0;
        if (wrapped > 180.0) {
            wrapped -= 360.0;
        } else if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    /**
     * Builds the axis-aligned box spanned by the two ray end points, whatever their direction.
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
     * NONE carries counter 0, and the request counter starts handing out 1, so any real request
     * outranks it. A null kind is stored as NONE.
     */
    private record CameraTargetRequest(long sequence, CameraTargetKind kind) {
        private static final CameraTargetRequest NONE = new CameraTargetRequest(0L, CameraTargetKind.NONE);

        private CameraTargetRequest {
            kind = kind == null ? CameraTargetKind.NONE : kind;
        }
    }

    /**
     * Copies both vectors into new instances, replacing null with zero, and turns a non-finite
     * distance into 0.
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
            distance = Double.isFinite(distance) ? distance : 0.0;
        }

        /**
         * A miss carries no body and zero vectors, with the given distance.
         */
        private static BlockRaySample miss(double distance) {
            return new BlockRaySample(false, null, new Vector3d(), new Vector3d(), distance);
        }
    }

    /**
     * Requires an entity, copies the location and, like BlockRaySample, turns a non-finite
     * distance into 0.
     */
    private record EntityRayHit(
            Entity entity,
            Vector3dc location,
            double distance
    ) {
        private EntityRayHit {
            Objects.requireNonNull(entity, "entity");
            location = new Vector3d(Objects.requireNonNullElseGet(location, Vector3d::new));
            distance = Double.isFinite(distance) ? distance : 0.0;
        }
    }
}
