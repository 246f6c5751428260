/*
 * Couples a motor block's physics body to a companion body through either a motorized rotary
 * constraint or a fixed lock constraint, and drives the rotary joint by submitting a force-based
 * or joint-based controller to the physics runtime. Settings are declared once as state keys, then
 * exposed through commands, redstone slots and UI widgets, each ending in the same setter or apply
 * method. Every server tick takes any queued lock request, publishes target and torque changes
 * written from the physics side, reconciles constraints and control against the current companion
 * binding, and refreshes the plant port registration. Tick code and the controllers share state
 * through AtomicReferences, synchronized controller objects and volatile fields. Clients only
 * smooth the synced angle for rendering.
 */
package com.brabefen.synaxis.content.blocks.motor;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.DynamicMotorPlantPort;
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
import com.brabefen.synaxis.foundation.physics.constraint.MotorizedRotaryConstraintHandle;
import com.brabefen.synaxis.foundation.physics.constraint.RotaryConstraintSpec;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicControllerGains;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorAutoLockState;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorConfig;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorControllerProfiles;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorDriveBackend;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorForceConfig;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorForceControl;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorJointConfig;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorJointControl;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorJointServoState;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorMeasurement;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorTelemetry;
import com.brabefen.synaxis.foundation.physics.control.motor.RevoluteMotorKinematics;
import com.brabefen.synaxis.foundation.physics.control.motor.SynchronizedDynamicControllerPort;
import com.brabefen.synaxis.foundation.physics.control.motor.SynchronizedDynamicMotorLiveInputs;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.state.PublishedDoubleTracker;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibUiBehaviors;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import static com.brabefen.synaxis.foundation.ui.SynaxisUiText.text;

/**
 * Subclasses must supply companionJointAnchorModel and may override motorDirection. Everything
 * else, including the lock and rotary switching, lives here.
 */
public abstract class AbstractDynamicMotorBlockEntity extends AbstractCompanionJointedBlockEntity
        implements PlantEndpointProvider{
    /**
     * Suffix keys for the two constraints this entity owns. After a reconcile only one of them is
     * kept: the lock path removes the rotary constraint and the rotary path removes the lock
     * constraint.
     */
    private static final String ROTARY_CONSTRAINT = "rotary";
    private static final String LOCK_CONSTRAINT = "lock";
    /**
     * Tolerance shared by the trackers and the numeric setters. A change smaller than this is
     * ignored. For example, setting gainP from 2.0 to 2.0000005 returns without marking state
     * dirty.
     */
    private static final double EPSILON = 1.0E-6;
    /**
     * The defaults keep the exit threshold above the enter threshold, which matches the rule the
     * setters enforce (exit is never below enter).
     */
    private static final double DEFAULT_AUTO_LOCK_ANGLE_ENTER_THRESHOLD = 0.025;
    private static final double DEFAULT_AUTO_LOCK_ANGLE_EXIT_THRESHOLD = 0.040;
    private static final double DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD = 0.010;
    /**
     * Speed passed to LerpedFloat.chase with the EXP chaser in tickClientAnimation.
     */
    private static final float CLIENT_ANGLE_CHASE = 1.0f;
    /**
     * Serializes the backend enum through its StringRepresentable names, so saved and synced
     * values are the enum's serialized strings.
     */
    private static final Codec<DynamicMotorDriveBackend> DRIVE_BACKEND_CODEC =
            StringRepresentable.fromEnum(DynamicMotorDriveBackend::values);
    /**
     * Defaults to FORCE, the same value the driveBackend field starts with and the value null
     * collapses to in setDriveBackend and applyDriveBackend.
     */
    public static final StateKey<DynamicMotorDriveBackend> DRIVE_BACKEND =
            StateKey.codec(Synaxis.id("dynamic_motor/drive_backend"), DRIVE_BACKEND_CODEC, DynamicMotorDriveBackend.FORCE);
    public static final StateKey<Boolean> ANGLE_MODE = StateKey.bool(Synaxis.id("dynamic_motor/angle_mode"), true);
    public static final StateKey<Double> TARGET = StateKey.doubleKey(Synaxis.id("dynamic_motor/target"), 0.0);
    public static final StateKey<Double> OUTPUT_TORQUE = StateKey.doubleKey(Synaxis.id("dynamic_motor/output_torque"), 0.0);
    public static final StateKey<Boolean> SHOULD_COUNTER = StateKey.bool(Synaxis.id("dynamic_motor/should_counter"), true);
    public static final StateKey<Boolean> ELIMINATE_GRAVITY = StateKey.bool(Synaxis.id("dynamic_motor/eliminate_gravity"), false);
    public static final StateKey<Boolean> JOINT_ELIMINATE_GRAVITY =
            StateKey.bool(Synaxis.id("dynamic_motor/joint_eliminate_gravity"), false);
    public static final StateKey<Boolean> JOINT_CONTACTS_ENABLED =
            StateKey.bool(Synaxis.id("dynamic_motor/joint_contacts_enabled"), false);
    public static final StateKey<Boolean> LOCK_REQUESTED = StateKey.bool(Synaxis.id("dynamic_motor/lock_requested"), false);
    public static final StateKey<Boolean> AUTO_LOCK_ENABLED = StateKey.bool(Synaxis.id("dynamic_motor/auto_lock_enabled"), false);
    public static final StateKey<Double> AUTO_LOCK_ANGLE_ENTER_THRESHOLD =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/auto_lock_angle_enter_threshold"), DEFAULT_AUTO_LOCK_ANGLE_ENTER_THRESHOLD);
    public static final StateKey<Double> AUTO_LOCK_ANGLE_EXIT_THRESHOLD =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/auto_lock_angle_exit_threshold"), DEFAULT_AUTO_LOCK_ANGLE_EXIT_THRESHOLD);
    public static final StateKey<Double> AUTO_LOCK_SPEED_TARGET_THRESHOLD =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/auto_lock_speed_target_threshold"), DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD);
    /**
     * Defaults come from the force profile with angle mode true, matching the initial angleMode
     * field value.
     */
    public static final StateKey<Double> GAIN_P =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/gain_p"), DynamicMotorControllerProfiles.force(true).proportional());
    public static final StateKey<Double> GAIN_I = StateKey.doubleKey(Synaxis.id("dynamic_motor/gain_i"), 0.0);
    public static final StateKey<Double> GAIN_D =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/gain_d"), DynamicMotorControllerProfiles.force(true).derivative());
    /**
     * Joint-backend gains also come from the angle-mode profile. The joint backend has no integral
     * term.
     */
    public static final StateKey<Double> JOINT_GAIN_P =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/joint_gain_p"), DynamicMotorControllerProfiles.joint(true).proportional());
    public static final StateKey<Double> JOINT_GAIN_D =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/joint_gain_d"), DynamicMotorControllerProfiles.joint(true).derivative());
    /**
     * Read-only status keys. They are filled only by publishRuntimeState (and by autoLock for
     * AUTO_LOCK_ACTIVE) and replicated to viewers.
     */
    public static final StateKey<Boolean> CONNECTED = StateKey.bool(Synaxis.id("dynamic_motor/connected"), false);
    public static final StateKey<Boolean> LOCK_ACTIVE = StateKey.bool(Synaxis.id("dynamic_motor/lock_active"), false);
    public static final StateKey<Boolean> AUTO_LOCK_ACTIVE = StateKey.bool(Synaxis.id("dynamic_motor/auto_lock_active"), false);
    public static final StateKey<Double> CURRENT_ANGLE = StateKey.doubleKey(Synaxis.id("dynamic_motor/current_angle"), 0.0);
    public static final StateKey<Double> CURRENT_SPEED = StateKey.doubleKey(Synaxis.id("dynamic_motor/current_speed"), 0.0);
    public static final StateKey<Double> APPLIED_TORQUE = StateKey.doubleKey(Synaxis.id("dynamic_motor/applied_torque"), 0.0);

    /**
     * Each command is tied to its state key. The handlers in defineCompanionCommands check
     * editability and run that key's validator before calling the public setter.
     */
    public static final CommandKey<Boolean> SET_ANGLE_MODE =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_angle_mode"), ANGLE_MODE);
    public static final CommandKey<DynamicMotorDriveBackend> SET_DRIVE_BACKEND =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_drive_backend"), DRIVE_BACKEND);
    public static final CommandKey<Double> SET_TARGET =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_target"), TARGET);
    public static final CommandKey<Double> SET_OUTPUT_TORQUE =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_output_torque"), OUTPUT_TORQUE);
    public static final CommandKey<Boolean> SET_SHOULD_COUNTER =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_should_counter"), SHOULD_COUNTER);
    public static final CommandKey<Boolean> SET_ELIMINATE_GRAVITY =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_eliminate_gravity"), ELIMINATE_GRAVITY);
    public static final CommandKey<Boolean> SET_JOINT_ELIMINATE_GRAVITY =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_joint_eliminate_gravity"), JOINT_ELIMINATE_GRAVITY);
    public static final CommandKey<Boolean> SET_JOINT_CONTACTS_ENABLED =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_joint_contacts_enabled"), JOINT_CONTACTS_ENABLED);
    public static final CommandKey<Boolean> SET_LOCK_REQUESTED =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_lock_requested"), LOCK_REQUESTED);
    public static final CommandKey<Boolean> SET_AUTO_LOCK_ENABLED =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_auto_lock_enabled"), AUTO_LOCK_ENABLED);
    public static final CommandKey<Double> SET_AUTO_LOCK_ANGLE_ENTER_THRESHOLD =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_auto_lock_angle_enter_threshold"), AUTO_LOCK_ANGLE_ENTER_THRESHOLD);
    public static final CommandKey<Double> SET_AUTO_LOCK_ANGLE_EXIT_THRESHOLD =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_auto_lock_angle_exit_threshold"), AUTO_LOCK_ANGLE_EXIT_THRESHOLD);
    public static final CommandKey<Double> SET_AUTO_LOCK_SPEED_TARGET_THRESHOLD =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_auto_lock_speed_target_threshold"), AUTO_LOCK_SPEED_TARGET_THRESHOLD);
    public static final CommandKey<Double> SET_GAIN_P =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_gain_p"), GAIN_P);
    public static final CommandKey<Double> SET_GAIN_I =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_gain_i"), GAIN_I);
    public static final CommandKey<Double> SET_GAIN_D =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_gain_d"), GAIN_D);
    public static final CommandKey<Double> SET_JOINT_GAIN_P =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_joint_gain_p"), JOINT_GAIN_P);
    public static final CommandKey<Double> SET_JOINT_GAIN_D =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_joint_gain_d"), JOINT_GAIN_D);

    /**
     * Marked volatile so that writes from the tick thread are visible to other threads that read
     * them without a lock, such as through readLivePlantSample and the control objects' consumers.
     */
    private volatile DynamicMotorDriveBackend driveBackend = DynamicMotorDriveBackend.FORCE;
    private volatile boolean angleMode = true;
    /**
     * Holds the motor target. It is read live by the joint controller through target::current and
     * is copied into forceController on every update. Changes are published as TARGET after the
     * tracker reports a change.
     */
    private final PublishedDoubleTracker target = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    /**
     * Torque setting for the force backend. It is copied into forceLiveInputs on every update.
     */
    private final PublishedDoubleTracker outputTorque = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    /**
     * Plain fields mirror persisted settings. Each apply method that changes one of them also
     * rebuilds the matching config record that the controllers read.
     */
    private boolean shouldCounter = true;
    private boolean eliminateGravity;
    private boolean jointEliminateGravity;
    private boolean jointContactsEnabled;
    private boolean lockRequested;
    private boolean autoLockEnabled;
    private double autoLockAngleEnterThreshold = DEFAULT_AUTO_LOCK_ANGLE_ENTER_THRESHOLD;
    private double autoLockAngleExitThreshold = DEFAULT_AUTO_LOCK_ANGLE_EXIT_THRESHOLD;
    private double autoLockSpeedTargetThreshold = DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD;
    private double gainP = DynamicMotorControllerProfiles.force(true).proportional();
    private double gainI = DynamicMotorControllerProfiles.force(true).integral();
    private double gainD = DynamicMotorControllerProfiles.force(true).derivative();
    private double jointGainP = DynamicMotorControllerProfiles.joint(true).proportional();
    private double jointGainD = DynamicMotorControllerProfiles.joint(true).derivative();
    /**
     * Runtime status flags. They are changed only in publishRuntimeState, which marks them dirty
     * on each transition.
     */
    private boolean connected;
    private boolean lockActive;
    /**
     * Measured values published to UI and render. Each one is sanitized to a finite value before
     * it is set.
     */
    private final PublishedDoubleTracker currentAngle = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private final PublishedDoubleTracker currentSpeed = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private final PublishedDoubleTracker appliedTorque = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    /**
     * Client-only smoothed angle. The flag makes the first client tick snap to the synced value
     * instead of chasing it from zero.
     */
    private final LerpedFloat clientAnimatedAngle = LerpedFloat.angular();
    private boolean clientAnimatedAngleInitialized;

    /**
     * Gains and target for the force backend. They are pushed in by refreshForceControllerGains
     * and updateTarget/applyTarget, and cleared by resetDriveControllers.
     */
    private final SynchronizedDynamicControllerPort forceController = new SynchronizedDynamicControllerPort();
    private final SynchronizedDynamicMotorLiveInputs forceLiveInputs = new SynchronizedDynamicMotorLiveInputs();
    private final DynamicMotorJointServoState jointServoState = new DynamicMotorJointServoState();
    private final DynamicMotorAutoLockState autoLock = new DynamicMotorAutoLockState();
    private final RevoluteMotorKinematics kinematics = new RevoluteMotorKinematics();
    /**
     * The tick thread replaces the whole config record through these references. Because
     * forceControl and jointControl hold the same references, new values reach them without
     * resubmitting control.
     */
    private final AtomicReference<DynamicMotorConfig> config = new AtomicReference<>();
    private final AtomicReference<DynamicMotorForceConfig> forceConfig =
            new AtomicReference<>(DynamicMotorForceConfig.DEFAULT);
    private final AtomicReference<DynamicMotorJointConfig> jointConfig =
            new AtomicReference<>(DynamicMotorJointConfig.DEFAULT);
    /**
     * The current motorized rotary handle, or null when there is no rotary constraint.
     * jointControl reads it to drive the joint.
     */
    private final AtomicReference<MotorizedRotaryConstraintHandle> rotaryHandle = new AtomicReference<>();
    /**
     * Last output reported by the active control. readLivePlantSample and reconcileMotorRuntime
     * read outputTorque from it.
     */
    private final AtomicReference<DynamicMotorTelemetry> telemetry = new AtomicReference<>(DynamicMotorTelemetry.EMPTY);
    /**
     * Force-backend control object handed to the physics runtime by submitMotorControl when
     * driveBackend is FORCE.
     */
    private final DynamicMotorForceControl forceControl = new DynamicMotorForceControl(
            config,
            forceConfig,
            forceLiveInputs,
            forceController,
            kinematics,
            telemetry
    );
    /**
     * Joint-backend control object. It reads the target live and acts through rotaryHandle, so it
     * has effect only while a rotary constraint exists.
     */
    private final DynamicMotorJointControl jointControl = new DynamicMotorJointControl(
            config,
            jointConfig,
            rotaryHandle,
            target::current,
            jointServoState,
            kinematics,
            telemetry
    );
    /**
     * The body that currently carries this entity's submitted control, or null when none is
     * submitted. It is used to move or remove the control.
     */
    private @Nullable BodyId submittedBody;
    /**
     * A lock request written from the physics side, or null when nothing is pending. It is
     * consumed on the next server tick.
     */
    private @Nullable Boolean pendingLockRequest;
    /**
     * Generated once per instance. Plant registration, refresh and unregistration all use this id.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Tracks whether the plant port has been registered, so the first server tick registers it and
     * later ticks refresh it.
     */
    private boolean plantRegistered;
    
    @Override
    public EndpointId plantEndpointId(){
        return plantEndpointId;
    }

    /**
     * Pushes the initial field values into the controller objects and config references, so the
     * controls see consistent gains, configs, target and torque before any saved state is applied.
     */
    protected AbstractDynamicMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        refreshForceControllerGains();
        refreshForceConfig();
        refreshJointConfig();
        forceController.setTarget(target.current());
        forceLiveInputs.setOutputTorque(outputTorque.current());
    }

    /**
     * Persistent fields are saved; runtime fields are not. All editable fields bind a getter to an
     * apply method, while the status fields are server-only and read-only.
     */
    @Override
    protected void defineCompanionState(StateSchema.Builder builder) {
        defineCompanionMotorBaseState(builder);
        builder.field(DRIVE_BACKEND)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isNonNull)
                .bind(this::driveBackend, this::applyDriveBackend);
        builder.field(ANGLE_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::angleMode, this::applyAngleMode);
        builder.field(TARGET)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::target, this::applyTarget);
        // Declared runtime rather than persistent, unlike TARGET, so the torque setting is not
        // stored with the saved fields.
        builder.field(OUTPUT_TORQUE)
                .runtime()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::outputTorque, this::applyOutputTorque);
        builder.field(SHOULD_COUNTER)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::shouldCounter, this::applyShouldCounter);
        builder.field(ELIMINATE_GRAVITY)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::eliminateGravity, this::applyEliminateGravity);
        builder.field(JOINT_ELIMINATE_GRAVITY)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::jointEliminateGravity, this::applyJointEliminateGravity);
        builder.field(JOINT_CONTACTS_ENABLED)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::jointContactsEnabled, this::applyJointContactsEnabled);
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
        // The threshold validators reject negative, non-finite and null values before a command
        // reaches the setter.
        builder.field(AUTO_LOCK_ANGLE_ENTER_THRESHOLD)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isNonNegativeFinite)
                .bind(this::autoLockAngleEnterThreshold, this::applyAutoLockAngleEnterThreshold);
        builder.field(AUTO_LOCK_ANGLE_EXIT_THRESHOLD)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isNonNegativeFinite)
                .bind(this::autoLockAngleExitThreshold, this::applyAutoLockAngleExitThreshold);
        builder.field(AUTO_LOCK_SPEED_TARGET_THRESHOLD)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isNonNegativeFinite)
                .bind(this::autoLockSpeedTargetThreshold, this::applyAutoLockSpeedTargetThreshold);
        builder.field(GAIN_P)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::gainP, this::applyGainP);
        builder.field(GAIN_I)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::gainI, this::applyGainI);
        builder.field(GAIN_D)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::gainD, this::applyGainD);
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
        // Status fields are computed on the server. REPLICA_ONLY means synced values are applied
        // only to replicas and never written back through a setter.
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
        // CURRENT_ANGLE is the only status field that also syncs to the RENDER target.
        // tickClientAnimation reads it on the client.
        builder.field(CURRENT_ANGLE)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::currentAngle);
        builder.field(CURRENT_SPEED)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::currentSpeed);
        builder.field(APPLIED_TORQUE)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::appliedTorque);
    }

    /**
     * Each handler follows the same order: require that the key is editable, run the schema
     * validator, then call the public setter. Calling the setter rather than the apply method
     * keeps side effects such as profile switching, controller resets and dirty marking.
     */
    @Override
    protected void defineCompanionCommands(CommandRegistry commands) {
        defineCompanionMotorBaseCommands(commands);
        commands.register(SET_DRIVE_BACKEND, (context, value) -> {
            context.requireEditable(DRIVE_BACKEND);
            validateStateValue(DRIVE_BACKEND, value);
            setDriveBackend(value);
        });
        commands.register(SET_ANGLE_MODE, (context, value) -> {
            context.requireEditable(ANGLE_MODE);
            validateStateValue(ANGLE_MODE, value);
            setAngleMode(value);
        });
        commands.register(SET_TARGET, (context, value) -> {
            context.requireEditable(TARGET);
            validateStateValue(TARGET, value);
            setTarget(value);
        });
        commands.register(SET_OUTPUT_TORQUE, (context, value) -> {
            context.requireEditable(OUTPUT_TORQUE);
            validateStateValue(OUTPUT_TORQUE, value);
            setOutputTorque(value);
        });
        commands.register(SET_SHOULD_COUNTER, (context, value) -> {
            context.requireEditable(SHOULD_COUNTER);
            validateStateValue(SHOULD_COUNTER, value);
            setShouldCounter(value);
        });
        commands.register(SET_ELIMINATE_GRAVITY, (context, value) -> {
            context.requireEditable(ELIMINATE_GRAVITY);
            validateStateValue(ELIMINATE_GRAVITY, value);
            setEliminateGravity(value);
        });
        commands.register(SET_JOINT_ELIMINATE_GRAVITY, (context, value) -> {
            context.requireEditable(JOINT_ELIMINATE_GRAVITY);
            validateStateValue(JOINT_ELIMINATE_GRAVITY, value);
            setJointEliminateGravity(value);
        });
        commands.register(SET_JOINT_CONTACTS_ENABLED, (context, value) -> {
            context.requireEditable(JOINT_CONTACTS_ENABLED);
            validateStateValue(JOINT_CONTACTS_ENABLED, value);
            setJointContactsEnabled(value);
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
        commands.register(SET_AUTO_LOCK_ANGLE_ENTER_THRESHOLD, (context, value) -> {
            context.requireEditable(AUTO_LOCK_ANGLE_ENTER_THRESHOLD);
            validateStateValue(AUTO_LOCK_ANGLE_ENTER_THRESHOLD, value);
            setAutoLockAngleEnterThreshold(value);
        });
        commands.register(SET_AUTO_LOCK_ANGLE_EXIT_THRESHOLD, (context, value) -> {
            context.requireEditable(AUTO_LOCK_ANGLE_EXIT_THRESHOLD);
            validateStateValue(AUTO_LOCK_ANGLE_EXIT_THRESHOLD, value);
            setAutoLockAngleExitThreshold(value);
        });
        commands.register(SET_AUTO_LOCK_SPEED_TARGET_THRESHOLD, (context, value) -> {
            context.requireEditable(AUTO_LOCK_SPEED_TARGET_THRESHOLD);
            validateStateValue(AUTO_LOCK_SPEED_TARGET_THRESHOLD, value);
            setAutoLockSpeedTargetThreshold(value);
        });
        commands.register(SET_GAIN_P, (context, value) -> {
            context.requireEditable(GAIN_P);
            validateStateValue(GAIN_P, value);
            setGainP(value);
        });
        commands.register(SET_GAIN_I, (context, value) -> {
            context.requireEditable(GAIN_I);
            validateStateValue(GAIN_I, value);
            setGainI(value);
        });
        commands.register(SET_GAIN_D, (context, value) -> {
            context.requireEditable(GAIN_D);
            validateStateValue(GAIN_D, value);
            setGainD(value);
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
    }

    /**
     * Redstone drives the target through setTarget, with a suggested range of 0 to π/2, and drives
     * the manual lock through setLockRequested as a boolean slot.
     */
    @Override
    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
        redstone.doubleSlot("target", TARGET, this::setTarget)
                .label(text("dynamic_motor.field.target"))
                .suggestedRange(0.0, Math.PI / 2.0);
        redstone.booleanSlot("lock", LOCK_REQUESTED, this::setLockRequested)
                .label(text("dynamic_motor.field.lock"))
                .suggestedRange(0.0, 1.0);
    }

    /**
     * Builds three pages: control, controller and status. The behaviors show only the controller
     * group for the selected backend, and hide the three auto-lock thresholds until auto lock is
     * enabled.
     */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("control", text("common.page.control"))
                .group("identity", text("common.group.identity"));

        addDeviceNameUi(ui)
                .group("control", text("common.group.control"))
                .toggle(ANGLE_MODE)
                    .id("angle_mode")
                    .label(text("dynamic_motor.field.angle_mode"))
                    .command(SET_ANGLE_MODE)
                .number(TARGET)
                    .id("target")
                    .label(text("dynamic_motor.field.target"))
                    .format("%.3f")
                    .command(SET_TARGET)
                .toggle(LOCK_REQUESTED)
                    .id("lock_requested")
                    .label(text("dynamic_motor.field.lock"))
                    .command(SET_LOCK_REQUESTED)
                .toggle(AUTO_LOCK_ENABLED)
                    .id("auto_lock_enabled")
                    .label(text("dynamic_motor.field.auto_lock"))
                    .command(SET_AUTO_LOCK_ENABLED)
                .number(AUTO_LOCK_ANGLE_ENTER_THRESHOLD)
                    .id("auto_lock_angle_enter_threshold")
                    .label(text("dynamic_motor.field.auto_lock_angle_enter"))
                    .format("%.4f")
                    .command(SET_AUTO_LOCK_ANGLE_ENTER_THRESHOLD)
                .number(AUTO_LOCK_ANGLE_EXIT_THRESHOLD)
                    .id("auto_lock_angle_exit_threshold")
                    .label(text("dynamic_motor.field.auto_lock_angle_exit"))
                    .format("%.4f")
                    .command(SET_AUTO_LOCK_ANGLE_EXIT_THRESHOLD)
                .number(AUTO_LOCK_SPEED_TARGET_THRESHOLD)
                    .id("auto_lock_speed_target_threshold")
                    .label(text("dynamic_motor.field.auto_lock_speed_target"))
                    .format("%.4f")
                    .command(SET_AUTO_LOCK_SPEED_TARGET_THRESHOLD);

        // Selects the control page again before the shared motor action widgets are added.
        ui.page("control", text("common.page.control"));
        addCompanionMotorActionUi(ui);

        ui.page("controller", text("dynamic_motor.page.controller"))
                .group("backend", text("dynamic_motor.group.backend"))
                .option(DRIVE_BACKEND, DynamicMotorDriveBackend.class)
                    .id("drive_backend")
                    .label(text("dynamic_motor.field.drive_backend"))
                    .optionLabel(DynamicMotorDriveBackend.FORCE, text("dynamic_motor.option.force"))
                    .optionLabel(DynamicMotorDriveBackend.JOINT, text("dynamic_motor.option.joint"))
                    .command(SET_DRIVE_BACKEND)
                .toggle(JOINT_CONTACTS_ENABLED)
                    .id("joint_contacts_enabled")
                    .label(text("dynamic_motor.field.collision"))
                    .command(SET_JOINT_CONTACTS_ENABLED)
                .group("force", text("dynamic_motor.group.force"))
                .number(OUTPUT_TORQUE)
                    .id("output_torque")
                    .label(text("dynamic_motor.field.torque"))
                    .format("%.3f")
                    .command(SET_OUTPUT_TORQUE)
                .toggle(SHOULD_COUNTER)
                    .id("should_counter")
                    .label(text("dynamic_motor.field.counter_torque"))
                    .command(SET_SHOULD_COUNTER)
                .toggle(ELIMINATE_GRAVITY)
                    .id("force_eliminate_gravity")
                    .label(text("dynamic_motor.field.gravity_comp"))
                    .command(SET_ELIMINATE_GRAVITY)
                .number(GAIN_P)
                    .id("gain_p")
                    .label(text("common.field.pid_p"))
                    .format("%.3f")
                    .command(SET_GAIN_P)
                .number(GAIN_I)
                    .id("gain_i")
                    .label(text("common.field.pid_i"))
                    .format("%.3f")
                    .command(SET_GAIN_I)
                .number(GAIN_D)
                    .id("gain_d")
                    .label(text("common.field.pid_d"))
                    .format("%.3f")
                    .command(SET_GAIN_D)
                .group("joint", text("dynamic_motor.group.joint"))
                .toggle(JOINT_ELIMINATE_GRAVITY)
                    .id("joint_eliminate_gravity")
                    .label(text("dynamic_motor.field.gravity_comp"))
                    .command(SET_JOINT_ELIMINATE_GRAVITY)
                .number(JOINT_GAIN_P)
                    .id("joint_gain_p")
                    .label(text("common.field.pid_p"))
                    .format("%.3f")
                    .command(SET_JOINT_GAIN_P)
                .number(JOINT_GAIN_D)
                    .id("joint_gain_d")
                    .label(text("common.field.pid_d"))
                    .format("%.3f")
                    .command(SET_JOINT_GAIN_D);

        // These identifiers name the controller page's force and joint groups defined above. They
        // must match those page and group ids for the toggling to apply.
        ui.behavior(LdLibUiBehaviors.showWhen(DRIVE_BACKEND, backend -> backend == DynamicMotorDriveBackend.FORCE,
                "page_controller_group_force"));
        ui.behavior(LdLibUiBehaviors.showWhen(DRIVE_BACKEND, backend -> backend == DynamicMotorDriveBackend.JOINT,
                "page_controller_group_joint"));
        ui.behavior(LdLibUiBehaviors.showWhen(AUTO_LOCK_ENABLED, Boolean.TRUE::equals,
                "auto_lock_angle_enter_threshold",
                "auto_lock_angle_exit_threshold",
                "auto_lock_speed_target_threshold"));

        addCompanionMotorGeometryUi(ui);

        ui.page("status", text("common.page.status"))
                .group("runtime", text("common.group.runtime"))
                .readonly(CONNECTED)
                    .id("connected")
                    .label(text("dynamic_motor.field.connected"))
                .readonly(LOCK_ACTIVE)
                    .id("lock_active")
                    .label(text("dynamic_motor.field.locked"))
                .readonly(AUTO_LOCK_ACTIVE)
                    .id("auto_lock_active")
                    .label(text("dynamic_motor.field.auto_locked"))
                .readonly(CURRENT_ANGLE)
                    .id("current_angle")
                    .label(text("dynamic_motor.field.angle"))
                .readonly(CURRENT_SPEED)
                    .id("current_speed")
                    .label(text("dynamic_motor.field.speed"))
                .readonly(APPLIED_TORQUE)
                    .id("applied_torque")
                    .label(text("dynamic_motor.field.applied_torque"));
    }

    /**
     * Order matters. The pending lock request is applied first so that this tick's reconcile sees
     * it. Target and torque changes from physics are published next. The plant port is refreshed
     * last, so it reflects the reconciled state.
     */
    @Override
    protected void companionServerTick() {
        consumePendingLockRequest();
        publishRuntimeControlInputs();
        reconcileMotorRuntime();
        refreshPlantRegistration();
    }

    @Override
    protected void clientTick() {
        tickClientAnimation();
    }

    @Override
    protected String defaultDeviceName() {
        return "Dynamic Motor";
    }

    public boolean connected() {
        return connected;
    }

    public DynamicMotorDriveBackend driveBackend() {
        return driveBackend;
    }

    public boolean angleMode() {
        return angleMode;
    }

    public double target() {
        return target.current();
    }

    public double outputTorque() {
        return outputTorque.current();
    }

    public boolean shouldCounter() {
        return shouldCounter;
    }

    public boolean eliminateGravity() {
        return eliminateGravity;
    }

    public boolean jointEliminateGravity() {
        return jointEliminateGravity;
    }

    public boolean jointContactsEnabled() {
        return jointContactsEnabled;
    }

    public boolean lockRequested() {
        return lockRequested;
    }

    public boolean autoLockEnabled() {
        return autoLockEnabled;
    }

    public double autoLockAngleEnterThreshold() {
        return autoLockAngleEnterThreshold;
    }

    public double autoLockAngleExitThreshold() {
        return autoLockAngleExitThreshold;
    }

    public double autoLockSpeedTargetThreshold() {
        return autoLockSpeedTargetThreshold;
    }

    public double gainP() {
        return gainP;
    }

    public double gainI() {
        return gainI;
    }

    public double gainD() {
        return gainD;
    }

    public double jointGainP() {
        return jointGainP;
    }

    public double jointGainD() {
        return jointGainD;
    }

    public boolean lockActive() {
        return lockActive;
    }

    /**
     * Reads the auto-lock state object directly rather than a cached field.
     */
    public boolean autoLockActive() {
        return autoLock.active();
    }

    public double currentAngle() {
        return currentAngle.current();
    }

    /**
     * Interpolates between the last two chased values using the render partial tick. It only moves
     * after tickClientAnimation has run on the client.
     */
    public float animatedAngle(float partialTicks) {
        return clientAnimatedAngle.getValue(partialTicks);
    }

    public double currentSpeed() {
        return currentSpeed.current();
    }

    public double appliedTorque() {
        return appliedTorque.current();
    }

    /**
     * Measures fresh from the physics views instead of using the cached status values. Output
     * torque is reported only when connected, not effectively locked and on the FORCE backend. For
     * example, on the JOINT backend output is always 0.0. The locked flag is the cached lockActive
     * from the last reconcile.
     */
    public DynamicMotorPlantSample readLivePlantSample() {
        Optional<DynamicMotorMeasurement> measurement = readLivePhysicsMeasurement();
        boolean connected = measurement.isPresent();
        double angle = measurement.map(DynamicMotorMeasurement::angle).orElse(0.0);
        double speed = measurement.map(DynamicMotorMeasurement::speed).orElse(0.0);
        // Uses effectiveLockRequested, which reads autoLock's last state without updating it.
        double output = connected && !effectiveLockRequested() && driveBackend == DynamicMotorDriveBackend.FORCE
                ? telemetry.get().outputTorque()
                : 0.0;
        return new DynamicMotorPlantSample(angle, speed, output, connected, lockActive);
    }

    /**
     * Null collapses to FORCE, and an unchanged value is a no-op. When leaving JOINT, the joint
     * motor is parked and its rotary constraint removed before the switch; the next reconcile
     * recreates the constraint. The backend is applied before the profile because
     * applyRecommendedControllerProfile picks gains by driveBackend.
     */
    public void setDriveBackend(DynamicMotorDriveBackend value) {
        DynamicMotorDriveBackend sanitized = value == null ? DynamicMotorDriveBackend.FORCE : value;
        if (driveBackend == sanitized) {
            return;
        }
        if (driveBackend == DynamicMotorDriveBackend.JOINT) {
            clearJointMotor();
        }
        applyDriveBackend(sanitized);
        applyRecommendedControllerProfile();
        resetDriveControllers();
        markStateDirty(DRIVE_BACKEND);
    }

    /**
     * updateTarget stores the sanitized value and forwards it to forceController. State is marked
     * dirty only when the tracker reports a change, and poll then records that change as
     * published.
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
     * Same pattern as setTarget: a non-finite value becomes 0.0, and dirty marking happens only on
     * a reported change.
     */
    public void setOutputTorque(double value) {
        updateOutputTorque(value);
        if (!outputTorque.changed()) {
            return;
        }
        outputTorque.poll();
        markStateDirty(OUTPUT_TORQUE);
    }

    /**
     * Marks dirty through queueDirty, the same call the runtime status fields use. The constraint
     * switch happens in the next reconcile, not here.
     */
    public void setLockRequested(boolean value) {
        if (lockRequested == value) {
            return;
        }
        applyLockRequested(value);
        queueDirty(LOCK_REQUESTED);
    }

    /**
     * Disabling also resets the auto-lock state. An auto lock that was holding the motor then
     * releases on the next reconcile, and AUTO_LOCK_ACTIVE is queued if it was active.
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
     * An invalid value keeps the current threshold. If the new enter value exceeds exit, exit is
     * raised to match. For example, with enter 0.025 and exit 0.040, setting enter to 0.05 also
     * makes exit 0.05 and marks both dirty.
     */
    public void setAutoLockAngleEnterThreshold(double value) {
        double sanitized = sanitizeNonNegativeFinite(value, autoLockAngleEnterThreshold);
        if (Math.abs(autoLockAngleEnterThreshold - sanitized) >= EPSILON) {
            applyAutoLockAngleEnterThreshold(sanitized);
            markStateDirty(AUTO_LOCK_ANGLE_ENTER_THRESHOLD);
        }
        if (autoLockAngleExitThreshold < autoLockAngleEnterThreshold) {
            applyAutoLockAngleExitThreshold(autoLockAngleEnterThreshold);
            markStateDirty(AUTO_LOCK_ANGLE_EXIT_THRESHOLD);
        }
    }

    /**
     * The result is clamped to at least the enter threshold. For example, with enter 0.025, a
     * request of 0.01 becomes 0.025. A NaN request keeps the current exit value, and anything
     * within EPSILON of it is ignored.
     */
    public void setAutoLockAngleExitThreshold(double value) {
        double sanitized = Math.max(autoLockAngleEnterThreshold,
                sanitizeNonNegativeFinite(value, autoLockAngleExitThreshold));
        if (Math.abs(autoLockAngleExitThreshold - sanitized) < EPSILON) {
            return;
        }
        applyAutoLockAngleExitThreshold(sanitized);
        markStateDirty(AUTO_LOCK_ANGLE_EXIT_THRESHOLD);
    }

    public void setAutoLockSpeedTargetThreshold(double value) {
        double sanitized = sanitizeNonNegativeFinite(value, autoLockSpeedTargetThreshold);
        if (Math.abs(autoLockSpeedTargetThreshold - sanitized) < EPSILON) {
            return;
        }
        applyAutoLockSpeedTargetThreshold(sanitized);
        markStateDirty(AUTO_LOCK_SPEED_TARGET_THRESHOLD);
    }

    /**
     * Switching mode loads the recommended gains for the current backend in the new mode and
     * clears controller state. Each gain is dirty-marked only if it actually changes.
     */
    public void setAngleMode(boolean value) {
        if (angleMode == value) {
            return;
        }
        applyAngleMode(value);
        applyRecommendedControllerProfile();
        resetDriveControllers();
        markStateDirty(ANGLE_MODE);
    }

    public void setShouldCounter(boolean value) {
        if (shouldCounter == value) {
            return;
        }
        applyShouldCounter(value);
        markStateDirty(SHOULD_COUNTER);
    }

    public void setEliminateGravity(boolean value) {
        if (eliminateGravity == value) {
            return;
        }
        applyEliminateGravity(value);
        markStateDirty(ELIMINATE_GRAVITY);
    }

    public void setJointEliminateGravity(boolean value) {
        if (jointEliminateGravity == value) {
            return;
        }
        applyJointEliminateGravity(value);
        markStateDirty(JOINT_ELIMINATE_GRAVITY);
    }

    public void setJointContactsEnabled(boolean value) {
        if (jointContactsEnabled == value) {
            return;
        }
        applyJointContactsEnabled(value);
        markStateDirty(JOINT_CONTACTS_ENABLED);
    }

    /**
     * A non-finite value keeps the current gain. Through applyGainP, any accepted change is pushed
     * to forceController at once.
     */
    public void setGainP(double value) {
        double sanitized = sanitizeFinite(value, gainP);
        if (Math.abs(gainP - sanitized) < EPSILON) {
            return;
        }
        applyGainP(sanitized);
        markStateDirty(GAIN_P);
    }

    public void setGainI(double value) {
        double sanitized = sanitizeFinite(value, gainI);
        if (Math.abs(gainI - sanitized) < EPSILON) {
            return;
        }
        applyGainI(sanitized);
        markStateDirty(GAIN_I);
    }

    public void setGainD(double value) {
        double sanitized = sanitizeFinite(value, gainD);
        if (Math.abs(gainD - sanitized) < EPSILON) {
            return;
        }
        applyGainD(sanitized);
        markStateDirty(GAIN_D);
    }

    /**
     * The joint gains go into a new DynamicMotorJointConfig record rather than into
     * forceController.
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

    /**
     * The sequence number is not used. Only the tracker and forceController are updated here;
     * dirty marking is deferred to publishRuntimeControlInputs on the server tick.
     */
    public void writePhysicsTarget(double value, long sequence) {
        updateTarget(value);
    }

    public void writePhysicsTorque(double value, long sequence) {
        updateOutputTorque(value);
    }

    /**
     * Stored rather than applied, so that the lock change and its dirty marking happen on the tick
     * thread.
     */
    public void writePhysicsLockRequest(boolean value, long sequence) {
        // Applied on the next server tick by consumePendingLockRequest.
        pendingLockRequest = value;
    }

    /**
     * Publishes target and torque values that writePhysicsTarget and writePhysicsTorque set since
     * the last tick. Polling clears the change flag, so each change is marked dirty once.
     */
    private void publishRuntimeControlInputs() {
        if (target.changed()) {
            target.poll();
            markStateDirty(TARGET);
        }
        if (outputTorque.changed()) {
            outputTorque.poll();
            markStateDirty(OUTPUT_TORQUE);
        }
    }

    /**
     * Drops the submitted control and the plant registration but leaves the owned constraints in
     * place, unlike remove and destroy.
     */
    @Override
    public void invalidate() {
        removeSubmittedControl();
        unregisterPlant();
        super.invalidate();
    }

    /**
     * Full teardown: control, plant port, both owned constraints and the cached rotary handle.
     */
    @Override
    public void remove() {
        removeSubmittedControl();
        unregisterPlant();
        removeOwnedConstraints();
        rotaryHandle.set(null);
        super.remove();
    }

    @Override
    public void destroy() {
        removeSubmittedControl();
        unregisterPlant();
        removeOwnedConstraints();
        rotaryHandle.set(null);
        super.destroy();
    }

    /**
     * Model-space anchor on the companion side for the given connection intent. It is used by both
     * the rotary spec and the lock spec.
     */
    protected abstract Vector3d companionJointAnchorModel(CompanionPhysicsBlockEntity.ConnectionIntent intent);

    /**
     * Defaults to the block's facing. It feeds the runtime config and the render axis.
     */
    protected Direction motorDirection() {
        return getDirection();
    }

    public Direction renderAxis() {
        return motorDirection();
    }

    /**
     * Redirect reconciles take the same path as the per-tick reconcile.
     */
    @Override
    protected void reconcileCompanionRedirectRuntime() {
        reconcileMotorRuntime();
    }

    /**
     * Full disconnect. It drops any pending physics lock request, control, constraints and
     * binding, and resets both controllers. Config is then set to disabled with the motor's own
     * body on both sides. Telemetry is emptied and a disconnected, zeroed status is published.
     */
    @Override
    protected void clearMotorConnection(boolean clearIntent) {
        pendingLockRequest = null;
        removeSubmittedControl();
        removeOwnedConstraints();
        rotaryHandle.set(null);
        clearCompanionBinding();
        resetDriveControllers();
        if (clearIntent) {
            clearConnectionIntent();
        }
        BodyId selfBody = physicsBodyOrGroundId();
        config.set(DynamicMotorConfig.disabled(selfBody, selfBody, ownerPos()));
        telemetry.set(DynamicMotorTelemetry.EMPTY);
        publishRuntimeState(false, false, 0.0, 0.0, 0.0);
    }

    /**
     * Four cases fall back to a disabled, zeroed state: no saved intent, a binding that cannot be
     * resolved, a companion that resolves to the motor's own body, and a companion body the
     * runtime cannot read. The last two also clear the binding. Otherwise it builds the config,
     * measures, updates auto lock and keeps exactly one of the lock or rotary paths active.
     */
    private void reconcileMotorRuntime() {
        BodyId selfBody = physicsBodyOrGroundId();
        Optional<CompanionPhysicsBlockEntity.ConnectionIntent> savedIntent = connectionIntent();
        if (savedIntent.isEmpty()) {
            config.set(DynamicMotorConfig.disabled(selfBody, selfBody, ownerPos()));
            resetAutoLockState();
            removeSubmittedControl();
            removeOwnedConstraints();
            rotaryHandle.set(null);
            publishRuntimeState(false, false, 0.0, 0.0, 0.0);
            return;
        }

        CompanionPhysicsBlockEntity.ConnectionIntent intent = savedIntent.get();
        Optional<AbstractCompanionJointedBlockEntity.ResolvedCompanionBinding> bindingOptional =
                resolveCompanionBinding(intent);
        if (bindingOptional.isEmpty()) {
            config.set(DynamicMotorConfig.disabled(selfBody, selfBody, ownerPos()));
            resetAutoLockState();
            removeSubmittedControl();
            removeOwnedConstraints();
            rotaryHandle.set(null);
            publishRuntimeState(false, false, 0.0, 0.0, 0.0);
            return;
        }

        AbstractCompanionJointedBlockEntity.ResolvedCompanionBinding binding = bindingOptional.get();
        BodyId companionBody = binding.companionBody();
        // A motor bound to its own body cannot form a joint, so the binding is cleared instead of
        // kept for retry.
        if (companionBody.equals(selfBody)) {
            clearCompanionBinding();
            config.set(DynamicMotorConfig.disabled(selfBody, companionBody, ownerPos()));
            resetAutoLockState();
            removeSubmittedControl();
            removeOwnedConstraints();
            rotaryHandle.set(null);
            publishRuntimeState(false, false, 0.0, 0.0, 0.0);
            return;
        }

        PhysicsBodyView selfView = readSelfPhysics();
        PhysicsBodyView companionView = SynaxisPhysics.runtime().read(companionBody)
                .orElse(PhysicsBodyView.EMPTY);
        if (companionView.isEmpty()) {
            clearCompanionBinding();
            config.set(DynamicMotorConfig.disabled(selfBody, companionBody, ownerPos()));
            resetAutoLockState();
            removeSubmittedControl();
            removeOwnedConstraints();
            rotaryHandle.set(null);
            publishRuntimeState(false, false, 0.0, 0.0, 0.0);
            return;
        }

        CompanionPhysicsBlockEntity.ResolvedBodies bodies =
                new CompanionPhysicsBlockEntity.ResolvedBodies(selfBody, companionBody, selfView, companionView);
        DynamicMotorConfig runtimeConfig = buildRuntimeConfig(selfBody, companionBody, intent);
        config.set(runtimeConfig);

        // Measurement comes before the auto-lock update because auto lock compares the measured
        // angle against the target and thresholds.
        DynamicMotorMeasurement measurement = kinematics.measure(selfView, companionView, runtimeConfig);
        boolean effectiveLockRequested = updateAutoLockState(runtimeConfig, measurement);
        // On the lock path, control is removed first so that nothing keeps driving the companion
        // against the fixed constraint. On the other path, the lock is removed before the rotary
        // constraint is ensured and control is resubmitted.
        if (effectiveLockRequested) {
            removeSubmittedControl();
            removeConstraintIfPresent(ROTARY_CONSTRAINT);
            ensureLockConstraint(bodies, intent, runtimeConfig, measurement);
        } else {
            removeConstraintIfPresent(LOCK_CONSTRAINT);
            ensureRotaryConstraint(bodies, intent);
            submitMotorControl(companionBody);
        }

        // Reports torque only from the force backend while unlocked. Telemetry holds the force
        // control's last output.
        double output = !effectiveLockRequested && driveBackend == DynamicMotorDriveBackend.FORCE
                ? telemetry.get().outputTorque()
                : 0.0;
        // Lock status reflects whether the lock constraint actually exists in the registry, not
        // just whether it was requested.
        boolean activeLock = SynaxisPhysics.constraints().get(constraintKey(LOCK_CONSTRAINT)).isPresent();
        publishRuntimeState(true, activeLock, measurement.angle(), measurement.speed(), output);
    }

    /**
     * Reuses the existing constraint when the stored spec equals the new one and the constraint is
     * still live; otherwise it replaces it. The handle is cached for jointControl, or null if the
     * result is not motorized. Contacts are reapplied on every call, so a toggle takes effect at
     * the next reconcile.
     */
    private void ensureRotaryConstraint(
            CompanionPhysicsBlockEntity.ResolvedBodies bodies,
            CompanionPhysicsBlockEntity.ConnectionIntent intent
    ) {
        RotaryConstraintSpec spec = new RotaryConstraintSpec(
                bodies.selfBody(),
                bodies.companionBody(),
                selfJointAnchorModel(),
                companionJointAnchorModel(intent),
                selfMotorAxisLocal(),
                directionVector(intent.companionDirection())
        );
        Optional<MotorizedRotaryConstraintHandle> handle = hasActiveConstraintSpec(ROTARY_CONSTRAINT, spec)
                ? currentRotaryHandle()
                : replaceConstraint(ROTARY_CONSTRAINT, spec).flatMap(this::asMotorizedRotaryHandle);
        MotorizedRotaryConstraintHandle motorHandle = handle.orElse(null);
        rotaryHandle.set(motorHandle);
        if (motorHandle != null && motorHandle.isValid()) {
            motorHandle.setContactsEnabled(jointContactsEnabled);
        }
    }

    /**
     * In angle mode the lock holds the target angle; otherwise it holds the currently measured
     * angle. The constraint is replaced only when the computed spec differs from the stored one or
     * the stored constraint is gone.
     */
    private void ensureLockConstraint(
            CompanionPhysicsBlockEntity.ResolvedBodies bodies,
            CompanionPhysicsBlockEntity.ConnectionIntent intent,
            DynamicMotorConfig runtimeConfig,
            DynamicMotorMeasurement measurement
    ) {
        double desiredAngle = runtimeConfig.angleMode() ? target.current() : measurement.angle();
        Quaterniond relativeOrientation =
                kinematics.relativeOrientationForAngle(bodies.selfView(), bodies.companionView(), runtimeConfig,
                        measurement, desiredAngle);
        FixedConstraintSpec spec = new FixedConstraintSpec(
                bodies.selfBody(),
                bodies.companionBody(),
                selfJointAnchorModel(),
                companionJointAnchorModel(intent),
                relativeOrientation
        );
        if (hasActiveConstraintSpec(LOCK_CONSTRAINT, spec)) {
            return;
        }
        replaceConstraint(LOCK_CONSTRAINT, spec);
    }

    /**
     * If the companion body changed, control is first removed from the old body. Control is
     * submitted on every reconcile, choosing the object for the current backend, so a backend
     * switch takes effect on the next tick.
     */
    private void submitMotorControl(BodyId companionBody) {
        WorldBlockPos owner = ownerPos();
        if (submittedBody != null && !submittedBody.equals(companionBody)) {
            SynaxisPhysics.runtime().removeControl(submittedBody, owner);
        }
        SynaxisPhysics.runtime().submitControl(companionBody, owner,
                driveBackend == DynamicMotorDriveBackend.JOINT ? jointControl : forceControl);
        submittedBody = companionBody;
    }

    /**
     * No-op when nothing is submitted. It clears submittedBody so that the next submit does not
     * try to remove it again.
     */
    private void removeSubmittedControl() {
        if (submittedBody == null) {
            return;
        }
        SynaxisPhysics.runtime().removeControl(submittedBody, ownerPos());
        submittedBody = null;
    }

    /**
     * Read-only variant of reconcile. It resolves the expected companion id without touching the
     * binding or constraints. It returns empty when the intent, the companion, either body view is
     * missing, or when the companion is the motor's own body.
     */
    private Optional<DynamicMotorMeasurement> readLivePhysicsMeasurement() {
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
        PhysicsBodyView companionView = SynaxisPhysics.runtime().read(companionBody)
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
     * Before the rotary constraint is dropped, the joint motor is pointed at the measured angle,
     * or at the last published angle if no measurement is available, and its contacts are turned
     * off. The constraint is removed either way.
     */
    private void clearJointMotor() {
        MotorizedRotaryConstraintHandle handle = rotaryHandle.get();
        if (handle != null && handle.isValid()) {
            double measuredAngle = readLivePhysicsMeasurement()
                    .map(DynamicMotorMeasurement::angle)
                    .orElse(currentAngle.current());
            handle.setTargetAngle(measuredAngle, 0.0, 0.0, false, 0.0);
            handle.setContactsEnabled(false);
        }
        removeConstraintIfPresent(ROTARY_CONSTRAINT);
    }

    /**
     * Captures angleMode at build time, so a mode change reaches the controllers through the next
     * config built by reconcile.
     */
    private DynamicMotorConfig buildRuntimeConfig(
            BodyId selfBody,
            BodyId companionBody,
            CompanionPhysicsBlockEntity.ConnectionIntent intent
    ) {
        return new DynamicMotorConfig(
                selfBody,
                companionBody,
                ownerPos(),
                motorDirection(),
                intent.companionDirection(),
                angleMode
        );
    }

    /**
     * Clears the cached rotary handle even when no rotary spec was stored, so jointControl never
     * keeps a handle to a removed constraint.
     */
    private void removeConstraintIfPresent(String suffix) {
        if (constraintSpec(suffix).isPresent()) {
            removeConstraint(suffix);
        }
        if (ROTARY_CONSTRAINT.equals(suffix)) {
            rotaryHandle.set(null);
        }
    }

    /**
     * Returns manual OR automatic lock. AUTO_LOCK_ACTIVE is queued only when the automatic state
     * flips. For example, manual lock off and auto newly active gives true and one dirty mark.
     */
    private boolean updateAutoLockState(DynamicMotorConfig runtimeConfig, DynamicMotorMeasurement measurement) {
        boolean previous = autoLock.active();
        boolean autoRequested = autoLock.update(
                autoLockEnabled,
                runtimeConfig.angleMode(),
                target.current(),
                measurement.angle(),
                autoLockAngleEnterThreshold,
                autoLockAngleExitThreshold,
                autoLockSpeedTargetThreshold
        );
        if (previous != autoRequested) {
            queueDirty(AUTO_LOCK_ACTIVE);
        }
        return lockRequested || autoRequested;
    }

    /**
     * Reads autoLock's last state without updating it, for use outside reconcile.
     */
    private boolean effectiveLockRequested() {
        return lockRequested || autoLock.active();
    }

    /**
     * AUTO_LOCK_ACTIVE is queued only if reset reports that something changed.
     */
    private void resetAutoLockState() {
        if (autoLock.reset()) {
            queueDirty(AUTO_LOCK_ACTIVE);
        }
    }

    /**
     * Non-finite measurements are published as 0.0. Each field is marked dirty only when its value
     * or tracker changes, so a steady motor sends no updates.
     */
    private void publishRuntimeState(boolean connected, boolean lockActive, double angle, double speed, double torque) {
        if (this.connected != connected) {
            this.connected = connected;
            queueDirty(CONNECTED);
        }
        if (this.lockActive != lockActive) {
            this.lockActive = lockActive;
            queueDirty(LOCK_ACTIVE);
        }
        currentAngle.set(sanitizeFinite(angle, 0.0));
        if (currentAngle.changed()) {
            currentAngle.poll();
            queueDirty(CURRENT_ANGLE);
        }
        currentSpeed.set(sanitizeFinite(speed, 0.0));
        if (currentSpeed.changed()) {
            currentSpeed.poll();
            queueDirty(CURRENT_SPEED);
        }
        appliedTorque.set(sanitizeFinite(torque, 0.0));
        if (appliedTorque.changed()) {
            appliedTorque.poll();
            queueDirty(APPLIED_TORQUE);
        }
    }

    /**
     * Clears the pending value before applying it, so each physics-side request is applied at most
     * once.
     */
    private void consumePendingLockRequest() {
        Boolean pending = pendingLockRequest;
        if (pending == null) {
            return;
        }
        pendingLockRequest = null;
        setLockRequested(pending);
    }

    /**
     * Runs on the server only. A fresh port object wrapping this entity is built each tick; the
     * first tick registers it, and later ticks refresh it under the same endpoint id.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        DynamicMotorPlantPort plantPort = new DynamicMotorPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    /**
     * Skips the call when not on a server level or when never registered, then clears the flag so
     * a later tick can register again.
     */
    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    private void refreshForceControllerGains() {
        forceController.setGains(new DynamicControllerGains(gainP, gainI, gainD));
    }

    /**
     * Reads the synced CURRENT_ANGLE. The first call snaps to it; later calls chase it
     * exponentially and advance the chaser one step per client tick.
     */
    private void tickClientAnimation() {
        float targetAngle = getState(CURRENT_ANGLE).floatValue();
        if (!clientAnimatedAngleInitialized) {
            clientAnimatedAngle.startWithValue(targetAngle);
            clientAnimatedAngleInitialized = true;
            return;
        }
        clientAnimatedAngle.chase(targetAngle, CLIENT_ANGLE_CHASE, LerpedFloat.Chaser.EXP);
        clientAnimatedAngle.tickChaser();
    }

    /**
     * Builds a new immutable record and swaps it in, so the force control never sees a
     * half-updated pair of flags.
     */
    private void refreshForceConfig() {
        forceConfig.set(new DynamicMotorForceConfig(shouldCounter, eliminateGravity));
    }

    /**
     * Same swap pattern for the joint controller's gravity, contacts and gain settings.
     */
    private void refreshJointConfig() {
        jointConfig.set(new DynamicMotorJointConfig(
                jointEliminateGravity,
                jointContactsEnabled,
                jointGainP,
                jointGainD
        ));
    }

    /**
     * Overwrites only the active backend's gains, and goes through the public setters so that each
     * value is sanitized and dirty-marked only when it changes.
     */
    private void applyRecommendedControllerProfile() {
        if (driveBackend == DynamicMotorDriveBackend.FORCE) {
            var gains = DynamicMotorControllerProfiles.force(angleMode);
            setGainP(gains.proportional());
            setGainI(gains.integral());
            setGainD(gains.derivative());
        } else {
            var gains = DynamicMotorControllerProfiles.joint(angleMode);
            setJointGainP(gains.proportional());
            setJointGainD(gains.derivative());
        }
    }

    /**
     * Clears both controllers' state regardless of which backend is active.
     */
    private void resetDriveControllers() {
        forceController.reset();
        jointServoState.reset();
    }

    /**
     * Runs the validator declared for the key in defineCompanionState on a command value.
     */
    private <T> void validateStateValue(StateKey<T> key, T value) {
        state().schema().require(key).validate(value);
    }

    private <T> boolean isNonNull(T value) {
        return value != null;
    }

    private boolean isFinite(Double value) {
        return value != null && Double.isFinite(value);
    }

    private boolean isNonNegativeFinite(Double value) {
        return value != null && Double.isFinite(value) && value >= 0.0;
    }

    /**
     * Returns the fallback for NaN, infinities and negatives. For example, -1.0 or NaN gives the
     * fallback, while 0.0 is kept.
     */
    private double sanitizeNonNegativeFinite(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    /**
     * Bind target for DRIVE_BACKEND. Unlike setDriveBackend, it does no joint cleanup, profile
     * change or controller reset.
     */
    private void applyDriveBackend(DynamicMotorDriveBackend value) {
        driveBackend = value == null ? DynamicMotorDriveBackend.FORCE : value;
    }

    private void applyAngleMode(boolean value) {
        angleMode = value;
    }

    /**
     * Bind target for TARGET. It seeds the tracker instead of setting it, and still forwards the
     * value to forceController.
     */
    private void applyTarget(double value) {
        target.seed(sanitizeFinite(value, 0.0));
        forceController.setTarget(target.current());
    }

    private void applyOutputTorque(double value) {
        outputTorque.seed(sanitizeFinite(value, 0.0));
        forceLiveInputs.setOutputTorque(outputTorque.current());
    }

    /**
     * Setter path: it uses set, so the tracker can report the change for dirty marking.
     */
    private void updateTarget(double value) {
        target.set(sanitizeFinite(value, 0.0));
        forceController.setTarget(target.current());
    }

    private void updateOutputTorque(double value) {
        outputTorque.set(sanitizeFinite(value, 0.0));
        forceLiveInputs.setOutputTorque(outputTorque.current());
    }

    private void applyShouldCounter(boolean value) {
        shouldCounter = value;
        refreshForceConfig();
    }

    private void applyEliminateGravity(boolean value) {
        eliminateGravity = value;
        refreshForceConfig();
    }

    private void applyJointEliminateGravity(boolean value) {
        jointEliminateGravity = value;
        refreshJointConfig();
    }

    private void applyJointContactsEnabled(boolean value) {
        jointContactsEnabled = value;
        refreshJointConfig();
    }

    private void applyLockRequested(boolean value) {
        lockRequested = value;
    }

    private void applyAutoLockEnabled(boolean value) {
        autoLockEnabled = value;
    }

    /**
     * A NaN or negative value falls back to the default enter threshold, not to the current one.
     */
    private void applyAutoLockAngleEnterThreshold(double value) {
        autoLockAngleEnterThreshold = sanitizeNonNegativeFinite(value, DEFAULT_AUTO_LOCK_ANGLE_ENTER_THRESHOLD);
    }

    /**
     * The result is never below the enter threshold. For example, with enter 0.05 and a NaN value,
     * the fallback is max(0.05, 0.040) = 0.05, giving exit 0.05.
     */
    private void applyAutoLockAngleExitThreshold(double value) {
        double fallback = Math.max(autoLockAngleEnterThreshold, DEFAULT_AUTO_LOCK_ANGLE_EXIT_THRESHOLD);
        autoLockAngleExitThreshold = Math.max(autoLockAngleEnterThreshold,
                sanitizeNonNegativeFinite(value, fallback));
    }

    private void applyAutoLockSpeedTargetThreshold(double value) {
        autoLockSpeedTargetThreshold = sanitizeNonNegativeFinite(value, DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD);
    }

    /**
     * A non-finite value keeps the previous gain. The gain triple is pushed to forceController in
     * all cases.
     */
    private void applyGainP(double value) {
        gainP = sanitizeFinite(value, gainP);
        refreshForceControllerGains();
    }

    private void applyGainI(double value) {
        gainI = sanitizeFinite(value, gainI);
        refreshForceControllerGains();
    }

    private void applyGainD(double value) {
        gainD = sanitizeFinite(value, gainD);
        refreshForceControllerGains();
    }

    private void applyJointGainP(double value) {
        jointGainP = sanitizeFinite(value, jointGainP);
        refreshJointConfig();
    }

    private void applyJointGainD(double value) {
        jointGainD = sanitizeFinite(value, jointGainD);
        refreshJointConfig();
    }

    /**
     * The rotary constraint from the registry, as a motorized handle, or empty when it is missing
     * or not motorized.
     */
    private Optional<MotorizedRotaryConstraintHandle> currentRotaryHandle() {
        return SynaxisPhysics.constraints().get(constraintKey(ROTARY_CONSTRAINT))
                .flatMap(this::asMotorizedRotaryHandle);
    }

    private Optional<MotorizedRotaryConstraintHandle> asMotorizedRotaryHandle(ConstraintHandle handle) {
        return handle instanceof MotorizedRotaryConstraintHandle motorHandle
                ? Optional.of(motorHandle)
                : Optional.empty();
    }

    /**
     * True only when the stored spec equals the new spec and the constraint still exists in the
     * physics registry. A stale spec record alone does not count as active.
     */
    private boolean hasActiveConstraintSpec(String suffix, Object spec) {
        return constraintSpec(suffix).filter(spec::equals).isPresent()
                && SynaxisPhysics.constraints().get(constraintKey(suffix)).isPresent();
    }

    /**
     * Unit vector along each block direction's axis. It gives the companion-side motor axis for
     * the rotary spec.
     */
    private static Vector3d directionVector(Direction direction) {
        return switch (direction) {
            case DOWN -> new Vector3d(0.0, -1.0, 0.0);
            case UP -> new Vector3d(0.0, 1.0, 0.0);
            case NORTH -> new Vector3d(0.0, 0.0, -1.0);
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
        };
    }

    /**
     * Snapshot returned by readLivePlantSample. Angle, speed and output are 0.0 whenever connected
     * is false.
     */
    public record DynamicMotorPlantSample(
            double angle,
            double speed,
            double outputTorque,
            boolean connected,
            boolean locked
    ) {
    }
}
