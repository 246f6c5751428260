/*
 * Block entity for a flap mounted on a physics body. It holds a commanded attack angle, a tilt,
 * two angle offsets and aerodynamic settings, and exposes them through a state schema, commands,
 * redstone slots and a UI. It uses them to drive both a physics flap control and a flap
 * contraption entity. Each server tick rebuilds the FlapConfig from the current pose, submits
 * flapControl to the body underneath, publishes angle and tilt changes (including ones written
 * back by physics), refreshes the Cimulink plant port and poses the contraption. Each client tick
 * eases animated angles toward the synced values and poses the contraption from them.
 */
package com.brabefen.synaxis.content.blocks.flap;

import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.simibubi.create.content.contraptions.bearing.BearingBlock;
import com.simibubi.create.content.contraptions.bearing.BearingContraption;
import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.CompactFlapPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.data.WingContraption;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.control.flap.FlapConfig;
import com.brabefen.synaxis.foundation.physics.control.flap.FlapControl;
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
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public class CompactFlapBlockEntity extends OnPhysicsBodyBlockEntity implements IControlContraption, PlantEndpointProvider {
    /**
     * Threshold the angle trackers use when deciding whether a value moved enough to publish.
     */
    private static final double ANGLE_EPSILON = 1.0E-5;
    /**
     * Threshold the offset, lift, drag and width setters use to ignore no-op writes.
     * setContraptionAnchor also uses it to skip repositioning the contraption.
     */
    private static final double CONFIG_EPSILON = 1.0E-6;
    /**
     * Lower and upper bounds of flap width. Both setFlapWidth and applyFlapWidth clamp to them,
     * and the UI range reuses them.
     */
    private static final double MIN_FLAP_WIDTH = 0.25;
    private static final double MAX_FLAP_WIDTH = 1.0;
    /**
     * Network codec that sends a block state as its numeric state id in a varint and rebuilds it
     * with Block.stateById. It lets RENDER_MATERIAL sync without the full BlockState codec.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, BlockState> BLOCK_STATE_STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public @NotNull BlockState decode(RegistryFriendlyByteBuf buffer) {
                    return Block.stateById(buffer.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, @NotNull BlockState value) {
                    BlockState sanitized = value;
                    buffer.writeVarInt(Block.getId(sanitized));
                }
            };
    /**
     * State keys for the persistent settings. The defaults here are what the schema falls back to,
     * while the instance fields below start with their own initial values.
     */
    public static final StateKey<Double> ANGLE =
            StateKey.doubleKey(Synaxis.id("compact_flap/attack_angle"), 0.0);
    public static final StateKey<Double> TILT =
            StateKey.doubleKey(Synaxis.id("compact_flap/attack_tilt"), 0.0);
    public static final StateKey<Double> OFFSET =
            StateKey.doubleKey(Synaxis.id("compact_flap/angle_offset"), 0.0);
    public static final StateKey<Double> CONTRAPTION_POSE_OFFSET =
            StateKey.doubleKey(Synaxis.id("compact_flap/contraption_pose_offset"), 0.0);
    public static final StateKey<Double> LIFT =
            StateKey.doubleKey(Synaxis.id("compact_flap/lift"), 15.0);
    public static final StateKey<Double> DRAG =
            StateKey.doubleKey(Synaxis.id("compact_flap/drag"), 3.0);
    public static final StateKey<Boolean> LEGACY =
            StateKey.bool(Synaxis.id("compact_flap/legacy"), true);
    public static final StateKey<Double> FLAP_WIDTH =
            StateKey.doubleKey(Synaxis.id("compact_flap/flap_width"), 1.0);
    /**
     * Read-only status keys, computed on the server from angle, tilt, offset and material.
     */
    public static final StateKey<Double> CURRENT_ANGLE =
            StateKey.doubleKey(Synaxis.id("compact_flap/current_angle"), 0.0);
    public static final StateKey<Double> CURRENT_TILT =
            StateKey.doubleKey(Synaxis.id("compact_flap/current_tilt"), 0.0);
    public static final StateKey<String> RENDER_MATERIAL_LABEL =
            StateKey.string(Synaxis.id("compact_flap/render_material_label"), "None");
    public static final StateKey<BlockState> RENDER_MATERIAL =
            StateKey.of(
                    Synaxis.id("compact_flap/render_material"),
                    BlockState.CODEC,
                    BLOCK_STATE_STREAM_CODEC,
                    Blocks.AIR.defaultBlockState()
            );
    /**
     * Commands tied to their state keys. Each handler registered in defineBodyCommands checks and
     * validates the value before calling the matching setter.
     */
    public static final CommandKey<Double> SET_ANGLE = CommandKey.fromState(Synaxis.id("compact_flap/set_attack_angle"), ANGLE);
    public static final CommandKey<Double> SET_TILT = CommandKey.fromState(Synaxis.id("compact_flap/set_attack_tilt"), TILT);
    public static final CommandKey<Double> SET_OFFSET = CommandKey.fromState(Synaxis.id("compact_flap/set_angle_offset"), OFFSET);
    public static final CommandKey<Double> SET_CONTRAPTION_POSE_OFFSET = CommandKey.fromState(
            Synaxis.id("compact_flap/set_contraption_pose_offset"),
            CONTRAPTION_POSE_OFFSET
    );
    public static final CommandKey<Double> SET_LIFT = CommandKey.fromState(Synaxis.id("compact_flap/set_lift"), LIFT);
    public static final CommandKey<Double> SET_DRAG = CommandKey.fromState(Synaxis.id("compact_flap/set_drag"), DRAG);
    public static final CommandKey<Boolean> SET_LEGACY = CommandKey.fromState(Synaxis.id("compact_flap/set_legacy"), LEGACY);
    public static final CommandKey<Double> SET_FLAP_WIDTH = CommandKey.fromState(Synaxis.id("compact_flap/set_flap_width"), FLAP_WIDTH);
    public static final CommandKey<Unit> CLEAR_RENDER_MATERIAL = CommandKey.of(Synaxis.id("compact_flap/clear_render_material"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> ASSEMBLE = CommandKey.of(Synaxis.id("compact_flap/assemble"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> DISASSEMBLE = CommandKey.of(Synaxis.id("compact_flap/disassemble"), SynaxisCodecs.UNIT);

    /**
     * Trackers that pair a current value with what was last published. The setters and
     * publishRuntimeControlState queue a state update only when one reports a change beyond
     * ANGLE_EPSILON.
     */
    private final PublishedDoubleTracker angle = PublishedDoubleTracker.epsilon(0.0, ANGLE_EPSILON);
    private final PublishedDoubleTracker tilt = PublishedDoubleTracker.epsilon(0.0, ANGLE_EPSILON);
    /**
     * Mirror the derived currentFlapAngle and currentFlapTilt, so the read-only status fields
     * resync only when the derived value actually moves.
     */
    private final PublishedDoubleTracker publishedCurrentAngle = PublishedDoubleTracker.epsilon(0.0, ANGLE_EPSILON);
    private final PublishedDoubleTracker publishedCurrentTilt = PublishedDoubleTracker.epsilon(0.0, ANGLE_EPSILON);
    private double offset;
    private double contraptionPoseOffset;
    private double lift = 150.0;
    private double drag = 30.0;
    private boolean legacyAerodynamics = true;
    private double flapWidth = MAX_FLAP_WIDTH;
    private BlockState renderMaterial = Blocks.AIR.defaultBlockState();

    /**
     * Client-only eased angles. tickAnimationData chases them toward the synced targets and
     * syncContraptionPose reads them for smooth posing.
     */
    private final LerpedFloat clientAnimatedAngle = LerpedFloat.angular();
    private final LerpedFloat clientAnimatedContraptionAngle = LerpedFloat.angular();
    private final LerpedFloat clientAnimatedTilt = LerpedFloat.angular();
    /**
     * Rebuilt by refreshPhysicsConfig every server tick and reset by disablePhysicsControl. It is
     * volatile so a read from any thread sees the last assigned config.
     */
    private volatile FlapConfig physicsConfig = FlapConfig.disabled();
    /**
     * The control gets suppliers rather than values, so it always reads the latest physicsConfig,
     * angle and tilt of this block entity.
     */
    private final FlapControl flapControl = new FlapControl(() -> physicsConfig, this::angle, this::tilt);
    /**
     * Body that flapControl is currently submitted to, kept so the control can be removed from
     * that body when the flap moves to another one or is torn down.
     */
    private BodyId submittedBody;
    private double clientRenderOffset;
    private Direction clientRenderVertical = Direction.UP;
    /**
     * Generated once when the instance is created and used as the key for registering and
     * unregistering the plant port.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    /**
     * Set after the first registerPlantPort; it decides whether a tick registers or only
     * refreshes.
     */
    private boolean plantRegistered;

    /**
     * Contraption entity this flap poses; null when not assembled or after the entity is found
     * dead.
     */
    private FlapContraptionEntity physicalWing;

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    public CompactFlapBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Convenience constructor that resolves the registered compact flap block entity type.
     */
    public CompactFlapBlockEntity(BlockPos pos, BlockState blockState) {
        this(SynaxisBlockEntities.COMPACT_FLAP.get(), pos, blockState);
    }

    @Override
    protected String defaultDeviceName() {
        return "Compact Flap";
    }

    /**
     * Declares every synced field. Angle and tilt go to render and UI with a throttle of one, and
     * lift, drag and legacy go to the UI only. The CURRENT_* and label fields are server-computed
     * read-only replicas. RENDER_MATERIAL is persistent but not editable, so only
     * setRenderMaterial and the clear command change it.
     */
    @Override
    protected void defineBodyState(StateSchema.Builder builder) {
        builder.field(ANGLE)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value))
                .throttle(1)
                .bind(this::angle, this::applyAngle);
        builder.field(TILT)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value))
                .throttle(1)
                .bind(this::tilt, this::applyTilt);
        builder.field(OFFSET)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value))
                .bind(this::offset, this::applyOffset);
        builder.field(CONTRAPTION_POSE_OFFSET)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value))
                .bind(this::contraptionPoseOffset, this::applyContraptionPoseOffset);
        builder.field(LIFT)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value))
                .bind(this::lift, this::applyLift);
        builder.field(DRAG)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value))
                .bind(this::drag, this::applyDrag);
        builder.field(LEGACY)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::legacyAerodynamics, this::applyLegacyAerodynamics);
        builder.field(FLAP_WIDTH)
                .persistent()
                .editable()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value))
                .bind(this::flapWidth, this::applyFlapWidth);
        builder.field(CURRENT_ANGLE)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::currentFlapAngle);
        builder.field(CURRENT_TILT)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::currentFlapTilt);
        // Derived from renderMaterial, so setRenderMaterial marks both keys dirty together.
        builder.field(RENDER_MATERIAL_LABEL)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::renderMaterialName);
        builder.field(RENDER_MATERIAL)
                .persistent()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .bind(this::renderMaterial, this::applyRenderMaterial);
    }

    /**
     * Every setter command follows the same order: the field must be editable, the schema
     * validator must accept the value, and then the setter sanitizes and skips unchanged writes.
     */
    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        commands.register(SET_ANGLE, (context, value) -> {
            context.requireEditable(ANGLE);
            validateStateValue(ANGLE, value);
            setAngle(value);
        });
        commands.register(SET_TILT, (context, value) -> {
            context.requireEditable(TILT);
            validateStateValue(TILT, value);
            setTilt(value);
        });
        commands.register(SET_OFFSET, (context, value) -> {
            context.requireEditable(OFFSET);
            validateStateValue(OFFSET, value);
            setOffset(value);
        });
        commands.register(SET_CONTRAPTION_POSE_OFFSET, (context, value) -> {
            context.requireEditable(CONTRAPTION_POSE_OFFSET);
            validateStateValue(CONTRAPTION_POSE_OFFSET, value);
            setContraptionPoseOffset(value);
        });
        commands.register(SET_LIFT, (context, value) -> {
            context.requireEditable(LIFT);
            validateStateValue(LIFT, value);
            setLift(value);
        });
        commands.register(SET_DRAG, (context, value) -> {
            context.requireEditable(DRAG);
            validateStateValue(DRAG, value);
            setDrag(value);
        });
        commands.register(SET_LEGACY, (context, value) -> {
            context.requireEditable(LEGACY);
            validateStateValue(LEGACY, value);
            setLegacyAerodynamics(value);
        });
        commands.register(SET_FLAP_WIDTH, (context, value) -> {
            context.requireEditable(FLAP_WIDTH);
            validateStateValue(FLAP_WIDTH, value);
            setFlapWidth(value);
        });
        // Uses require instead of requireEditable because RENDER_MATERIAL is not declared
        // editable. Clearing sets the material to air.
        commands.register(CLEAR_RENDER_MATERIAL, (context, ignored) -> {
            context.require(RENDER_MATERIAL);
            dumpMaterial();
        });
        commands.register(ASSEMBLE, (context, ignored) -> assemble());
        commands.register(DISASSEMBLE, (context, ignored) -> disassemble());
    }

    /**
     * Redstone slots write through the public setters, so redstone input gets the same wrapping
     * and change detection as commands.
     */
    @Override
    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
        redstone.doubleSlot("angle", ANGLE, this::setAngle)
                .label(SynaxisUiText.text("compact_flap.field.angle"))
                .suggestedRange(-180.0, 180.0);
        redstone.doubleSlot("tilt", TILT, this::setTilt)
                .label(SynaxisUiText.text("compact_flap.field.tilt"))
                .suggestedRange(-180.0, 180.0);
        redstone.doubleSlot("offset", OFFSET, this::setOffset)
                .label(SynaxisUiText.text("compact_flap.field.offset"))
                .suggestedRange(-180.0, 180.0);
    }

    /**
     * Lays out four pages: control with the angles and assemble/disassemble actions, aerodynamics,
     * material, and a read-only runtime status. Each editable widget sends the matching command.
     */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui).group("control", SynaxisUiText.text("common.group.control"))
                .number(ANGLE)
                .id("angle")
                .label(SynaxisUiText.text("compact_flap.field.angle"))
                .labelTooltipKey("compact_flap.field.angle.label_tooltip")
                .valueTooltipKey("compact_flap.field.angle.value_tooltip")
                .range(-180.0, 180.0)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"))
                .command(SET_ANGLE)
                .number(TILT)
                .id("tilt")
                .label(SynaxisUiText.text("compact_flap.field.tilt"))
                .labelTooltipKey("compact_flap.field.tilt.label_tooltip")
                .valueTooltipKey("compact_flap.field.tilt.value_tooltip")
                .range(-180.0, 180.0)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"))
                .command(SET_TILT)
                .number(OFFSET)
                .id("offset")
                .label(SynaxisUiText.text("compact_flap.field.offset"))
                .labelTooltipKey("compact_flap.field.offset.label_tooltip")
                .valueTooltipKey("compact_flap.field.offset.value_tooltip")
                .range(-180.0, 180.0)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"))
                .command(SET_OFFSET)
                .number(CONTRAPTION_POSE_OFFSET)
                .id("pose")
                .label(SynaxisUiText.text("compact_flap.field.pose"))
                .labelTooltipKey("compact_flap.field.pose.label_tooltip")
                .valueTooltipKey("compact_flap.field.pose.value_tooltip")
                .range(-180.0, 180.0)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"))
                .command(SET_CONTRAPTION_POSE_OFFSET);
        ui.group("actions", SynaxisUiText.text("common.group.actions"))
                .action("assemble")
                .label(SynaxisUiText.text("common.action.assemble"))
                .labelTooltipKey("compact_flap.action.assemble.label_tooltip")
                .valueTooltipKey("compact_flap.action.assemble.value_tooltip")
                .command(ASSEMBLE)
                .action("disassemble")
                .label(SynaxisUiText.text("common.action.disassemble"))
                .labelTooltipKey("compact_flap.action.disassemble.label_tooltip")
                .valueTooltipKey("compact_flap.action.disassemble.value_tooltip")
                .command(DISASSEMBLE);
        ui.page("aerodynamics", SynaxisUiText.text("compact_flap.page.aerodynamics"))
                .group("aerodynamics", SynaxisUiText.text("compact_flap.group.aerodynamics"))
                .number(LIFT)
                .id("lift")
                .label(SynaxisUiText.text("compact_flap.field.lift"))
                .labelTooltipKey("compact_flap.field.lift.label_tooltip")
                .valueTooltipKey("compact_flap.field.lift.value_tooltip")
                .range(0.0, 1_000_000.0)
                .format("%.2f")
                .command(SET_LIFT)
                .number(DRAG)
                .id("drag")
                .label(SynaxisUiText.text("compact_flap.field.drag"))
                .labelTooltipKey("compact_flap.field.drag.label_tooltip")
                .valueTooltipKey("compact_flap.field.drag.value_tooltip")
                .range(0.0, 1_000_000.0)
                .format("%.2f")
                .command(SET_DRAG)
                .toggle(LEGACY)
                .id("legacy_aerodynamics")
                .label(SynaxisUiText.text("compact_flap.field.legacy"))
                .labelTooltipKey("compact_flap.field.legacy_aerodynamics.label_tooltip")
                .valueTooltipKey("compact_flap.field.legacy_aerodynamics.value_tooltip")
                .command(SET_LEGACY)
                .number(FLAP_WIDTH)
                .id("flap_width")
                .label(SynaxisUiText.text("compact_flap.field.width"))
                .labelTooltipKey("compact_flap.field.flap_width.label_tooltip")
                .valueTooltipKey("compact_flap.field.flap_width.value_tooltip")
                .range(MIN_FLAP_WIDTH, MAX_FLAP_WIDTH)
                .format("%.2f")
                .command(SET_FLAP_WIDTH);
        ui.page("material", SynaxisUiText.text("compact_flap.page.material"))
                .group("material", SynaxisUiText.text("compact_flap.group.material"))
                .readonly(RENDER_MATERIAL_LABEL)
                .id("render_material")
                .label(SynaxisUiText.text("compact_flap.field.material"))
                .labelTooltipKey("compact_flap.field.render_material.label_tooltip")
                .valueTooltipKey("compact_flap.field.render_material.value_tooltip")
                .action("clear_material")
                .label(SynaxisUiText.text("compact_flap.action.clear_material"))
                .labelTooltipKey("compact_flap.action.clear_material.label_tooltip")
                .valueTooltipKey("compact_flap.action.clear_material.value_tooltip")
                .command(CLEAR_RENDER_MATERIAL);
        ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(CURRENT_ANGLE)
                .id("current_angle")
                .label(SynaxisUiText.text("compact_flap.field.angle"))
                .labelTooltipKey("compact_flap.field.current_angle.label_tooltip")
                .valueTooltipKey("compact_flap.field.current_angle.value_tooltip")
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"))
                .readonly(CURRENT_TILT)
                .id("current_tilt")
                .label(SynaxisUiText.text("compact_flap.field.tilt"))
                .labelTooltipKey("compact_flap.field.current_tilt.label_tooltip")
                .valueTooltipKey("compact_flap.field.current_tilt.value_tooltip")
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"));
    }

    /**
     * Order matters: the config and control submission come first, then state publishing picks up
     * values physics wrote back. The plant port refreshes before the contraption is posed from the
     * final angle and tilt.
     */
    @Override
    protected void serverTick() {
        refreshPhysicsConfig();
        publishRuntimeControlState();
        refreshPlantRegistration();
        applyContraptionRotation();
    }

    /**
     * Animation is advanced before the pose is applied, so the contraption uses this tick's eased
     * values.
     */
    @Override
    protected void clientTick() {
        tickAnimationData();
        refreshClientRenderOffset();
        applyContraptionRotation();
    }

    public double angle() {
        return angle.current();
    }

    /**
     * Wraps the value, for example 190 to -170 or NaN to 0. The update is queued only if the
     * tracker reports a change beyond ANGLE_EPSILON, and poll marks it as published.
     */
    public void setAngle(double value) {
        updateAngle(value);
        if (!angle.changed()) {
            return;
        }
        angle.poll();
        queueDirty(ANGLE);
    }

    public double tilt() {
        return tilt.current();
    }

    public void setTilt(double value) {
        updateTilt(value);
        if (!tilt.changed()) {
            return;
        }
        tilt.poll();
        queueDirty(TILT);
    }

    /**
     * Path for angles coming from the physics side. It only updates the tracker. The state update
     * is queued on the next server tick by publishRuntimeControlState.
     */
    public void writePhysicsAngle(double value, long sequence) {
        updateAngle(value);
    }

    public void writePhysicsTilt(double value, long sequence) {
        updateTilt(value);
    }

    public double offset() {
        return offset;
    }

    public double contraptionPoseOffset() {
        return contraptionPoseOffset;
    }

    /**
     * Angle shown to the UI and used by the physics config offset: commanded angle plus offset,
     * wrapped. For example, 170 + 30 = 200 wraps to -160.
     */
    public double currentFlapAngle() {
        return sanitizeAngle(angle() + offset);
    }

    public double currentFlapTilt() {
        return sanitizeAngle(tilt());
    }

    /**
     * Pose angle for the contraption entity, which uses its own pose offset instead of the
     * aerodynamic offset.
     */
    private double contraptionAngle() {
        return sanitizeAngle(angle() + contraptionPoseOffset);
    }

    /**
     * Only writes and marks dirty when the wrapped value differs by at least CONFIG_EPSILON, so
     * repeated redstone writes of the same value cost nothing.
     */
    public void setOffset(double value) {
        double sanitized = sanitizeAngle(value);
        if (Math.abs(offset - sanitized) < CONFIG_EPSILON) {
            return;
        }
        applyOffset(sanitized);
        markStateDirty(OFFSET);
    }

    public void setContraptionPoseOffset(double value) {
        double sanitized = sanitizeAngle(value);
        if (Math.abs(contraptionPoseOffset - sanitized) < CONFIG_EPSILON) {
            return;
        }
        applyContraptionPoseOffset(sanitized);
        markStateDirty(CONTRAPTION_POSE_OFFSET);
    }

    public double lift() {
        return lift;
    }

    /**
     * Stores the absolute value, with non-finite input giving 0. For example, -12 becomes 12.
     */
    public void setLift(double value) {
        double sanitized = sanitizePositive(value);
        if (Math.abs(lift - sanitized) < CONFIG_EPSILON) {
            return;
        }
        applyLift(sanitized);
        markStateDirty(LIFT);
    }

    public double drag() {
        return drag;
    }

    public void setDrag(double value) {
        double sanitized = sanitizePositive(value);
        if (Math.abs(drag - sanitized) < CONFIG_EPSILON) {
            return;
        }
        applyDrag(sanitized);
        markStateDirty(DRAG);
    }

    public boolean legacyAerodynamics() {
        return legacyAerodynamics;
    }

    public void setLegacyAerodynamics(boolean value) {
        if (legacyAerodynamics == value) {
            return;
        }
        applyLegacyAerodynamics(value);
        markStateDirty(LEGACY);
    }

    public double flapWidth() {
        return flapWidth;
    }

    /**
     * Non-finite input falls back to full width, then the value is clamped. For example, 0.1
     * becomes 0.25, 3 becomes 1.0 and NaN becomes 1.0.
     */
    public void setFlapWidth(double value) {
        double sanitized = Mth.clamp(finiteOr(value, MAX_FLAP_WIDTH), MIN_FLAP_WIDTH, MAX_FLAP_WIDTH);
        if (Math.abs(flapWidth - sanitized) < CONFIG_EPSILON) {
            return;
        }
        applyFlapWidth(sanitized);
        markStateDirty(FLAP_WIDTH);
    }

    public BlockState renderMaterial() {
        return renderMaterial;
    }

    public boolean hasRenderMaterial() {
        return renderMaterial != null && !renderMaterial.isAir();
    }

    /**
     * Null becomes air. The identity check comes before equals to avoid the call on the same
     * instance. The label key is marked too because its text is computed from the material.
     */
    public void setRenderMaterial(BlockState value) {
        BlockState sanitized = sanitizeRenderMaterial(value);
        if (renderMaterial == sanitized || renderMaterial.equals(sanitized)) {
            return;
        }
        applyRenderMaterial(sanitized);
        markStateDirty(RENDER_MATERIAL);
        markStateDirty(RENDER_MATERIAL_LABEL);
    }

    /**
     * Clearing is done by setting air, which hasRenderMaterial treats as no material.
     */
    public void dumpMaterial() {
        setRenderMaterial(Blocks.AIR.defaultBlockState());
    }

    public LerpedFloat getClientAnimatedAngle() {
        return clientAnimatedAngle;
    }

    public LerpedFloat getClientAnimatedTilt() {
        return clientAnimatedTilt;
    }

    public double clientRenderOffset() {
        return clientRenderOffset;
    }

    public Direction clientRenderVertical() {
        return clientRenderVertical;
    }

    /**
     * Drops a dead contraption reference first, so a despawned entity is never reported as
     * assembled.
     */
    public boolean isAssembled() {
        clearDeadContraption();
        return physicalWing != null;
    }

    public boolean isAttachedTo(AbstractContraptionEntity contraption) {
        return contraption == physicalWing;
    }

    public boolean hasAttachedContraptionOtherThan(FlapContraptionEntity contraption) {
        clearDeadContraption();
        return physicalWing != null && physicalWing != contraption;
    }

    /**
     * Adopts an externally created contraption only if it is a flap entity around a bearing
     * contraption, the block state still has FACING, and no different live contraption is
     * attached. The pose is applied without animation so the client eased angles are snapped.
     */
    public void attach(ControlledContraptionEntity contraption) {
        if (!(contraption instanceof FlapContraptionEntity flapContraption &&
                contraption.getContraption() instanceof BearingContraption)) {
            return;
        }
        if (!this.getBlockState().hasProperty(CompactFlapBlock.FACING)) {
            return;
        }
        if (hasAttachedContraptionOtherThan(flapContraption)) {
            return;
        }
        this.physicalWing = flapContraption;
        this.setChanged();
        syncContraptionPose(physicalWing, false);
    }

    /**
     * Runs only on the server and only when nothing is attached. The block at this position must
     * be a BearingBlock.
     */
    public void assemble() {
        if (!(level instanceof ServerLevel serverLevel) || isAssembled()) {
            return;
        }
        if (!(level.getBlockState(worldPosition).getBlock() instanceof BearingBlock)) {
            return;
        }
        Direction direction = getDirection();
        WingContraption bearingContraption = new WingContraption(direction);
        // A false return or an AssemblyException aborts before any world blocks are removed. The
        // exception is logged at info level.
        try {
            if (!bearingContraption.assemble(serverLevel, worldPosition)) {
                return;
            }
        } catch (AssemblyException e) {
            Synaxis.LOGGER.info("Failed to assemble CompactFlap contraption at {}", worldPosition, e);
            return;
        }
        // Blocks are removed from the world only after assembly succeeded. Position and pose are
        // applied before the entity is added to the level, so it spawns already aligned.
        bearingContraption.removeBlocksFromWorld(serverLevel, BlockPos.ZERO);
        this.physicalWing =
                FlapContraptionEntity.create(serverLevel, this, bearingContraption);
        physicalWing.setRotationAxis(direction.getAxis());
        syncContraptionPose(physicalWing, false);
        serverLevel.addFreshEntity(physicalWing);
        AllSoundEvents.CONTRAPTION_ASSEMBLE.playOnServer(serverLevel, worldPosition);
        setChanged();
    }

    /**
     * On the client, or when nothing is attached, it only clears the reference. On the server it
     * tells the entity to disassemble, plays the sound and marks the block entity changed.
     */
    public void disassemble() {
        if (!(level instanceof ServerLevel serverLevel) || !isAssembled()) {
            physicalWing = null;
            return;
        }
        physicalWing.disassemble();
        AllSoundEvents.CONTRAPTION_DISASSEMBLE.playOnServer(serverLevel, worldPosition);
        physicalWing = null;
        setChanged();
    }

    /**
     * Tilt axis direction. Without AXIS_ALONG_FIRST_COORDINATE it falls back to leftOf. Otherwise
     * the switch picks by facing and the flag; for example, EAST with the flag set gives UP, and
     * EAST without it gives SOUTH.
     */
    @Override
    public Direction leftDirection() {
        BlockState state = getBlockState();
        Direction direction = getDirection();
        if (!state.hasProperty(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE)) {
            return leftOf(direction);
        }
        boolean alignFirst = state.getValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE);
        return switch (direction) {
            case UP, DOWN -> alignFirst ? Direction.WEST : Direction.NORTH;
            case NORTH, SOUTH -> alignFirst ? Direction.WEST : Direction.UP;
            case EAST -> alignFirst ? Direction.UP : Direction.SOUTH;
            case WEST -> alignFirst ? Direction.UP : Direction.NORTH;
        };
    }

    /**
     * Binding write path used by the state schema. It seeds the tracker rather than calling set,
     * and does not go through the changed/poll/queueDirty steps the public setters use.
     */
    private void applyAngle(double value) {
        angle.seed(sanitizeAngle(value));
    }

    private void applyTilt(double value) {
        tilt.seed(sanitizeAngle(value));
    }

    private void applyOffset(double value) {
        offset = sanitizeAngle(value);
    }

    private void applyContraptionPoseOffset(double value) {
        contraptionPoseOffset = sanitizeAngle(value);
    }

    private void applyLift(double value) {
        lift = sanitizePositive(value);
    }

    private void applyDrag(double value) {
        drag = sanitizePositive(value);
    }

    private void applyLegacyAerodynamics(boolean value) {
        legacyAerodynamics = value;
    }

    private void applyFlapWidth(double value) {
        flapWidth = Mth.clamp(finiteOr(value, MAX_FLAP_WIDTH), MIN_FLAP_WIDTH, MAX_FLAP_WIDTH);
    }

    private void applyRenderMaterial(BlockState value) {
        renderMaterial = sanitizeRenderMaterial(value);
    }

    /**
     * Returns "None" for null or air, otherwise the block registry id in namespace:path form.
     */
    private String renderMaterialName() {
        if (!hasRenderMaterial()) {
            return "None";
        }
        return BuiltInRegistries.BLOCK.getKey(renderMaterial.getBlock()).toString();
    }

    /**
     * Runs the schema validator declared in defineBodyState for this key, so commands reject the
     * same values the state binding would.
     */
    private <T> void validateStateValue(StateKey<T> key, T value) {
        state().schema().require(key).validate(value);
    }

    /**
     * Each chaser eases exponentially at rate 0.1 toward its target and is ticked immediately. The
     * block angle target is angle plus offset, without wrapping.
     */
    private void tickAnimationData() {
        clientAnimatedAngle.chase(angle() + offset, 0.1, LerpedFloat.Chaser.EXP);
        clientAnimatedAngle.tickChaser();
        clientAnimatedContraptionAngle.chase(contraptionAngle(), 0.1, LerpedFloat.Chaser.EXP);
        clientAnimatedContraptionAngle.tickChaser();
        clientAnimatedTilt.chase(tilt(), 0.1, LerpedFloat.Chaser.EXP);
        clientAnimatedTilt.tickChaser();
    }

    /**
     * Re-read every client tick from the block state so rendering follows block state changes
     * without extra sync.
     */
    private void refreshClientRenderOffset() {
        clientRenderOffset = CompactFlapBlock.getVerticalOffset(getBlockState());
        clientRenderVertical = CompactFlapBlock.getVerticalAxis(getBlockState());
    }

    /**
     * Called on both sides. It returns if the contraption was just found dead, so a stale entity
     * is never posed.
     */
    private void applyContraptionRotation() {
        if (level == null || physicalWing == null) {
            return;
        }
        if (clearDeadContraption()) {
            return;
        }
        syncContraptionPose(this.physicalWing, true);
    }

    /**
     * On the server the angles are always exact, because animation is only used on the client. On
     * the client without animation the eased values are restarted at the target, so later animated
     * ticks do not swing from an old value.
     */
    private void syncContraptionPose(FlapContraptionEntity contraption, boolean animate) {
        setContraptionAnchor(contraption);
        boolean useAnimation = animate && level != null && level.isClientSide;
        if (!useAnimation && level != null && level.isClientSide) {
            clientAnimatedContraptionAngle.startWithValue(contraptionAngle());
            clientAnimatedTilt.startWithValue(tilt());
        }
        // Reading at partial tick 1.0 takes the eased value as of the end of this tick.
        float wingAngle = useAnimation ? clientAnimatedContraptionAngle.getValue(1.0f) : (float) contraptionAngle();
        float wingTilt = useAnimation ? clientAnimatedTilt.getValue(1.0f) : (float) tilt();
        contraption.setAngle(wingAngle);
        contraption.setTilt(wingTilt);
        contraption.setAngleDirection(getDirection());
        contraption.setTiltDirection(leftDirection());
    }

    /**
     * Block directly in front of the flap. For example, a flap at (10, 64, 5) facing NORTH anchors
     * at (10, 64, 4).
     */
    public BlockPos getContraptionAnchor() {
        return worldPosition.relative(getDirection());
    }

    public void onStall() {
        if (level != null && !level.isClientSide) {
            setChanged();
        }
    }

    public boolean isValid() {
        return !isRemoved();
    }

    @Override
    public BlockPos getBlockPosition() {
        return worldPosition;
    }

    private Vec3 getContraptionAnchorVec() {
        return Vec3.atLowerCornerOf(getContraptionAnchor());
    }

    /**
     * Moves the entity only when any axis is off by at least CONFIG_EPSILON from the anchor's
     * lower corner, avoiding redundant setPos calls every tick.
     */
    private void setContraptionAnchor(FlapContraptionEntity contraption) {
        Vec3 anchor = getContraptionAnchorVec();
        if (Math.abs(contraption.getX() - anchor.x) < CONFIG_EPSILON
                && Math.abs(contraption.getY() - anchor.y) < CONFIG_EPSILON
                && Math.abs(contraption.getZ() - anchor.z) < CONFIG_EPSILON) {
            return;
        }
        contraption.setPos(anchor.x, anchor.y, anchor.z);
    }

    /**
     * Returns true only when it dropped a reference, which lets callers skip work for that tick.
     */
    private boolean clearDeadContraption() {
        if (physicalWing != null && !physicalWing.isAliveOrStale()) {
            physicalWing = null;
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Angle and tilt are checked every server tick because writePhysicsAngle and writePhysicsTilt
     * change the trackers without queueing. The derived status values are recomputed and queued
     * only when they move beyond ANGLE_EPSILON.
     */
    private void publishRuntimeControlState() {
        if (angle.changed()) {
            angle.poll();
            queueDirty(ANGLE);
        }
        if (tilt.changed()) {
            tilt.poll();
            queueDirty(TILT);
        }
        publishedCurrentAngle.set(currentFlapAngle());
        if (publishedCurrentAngle.changed()) {
            publishedCurrentAngle.poll();
            queueDirty(CURRENT_ANGLE);
        }
        publishedCurrentTilt.set(currentFlapTilt());
        if (publishedCurrentTilt.changed()) {
            publishedCurrentTilt.poll();
            queueDirty(CURRENT_TILT);
        }
    }

    private void updateAngle(double value) {
        angle.set(sanitizeAngle(value));
    }

    private void updateTilt(double value) {
        tilt.set(sanitizeAngle(value));
    }

    /**
     * No level, no body, or the ground body disables the control. Otherwise a fresh config is
     * built from the current pose, local axes and settings.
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
        physicsConfig = new FlapConfig(
                true,
                positionModel(),
                baseNormalLocal(),
                frontLocal(),
                leftLocal(),
                offset,
                lift,
                drag,
                legacyAerodynamics
        );
        // When the flap now sits on a different body, the control is removed from the old body
        // before being submitted to the new one, so a single body holds it at a time.
        if (submittedBody != null && !submittedBody.equals(bodyId)) {
            SynaxisPhysics.runtime().removeControl(submittedBody, owner);
        }
        SynaxisPhysics.runtime().submitControl(bodyId, owner, flapControl);
        submittedBody = bodyId;
    }

    /**
     * The config is reset first, so flapControl reads a disabled config even if no removal
     * happens. Removal needs a level to build the owner position, and submittedBody is cleared in
     * both branches.
     */
    private void disablePhysicsControl() {
        physicsConfig = FlapConfig.disabled();
        if (submittedBody != null && level != null) {
            SynaxisPhysics.runtime().removeControl(submittedBody, WorldBlockPos.of(level, getBlockPos()));
            submittedBody = null;
            return;
        }
        submittedBody = null;
    }

    /**
     * Local normal of the flap surface: UP faces +Z, DOWN faces -Z, and every horizontal facing
     * uses +Y.
     */
    private Vector3d baseNormalLocal() {
        Direction direction = getDirection();
        if (direction == Direction.UP) {
            return new Vector3d(0.0, 0.0, 1.0);
        }
        if (direction == Direction.DOWN) {
            return new Vector3d(0.0, 0.0, -1.0);
        }
        return new Vector3d(0.0, 1.0, 0.0);
    }

    /**
     * Horizontal facings turn counter-clockwise about Y; for example, NORTH gives WEST. Vertical
     * facings turn about X instead.
     */
    private static Direction leftOf(Direction direction) {
        if (direction.getAxis().isHorizontal()) {
            return direction.getCounterClockWise(Direction.Axis.Y);
        }
        return direction.getCounterClockWise(Direction.Axis.X);
    }

    private static BlockState sanitizeRenderMaterial(BlockState value) {
        return value == null ? Blocks.AIR.defaultBlockState() : value;
    }

    /**
     * Non-finite input becomes 0, then the value is wrapped into [-180, 180); for example, 370
     * becomes 10.
     */
    private static double sanitizeAngle(double value) {
        return Mth.wrapDegrees(finiteOr(value, 0.0));
    }

    /**
     * Returns a non-negative value: the absolute value, or 0 for NaN or infinity.
     */
    private static double sanitizePositive(double value) {
        return Math.abs(finiteOr(value, 0.0));
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * Unit vector of the direction's normal; for example, EAST gives (1, 0, 0).
     */
    private static Vector3d toVector3d(Direction direction) {
        Vec3i normal = direction.getNormal();
        return new Vector3d(normal.getX(), normal.getY(), normal.getZ());
    }

    @Override
    public Vector3d frontLocal() {
        return toVector3d(getDirection());
    }

    @Override
    public Vector3d leftLocal() {
        return toVector3d(leftDirection());
    }

    /**
     * Withdraws the physics control and the plant port before the superclass invalidates, while
     * level is still available to build the owner position.
     */
    @Override
    public void invalidate() {
        disablePhysicsControl();
        unregisterPlant();
        super.invalidate();
    }

    /**
     * On the server the contraption is disassembled first, then the control and plant port are
     * withdrawn before the superclass removal.
     */
    @Override
    public void remove() {
        if (level != null && !level.isClientSide) {
            disassemble();
        }
        disablePhysicsControl();
        unregisterPlant();
        super.remove();
    }

    @Override
    public void destroy() {
        if (level != null && !level.isClientSide) {
            disassemble();
        }
        disablePhysicsControl();
        unregisterPlant();
        super.destroy();
    }

    /**
     * Server only. The first call registers the port. Later calls refresh it with a new port
     * object wrapping this block entity and the same endpoint id.
     */
    private void refreshPlantRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(serverLevel);
        CompactFlapPlantPort plantPort = new CompactFlapPlantPort(this, plantEndpointId);
        if (!plantRegistered) {
            levelRuntime.registerPlantPort(plantPort);
            plantRegistered = true;
            return;
        }
        levelRuntime.refreshPlantPort(plantPort);
    }

    /**
     * Clears the flag after unregistering, so a later refresh on the server would register the
     * port again.
     */
    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }

}
