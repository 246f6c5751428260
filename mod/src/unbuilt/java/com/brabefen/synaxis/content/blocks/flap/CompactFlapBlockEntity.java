/*
 * Holds a compact flap's attack angle, tilt, offset, lift, drag, width and render material as
 * schema-defined state, which commands, redstone slots and a generated UI edit through the same
 * keys. Each server tick rebuilds a FlapConfig from the current fields and submits a FlapControl
 * to the physics runtime for the body the block sits on. The same tick publishes changed angles
 * for sync, refreshes a Cimulink plant port and poses the attached flap contraption. On the
 * client, ticks smooth angle and tilt through LerpedFloats and pose the contraption from those
 * values. The contraption is created by assemble or adopted by attach, tracked in physicalWing,
 * dropped once dead, and disassembled on removal or destruction.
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

/**
 * Implements IControlContraption so a bearing-style contraption can be anchored one block in front
 * of it. Implements PlantEndpointProvider so the Cimulink runtime can address it through
 * plantEndpointId.
 */
public class CompactFlapBlockEntity extends OnPhysicsBodyBlockEntity
        implements IControlContraption, PlantEndpointProvider {
    /**
     * Tolerance the angle, tilt and derived-angle trackers are built with, in degrees.
     */
    private static final double ANGLE_EPSILON = 1.0e-5;
    /**
     * Tolerance for config setters and anchor placement. A new value closer than this to the
     * stored one counts as unchanged, so no dirty mark or setPos happens.
     */
    private static final double CONFIG_EPSILON = 1.0e-6;
    /**
     * Bounds for flap width, used both by the width setters and as the UI range. A non-finite
     * width falls back to the maximum before clamping.
     */
    private static final double MIN_FLAP_WIDTH = 0.25;
    private static final double MAX_FLAP_WIDTH = 1.0;
    /**
     * Network codec for RENDER_MATERIAL. It sends a block state as its numeric id in a VarInt and
     * reads it back through Block.stateById, so both sides must share the same block state id
     * mapping.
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
     * Editable state keys; the second argument is the default a fresh schema field holds. OFFSET
     * is added to ANGLE to form the flap angle used for rendering and physics.
     */
    public static final StateKey<Double> ANGLE =
            StateKey.doubleKey(Synaxis.id("compact_flap/attack_angle"), 0.0D);
    public static final StateKey<Double> TILT =
            StateKey.doubleKey(Synaxis.id("compact_flap/attack_tilt"), 0.0D);
    public static final StateKey<Double> OFFSET =
            StateKey.doubleKey(Synaxis.id("compact_flap/angle_offset"), 0.0D);
    public static final StateKey<Double> LIFT =
            StateKey.doubleKey(Synaxis.id("compact_flap/lift"), 15.0D);
    public static final StateKey<Double> DRAG =
            StateKey.doubleKey(Synaxis.id("compact_flap/drag"), 3.0D);
    public static final StateKey<Boolean> LEGACY =
            StateKey.bool(Synaxis.id("compact_flap/legacy"), true);
    public static final StateKey<Double> FLAP_WIDTH =
            StateKey.doubleKey(Synaxis.id("compact_flap/flap_width"), 1.0D);
    /**
     * Derived read-only values for the status page: angle plus offset, and tilt, both wrapped into
     * degrees.
     */
    public static final StateKey<Double> CURRENT_ANGLE =
            StateKey.doubleKey(Synaxis.id("compact_flap/current_angle"), 0.0D);
    public static final StateKey<Double> CURRENT_TILT =
            StateKey.doubleKey(Synaxis.id("compact_flap/current_tilt"), 0.0D);
    /**
     * Registry name of RENDER_MATERIAL, or None when no material is set.
     */
    public static final StateKey<String> RENDER_MATERIAL_LABEL =
            StateKey.string(Synaxis.id("compact_flap/render_material_label"), "None");
    /**
     * Saved through BlockState.CODEC and synced through the VarInt codec above; air means no
     * material.
     */
    public static final StateKey<BlockState> RENDER_MATERIAL =
            StateKey.of(Synaxis.id("compact_flap/render_material"),
                    BlockState.CODEC, BLOCK_STATE_STREAM_CODEC, Blocks.AIR.defaultBlockState());

    /**
     * Commands built from the matching state keys. The handlers in defineBodyCommands validate
     * each payload against the schema before applying it.
     */
    public static final CommandKey<Double> SET_ANGLE = CommandKey.fromState(Synaxis.id("compact_flap/set_attack_angle"), ANGLE);
    public static final CommandKey<Double> SET_TILT = CommandKey.fromState(Synaxis.id("compact_flap/set_attack_tilt"), TILT);
    public static final CommandKey<Double> SET_OFFSET = CommandKey.fromState(Synaxis.id("compact_flap/set_angle_offset"), OFFSET);
    public static final CommandKey<Double> SET_LIFT = CommandKey.fromState(Synaxis.id("compact_flap/set_lift"), LIFT);
    public static final CommandKey<Double> SET_DRAG = CommandKey.fromState(Synaxis.id("compact_flap/set_drag"), DRAG);
    public static final CommandKey<Boolean> SET_LEGACY = CommandKey.fromState(Synaxis.id("compact_flap/set_legacy"), LEGACY);
    public static final CommandKey<Double> SET_FLAP_WIDTH = CommandKey.fromState(Synaxis.id("compact_flap/set_flap_width"), FLAP_WIDTH);
    /**
     * Commands that carry only a Unit payload.
     */
    public static final CommandKey<Unit> CLEAR_RENDER_MATERIAL = CommandKey.of(Synaxis.id("compact_flap/clear_render_material"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> ASSEMBLE = CommandKey.of(Synaxis.id("compact_flap/assemble"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> DISASSEMBLE = CommandKey.of(Synaxis.id("compact_flap/disassemble"), SynaxisCodecs.UNIT);

    /**
     * Angle and tilt live in trackers rather than plain doubles because both physics writes and
     * player edits update them. Sync is queued only when changed() reports a difference, after
     * which poll() is called.
     */
    private final PublishedDoubleTracker angle = PublishedDoubleTracker.epsilon(0.0D, ANGLE_EPSILON);
    private final PublishedDoubleTracker tilt = PublishedDoubleTracker.epsilon(0.0D, ANGLE_EPSILON);
    /**
     * Last published derived angle and tilt, compared each server tick so CURRENT_ANGLE and
     * CURRENT_TILT are queued only on change.
     */
    private final PublishedDoubleTracker publishedCurrentAngle = PublishedDoubleTracker.epsilon(0.0D, ANGLE_EPSILON);
    private final PublishedDoubleTracker publishedCurrentTilt = PublishedDoubleTracker.epsilon(0.0D, ANGLE_EPSILON);
    /**
     * Plain config fields whose values are copied into a new FlapConfig on every server tick in
     * refreshPhysicsConfig.
     */
    private double offset;
    private double lift = 150;
    private double drag = 30;
    private boolean legacyAerodynamics = true;
    private double flapWidth = MAX_FLAP_WIDTH;
    private BlockState renderMaterial = Blocks.AIR.defaultBlockState();

    private final LerpedFloat clientAnimatedAngle = LerpedFloat.angular();
    private final LerpedFloat clientAnimatedTilt = LerpedFloat.angular();
    /**
     * Volatile so that a config replaced during a server tick is seen by whichever thread calls
     * flapControl's supplier. It is replaced as a whole object, not edited field by field.
     */
    private volatile FlapConfig physicsConfig = FlapConfig.disabled();
    /**
     * Created once for the block's life. It pulls config, angle and tilt through suppliers, so
     * each call reads current values rather than copies taken at construction.
     */
    private final FlapControl flapControl = new FlapControl(() -> physicsConfig, this::angle, this::tilt);
    /**
     * Body the control was last submitted to. It is kept so the control can be removed from that
     * body when the block ends up on a different body or on none.
     */
    private BodyId submittedBody;
    /**
     * Client render data, recomputed every client tick from the block state.
     */
    private double clientRenderOffset;
    private Direction clientRenderVertical = Direction.UP;

    /**
     * Generated once per instance. Whether it is registered with the level runtime is tracked
     * separately in plantRegistered.
     */
    private final EndpointId plantEndpointId = EndpointId.random();
    private boolean plantRegistered;

    @Override
    public EndpointId plantEndpointId() {
        return plantEndpointId;
    }

    /**
     * The flap contraption driven by this block, or null. It is cleared when the entity dies, so
     * callers go through isAssembled or clearDeadContraption before relying on it.
     */
    private FlapContraptionEntity physicalWing;

    public CompactFlapBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Convenience constructor that uses the registered COMPACT_FLAP type.
     */
    public CompactFlapBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.COMPACT_FLAP.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Compact Flap";
    }

    /**
     * Declares each key's persistence, sync targets and validation, and binds it to a getter and
     * an apply method. The apply methods write fields without marking anything dirty, unlike the
     * public setters, so incoming loaded or synced values do not themselves flag the field as
     * changed.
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
        // Runtime, server-only fields computed by their getters. They are replicated to the UI
        // only as replicas and have no apply method, so nothing outside can write them.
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
        builder.field(RENDER_MATERIAL_LABEL)
                .runtime()
                .serverOnly()
                .sync(SyncTarget.UI)
                .syncApply(SyncApplyMode.REPLICA_ONLY)
                .readOnly(this::renderMaterialName);
        // Not marked editable, so RENDER_MATERIAL changes only through setRenderMaterial or the
        // clear command.
        builder.field(RENDER_MATERIAL)
                .persistent()
                .sync(SyncTarget.RENDER, SyncTarget.UI)
                .bind(this::renderMaterial, this::applyRenderMaterial);
    }

    /**
     * Each setter handler checks editability and runs the schema validator before calling the
     * setter, whose own sanitizing then wraps or clamps the value. Clearing the material requires
     * the material field. Assemble and disassemble check nothing here and rely on their own
     * guards.
     */
    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        commands.register(SET_ANGLE, (context, value) -> { context.requireEditable(ANGLE); validateStateValue(ANGLE, value); setAngle(value); });
        commands.register(SET_TILT, (context, value) -> { context.requireEditable(TILT); validateStateValue(TILT, value); setTilt(value); });
        commands.register(SET_OFFSET, (context, value) -> { context.requireEditable(OFFSET); validateStateValue(OFFSET, value); setOffset(value); });
        commands.register(SET_LIFT, (context, value) -> { context.requireEditable(LIFT); validateStateValue(LIFT, value); setLift(value); });
        commands.register(SET_DRAG, (context, value) -> { context.requireEditable(DRAG); validateStateValue(DRAG, value); setDrag(value); });
        commands.register(SET_LEGACY, (context, value) -> { context.requireEditable(LEGACY); validateStateValue(LEGACY, value); setLegacyAerodynamics(value); });
        commands.register(SET_FLAP_WIDTH, (context, value) -> { context.requireEditable(FLAP_WIDTH); validateStateValue(FLAP_WIDTH, value); setFlapWidth(value); });
        commands.register(CLEAR_RENDER_MATERIAL, (context, ignored) -> { context.require(RENDER_MATERIAL); dumpMaterial(); });
        commands.register(ASSEMBLE, (context, ignored) -> assemble());
        commands.register(DISASSEMBLE, (context, ignored) -> disassemble());
    }

    /**
     * Redstone slots call the public setters, so redstone input gets the same wrapping and dirty
     * marking as commands.
     */
    @Override
    protected void defineRedstone(RedstoneControlProxy.Builder redstone) {
        redstone.doubleSlot("angle", ANGLE, this::setAngle)
                .label(SynaxisUiText.text("compact_flap.field.angle"))
                .suggestedRange(-180.0D, 180.0D);
        redstone.doubleSlot("tilt", TILT, this::setTilt)
                .label(SynaxisUiText.text("compact_flap.field.tilt"))
                .suggestedRange(-180.0D, 180.0D);
        redstone.doubleSlot("offset", OFFSET, this::setOffset)
                .label(SynaxisUiText.text("compact_flap.field.offset"))
                .suggestedRange(-180.0D, 180.0D);
    }

    /**
     * Builds four pages: control (name, angle, tilt, offset, assemble and disassemble),
     * aerodynamics, material and a read-only status page. The setters apply their own wrapping and
     * clamping whatever ranges are given here.
     */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui)
                .group("control", SynaxisUiText.text("common.group.control"))
                .number(ANGLE)
                .id("angle")
                .label(SynaxisUiText.text("compact_flap.field.angle"))
                .range(-180.0D, 180.0D)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"))
                .command(SET_ANGLE)
                .number(TILT)
                .id("tilt")
                .label(SynaxisUiText.text("compact_flap.field.tilt"))
                .range(-180.0D, 180.0D)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"))
                .command(SET_TILT)
                .number(OFFSET)
                .id("offset")
                .label(SynaxisUiText.text("compact_flap.field.offset"))
                .range(-180.0D, 180.0D)
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"))
                .command(SET_OFFSET);
        ui.group("actions", SynaxisUiText.text("common.group.actions"))
                .action("assemble")
                .label(SynaxisUiText.text("common.action.assemble"))
                .command(ASSEMBLE)
                .action("disassemble")
                .label(SynaxisUiText.text("common.action.disassemble"))
                .command(DISASSEMBLE);

        ui.page("aerodynamics", SynaxisUiText.text("compact_flap.page.aerodynamics"))
                .group("aerodynamics", SynaxisUiText.text("compact_flap.group.aerodynamics"))
                .number(LIFT)
                .id("lift")
                .label(SynaxisUiText.text("compact_flap.field.lift"))
                .range(0.0D, 1_000_000.0D)
                .format("%.2f")
                .command(SET_LIFT)
                .number(DRAG)
                .id("drag")
                .label(SynaxisUiText.text("compact_flap.field.drag"))
                .range(0.0D, 1_000_000.0D)
                .format("%.2f")
                .command(SET_DRAG)
                .toggle(LEGACY)
                .id("legacy_aerodynamics")
                .label(SynaxisUiText.text("compact_flap.field.legacy"))
                .command(SET_LEGACY)
                .number(FLAP_WIDTH)
                .id("flap_width")
                .label(SynaxisUiText.text("compact_flap.field.width"))
                .range(MIN_FLAP_WIDTH, MAX_FLAP_WIDTH)
                .format("%.2f")
                .command(SET_FLAP_WIDTH);

        ui.page("material", SynaxisUiText.text("compact_flap.page.material"))
                .group("material", SynaxisUiText.text("compact_flap.group.material"))
                .readonly(RENDER_MATERIAL_LABEL)
                .id("render_material")
                .label(SynaxisUiText.text("compact_flap.field.material"))
                .action("clear_material")
                .label(SynaxisUiText.text("compact_flap.action.clear_material"))
                .command(CLEAR_RENDER_MATERIAL);

        ui.page("status", SynaxisUiText.text("common.page.status"))
                .group("runtime", SynaxisUiText.text("common.group.runtime"))
                .readonly(CURRENT_ANGLE)
                .id("current_angle")
                .label(SynaxisUiText.text("compact_flap.field.angle"))
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"))
                .readonly(CURRENT_TILT)
                .id("current_tilt")
                .label(SynaxisUiText.text("compact_flap.field.tilt"))
                .format("%.2f")
                .unit(SynaxisUiText.text("common.unit.degree"));
    }

    /**
     * Refreshes the physics config first so it reflects this tick's fields. It then publishes
     * angle changes, including those written by physics through writePhysicsAngle, refreshes the
     * plant port, and finally poses the contraption from the server-side angle.
     */
    @Override
    protected void serverTick() {
        refreshPhysicsConfig();
        publishRuntimeControlState();
        refreshPlantRegistration();
        applyContraptionRotation();
    }

    /**
     * Advances the smoothed angles, reads the vertical offset from the block state, then poses the
     * contraption from the smoothed values.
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
     * Wraps the value and, if the tracker reports a change, polls it and queues ANGLE right away
     * instead of waiting for the next tick's publish. For example, setAngle(190) stores -170.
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
     * Physics-side write that only updates the tracker. The next serverTick's
     * publishRuntimeControlState queues sync if the value changed.
     */
    public void writePhysicsAngle(double value, long sequence) {
        updateAngle(value);
    }

    public void writePhysicsTilt(double value, long sequence) {
        updateTilt(value);
    }

    public double offset() { return offset; }
    /**
     * Wraps the sum, so angle 170 with offset 20 gives 190, reported as -170.
     */
    public double currentFlapAngle() { return sanitizeAngle(angle() + offset); }
    public double currentFlapTilt() { return sanitizeAngle(tilt()); }
    /**
     * Changes smaller than CONFIG_EPSILON are ignored. Otherwise the offset is stored wrapped and
     * marked dirty through markStateDirty, not queueDirty as the angle setters use.
     */
    public void setOffset(double value) {
        double sanitized = sanitizeAngle(value);
        if (Math.abs(offset - sanitized) < CONFIG_EPSILON) return;
        applyOffset(sanitized);
        markStateDirty(OFFSET);
    }

    public double lift() { return lift; }

    /**
     * Non-finite input becomes 0 and negative input is made positive, so setLift(-40) stores 40.
     * Lift, drag and the legacy toggle follow the same compare, apply, mark dirty pattern.
     */
    public void setLift(double value) {
        double sanitized = sanitizePositive(value);
        if (Math.abs(lift - sanitized) < CONFIG_EPSILON) return;
        applyLift(sanitized);
        markStateDirty(LIFT);
    }
    public double drag() { return drag; }
    public void setDrag(double value) {
        double sanitized = sanitizePositive(value);
        if (Math.abs(drag - sanitized) < CONFIG_EPSILON) return;
        applyDrag(sanitized);
        markStateDirty(DRAG);
    }
    public boolean legacyAerodynamics() { return legacyAerodynamics; }
    public void setLegacyAerodynamics(boolean value) {
        if (legacyAerodynamics == value) return;
        applyLegacyAerodynamics(value);
        markStateDirty(LEGACY);
    }
    public double flapWidth() { return flapWidth; }

    /**
     * NaN or infinity becomes the maximum width before clamping to 0.25..1.0, so setFlapWidth(0.1)
     * stores 0.25.
     */
    public void setFlapWidth(double value) {
        double sanitized = Mth.clamp(finiteOr(value, MAX_FLAP_WIDTH), MIN_FLAP_WIDTH, MAX_FLAP_WIDTH);
        if (Math.abs(flapWidth - sanitized) < CONFIG_EPSILON) {
            return;
        }
        applyFlapWidth(sanitized);
        markStateDirty(FLAP_WIDTH);
    }

    public BlockState renderMaterial() { return renderMaterial; }
    public boolean hasRenderMaterial() { return renderMaterial != null && !renderMaterial.isAir(); }

    /**
     * A null argument becomes air, and the identity check is a shortcut before equals. The label
     * is marked dirty along with the material because it is derived from it.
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
     * Clearing sets air, which hasRenderMaterial treats as no material.
     */
    public void dumpMaterial() { setRenderMaterial(Blocks.AIR.defaultBlockState()); }

    public LerpedFloat getClientAnimatedAngle() { return clientAnimatedAngle; }
    public LerpedFloat getClientAnimatedTilt() { return clientAnimatedTilt; }
    public double clientRenderOffset() { return clientRenderOffset; }
    public Direction clientRenderVertical() { return clientRenderVertical; }
    /**
     * Drops a dead contraption reference first, which also marks the block changed when a
     * reference is dropped.
     */
    public boolean isAssembled() { clearDeadContraption(); return physicalWing != null; }
    /**
     * Plain reference comparison; it does not clear a dead reference first.
     */
    public boolean isAttachedTo(AbstractContraptionEntity contraption) {
        return contraption == physicalWing;
    }
    /**
     * True when a live contraption other than the given one is attached; attach uses it to refuse
     * a second flap.
     */
    public boolean hasAttachedContraptionOtherThan(FlapContraptionEntity contraption) {
        clearDeadContraption();
        return physicalWing != null && physicalWing != contraption;
    }
    /**
     * Adopts a contraption only if it is a FlapContraptionEntity carrying a BearingContraption,
     * the block state has FACING, and no other flap is attached; re-attaching the same one passes.
     * The contraption is then moved to the anchor and given this block's angle and tilt
     * directions.
     */
    public void attach(ControlledContraptionEntity contraption) {
        if (!(contraption instanceof FlapContraptionEntity flap) || !(contraption.getContraption() instanceof BearingContraption)) {
            return;
        }
        if (!getBlockState().hasProperty(CompactFlapBlock.FACING)) return;
        if (hasAttachedContraptionOtherThan(flap)) return;
        physicalWing = flap;
        setChanged();
        setContraptionAnchor(physicalWing);
        physicalWing.setAngleDirection(getDirection());
        physicalWing.setTiltDirection(leftDirection());
    }

    /**
     * Runs only on the server, only when nothing is attached, and only if the block at this
     * position is a BearingBlock. A false assemble result or an AssemblyException aborts before
     * any block is removed; the exception is logged.
     */
    public void assemble() {
        if (!(level instanceof ServerLevel serverLevel) || isAssembled()) return;
        if (!(level.getBlockState(worldPosition).getBlock() instanceof BearingBlock)) return;
        Direction direction = getDirection();
        Direction left = leftDirection();
        WingContraption wingContraption = new WingContraption(direction);
        try {
            if (!wingContraption.assemble(serverLevel, worldPosition)) return;
        } catch (AssemblyException e) {
            Synaxis.LOGGER.info("Failed to assemble CompactFlap contraption at {}", worldPosition, e);
            return;
        }
        // Removes the captured blocks from the world before the entity spawns, so they exist only
        // inside the contraption from here on.
        wingContraption.removeBlocksFromWorld(serverLevel, BlockPos.ZERO);
        // The new entity is anchored one block in front, given its rotation axis and its angle and
        // tilt directions, then spawned, and the assemble sound plays.
        physicalWing = FlapContraptionEntity.create(serverLevel, this, wingContraption);
        setContraptionAnchor(physicalWing);
        physicalWing.setRotationAxis(direction.getAxis());
        physicalWing.setAngleDirection(direction);
        physicalWing.setTiltDirection(left);
        serverLevel.addFreshEntity(physicalWing);
        AllSoundEvents.CONTRAPTION_ASSEMBLE.playOnServer(serverLevel, worldPosition);
        setChanged();
    }

    /**
     * On the client, or when nothing live is attached, it only clears the reference. Otherwise it
     * asks the contraption to disassemble, plays the sound and clears the reference.
     */
    public void disassemble() {
        if (!(level instanceof ServerLevel serverLevel) || !isAssembled()) { physicalWing = null; return; }
        physicalWing.disassemble();
        AllSoundEvents.CONTRAPTION_DISASSEMBLE.playOnServer(serverLevel, worldPosition);
        physicalWing = null;
        setChanged();
    }

    /**
     * Direction of the tilt axis. Without AXIS_ALONG_FIRST_COORDINATE it falls back to leftOf.
     * With it, the flag picks one of two perpendicular directions per facing: EAST gives SOUTH
     * when the flag is false and UP when it is true.
     */
    @Override
    public Direction leftDirection() {
        BlockState state = getBlockState();
        Direction direction = getDirection();
        if (!state.hasProperty(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE)) return leftOf(direction);
        boolean alignFirst = state.getValue(DirectionalAxisKineticBlock.AXIS_ALONG_FIRST_COORDINATE);
        return switch (direction) {
            case NORTH, SOUTH -> alignFirst ? Direction.WEST : Direction.UP;
            case EAST -> alignFirst ? Direction.UP : Direction.SOUTH;
            case WEST -> alignFirst ? Direction.UP : Direction.NORTH;
            case UP, DOWN -> alignFirst ? Direction.WEST : Direction.NORTH;
        };
    }

    /**
     * Called by the schema when loading or syncing. They sanitize like the setters but mark
     * nothing dirty, and angle and tilt go through seed rather than set.
     */
    private void applyAngle(double value) {
        angle.seed(sanitizeAngle(value));
    }
    private void applyTilt(double value) {
        tilt.seed(sanitizeAngle(value));
    }
    private void applyOffset(double value) { offset = sanitizeAngle(value); }
    private void applyLift(double value) { lift = sanitizePositive(value); }
    private void applyDrag(double value) { drag = sanitizePositive(value); }
    private void applyLegacyAerodynamics(boolean value) { legacyAerodynamics = value; }
    private void applyFlapWidth(double value) { flapWidth = Mth.clamp(finiteOr(value, MAX_FLAP_WIDTH), MIN_FLAP_WIDTH, MAX_FLAP_WIDTH); }
    private void applyRenderMaterial(BlockState value) { renderMaterial = sanitizeRenderMaterial(value); }
    /**
     * Label shown in the UI: None for air or null, otherwise the block's registry key.
     */
    private String renderMaterialName() {
        if (!hasRenderMaterial()) return "None";
        return BuiltInRegistries.BLOCK.getKey(renderMaterial.getBlock()).toString();
    }
    /**
     * Looks up the schema field for the key and runs its validator, so the key must be declared in
     * defineBodyState.
     */
    private <T> void validateStateValue(StateKey<T> key, T value) { state().schema().require(key).validate(value); }

    /**
     * Each client tick, both LerpedFloats chase their targets with the exponential chaser at speed
     * 0.10 and then advance one step. The angle target includes the offset, so the render follows
     * angle plus offset.
     */
    private void tickAnimationData() {
        clientAnimatedAngle.chase(angle() + offset, 0.10, LerpedFloat.Chaser.EXP);
        clientAnimatedAngle.tickChaser();
        clientAnimatedTilt.chase(tilt(), 0.10, LerpedFloat.Chaser.EXP);
        clientAnimatedTilt.tickChaser();
    }

    /**
     * Recomputed every tick from the current block state rather than cached once.
     */
    private void refreshClientRenderOffset() {
        clientRenderOffset = CompactFlapBlock.getVerticalOffset(getBlockState());
        clientRenderVertical = CompactFlapBlock.getVerticalAxis(getBlockState());
    }

    /**
     * Runs on both sides. It returns early when nothing is attached or the contraption was just
     * found dead, which skips posing for that tick. Otherwise it re-anchors the contraption and
     * sets its angle and tilt from the smoothed client values or the raw server values.
     */
    private void applyContraptionRotation() {
        if (level == null || physicalWing == null) return;
        if (clearDeadContraption()) {
            return;
        }
        setContraptionAnchor(physicalWing);
        // The server value is not wrapped here, so angle 170 with offset 20 passes 190.
        float wingAngle = level.isClientSide ? clientAnimatedAngle.getValue(1.0f) : (float)(angle() + offset);
        float wingTilt = level.isClientSide ? clientAnimatedTilt.getValue(1.0f) : (float)tilt();
        physicalWing.setAngle(wingAngle);
        physicalWing.setTilt(wingTilt);
        // Directions are reapplied every tick so that a change to the block state reaches the
        // contraption.
        physicalWing.setAngleDirection(getDirection());
        physicalWing.setTiltDirection(leftDirection());
    }

    /**
     * The anchor is the neighbouring block in the facing direction.
     */
    public BlockPos getContraptionAnchor() { return worldPosition.relative(getDirection()); }

    /**
     * Server only; marks the block changed so that it gets saved.
     */
    public void onStall() {
        if (level == null || level.isClientSide) return;
        setChanged();
    }

    public boolean isValid() { return !isRemoved(); }
    @Override
    public BlockPos getBlockPosition() { return worldPosition; }
    private Vec3 getContraptionAnchorVec() { return Vec3.atLowerCornerOf(getContraptionAnchor()); }

    /**
     * Moves the contraption only when it is CONFIG_EPSILON or more away from the anchor's lower
     * corner on some axis, so no setPos call happens on every tick.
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
     * Returns true only when it actually dropped a reference. The reference is kept while
     * isAliveOrStale reports true.
     */
    private boolean clearDeadContraption() {
        if (physicalWing == null || physicalWing.isAliveOrStale()) {
            return false;
        }
        physicalWing = null;
        setChanged();
        return true;
    }

    /**
     * Each tracker is polled after queueing so the same change is not queued twice. The derived
     * angle is recomputed from angle and offset, so an offset change alone also republishes
     * CURRENT_ANGLE.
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

    /**
     * Uses set rather than seed, so the tracker reports the change for publishing.
     */
    private void updateAngle(double value) {
        angle.set(sanitizeAngle(value));
    }

    private void updateTilt(double value) {
        tilt.set(sanitizeAngle(value));
    }

    /**
     * Disables control when there is no level, or when the block is on no physics body or on the
     * ground body. Otherwise it builds a new enabled FlapConfig on every tick from the current
     * orientation and aerodynamic fields.
     */
    private void refreshPhysicsConfig() {
        if (level == null) { disablePhysicsControl(); return; }
        BodyId bodyId = physicsBodyId().orElse(null);
        if (bodyId == null || bodyId.isGround()) { disablePhysicsControl(); return; }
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
        // If the body differs from the last one submitted, the control is first removed from the
        // old body, keyed by this block's world position as owner. The control is then submitted
        // again for the current body.
        if (submittedBody != null && !submittedBody.equals(bodyId)) {
            SynaxisPhysics.runtime().removeControl(submittedBody, owner);
        }
        SynaxisPhysics.runtime().submitControl(bodyId, owner, flapControl);
        submittedBody = bodyId;
    }

    /**
     * Installs the disabled config first, then removes the control only if one was submitted and
     * the level is known. In every case submittedBody ends up null.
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
     * Local normal of the flap surface: +Z when facing up, -Z when facing down, otherwise +Y.
     */
    private Vector3d baseNormalLocal() {
        Direction direction = getDirection();
        if (direction == Direction.UP) return new Vector3d(0.0D, 0.0D, 1.0D);
        if (direction == Direction.DOWN) return new Vector3d(0.0D, 0.0D, -1.0D);
        return new Vector3d(0.0D, 1.0D, 0.0D);
    }

    /**
     * Fallback tilt direction. Horizontal facings rotate counterclockwise around Y, so NORTH gives
     * WEST; UP and DOWN rotate around X.
     */
    private static Direction leftOf(Direction direction) {
        if (direction.getAxis().isHorizontal()) return direction.getCounterClockWise(Direction.Axis.Y);
        return direction.getCounterClockWise(Direction.Axis.X);
    }

    private static BlockState sanitizeRenderMaterial(BlockState value) { return value == null ? Blocks.AIR.defaultBlockState() : value; }
    /**
     * Replaces NaN or infinity with 0, then wraps into degrees around zero; 370 becomes 10.
     */
    private static double sanitizeAngle(double value) { return Mth.wrapDegrees(finiteOr(value, 0.0D)); }
    /**
     * Non-finite input becomes 0, and the result is the absolute value.
     */
    private static double sanitizePositive(double value) { return Math.abs(finiteOr(value, 0.0D)); }
    private static double finiteOr(double value, double fallback) { return Double.isFinite(value) ? value : fallback; }
    /**
     * Integer unit normal of a direction as a double vector; EAST gives (1, 0, 0).
     */
    private static Vector3d toVector3d(Direction direction) {
        Vec3i normal = direction.getNormal();
        return new Vector3d(normal.getX(), normal.getY(), normal.getZ());
    }
    @Override public Vector3d frontLocal() { return toVector3d(getDirection()); }
    @Override public Vector3d leftLocal() { return toVector3d(leftDirection()); }
    /**
     * Tears down the physics control and the plant port without disassembling the contraption.
     */
    @Override public void invalidate() { disablePhysicsControl(); unregisterPlant(); super.invalidate(); }
    /**
     * On the server, remove and destroy also disassemble the contraption before tearing down the
     * control and plant port.
     */
    @Override public void remove() { if (level != null && !level.isClientSide) disassemble(); disablePhysicsControl(); unregisterPlant(); super.remove(); }
    @Override public void destroy() { if (level != null && !level.isClientSide) disassemble(); disablePhysicsControl(); unregisterPlant(); super.destroy(); }

    /**
     * Builds a new port wrapper every tick. The first call registers it, and later calls refresh
     * it under the same endpoint id.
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
        } else {
            levelRuntime.refreshPlantPort(plantPort);
        }
    }

    /**
     * Acts only on the server and only while registered, so repeated invalidate, remove or destroy
     * calls unregister just once.
     */
    private void unregisterPlant() {
        if (!(level instanceof ServerLevel serverLevel) || !plantRegistered) {
            return;
        }
        CimulinkWorldRuntimes.forLevel(serverLevel).unregisterPlantPort(plantEndpointId);
        plantRegistered = false;
    }
}
