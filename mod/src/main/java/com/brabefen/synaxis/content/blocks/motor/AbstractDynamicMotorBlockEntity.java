/*
 * Couples this block's physics body to a companion body through one rotary constraint and drives
 * it with either a force controller or a joint servo, both submitted to the physics runtime, or
 * holds it still by locking every axis of that constraint. Settings are plain fields bound to
 * state keys; commands, redstone slots and the UI change them through setters that sanitize, skip
 * no-op changes and mark the key dirty. Each server tick consumes a queued lock request, publishes
 * values written from the physics side, rebuilds the constraint and control from the resolved
 * companion, and refreshes a plant port registration. Joint-limit frame changes can wait in a
 * pending frame until the measured angle allows them, while clients only ease a rendered angle
 * toward the synced current angle.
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
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.command.ClearDesiredConstraintCommand;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpecs;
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
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorWrapLimit;
import com.brabefen.synaxis.foundation.physics.control.motor.RevoluteMotorKinematics;
import com.brabefen.synaxis.foundation.physics.control.motor.SynchronizedDynamicControllerPort;
import com.brabefen.synaxis.foundation.physics.control.motor.SynchronizedDynamicMotorLiveInputs;
import com.brabefen.synaxis.foundation.redstone.RedstoneControlProxy;
import com.brabefen.synaxis.foundation.state.PublishedDoubleTracker;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibUiBehaviors;

import java.util.EnumSet;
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
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Subclasses supply the companion-side joint anchor and may override motorDirection. The plant
 * endpoint id returned to PlantEndpointProvider is fixed per instance and is also the key used
 * when the plant port is registered, refreshed and unregistered.
 */
public abstract class AbstractDynamicMotorBlockEntity extends AbstractCompanionJointedBlockEntity implements PlantEndpointProvider {
    /**
     * Suffix passed to constraintKey for the single rotary constraint this entity owns; the locked
     * and unlocked drives both reuse it and are told apart by the spec stored under it.
     */
    private static final String ROTARY_CONSTRAINT = "rotary";
    /**
     * Suffix of a separate lock constraint that reconcileMotorRuntime and clearJointMotor remove
     * whenever a spec is stored under it.
     */
    private static final String LEGACY_LOCK_CONSTRAINT = "lock";
    /**
     * Shared tolerance for the published-value trackers, for setter no-change checks on doubles,
     * and for rejecting near-zero vectors while building joint frames.
     */
    private static final double EPSILON = 1e-6;
    /**
     * Default auto-lock enter threshold; it sits below the exit default, and the setters keep exit
     * at or above enter, so the exit band is never narrower than the enter band.
     */
    private static final double DEFAULT_AUTO_LOCK_ANGLE_ENTER_THRESHOLD = 0.025;
    private static final double DEFAULT_AUTO_LOCK_ANGLE_EXIT_THRESHOLD = 0.04;
    private static final double DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD = 0.01;
    /**
     * Margin handed to DynamicMotorWrapLimit both when planning a new limit frame and when testing
     * whether a pending frame can be committed.
     */
    private static final double LIMIT_FRAME_SAFETY_MARGIN = 0.2;
    /**
     * Speed passed to the exponential chaser in tickClientAnimation.
     */
    private static final float CLIENT_ANGLE_CHASE = 1.0F;

    /**
     * Serializes the backend enum by its StringRepresentable names, which
     * StringRepresentable.fromEnum requires of the enum.
     */
    private static final Codec<DynamicMotorDriveBackend> DRIVE_BACKEND_CODEC =
            StringRepresentable.fromEnum(DynamicMotorDriveBackend::values);
    /**
     * The FORCE default matches the driveBackend field initializer, so a block with no saved value
     * starts on the force controller.
     */
    public static final StateKey<DynamicMotorDriveBackend> DRIVE_BACKEND =
            StateKey.codec(Synaxis.id("dynamic_motor/drive_backend"), DRIVE_BACKEND_CODEC, DynamicMotorDriveBackend.FORCE);
    /**
     * True means TARGET is read as an angle; false makes it a speed, which changes how
     * desiredLockAngle picks the lock pose and which profile gains are recommended.
     */
    public static final StateKey<Boolean> ANGLE_MODE =
            StateKey.bool(Synaxis.id("dynamic_motor/angle_mode"), true);
    public static final StateKey<Double> TARGET =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/target"), 0.0D);
    /**
     * Declared as a runtime field below, so unlike TARGET it is not saved with the block.
     */
    public static final StateKey<Double> OUTPUT_TORQUE =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/output_torque"), 0.0D);
    public static final StateKey<Boolean> SHOULD_COUNTER =
            StateKey.bool(Synaxis.id("dynamic_motor/should_counter"), true);
    public static final StateKey<Boolean> ELIMINATE_GRAVITY =
            StateKey.bool(Synaxis.id("dynamic_motor/eliminate_gravity"), false);
    public static final StateKey<Boolean> JOINT_ELIMINATE_GRAVITY =
            StateKey.bool(Synaxis.id("dynamic_motor/joint_eliminate_gravity"), false);
    public static final StateKey<Boolean> JOINT_CONTACTS_ENABLED =
            StateKey.bool(Synaxis.id("dynamic_motor/joint_contacts_enabled"), false);
    /**
     * Manual lock switch; the effective lock also turns on when the auto-lock state reports
     * active.
     */
    public static final StateKey<Boolean> LOCK_REQUESTED =
            StateKey.bool(Synaxis.id("dynamic_motor/lock_requested"), false);
    public static final StateKey<Boolean> AUTO_LOCK_ENABLED =
            StateKey.bool(Synaxis.id("dynamic_motor/auto_lock_enabled"), false);
    public static final StateKey<Double> AUTO_LOCK_ANGLE_ENTER_THRESHOLD =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/auto_lock_angle_enter_threshold"), DEFAULT_AUTO_LOCK_ANGLE_ENTER_THRESHOLD);
    public static final StateKey<Double> AUTO_LOCK_ANGLE_EXIT_THRESHOLD =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/auto_lock_angle_exit_threshold"), DEFAULT_AUTO_LOCK_ANGLE_EXIT_THRESHOLD);
    public static final StateKey<Double> AUTO_LOCK_SPEED_TARGET_THRESHOLD =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/auto_lock_speed_target_threshold"), DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD);
    /**
     * Default taken from the angle-mode force profile, matching the field initializer, so a fresh
     * block and a missing saved value agree.
     */
    public static final StateKey<Double> GAIN_P =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/gain_p"), DynamicMotorControllerProfiles.force(true).proportional());
    public static final StateKey<Double> GAIN_I =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/gain_i"), 0.0D);
    public static final StateKey<Double> GAIN_D =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/gain_d"), DynamicMotorControllerProfiles.force(true).derivative());
    /**
     * Joint-servo gains have no integral term; only P and D are stored and passed into
     * DynamicMotorJointConfig.
     */
    public static final StateKey<Double> JOINT_GAIN_P =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/joint_gain_p"), DynamicMotorControllerProfiles.joint(true).proportional());
    public static final StateKey<Double> JOINT_GAIN_D =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/joint_gain_d"), DynamicMotorControllerProfiles.joint(true).derivative());
    public static final StateKey<Boolean> JOINT_LIMIT_ENABLED =
            StateKey.bool(Synaxis.id("dynamic_motor/joint_limit_enabled"), false);
    /**
     * Limit bounds default to the full canonical range [-π, π], the same range isCanonicalAngle
     * accepts.
     */
    public static final StateKey<Double> JOINT_LIMIT_MIN =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/joint_limit_min"), -Math.PI);
    public static final StateKey<Double> JOINT_LIMIT_MAX =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/joint_limit_max"), Math.PI);
    /**
     * Selects a limit whose allowed arc crosses the ±π seam instead of lying between min and max
     * directly; the flag is passed straight to DynamicMotorWrapLimit.
     */
    public static final StateKey<Boolean> JOINT_LIMIT_ACROSS_WRAP =
            StateKey.bool(Synaxis.id("dynamic_motor/joint_limit_across_wrap"), false);
    /**
     * Offset of the rotary constraint's companion frame while the limit is enabled; it is
     * persistent but not editable and is only changed by commitJointLimitFrame and
     * clearJointLimit.
     */
    public static final StateKey<Double> JOINT_LIMIT_ANGLE_OFFSET =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/joint_limit_angle_offset"), 0.0D);
    /**
     * The keys from here down are server-computed status values, read-only and replicated to
     * clients for display.
     */
    public static final StateKey<Boolean> CONNECTED =
            StateKey.bool(Synaxis.id("dynamic_motor/connected"), false);
    public static final StateKey<Boolean> LOCK_ACTIVE =
            StateKey.bool(Synaxis.id("dynamic_motor/lock_active"), false);
    public static final StateKey<Boolean> AUTO_LOCK_ACTIVE =
            StateKey.bool(Synaxis.id("dynamic_motor/auto_lock_active"), false);
    public static final StateKey<Double> CURRENT_ANGLE =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/current_angle"), 0.0D);
    public static final StateKey<Double> CURRENT_SPEED =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/current_speed"), 0.0D);
    public static final StateKey<Double> APPLIED_TORQUE =
            StateKey.doubleKey(Synaxis.id("dynamic_motor/applied_torque"), 0.0D);

    /**
     * Each setter command reuses its state key's identifier space and value type through
     * fromState, so the handler can validate with that key's schema rules.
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
    public static final CommandKey<Double> SET_JOINT_LIMIT_MIN =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_joint_limit_min"), JOINT_LIMIT_MIN);
    public static final CommandKey<Double> SET_JOINT_LIMIT_MAX =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_joint_limit_max"), JOINT_LIMIT_MAX);
    public static final CommandKey<Boolean> SET_JOINT_LIMIT_ACROSS_WRAP =
            CommandKey.fromState(Synaxis.id("dynamic_motor/set_joint_limit_across_wrap"), JOINT_LIMIT_ACROSS_WRAP);
    /**
     * Action commands with no payload; their handlers ignore the Unit value.
     */
    public static final CommandKey<Unit> APPLY_JOINT_LIMIT =
            CommandKey.of(Synaxis.id("dynamic_motor/apply_joint_limit"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> CLEAR_JOINT_LIMIT =
            CommandKey.of(Synaxis.id("dynamic_motor/clear_joint_limit"), SynaxisCodecs.UNIT);

    /**
     * Marked volatile, unlike the other settings.
     */
    private volatile DynamicMotorDriveBackend driveBackend = DynamicMotorDriveBackend.FORCE;
    private volatile boolean angleMode = true;

    /**
     * Tracks the target as a current value plus a published value; changed reports a difference
     * beyond EPSILON and poll publishes it, which is how setters decide whether to mark TARGET
     * dirty.
     */
    private final PublishedDoubleTracker target = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    /**
     * Same tracker pattern for the requested output torque, which feeds forceLiveInputs.
     */
    private final PublishedDoubleTracker outputTorque = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private boolean shouldCounter = true;
    private boolean eliminateGravity = false;
    private boolean jointEliminateGravity = false;
    private boolean jointContactsEnabled = false;
    private boolean lockRequested = false;
    private boolean autoLockEnabled = false;
    /**
     * The three auto-lock thresholds are handed to autoLock.update every reconcile; the exit
     * threshold is kept at or above the enter threshold.
     */
    private double autoLockAngleEnterThreshold = DEFAULT_AUTO_LOCK_ANGLE_ENTER_THRESHOLD;
    private double autoLockAngleExitThreshold = DEFAULT_AUTO_LOCK_ANGLE_EXIT_THRESHOLD;
    private double autoLockSpeedTargetThreshold = DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD;
    /**
     * Force gains start from the angle-mode force profile and are pushed into forceController by
     * the constructor.
     */
    private double gainP = DynamicMotorControllerProfiles.force(true).proportional();
    private double gainI = DynamicMotorControllerProfiles.force(true).integral();
    private double gainD = DynamicMotorControllerProfiles.force(true).derivative();
    private double jointGainP = DynamicMotorControllerProfiles.joint(true).proportional();
    private double jointGainD = DynamicMotorControllerProfiles.joint(true).derivative();
    private boolean jointLimitEnabled = false;
    private double jointLimitMin = -Math.PI;
    private double jointLimitMax = Math.PI;
    private boolean jointLimitAcrossWrap = false;
    /**
     * Canonical-angle offset applied to the unlocked constraint frame and to the joint control
     * while the limit is enabled; zero otherwise.
     */
    private double jointLimitAngleOffset = 0.0D;
    /**
     * Non-null while a planned limit frame waits for the joint to reach an angle where it can be
     * committed; while set, the joint target becomes the plan's guide angle and the constraint
     * carries no limit.
     */
    @Nullable
    private PendingJointLimitFrame pendingJointLimitFrame;
    /**
     * Set by limit edits so the next reconcile re-plans the frame even when a native limit already
     * exists.
     */
    private boolean jointLimitFrameDirty;
    private boolean connected = false;
    private boolean lockActive = false;
    /**
     * In speed mode the lock pose is latched from the first measured angle after locking starts,
     * so the held angle does not drift with later measurements.
     */
    private boolean speedModeLockAngleLatched = false;
    private double speedModeLockAngle = 0.0D;
    /**
     * Status trackers; publishRuntimeState queues their keys dirty only when a value moves beyond
     * EPSILON.
     */
    private final PublishedDoubleTracker currentAngle = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private final PublishedDoubleTracker currentSpeed = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    private final PublishedDoubleTracker appliedTorque = PublishedDoubleTracker.epsilon(0.0, EPSILON);
    /**
     * Client-side eased copy of CURRENT_ANGLE for rendering; the initialized flag makes the first
     * client tick snap instead of sweeping from zero.
     */
    private final LerpedFloat clientAnimatedAngle = LerpedFloat.angular();
    private boolean clientAnimatedAngleInitialized;

    /**
     * Holds the force controller's gains and target; setters write into it and forceControl reads
     * from it.
     */
    private final SynchronizedDynamicControllerPort forceController = new SynchronizedDynamicControllerPort();
    private final SynchronizedDynamicMotorLiveInputs forceLiveInputs = new SynchronizedDynamicMotorLiveInputs();
    /**
     * Servo state of the joint backend, cleared together with the force controller by
     * resetDriveControllers.
     */
    private final DynamicMotorJointServoState jointServoState = new DynamicMotorJointServoState();
    /**
     * Enter/exit hysteresis state for auto-lock, updated once per reconcile and cleared when
     * auto-lock is disabled or the connection drops.
     */
    private final DynamicMotorAutoLockState autoLock = new DynamicMotorAutoLockState();

    /**
     * Shared measurement helper used both by the controls and by reconcile and
     * readLivePhysicsMeasurement.
     */
    private final RevoluteMotorKinematics kinematics = new RevoluteMotorKinematics();
    /**
     * Configuration handed to both controls by reference; each field here is replaced as a whole
     * record rather than mutated, so the controls always see a complete snapshot. config starts
     * null until the first reconcile or disconnect sets it.
     */
    private final AtomicReference<DynamicMotorConfig> config = new AtomicReference<>();
    private final AtomicReference<DynamicMotorForceConfig> forceConfig = new AtomicReference<>(DynamicMotorForceConfig.DEFAULT);
    private final AtomicReference<DynamicMotorJointConfig> jointConfig = new AtomicReference<>(DynamicMotorJointConfig.DEFAULT);
    private final AtomicReference<DynamicMotorTelemetry> telemetry = new AtomicReference<>(DynamicMotorTelemetry.EMPTY);
    /**
     * Force backend control, wired only to shared references, so later setter changes reach it
     * without resubmitting it.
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
     * Joint backend control; it pulls the constraint key, its target and the frame offset through
     * suppliers, so a pending limit frame's guide angle and the current offset are read live.
     */
    private final DynamicMotorJointControl jointControl = new DynamicMotorJointControl(
            config,
            jointConfig,
            () -> AbstractDynamicMotorBlockEntity.this.constraintKey(ROTARY_CONSTRAINT),
            AbstractDynamicMotorBlockEntity.this::jointControlTarget,
            AbstractDynamicMotorBlockEntity.this::activeJointMotorAngleOffset,
            jointServoState,
            kinematics,
            telemetry
    );

    /**
     * Body the active control was last submitted to, kept so the control can be removed from that
     * body when the companion changes or the motor locks or disconnects.
     */
    @Nullable
    private BodyId submittedBody;
    /**
     * Lock request written from the physics side; it is applied through setLockRequested at the
     * start of the next server tick, and a later write before then replaces an earlier one.
     */
    @Nullable
    private Boolean pendingLockRequest;
    /**
     * Final and drawn at construction, so this instance keeps one id for its whole lifetime.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Guards registration so the first server tick registers the port and later ticks only refresh
     * it.
     */
    private boolean plantRegistered;

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    /**
     * Pushes the initial gains, configs, target and torque into the shared controller objects so
     * both controls start from the field defaults; state loading later reaches the same objects
     * through the apply methods.
     */
    protected AbstractDynamicMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        refreshForceControllerGains();
        refreshForceConfig();
        refreshJointConfig();
        forceController.setTarget(this.target.current());
        forceLiveInputs.setOutputTorque(this.outputTorque.current());
    }

    /**
     * Binds each field with its getter and apply method; the apply methods used as setters here
     * only store and refresh the shared objects and never mark keys dirty. TARGET and the
     * thresholds also get validators that reject non-finite or negative values before binding.
     * Status keys are server-only, read-only and replicated with REPLICA_ONLY, and CURRENT_ANGLE
     * alone is also synced to RENDER, which tickClientAnimation reads.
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
        // Runtime rather than persistent, so a reloaded block starts from the 0.0 default torque.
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
        builder.field(JOINT_LIMIT_ENABLED)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::jointLimitEnabled, this::applyJointLimitEnabled);
        builder.field(JOINT_LIMIT_MIN)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isCanonicalAngle)
                .bind(this::jointLimitMin, this::applyJointLimitMin);
        builder.field(JOINT_LIMIT_MAX)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isCanonicalAngle)
                .bind(this::jointLimitMax, this::applyJointLimitMax);
        builder.field(JOINT_LIMIT_ACROSS_WRAP)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::jointLimitAcrossWrap, this::applyJointLimitAcrossWrap);
        // Neither editable nor given a sync target, unlike the fields around it; only the
        // limit-frame code changes it.
        builder.field(JOINT_LIMIT_ANGLE_OFFSET)
                .persistent()
                .validate(this::isCanonicalAngle)
                .bind(this::jointLimitAngleOffset, this::applyJointLimitAngleOffset);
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
        // Synced to RENDER as well so the client animation can read it without the UI open.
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
     * Every setter handler checks the key is editable, runs the key's schema validator, then calls
     * the public setter, which sanitizes again and marks the key dirty only on a real change. The
     * two limit actions take no payload and skip both checks.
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
        commands.register(SET_JOINT_LIMIT_MIN, (context, value) -> {
            context.requireEditable(JOINT_LIMIT_MIN);
            validateStateValue(JOINT_LIMIT_MIN, value);
            setJointLimitMin(value);
        });
        commands.register(SET_JOINT_LIMIT_MAX, (context, value) -> {
            context.requireEditable(JOINT_LIMIT_MAX);
            validateStateValue(JOINT_LIMIT_MAX, value);
            setJointLimitMax(value);
        });
        commands.register(SET_JOINT_LIMIT_ACROSS_WRAP, (context, value) -> {
            context.requireEditable(JOINT_LIMIT_ACROSS_WRAP);
            validateStateValue(JOINT_LIMIT_ACROSS_WRAP, value);
            setJointLimitAcrossWrap(value);
        });
        commands.register(APPLY_JOINT_LIMIT, (context, ignored) -> applyJointLimit());
        commands.register(CLEAR_JOINT_LIMIT, (context, ignored) -> clearJointLimit());
    }

    /**
     * Exposes the target as an analog slot with a suggested range of 0 to π/2 and the manual lock
     * as a boolean slot; both call the same public setters as commands.
     */
    @Override
    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
        redstone.doubleSlot("target", TARGET, this::setTarget)
                .label(SynaxisUiText.text("dynamic_motor.field.target"))
                .suggestedRange(0.0D, Math.PI / 2.0D);
        redstone.booleanSlot("lock", LOCK_REQUESTED, this::setLockRequested)
                .label(SynaxisUiText.text("dynamic_motor.field.lock"))
                .suggestedRange(0.0D, 1.0D);
    }

    /**
     * Lays out control, controller, limits, geometry and status pages. The behaviors at the end
     * show the force or joint group depending on DRIVE_BACKEND, show the three auto-lock
     * thresholds only while auto-lock is enabled, and swap the target label and tooltip between
     * angle and speed wording by ANGLE_MODE.
     */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui)
                .group("control", SynaxisUiText.text("common.group.control"))
                .toggle(ANGLE_MODE)
                .id("angle_mode")
                .label(SynaxisUiText.text("dynamic_motor.field.angle_mode"))
                .labelTooltipKey("dynamic_motor.field.angle_mode.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.angle_mode.value_tooltip")
                .command(SET_ANGLE_MODE)
                .number(TARGET)
                .id("target")
                .label(SynaxisUiText.text("dynamic_motor.field.target"))
                .labelTooltipKey("dynamic_motor.field.target.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.target.value_tooltip")
                .format("%.3f")
                .command(SET_TARGET)
                .toggle(LOCK_REQUESTED)
                .id("lock_requested")
                .label(SynaxisUiText.text("dynamic_motor.field.lock"))
                .labelTooltipKey("dynamic_motor.field.lock_requested.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.lock_requested.value_tooltip")
                .command(SET_LOCK_REQUESTED)
                .toggle(AUTO_LOCK_ENABLED)
                .id("auto_lock_enabled")
                .label(SynaxisUiText.text("dynamic_motor.field.auto_lock"))
                .labelTooltipKey("dynamic_motor.field.auto_lock_enabled.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.auto_lock_enabled.value_tooltip")
                .command(SET_AUTO_LOCK_ENABLED)
                .number(AUTO_LOCK_ANGLE_ENTER_THRESHOLD)
                .id("auto_lock_angle_enter_threshold")
                .label(SynaxisUiText.text("dynamic_motor.field.auto_lock_angle_enter"))
                .labelTooltipKey("dynamic_motor.field.auto_lock_angle_enter_threshold.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.auto_lock_angle_enter_threshold.value_tooltip")
                .format("%.4f")
                .command(SET_AUTO_LOCK_ANGLE_ENTER_THRESHOLD)
                .number(AUTO_LOCK_ANGLE_EXIT_THRESHOLD)
                .id("auto_lock_angle_exit_threshold")
                .label(SynaxisUiText.text("dynamic_motor.field.auto_lock_angle_exit"))
                .labelTooltipKey("dynamic_motor.field.auto_lock_angle_exit_threshold.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.auto_lock_angle_exit_threshold.value_tooltip")
                .format("%.4f")
                .command(SET_AUTO_LOCK_ANGLE_EXIT_THRESHOLD)
                .number(AUTO_LOCK_SPEED_TARGET_THRESHOLD)
                .id("auto_lock_speed_target_threshold")
                .label(SynaxisUiText.text("dynamic_motor.field.auto_lock_speed_target"))
                .labelTooltipKey("dynamic_motor.field.auto_lock_speed_target_threshold.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.auto_lock_speed_target_threshold.value_tooltip")
                .format("%.4f")
                .command(SET_AUTO_LOCK_SPEED_TARGET_THRESHOLD);
        ui.page("control", SynaxisUiText.text("common.page.control"));
        addCompanionMotorActionUi(ui);
        ui.page("controller", SynaxisUiText.text("dynamic_motor.page.controller"))
                .group("backend", SynaxisUiText.text("dynamic_motor.group.backend"))
                .option(DRIVE_BACKEND, DynamicMotorDriveBackend.class)
                .id("drive_backend")
                .label(SynaxisUiText.text("dynamic_motor.field.drive_backend"))
                .labelTooltipKey("dynamic_motor.field.drive_backend.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.drive_backend.value_tooltip")
                .optionLabel(DynamicMotorDriveBackend.FORCE, SynaxisUiText.text("dynamic_motor.option.force"))
                .optionTooltipKey(DynamicMotorDriveBackend.FORCE, "dynamic_motor.option.force.tooltip")
                .optionLabel(DynamicMotorDriveBackend.JOINT, SynaxisUiText.text("dynamic_motor.option.joint"))
                .optionTooltipKey(DynamicMotorDriveBackend.JOINT, "dynamic_motor.option.joint.tooltip")
                .command(SET_DRIVE_BACKEND)
                .toggle(JOINT_CONTACTS_ENABLED)
                .id("joint_contacts_enabled")
                .label(SynaxisUiText.text("dynamic_motor.field.collision"))
                .labelTooltipKey("dynamic_motor.field.joint_contacts_enabled.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.joint_contacts_enabled.value_tooltip")
                .command(SET_JOINT_CONTACTS_ENABLED)
                .group("force", SynaxisUiText.text("dynamic_motor.group.force"))
                .toggle(SHOULD_COUNTER)
                .id("should_counter")
                .label(SynaxisUiText.text("dynamic_motor.field.counter_torque"))
                .labelTooltipKey("dynamic_motor.field.should_counter.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.should_counter.value_tooltip")
                .command(SET_SHOULD_COUNTER)
                .toggle(ELIMINATE_GRAVITY)
                .id("force_eliminate_gravity")
                .label(SynaxisUiText.text("dynamic_motor.field.gravity_comp"))
                .labelTooltipKey("dynamic_motor.field.force_eliminate_gravity.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.force_eliminate_gravity.value_tooltip")
                .command(SET_ELIMINATE_GRAVITY)
                .number(GAIN_P)
                .id("gain_p")
                .label(SynaxisUiText.text("common.field.pid_p"))
                .labelTooltipKey("common.field.pid_p.label_tooltip")
                .valueTooltipKey("common.field.pid_p.value_tooltip")
                .format("%.3f")
                .command(SET_GAIN_P)
                .number(GAIN_I)
                .id("gain_i")
                .label(SynaxisUiText.text("common.field.pid_i"))
                .labelTooltipKey("common.field.pid_i.label_tooltip")
                .valueTooltipKey("common.field.pid_i.value_tooltip")
                .format("%.3f")
                .command(SET_GAIN_I)
                .number(GAIN_D)
                .id("gain_d")
                .label(SynaxisUiText.text("common.field.pid_d"))
                .labelTooltipKey("common.field.pid_d.label_tooltip")
                .valueTooltipKey("common.field.pid_d.value_tooltip")
                .format("%.3f")
                .command(SET_GAIN_D)
                .group("joint", SynaxisUiText.text("dynamic_motor.group.joint"))
                .toggle(JOINT_ELIMINATE_GRAVITY)
                .id("joint_eliminate_gravity")
                .label(SynaxisUiText.text("dynamic_motor.field.gravity_comp"))
                .labelTooltipKey("dynamic_motor.field.joint_eliminate_gravity.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.joint_eliminate_gravity.value_tooltip")
                .command(SET_JOINT_ELIMINATE_GRAVITY)
                .number(JOINT_GAIN_P)
                .id("joint_gain_p")
                .label(SynaxisUiText.text("common.field.pid_p"))
                .labelTooltipKey("common.field.pid_p.label_tooltip")
                .valueTooltipKey("common.field.pid_p.value_tooltip")
                .format("%.3f")
                .command(SET_JOINT_GAIN_P)
                .number(JOINT_GAIN_D)
                .id("joint_gain_d")
                .label(SynaxisUiText.text("common.field.pid_d"))
                .labelTooltipKey("common.field.pid_d.label_tooltip")
                .valueTooltipKey("common.field.pid_d.value_tooltip")
                .format("%.3f")
                .command(SET_JOINT_GAIN_D);
        ui.page("limits", SynaxisUiText.text("dynamic_motor.page.limits"))
                .group("joint_limit", SynaxisUiText.text("dynamic_motor.group.joint_limit"))
                .number(JOINT_LIMIT_MIN)
                .id("joint_limit_min")
                .label(SynaxisUiText.text("dynamic_motor.field.joint_limit_min"))
                .labelTooltipKey("dynamic_motor.field.joint_limit_min.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.joint_limit_min.value_tooltip")
                .format("%.3f")
                .command(SET_JOINT_LIMIT_MIN)
                .number(JOINT_LIMIT_MAX)
                .id("joint_limit_max")
                .label(SynaxisUiText.text("dynamic_motor.field.joint_limit_max"))
                .labelTooltipKey("dynamic_motor.field.joint_limit_max.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.joint_limit_max.value_tooltip")
                .format("%.3f")
                .command(SET_JOINT_LIMIT_MAX)
                .toggle(JOINT_LIMIT_ACROSS_WRAP)
                .id("joint_limit_across_wrap")
                .label(SynaxisUiText.text("dynamic_motor.field.joint_limit_across_wrap"))
                .labelTooltipKey("dynamic_motor.field.joint_limit_across_wrap.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.joint_limit_across_wrap.value_tooltip")
                .command(SET_JOINT_LIMIT_ACROSS_WRAP)
                .action("apply_joint_limit")
                .label(SynaxisUiText.text("dynamic_motor.action.apply_limit"))
                .labelTooltipKey("dynamic_motor.action.apply_limit.label_tooltip")
                .valueTooltipKey("dynamic_motor.action.apply_limit.value_tooltip")
                .command(APPLY_JOINT_LIMIT)
                .action("clear_joint_limit")
                .label(SynaxisUiText.text("dynamic_motor.action.clear_limit"))
                .labelTooltipKey("dynamic_motor.action.clear_limit.label_tooltip")
                .valueTooltipKey("dynamic_motor.action.clear_limit.value_tooltip")
                .command(CLEAR_JOINT_LIMIT);
        // Only the group for the selected backend is shown, since the other backend's gains have
        // no effect on the submitted control.
        ui.behavior(LdLibUiBehaviors.showWhen(
                DRIVE_BACKEND,
                value -> value == DynamicMotorDriveBackend.FORCE,
                "page_controller_group_force"
        ));
        ui.behavior(LdLibUiBehaviors.showWhen(
                DRIVE_BACKEND,
                value -> value == DynamicMotorDriveBackend.JOINT,
                "page_controller_group_joint"
        ));
        ui.behavior(LdLibUiBehaviors.showWhen(
                AUTO_LOCK_ENABLED,
                value -> Boolean.TRUE.equals(value),
                "auto_lock_angle_enter_threshold",
                "auto_lock_angle_exit_threshold",
                "auto_lock_speed_target_threshold"
        ));
        ui.behavior(LdLibUiBehaviors.setLabelTextWhen(
                ANGLE_MODE,
                "target_label",
                angleMode -> Boolean.TRUE.equals(angleMode)
                        ? SynaxisUiText.text("dynamic_motor.field.target_angle")
                        : SynaxisUiText.text("dynamic_motor.field.target_speed")
        ));
        ui.behavior(LdLibUiBehaviors.setValueTooltipWhen(
                ANGLE_MODE,
                "target_widget",
                angleMode -> Boolean.TRUE.equals(angleMode)
                        ? SynaxisUiText.text("dynamic_motor.field.target_angle.value_tooltip")
                        : SynaxisUiText.text("dynamic_motor.field.target_speed.value_tooltip")
        ));
        addCompanionMotorGeometryUi(ui);
        ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(CONNECTED)
                .id("connected")
                .label(SynaxisUiText.text("dynamic_motor.field.connected"))
                .labelTooltipKey("dynamic_motor.field.connected.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.connected.value_tooltip")
                .readonly(LOCK_ACTIVE)
                .id("lock_active")
                .label(SynaxisUiText.text("dynamic_motor.field.locked"))
                .labelTooltipKey("dynamic_motor.field.lock_active.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.lock_active.value_tooltip")
                .readonly(AUTO_LOCK_ACTIVE)
                .id("auto_lock_active")
                .label(SynaxisUiText.text("dynamic_motor.field.auto_locked"))
                .labelTooltipKey("dynamic_motor.field.auto_lock_active.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.auto_lock_active.value_tooltip")
                .readonly(CURRENT_ANGLE)
                .id("current_angle")
                .label(SynaxisUiText.text("dynamic_motor.field.angle"))
                .labelTooltipKey("dynamic_motor.field.current_angle.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.current_angle.value_tooltip")
                .readonly(CURRENT_SPEED)
                .id("current_speed")
                .label(SynaxisUiText.text("dynamic_motor.field.speed"))
                .labelTooltipKey("dynamic_motor.field.current_speed.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.current_speed.value_tooltip")
                .readonly(APPLIED_TORQUE)
                .id("applied_torque")
                .label(SynaxisUiText.text("dynamic_motor.field.applied_torque"))
                .labelTooltipKey("dynamic_motor.field.applied_torque.label_tooltip")
                .valueTooltipKey("dynamic_motor.field.applied_torque.value_tooltip");
    }

    /**
     * Order matters: the queued lock request is applied before reconcile so it takes effect this
     * tick, values written from the physics side are published before reconcile reads the target,
     * and the plant port is refreshed last with the state this tick produced.
     */
    @Override
    protected void companionServerTick() {
        consumePendingLockRequest();
        publishRuntimeControlInputs();
        reconcileMotorRuntime();
        refreshPlantRegistration();
    }

    /**
     * Clients only animate; all constraint and control work is server-side.
     */
    @Override
    protected void clientTick() {
        tickClientAnimation();
    }

    @Override
    protected String defaultDeviceName() {
        return "Dynamic Motor";
    }

    public boolean connected() {
        return this.connected;
    }

    public DynamicMotorDriveBackend driveBackend() {
        return this.driveBackend;
    }

    public boolean angleMode() {
        return this.angleMode;
    }

    public double target() {
        return this.target.current();
    }

    public double outputTorque() {
        return this.outputTorque.current();
    }

    public boolean shouldCounter() {
        return this.shouldCounter;
    }

    public boolean eliminateGravity() {
        return this.eliminateGravity;
    }

    public boolean jointEliminateGravity() {
        return this.jointEliminateGravity;
    }

    public boolean jointContactsEnabled() {
        return this.jointContactsEnabled;
    }

    public boolean lockRequested() {
        return this.lockRequested;
    }

    public boolean autoLockEnabled() {
        return this.autoLockEnabled;
    }

    public double autoLockAngleEnterThreshold() {
        return this.autoLockAngleEnterThreshold;
    }

    public double autoLockAngleExitThreshold() {
        return this.autoLockAngleExitThreshold;
    }

    public double autoLockSpeedTargetThreshold() {
        return this.autoLockSpeedTargetThreshold;
    }

    public double gainP() {
        return this.gainP;
    }

    public double gainI() {
        return this.gainI;
    }

    public double gainD() {
        return this.gainD;
    }

    public double jointGainP() {
        return this.jointGainP;
    }

    public double jointGainD() {
        return this.jointGainD;
    }

    public boolean jointLimitEnabled() {
        return this.jointLimitEnabled;
    }

    public double jointLimitMin() {
        return this.jointLimitMin;
    }

    public double jointLimitMax() {
        return this.jointLimitMax;
    }

    public boolean jointLimitAcrossWrap() {
        return this.jointLimitAcrossWrap;
    }

    public double jointLimitAngleOffset() {
        return this.jointLimitAngleOffset;
    }

    public boolean lockActive() {
        return this.lockActive;
    }

    /**
     * Reads the auto-lock state object directly rather than a cached field like lockActive.
     */
    public boolean autoLockActive() {
        return this.autoLock.active();
    }

    public double currentAngle() {
        return this.currentAngle.current();
    }

    /**
     * Interpolates the eased client angle between ticks by the given partial tick.
     */
    public float animatedAngle(float partialTicks) {
        return this.clientAnimatedAngle.getValue(partialTicks);
    }

    public double currentSpeed() {
        return this.currentSpeed.current();
    }

    public double appliedTorque() {
        return this.appliedTorque.current();
    }

    /**
     * Takes a fresh measurement instead of the values published last reconcile, so it reflects the
     * bodies at the moment of the call. Output torque is the force control's telemetry only when
     * connected, not effectively locked and on the FORCE backend, and 0 otherwise; for example a
     * locked motor reports 0 torque even if telemetry still holds a value. The locked flag is the
     * lockActive status from the last reconcile.
     */
    public DynamicMotorPlantSample readLivePlantSample() {
        Optional<DynamicMotorMeasurement> measurement = readLivePhysicsMeasurement();
        boolean connected = measurement.isPresent();
        double angle = measurement.map(DynamicMotorMeasurement::angle).orElse(0.0D);
        double speed = measurement.map(DynamicMotorMeasurement::speed).orElse(0.0D);
        double output = connected
                && !effectiveLockRequested()
                && this.driveBackend == DynamicMotorDriveBackend.FORCE
                ? this.telemetry.get().outputTorque()
                : 0.0D;
        return new DynamicMotorPlantSample(angle, speed, output, connected, this.lockActive);
    }

    /**
     * Null falls back to FORCE. Leaving JOINT clears that backend's desired constraint command and
     * removes the rotary and lock constraints so the next reconcile rebuilds them. The profile is
     * applied after the switch, so it writes the gains of the new backend; going FORCE to JOINT
     * writes only the joint P and D.
     */
    public void setDriveBackend(DynamicMotorDriveBackend value) {
        DynamicMotorDriveBackend sanitized = value == null ? DynamicMotorDriveBackend.FORCE : value;
        if (this.driveBackend == sanitized) {
            return;
        }
        if (this.driveBackend == DynamicMotorDriveBackend.JOINT) {
            clearJointMotor();
        }
        applyDriveBackend(sanitized);
        applyRecommendedControllerProfile();
        resetDriveControllers();
        markStateDirty(DRIVE_BACKEND);
    }

    /**
     * updateTarget stages the value and pushes it into the force controller; the dirty mark
     * happens only when the tracker reports a change beyond EPSILON, then poll publishes it.
     */
    public void setTarget(double value) {
        updateTarget(value);
        if (!this.target.changed()) {
            return;
        }
        this.target.poll();
        markStateDirty(TARGET);
    }

    /**
     * Same staging-then-publish pattern as setTarget, for the requested torque.
     */
    public void setOutputTorque(double value) {
        updateOutputTorque(value);
        if (!this.outputTorque.changed()) {
            return;
        }
        this.outputTorque.poll();
        markStateDirty(OUTPUT_TORQUE);
    }

    /**
     * Uses queueDirty rather than markStateDirty, like the status values in publishRuntimeState.
     */
    public void setLockRequested(boolean value) {
        if (this.lockRequested == value) {
            return;
        }
        applyLockRequested(value);
        queueDirty(LOCK_REQUESTED);
    }

    /**
     * Disabling also clears the auto-lock state, so an auto-held lock drops on the next reconcile
     * unless a manual lock is requested.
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
     * Invalid input keeps the current enter value. After any change the exit threshold is pulled
     * up if it would fall below enter; for example enter 0.025 and exit 0.04, setting enter to
     * 0.05 also raises exit to 0.05 and marks both keys dirty.
     */
    public void setAutoLockAngleEnterThreshold(double value) {
        double sanitized = sanitizeNonNegativeFinite(value, this.autoLockAngleEnterThreshold);
        if (Math.abs(this.autoLockAngleEnterThreshold - sanitized) >= EPSILON) {
            applyAutoLockAngleEnterThreshold(sanitized);
            markStateDirty(AUTO_LOCK_ANGLE_ENTER_THRESHOLD);
        }
        if (this.autoLockAngleExitThreshold < this.autoLockAngleEnterThreshold) {
            applyAutoLockAngleExitThreshold(this.autoLockAngleEnterThreshold);
            markStateDirty(AUTO_LOCK_ANGLE_EXIT_THRESHOLD);
        }
    }

    /**
     * The requested value is clamped up to the enter threshold before comparing; with enter 0.025,
     * a request of 0.01 becomes 0.025, and invalid input falls back to the current exit value.
     */
    public void setAutoLockAngleExitThreshold(double value) {
        double sanitized = Math.max(
                this.autoLockAngleEnterThreshold,
                sanitizeNonNegativeFinite(value, this.autoLockAngleExitThreshold)
        );
        if (Math.abs(this.autoLockAngleExitThreshold - sanitized) < EPSILON) {
            return;
        }
        applyAutoLockAngleExitThreshold(sanitized);
        markStateDirty(AUTO_LOCK_ANGLE_EXIT_THRESHOLD);
    }

    public void setAutoLockSpeedTargetThreshold(double value) {
        double sanitized = sanitizeNonNegativeFinite(value, this.autoLockSpeedTargetThreshold);
        if (Math.abs(this.autoLockSpeedTargetThreshold - sanitized) < EPSILON) {
            return;
        }
        applyAutoLockSpeedTargetThreshold(sanitized);
        markStateDirty(AUTO_LOCK_SPEED_TARGET_THRESHOLD);
    }

    /**
     * Changing mode invalidates any latched speed-mode lock pose, loads the recommended gains for
     * the new mode on the current backend, and resets both controllers so no state from the other
     * meaning of TARGET carries over.
     */
    public void setAngleMode(boolean value) {
        if (this.angleMode == value) {
            return;
        }
        applyAngleMode(value);
        resetLockPoseState();
        applyRecommendedControllerProfile();
        resetDriveControllers();
        markStateDirty(ANGLE_MODE);
    }

    public void setShouldCounter(boolean value) {
        if (this.shouldCounter == value) {
            return;
        }
        applyShouldCounter(value);
        markStateDirty(SHOULD_COUNTER);
    }

    public void setEliminateGravity(boolean value) {
        if (this.eliminateGravity == value) {
            return;
        }
        applyEliminateGravity(value);
        markStateDirty(ELIMINATE_GRAVITY);
    }

    public void setJointEliminateGravity(boolean value) {
        if (this.jointEliminateGravity == value) {
            return;
        }
        applyJointEliminateGravity(value);
        markStateDirty(JOINT_ELIMINATE_GRAVITY);
    }

    public void setJointContactsEnabled(boolean value) {
        if (this.jointContactsEnabled == value) {
            return;
        }
        applyJointContactsEnabled(value);
        markStateDirty(JOINT_CONTACTS_ENABLED);
    }

    /**
     * A non-finite value falls back to the current gain, which then compares equal and returns
     * without marking anything dirty; the same holds for the other gain setters.
     */
    public void setGainP(double value) {
        double sanitized = sanitizeFinite(value, this.gainP);
        if (Math.abs(this.gainP - sanitized) < EPSILON) {
            return;
        }
        applyGainP(sanitized);
        markStateDirty(GAIN_P);
    }

    public void setGainI(double value) {
        double sanitized = sanitizeFinite(value, this.gainI);
        if (Math.abs(this.gainI - sanitized) < EPSILON) {
            return;
        }
        applyGainI(sanitized);
        markStateDirty(GAIN_I);
    }

    public void setGainD(double value) {
        double sanitized = sanitizeFinite(value, this.gainD);
        if (Math.abs(this.gainD - sanitized) < EPSILON) {
            return;
        }
        applyGainD(sanitized);
        markStateDirty(GAIN_D);
    }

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

    /**
     * Out-of-range input keeps the current bound. A real change marks the frame dirty and tries to
     * plan the new frame right away from a live measurement; when no measurement is available the
     * dirty flag makes reconcileJointLimitFrame plan it later. With the limit disabled, scheduling
     * clears the flag, so the new bound is planned only once applyJointLimit runs.
     */
    public void setJointLimitMin(double value) {
        double sanitized = sanitizeCanonicalAngle(value, this.jointLimitMin);
        if (Math.abs(this.jointLimitMin - sanitized) < EPSILON) {
            return;
        }
        applyJointLimitMin(sanitized);
        markStateDirty(JOINT_LIMIT_MIN);
        this.jointLimitFrameDirty = true;
        scheduleJointLimitFrameChange(readLivePhysicsMeasurement());
    }

    public void setJointLimitMax(double value) {
        double sanitized = sanitizeCanonicalAngle(value, this.jointLimitMax);
        if (Math.abs(this.jointLimitMax - sanitized) < EPSILON) {
            return;
        }
        applyJointLimitMax(sanitized);
        markStateDirty(JOINT_LIMIT_MAX);
        this.jointLimitFrameDirty = true;
        scheduleJointLimitFrameChange(readLivePhysicsMeasurement());
    }

    /**
     * Flipping the wrap mode changes which arc is allowed, so it re-plans the frame the same way
     * as a bound change.
     */
    public void setJointLimitAcrossWrap(boolean value) {
        if (this.jointLimitAcrossWrap == value) {
            return;
        }
        applyJointLimitAcrossWrap(value);
        markStateDirty(JOINT_LIMIT_ACROSS_WRAP);
        this.jointLimitFrameDirty = true;
        scheduleJointLimitFrameChange(readLivePhysicsMeasurement());
    }

    /**
     * Enables the limit if needed and always forces a re-plan, so calling it again after edits
     * re-applies the frame even when nothing else changed.
     */
    public void applyJointLimit() {
        if (!this.jointLimitEnabled) {
            applyJointLimitEnabled(true);
            markStateDirty(JOINT_LIMIT_ENABLED);
        }
        this.jointLimitFrameDirty = true;
        scheduleJointLimitFrameChange(readLivePhysicsMeasurement());
    }

    /**
     * Drops any pending frame, strips the limit from the live constraint configuration
     * immediately, and resets the frame offset to zero so the unlocked constraint returns to its
     * base frame on the next reconcile.
     */
    public void clearJointLimit() {
        if (this.jointLimitEnabled) {
            applyJointLimitEnabled(false);
            markStateDirty(JOINT_LIMIT_ENABLED);
        }
        this.pendingJointLimitFrame = null;
        this.jointLimitFrameDirty = false;
        removeStoredJointLimit();
        if (Math.abs(this.jointLimitAngleOffset) >= EPSILON) {
            applyJointLimitAngleOffset(0.0D);
            markStateDirty(JOINT_LIMIT_ANGLE_OFFSET);
        }
    }

    /**
     * The sequence number is ignored; the value is only staged, and publishRuntimeControlInputs
     * marks it dirty on the next server tick.
     */
    public void writePhysicsTarget(double value, long sequence) {
        updateTarget(value);
    }

    public void writePhysicsTorque(double value, long sequence) {
        updateOutputTorque(value);
    }

    /**
     * Only queued here; consumePendingLockRequest applies it through setLockRequested at the start
     * of the next server tick.
     */
    public void writePhysicsLockRequest(boolean value, long sequence) {
        this.pendingLockRequest = value;
    }

    /**
     * Publishes target and torque values that were staged without a dirty mark, as
     * writePhysicsTarget and writePhysicsTorque do.
     */
    private void publishRuntimeControlInputs() {
        if (this.target.changed()) {
            this.target.poll();
            markStateDirty(TARGET);
        }
        if (this.outputTorque.changed()) {
            this.outputTorque.poll();
            markStateDirty(OUTPUT_TORQUE);
        }
    }

    /**
     * Invalidation stops control and drops the plant port but leaves the owned constraints and
     * lock pose, unlike remove and destroy.
     */
    @Override
    public void invalidate() {
        removeSubmittedControl();
        unregisterPlant();
        super.invalidate();
    }

    /**
     * Control and plant are released before the constraints are removed, then the latched lock
     * pose is cleared before the base class runs.
     */
    @Override
    public void remove() {
        removeSubmittedControl();
        unregisterPlant();
        removeOwnedConstraints();
        resetLockPoseState();
        super.remove();
    }

    @Override
    public void destroy() {
        removeSubmittedControl();
        unregisterPlant();
        removeOwnedConstraints();
        resetLockPoseState();
        super.destroy();
    }

    /**
     * Anchor of the joint on the companion body in that body's model space, used by both the
     * locked and unlocked specs.
     */
    protected abstract Vector3d companionJointAnchorModel(CompanionPhysicsBlockEntity.ConnectionIntent intent);

    /**
     * Direction of the joint axis on this body; feeds buildRuntimeConfig and the render axis.
     */
    protected Direction motorDirection() {
        return getDirection();
    }

    public Direction renderAxis() {
        return motorDirection();
    }

    @Override
    protected void reconcileCompanionRedirectRuntime() {
        reconcileMotorRuntime();
    }

    /**
     * Tears down in a fixed order: queued lock request and pose first, then submitted control and
     * owned constraints, then the binding and controller state. The config is reset to a disabled
     * one that names this body on both sides, telemetry is emptied, and a disconnected, zeroed
     * status is published.
     */
    @Override
    protected void clearMotorConnection(boolean clearIntent) {
        this.pendingLockRequest = null;
        resetLockPoseState();
        removeSubmittedControl();
        removeOwnedConstraints();
        clearCompanionBinding();
        resetDriveControllers();
        if (clearIntent) {
            clearConnectionIntent();
        }
        BodyId selfBody = physicsBodyOrGroundId();
        this.config.set(DynamicMotorConfig.disabled(selfBody, selfBody));
        this.telemetry.set(DynamicMotorTelemetry.EMPTY);
        publishRuntimeState(false, false, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Rebuilds the motor each tick from the saved intent. The four early exits (no intent, no
     * resolved binding, companion equal to self, companion body not readable) each disable the
     * config, clear auto-lock and pose, remove control and constraints and publish a disconnected
     * status; the last two also clear the binding. Otherwise it measures, decides the effective
     * lock, installs the locked or unlocked constraint, submits control only when unlocked, and
     * publishes the measurement.
     */
    private void reconcileMotorRuntime() {
        BodyId selfBody = physicsBodyOrGroundId();
        Optional<CompanionPhysicsBlockEntity.ConnectionIntent> savedIntent = connectionIntent();
        if (savedIntent.isEmpty()) {
            this.config.set(DynamicMotorConfig.disabled(selfBody, selfBody));
            resetAutoLockState();
            resetLockPoseState();
            removeSubmittedControl();
            removeOwnedConstraints();
            publishRuntimeState(false, false, 0.0D, 0.0D, 0.0D);
            return;
        }
        CompanionPhysicsBlockEntity.ConnectionIntent intent = savedIntent.get();
        Optional<AbstractCompanionJointedBlockEntity.ResolvedCompanionBinding> bindingOptional = resolveCompanionBinding(intent);
        if (bindingOptional.isEmpty()) {
            this.config.set(DynamicMotorConfig.disabled(selfBody, selfBody));
            resetAutoLockState();
            resetLockPoseState();
            removeSubmittedControl();
            removeOwnedConstraints();
            publishRuntimeState(false, false, 0.0D, 0.0D, 0.0D);
            return;
        }
        AbstractCompanionJointedBlockEntity.ResolvedCompanionBinding binding = bindingOptional.get();
        BodyId companionBody = binding.companionBody();
        // Jointing a body to itself is treated as no connection.
        if (companionBody.equals(selfBody)) {
            clearCompanionBinding();
            this.config.set(DynamicMotorConfig.disabled(selfBody, companionBody));
            resetAutoLockState();
            resetLockPoseState();
            removeSubmittedControl();
            removeOwnedConstraints();
            publishRuntimeState(false, false, 0.0D, 0.0D, 0.0D);
            return;
        }

        // Removed before building the rotary constraint, so the two never coexist once a
        // connection resolves.
        removeConstraintIfPresent(LEGACY_LOCK_CONSTRAINT);
        PhysicsBodyView selfView = readSelfPhysics();
        PhysicsBodyView companionView = SynaxisPhysics.runtime().read(companionBody).orElse(PhysicsBodyView.EMPTY);
        if (companionView.isEmpty()) {
            clearCompanionBinding();
            this.config.set(DynamicMotorConfig.disabled(selfBody, companionBody));
            resetAutoLockState();
            resetLockPoseState();
            removeSubmittedControl();
            removeOwnedConstraints();
            publishRuntimeState(false, false, 0.0D, 0.0D, 0.0D);
            return;
        }

        CompanionPhysicsBlockEntity.ResolvedBodies bodies = new CompanionPhysicsBlockEntity.ResolvedBodies(
                selfBody,
                companionBody,
                selfView,
                companionView
        );
        // The config is stored before measuring so both the measurement and the controls see the
        // same snapshot this tick.
        DynamicMotorConfig runtimeConfig = buildRuntimeConfig(selfBody, companionBody, intent);
        this.config.set(runtimeConfig);
        DynamicMotorMeasurement measurement = this.kinematics.measure(selfView, companionView, runtimeConfig);
        // True when either the manual lock or the auto-lock state asks for a lock; the auto-lock
        // dirty mark is queued inside.
        boolean effectiveLockRequested = updateAutoLockState(runtimeConfig, measurement);

        // Locking withdraws the submitted control so nothing fights the all-axis constraint, and
        // holds the desired lock angle with no unlocked offset.
        if (effectiveLockRequested) {
            removeSubmittedControl();
            ensureMotorConstraint(
                    bodies,
                    intent,
                    runtimeConfig,
                    true,
                    desiredLockAngle(runtimeConfig, measurement),
                    0.0D
            );
        } else {
            // Clearing the pose here means the next speed-mode lock latches a fresh angle. The
            // limit frame is reconciled before the constraint so the configuration built next
            // already reflects a commit or a pending frame.
            resetLockPoseState();
            reconcileJointLimitFrame(measurement);
            ensureMotorConstraint(
                    bodies,
                    intent,
                    runtimeConfig,
                    false,
                    0.0D,
                    activeJointMotorAngleOffset()
            );
            submitMotorControl(companionBody);
        }

        // Torque is reported only for the force backend while unlocked; joint drive and locked
        // states report 0.
        double output = !effectiveLockRequested && this.driveBackend == DynamicMotorDriveBackend.FORCE
                ? this.telemetry.get().outputTorque()
                : 0.0D;
        // Lock status comes from the constraint actually installed and active, so LOCK_ACTIVE can
        // differ from the request until the constraint takes effect.
        boolean activeLock = hasActiveLockedMotorConstraint();
        publishRuntimeState(true, activeLock, measurement.angle(), measurement.speed(), output);
    }

    /**
     * Replaces the rotary constraint only when its spec differs from the stored one or it is not
     * active, clearing desired-constraint commands first; otherwise it only reconfigures contacts
     * and limits. A change of lock angle or frame offset changes the spec and therefore rebuilds
     * the constraint.
     */
    private void ensureMotorConstraint(
            CompanionPhysicsBlockEntity.ResolvedBodies bodies,
            CompanionPhysicsBlockEntity.ConnectionIntent intent,
            DynamicMotorConfig runtimeConfig,
            boolean locked,
            double desiredLockAngle,
            double unlockedAngleOffset
    ) {
        GenericConstraintSpec spec = motorConstraintSpec(
                bodies,
                intent,
                runtimeConfig,
                locked,
                desiredLockAngle,
                unlockedAngleOffset
        );
        ConstraintConfiguration configuration = motorConstraintConfiguration(locked);
        if (!hasActiveConstraintSpec(ROTARY_CONSTRAINT, spec)) {
            clearMotorConstraintCommands();
            replaceConstraint(ROTARY_CONSTRAINT, spec, configuration);
        } else {
            configureMotorConstraint(configuration);
        }
    }

    /**
     * In angle mode the lock holds the target angle and any latched pose is cleared. In speed mode
     * the first call latches the measured angle and later calls return it; for example locking at
     * a measured 1.2 keeps holding 1.2 until resetLockPoseState runs.
     */
    private double desiredLockAngle(DynamicMotorConfig runtimeConfig, DynamicMotorMeasurement measurement) {
        if (runtimeConfig.angleMode()) {
            resetLockPoseState();
            return this.target.current();
        }
        if (!this.speedModeLockAngleLatched) {
            this.speedModeLockAngle = measurement.angle();
            this.speedModeLockAngleLatched = true;
        }
        return this.speedModeLockAngle;
    }

    /**
     * Frame A follows this body's motor direction with no twist; frame B follows the companion
     * direction twisted by the negative lock angle when locked, or by the negative frame offset
     * when unlocked. The unlocked spec comes from singleAngularX; the locked spec passes every
     * ConstraintAxis, which isMotorConstraintLocked later detects through ANGULAR_X.
     */
    private GenericConstraintSpec motorConstraintSpec(
            CompanionPhysicsBlockEntity.ResolvedBodies bodies,
            CompanionPhysicsBlockEntity.ConnectionIntent intent,
            DynamicMotorConfig runtimeConfig,
            boolean locked,
            double desiredLockAngle,
            double unlockedAngleOffset
    ) {
        Quaterniond frameA = jointFrame(runtimeConfig.motorDirection(), 0.0D);
        Quaterniond frameB = jointFrame(
                runtimeConfig.companionDirection(),
                locked ? -desiredLockAngle : -unlockedAngleOffset
        );
        if (!locked) {
            return GenericConstraintSpecs.singleAngularX(
                    bodies.selfBody(),
                    bodies.companionBody(),
                    selfJointAnchorModel(),
                    companionJointAnchorModel(intent),
                    frameA,
                    frameB
            );
        }
        return new GenericConstraintSpec(
                bodies.selfBody(),
                bodies.companionBody(),
                selfJointAnchorModel(),
                companionJointAnchorModel(intent),
                frameA,
                frameB,
                EnumSet.allOf(ConstraintAxis.class)
        );
    }

    /**
     * Builds an orthonormal basis whose x column is the primary direction and whose y column is
     * that direction's reference vector rotated about x by referenceAngle, with z = x × y. For
     * EAST and angle 0: x = (1,0,0), y = (0,0,1), z = (0,-1,0). The guards return identity or a
     * plain rotation only when a vector collapses below EPSILON.
     */
    private Quaterniond jointFrame(Direction primary, double referenceAngle) {
        Vector3d xAxis = directionVector(primary);
        if (xAxis.lengthSquared() < EPSILON) {
            return new Quaterniond();
        }
        xAxis.normalize();

        Vector3d yAxis = rotateAroundAxis(referenceVector(primary), xAxis, referenceAngle);
        // Removes any component along x so y stays perpendicular even after rounding in the
        // rotation.
        yAxis.fma(-yAxis.dot(xAxis), xAxis);
        if (yAxis.lengthSquared() < EPSILON) {
            yAxis = fallbackReference(xAxis);
        }
        yAxis.normalize();

        Vector3d zAxis = new Vector3d(xAxis).cross(yAxis);
        if (zAxis.lengthSquared() < EPSILON) {
            return new Quaterniond().rotationTo(new Vector3d(1.0D, 0.0D, 0.0D), xAxis);
        }
        zAxis.normalize();
        Matrix3d basis = new Matrix3d()
                .setColumn(0, xAxis)
                .setColumn(1, yAxis)
                .setColumn(2, zAxis);
        return new Quaterniond().setFromNormalized(basis).normalize();
    }

    /**
     * Clears any desired-constraint command on the rotary key before the constraint is replaced.
     */
    private void clearMotorConstraintCommands() {
        SynaxisPhysics.constraints().command(constraintKey(ROTARY_CONSTRAINT), new ClearDesiredConstraintCommand());
    }

    /**
     * Supplied to the joint control as its target: the user target normally, or the pending
     * frame's guide angle while a limit frame waits to be committed.
     */
    private double jointControlTarget() {
        PendingJointLimitFrame pending = this.pendingJointLimitFrame;
        return pending == null ? this.target.current() : pending.guideAngle();
    }

    /**
     * Supplied to the joint control and used for the unlocked frame; zero while the limit is
     * disabled so the frame stays at its base orientation.
     */
    private double activeJointMotorAngleOffset() {
        return this.jointLimitEnabled ? this.jointLimitAngleOffset : 0.0D;
    }

    /**
     * With the limit disabled any pending frame and dirty flag are dropped. With no live
     * measurement nothing is planned and the dirty flag stays set, so reconcile plans it later.
     */
    private void scheduleJointLimitFrameChange(Optional<DynamicMotorMeasurement> measurementOptional) {
        if (!this.jointLimitEnabled) {
            this.pendingJointLimitFrame = null;
            this.jointLimitFrameDirty = false;
            return;
        }
        measurementOptional.ifPresent(this::scheduleJointLimitFrameChange);
    }

    /**
     * Plans a native limit frame around the measured angle with the current offset and margin.
     * When the plan reports safeNow the frame is committed immediately; otherwise it becomes
     * pending and the stored limit is stripped from the constraint so the old range is not
     * enforced while the joint moves toward the guide angle.
     */
    private void scheduleJointLimitFrameChange(DynamicMotorMeasurement measurement) {
        DynamicMotorWrapLimit.Plan plan = DynamicMotorWrapLimit.plan(
                this.jointLimitMin,
                this.jointLimitMax,
                this.jointLimitAcrossWrap,
                measurement.angle(),
                this.jointLimitAngleOffset,
                LIMIT_FRAME_SAFETY_MARGIN
        );
        if (plan.safeNow()) {
            commitJointLimitFrame(plan.limit());
            return;
        }
        this.pendingJointLimitFrame = new PendingJointLimitFrame(plan.limit(), plan.guideAngle());
        removeStoredJointLimit();
    }

    /**
     * While a frame is pending it is committed once the measured angle passes
     * isJointLimitFrameSafe under the pending offset, and nothing else is planned that tick.
     * Without a pending frame, a re-plan happens when limits were edited or when the current
     * settings yield no native limit.
     */
    private void reconcileJointLimitFrame(DynamicMotorMeasurement measurement) {
        if (!this.jointLimitEnabled) {
            this.pendingJointLimitFrame = null;
            this.jointLimitFrameDirty = false;
            return;
        }
        PendingJointLimitFrame pending = this.pendingJointLimitFrame;
        if (pending != null) {
            if (isJointLimitFrameSafe(measurement.angle(), pending.limit().angleOffset())) {
                commitJointLimitFrame(pending.limit());
            }
            return;
        }
        if (this.jointLimitFrameDirty || currentNativeJointLimit().isEmpty()) {
            scheduleJointLimitFrameChange(measurement);
        }
    }

    /**
     * Clears the pending state and stores the new offset, comparing through wrapRadians so offsets
     * that wrap to the same angle are not treated as a change. The limit reaches the constraint
     * through motorConstraintConfiguration on the next ensureMotorConstraint, now that nothing is
     * pending.
     */
    private void commitJointLimitFrame(DynamicMotorWrapLimit.NativeLimit limit) {
        this.pendingJointLimitFrame = null;
        this.jointLimitFrameDirty = false;
        if (Math.abs(DynamicMotorWrapLimit.wrapRadians(this.jointLimitAngleOffset - limit.angleOffset())) >= EPSILON) {
            applyJointLimitAngleOffset(limit.angleOffset());
            markStateDirty(JOINT_LIMIT_ANGLE_OFFSET);
        }
    }

    /**
     * Converts a canonical joint angle into the native frame defined by the offset before testing
     * it against the margin.
     */
    private boolean isJointLimitFrameSafe(double canonicalAngle, double angleOffset) {
        return DynamicMotorWrapLimit.isSafe(
                DynamicMotorWrapLimit.toNative(canonicalAngle, angleOffset),
                LIMIT_FRAME_SAFETY_MARGIN
        );
    }

    /**
     * Native limit for the stored bounds, wrap mode and offset; empty results make
     * reconcileJointLimitFrame plan a frame.
     */
    private Optional<DynamicMotorWrapLimit.NativeLimit> currentNativeJointLimit() {
        return DynamicMotorWrapLimit.nativeLimit(
                this.jointLimitMin,
                this.jointLimitMax,
                this.jointLimitAcrossWrap,
                this.jointLimitAngleOffset
        );
    }

    /**
     * Pushes the unlocked configuration, which carries the native limit only when enabled and
     * nothing is pending.
     */
    private void applyStoredJointLimit() {
        configureMotorConstraint(motorConstraintConfiguration(false));
    }

    private void removeStoredJointLimit() {
        configureMotorConstraint(motorConstraintConfigurationWithoutLimit());
    }

    /**
     * Contacts follow the joint contacts setting in every state. The angular-X limit is added only
     * when unlocked, enabled and no frame is pending, so a locked constraint or a frame in
     * transition has no limit.
     */
    private ConstraintConfiguration motorConstraintConfiguration(boolean locked) {
        ConstraintConfiguration.Builder builder = ConstraintConfiguration.builder()
                .contactsEnabled(this.jointContactsEnabled);
        if (!locked && this.jointLimitEnabled && this.pendingJointLimitFrame == null) {
            currentNativeJointLimit().ifPresent(limit ->
                    builder.genericLimit(ConstraintAxis.ANGULAR_X, limit.min(), limit.max()));
        }
        return builder.build();
    }

    private ConstraintConfiguration motorConstraintConfigurationWithoutLimit() {
        return ConstraintConfiguration.builder()
                .contactsEnabled(this.jointContactsEnabled)
                .build();
    }

    private void configureMotorConstraint(ConstraintConfiguration configuration) {
        SynaxisPhysics.constraints().configure(constraintKey(ROTARY_CONSTRAINT), configuration);
    }

    /**
     * True only when the stored spec locks ANGULAR_X and the physics side reports the constraint
     * active.
     */
    private boolean hasActiveLockedMotorConstraint() {
        return isMotorConstraintLocked()
                && SynaxisPhysics.constraints().isActive(constraintKey(ROTARY_CONSTRAINT));
    }

    /**
     * Looks at the stored spec rather than the lock request; a non-generic or missing spec counts
     * as unlocked.
     */
    private boolean isMotorConstraintLocked() {
        return constraintSpec(ROTARY_CONSTRAINT)
                .filter(GenericConstraintSpec.class::isInstance)
                .map(GenericConstraintSpec.class::cast)
                .map(spec -> spec.lockedAxes().contains(ConstraintAxis.ANGULAR_X))
                .orElse(false);
    }

    /**
     * Submits every unlocked tick with the control for the current backend, owned by this block's
     * position. If the companion changed since the last submit, the old body's control is removed
     * first so two bodies are never driven by this motor.
     */
    private void submitMotorControl(BodyId companionBody) {
        WorldBlockPos owner = ownerPos();
        if (this.submittedBody != null && !this.submittedBody.equals(companionBody)) {
            SynaxisPhysics.runtime().removeControl(this.submittedBody, owner);
        }
        SynaxisPhysics.runtime().submitControl(
                companionBody,
                owner,
                this.driveBackend == DynamicMotorDriveBackend.JOINT ? this.jointControl : this.forceControl
        );
        this.submittedBody = companionBody;
    }

    /**
     * No-op when nothing was submitted; afterwards submittedBody is null so repeated calls do
     * nothing.
     */
    private void removeSubmittedControl() {
        if (this.submittedBody == null) {
            return;
        }
        SynaxisPhysics.runtime().removeControl(this.submittedBody, ownerPos());
        this.submittedBody = null;
    }

    /**
     * Resolves the companion the same way as reconcile but through resolveExpectedCompanionBodyId
     * and with no side effects, returning empty when there is no intent, no body, a self-joint or
     * an unreadable body on either side. Setters and readLivePlantSample use it between ticks.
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
        PhysicsBodyView companionView = SynaxisPhysics.runtime().read(companionBody).orElse(PhysicsBodyView.EMPTY);
        if (selfView.isEmpty() || companionView.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(this.kinematics.measure(
                selfView,
                companionView,
                buildRuntimeConfig(selfBody, companionBody, intent)
        ));
    }

    /**
     * Clears the rotary key's desired command, then removes both the rotary and the separate lock
     * constraints if present.
     */
    private void clearJointMotor() {
        SynaxisPhysics.constraints().command(constraintKey(ROTARY_CONSTRAINT), new ClearDesiredConstraintCommand());
        removeConstraintIfPresent(ROTARY_CONSTRAINT);
        removeConstraintIfPresent(LEGACY_LOCK_CONSTRAINT);
    }

    /**
     * Snapshot of both bodies, both axis directions and the current angle mode; rebuilt each time
     * it is needed so mode changes apply on the next use.
     */
    private DynamicMotorConfig buildRuntimeConfig(
            BodyId selfBody,
            BodyId companionBody,
            CompanionPhysicsBlockEntity.ConnectionIntent intent
    ) {
        return new DynamicMotorConfig(
                selfBody,
                companionBody,
                motorDirection(),
                intent.companionDirection(),
                this.angleMode
        );
    }

    /**
     * Checks the stored spec first so removeConstraint runs only for a constraint this entity
     * holds.
     */
    private void removeConstraintIfPresent(String suffix) {
        if (constraintSpec(suffix).isPresent()) {
            removeConstraint(suffix);
        }
    }

    /**
     * Feeds the auto-lock state the angle-mode flag, target, measured angle and all three
     * thresholds, queues AUTO_LOCK_ACTIVE when its result flips, and returns the manual lock OR
     * the auto result.
     */
    private boolean updateAutoLockState(DynamicMotorConfig runtimeConfig, DynamicMotorMeasurement measurement) {
        boolean previous = this.autoLock.active();
        boolean autoRequested = this.autoLock.update(
                this.autoLockEnabled,
                runtimeConfig.angleMode(),
                this.target.current(),
                measurement.angle(),
                this.autoLockAngleEnterThreshold,
                this.autoLockAngleExitThreshold,
                this.autoLockSpeedTargetThreshold
        );
        if (previous != autoRequested) {
            queueDirty(AUTO_LOCK_ACTIVE);
        }
        return this.lockRequested || autoRequested;
    }

    /**
     * Uses the auto-lock result from the last reconcile, so between ticks it can lag the live
     * measurement.
     */
    private boolean effectiveLockRequested() {
        return this.lockRequested || this.autoLock.active();
    }

    private void resetLockPoseState() {
        this.speedModeLockAngleLatched = false;
        this.speedModeLockAngle = 0.0D;
    }

    /**
     * reset reports whether the state was active, so the dirty mark is queued only when the status
     * actually changes.
     */
    private void resetAutoLockState() {
        if (this.autoLock.reset()) {
            queueDirty(AUTO_LOCK_ACTIVE);
        }
    }

    /**
     * Flags are queued dirty only on change. Numbers are sanitized to 0 when non-finite, then
     * queued only when they move beyond EPSILON from the last published value; for example an
     * angle moving from 0.5 to 0.5000005 is not republished.
     */
    private void publishRuntimeState(
            boolean connected,
            boolean lockActive,
            double angle,
            double speed,
            double torque
    ) {
        if (this.connected != connected) {
            this.connected = connected;
            queueDirty(CONNECTED);
        }
        if (this.lockActive != lockActive) {
            this.lockActive = lockActive;
            queueDirty(LOCK_ACTIVE);
        }
        this.currentAngle.set(sanitizeFinite(angle, 0.0D));
        if (this.currentAngle.changed()) {
            this.currentAngle.poll();
            queueDirty(CURRENT_ANGLE);
        }
        this.currentSpeed.set(sanitizeFinite(speed, 0.0D));
        if (this.currentSpeed.changed()) {
            this.currentSpeed.poll();
            queueDirty(CURRENT_SPEED);
        }
        this.appliedTorque.set(sanitizeFinite(torque, 0.0D));
        if (this.appliedTorque.changed()) {
            this.appliedTorque.poll();
            queueDirty(APPLIED_TORQUE);
        }
    }

    /**
     * Clears the slot before applying it, so each queued request is applied once.
     */
    private void consumePendingLockRequest() {
        Boolean pending = this.pendingLockRequest;
        if (pending == null) {
            return;
        }
        this.pendingLockRequest = null;
        setLockRequested(pending);
    }

    /**
     * Server-side only. A new port object wrapping this entity and its id is built each tick; the
     * first call registers it, later calls refresh the registration with it.
     */
    private void refreshPlantRegistration() {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        DynamicMotorPlantPort plantPort = new DynamicMotorPlantPort(this, this.plantEndpointId);
        if (!this.plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            this.plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    /**
     * Only unregisters what refreshPlantRegistration registered, and clears the flag so a later
     * tick could register again.
     */
    private void unregisterPlant() {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!this.plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(this.plantEndpointId);
        this.plantRegistered = false;
    }

    /**
     * Pushes all three force gains as one record whenever any gain changes.
     */
    private void refreshForceControllerGains() {
        this.forceController.setGains(new DynamicControllerGains(this.gainP, this.gainI, this.gainD));
    }

    /**
     * Eases toward the synced CURRENT_ANGLE; the first tick starts at that value so a freshly
     * loaded block does not sweep from zero.
     */
    private void tickClientAnimation() {
        float targetAngle = getState(CURRENT_ANGLE).floatValue();
        if (!this.clientAnimatedAngleInitialized) {
            this.clientAnimatedAngle.startWithValue(targetAngle);
            this.clientAnimatedAngleInitialized = true;
            return;
        }
        this.clientAnimatedAngle.chase(targetAngle, CLIENT_ANGLE_CHASE, LerpedFloat.Chaser.EXP);
        this.clientAnimatedAngle.tickChaser();
    }

    /**
     * Rebuilt as one record when either force option changes, so forceControl never sees one
     * option updated without the other.
     */
    private void refreshForceConfig() {
        this.forceConfig.set(new DynamicMotorForceConfig(this.shouldCounter, this.eliminateGravity));
    }

    /**
     * Rebuilt as one record whenever a joint option or joint gain changes.
     */
    private void refreshJointConfig() {
        this.jointConfig.set(new DynamicMotorJointConfig(
                this.jointEliminateGravity,
                this.jointContactsEnabled,
                this.jointGainP,
                this.jointGainD
        ));
    }

    private void applyRecommendedControllerProfile() {
        if (this.driveBackend == DynamicMotorDriveBackend.FORCE) {
            DynamicControllerGains gains = DynamicMotorControllerProfiles.force(this.angleMode);
            setGainP(gains.proportional());
            setGainI(gains.integral());
            setGainD(gains.derivative());
            return;
        }

        DynamicMotorControllerProfiles.DynamicMotorJointGains gains = DynamicMotorControllerProfiles.joint(this.angleMode);
        setJointGainP(gains.proportional());
        setJointGainD(gains.derivative());
    }

    /**
     * Clears accumulated controller and servo state so a mode or backend change starts without
     * carried-over terms.
     */
    private void resetDriveControllers() {
        this.forceController.reset();
        this.jointServoState.reset();
    }

    /**
     * Runs the validator registered for the key in defineCompanionState; keys registered without
     * one fall back to whatever the schema does by default.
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
        return value != null && Double.isFinite(value) && value >= 0.0D;
    }

    /**
     * Accepts finite values in the inclusive range [-π, π].
     */
    private boolean isCanonicalAngle(Double value) {
        return value != null
                && Double.isFinite(value)
                && value >= -Math.PI
                && value <= Math.PI;
    }

    /**
     * Returns the fallback for NaN, infinities and negatives; for example -0.1 with fallback 0.025
     * gives 0.025.
     */
    private double sanitizeNonNegativeFinite(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    /**
     * Returns the fallback outside [-π, π]; for example 4.0 with fallback -π gives -π.
     */
    private double sanitizeCanonicalAngle(double value, double fallback) {
        return Double.isFinite(value) && value >= -Math.PI && value <= Math.PI ? value : fallback;
    }

    /**
     * Used by the state binding and by setDriveBackend; a null from either path becomes FORCE.
     */
    private void applyDriveBackend(DynamicMotorDriveBackend value) {
        this.driveBackend = value == null ? DynamicMotorDriveBackend.FORCE : value;
    }

    private void applyAngleMode(boolean value) {
        this.angleMode = value;
    }

    /**
     * seed is used on the binding path, where no dirty mark follows, while updateTarget uses set
     * and leaves publishing to setTarget or the tick.
     */
    private void applyTarget(double value) {
        this.target.seed(sanitizeFinite(value, 0.0D));
        this.forceController.setTarget(this.target.current());
    }

    private void applyOutputTorque(double value) {
        this.outputTorque.seed(sanitizeFinite(value, 0.0D));
        this.forceLiveInputs.setOutputTorque(this.outputTorque.current());
    }

    private void updateTarget(double value) {
        this.target.set(sanitizeFinite(value, 0.0D));
        this.forceController.setTarget(this.target.current());
    }

    private void updateOutputTorque(double value) {
        this.outputTorque.set(sanitizeFinite(value, 0.0D));
        this.forceLiveInputs.setOutputTorque(this.outputTorque.current());
    }

    private void applyShouldCounter(boolean value) {
        this.shouldCounter = value;
        refreshForceConfig();
    }

    private void applyEliminateGravity(boolean value) {
        this.eliminateGravity = value;
        refreshForceConfig();
    }

    private void applyJointEliminateGravity(boolean value) {
        this.jointEliminateGravity = value;
        refreshJointConfig();
    }

    private void applyJointContactsEnabled(boolean value) {
        this.jointContactsEnabled = value;
        refreshJointConfig();
    }

    private void applyLockRequested(boolean value) {
        this.lockRequested = value;
    }

    private void applyAutoLockEnabled(boolean value) {
        this.autoLockEnabled = value;
    }

    /**
     * Invalid loaded or applied values fall back to the default rather than the current threshold.
     */
    private void applyAutoLockAngleEnterThreshold(double value) {
        this.autoLockAngleEnterThreshold = sanitizeNonNegativeFinite(value, DEFAULT_AUTO_LOCK_ANGLE_ENTER_THRESHOLD);
    }

    /**
     * Floors the exit threshold at the current enter threshold; for example with enter 0.05 an
     * applied exit of 0.04 is stored as 0.05, and an invalid value falls back to the larger of
     * enter and the exit default.
     */
    private void applyAutoLockAngleExitThreshold(double value) {
        double fallback = Math.max(this.autoLockAngleEnterThreshold, DEFAULT_AUTO_LOCK_ANGLE_EXIT_THRESHOLD);
        this.autoLockAngleExitThreshold = Math.max(
                this.autoLockAngleEnterThreshold,
                sanitizeNonNegativeFinite(value, fallback)
        );
    }

    private void applyAutoLockSpeedTargetThreshold(double value) {
        this.autoLockSpeedTargetThreshold = sanitizeNonNegativeFinite(value, DEFAULT_AUTO_LOCK_SPEED_TARGET_THRESHOLD);
    }

    /**
     * Invalid input keeps the current gain, so loading a bad value leaves the previous gain in
     * place.
     */
    private void applyGainP(double value) {
        this.gainP = sanitizeFinite(value, this.gainP);
        refreshForceControllerGains();
    }

    private void applyGainI(double value) {
        this.gainI = sanitizeFinite(value, this.gainI);
        refreshForceControllerGains();
    }

    private void applyGainD(double value) {
        this.gainD = sanitizeFinite(value, this.gainD);
        refreshForceControllerGains();
    }

    private void applyJointGainP(double value) {
        this.jointGainP = sanitizeFinite(value, this.jointGainP);
        refreshJointConfig();
    }

    private void applyJointGainD(double value) {
        this.jointGainD = sanitizeFinite(value, this.jointGainD);
        refreshJointConfig();
    }

    private void applyJointLimitEnabled(boolean value) {
        this.jointLimitEnabled = value;
    }

    private void applyJointLimitMin(double value) {
        this.jointLimitMin = sanitizeCanonicalAngle(value, this.jointLimitMin);
    }

    private void applyJointLimitMax(double value) {
        this.jointLimitMax = sanitizeCanonicalAngle(value, this.jointLimitMax);
    }

    private void applyJointLimitAcrossWrap(boolean value) {
        this.jointLimitAcrossWrap = value;
    }

    /**
     * Invalid input resets the offset to zero rather than keeping the old one.
     */
    private void applyJointLimitAngleOffset(double value) {
        this.jointLimitAngleOffset = sanitizeCanonicalAngle(value, 0.0D);
    }

    /**
     * True only when the stored spec equals the given one and the physics side reports the
     * constraint active, so an inactive constraint gets replaced even with an identical spec.
     */
    private boolean hasActiveConstraintSpec(String suffix, Object spec) {
        return constraintSpec(suffix)
                .filter(spec::equals)
                .isPresent()
                && SynaxisPhysics.constraints().isActive(constraintKey(suffix));
    }

    /**
     * Unit vector pointing along each of the six directions.
     */
    private static Vector3d directionVector(Direction direction) {
        return switch (direction) {
            case DOWN -> new Vector3d(0.0D, -1.0D, 0.0D);
            case UP -> new Vector3d(0.0D, 1.0D, 0.0D);
            case NORTH -> new Vector3d(0.0D, 0.0D, -1.0D);
            case SOUTH -> new Vector3d(0.0D, 0.0D, 1.0D);
            case WEST -> new Vector3d(-1.0D, 0.0D, 0.0D);
            case EAST -> new Vector3d(1.0D, 0.0D, 0.0D);
        };
    }

    /**
     * Unit vector perpendicular to the matching direction vector in each of the six cases, giving
     * every axis a fixed zero-angle reference.
     */
    private static Vector3d referenceVector(Direction direction) {
        return switch (direction) {
            case DOWN -> new Vector3d(-1.0D, 0.0D, 0.0D);
            case UP -> new Vector3d(1.0D, 0.0D, 0.0D);
            case NORTH -> new Vector3d(0.0D, -1.0D, 0.0D);
            case SOUTH -> new Vector3d(0.0D, 1.0D, 0.0D);
            case WEST -> new Vector3d(0.0D, 0.0D, -1.0D);
            case EAST -> new Vector3d(0.0D, 0.0D, 1.0D);
        };
    }

    /**
     * Keeps the component of the vector along the axis and rotates the perpendicular part by cos
     * and sin in the plane spanned by it and axis × perpendicular. Rotating (0,0,1) about (1,0,0)
     * by π/2 gives (0,-1,0).
     */
    private static Vector3d rotateAroundAxis(Vector3d vector, Vector3d axis, double angle) {
        Vector3d normalizedAxis = new Vector3d(axis);
        if (normalizedAxis.lengthSquared() < EPSILON) {
            return new Vector3d(vector);
        }
        normalizedAxis.normalize();

        Vector3d parallel = new Vector3d(normalizedAxis).mul(normalizedAxis.dot(vector));
        Vector3d perpendicular = new Vector3d(vector).sub(parallel);
        Vector3d rotatedPerpendicular = new Vector3d(perpendicular).mul(Math.cos(angle))
                .add(new Vector3d(normalizedAxis).cross(perpendicular).mul(Math.sin(angle)));
        return parallel.add(rotatedPerpendicular);
    }

    /**
     * Uses world up unless the axis is within the |y| ≥ 0.9 band, then world X, and removes the
     * component along the axis; the result is left unnormalized for the caller.
     */
    private static Vector3d fallbackReference(Vector3d axis) {
        Vector3d candidate = Math.abs(axis.y()) < 0.9D
                ? new Vector3d(0.0D, 1.0D, 0.0D)
                : new Vector3d(1.0D, 0.0D, 0.0D);
        candidate.fma(-candidate.dot(axis), axis);
        return candidate;
    }

    /**
     * Snapshot returned by readLivePlantSample for the plant port; outputTorque is 0 unless
     * connected, unlocked and on the force backend.
     */
    public record DynamicMotorPlantSample(
            double angle,
            double speed,
            double outputTorque,
            boolean connected,
            boolean locked
    ) {
    }

    /**
     * Limit frame waiting to be committed, paired with the angle the joint control is steered to
     * meanwhile.
     */
    private record PendingJointLimitFrame(DynamicMotorWrapLimit.NativeLimit limit, double guideAngle) {
    }
}
