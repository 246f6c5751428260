/*
 * On the server, each tick finds a player riding a seat entity inside this block and binds that
 * player's input session to the chair's position. It then queues status updates when pilot name,
 * occupancy or input acceptance change, drives controller-wire channels from the session's latest
 * frame, and registers or refreshes a cimulink plant port. On the client, the handle's roll and
 * pitch ease toward the local player's stick input for the renderer. Invalidate, remove and
 * destroy each release the binding, the wire signals and the plant port before calling the
 * superclass.
 */
package com.brabefen.synaxis.content.blocks.controlchair;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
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
import com.brabefen.synaxis.foundation.physics.render.PhysicsPoseTransforms;
import com.brabefen.synaxis.foundation.physics.render.ViewAngles;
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

public class ControlChairBlockEntity extends OnPhysicsBodyBlockEntity
        implements ControllerSignalSource, PlantEndpointProvider {
    /**
     * Handle tilt in degrees at full deflection. Input is clamped to ±HANDLE_INPUT_LIMIT before
     * scaling, so the handle never passes ±30°.
     */
    private static final float HANDLE_MAX_ANGLE = 30f;
    private static final double HANDLE_INPUT_LIMIT = 1.0;
    /**
     * Fraction of the remaining gap the EXP chaser closes per client tick. Moving from 0° toward
     * 30°, the handle reaches 7.5° after one tick and about 13.1° after two.
     */
    private static final double HANDLE_CHASE_SPEED = 0.25;

    /**
     * Both rotation-mode keys default to FOLLOW_SHIP and are encoded with the enum's string codec.
     */
    public static final StateKey<ControlChairRotationMode> FIRST_PERSON_ROTATION_MODE =
            StateKey.codec(Synaxis.id("control_chair/first_person_rotation_mode"), ControlChairRotationMode.CODEC, ControlChairRotationMode.FOLLOW_SHIP);

    public static final StateKey<ControlChairRotationMode> THIRD_PERSON_ROTATION_MODE =
            StateKey.codec(Synaxis.id("control_chair/third_person_rotation_mode"), ControlChairRotationMode.CODEC, ControlChairRotationMode.FOLLOW_SHIP);

    public static final StateKey<String> PILOT_NAME =
            StateKey.string(Synaxis.id("control_chair/pilot_name"), "");

    public static final StateKey<Boolean> OCCUPIED =
            StateKey.bool(Synaxis.id("control_chair/occupied"), false);

    public static final StateKey<Boolean> ACCEPTING_INPUT =
            StateKey.bool(Synaxis.id("control_chair/accepting_input"), false);

    /**
     * Command keys derived from the state keys. Only the first-person one is registered in
     * defineBodyCommands and wired to the UI option.
     */
    public static final CommandKey<ControlChairRotationMode> SET_FIRST_PERSON_ROTATION_MODE =
            CommandKey.fromState(Synaxis.id("control_chair/set_first_person_rotation_mode"), FIRST_PERSON_ROTATION_MODE);

    public static final CommandKey<ControlChairRotationMode> SET_THIRD_PERSON_ROTATION_MODE =
            CommandKey.fromState(Synaxis.id("control_chair/set_third_person_rotation_mode"), THIRD_PERSON_ROTATION_MODE);

    /**
     * Backing values for the rotation-mode fields. They are volatile, so a write on one thread is
     * visible to reads on another.
     */
    private volatile ControlChairRotationMode firstPersonRotationMode = ControlChairRotationMode.FOLLOW_SHIP;
    private volatile ControlChairRotationMode thirdPersonRotationMode = ControlChairRotationMode.FOLLOW_SHIP;

    /**
     * Pilot found on the last server tick, or null when nobody is seated. The name is re-read
     * every tick while the same pilot stays.
     */
    @Nullable
    private UUID currentPilotId;
    private String currentPilotName = "";
    /**
     * Values last passed to queueDirty, so the status fields are marked dirty only when they
     * change rather than every tick.
     */
    private String lastPublishedPilotName = "";
    private boolean lastPublishedOccupied;
    private boolean lastPublishedAcceptingInput;
    /**
     * Client-side angular values that the renderer reads. The target fields hold the angle in
     * degrees that each one chases.
     */
    private final LerpedFloat animatedHandleRoll = LerpedFloat.angular();
    private final LerpedFloat animatedHandlePitch = LerpedFloat.angular();
    private float targetHandleRoll;
    private float targetHandlePitch;
    /**
     * Drawn at random when the instance is created. plantRegistered tracks whether this id is
     * currently registered with the level runtime.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    private boolean plantRegistered;

    public ControlChairBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ControlChairBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.CONTROL_CHAIR.get(), pos, state);
    }

    @Override
    protected void defineBodyState(StateSchema.Builder state) {
        // First-person mode is saved, editable and synced to both UI and render targets. Null
        // fails validation, and applyFirstPersonRotationMode also maps null to FOLLOW_SHIP.
        state.field(FIRST_PERSON_ROTATION_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(Objects::nonNull)
                .bind(this::firstPersonRotationMode, this::applyFirstPersonRotationMode);

        // Third-person mode is saved but not marked editable or synced.
        state.field(THIRD_PERSON_ROTATION_MODE)
                .persistent()
                .validate(Objects::nonNull)
                .bind(this::thirdPersonRotationMode, this::applyThirdPersonRotationMode);

        // The three status fields are computed on the server from live getters. Clients only hold
        // read-only replicas for the status page.
        state.field(PILOT_NAME)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::currentPilotName);

        state.field(OCCUPIED)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::isOccupied);

        state.field(ACCEPTING_INPUT)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::acceptingInput);
    }

    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        commands.registerSetField(SET_FIRST_PERSON_ROTATION_MODE, FIRST_PERSON_ROTATION_MODE);
    }

    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("settings", SynaxisUiText.text("common.page.settings"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        // The view group, with the first-person option that sends SET_FIRST_PERSON_ROTATION_MODE,
        // is chained onto the builder that addDeviceNameUi returns.
        addDeviceNameUi(ui).group("view", SynaxisUiText.text("control_chair.group.view"))
                .option(FIRST_PERSON_ROTATION_MODE, ControlChairRotationMode.class)
                .id("first_person_rotation")
                .label(SynaxisUiText.text("control_chair.field.first_person"))
                .optionLabel(ControlChairRotationMode.FOLLOW_SHIP, SynaxisUiText.text("control_chair.option.follow_ship"))
                .optionLabel(ControlChairRotationMode.ABSOLUTE, SynaxisUiText.text("control_chair.option.absolute"))
                .command(SET_FIRST_PERSON_ROTATION_MODE);

        ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(PILOT_NAME).id("pilot_name").label(SynaxisUiText.text("control_chair.field.pilot"))
                .readonly(OCCUPIED).id("occupied").label(SynaxisUiText.text("control_chair.field.occupied"))
                .readonly(ACCEPTING_INPUT).id("accepting_input").label(SynaxisUiText.text("control_chair.field.input"));
    }

    /**
     * The binding is refreshed first, so the status sync, wire signals and plant port all see this
     * tick's pilot.
     */
    @Override
    protected void serverTick() {
        refreshPilotBinding();
        refreshRuntimeStatusSync();
        publishControllerWireSignals();
        refreshPlantRegistration();
    }

    @Override
    protected void clientTick() {
        // The client tick only animates the handle. Binding, signals and plant registration run in
        // serverTick.
        tickHandleAnimation();
    }

    public boolean isOccupied() {
        return currentPilotId != null;
    }

    /**
     * True only while a pilot is bound and the input manager reports that pilot's session as
     * accepting input.
     */
    public boolean acceptingInput() {
        return session().map(ControlChairSession::acceptingInput).orElse(false);
    }

    /**
     * Returns zero or false whenever input is not accepted, so a seated pilot who is not accepting
     * input produces no axis or button values.
     */
    public double axis(ControlChairAxis axis) {
        return acceptingInput() ? latestFrame().axis(axis) : 0.0;
    }

    public boolean button(ControlChairButton button) {
        return acceptingInput() && latestFrame().held(button);
    }

    /**
     * View state comes straight from the session. Without a pilot or session these read false or
     * 0.
     */
    public boolean thirdPersonView() {
        return session().map(ControlChairSession::thirdPersonView).orElse(false);
    }

    public double viewYaw() {
        return session().map(ControlChairSession::viewYaw).orElse(0.0);
    }

    public double viewPitch() {
        return session().map(ControlChairSession::viewPitch).orElse(0.0);
    }

    /**
     * Recomputed from the normalized forward vector rather than read directly, so a degenerate
     * view direction yields the angles of +Z.
     */
    public double absYaw() {
        return absViewAngles().yaw();
    }

    public double absPitch() {
        return absViewAngles().pitch();
    }

    /**
     * Builds a direction from the session's view yaw and pitch. A vector with squared length below
     * 1e-12 is replaced by +Z instead of being normalized, which would divide by almost zero.
     */
    public Vector3d absViewForward() {
        Vector3d forward = PhysicsPoseTransforms.forwardFromYawPitch(viewYaw(), viewPitch());
        if (forward.lengthSquared() < 1.0e-12) {
            return forward.set(0, 0, 1);
        }
        return forward.normalize();
    }

    public ControlChairRotationMode firstPersonRotationMode() {
        return firstPersonRotationMode;
    }

    public ControlChairRotationMode thirdPersonRotationMode() {
        return ControlChairRotationMode.FOLLOW_SHIP;
    }

    /**
     * Third-person view always resolves to FOLLOW_SHIP. First person uses the configured mode.
     */
    public ControlChairRotationMode rotationMode(boolean thirdPerson) {
        return thirdPerson ? ControlChairRotationMode.FOLLOW_SHIP : firstPersonRotationMode;
    }

    public ControlChairRotationMode activeRotationMode() {
        return rotationMode(thirdPersonView());
    }

    /**
     * Collapses the resolved mode to a flag that is true exactly when it is FOLLOW_SHIP.
     */
    public boolean transformRotation(boolean thirdPerson) {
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

    /**
     * Sessions are looked up by player id in ControlChairInputManager. The result can still be
     * empty if the manager holds no session for the pilot.
     */
    public Optional<ControlChairSession> session() {
        if (currentPilotId == null) {
            return Optional.empty();
        }
        return ControlChairInputManager.sessionOf(currentPilotId);
    }

    @Override
    public List<String> controllerWireChannels() {
        return ControllerWireChannels.CONTROL_CHAIR;
    }

    /**
     * Interpolates between the last two chaser ticks by partialTicks, so the handle moves smoothly
     * between client ticks.
     */
    @OnlyIn(Dist.CLIENT)
    public float animatedHandleRoll(float partialTicks) {
        return animatedHandleRoll.getValue(partialTicks);
    }

    @OnlyIn(Dist.CLIENT)
    public float animatedHandlePitch(float partialTicks) {
        return animatedHandlePitch.getValue(partialTicks);
    }

    /**
     * If the seated player is unchanged, only the name is refreshed and ensureBound is called
     * again to keep the manager's binding current. Otherwise the old binding is released before
     * the new pilot is bound.
     */
    private void refreshPilotBinding() {
        Player pilot = findPilot();
        UUID nextPilotId = pilot == null ? null : pilot.getUUID();
        if (Objects.equals(currentPilotId, nextPilotId)) {
            if (pilot != null) {
                currentPilotName = pilot.getName().getString();
                ControlChairInputManager.ensureBound(pilot.getUUID(), WorldBlockPos.of(level, getBlockPos()));
            } else {
                currentPilotName = "";
            }
            return;
        }

        // Must run while currentPilotId still holds the old id, so releaseBinding frees the
        // departing player, or the chair position when there was no pilot.
        releaseBinding();
        currentPilotId = nextPilotId;
        currentPilotName = pilot == null ? "" : pilot.getName().getString();
        if (nextPilotId != null) {
            ControlChairInputManager.bind(nextPilotId, WorldBlockPos.of(level, getBlockPos()));
        }
    }

    private void releaseBinding() {
        // Without a level no WorldBlockPos can be built, so only the local fields are cleared.
        if (level == null) {
            currentPilotId = null;
            currentPilotName = "";
            return;
        }
        if (currentPilotId != null) {
            ControlChairInputManager.releasePlayer(currentPilotId);
        } else {
            // With no pilot recorded, any binding still pointing at this chair's position is
            // released instead.
            ControlChairInputManager.releaseChair(WorldBlockPos.of(level, getBlockPos()));
        }
        currentPilotId = null;
        currentPilotName = "";
    }

    /**
     * Returns the first player riding any seat entity whose box intersects this block's unit box.
     * Returns null when there is none or no level. If several players qualify, stream order
     * decides.
     */
    @Nullable
    private Player findPilot() {
        if (level == null) {
            return null;
        }
        return level.getEntitiesOfClass(SeatEntity.class, new AABB(getBlockPos())).stream()
                .flatMap(seat -> seat.getPassengers().stream())
                .filter(Player.class::isInstance)
                .map(Player.class::cast)
                .findFirst()
                .orElse(null);
    }

    /**
     * Runs after refreshPilotBinding in the same tick and compares against the last published
     * values, so each field is queued once per change.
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

    /**
     * An empty frame is used when there is no session, so callers never handle a missing frame.
     */
    private ControlChairInputFrame latestFrame() {
        return session().map(ControlChairSession::latestFrame).orElse(ControlChairInputFrame.empty());
    }

    private ViewAngles absViewAngles() {
        return PhysicsPoseTransforms.yawPitchFromForward(absViewForward());
    }

    @Override
    protected String defaultDeviceName() {
        return "Control Chair";
    }

    private void applyFirstPersonRotationMode(ControlChairRotationMode value) {
        // Null maps to FOLLOW_SHIP, so the field never holds null.
        firstPersonRotationMode = value == null ? ControlChairRotationMode.FOLLOW_SHIP : value;
    }

    private void applyThirdPersonRotationMode(ControlChairRotationMode value) {
        thirdPersonRotationMode = ControlChairRotationMode.FOLLOW_SHIP;
    }

    /**
     * Each client tick sets new chase targets and advances both chasers one step. The renderer
     * then interpolates between steps.
     */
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
        var renderState = ControlChairClientInput.renderState();
        if (level == null
                || !renderState.active()
                || renderState.chairPos() == null
                || !WorldBlockPos.of(level, getBlockPos()).equals(renderState.chairPos())) {
            targetHandleRoll = 0.0F;
            targetHandlePitch = 0.0F;
            return;
        }
        targetHandleRoll = inputToHandleAngle(renderState.roll());
        targetHandlePitch = inputToHandleAngle(renderState.pitch());
    }

    /**
     * Clamps the input to ±1, then scales it to degrees. For example, 0.5 gives 15°, and -2.0
     * clamps to -1.0 and gives -30°.
     */
    private static float inputToHandleAngle(double input) {
        return (float) Mth.clamp(input, -HANDLE_INPUT_LIMIT, HANDLE_INPUT_LIMIT) * HANDLE_MAX_ANGLE;
    }

    /**
     * Invalidate only clears this position's wire signals, whereas remove and destroy drop the
     * whole source and resync the dimension.
     */
    @Override
    public void invalidate() {
        releaseBinding();
        clearControllerWireSignals();
        unregisterPlant();
        super.invalidate();
    }

    @Override
    public void remove() {
        releaseBinding();
        removeControllerWireSource();
        unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        releaseBinding();
        removeControllerWireSource();
        unregisterPlant();
        super.destroy();
    }

    /**
     * Each signed axis is split into a "+" and a "-" channel of 0..15, so the two directions drive
     * separate wires. Flags use 15 for true and 0 for false. Nothing is sent on clients or without
     * a level.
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
        // Frame and accepting flag are read once, so every button channel comes from the same
        // snapshot.
        ControlChairInputFrame frame = latestFrame();
        boolean accepting = acceptingInput();
        for (ControlChairButton button : ControlChairButton.VALUES) {
            ControllerWireNetworkManager.setSignal(level, getBlockPos(), ControllerWireChannels.button(button), boolSignal(accepting && frame.held(button)));
        }
    }

    /**
     * Keeps only the positive part of the axis. For example, 0.5 gives 8 and -0.4 gives 0.
     */
    private int quantizePositiveAxis(ControlChairAxis axis) {
        return quantizeAxis(Math.max(0.0, acceptingInput() ? latestFrame().axis(axis) : 0.0));
    }

    /**
     * Negates the axis before keeping the positive part. For example, -0.4 gives 0.4 × 15 = 6, and
     * 0.5 gives 0.
     */
    private int quantizeNegativeAxis(ControlChairAxis axis) {
        return quantizeAxis(Math.max(0.0, acceptingInput() ? -latestFrame().axis(axis) : 0.0));
    }

    /**
     * Clamps the value to 0..1, scales it to 0..15 and rounds half up, so 0.5 × 15 = 7.5 becomes
     * 8. The outer clamp keeps the result within 0..15.
     */
    private static int quantizeAxis(double value) {
        return Mth.clamp((int) Math.round(Mth.clamp(value, 0.0, 1.0) * 15.0), 0, 15);
    }

    private static int boolSignal(boolean value) {
        return value ? 15 : 0;
    }

    private void clearControllerWireSignals() {
        if (level == null || level.isClientSide()) {
            return;
        }
        ControllerWireNetworkManager.clearSignals(level, getBlockPos());
    }

    /**
     * Sends a controller-wire sync to the dimension only when removing this source actually
     * changed something. Does nothing on clients.
     */
    private void removeControllerWireSource() {
        if (level instanceof ServerLevel serverLevel) {
            boolean changed = ControllerWireNetworkManager.removeAllFromSource(level, getBlockPos());
            if (changed) {
                SynaxisPackets.syncControllerWireInDimension(serverLevel);
            }
        }
    }

    /**
     * Builds a fresh port wrapping this block entity each tick. The first call registers it, and
     * later calls refresh it under the same endpoint id. Runs only on a server level.
     */
    private void refreshPlantRegistration() {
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

    /**
     * Resets plantRegistered, so a later refresh registers again. Does nothing on clients or when
     * the port was never registered.
     */
    private void unregisterPlant() {
        if (level instanceof ServerLevel serverLevel && plantRegistered) {
            CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
            plantRegistered = false;
        }
    }

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }
}
