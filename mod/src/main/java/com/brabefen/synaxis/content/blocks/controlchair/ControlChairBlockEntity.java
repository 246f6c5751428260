/*
 * Block entity for a pilot seat on a physics body. Each server tick it finds a player riding a
 * seat entity inside the block, binds or releases that player's input session with
 * ControlChairInputManager, and marks the status fields dirty when they change. It also writes
 * axis and button values to controller wire channels as 0–15 signals, then registers or refreshes
 * a plant port with the level's Cimulink runtime. On the client, each tick eases two handle angles
 * toward the local player's input. View settings are persistent editable state bound through
 * getters and apply methods, and the removal hooks end the session and take down the wire and
 * plant registrations.
 */
package com.brabefen.synaxis.content.blocks.controlchair;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.api.controlchair.ControlChairSessionEndReason;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.ControlChairPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.controllerwire.ControllerSignalSource;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireChannels;
import com.brabefen.synaxis.foundation.controllerwire.ControllerWireNetworkManager;
import com.brabefen.synaxis.foundation.input.ControlChairAxis;
import com.brabefen.synaxis.foundation.input.ControlChairButton;
import com.brabefen.synaxis.foundation.input.ControlChairClientInput;
import com.brabefen.synaxis.foundation.input.ControlChairInputFrame;
import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.input.ControlChairSession;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncApplyMode;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Serves as a controller wire signal source and a plant endpoint provider. Every input readout
 * (axes, buttons, view) comes from the current pilot's session and falls back to neutral values
 * when there is no pilot, no session, or the session is not accepting input.
 */
public class ControlChairBlockEntity extends OnPhysicsBodyBlockEntity implements ControllerSignalSource, PlantEndpointProvider {

    /**
     * Handle angle at full deflection; inputToHandleAngle scales the clamped input by this, so an
     * input of 0.5 tilts the handle by 15.
     */
    private static final float HANDLE_MAX_ANGLE = 30.0f;
    /**
     * Input magnitude beyond which the handle stops tilting further; larger inputs are clamped to
     * plus or minus this before scaling.
     */
    private static final double HANDLE_INPUT_LIMIT = 1.0;
    /**
     * Speed passed to the EXP chaser each client tick, so the handle closes a fraction of the gap
     * to its target every tick instead of snapping to it.
     */
    private static final double HANDLE_CHASE_SPEED = 0.25;
    /**
     * Lower bound of the third-person offset scales, shared by validation, sanitizing and the UI
     * number range.
     */
    private static final double MIN_THIRD_PERSON_OFFSET_SCALE = 0.0;
    /**
     * Upper bound of the third-person offset scales, shared by validation, sanitizing and the UI
     * number range.
     */
    private static final double MAX_THIRD_PERSON_OFFSET_SCALE = 8.0;
    /**
     * Used as the state key default for both offset scales and as the value sanitizing falls back
     * to for NaN or infinite input.
     */
    private static final double DEFAULT_THIRD_PERSON_OFFSET_SCALE = 1.0;

    /**
     * View rotation mode for first person; defaults to FOLLOW_SHIP and is stored in
     * firstPersonRotationMode through the binding in defineBodyState.
     */
    public static final StateKey<ControlChairRotationMode> FIRST_PERSON_ROTATION_MODE = StateKey.codec(
            Synaxis.id("control_chair/first_person_rotation_mode"),
            ControlChairRotationMode.CODEC,
            ControlChairRotationMode.FOLLOW_SHIP
    );
    public static final StateKey<ControlChairRotationMode> THIRD_PERSON_ROTATION_MODE = StateKey.codec(
            Synaxis.id("control_chair/third_person_rotation_mode"),
            ControlChairRotationMode.CODEC,
            ControlChairRotationMode.FOLLOW_SHIP
    );
    /**
     * Scale of the third-person camera's backward offset, kept within [0, 8] by validation and
     * sanitizing.
     */
    public static final StateKey<Double> THIRD_PERSON_BACKWARD_SCALE = StateKey.doubleKey(
            Synaxis.id("control_chair/third_person_backward_scale"),
            DEFAULT_THIRD_PERSON_OFFSET_SCALE
    );
    public static final StateKey<Double> THIRD_PERSON_VERTICAL_SCALE = StateKey.doubleKey(
            Synaxis.id("control_chair/third_person_vertical_scale"),
            DEFAULT_THIRD_PERSON_OFFSET_SCALE
    );
    /**
     * Status key whose value is computed from currentPilotName on the server; the empty default
     * also means no pilot.
     */
    public static final StateKey<String> PILOT_NAME = StateKey.string(
            Synaxis.id("control_chair/pilot_name"),
            ""
    );
    /**
     * Status key read from isOccupied(); marked dirty only when refreshRuntimeStatusSync sees the
     * value change.
     */
    public static final StateKey<Boolean> OCCUPIED = StateKey.bool(
            Synaxis.id("control_chair/occupied"),
            false
    );
    /**
     * Status key read from acceptingInput(), so it reflects the session rather than stored data.
     */
    public static final StateKey<Boolean> ACCEPTING_INPUT = StateKey.bool(
            Synaxis.id("control_chair/accepting_input"),
            false
    );
    /**
     * Command that sets FIRST_PERSON_ROTATION_MODE; registered in defineBodyCommands and attached
     * to the matching UI option.
     */
    public static final CommandKey<ControlChairRotationMode> SET_FIRST_PERSON_ROTATION_MODE = CommandKey.fromState(
            Synaxis.id("control_chair/set_first_person_rotation_mode"),
            FIRST_PERSON_ROTATION_MODE
    );
    public static final CommandKey<ControlChairRotationMode> SET_THIRD_PERSON_ROTATION_MODE = CommandKey.fromState(
            Synaxis.id("control_chair/set_third_person_rotation_mode"),
            THIRD_PERSON_ROTATION_MODE
    );
    public static final CommandKey<Double> SET_THIRD_PERSON_BACKWARD_SCALE = CommandKey.fromState(
            Synaxis.id("control_chair/set_third_person_backward_scale"),
            THIRD_PERSON_BACKWARD_SCALE
    );
    public static final CommandKey<Double> SET_THIRD_PERSON_VERTICAL_SCALE = CommandKey.fromState(
            Synaxis.id("control_chair/set_third_person_vertical_scale"),
            THIRD_PERSON_VERTICAL_SCALE
    );

    /**
     * Backing fields for the four editable settings, written only by the apply methods. They are
     * volatile so that a write made by a binding is visible to reads on another thread.
     */
    private volatile ControlChairRotationMode firstPersonRotationMode = ControlChairRotationMode.FOLLOW_SHIP;
    private volatile ControlChairRotationMode thirdPersonRotationMode = ControlChairRotationMode.FOLLOW_SHIP;
    private volatile double thirdPersonBackwardScale = DEFAULT_THIRD_PERSON_OFFSET_SCALE;
    private volatile double thirdPersonVerticalScale = DEFAULT_THIRD_PERSON_OFFSET_SCALE;

    /**
     * Null means no pilot; isOccupied and session() both key off this field.
     */
    @Nullable
    private UUID currentPilotId;
    private String currentPilotName = "";
    /**
     * Last values sent to the status fields; comparing against them each tick keeps dirty marks to
     * actual changes.
     */
    private String lastPublishedPilotName = "";
    private boolean lastPublishedOccupied;
    private boolean lastPublishedAcceptingInput;
    /**
     * Client-only handle angles, moved toward the target angles each client tick and read with
     * partial ticks for rendering.
     */
    private final LerpedFloat animatedHandleRoll = LerpedFloat.angular();
    private final LerpedFloat animatedHandlePitch = LerpedFloat.angular();
    /**
     * Targets set by updateTargetHandleAngles; zero when this chair is not the one the local
     * player is piloting.
     */
    private float targetHandleRoll;
    private float targetHandlePitch;

    /**
     * Identity of this chair's plant port, generated fresh for each block entity instance and
     * reused for every register, refresh and unregister call.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Set once registerPlantPort has run, so later ticks refresh instead of registering again and
     * unregisterPlant can skip chairs that were never registered.
     */
    private boolean plantRegistered;

    public ControlChairBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ControlChairBlockEntity(BlockPos pos, BlockState state) {
        // Resolves the block entity type from the registry and delegates to the general
        // constructor.
        this(SynaxisBlockEntities.CONTROL_CHAIR.get(), pos, state);
    }

    @Override
    protected void defineBodyState(StateSchema.Builder builder) {
        builder.field(FIRST_PERSON_ROTATION_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(Objects::nonNull)
                .bind(this::firstPersonRotationMode, this::applyFirstPersonRotationMode);
        builder.field(THIRD_PERSON_ROTATION_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(Objects::nonNull)
                .bind(this::thirdPersonRotationMode, this::applyThirdPersonRotationMode);
        // Validation rejects null, non-finite and out-of-range values outright; the apply method
        // clamps as a second guard for any value that reaches it.
        builder.field(THIRD_PERSON_BACKWARD_SCALE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(ControlChairBlockEntity::validThirdPersonOffsetScale)
                .bind(this::thirdPersonBackwardScale, this::applyThirdPersonBackwardScale);
        builder.field(THIRD_PERSON_VERTICAL_SCALE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(ControlChairBlockEntity::validThirdPersonOffsetScale)
                .bind(this::thirdPersonVerticalScale, this::applyThirdPersonVerticalScale);
        // The pilot name is computed rather than stored, and is sent to the UI only when
        // refreshRuntimeStatusSync queues it as dirty.
        builder.field(PILOT_NAME)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::currentPilotName);
        builder.field(OCCUPIED)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::isOccupied);
        builder.field(ACCEPTING_INPUT)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::acceptingInput);
    }

    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        // Binds each set command to its state key so a command updates the field through the
        // schema's validation and apply method.
        commands.registerSetField(SET_FIRST_PERSON_ROTATION_MODE, FIRST_PERSON_ROTATION_MODE);
        commands.registerSetField(SET_THIRD_PERSON_ROTATION_MODE, THIRD_PERSON_ROTATION_MODE);
        commands.registerSetField(SET_THIRD_PERSON_BACKWARD_SCALE, THIRD_PERSON_BACKWARD_SCALE);
        commands.registerSetField(SET_THIRD_PERSON_VERTICAL_SCALE, THIRD_PERSON_VERTICAL_SCALE);
    }

    @Override
    protected void defineUi(UiSchema.Builder ui) {
        // Builds a settings page with an identity group filled by addDeviceNameUi and a view group
        // holding the two rotation options and two scales. The numeric ranges match
        // validThirdPersonOffsetScale, so the UI offers only values the schema accepts.
        ui.page("settings", SynaxisUiText.text("common.page.settings"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui)
                .group("view", SynaxisUiText.text("control_chair.group.view"))
                .option(FIRST_PERSON_ROTATION_MODE, ControlChairRotationMode.class)
                .id("first_person_rotation")
                .label(SynaxisUiText.text("control_chair.field.first_person"))
                .labelTooltipKey("control_chair.field.first_person_rotation.label_tooltip")
                .valueTooltipKey("control_chair.field.first_person_rotation.value_tooltip")
                .optionLabel(ControlChairRotationMode.FOLLOW_SHIP, SynaxisUiText.text("control_chair.option.follow_ship"))
                .optionTooltipKey(ControlChairRotationMode.FOLLOW_SHIP, "control_chair.option.follow_ship.tooltip")
                .optionLabel(ControlChairRotationMode.ABSOLUTE, SynaxisUiText.text("control_chair.option.absolute"))
                .optionTooltipKey(ControlChairRotationMode.ABSOLUTE, "control_chair.option.absolute.tooltip")
                .command(SET_FIRST_PERSON_ROTATION_MODE)
                .option(THIRD_PERSON_ROTATION_MODE, ControlChairRotationMode.class)
                .id("third_person_rotation")
                .label(SynaxisUiText.text("control_chair.field.third_person"))
                .labelTooltipKey("control_chair.field.third_person_rotation.label_tooltip")
                .valueTooltipKey("control_chair.field.third_person_rotation.value_tooltip")
                .optionLabel(ControlChairRotationMode.FOLLOW_SHIP, SynaxisUiText.text("control_chair.option.follow_ship"))
                .optionTooltipKey(ControlChairRotationMode.FOLLOW_SHIP, "control_chair.option.follow_ship.tooltip")
                .optionLabel(ControlChairRotationMode.ABSOLUTE, SynaxisUiText.text("control_chair.option.absolute"))
                .optionTooltipKey(ControlChairRotationMode.ABSOLUTE, "control_chair.option.absolute.tooltip")
                .command(SET_THIRD_PERSON_ROTATION_MODE)
                .number(THIRD_PERSON_BACKWARD_SCALE)
                .id("third_person_backward_scale")
                .label(SynaxisUiText.text("control_chair.field.third_person_backward_scale"))
                .labelTooltipKey("control_chair.field.third_person_backward_scale.label_tooltip")
                .valueTooltipKey("control_chair.field.third_person_backward_scale.value_tooltip")
                .range(MIN_THIRD_PERSON_OFFSET_SCALE, MAX_THIRD_PERSON_OFFSET_SCALE)
                .format("%.2f")
                .command(SET_THIRD_PERSON_BACKWARD_SCALE)
                .number(THIRD_PERSON_VERTICAL_SCALE)
                .id("third_person_vertical_scale")
                .label(SynaxisUiText.text("control_chair.field.third_person_vertical_scale"))
                .labelTooltipKey("control_chair.field.third_person_vertical_scale.label_tooltip")
                .valueTooltipKey("control_chair.field.third_person_vertical_scale.value_tooltip")
                .range(MIN_THIRD_PERSON_OFFSET_SCALE, MAX_THIRD_PERSON_OFFSET_SCALE)
                .format("%.2f")
                .command(SET_THIRD_PERSON_VERTICAL_SCALE);
        // Status page shows the three runtime fields read-only; nothing on it has a command.
        ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(PILOT_NAME)
                .id("pilot_name")
                .label(SynaxisUiText.text("control_chair.field.pilot"))
                .labelTooltipKey("control_chair.field.pilot_name.label_tooltip")
                .valueTooltipKey("control_chair.field.pilot_name.value_tooltip")
                .readonly(OCCUPIED)
                .id("occupied")
                .label(SynaxisUiText.text("control_chair.field.occupied"))
                .labelTooltipKey("control_chair.field.occupied.label_tooltip")
                .valueTooltipKey("control_chair.field.occupied.value_tooltip")
                .readonly(ACCEPTING_INPUT)
                .id("accepting_input")
                .label(SynaxisUiText.text("control_chair.field.input"))
                .labelTooltipKey("control_chair.field.accepting_input.label_tooltip")
                .valueTooltipKey("control_chair.field.accepting_input.value_tooltip");
    }

    @Override
    protected void serverTick() {
        refreshPilotBinding();
        refreshRuntimeStatusSync();
        publishControllerWireSignals();
        refreshPlantRegistration();
    }

    @Override
    protected void clientTick() {
        tickHandleAnimation();
    }

    public boolean isOccupied() {
        // Based on the seated player alone, so a chair can be occupied while acceptingInput() is
        // still false.
        return currentPilotId != null;
    }

    public boolean acceptingInput() {
        // False when there is no pilot, the manager has no session for the pilot, or the session
        // itself reports it is not accepting.
        return session()
                .map(ControlChairSession::acceptingInput)
                .orElse(false);
    }

    public double axis(ControlChairAxis axis) {
        // Reading axes through this method means a seated but non-accepting pilot produces zero,
        // the same as an empty chair.
        if (!acceptingInput()) {
            return 0.0;
        }
        return latestFrame().axis(axis);
    }

    public boolean button(ControlChairButton button) {
        return acceptingInput() && latestFrame().held(button);
    }

    public boolean thirdPersonView() {
        return session()
                .map(ControlChairSession::thirdPersonView)
                .orElse(false);
    }

    public double viewYaw() {
        // Zero unless a session exists and its view is active.
        return session()
                .filter(ControlChairSession::viewActive)
                .map(ControlChairSession::viewYaw)
                .orElse(0.0);
    }

    public double viewPitch() {
        return session()
                .filter(ControlChairSession::viewActive)
                .map(ControlChairSession::viewPitch)
                .orElse(0.0);
    }

    public ViewRotationMode viewMode() {
        // Without an active session view, falls back to the view mode of the configured rotation
        // mode for the current perspective; with no session thirdPersonView() is false, so the
        // first-person setting applies.
        return session()
                .filter(ControlChairSession::viewActive)
                .map(ControlChairSession::viewMode)
                .orElseGet(() -> activeRotationMode().viewMode());
    }

    public double absYaw() {
        // Each of these resolves a full pose again, re-reading the session and the body's physics
        // on every call.
        return viewPose().worldYaw();
    }

    public double absPitch() {
        return viewPose().worldPitch();
    }

    public Vector3d absViewForward() {
        return viewPose().absForward();
    }

    public ControlChairRotationMode firstPersonRotationMode() {
        return firstPersonRotationMode;
    }

    public ControlChairRotationMode thirdPersonRotationMode() {
        return thirdPersonRotationMode;
    }

    public double thirdPersonBackwardScale() {
        return thirdPersonBackwardScale;
    }

    public double thirdPersonVerticalScale() {
        return thirdPersonVerticalScale;
    }

    public ControlChairRotationMode rotationMode(boolean thirdPerson) {
        // Picks between the two stored settings; no session lookup is involved.
        return thirdPerson ? thirdPersonRotationMode : firstPersonRotationMode;
    }

    public ControlChairRotationMode activeRotationMode() {
        return rotationMode(thirdPersonView());
    }

    public boolean transformRotation(boolean thirdPerson) {
        // True only for FOLLOW_SHIP; ABSOLUTE and any other mode return false.
        return rotationMode(thirdPerson) == ControlChairRotationMode.FOLLOW_SHIP;
    }

    public boolean transformRotation() {
        return transformRotation(thirdPersonView());
    }

    @Nullable
    public UUID currentPilotId() {
        return currentPilotId;
    }

    public String currentPilotName() {
        return currentPilotName;
    }

    public Optional<ControlChairSession> session() {
        // The manager can return empty even when a pilot id is set, for example when the manager
        // holds no session for that player.
        if (currentPilotId == null) {
            return Optional.empty();
        }
        return ControlChairInputManager.sessionOf(currentPilotId);
    }

    @Override
    public List<String> controllerWireChannels() {
        return ControllerWireChannels.CONTROL_CHAIR;
    }

    @OnlyIn(Dist.CLIENT)
    public float animatedHandleRoll(float partialTicks) {
        return animatedHandleRoll.getValue(partialTicks);
    }

    @OnlyIn(Dist.CLIENT)
    public float animatedHandlePitch(float partialTicks) {
        return animatedHandlePitch.getValue(partialTicks);
    }

    /**
     * When the pilot is unchanged, the name is refreshed and ensureBound runs every tick to keep
     * the binding current. When it changes, the old session ends first with PLAYER_DISMOUNT, then
     * the new pilot is bound. Going from pilot A to pilot B within one tick releases A and binds
     * B; going from empty to A calls releaseChair for this position before binding A.
     */
    private void refreshPilotBinding() {
        Player pilot = findPilot();
        UUID nextPilotId = pilot == null ? null : pilot.getUUID();
        // Objects.equals treats two nulls as equal, so an empty chair stays on this branch and
        // only clears the name.
        if (Objects.equals(currentPilotId, nextPilotId)) {
            if (pilot != null) {
                currentPilotName = pilot.getName().getString();
                ControlChairInputManager.ensureBound(
                        pilot.getUUID(),
                        WorldBlockPos.of(level, getBlockPos()),
                        level.getGameTime()
                );
            } else {
                currentPilotName = "";
            }
            return;
        }

        // Pilot changed: end the previous session before binding the new one.
        releaseBinding(ControlChairSessionEndReason.PLAYER_DISMOUNT);
        currentPilotId = nextPilotId;
        currentPilotName = pilot == null ? "" : pilot.getName().getString();
        if (nextPilotId != null) {
            ControlChairInputManager.bind(
                    nextPilotId,
                    WorldBlockPos.of(level, getBlockPos()),
                    level.getGameTime()
            );
        }
    }

    /**
     * On the client, or before a level exists, only the local fields are cleared and the manager
     * is not called. On the server, a known pilot is released by player id; otherwise any session
     * still tied to this chair position is released.
     */
    private void releaseBinding(ControlChairSessionEndReason reason) {
        if (level == null || level.isClientSide()) {
            currentPilotId = null;
            currentPilotName = "";
            return;
        }
        if (currentPilotId != null) {
            ControlChairInputManager.releasePlayer(currentPilotId, reason);
        } else {
            ControlChairInputManager.releaseChair(WorldBlockPos.of(level, getBlockPos()), reason);
        }
        currentPilotId = null;
        currentPilotName = "";
    }

    @Nullable
    private Player findPilot() {
        if (level == null) {
            return null;
        }
        return level.getEntitiesOfClass(
                        SeatEntity.class,
                        new AABB(getBlockPos())
                ).stream()
                .flatMap(seat -> seat.getPassengers().stream())
                .filter(Player.class::isInstance)
                .map(Player.class::cast)
                .findFirst()
                .orElse(null);
    }

    /**
     * Marks each status field dirty only when its value differs from the last one published, then
     * records the new value so the next tick compares against it.
     */
    private void refreshRuntimeStatusSync() {
        boolean occupied = isOccupied();
        boolean accepting = acceptingInput();

        if (!lastPublishedPilotName.equals(currentPilotName)) {
            queueDirty(PILOT_NAME);
            lastPublishedPilotName = currentPilotName;
        }
        if (lastPublishedOccupied != occupied) {
            queueDirty(OCCUPIED);
            lastPublishedOccupied = occupied;
        }
        if (lastPublishedAcceptingInput != accepting) {
            queueDirty(ACCEPTING_INPUT);
            lastPublishedAcceptingInput = accepting;
        }
    }

    private ControlChairInputFrame latestFrame() {
        // An empty frame stands in when there is no session, so callers never deal with a missing
        // frame.
        return session()
                .map(ControlChairSession::latestFrame)
                .orElse(ControlChairInputFrame.empty());
    }

    private ViewPoseResolver.ResolvedViewPose viewPose() {
        // Combines the view mode, the session yaw and pitch, and the body transform from
        // readSelfPhysics into a world-space pose.
        return ViewPoseResolver.resolve(
                viewMode(),
                viewYaw(),
                viewPitch(),
                ViewPoseResolver.bodyTransform(readSelfPhysics())
        );
    }

    @Override
    protected String defaultDeviceName() {
        return "Control Chair";
    }

    private void applyFirstPersonRotationMode(ControlChairRotationMode value) {
        // A null value falls back to FOLLOW_SHIP, matching the state key default.
        this.firstPersonRotationMode = value == null ? ControlChairRotationMode.FOLLOW_SHIP : value;
    }

    private void applyThirdPersonRotationMode(ControlChairRotationMode value) {
        this.thirdPersonRotationMode = value == null ? ControlChairRotationMode.FOLLOW_SHIP : value;
    }

    private void applyThirdPersonBackwardScale(double value) {
        // Clamps into the allowed range; NaN or infinite values become the default 1.0.
        this.thirdPersonBackwardScale = sanitizeThirdPersonOffsetScale(value);
    }

    private void applyThirdPersonVerticalScale(double value) {
        this.thirdPersonVerticalScale = sanitizeThirdPersonOffsetScale(value);
    }

    @OnlyIn(Dist.CLIENT)
    private void tickHandleAnimation() {
        updateTargetHandleAngles();
        animatedHandleRoll.chase(targetHandleRoll, HANDLE_CHASE_SPEED, LerpedFloat.Chaser.EXP);
        animatedHandlePitch.chase(targetHandlePitch, HANDLE_CHASE_SPEED, LerpedFloat.Chaser.EXP);
        animatedHandleRoll.tickChaser();
        animatedHandlePitch.tickChaser();
    }

    @OnlyIn(Dist.CLIENT)
    private void updateTargetHandleAngles() {
        ControlChairClientInput.RenderState renderState = ControlChairClientInput.renderState();
        // Only the chair the local player is currently piloting follows the input; others return to neutral.
        if (level == null
                || !renderState.active()
                || renderState.chairPos() == null
                || !WorldBlockPos.of(level, getBlockPos()).equals(renderState.chairPos())) {
            targetHandleRoll = 0f;
            targetHandlePitch = 0f;
            return;
        }
        // Roll and pitch inputs map independently to the two handle axes.
        targetHandleRoll = inputToHandleAngle(renderState.roll());
        targetHandlePitch = inputToHandleAngle(renderState.pitch());
    }

    private static float inputToHandleAngle(double input) {
        // Clamps and then scales: 0.5 becomes 15, 2.0 clamps to 1.0 and becomes 30, and -0.2
        // becomes -6.
        return (float) Mth.clamp(input, -HANDLE_INPUT_LIMIT, HANDLE_INPUT_LIMIT) * HANDLE_MAX_ANGLE;
    }

    @Override
    public void invalidate() {
        releaseBinding(ControlChairSessionEndReason.CHAIR_REMOVED);
        clearControllerWireSignals();
        unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        releaseBinding(ControlChairSessionEndReason.CHAIR_REMOVED);
        removeControllerWireSource();
        unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        releaseBinding(ControlChairSessionEndReason.CHAIR_REMOVED);
        removeControllerWireSource();
        unregisterPlant();
        super.destroy();
    }

    /**
     * Server only. Each axis is split into a positive and a negative channel: a yaw of -0.4 gives
     * yaw+ 0 and yaw- round(0.4 × 15) = 6. Button channels come from one frame snapshot and are 15
     * only while a button is held and input is accepted.
     */
    private void publishControllerWireSignals() {
        if (level == null || level.isClientSide()) {
            return;
        }
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "yaw+", quantizePositiveAxis(ControlChairAxis.YAW));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "yaw-", quantizeNegativeAxis(ControlChairAxis.YAW));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "pitch+", quantizePositiveAxis(ControlChairAxis.PITCH));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "pitch-", quantizeNegativeAxis(ControlChairAxis.PITCH));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "roll+", quantizePositiveAxis(ControlChairAxis.ROLL));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "roll-", quantizeNegativeAxis(ControlChairAxis.ROLL));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "thrust+", quantizePositiveAxis(ControlChairAxis.THRUST));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "thrust-", quantizeNegativeAxis(ControlChairAxis.THRUST));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "occupied", boolSignal(isOccupied()));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "accepting_input", boolSignal(acceptingInput()));
        ControllerWireNetworkManager.setSignal(level, getBlockPos(), "third_person", boolSignal(thirdPersonView()));
        ControlChairInputFrame frame = latestFrame();
        boolean accepting = acceptingInput();
        for (ControlChairButton button : ControlChairButton.VALUES) {
            ControllerWireNetworkManager.setSignal(
                    level,
                    getBlockPos(),
                    ControllerWireChannels.button(button),
                    boolSignal(accepting && frame.held(button))
            );
        }
    }

    private int quantizePositiveAxis(ControlChairAxis axis) {
        // Negative axis values are cut to zero here, and the whole channel reads zero while input
        // is not accepted.
        return quantizeAxis(Math.max(0.0, acceptingInput() ? latestFrame().axis(axis) : 0.0));
    }

    private int quantizeNegativeAxis(ControlChairAxis axis) {
        // Negates the axis before clipping, so only the negative side contributes; an axis of -1.0
        // gives 15.
        return quantizeAxis(Math.max(0.0, acceptingInput() ? -latestFrame().axis(axis) : 0.0));
    }

    // Maps an axis magnitude in [0, 1] to a signal strength in [0, 15].
    private static int quantizeAxis(double value) {
        // A value of 0.5 gives 7.5, which rounds to 8; 1.3 clamps to 1.0 and gives 15; a negative
        // value gives 0.
        return Mth.clamp((int) Math.round(Mth.clamp(value, 0.0, 1.0) * 15), 0, 15);
    }

    private static int boolSignal(boolean value) {
        // Maps true to the full signal of 15 and false to 0.
        return value ? 15 : 0;
    }

    private static boolean validThirdPersonOffsetScale(Double value) {
        // Used as the schema validator, so a set command outside [0, 8] or a non-finite value is
        // rejected instead of clamped.
        return value != null
                && Double.isFinite(value)
                && value >= MIN_THIRD_PERSON_OFFSET_SCALE
                && value <= MAX_THIRD_PERSON_OFFSET_SCALE;
    }

    private static double sanitizeThirdPersonOffsetScale(double value) {
        // NaN or infinity returns the default 1.0; other values are clamped, so 9.5 becomes 8 and
        // -1 becomes 0.
        if (!Double.isFinite(value)) {
            return DEFAULT_THIRD_PERSON_OFFSET_SCALE;
        }
        return Math.max(MIN_THIRD_PERSON_OFFSET_SCALE, Math.min(MAX_THIRD_PERSON_OFFSET_SCALE, value));
    }

    private void clearControllerWireSignals() {
        // Clears the signal values at this position but leaves the source and its wires in place.
        if (level == null || level.isClientSide()) {
            return;
        }
        ControllerWireNetworkManager.clearSignals(level, getBlockPos());
    }

    private void removeControllerWireSource() {
        // Needs a ServerLevel for the sync packet, which goes out only when removeAllFromSource
        // reports a change.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        boolean changed = ControllerWireNetworkManager.removeAllFromSource(level, getBlockPos());
        if (changed) {
            SynaxisPackets.syncControllerWireInDimension(serverLevel);
        }
    }

    private void refreshPlantRegistration() {
        // Builds a new port wrapping this chair and its fixed endpoint id on every server tick.
        // The first call registers it and later calls refresh it, so the runtime keeps seeing the
        // same endpoint.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        ControlChairPlantPort plantPort = new ControlChairPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    private void unregisterPlant() {
        // Does nothing on the client or when no registration happened; the flag is cleared so a
        // second teardown hook does not unregister again.
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }
}
