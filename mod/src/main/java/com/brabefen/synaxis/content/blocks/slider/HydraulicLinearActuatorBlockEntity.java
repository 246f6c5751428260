/*
 * Runs a hydraulic linear actuator that joins this block's physics body to a companion body. Each
 * server tick it applies any queued lock request, publishes target changes, and reconciles the
 * physics runtime. Reconciling either places a fixed lock constraint, or keeps a single-axis
 * linear constraint and submits a joint control that drives the companion along the slide axis.
 * After that it refreshes this block's plant port in the Cimulink level runtime. Settings flow
 * through state keys, commands, redstone slots and UI pages into sanitizing setters, and every
 * joint-related setting change rebuilds an atomic joint-config snapshot that the joint control
 * reads. On the client, the synced distance is only smoothed for rendering.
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
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpecs;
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
 * Serves as a plant endpoint by handing out plantEndpointId, which is fixed when the object is
 * created. Extends the companion-jointed base, which supplies the connection intent, companion
 * binding, constraint bookkeeping and physics body lookups used throughout.
 */
public class HydraulicLinearActuatorBlockEntity extends AbstractCompanionJointedBlockEntity implements PlantEndpointProvider {

    /**
     * Suffix passed to constraintKey, constraintSpec, replaceConstraint and removeConstraint for
     * the sliding joint. Reconcile removes this one whenever it places the lock constraint, so the
     * two never stay together after a tick.
     */
    private static final String LINEAR_CONSTRAINT = "linear";
    /**
     * Suffix for the fixed constraint that freezes the pair at its measured extension and relative
     * orientation while a lock is in effect.
     */
    private static final String LOCK_CONSTRAINT = "lock";
    /**
     * Change threshold shared by the published double trackers and the double setters. For
     * example, moving a gain from 1200.0 to 1200.0000005 differs by less than 1.0e-6, so it counts
     * as no change and nothing is marked dirty.
     */
    private static final double EPSILON = 1.0e-6;
    /**
     * Defaults used both for the threshold fields and as fallbacks when an apply method gets a
     * negative or non-finite value. Exit (0.05) starts above enter (0.025), which satisfies the
     * rule the setters keep that exit is never below enter.
     */
    private static final double DEFAULT_AUTO_LOCK_POSITION_ENTER_THRESHOLD = 0.025;
    private static final double DEFAULT_AUTO_LOCK_POSITION_EXIT_THRESHOLD = 0.05;
    private static final double DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD = 0.01;
    /**
     * Speed handed to the client LerpedFloat exponential chaser on each client tick.
     */
    private static final float CLIENT_DISTANCE_CHASE = 0.5F;
    /**
     * Bounds the synced distance before it is animated, so a value of 40 renders as 32 and -50 as
     * -32.
     */
    private static final float CLIENT_MAX_RENDER_DISTANCE = 32.0F;

    /**
     * Persistent, editable settings. Each one is bound in defineCompanionState and has a matching
     * command key below.
     */
    public static final StateKey<Boolean> POSITION_MODE = StateKey.bool(
            Synaxis.id("hydraulic_linear_actuator/position_mode"),
            true
    );
    public static final StateKey<Double> TARGET = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/target"),
            0.0
    );
    public static final StateKey<Boolean> LOCK_REQUESTED = StateKey.bool(
            Synaxis.id("hydraulic_linear_actuator/lock_requested"),
            false
    );
    public static final StateKey<Boolean> AUTO_LOCK_ENABLED = StateKey.bool(
            Synaxis.id("hydraulic_linear_actuator/auto_lock_enabled"),
            false
    );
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
    public static final StateKey<Boolean> CONTACTS_ENABLED = StateKey.bool(
            Synaxis.id("hydraulic_linear_actuator/contacts_enabled"),
            false
    );
    public static final StateKey<Double> JOINT_GAIN_P = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/joint_gain_p"),
            80.0
    );
    public static final StateKey<Double> JOINT_GAIN_D = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/joint_gain_d"),
            8.0
    );
    public static final StateKey<Boolean> HAS_MAX_FORCE = StateKey.bool(
            Synaxis.id("hydraulic_linear_actuator/has_max_force"),
            false
    );
    public static final StateKey<Double> MAX_FORCE = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/max_force"),
            0.0
    );
    public static final StateKey<Double> MIN_EXTENSION = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/min_extension"),
            -16.0
    );
    public static final StateKey<Double> MAX_EXTENSION = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/max_extension"),
            16.0
    );

    /**
     * Runtime status keys. They are computed on the server, never edited, and replicated to
     * clients for display. CURRENT_DISTANCE also feeds rendering.
     */
    public static final StateKey<Boolean> CONNECTED = StateKey.bool(
            Synaxis.id("hydraulic_linear_actuator/connected"),
            false
    );
    public static final StateKey<Boolean> LOCK_ACTIVE = StateKey.bool(
            Synaxis.id("hydraulic_linear_actuator/lock_active"),
            false
    );
    public static final StateKey<Boolean> AUTO_LOCK_ACTIVE = StateKey.bool(
            Synaxis.id("hydraulic_linear_actuator/auto_lock_active"),
            false
    );
    public static final StateKey<Double> CURRENT_DISTANCE = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/current_distance"),
            0.0
    );
    public static final StateKey<Double> CURRENT_SPEED = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/current_speed"),
            0.0
    );
    public static final StateKey<Double> COMMANDED_POSITION = StateKey.doubleKey(
            Synaxis.id("hydraulic_linear_actuator/commanded_position"),
            0.0
    );

    /**
     * Each command key comes from its state key through CommandKey.fromState and is handled in
     * defineCompanionCommands by the matching public setter.
     */
    public static final CommandKey<Boolean> SET_POSITION_MODE = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_position_mode"),
            POSITION_MODE
    );
    public static final CommandKey<Double> SET_TARGET = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_target"),
            TARGET
    );
    public static final CommandKey<Boolean> SET_LOCK_REQUESTED = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_lock_requested"),
            LOCK_REQUESTED
    );
    public static final CommandKey<Boolean> SET_AUTO_LOCK_ENABLED = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_auto_lock_enabled"),
            AUTO_LOCK_ENABLED
    );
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
    public static final CommandKey<Boolean> SET_CONTACTS_ENABLED = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_contacts_enabled"),
            CONTACTS_ENABLED
    );
    public static final CommandKey<Double> SET_JOINT_GAIN_P = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_joint_gain_p"),
            JOINT_GAIN_P
    );
    public static final CommandKey<Double> SET_JOINT_GAIN_D = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_joint_gain_d"),
            JOINT_GAIN_D
    );
    public static final CommandKey<Boolean> SET_HAS_MAX_FORCE = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_has_max_force"),
            HAS_MAX_FORCE
    );
    public static final CommandKey<Double> SET_MAX_FORCE = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_max_force"),
            MAX_FORCE
    );
    public static final CommandKey<Double> SET_MIN_EXTENSION = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_min_extension"),
            MIN_EXTENSION
    );
    public static final CommandKey<Double> SET_MAX_EXTENSION = CommandKey.fromState(
            Synaxis.id("hydraulic_linear_actuator/set_max_extension"),
            MAX_EXTENSION
    );

    /**
     * Volatile so that reads from outside the server thread see the latest value. It is copied
     * into each config built by buildRuntimeConfig.
     */
    private volatile boolean positionMode = true;

    /**
     * Holds the requested position or speed. updateTarget writes it from commands, redstone and
     * writePhysicsTarget. The joint control reads it through target::current. Its change flag is
     * cleared either by setTarget or by publishRuntimeControlInputs on the next server tick.
     */
    private final PublishedDoubleTracker target = PublishedDoubleTracker.epsilon(0.0, EPSILON);

    /**
     * Manual lock request. It is combined with the auto-lock result in updateAutoLockState, so
     * either one alone is enough to lock.
     */
    private boolean lockRequested;
    private boolean autoLockEnabled;
    /**
     * Auto-lock thresholds passed to autoLock.update each reconcile. The setters and apply methods
     * keep the exit threshold at or above the enter threshold.
     */
    private double autoLockPositionEnterThreshold = DEFAULT_AUTO_LOCK_POSITION_ENTER_THRESHOLD;
    private double autoLockPositionExitThreshold = DEFAULT_AUTO_LOCK_POSITION_EXIT_THRESHOLD;
    private double autoLockSpeedTargetThreshold = DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD;
    /**
     * The next group of fields is copied into the joint config by refreshJointConfig.
     * contactsEnabled, minExtension and maxExtension also shape the linear constraint
     * configuration.
     */
    private boolean contactsEnabled;
    private double jointGainP = 1200.0;
    private double jointGainD = 50.0;
    private boolean hasMaxForce;
    private double maxForce;
    /**
     * Extension bounds. Neither the setters nor the apply methods enforce their order;
     * linearConstraintConfiguration swaps them if max ends up below min.
     */
    private double minExtension = 0.0;
    private double maxExtension = 16.0;

    /**
     * Runtime status. It changes only in publishRuntimeState, which queues the matching status key
     * when a value moves.
     */
    private boolean connected;
    private boolean lockActive;
    /**
     * These trackers use the same 1.0e-6 threshold, so tiny physics jitter in distance, speed or
     * command does not re-sync the UI every tick.
     */
    private final PublishedDoubleTracker currentDistance = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private final PublishedDoubleTracker currentSpeed = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private final PublishedDoubleTracker commandedPosition = PublishedDoubleTracker.epsilon(0.0, EPSILON);

    /**
     * Auto-lock state machine. update gives the current auto-lock decision and active reports it
     * for AUTO_LOCK_ACTIVE; reset clears it when the runtime is disabled or auto lock is turned
     * off.
     */
    private final DynamicLinearActuatorAutoLockState autoLock = new DynamicLinearActuatorAutoLockState();
    private final LinearActuatorKinematics kinematics = new LinearActuatorKinematics();
    /**
     * Runtime config shared with the joint control. It stays null until the first reconcile or
     * clearMotorConnection sets it. After that it is either a live config for the current body
     * pair or a disabled one.
     */
    private final AtomicReference<DynamicLinearActuatorConfig> config = new AtomicReference<>();
    /**
     * Tuning snapshot shared with the joint control. It starts as DEFAULT and is replaced by the
     * constructor and by every joint-related apply method.
     */
    private final AtomicReference<DynamicLinearActuatorJointConfig> jointConfig =
            new AtomicReference<>(DynamicLinearActuatorJointConfig.DEFAULT);
    /**
     * Joint control output shared with reconcile, which publishes its commandedPosition.
     * clearMotorConnection resets it to EMPTY.
     */
    private final AtomicReference<DynamicLinearActuatorTelemetry> telemetry =
            new AtomicReference<>(DynamicLinearActuatorTelemetry.EMPTY);
    /**
     * Control submitted to the companion body's physics runtime. It receives the shared config,
     * joint config and telemetry references, a live view of the target, and the linear constraint
     * key, which is looked up lazily each time it is needed.
     */
    private final DynamicLinearActuatorJointControl jointControl =
            new DynamicLinearActuatorJointControl(
                    config,
                    jointConfig,
                    () -> constraintKey(LINEAR_CONSTRAINT),
                    target::current,
                    kinematics,
                    telemetry
            );
    /**
     * Client-only smoothed copy of the synced distance, read by animatedDistance.
     */
    private final LerpedFloat clientAnimatedDistance = LerpedFloat.linear();

    /**
     * Body that currently holds this block's control, or null when none is submitted.
     * submitControl uses it to pull the control off a previous companion before moving it to a new
     * one.
     */
    @Nullable
    private BodyId submittedBody;
    /**
     * Single-slot mailbox for lock requests from writePhysicsLockRequest. It is accessed under
     * this object's monitor, and null means nothing is pending.
     */
    @Nullable
    private volatile Boolean pendingLockRequest;
    /**
     * Random per instance and final, so it stays the same for as long as this block entity exists.
     * The same id is used to register, refresh and unregister the plant port.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Chooses between registering and refreshing the plant port in refreshPlantRegistration, and
     * stops unregisterPlant from acting when nothing was registered.
     */
    private boolean plantRegistered;
    /**
     * False until the first client tick, which snaps the animation to the synced distance instead
     * of chasing toward it from zero.
     */
    private boolean clientAnimatedDistanceInitialized;

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    /**
     * Rebuilds the joint config right away, so the snapshot matches this class's field
     * initializers instead of DEFAULT before any state is loaded.
     */
    public HydraulicLinearActuatorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        refreshJointConfig();
    }

    /**
     * Uses the registered block entity type for this actuator.
     */
    public HydraulicLinearActuatorBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.HYDRAULIC_LINEAR_ACTUATOR.get(), pos, state);
    }

    /**
     * Adds the base motor fields, then this actuator's fields. Setting fields bind a getter and an
     * apply method; the apply methods only store values and rebuild the joint config, and dirty
     * marking is left to the public setters. Validators reject null and non-finite doubles, and
     * also negative values for the three auto-lock thresholds.
     */
    @Override
    protected void defineCompanionState(StateSchema.Builder builder) {
        defineCompanionMotorBaseState(builder);

        builder.field(POSITION_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::positionMode, this::applyPositionMode);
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

        // Runtime status is read-only and server-only. REPLICA_ONLY applies synced values only on
        // replicas, so clients display what the server computed without feeding it back.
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
        // Also synced to the render target, because tickClientAnimation reads this value through
        // getState to drive the animated distance.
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
     * Every handler follows the same order: check that the field is editable, run the schema's
     * validator for the key, then call the public setter. The setter sanitizes the value again and
     * marks the state dirty only on a real change.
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
     * Exposes the target as an analog slot and the manual lock as a boolean slot. Both route into
     * the same setters the commands use. Suggested ranges are display hints and are not enforced
     * here.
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
     * Builds the control, joint and status pages. The control page holds the mode, target and lock
     * settings; the joint page holds the gains, force limit, extension limits and contacts; the
     * status page holds the read-only runtime keys. The base class adds the device name, motor
     * action and geometry sections.
     */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui)
                .group("control", SynaxisUiText.text("common.group.control"))
                .toggle(POSITION_MODE).id("position_mode").label(SynaxisUiText.text("hydraulic_linear_actuator.field.position_mode")).labelTooltipKey("hydraulic_linear_actuator.field.position_mode.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.position_mode.value_tooltip").command(SET_POSITION_MODE)
                .number(TARGET).id("target").label(SynaxisUiText.text("hydraulic_linear_actuator.field.target")).labelTooltipKey("hydraulic_linear_actuator.field.target.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.target.value_tooltip").format("%.3f").command(SET_TARGET)
                .toggle(LOCK_REQUESTED).id("lock_requested").label(SynaxisUiText.text("hydraulic_linear_actuator.field.lock")).labelTooltipKey("hydraulic_linear_actuator.field.lock_requested.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.lock_requested.value_tooltip").command(SET_LOCK_REQUESTED)
                .toggle(AUTO_LOCK_ENABLED).id("auto_lock_enabled").label(SynaxisUiText.text("hydraulic_linear_actuator.field.auto_lock")).labelTooltipKey("hydraulic_linear_actuator.field.auto_lock_enabled.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.auto_lock_enabled.value_tooltip").command(SET_AUTO_LOCK_ENABLED)
                .number(AUTO_LOCK_POSITION_ENTER_THRESHOLD).id("auto_lock_position_enter_threshold").label(SynaxisUiText.text("hydraulic_linear_actuator.field.auto_lock_position_enter")).labelTooltipKey("hydraulic_linear_actuator.field.auto_lock_position_enter_threshold.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.auto_lock_position_enter_threshold.value_tooltip").format("%.4f").command(SET_AUTO_LOCK_POSITION_ENTER_THRESHOLD)
                .number(AUTO_LOCK_POSITION_EXIT_THRESHOLD).id("auto_lock_position_exit_threshold").label(SynaxisUiText.text("hydraulic_linear_actuator.field.auto_lock_position_exit")).labelTooltipKey("hydraulic_linear_actuator.field.auto_lock_position_exit_threshold.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.auto_lock_position_exit_threshold.value_tooltip").format("%.4f").command(SET_AUTO_LOCK_POSITION_EXIT_THRESHOLD)
                .number(AUTO_LOCK_SPEED_TARGET_THRESHOLD).id("auto_lock_speed_target_threshold").label(SynaxisUiText.text("hydraulic_linear_actuator.field.auto_lock_speed_target")).labelTooltipKey("hydraulic_linear_actuator.field.auto_lock_speed_target_threshold.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.auto_lock_speed_target_threshold.value_tooltip").format("%.4f").command(SET_AUTO_LOCK_SPEED_TARGET_THRESHOLD);
        ui.page("control", SynaxisUiText.text("common.page.control"));
        addCompanionMotorActionUi(ui);

        ui.page("joint",
                SynaxisUiText.text("dynamic_motor.group.joint"))
                .group("motor", SynaxisUiText.text("hydraulic_linear_actuator.group.motor"))
                .toggle(CONTACTS_ENABLED).id("contacts_enabled").label(SynaxisUiText.text("dynamic_motor.field.collision")).labelTooltipKey("hydraulic_linear_actuator.field.contacts_enabled.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.contacts_enabled.value_tooltip").command(SET_CONTACTS_ENABLED)
                .number(JOINT_GAIN_P).id("joint_gain_p").label(SynaxisUiText.text("common.field.pid_p")).labelTooltipKey("common.field.pid_p.label_tooltip").valueTooltipKey("common.field.pid_p.value_tooltip").format("%.3f").command(SET_JOINT_GAIN_P)
                .number(JOINT_GAIN_D).id("joint_gain_d").label(SynaxisUiText.text("common.field.pid_d")).labelTooltipKey("common.field.pid_d.label_tooltip").valueTooltipKey("common.field.pid_d.value_tooltip").format("%.3f").command(SET_JOINT_GAIN_D)
                .toggle(HAS_MAX_FORCE).id("has_max_force").label(SynaxisUiText.text("hydraulic_linear_actuator.field.force_limit")).labelTooltipKey("hydraulic_linear_actuator.field.has_max_force.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.has_max_force.value_tooltip").command(SET_HAS_MAX_FORCE)
                .number(MAX_FORCE).id("max_force").label(SynaxisUiText.text("hydraulic_linear_actuator.field.max_force")).labelTooltipKey("hydraulic_linear_actuator.field.max_force.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.max_force.value_tooltip").format("%.3f").command(SET_MAX_FORCE)
                .number(MIN_EXTENSION).id("min_extension").label(SynaxisUiText.text("hydraulic_linear_actuator.field.min")).labelTooltipKey("hydraulic_linear_actuator.field.min_extension.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.min_extension.value_tooltip").format("%.3f").command(SET_MIN_EXTENSION)
                .number(MAX_EXTENSION).id("max_extension").label(SynaxisUiText.text("hydraulic_linear_actuator.field.max")).labelTooltipKey("hydraulic_linear_actuator.field.max_extension.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.max_extension.value_tooltip").format("%.3f").command(SET_MAX_EXTENSION);
        // Shows the three auto-lock threshold rows only while auto lock is enabled.
        ui.behavior(LdLibUiBehaviors.showWhen(
                AUTO_LOCK_ENABLED,
                enabled -> Boolean.TRUE.equals(enabled),
                "auto_lock_position_enter_threshold",
                "auto_lock_position_exit_threshold",
                "auto_lock_speed_target_threshold"
        ));
        // Switches the target label text depending on whether position mode is on.
        ui.behavior(LdLibUiBehaviors.setLabelTextWhen(
                POSITION_MODE,
                "target_label",
                positionMode -> Boolean.TRUE.equals(positionMode)
                        ? SynaxisUiText.text("hydraulic_linear_actuator.field.target_position")
                        : SynaxisUiText.text("hydraulic_linear_actuator.field.target_speed")
        ));
        addCompanionMotorGeometryUi(ui);

        ui.page("status",
                SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(CONNECTED).id("connected").label(SynaxisUiText.text("dynamic_motor.field.connected")).labelTooltipKey("hydraulic_linear_actuator.field.connected.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.connected.value_tooltip")
                .readonly(LOCK_ACTIVE).id("lock_active").label(SynaxisUiText.text("dynamic_motor.field.locked")).labelTooltipKey("hydraulic_linear_actuator.field.lock_active.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.lock_active.value_tooltip")
                .readonly(AUTO_LOCK_ACTIVE).id("auto_lock_active").label(SynaxisUiText.text("hydraulic_linear_actuator.field.auto_locked")).labelTooltipKey("hydraulic_linear_actuator.field.auto_lock_active.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.auto_lock_active.value_tooltip")
                .readonly(CURRENT_DISTANCE).id("current_distance").label(SynaxisUiText.text("hydraulic_linear_actuator.field.distance")).labelTooltipKey("hydraulic_linear_actuator.field.current_distance.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.current_distance.value_tooltip")
                .readonly(CURRENT_SPEED).id("current_speed").label(SynaxisUiText.text("dynamic_motor.field.speed")).labelTooltipKey("hydraulic_linear_actuator.field.current_speed.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.current_speed.value_tooltip")
                .readonly(COMMANDED_POSITION).id("commanded_position").label(SynaxisUiText.text("hydraulic_linear_actuator.field.command")).labelTooltipKey("hydraulic_linear_actuator.field.commanded_position.label_tooltip").valueTooltipKey("hydraulic_linear_actuator.field.commanded_position.value_tooltip");
    }

    /**
     * Order matters. A queued lock request is applied before reconcile, so it affects the
     * constraints in the same tick. Physics-written target changes are published before reconcile
     * runs. The plant port is refreshed last, after this tick's runtime state is published.
     */
    @Override
    protected void companionServerTick() {
        consumePendingLockRequest();
        publishRuntimeControlInputs();
        reconcileRuntime();
        refreshPlantRegistration();
    }

    /**
     * On the client, only the distance animation is advanced.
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

    /**
     * Returns the tracker's current value, which can include a physics write that
     * publishRuntimeControlInputs has not yet marked dirty.
     */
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
     * Comes from the auto-lock state object rather than a stored field, so it reflects the latest
     * update or reset.
     */
    public boolean autoLockActive() {
        return autoLock.active();
    }

    public double currentDistance() {
        return currentDistance.current();
    }

    /**
     * Returns the client-smoothed distance, interpolated between ticks by partialTicks.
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
     * Measures the physics bodies live instead of returning the published fields. When no
     * measurement is possible it reports disconnected with zero distance and speed. The lock flag,
     * however, is the last value published by reconcile.
     */
    public HydraulicLinearActuatorPlantSample readLivePlantSample() {
        Optional<DynamicLinearActuatorMeasurement> measurement = readLivePhysicsMeasurement();
        boolean connected = measurement.isPresent();
        double distance = measurement.map(DynamicLinearActuatorMeasurement::distance).orElse(0.0);
        double speed = measurement.map(DynamicLinearActuatorMeasurement::speed).orElse(0.0);
        return new HydraulicLinearActuatorPlantSample(
                distance,
                speed,
                connected,
                lockActive
        );
    }

    /**
     * The boolean setters share one pattern: return when the value is unchanged, otherwise apply
     * it and mark the key dirty.
     */
    public void setPositionMode(boolean value) {
        if (this.positionMode == value) {
            return;
        }

        applyPositionMode(value);
        markStateDirty(POSITION_MODE);
    }

    /**
     * updateTarget turns non-finite input into 0.0. If the tracker saw no change beyond epsilon,
     * nothing is marked. Otherwise poll clears the change flag so publishRuntimeControlInputs does
     * not mark TARGET a second time.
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
     * Reached from commands, redstone, and from consumePendingLockRequest on the server tick. The
     * new value takes effect at the next reconcile through updateAutoLockState.
     */
    public void setLockRequested(boolean value) {
        if (this.lockRequested == value) {
            return;
        }

        applyLockRequested(value);
        queueDirty(LOCK_REQUESTED);
    }

    /**
     * When auto lock is turned off, the auto-lock state is also reset. That way a lock held only
     * by auto lock is released at the next reconcile, unless the manual lock is set.
     */
    public void setAutoLockEnabled(boolean value) {
        if (this.autoLockEnabled == value) {
            return;
        }

        applyAutoLockEnabled(value);
        if (!value) {
            resetAutoLockState();
        }
        markStateDirty(AUTO_LOCK_ENABLED);
    }

    /**
     * Negative or non-finite input keeps the current value. Afterwards the exit threshold is
     * raised to match enter if it fell below it. For example, with enter 0.025 and exit 0.05,
     * setting enter to 0.08 also moves exit to 0.08. This check runs even when enter did not
     * change.
     */
    public void setAutoLockPositionEnterThreshold(double value) {
        double sanitized = sanitizeNonNegativeFinite(value, this.autoLockPositionEnterThreshold);
        if (Math.abs(this.autoLockPositionEnterThreshold - sanitized) >= EPSILON) {
            applyAutoLockPositionEnterThreshold(sanitized);
            markStateDirty(AUTO_LOCK_POSITION_ENTER_THRESHOLD);
        }

        if (this.autoLockPositionExitThreshold < this.autoLockPositionEnterThreshold) {
            applyAutoLockPositionExitThreshold(this.autoLockPositionEnterThreshold);
            markStateDirty(AUTO_LOCK_POSITION_EXIT_THRESHOLD);
        }
    }

    public void setAutoLockPositionExitThreshold(double value) {
        // Clamps the new value to at least the enter threshold. With enter 0.025, a request of
        // 0.01 becomes 0.025, and a NaN request keeps the current exit value before the clamp.
        double sanitized = Math.max(
                this.autoLockPositionEnterThreshold,
                sanitizeNonNegativeFinite(value, this.autoLockPositionExitThreshold)
        );
        if (Math.abs(this.autoLockPositionExitThreshold - sanitized) < EPSILON) {
            return;
        }

        applyAutoLockPositionExitThreshold(sanitized);
        markStateDirty(AUTO_LOCK_POSITION_EXIT_THRESHOLD);
    }

    /**
     * Negative or non-finite input keeps the current threshold. Changes smaller than epsilon are
     * ignored.
     */
    public void setAutoLockSpeedTargetThreshold(double value) {
        double sanitized = sanitizeNonNegativeFinite(value, this.autoLockSpeedTargetThreshold);
        if (Math.abs(this.autoLockSpeedTargetThreshold - sanitized) < EPSILON) {
            return;
        }

        applyAutoLockSpeedTargetThreshold(sanitized);
        markStateDirty(AUTO_LOCK_SPEED_TARGET_THRESHOLD);
    }

    public void setContactsEnabled(boolean value) {
        if (this.contactsEnabled == value) {
            return;
        }

        applyContactsEnabled(value);
        markStateDirty(CONTACTS_ENABLED);
    }

    /**
     * Non-finite input keeps the current gain. Negative gains are allowed through here and by the
     * schema validator.
     */
    public void setJointGainP(double value) {
        double sanitized = sanitizeFinite(value, this.jointGainP);
        if (Math.abs(this.jointGainP - sanitized) < EPSILON) {
            return;
        }

        applyJointGainP(sanitized);
        markStateDirty(JOINT_GAIN_P);
    }

    public void setJointGainD(double value) {
        double sanitized = sanitizeFinite(value, this.jointGainD);
        if (Math.abs(this.jointGainD - sanitized) < EPSILON) {
            return;
        }

        applyJointGainD(sanitized);
        markStateDirty(JOINT_GAIN_D);
    }

    public void setHasMaxForce(boolean value) {
        if (this.hasMaxForce == value) {
            return;
        }

        applyHasMaxForce(value);
        markStateDirty(HAS_MAX_FORCE);
    }

    /**
     * Non-finite input keeps the current limit, and negative values are raised to zero. For
     * example, -5 becomes 0.0.
     */
    public void setMaxForce(double value) {
        double sanitized = Math.max(0.0, sanitizeFinite(value, this.maxForce));
        if (Math.abs(this.maxForce - sanitized) < EPSILON) {
            return;
        }

        applyMaxForce(sanitized);
        markStateDirty(MAX_FORCE);
    }

    /**
     * Only finite input is accepted. Order against maxExtension is not checked here.
     */
    public void setMinExtension(double value) {
        double sanitized = sanitizeFinite(value, this.minExtension);
        if (Math.abs(this.minExtension - sanitized) < EPSILON) {
            return;
        }

        applyMinExtension(sanitized);
        markStateDirty(MIN_EXTENSION);
    }

    public void setMaxExtension(double value) {
        double sanitized = sanitizeFinite(value, this.maxExtension);
        if (Math.abs(this.maxExtension - sanitized) < EPSILON) {
            return;
        }

        applyMaxExtension(sanitized);
        markStateDirty(MAX_EXTENSION);
    }

    /**
     * Only updates the tracker. The change is marked dirty on the next server tick by
     * publishRuntimeControlInputs, and the joint control sees the new value through
     * target::current.
     */
    public void writePhysicsTarget(double value, long sequence) {
        updateTarget(value);
    }

    /**
     * Only the latest request is kept. Several writes between two server ticks collapse into the
     * last one, which consumePendingLockRequest then applies.
     */
    public void writePhysicsLockRequest(boolean value, long sequence) {
        synchronized (this) {
            pendingLockRequest = value;
        }
    }

    /**
     * Per-tick state machine. It disables the runtime and either drops or keeps the intent when
     * the companion can't be used. Otherwise it builds a config, measures the pair, decides lock
     * versus drive, keeps exactly one of the two constraints, and publishes status.
     */
    private void reconcileRuntime() {
        BodyId selfBody = physicsBodyOrGroundId();
        Optional<CompanionPhysicsBlockEntity.ConnectionIntent> savedIntent = connectionIntent();
        // Without a saved intent or an expected companion UUID there is nothing to connect to, so
        // the runtime is torn down and the intent cleared.
        if (savedIntent.isEmpty() || expectedCompanionUuid().isEmpty()) {
            transitionToNone(selfBody, selfBody);
            return;
        }

        CompanionPhysicsBlockEntity.ConnectionIntent intent = savedIntent.get();
        Optional<AbstractCompanionJointedBlockEntity.ResolvedCompanionBinding> bindingOptional = resolveCompanionBinding(intent);
        // An unresolved binding only goes to pending, which keeps the intent so later ticks can
        // retry. It falls back to none only when the intent or UUID has disappeared during the
        // resolve.
        if (bindingOptional.isEmpty()) {
            if (connectionIntent().isPresent() && expectedCompanionUuid().isPresent()) {
                transitionToPending(selfBody, selfBody);
            } else {
                transitionToNone(selfBody, selfBody);
            }
            return;
        }

        BodyId companionBody = bindingOptional.get().companionBody();
        // A companion that resolves to this block's own body cannot form a joint, so the
        // connection is dropped entirely.
        if (companionBody.equals(selfBody)) {
            transitionToNone(selfBody, companionBody);
            return;
        }

        var selfView = readSelfPhysics();
        var companionView = SynaxisPhysics.runtime().read(companionBody).orElse(PhysicsBodyView.EMPTY);
        // The companion is known but has no live physics body. The binding is cleared and the
        // intent is kept for a later retry.
        if (companionView.isEmpty()) {
            clearCompanionBinding();
            transitionToPending(selfBody, companionBody);
            return;
        }

        // The config is rebuilt and published every tick before measuring, so the joint control
        // and kinematics share the current body pair and position mode.
        DynamicLinearActuatorConfig nextConfig = buildRuntimeConfig(selfBody, companionBody, intent);
        config.set(nextConfig);

        DynamicLinearActuatorMeasurement measurement = kinematics.measure(selfView, companionView, nextConfig);

        // True when the manual lock is set or auto lock asks for it.
        boolean effectiveLockRequested = updateAutoLockState(nextConfig, measurement);

        // Locking drops the submitted control and the linear constraint before adding the fixed
        // constraint, so only the lock ties the pair together.
        if (effectiveLockRequested) {
            removeSubmittedControl();
            removeConstraintIfPresent(LINEAR_CONSTRAINT);
            ensureLockConstraint(selfBody, companionBody, selfView, companionView, intent, nextConfig);
        } else {
            removeConstraintIfPresent(LOCK_CONSTRAINT);
            ensureLinearConstraint(selfBody, companionBody, intent);
            submitControl(companionBody);
        }

        DynamicLinearActuatorTelemetry latest = telemetry.get();
        // Lock status is read back from the physics constraint registry instead of using
        // effectiveLockRequested, so LOCK_ACTIVE reports whether the constraint is actually
        // active.
        boolean activeLock = SynaxisPhysics.constraints().isActive(constraintKey(LOCK_CONSTRAINT));
        publishRuntimeState(
                true,
                activeLock,
                measurement.distance(),
                measurement.speed(),
                latest.commandedPosition()
        );
    }

    /**
     * Fully drops the connection, including the saved intent, so reconcile takes the early exit
     * until a new intent is set.
     */
    private void transitionToNone(BodyId selfBody, BodyId companionBody) {
        clearCompanionBinding();
        disableRuntime(selfBody, companionBody, true);
        clearConnectionIntent();
    }

    /**
     * Tears down the runtime but keeps the intent, so the next reconcile tries to resolve the
     * companion again.
     */
    private void transitionToPending(BodyId selfBody, BodyId companionBody) {
        clearCompanionBinding();

        disableRuntime(selfBody, companionBody, true);
    }

    /**
     * Installs a disabled config, clears auto lock and submitted control, and publishes a
     * disconnected status with zeros. Both callers shown pass true, so owned constraints are
     * always removed on this path.
     */
    private void disableRuntime(BodyId selfBody, BodyId companionBody, boolean removeConstraints) {
        config.set(DynamicLinearActuatorConfig.disabled(selfBody, companionBody));
        resetAutoLockState();
        removeSubmittedControl();
        if (removeConstraints) {
            removeOwnedConstraints();
        }
        publishRuntimeState(false, false, 0.0, 0.0, 0.0);
    }

    /**
     * The spec's frames put the joint's X axis along this block's slide direction and along the
     * companion's direction. If an equal spec is already active, only the configuration (contacts
     * and limits) is pushed, so the constraint is not recreated every tick.
     */
    private void ensureLinearConstraint(
            BodyId selfBody,
            BodyId companionBody,
            CompanionPhysicsBlockEntity.ConnectionIntent intent
    ) {
        GenericConstraintSpec spec = GenericConstraintSpecs.singleLinearX(
                selfBody,
                companionBody,
                selfJointAnchorModel(),
                companionJointAnchorModel(intent),
                frameFromPrimaryAndAlignment(slideDirection(), leftDirection()),
                frameFromPrimaryAndAlignment(intent.companionDirection(), intent.companionAlignmentDirection())
        );
        ConstraintConfiguration configuration = linearConstraintConfiguration();
        if (!hasActiveConstraintSpec(LINEAR_CONSTRAINT, spec)) {
            replaceConstraint(LINEAR_CONSTRAINT, spec, configuration);
        } else {
            SynaxisPhysics.constraints().configure(constraintKey(LINEAR_CONSTRAINT), configuration);
        }
    }

    /**
     * The self anchor is moved along the slide axis by the measured distance, and the pair's
     * current relative orientation, conj(self) times companion, is stored. This freezes the
     * current extension and rotation. With a distance of 3, the anchor shifts three units along
     * slideDirection's vector. A spec built from a different distance or orientation is unequal
     * and replaces the stored one.
     */
    private void ensureLockConstraint(
            BodyId selfBody,
            BodyId companionBody,
            PhysicsBodyView selfView,
            PhysicsBodyView companionView,
            CompanionPhysicsBlockEntity.ConnectionIntent intent,
            DynamicLinearActuatorConfig actuatorConfig
    ) {
        DynamicLinearActuatorMeasurement measurement = kinematics.measure(selfView, companionView, actuatorConfig);
        Vector3d lockedSelfAnchor = selfJointAnchorModel()
                .fma(measurement.distance(), LinearActuatorKinematics.directionVector(slideDirection()), new Vector3d());
        Quaterniond relativeOrientation = new Quaterniond(selfView.orientation())
                .conjugate()
                .mul(companionView.orientation());
        FixedConstraintSpec spec = new FixedConstraintSpec(
                selfBody,
                companionBody,
                lockedSelfAnchor,
                companionJointAnchorModel(intent),
                relativeOrientation
        );
        if (hasActiveConstraintSpec(LOCK_CONSTRAINT, spec)) {
            return;
        }

        replaceConstraint(LOCK_CONSTRAINT, spec);
    }

    /**
     * Copies positionMode at build time, so a mode change reaches the joint control on the next
     * reconcile.
     */
    private DynamicLinearActuatorConfig buildRuntimeConfig(
            BodyId selfBody,
            BodyId companionBody,
            CompanionPhysicsBlockEntity.ConnectionIntent intent
    ) {
        return new DynamicLinearActuatorConfig(
                selfBody,
                companionBody,
                slideDirection(),
                intent.companionDirection(),
                selfJointAnchorModel(),
                companionJointAnchorModel(intent),
                positionMode
        );
    }

    /**
     * Follows the same checks as reconcile, without side effects. It returns empty when there is
     * no intent, the companion id is missing or equals this body, or either body has no physics
     * view. Otherwise it measures with a freshly built config.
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

        var selfView = readSelfPhysics();
        var companionView = SynaxisPhysics.runtime().read(companionBody)
                .orElse(PhysicsBodyView.EMPTY);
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
     * When the companion changes, the control is first removed from the old body, so no body keeps
     * a control from this owner after the pair moves. Submitting again for the same body happens
     * every driven tick.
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
     * Does nothing when no control is recorded. Otherwise it removes the control and forgets the
     * body.
     */
    private void removeSubmittedControl() {
        if (submittedBody == null) {
            return;
        }

        SynaxisPhysics.runtime().removeControl(submittedBody, ownerPos());
        submittedBody = null;
    }

    /**
     * Removes the constraint only if the base class has a stored spec for the suffix.
     */
    private void removeConstraintIfPresent(String suffix) {
        if (constraintSpec(suffix).isPresent()) {
            removeConstraint(suffix);
        }
    }

    /**
     * Feeds the auto-lock state the enable flag, mode, target, measured distance and all three
     * thresholds. AUTO_LOCK_ACTIVE is queued only when the result differs from the previous active
     * state. The manual lock is ORed in afterwards, so it never changes the auto-lock state
     * itself.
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
     * Queues AUTO_LOCK_ACTIVE only when reset reports that it changed something.
     */
    private void resetAutoLockState() {
        if (autoLock.reset()) {
            queueDirty(AUTO_LOCK_ACTIVE);
        }
    }

    /**
     * Booleans are compared directly. Doubles are first turned from non-finite into 0.0 and only
     * re-synced when the tracker sees a change beyond epsilon, after which poll clears the flag
     * for the next tick.
     */
    private void publishRuntimeState(
            boolean connected,
            boolean lockActive,
            double distance,
            double speed,
            double command
    ) {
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

        commandedPosition.set(sanitizeFinite(command, 0.0));
        if (commandedPosition.changed()) {
            commandedPosition.poll();
            queueDirty(COMMANDED_POSITION);
        }
    }

    /**
     * The mailbox is swapped to null under the monitor, and the setter runs outside it. A request
     * arriving during the swap is kept for the next tick rather than lost.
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
     * Skipped on client levels. A new port object wrapping this block entity is built each tick.
     * The first tick registers it and later ticks refresh it under the same endpoint id.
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
     * Does nothing on clients or when the port was never registered. The flag is reset, so a later
     * tick registers the port again.
     */
    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }

        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    /**
     * Picks up target writes made by writePhysicsTarget that no setter has yet marked dirty.
     */
    private void publishRuntimeControlInputs() {
        if (target.changed()) {
            target.poll();
            markStateDirty(TARGET);
        }
    }

    /**
     * Builds a new snapshot from all seven fields and swaps it in with a single atomic set, so the
     * joint control never sees half-updated tuning.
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
     * Non-finite min falls back to 0 and non-finite max falls back to min. An inverted pair is
     * swapped, so min 5 and max 2 give a LINEAR_X limit of 2 to 5.
     */
    private ConstraintConfiguration linearConstraintConfiguration() {
        double min = sanitizeFinite(minExtension, 0.0);
        double max = sanitizeFinite(maxExtension, min);
        if (max < min) {
            double swap = min;
            min = max;
            max = swap;
        }
        return ConstraintConfiguration.builder()
                .contactsEnabled(contactsEnabled)
                .genericLimit(ConstraintAxis.LINEAR_X, min, max)
                .build();
    }

    /**
     * Clamps the synced distance to the render range. The first call snaps to it; later calls
     * retarget the exponential chaser and advance it by one step.
     */
    private void tickClientAnimation() {
        float targetDistance = getState(CURRENT_DISTANCE).floatValue();
        targetDistance = Mth.clamp(targetDistance, -CLIENT_MAX_RENDER_DISTANCE, CLIENT_MAX_RENDER_DISTANCE);

        if (!clientAnimatedDistanceInitialized) {
            clientAnimatedDistance.startWithValue(targetDistance);
            clientAnimatedDistanceInitialized = true;
            return;
        }

        clientAnimatedDistance.chase(
                targetDistance,
                CLIENT_DISTANCE_CHASE,
                LerpedFloat.Chaser.EXP
        );

        clientAnimatedDistance.tickChaser();
    }

    /**
     * True only when the stored spec equals the new one and the physics registry reports the
     * constraint as active. An equal but inactive constraint is therefore replaced.
     */
    private boolean hasActiveConstraintSpec(String suffix, Object spec) {
        return constraintSpec(suffix)
                .filter(spec::equals)
                .isPresent()
                && SynaxisPhysics.constraints().isActive(constraintKey(suffix));
    }

    /**
     * Non-finite values become 0.0 before reaching the tracker.
     */
    private void updateTarget(double value) {
        target.set(sanitizeFinite(value, 0.0));
    }

    private void applyPositionMode(boolean value) {
        positionMode = value;
    }

    /**
     * Used by the state schema, and seeds the tracker instead of setting it. Non-finite values
     * become 0.0.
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
     * Unlike the setters, which keep the current value, the apply methods fall back to the default
     * when they get a negative or non-finite value.
     */
    private void applyAutoLockPositionEnterThreshold(double value) {
        autoLockPositionEnterThreshold = sanitizeNonNegativeFinite(value, DEFAULT_AUTO_LOCK_POSITION_ENTER_THRESHOLD);
    }

    /**
     * The fallback is never below the enter threshold, and the result is clamped to at least
     * enter. For example, with enter 0.1 a NaN value gives 0.1, and a value of 0.02 also gives
     * 0.1.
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
     * Each joint-related apply method stores its value and then rebuilds the joint config
     * snapshot.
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
     * Non-finite input keeps the current limit, and negative values become zero.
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
     * Runs the validator declared for the key in the state schema, so command input faces the same
     * finite and non-negative rules as the schema field.
     */
    private <T> void validateStateValue(StateKey<T> key, T value) {
        state().schema().require(key).validate(value);
    }

    /**
     * Null counts as invalid, as do NaN and infinities.
     */
    private boolean isFinite(Double value) {
        return value != null && Double.isFinite(value);
    }

    private boolean isNonNegativeFinite(Double value) {
        return value != null && Double.isFinite(value) && value >= 0.0;
    }

    /**
     * Zero is accepted. Negative, NaN and infinite values return the fallback.
     */
    private double sanitizeNonNegativeFinite(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    /**
     * Anchors the joint at the center of the block one step along the assembly direction, shifted
     * by selfOffset.
     */
    @Override
    protected Vector3d selfJointAnchorModel() {
        Vec3 center = getBlockPos().relative(assemblyDirection()).getCenter();
        return new Vector3d(center.x, center.y, center.z).add(selfOffset());
    }

    /**
     * Anchors the companion end at the center of the intent's target block, shifted by
     * companionOffset.
     */
    protected Vector3d companionJointAnchorModel(CompanionPhysicsBlockEntity.ConnectionIntent intent) {
        Vec3 center = intent.target().getCenter();
        return new Vector3d(center.x, center.y, center.z).add(companionOffset());
    }

    /**
     * The motor axis is the slide direction's vector, the same axis the lock anchor is shifted
     * along.
     */
    @Override
    protected Vector3d selfMotorAxisLocal() {
        return LinearActuatorKinematics.directionVector(slideDirection());
    }

    /**
     * A companion redirect runs the full reconcile right away instead of waiting for the next
     * tick.
     */
    @Override
    protected void reconcileCompanionRedirectRuntime() {
        reconcileRuntime();
    }

    /**
     * Full teardown. It drops any pending lock request, auto lock, control, owned constraints and
     * binding, and clears the intent only when asked. It then installs a disabled config for the
     * body paired with itself, empties telemetry, and publishes a disconnected status.
     */
    @Override
    protected void clearMotorConnection(boolean clearIntent) {
        pendingLockRequest = null;
        resetAutoLockState();
        removeSubmittedControl();
        removeOwnedConstraints();
        clearCompanionBinding();
        if (clearIntent) {
            clearConnectionIntent();
        }
        BodyId selfBody = physicsBodyOrGroundId();
        config.set(DynamicLinearActuatorConfig.disabled(selfBody, selfBody));
        telemetry.set(DynamicLinearActuatorTelemetry.EMPTY);
        publishRuntimeState(false, false, 0.0, 0.0, 0.0);
    }

    /**
     * Stops driving the companion and leaves the plant runtime, but does not remove constraints,
     * unlike remove and destroy.
     */
    @Override
    public void invalidate() {
        removeSubmittedControl();
        unregisterPlant();
        super.invalidate();
    }

    /**
     * Control and plant registration are released before the constraints and auto-lock state are
     * cleared, and only then is the base class removal run.
     */
    @Override
    public void remove() {
        removeSubmittedControl();
        unregisterPlant();
        removeOwnedConstraints();
        resetAutoLockState();
        super.remove();
    }

    @Override
    public void destroy() {
        removeSubmittedControl();
        unregisterPlant();
        removeOwnedConstraints();
        resetAutoLockState();
        super.destroy();
    }

    /**
     * The slide axis is the block's facing as returned by getDirection.
     */
    protected Direction slideDirection() {
        return getDirection();
    }

    /**
     * Builds a rotation whose local X follows primary and whose local Y follows alignment made
     * perpendicular to X (Gram-Schmidt). With primary UP and alignment NORTH, X is UP's vector, Y
     * is NORTH's vector, and Z is X cross Y. A null primary becomes UP and a null alignment
     * becomes the default for the primary.
     */
    private static Quaterniond frameFromPrimaryAndAlignment(Direction primary, Direction alignment) {
        Direction sanitizedPrimary = primary == null ? Direction.UP : primary;
        Vector3d xAxis = LinearActuatorKinematics.directionVector(sanitizedPrimary);
        if (xAxis.lengthSquared() < 1.0e-12) {
            return new Quaterniond();
        }
        xAxis.normalize();

        Direction sanitizedAlignment = alignment == null
                ? defaultAlignmentDirection(sanitizedPrimary)
                : alignment;
        Vector3d yAxis = LinearActuatorKinematics.directionVector(sanitizedAlignment);
        // Removes Y's component along X. If alignment is parallel to primary, this leaves a zero
        // vector and the default alignment is tried instead.
        yAxis.fma(-yAxis.dot(xAxis), xAxis);
        if (yAxis.lengthSquared() < 1.0e-12) {
            yAxis = LinearActuatorKinematics.directionVector(defaultAlignmentDirection(sanitizedPrimary));
            yAxis.fma(-yAxis.dot(xAxis), xAxis);
        }
        // If no usable Y axis remains, the fallback is the shortest rotation taking +X onto the
        // primary axis, with roll left undetermined.
        if (yAxis.lengthSquared() < 1.0e-12) {
            return new Quaterniond().rotationTo(new Vector3d(1.0, 0.0, 0.0), xAxis);
        }
        yAxis.normalize();

        Vector3d zAxis = new Vector3d(xAxis).cross(yAxis);
        if (zAxis.lengthSquared() < 1.0e-12) {
            return new Quaterniond().rotationTo(new Vector3d(1.0, 0.0, 0.0), xAxis);
        }
        zAxis.normalize();

        // The columns are orthonormal axes, so the matrix is a pure rotation that
        // setFromNormalized can turn straight into a quaternion.
        Matrix3d basis = new Matrix3d()
                .setColumn(0, xAxis)
                .setColumn(1, yAxis)
                .setColumn(2, zAxis);
        return new Quaterniond().setFromNormalized(basis).normalize();
    }

    /**
     * Live reading handed to the plant port. Distance and speed are 0.0 whenever connected is
     * false.
     */
    public record HydraulicLinearActuatorPlantSample(
            double distance,
            double speed,
            boolean connected,
            boolean locked
    ) {
    }
}
