/*
 * Drives a block that pushes or pulls a companion physics body along one axis and can also hold it
 * rigidly in place. Each server tick applies any lock request queued since the last tick and
 * publishes target changes. It then reconciles the physics side: with a resolvable companion it
 * keeps either a motorized single-axis linear constraint plus a submitted joint control, or a
 * fixed lock constraint built from the current pose, removing the other. The joint control shares
 * the config, joint settings, constraint handle, telemetry and target through atomic references
 * and a supplier, so the setters here feed it directly. Settings persist and sync through a state
 * schema, commands, redstone slots and UI. Measured distance, speed and status are published as
 * read-only runtime state, exposed through a Cimulink plant port, and smoothed on the client for
 * rendering.
 */
package com.brabefen.synaxis.content.blocks.slider;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.motor.AbstractCompanionJointedBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.HydraulicLinearActuatorPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintHandle;
import com.brabefen.synaxis.foundation.physics.constraint.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.GenericConstraintSpecs;
import com.brabefen.synaxis.foundation.physics.constraint.MotorizedGenericConstraintHandle;
import com.brabefen.synaxis.foundation.physics.control.linear.DynamicLinearActuatorAutoLockState;
import com.brabefen.synaxis.foundation.physics.control.linear.DynamicLinearActuatorConfig;
import com.brabefen.synaxis.foundation.physics.control.linear.DynamicLinearActuatorJointConfig;
import com.brabefen.synaxis.foundation.physics.control.linear.DynamicLinearActuatorJointControl;
import com.brabefen.synaxis.foundation.physics.control.linear.DynamicLinearActuatorMeasurement;
import com.brabefen.synaxis.foundation.physics.control.linear.DynamicLinearActuatorTelemetry;
import com.brabefen.synaxis.foundation.physics.control.linear.LinearActuatorKinematics;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.state.PublishedDoubleTracker;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibUiBehaviors;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Implements PlantEndpointProvider by exposing a per-instance endpoint id; the server tick
 * registers a plant port under that id and the lifecycle hooks unregister it.
 */
public class HydraulicLinearActuatorBlockEntity extends AbstractCompanionJointedBlockEntity implements PlantEndpointProvider {
    /**
     * Suffixes for the two constraints this block owns, passed to constraintKey, constraintSpec
     * and replaceConstraint; reconcileRuntime removes one whenever it ensures the other.
     */
    private static final String LINEAR_CONSTRAINT = "linear";
    private static final String LOCK_CONSTRAINT = "lock";
    /**
     * Change threshold for doubles: trackers use it, and setters return early when the new value
     * is within it of the current one, so 0.0250000005 after 0.025 marks nothing dirty.
     */
    private static final double EPSILON = 1.0e-6;
    /**
     * Default auto-lock thresholds; the setters keep the exit threshold at or above the enter one,
     * which these defaults already satisfy (0.05 ≥ 0.025).
     */
    private static final double DEFAULT_AUTO_LOCK_POSITION_ENTER_THRESHOLD = 0.025;
    private static final double DEFAULT_AUTO_LOCK_POSITION_EXIT_THRESHOLD = 0.05;
    private static final double DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD = 0.01;
    /**
     * Chase rate for the exponential client animation of the distance, and the clamp applied to
     * the synced distance before animating, so a reported 40.0 renders as 32.0.
     */
    private static final float CLIENT_DISTANCE_CHASE = 0.5f;
    private static final float CLIENT_MAX_RENDER_DISTANCE = 32.0f;
    /**
     * State keys, with their declared defaults, for the settings the schema persists and lets
     * users edit.
     */
    public static final StateKey<Boolean> POSITION_MODE = StateKey.bool(Synaxis.id("hydraulic_linear_actuator/position_mode"), true);
    public static final StateKey<Double> TARGET = StateKey.doubleKey(Synaxis.id("hydraulic_linear_actuator/target"), 0.0);
    public static final StateKey<Boolean> LOCK_REQUESTED = StateKey.bool(Synaxis.id("hydraulic_linear_actuator/lock_requested"), false);
    public static final StateKey<Boolean> AUTO_LOCK_ENABLED = StateKey.bool(Synaxis.id("hydraulic_linear_actuator/auto_lock_enabled"), false);
    public static final StateKey<Double> AUTO_LOCK_POSITION_ENTER_THRESHOLD = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/auto_lock_position_enter_threshold"),
            DEFAULT_AUTO_LOCK_POSITION_ENTER_THRESHOLD
    );
    public static final StateKey<Double> AUTO_LOCK_POSITION_EXIT_THRESHOLD = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/auto_lock_position_exit_threshold"),
            DEFAULT_AUTO_LOCK_POSITION_EXIT_THRESHOLD
    );
    public static final StateKey<Double> AUTO_LOCK_SPEED_TARGET_THRESHOLD = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/auto_lock_speed_target_threshold"),
            DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD
    );
    public static final StateKey<Boolean> CONTACTS_ENABLED = StateKey.bool(Synaxis.id("hydraulic_linear_actuator/contacts_enabled"), false);
    public static final StateKey<Double> JOINT_GAIN_P = StateKey.doubleKey(Synaxis.id("hydraulic_linear_actuator/joint_gain_p"), 80.0);
    public static final StateKey<Double> JOINT_GAIN_D = StateKey.doubleKey(Synaxis.id("hydraulic_linear_actuator/joint_gain_d"), 8.0);
    public static final StateKey<Boolean> HAS_MAX_FORCE = StateKey.bool(Synaxis.id("hydraulic_linear_actuator/has_max_force"), false);
    public static final StateKey<Double> MAX_FORCE = StateKey.doubleKey(Synaxis.id("hydraulic_linear_actuator/max_force"), 0.0);
    public static final StateKey<Double> MIN_EXTENSION = StateKey.doubleKey(Synaxis.id("hydraulic_linear_actuator/min_extension"), -16.0);
    public static final StateKey<Double> MAX_EXTENSION = StateKey.doubleKey(Synaxis.id("hydraulic_linear_actuator/max_extension"), 16.0);
    /**
     * Runtime status keys: computed on the server, not persisted, and replicated read-only to the
     * UI (the distance also to rendering).
     */
    public static final StateKey<Boolean> CONNECTED = StateKey.bool(Synaxis.id("hydraulic_linear_actuator/connected"), false);
    public static final StateKey<Boolean> LOCK_ACTIVE = StateKey.bool(Synaxis.id("hydraulic_linear_actuator/lock_active"), false);
    public static final StateKey<Boolean> AUTO_LOCK_ACTIVE = StateKey.bool(Synaxis.id("hydraulic_linear_actuator/auto_lock_active"), false);
    public static final StateKey<Double> CURRENT_DISTANCE = StateKey.doubleKey(Synaxis.id("hydraulic_linear_actuator/current_distance"), 0.0);
    public static final StateKey<Double> CURRENT_SPEED = StateKey.doubleKey(Synaxis.id("hydraulic_linear_actuator/current_speed"), 0.0);
    public static final StateKey<Double> COMMANDED_POSITION = StateKey.doubleKey(Synaxis.id("hydraulic_linear_actuator/commanded_position"), 0.0);
    /**
     * Each command is tied to the state key whose value it writes; the handlers in
     * defineCompanionCommands check editability and validation before calling the matching setter.
     */
    public static final CommandKey<Boolean> SET_POSITION_MODE = CommandKey.fromState(Synaxis.id("hydraulic_linear_actuator/set_position_mode"), POSITION_MODE);
    public static final CommandKey<Double> SET_TARGET = CommandKey.fromState(Synaxis.id("hydraulic_linear_actuator/set_target"), TARGET);
    public static final CommandKey<Boolean> SET_LOCK_REQUESTED = CommandKey.fromState(Synaxis.id("hydraulic_linear_actuator/set_lock_requested"), LOCK_REQUESTED);
    public static final CommandKey<Boolean> SET_AUTO_LOCK_ENABLED = CommandKey.fromState(Synaxis.id("hydraulic_linear_actuator/set_auto_lock_enabled"), AUTO_LOCK_ENABLED);
    public static final CommandKey<Double> SET_AUTO_LOCK_POSITION_ENTER_THRESHOLD = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_auto_lock_position_enter_threshold"),
            AUTO_LOCK_POSITION_ENTER_THRESHOLD
    );
    public static final CommandKey<Double> SET_AUTO_LOCK_POSITION_EXIT_THRESHOLD = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_auto_lock_position_exit_threshold"),
            AUTO_LOCK_POSITION_EXIT_THRESHOLD
    );
    public static final CommandKey<Double> SET_AUTO_LOCK_SPEED_TARGET_THRESHOLD = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_auto_lock_speed_target_threshold"),
            AUTO_LOCK_SPEED_TARGET_THRESHOLD
    );
    public static final CommandKey<Boolean> SET_CONTACTS_ENABLED = CommandKey.fromState(Synaxis.id("hydraulic_linear_actuator/set_contacts_enabled"), CONTACTS_ENABLED);
    public static final CommandKey<Double> SET_JOINT_GAIN_P = CommandKey.fromState(Synaxis.id("hydraulic_linear_actuator/set_joint_gain_p"), JOINT_GAIN_P);
    public static final CommandKey<Double> SET_JOINT_GAIN_D = CommandKey.fromState(Synaxis.id("hydraulic_linear_actuator/set_joint_gain_d"), JOINT_GAIN_D);
    public static final CommandKey<Boolean> SET_HAS_MAX_FORCE = CommandKey.fromState(Synaxis.id("hydraulic_linear_actuator/set_has_max_force"), HAS_MAX_FORCE);
    public static final CommandKey<Double> SET_MAX_FORCE = CommandKey.fromState(Synaxis.id("hydraulic_linear_actuator/set_max_force"), MAX_FORCE);
    public static final CommandKey<Double> SET_MIN_EXTENSION = CommandKey.fromState(Synaxis.id("hydraulic_linear_actuator/set_min_extension"), MIN_EXTENSION);
    public static final CommandKey<Double> SET_MAX_EXTENSION = CommandKey.fromState(Synaxis.id("hydraulic_linear_actuator/set_max_extension"), MAX_EXTENSION);

    /**
     * Volatile because buildRuntimeConfig copies it into the config the joint control reads;
     * auto-lock reads the mode back from that config.
     */
    private volatile boolean positionMode = true;
    /**
     * Holds the commanded target; the joint control reads it through target::current, while
     * setTarget and publishRuntimeControlInputs poll its change flag to mark TARGET dirty.
     */
    private final PublishedDoubleTracker target = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private boolean lockRequested = false;
    private boolean autoLockEnabled = false;
    private double autoLockPositionEnterThreshold = DEFAULT_AUTO_LOCK_POSITION_ENTER_THRESHOLD;
    private double autoLockPositionExitThreshold = DEFAULT_AUTO_LOCK_POSITION_EXIT_THRESHOLD;
    private double autoLockSpeedTargetThreshold = DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD;
    private boolean contactsEnabled = false;
    /**
     * Instance defaults feed the first joint config snapshot built in the constructor; the apply
     * methods bound in the schema overwrite them from saved state.
     */
    private double jointGainP = 1200.0;
    private double jointGainD = 50.0;
    private boolean hasMaxForce = false;
    private double maxForce = 0.0;
    private double minExtension = 0.0;
    private double maxExtension = 16.0;
    /**
     * Last published runtime status; publishRuntimeState updates these and queues the matching
     * keys dirty only when they change.
     */
    private boolean connected = false;
    private boolean lockActive = false;
    /**
     * Trackers for the published measurements, using the same epsilon so jitter below 1e-6 does
     * not resync.
     */
    private final PublishedDoubleTracker currentDistance = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private final PublishedDoubleTracker currentSpeed = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private final PublishedDoubleTracker commandedPosition = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    /**
     * Auto-lock decision state; its active flag is exposed as AUTO_LOCK_ACTIVE and cleared by
     * resetAutoLockState whenever the runtime is disabled or auto-lock is switched off.
     */
    private final DynamicLinearActuatorAutoLockState autoLock = new DynamicLinearActuatorAutoLockState();

    /**
     * Measures the relative pose of the two bodies; shared with the joint control and used by
     * reconcile, the lock constraint and live plant samples.
     */
    private final LinearActuatorKinematics kinematics = new LinearActuatorKinematics();
    /**
     * Starts empty and is set on every reconcile, either to a live config or to a disabled one.
     */
    private final AtomicReference<DynamicLinearActuatorConfig> config = new AtomicReference<>();
    /**
     * Joint-settings snapshot replaced by refreshJointConfig; it holds DEFAULT only until the
     * constructor builds one from the fields.
     */
    private final AtomicReference<DynamicLinearActuatorJointConfig> jointConfig = new AtomicReference<>(DynamicLinearActuatorJointConfig.DEFAULT);
    /**
     * Motorized handle of the linear constraint, or null while locked, pending or disconnected; it
     * is cleared wherever that constraint is removed.
     */
    private final AtomicReference<MotorizedGenericConstraintHandle> genericHandle = new AtomicReference<>();
    /**
     * Passed to the joint control along with the other references; reconcile reads its commanded
     * position to publish, and clearMotorConnection resets it to EMPTY.
     */
    private final AtomicReference<DynamicLinearActuatorTelemetry> telemetry = new AtomicReference<>(DynamicLinearActuatorTelemetry.EMPTY);
    /**
     * Constructed once and submitted to the physics runtime for the companion body; it reads
     * everything through the references and the target supplier, so setting changes reach it
     * without rebuilding it.
     */
    private final DynamicLinearActuatorJointControl jointControl = new DynamicLinearActuatorJointControl(
            config,
            jointConfig,
            genericHandle,
            target::current,
            kinematics,
            telemetry
    );
    /**
     * Client-side animated distance; tickClientAnimation snaps it on its first call and chases the
     * synced value afterwards.
     */
    private final LerpedFloat clientAnimatedDistance = LerpedFloat.linear();
    /**
     * Body the joint control is currently submitted for, or null; lets submitControl and
     * removeSubmittedControl withdraw it from the right body.
     */
    @Nullable
    private BodyId submittedBody;
    /**
     * Lock request handed in by writePhysicsLockRequest and taken by the next server tick; null
     * means nothing is pending, and a later write before that tick overwrites an earlier one.
     */
    @Nullable
    private volatile Boolean pendingLockRequest;
    /**
     * Generated per instance and not part of the state schema, so each block entity instance gets
     * a fresh plant endpoint.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * True between registering the plant port and unregistering it; decides between register and
     * refresh.
     */
    private boolean plantRegistered;
    private boolean clientAnimatedDistanceInitialized;

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    /**
     * Rebuilds the joint config after super so the snapshot reflects the field defaults instead of
     * DEFAULT.
     */
    public HydraulicLinearActuatorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        refreshJointConfig();
    }

    /**
     * Convenience constructor using the registered block entity type.
     */
    public HydraulicLinearActuatorBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.HYDRAULIC_LINEAR_ACTUATOR.get(), pos, state);
    }

    /**
     * Settings are persistent, editable, UI-synced, and bound to a getter plus an apply method
     * that stores the value without marking it dirty; runtime status is server-only, replicated
     * read-only, and exposed through getters.
     */
    @Override
    protected void defineCompanionState(StateSchema.Builder builder) {
        defineCompanionMotorBaseState(builder);
        builder.field(POSITION_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::positionMode, this::applyPositionMode);
        // Double settings carry validators that reject null and non-finite values; the three
        // threshold fields also reject negatives.
        builder.field(TARGET)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::target, this::applyTarget);
        builder.field(LOCK_REQUESTED)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::lockRequested, this::applyLockRequested);
        builder.field(AUTO_LOCK_ENABLED)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::autoLockEnabled, this::applyAutoLockEnabled);
        builder.field(AUTO_LOCK_POSITION_ENTER_THRESHOLD)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isNonNegativeFinite)
                .bind(this::autoLockPositionEnterThreshold, this::applyAutoLockPositionEnterThreshold);
        builder.field(AUTO_LOCK_POSITION_EXIT_THRESHOLD)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isNonNegativeFinite)
                .bind(this::autoLockPositionExitThreshold, this::applyAutoLockPositionExitThreshold);
        builder.field(AUTO_LOCK_SPEED_TARGET_THRESHOLD)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isNonNegativeFinite)
                .bind(this::autoLockSpeedTargetThreshold, this::applyAutoLockSpeedTargetThreshold);
        builder.field(CONTACTS_ENABLED)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::contactsEnabled, this::applyContactsEnabled);
        builder.field(JOINT_GAIN_P)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::jointGainP, this::applyJointGainP);
        builder.field(JOINT_GAIN_D)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::jointGainD, this::applyJointGainD);
        builder.field(HAS_MAX_FORCE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::hasMaxForce, this::applyHasMaxForce);
        builder.field(MAX_FORCE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::maxForce, this::applyMaxForce);
        builder.field(MIN_EXTENSION)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::minExtension, this::applyMinExtension);
        builder.field(MAX_EXTENSION)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::maxExtension, this::applyMaxExtension);
        builder.field(CONNECTED)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::connected);
        builder.field(LOCK_ACTIVE)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::lockActive);
        builder.field(AUTO_LOCK_ACTIVE)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::autoLockActive);
        // Also synced to the render target, because tickClientAnimation reads this key on the
        // client.
        builder.field(CURRENT_DISTANCE)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::currentDistance);
        builder.field(CURRENT_SPEED)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::currentSpeed);
        builder.field(COMMANDED_POSITION)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::commandedPosition);
    }

    /**
     * Each handler rejects the command unless the key is editable, validates the value against the
     * schema, then calls the public setter, which sanitizes again and marks dirty only on an
     * actual change.
     */
    @Override
    protected void defineCompanionCommands(CommandRegistry commands) {
        defineCompanionMotorBaseCommands(commands);
        commands.register(SET_POSITION_MODE, (context, value) -> {
            context.requireEditable(POSITION_MODE);
            validateStateValue(POSITION_MODE, value);
            setPositionMode(value);
        });
        commands.register(SET_TARGET, (context, value) -> {
            context.requireEditable(TARGET);
            validateStateValue(TARGET, value);
            setTarget(value);
        });
        commands.register(SET_LOCK_REQUESTED, (context, value) -> {
            context.requireEditable(LOCK_REQUESTED);
            validateStateValue(LOCK_REQUESTED, value);
            setLockRequested(value);
        });
        commands.register(SET_AUTO_LOCK_ENABLED, (context, value) -> {
            context.requireEditable(AUTO_LOCK_ENABLED);
            validateStateValue(AUTO_LOCK_ENABLED, value);
            setAutoLockEnabled(value);
        });
        commands.register(SET_AUTO_LOCK_POSITION_ENTER_THRESHOLD, (context, value) -> {
            context.requireEditable(AUTO_LOCK_POSITION_ENTER_THRESHOLD);
            validateStateValue(AUTO_LOCK_POSITION_ENTER_THRESHOLD, value);
            setAutoLockPositionEnterThreshold(value);
        });
        commands.register(SET_AUTO_LOCK_POSITION_EXIT_THRESHOLD, (context, value) -> {
            context.requireEditable(AUTO_LOCK_POSITION_EXIT_THRESHOLD);
            validateStateValue(AUTO_LOCK_POSITION_EXIT_THRESHOLD, value);
            setAutoLockPositionExitThreshold(value);
        });
        commands.register(SET_AUTO_LOCK_SPEED_TARGET_THRESHOLD, (context, value) -> {
            context.requireEditable(AUTO_LOCK_SPEED_TARGET_THRESHOLD);
            validateStateValue(AUTO_LOCK_SPEED_TARGET_THRESHOLD, value);
            setAutoLockSpeedTargetThreshold(value);
        });
        commands.register(SET_CONTACTS_ENABLED, (context, value) -> {
            context.requireEditable(CONTACTS_ENABLED);
            validateStateValue(CONTACTS_ENABLED, value);
            setContactsEnabled(value);
        });
        commands.register(SET_JOINT_GAIN_P, (context, value) -> {
            context.requireEditable(JOINT_GAIN_P);
            validateStateValue(JOINT_GAIN_P, value);
            setJointGainP(value);
        });
        commands.register(SET_JOINT_GAIN_D, (context, value) -> {
            context.requireEditable(JOINT_GAIN_D);
            validateStateValue(JOINT_GAIN_D, value);
            setJointGainD(value);
        });
        commands.register(SET_HAS_MAX_FORCE, (context, value) -> {
            context.requireEditable(HAS_MAX_FORCE);
            validateStateValue(HAS_MAX_FORCE, value);
            setHasMaxForce(value);
        });
        commands.register(SET_MAX_FORCE, (context, value) -> {
            context.requireEditable(MAX_FORCE);
            validateStateValue(MAX_FORCE, value);
            setMaxForce(value);
        });
        commands.register(SET_MIN_EXTENSION, (context, value) -> {
            context.requireEditable(MIN_EXTENSION);
            validateStateValue(MIN_EXTENSION, value);
            setMinExtension(value);
        });
        commands.register(SET_MAX_EXTENSION, (context, value) -> {
            context.requireEditable(MAX_EXTENSION);
            validateStateValue(MAX_EXTENSION, value);
            setMaxExtension(value);
        });
    }

    /**
     * Redstone slots write through setTarget and setLockRequested; the ranges are only
     * suggestions, and the target still passes through the setter's sanitizing.
     */
    @Override
    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
        redstone.doubleSlot("target", TARGET, this::setTarget)
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.target"))
                .suggestedRange(0.0, 32.0);
        redstone.booleanSlot("lock", LOCK_REQUESTED, this::setLockRequested)
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.lock"))
                .suggestedRange(0.0, 1.0);
    }

    /**
     * Builds three pages: control settings, joint tuning with limits and geometry, and read-only
     * runtime status.
     */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui)
                .group("control", SynaxisUiText.text("common.group.control"))
                .toggle(POSITION_MODE)
                .id("position_mode")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.position_mode"))
                .command(SET_POSITION_MODE)
                .number(TARGET)
                .id("target")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.target"))
                .format("%.3f")
                .command(SET_TARGET)
                .toggle(LOCK_REQUESTED)
                .id("lock_requested")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.lock"))
                .command(SET_LOCK_REQUESTED)
                .toggle(AUTO_LOCK_ENABLED)
                .id("auto_lock_enabled")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.auto_lock"))
                .command(SET_AUTO_LOCK_ENABLED)
                .number(AUTO_LOCK_POSITION_ENTER_THRESHOLD)
                .id("auto_lock_position_enter_threshold")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.auto_lock_position_enter"))
                .format("%.4f")
                .command(SET_AUTO_LOCK_POSITION_ENTER_THRESHOLD)
                .number(AUTO_LOCK_POSITION_EXIT_THRESHOLD)
                .id("auto_lock_position_exit_threshold")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.auto_lock_position_exit"))
                .format("%.4f")
                .command(SET_AUTO_LOCK_POSITION_EXIT_THRESHOLD)
                .number(AUTO_LOCK_SPEED_TARGET_THRESHOLD)
                .id("auto_lock_speed_target_threshold")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.auto_lock_speed_target"))
                .format("%.4f")
                .command(SET_AUTO_LOCK_SPEED_TARGET_THRESHOLD);
        ui.page("control", SynaxisUiText.text("common.page.control"));
        addCompanionMotorActionUi(ui);
        ui.page("joint", SynaxisUiText.text("dynamic_motor.group.joint"))
                .group("motor", SynaxisUiText.text("hydraulic_linear_actuator.group.motor"))
                .toggle(CONTACTS_ENABLED)
                .id("contacts_enabled")
                .label(SynaxisUiText.text("dynamic_motor.field.collision"))
                .command(SET_CONTACTS_ENABLED)
                .number(JOINT_GAIN_P)
                .id("joint_gain_p")
                .label(SynaxisUiText.text("common.field.pid_p"))
                .format("%.3f")
                .command(SET_JOINT_GAIN_P)
                .number(JOINT_GAIN_D)
                .id("joint_gain_d")
                .label(SynaxisUiText.text("common.field.pid_d"))
                .format("%.3f")
                .command(SET_JOINT_GAIN_D)
                .toggle(HAS_MAX_FORCE)
                .id("has_max_force")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.force_limit"))
                .command(SET_HAS_MAX_FORCE)
                .number(MAX_FORCE)
                .id("max_force")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.max_force"))
                .format("%.3f")
                .command(SET_MAX_FORCE)
                .number(MIN_EXTENSION)
                .id("min_extension")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.min"))
                .format("%.3f")
                .command(SET_MIN_EXTENSION)
                .number(MAX_EXTENSION)
                .id("max_extension")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.max"))
                .format("%.3f")
                .command(SET_MAX_EXTENSION);
        // Hides the three threshold widgets, found by the ids given above, unless
        // AUTO_LOCK_ENABLED is true.
        ui.behavior(LdLibUiBehaviors.showWhen(
                AUTO_LOCK_ENABLED,
                Boolean.TRUE::equals,
                "auto_lock_position_enter_threshold",
                "auto_lock_position_exit_threshold",
                "auto_lock_speed_target_threshold"
        ));
        addCompanionMotorGeometryUi(ui);
        ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(CONNECTED)
                .id("connected")
                .label(SynaxisUiText.text("dynamic_motor.field.connected"))
                .readonly(LOCK_ACTIVE)
                .id("lock_active")
                .label(SynaxisUiText.text("dynamic_motor.field.locked"))
                .readonly(AUTO_LOCK_ACTIVE)
                .id("auto_lock_active")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.auto_locked"))
                .readonly(CURRENT_DISTANCE)
                .id("current_distance")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.distance"))
                .readonly(CURRENT_SPEED)
                .id("current_speed")
                .label(SynaxisUiText.text("dynamic_motor.field.speed"))
                .readonly(COMMANDED_POSITION)
                .id("commanded_position")
                .label(SynaxisUiText.text("hydraulic_linear_actuator.field.command"));
    }

    /**
     * A lock request queued since the last tick is applied before reconcile, so it takes effect
     * this tick. Target changes are published next, and the plant port is refreshed last, after
     * the tick's runtime state has been published.
     */
    @Override
    protected void companionServerTick() {
        consumePendingLockRequest();
        publishRuntimeControlInputs();
        reconcileRuntime();
        refreshPlantRegistration();
    }

    /**
     * The client only animates the replicated distance; all physics work runs on the server tick.
     */
    @Override
    protected void clientTick() {
        tickClientAnimation();
    }

    @Override
    protected String defaultDeviceName() {
        return "Hydraulic Linear Actuator";
    }

    public boolean positionMode() {
        return positionMode;
    }

    public double target() {
        return target.current();
    }

    public boolean lockRequested() {
        return lockRequested;
    }

    public boolean autoLockEnabled() {
        return autoLockEnabled;
    }

    public double autoLockPositionEnterThreshold() {
        return autoLockPositionEnterThreshold;
    }

    public double autoLockPositionExitThreshold() {
        return autoLockPositionExitThreshold;
    }

    public double autoLockSpeedTargetThreshold() {
        return autoLockSpeedTargetThreshold;
    }

    public boolean contactsEnabled() {
        return contactsEnabled;
    }

    public double jointGainP() {
        return jointGainP;
    }

    public double jointGainD() {
        return jointGainD;
    }

    public boolean hasMaxForce() {
        return hasMaxForce;
    }

    public double maxForce() {
        return maxForce;
    }

    public double minExtension() {
        return minExtension;
    }

    public double maxExtension() {
        return maxExtension;
    }

    public boolean connected() {
        return connected;
    }

    public boolean lockActive() {
        return lockActive;
    }

    /**
     * Reads the auto-lock state object directly rather than a stored field.
     */
    public boolean autoLockActive() {
        return autoLock.active();
    }

    public double currentDistance() {
        return currentDistance.current();
    }

    /**
     * Smoothed distance for rendering, interpolated by partial ticks.
     */
    public float animatedDistance(float partialTicks) {
        return clientAnimatedDistance.getValue(partialTicks);
    }

    public double currentSpeed() {
        return currentSpeed.current();
    }

    public double commandedPosition() {
        return commandedPosition.current();
    }

    /**
     * Measures live rather than returning the published trackers. With no intent, companion or
     * physics view it gives distance 0, speed 0 and connected false, while locked always comes
     * from the last published lockActive.
     */
    public HydraulicLinearActuatorPlantSample readLivePlantSample() {
        Optional<DynamicLinearActuatorMeasurement> measurement = readLivePhysicsMeasurement();
        boolean connected = measurement.isPresent();
        double distance = measurement.map(DynamicLinearActuatorMeasurement::distance).orElse(0.0);
        double speed = measurement.map(DynamicLinearActuatorMeasurement::speed).orElse(0.0);
        return new HydraulicLinearActuatorPlantSample(distance, speed, connected, lockActive);
    }

    /**
     * Public setters follow one pattern: return when unchanged, store through the apply method,
     * then mark the key dirty.
     */
    public void setPositionMode(boolean value) {
        if (positionMode == value) {
            return;
        }
        applyPositionMode(value);
        markStateDirty(POSITION_MODE);
    }

    /**
     * updateTarget turns non-finite input into 0.0; only a change beyond epsilon is polled and
     * marked dirty, so 3.0 followed by 3.0000001 does nothing.
     */
    public void setTarget(double value) {
        updateTarget(value);
        if (!target.changed()) {
            return;
        }
        target.poll();
        markStateDirty(TARGET);
    }

    /**
     * Reached from commands, redstone and consumePendingLockRequest; reconcileRuntime reads the
     * new flag on its next run.
     */
    public void setLockRequested(boolean value) {
        if (lockRequested == value) {
            return;
        }
        applyLockRequested(value);
        queueDirty(LOCK_REQUESTED);
    }

    /**
     * Switching auto-lock off also resets its state, so an auto-lock that was holding is released
     * on the next reconcile unless a manual lock is requested.
     */
    public void setAutoLockEnabled(boolean value) {
        if (autoLockEnabled == value) {
            return;
        }
        applyAutoLockEnabled(value);
        if (!value) {
            resetAutoLockState();
        }
        markStateDirty(AUTO_LOCK_ENABLED);
    }

    /**
     * Invalid input falls back to the current value and so changes nothing. Raising enter past
     * exit drags exit up: with enter 0.025 and exit 0.05, a new enter of 0.08 stores enter 0.08
     * and exit 0.08 and marks both dirty.
     */
    public void setAutoLockPositionEnterThreshold(double value) {
        double sanitized = sanitizeNonNegativeFinite(value, autoLockPositionEnterThreshold);
        if (Math.abs(autoLockPositionEnterThreshold - sanitized) >= EPSILON) {
            applyAutoLockPositionEnterThreshold(sanitized);
            markStateDirty(AUTO_LOCK_POSITION_ENTER_THRESHOLD);
        }
        // The exit threshold must never fall below the enter threshold.
        if (autoLockPositionExitThreshold < autoLockPositionEnterThreshold) {
            applyAutoLockPositionExitThreshold(autoLockPositionEnterThreshold);
            markStateDirty(AUTO_LOCK_POSITION_EXIT_THRESHOLD);
        }
    }

    /**
     * Clamped up to the enter threshold: with enter 0.025, a request of 0.01 stores 0.025. A
     * negative or non-finite request keeps the current exit value.
     */
    public void setAutoLockPositionExitThreshold(double value) {
        double sanitized = sanitizeNonNegativeFinite(value, autoLockPositionExitThreshold);
        sanitized = Math.max(autoLockPositionEnterThreshold, sanitized);
        if (Math.abs(autoLockPositionExitThreshold - sanitized) < EPSILON) {
            return;
        }
        applyAutoLockPositionExitThreshold(sanitized);
        markStateDirty(AUTO_LOCK_POSITION_EXIT_THRESHOLD);
    }

    /**
     * Negative or non-finite input falls back to the current value and is therefore ignored.
     */
    public void setAutoLockSpeedTargetThreshold(double value) {
        double sanitized = sanitizeNonNegativeFinite(value, autoLockSpeedTargetThreshold);
        if (Math.abs(autoLockSpeedTargetThreshold - sanitized) < EPSILON) {
            return;
        }
        applyAutoLockSpeedTargetThreshold(sanitized);
        markStateDirty(AUTO_LOCK_SPEED_TARGET_THRESHOLD);
    }

    public void setContactsEnabled(boolean value) {
        if (contactsEnabled == value) {
            return;
        }
        applyContactsEnabled(value);
        markStateDirty(CONTACTS_ENABLED);
    }

    /**
     * Non-finite gains fall back to the current value and are ignored; each accepted change
     * rebuilds the joint snapshot through the apply method.
     */
    public void setJointGainP(double value) {
        double sanitized = sanitizeFinite(value, jointGainP);
        if (Math.abs(jointGainP - sanitized) < EPSILON) {
            return;
        }
        applyJointGainP(sanitized);
        markStateDirty(JOINT_GAIN_P);
    }

    public void setJointGainD(double value) {
        double sanitized = sanitizeFinite(value, jointGainD);
        if (Math.abs(jointGainD - sanitized) < EPSILON) {
            return;
        }
        applyJointGainD(sanitized);
        markStateDirty(JOINT_GAIN_D);
    }

    public void setHasMaxForce(boolean value) {
        if (hasMaxForce == value) {
            return;
        }
        applyHasMaxForce(value);
        markStateDirty(HAS_MAX_FORCE);
    }

    /**
     * Negative limits clamp to 0.0 and non-finite ones keep the current value, so -5 stores 0.0.
     */
    public void setMaxForce(double value) {
        double sanitized = Math.max(0.0, sanitizeFinite(value, maxForce));
        if (Math.abs(maxForce - sanitized) < EPSILON) {
            return;
        }
        applyMaxForce(sanitized);
        markStateDirty(MAX_FORCE);
    }

    /**
     * Non-finite input keeps the current bound; an accepted one reaches the joint control through
     * the rebuilt snapshot.
     */
    public void setMinExtension(double value) {
        double sanitized = sanitizeFinite(value, minExtension);
        if (Math.abs(minExtension - sanitized) < EPSILON) {
            return;
        }
        applyMinExtension(sanitized);
        markStateDirty(MIN_EXTENSION);
    }

    public void setMaxExtension(double value) {
        double sanitized = sanitizeFinite(value, maxExtension);
        if (Math.abs(maxExtension - sanitized) < EPSILON) {
            return;
        }
        applyMaxExtension(sanitized);
        markStateDirty(MAX_EXTENSION);
    }

    /**
     * Updates only the tracker: the joint control sees the new target through its supplier at
     * once, and publishRuntimeControlInputs marks TARGET dirty on the next server tick.
     */
    public void writePhysicsTarget(double value, long sequence) {
        updateTarget(value);
    }

    /**
     * Only queues the request under the instance lock; the next server tick applies it through
     * setLockRequested, and only the last request written before that tick counts.
     */
    public void writePhysicsLockRequest(boolean value, long sequence) {
        synchronized (this) {
            pendingLockRequest = value;
        }
    }

    /**
     * A missing intent or companion UUID drops the connection, and a companion on this block's own
     * body is dropped too. An unresolved binding or a missing physics view leaves the connection
     * pending. With both bodies readable it stores a fresh config, measures, decides the lock,
     * then keeps either the lock constraint or the linear constraint with its control, removing
     * the other.
     */
    private void reconcileRuntime() {
        // Falls back to the ground body id when the block has none; the disabling paths also use
        // it in the companion slot.
        BodyId selfBody = physicsBodyOrGroundId();
        Optional<CompanionPhysicsBlockEntity.ConnectionIntent> savedIntent = connectionIntent();
        if (savedIntent.isEmpty() || expectedCompanionUuid().isEmpty()) {
            transitionToNone(selfBody, selfBody);
            return;
        }

        CompanionPhysicsBlockEntity.ConnectionIntent intent = savedIntent.get();
        Optional<ResolvedCompanionBinding> bindingOptional = resolveCompanionBinding(intent);
        if (bindingOptional.isEmpty()) {
            // Checks the intent and UUID again after the resolve attempt: if both are still
            // present the intent is kept and the connection waits as pending, otherwise it is
            // dropped.
            if (connectionIntent().isPresent() && expectedCompanionUuid().isPresent()) {
                transitionToPending(selfBody, selfBody);
            } else {
                transitionToNone(selfBody, selfBody);
            }
            return;
        }

        BodyId companionBody = bindingOptional.get().companionBody();
        // Attaching to its own body is treated as no connection, and the intent is cleared as
        // well.
        if (companionBody.equals(selfBody)) {
            transitionToNone(selfBody, companionBody);
            return;
        }

        PhysicsBodyView selfView = readSelfPhysics();
        // A missing companion reading becomes EMPTY, so one isEmpty check covers both the
        // unknown-body and no-view cases.
        PhysicsBodyView companionView = SynaxisPhysics.runtime().read(companionBody).orElse(PhysicsBodyView.EMPTY);
        // A body without a physics view keeps the intent but releases the binding and everything
        // built on it, so the next tick retries.
        if (selfView.isEmpty() || companionView.isEmpty()) {
            clearCompanionBinding();
            transitionToPending(selfBody, companionBody);
            return;
        }

        // The config is replaced every tick, so position mode and anchors reach the joint control
        // through the shared reference without any separate change path.
        DynamicLinearActuatorConfig nextConfig = buildRuntimeConfig(selfBody, companionBody, intent);
        config.set(nextConfig);
        DynamicLinearActuatorMeasurement measurement = kinematics.measure(selfView, companionView, nextConfig);
        // True for a manual lock or an active auto-lock; either one locks.
        boolean effectiveLockRequested = updateAutoLockState(nextConfig, measurement);

        // Locking withdraws the control and the linear constraint before placing the fixed
        // constraint; unlocking removes the fixed constraint before restoring the linear
        // constraint and control.
        if (effectiveLockRequested) {
            removeSubmittedControl();
            removeConstraintIfPresent(LINEAR_CONSTRAINT);
            ensureLockConstraint(selfBody, companionBody, selfView, companionView, intent, nextConfig);
        } else {
            removeConstraintIfPresent(LOCK_CONSTRAINT);
            ensureLinearConstraint(selfBody, companionBody, intent);
            submitControl(companionBody);
        }

        // Reports whether a lock constraint actually exists in the registry, not merely whether
        // one was requested.
        DynamicLinearActuatorTelemetry latest = telemetry.get();
        boolean activeLock = SynaxisPhysics.constraints()
                .get(constraintKey(LOCK_CONSTRAINT))
                .isPresent();
        publishRuntimeState(
                true,
                activeLock,
                measurement.distance(),
                measurement.speed(),
                latest.commandedPosition()
        );
    }

    /**
     * Full disconnect: binding, runtime and saved intent are all cleared, so later ticks stay
     * disconnected until an intent is saved again.
     */
    private void transitionToNone(BodyId selfBody, BodyId companionBody) {
        clearCompanionBinding();
        disableRuntime(selfBody, companionBody, true);
        clearConnectionIntent();
    }

    /**
     * Like transitionToNone but keeps the saved intent, so reconcile tries to resolve the
     * companion again next tick.
     */
    private void transitionToPending(BodyId selfBody, BodyId companionBody) {
        clearCompanionBinding();
        disableRuntime(selfBody, companionBody, true);
    }

    /**
     * Stores a disabled config for the given bodies, releases auto-lock, control and handle,
     * optionally removes the owned constraints, and publishes zeroed, disconnected status.
     */
    private void disableRuntime(BodyId selfBody, BodyId companionBody, boolean removeConstraints) {
        config.set(DynamicLinearActuatorConfig.disabled(selfBody, companionBody, ownerPos()));
        resetAutoLockState();
        removeSubmittedControl();
        genericHandle.set(null);
        if (removeConstraints) {
            removeOwnedConstraints();
        }
        publishRuntimeState(false, false, 0.0, 0.0, 0.0);
    }

    private void ensureLinearConstraint(
            BodyId selfBody,
            BodyId companionBody,
            CompanionPhysicsBlockEntity.ConnectionIntent intent
    ) {
        // Single linear-X constraint: each body's frame puts its slide direction on X, aligned by
        // leftDirection for this block and by the intent's alignment direction for the companion.
        GenericConstraintSpec spec = GenericConstraintSpecs.singleLinearX(
                selfBody,
                companionBody,
                selfJointAnchorModel(),
                companionJointAnchorModel(intent),
                frameFromPrimaryAndAlignment(slideDirection(), leftDirection()),
                frameFromPrimaryAndAlignment(intent.companionDirection(), intent.companionAlignmentDirection())
        );
        Optional<MotorizedGenericConstraintHandle> handle;
        // An unchanged spec with a live constraint reuses the existing handle; otherwise the
        // constraint is replaced and its handle is kept only if it is motorized.
        if (hasActiveConstraintSpec(LINEAR_CONSTRAINT, spec)) {
            handle = currentGenericHandle();
        } else {
            handle = replaceConstraint(LINEAR_CONSTRAINT, spec)
                    .flatMap(this::asMotorizedGenericHandle);
        }
        // A null or non-motorized result leaves genericHandle null. The contacts flag is pushed on
        // every tick the handle is valid, so toggling it needs no other path.
        MotorizedGenericConstraintHandle motorHandle = handle.orElse(null);
        genericHandle.set(motorHandle);
        if (motorHandle != null && motorHandle.isValid()) {
            motorHandle.setContactsEnabled(contactsEnabled);
        }
    }

    private void ensureLockConstraint(
            BodyId selfBody,
            BodyId companionBody,
            PhysicsBodyView selfView,
            PhysicsBodyView companionView,
            CompanionPhysicsBlockEntity.ConnectionIntent intent,
            DynamicLinearActuatorConfig actuatorConfig
    ) {
        // The anchor on this body moves along the slide direction by the measured distance, and
        // the relative orientation is conjugate(self) times companion, so the fixed constraint
        // freezes the current pose. At distance 2.5 the self anchor sits 2.5 along the slide
        // vector from the joint anchor.
        DynamicLinearActuatorMeasurement measurement = kinematics.measure(selfView, companionView, actuatorConfig);
        Vector3d lockedSelfAnchor = selfJointAnchorModel().fma(
                measurement.distance(),
                LinearActuatorKinematics.directionVector(slideDirection()),
                new Vector3d()
        );
        Quaterniond relativeOrientation = new Quaterniond(selfView.orientation()).conjugate().mul(companionView.orientation());
        FixedConstraintSpec spec = new FixedConstraintSpec(
                selfBody,
                companionBody,
                lockedSelfAnchor,
                companionJointAnchorModel(intent),
                relativeOrientation
        );
        // Left alone when the stored spec equals the new one and the constraint exists; any
        // difference, including a changed measured distance or orientation, replaces it.
        if (hasActiveConstraintSpec(LOCK_CONSTRAINT, spec)) {
            return;
        }
        replaceConstraint(LOCK_CONSTRAINT, spec);
    }

    /**
     * Captures this block's slide direction and joint anchor, the companion's direction and
     * anchor, and the current position mode.
     */
    private DynamicLinearActuatorConfig buildRuntimeConfig(
            BodyId selfBody,
            BodyId companionBody,
            CompanionPhysicsBlockEntity.ConnectionIntent intent
    ) {
        return new DynamicLinearActuatorConfig(
                selfBody,
                companionBody,
                ownerPos(),
                slideDirection(),
                intent.companionDirection(),
                selfJointAnchorModel(),
                companionJointAnchorModel(intent),
                positionMode
        );
    }

    /**
     * Follows the same resolution steps as reconcileRuntime, but each missing piece just yields
     * empty, and it looks the companion up with resolveExpectedCompanionBodyId instead of the
     * binding.
     */
    private Optional<DynamicLinearActuatorMeasurement> readLivePhysicsMeasurement() {
        Optional<CompanionPhysicsBlockEntity.ConnectionIntent> savedIntent = connectionIntent();
        if (savedIntent.isEmpty()) {
            return Optional.empty();
        }

        CompanionPhysicsBlockEntity.ConnectionIntent intent = savedIntent.get();
        BodyId selfBody = physicsBodyOrGroundId();
        Optional<BodyId> companionBodyOptional = resolveExpectedCompanionBodyId(intent);
        if (companionBodyOptional.isEmpty()) {
            return Optional.empty();
        }

        BodyId companionBody = companionBodyOptional.get();
        if (companionBody.equals(selfBody)) {
            return Optional.empty();
        }

        PhysicsBodyView selfView = readSelfPhysics();
        PhysicsBodyView companionView = SynaxisPhysics.runtime().read(companionBody).orElse(PhysicsBodyView.EMPTY);
        if (selfView.isEmpty() || companionView.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(kinematics.measure(
                selfView,
                companionView,
                buildRuntimeConfig(selfBody, companionBody, intent)
        ));
    }

    /**
     * When the companion body changes, the submission is removed from the old body first. Control
     * is resubmitted every tick with this block's position as owner.
     */
    private void submitControl(BodyId companionBody) {
        WorldBlockPos owner = ownerPos();
        if (submittedBody != null && !submittedBody.equals(companionBody)) {
            SynaxisPhysics.runtime().removeControl(submittedBody, owner);
        }
        SynaxisPhysics.runtime().submitControl(companionBody, owner, jointControl);
        submittedBody = companionBody;
    }

    /**
     * Null-safe; clears submittedBody so later calls do nothing until the next submit.
     */
    private void removeSubmittedControl() {
        if (submittedBody == null) {
            return;
        }
        SynaxisPhysics.runtime().removeControl(submittedBody, ownerPos());
        submittedBody = null;
    }

    /**
     * Removes the constraint only when a spec is stored; for the linear suffix the handle is
     * cleared regardless, so genericHandle is dropped along with it.
     */
    private void removeConstraintIfPresent(String suffix) {
        if (constraintSpec(suffix).isPresent()) {
            removeConstraint(suffix);
        }
        if (LINEAR_CONSTRAINT.equals(suffix)) {
            genericHandle.set(null);
        }
    }

    /**
     * Feeds the auto-lock state with the enable flag, mode, target, measured distance and
     * thresholds, and queues AUTO_LOCK_ACTIVE only when its result flips. The returned value is
     * manual OR auto, so a manual request locks whatever auto-lock decides.
     */
    private boolean updateAutoLockState(
            DynamicLinearActuatorConfig actuatorConfig,
            DynamicLinearActuatorMeasurement measurement
    ) {
        boolean previous = autoLock.active();
        boolean autoRequested = autoLock.update(
                autoLockEnabled,
                actuatorConfig.positionMode(),
                target.current(),
                measurement.distance(),
                autoLockPositionEnterThreshold,
                autoLockPositionExitThreshold,
                autoLockSpeedTargetThreshold
        );
        if (previous != autoRequested) {
            queueDirty(AUTO_LOCK_ACTIVE);
        }
        return lockRequested || autoRequested;
    }

    /**
     * Queues AUTO_LOCK_ACTIVE only when reset returns true.
     */
    private void resetAutoLockState() {
        if (autoLock.reset()) {
            queueDirty(AUTO_LOCK_ACTIVE);
        }
    }

    /**
     * Booleans are compared directly. Doubles go through sanitizeFinite with 0.0 as fallback and
     * then their epsilon trackers, so a NaN speed publishes as 0.0 and sub-epsilon changes mark
     * nothing.
     */
    private void publishRuntimeState(boolean connected, boolean lockActive, double distance, double speed, double commandedPosition) {
        if (this.connected != connected) {
            this.connected = connected;
            queueDirty(CONNECTED);
        }
        if (this.lockActive != lockActive) {
            this.lockActive = lockActive;
            queueDirty(LOCK_ACTIVE);
        }
        currentDistance.set(sanitizeFinite(distance, 0.0));
        if (currentDistance.changed()) {
            currentDistance.poll();
            queueDirty(CURRENT_DISTANCE);
        }
        currentSpeed.set(sanitizeFinite(speed, 0.0));
        if (currentSpeed.changed()) {
            currentSpeed.poll();
            queueDirty(CURRENT_SPEED);
        }
        this.commandedPosition.set(sanitizeFinite(commandedPosition, 0.0));
        if (this.commandedPosition.changed()) {
            this.commandedPosition.poll();
            queueDirty(COMMANDED_POSITION);
        }
    }

    /**
     * Reads and clears the pending request under the same lock as writePhysicsLockRequest, so a
     * write cannot slip in between the read and the clear.
     */
    private void consumePendingLockRequest() {
        Boolean pending;
        synchronized (this) {
            pending = pendingLockRequest;
            pendingLockRequest = null;
        }
        if (pending == null) {
            return;
        }
        setLockRequested(pending);
    }

    /**
     * Server only. The first call registers a port for this block under plantEndpointId; later
     * calls refresh with a new port object carrying the same id.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        HydraulicLinearActuatorPlantPort plantPort = new HydraulicLinearActuatorPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    /**
     * Does nothing off the server or when no port is registered; clearing the flag makes a later
     * refreshPlantRegistration register afresh.
     */
    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    /**
     * Publishes targets that writePhysicsTarget stored without marking them dirty.
     */
    private void publishRuntimeControlInputs() {
        if (target.changed()) {
            target.poll();
            markStateDirty(TARGET);
        }
    }

    /**
     * Builds a new snapshot object from the current fields and swaps it in with a single reference
     * set.
     */
    private void refreshJointConfig() {
        jointConfig.set(new DynamicLinearActuatorJointConfig(
                contactsEnabled,
                jointGainP,
                jointGainD,
                hasMaxForce,
                maxForce,
                minExtension,
                maxExtension
        ));
    }

    /**
     * Reads the replicated CURRENT_DISTANCE and clamps it to ±32. The first call snaps to that
     * value instead of animating from the initial one, and each later tick chases it exponentially
     * at rate 0.5.
     */
    private void tickClientAnimation() {
        float targetDistance = getState(CURRENT_DISTANCE).floatValue();
        targetDistance = Mth.clamp(targetDistance, -CLIENT_MAX_RENDER_DISTANCE, CLIENT_MAX_RENDER_DISTANCE);
        if (!clientAnimatedDistanceInitialized) {
            clientAnimatedDistance.startWithValue(targetDistance);
            clientAnimatedDistanceInitialized = true;
            return;
        }
        clientAnimatedDistance.chase(targetDistance, CLIENT_DISTANCE_CHASE, LerpedFloat.Chaser.EXP);
        clientAnimatedDistance.tickChaser();
    }

    /**
     * Looks up the live linear constraint in the physics registry and keeps it only if it is
     * motorized.
     */
    private Optional<MotorizedGenericConstraintHandle> currentGenericHandle() {
        return SynaxisPhysics.constraints()
                .get(constraintKey(LINEAR_CONSTRAINT))
                .flatMap(this::asMotorizedGenericHandle);
    }

    private Optional<MotorizedGenericConstraintHandle> asMotorizedGenericHandle(ConstraintHandle handle) {
        return handle instanceof MotorizedGenericConstraintHandle motorHandle
                ? Optional.of(motorHandle)
                : Optional.empty();
    }

    /**
     * Requires both an equal stored spec and a constraint present in the registry, so a constraint
     * missing from the registry is rebuilt even if its spec is still stored.
     */
    private boolean hasActiveConstraintSpec(String suffix, Object spec) {
        return constraintSpec(suffix)
                .filter(spec::equals)
                .isPresent()
                && SynaxisPhysics.constraints().get(constraintKey(suffix)).isPresent();
    }

    /**
     * Non-finite targets become 0.0; the tracker decides whether this counts as a change.
     */
    private void updateTarget(double value) {
        target.set(sanitizeFinite(value, 0.0));
    }

    /**
     * Apply methods only store the value, refreshing the joint config where relevant; the schema
     * binding and the setters both call them, and marking dirty is left to the setters.
     */
    private void applyPositionMode(boolean value) {
        positionMode = value;
    }

    /**
     * Seeds the tracker rather than calling set as updateTarget does.
     */
    private void applyTarget(double value) {
        target.seed(sanitizeFinite(value, 0.0));
    }

    private void applyLockRequested(boolean value) {
        lockRequested = value;
    }

    private void applyAutoLockEnabled(boolean value) {
        autoLockEnabled = value;
    }

    /**
     * Invalid input falls back to the default here, unlike the setter, which falls back to the
     * current value.
     */
    private void applyAutoLockPositionEnterThreshold(double value) {
        autoLockPositionEnterThreshold = sanitizeNonNegativeFinite(value, DEFAULT_AUTO_LOCK_POSITION_ENTER_THRESHOLD);
    }

    /**
     * Kept at or above the enter threshold. Invalid input falls back to the larger of the enter
     * threshold and the default exit, so enter 0.1 with NaN stores 0.1.
     */
    private void applyAutoLockPositionExitThreshold(double value) {
        double fallback = Math.max(autoLockPositionEnterThreshold, DEFAULT_AUTO_LOCK_POSITION_EXIT_THRESHOLD);
        autoLockPositionExitThreshold = Math.max(
                autoLockPositionEnterThreshold,
                sanitizeNonNegativeFinite(value, fallback)
        );
    }

    private void applyAutoLockSpeedTargetThreshold(double value) {
        autoLockSpeedTargetThreshold = sanitizeNonNegativeFinite(value, DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD);
    }

    /**
     * Each joint-related apply rebuilds the snapshot so the joint control sees the change.
     */
    private void applyContactsEnabled(boolean value) {
        contactsEnabled = value;
        refreshJointConfig();
    }

    private void applyJointGainP(double value) {
        jointGainP = sanitizeFinite(value, jointGainP);
        refreshJointConfig();
    }

    private void applyJointGainD(double value) {
        jointGainD = sanitizeFinite(value, jointGainD);
        refreshJointConfig();
    }

    private void applyHasMaxForce(boolean value) {
        hasMaxForce = value;
        refreshJointConfig();
    }

    /**
     * Clamped to at least 0.0, matching setMaxForce.
     */
    private void applyMaxForce(double value) {
        maxForce = Math.max(0.0, sanitizeFinite(value, maxForce));
        refreshJointConfig();
    }

    private void applyMinExtension(double value) {
        minExtension = sanitizeFinite(value, minExtension);
        refreshJointConfig();
    }

    private void applyMaxExtension(double value) {
        maxExtension = sanitizeFinite(value, maxExtension);
        refreshJointConfig();
    }

    /**
     * Runs the schema's validator for the key, so an invalid command value such as NaN for TARGET
     * or -1 for a threshold is caught before the setter runs.
     */
    private <T> void validateStateValue(StateKey<T> key, T value) {
        state().schema().require(key).validate(value);
    }

    /**
     * Validator for finite doubles; null counts as invalid.
     */
    private boolean isFinite(Double value) {
        return value != null && Double.isFinite(value);
    }

    private boolean isNonNegativeFinite(Double value) {
        return value != null && Double.isFinite(value) && value >= 0.0;
    }

    /**
     * Returns the fallback for negative, NaN or infinite input; 0.0 itself is accepted.
     */
    private double sanitizeNonNegativeFinite(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    /**
     * Joint anchor on this block: the center of the neighbouring block in the assembly direction,
     * shifted by selfOffset.
     */
    @Override
    protected Vector3d selfJointAnchorModel() {
        Vec3 center = getBlockPos().relative(assemblyDirection()).getCenter();
        return new Vector3d(center.x, center.y, center.z).add(selfOffset());
    }

    /**
     * Companion anchor: the center of the intent's target block, shifted by companionOffset.
     */
    protected Vector3d companionJointAnchorModel(CompanionPhysicsBlockEntity.ConnectionIntent intent) {
        Vec3 center = intent.target().getCenter();
        return new Vector3d(center.x, center.y, center.z).add(companionOffset());
    }

    /**
     * The local motor axis is the slide direction's vector.
     */
    @Override
    protected Vector3d selfMotorAxisLocal() {
        return LinearActuatorKinematics.directionVector(slideDirection());
    }

    /**
     * Redirect events rerun the full reconcile immediately instead of waiting for the tick.
     */
    @Override
    protected void reconcileCompanionRedirectRuntime() {
        reconcileRuntime();
    }

    /**
     * Full teardown: drops a queued lock request and releases auto-lock, control, constraints,
     * handle and binding, plus the intent when asked. It then resets config, telemetry and
     * published status so nothing stale remains.
     */
    @Override
    protected void clearMotorConnection(boolean clearIntent) {
        pendingLockRequest = null;
        resetAutoLockState();
        removeSubmittedControl();
        removeOwnedConstraints();
        genericHandle.set(null);
        clearCompanionBinding();
        if (clearIntent) {
            clearConnectionIntent();
        }
        BodyId selfBody = physicsBodyOrGroundId();
        config.set(DynamicLinearActuatorConfig.disabled(selfBody, selfBody, ownerPos()));
        telemetry.set(DynamicLinearActuatorTelemetry.EMPTY);
        publishRuntimeState(false, false, 0.0, 0.0, 0.0);
    }

    /**
     * Withdraws control and the plant port; unlike remove and destroy, it leaves the owned
     * constraints in place.
     */
    @Override
    public void invalidate() {
        removeSubmittedControl();
        unregisterPlant();
        super.invalidate();
    }

    /**
     * Releases everything this block put into the physics and Cimulink runtimes before the
     * superclass removal.
     */
    @Override
    public void remove() {
        removeSubmittedControl();
        unregisterPlant();
        removeOwnedConstraints();
        genericHandle.set(null);
        resetAutoLockState();
        super.remove();
    }

    /**
     * Performs the same cleanup as remove before the superclass destroy.
     */
    @Override
    public void destroy() {
        removeSubmittedControl();
        unregisterPlant();
        removeOwnedConstraints();
        genericHandle.set(null);
        resetAutoLockState();
        super.destroy();
    }

    /**
     * The slide axis is the block's facing from getDirection; subclasses can override it.
     */
    protected Direction slideDirection() {
        return getDirection();
    }

    /**
     * Builds an orthonormal frame as a quaternion: X is the primary direction (UP when null), Y is
     * the alignment with its X component removed, and Z is X cross Y. If the primary maps to +X
     * and the alignment to +Y, the result is the identity.
     */
    private static Quaterniond frameFromPrimaryAndAlignment(Direction primary, Direction alignment) {
        Direction sanitizedPrimary = primary == null ? Direction.UP : primary;
        Vector3d xAxis = LinearActuatorKinematics.directionVector(sanitizedPrimary);
        // A zero-length primary vector yields the identity rotation.
        if (xAxis.lengthSquared() < 1.0e-12) {
            return new Quaterniond();
        }
        xAxis.normalize();

        // A null alignment uses the default alignment for the primary.
        Direction sanitizedAlignment = alignment == null ? defaultAlignmentDirection(sanitizedPrimary) : alignment;
        Vector3d yAxis = LinearActuatorKinematics.directionVector(sanitizedAlignment);
        // Gram-Schmidt step: y -= (y·x)x removes the part along x. An alignment parallel to the
        // primary, such as DOWN against UP, leaves a zero vector, and the default alignment is
        // tried instead.
        yAxis.fma(-yAxis.dot(xAxis), xAxis);
        if (yAxis.lengthSquared() < 1.0e-12) {
            yAxis = LinearActuatorKinematics.directionVector(defaultAlignmentDirection(sanitizedPrimary));
            yAxis.fma(-yAxis.dot(xAxis), xAxis);
        }
        // If even the default alignment is parallel, only the X axis can be honoured, so the
        // shortest rotation from +X onto it is used.
        if (yAxis.lengthSquared() < 1.0e-12) {
            return new Quaterniond().rotationTo(new Vector3d(1.0, 0.0, 0.0), xAxis);
        }
        yAxis.normalize();
        // Z completes a right-handed basis; the guard falls back to the X-only rotation if the
        // cross product is degenerate.
        Vector3d zAxis = new Vector3d(xAxis).cross(yAxis);
        if (zAxis.lengthSquared() < 1.0e-12) {
            return new Quaterniond().rotationTo(new Vector3d(1.0, 0.0, 0.0), xAxis);
        }
        zAxis.normalize();
        // The columns are the frame axes in world terms, so the matrix rotates local X, Y and Z
        // onto them; the quaternion is normalized again after conversion.
        Matrix3d basis = new Matrix3d()
                .setColumn(0, xAxis)
                .setColumn(1, yAxis)
                .setColumn(2, zAxis);
        return new Quaterniond().setFromNormalized(basis).normalize();
    }

    /**
     * Returned by readLivePlantSample: distance and speed come from a fresh measurement, connected
     * is true when one was possible, and locked is the last published lock status.
     */
    public record HydraulicLinearActuatorPlantSample(
            double distance,
            double speed,
            boolean connected,
            boolean locked
    ) {
    }

}
