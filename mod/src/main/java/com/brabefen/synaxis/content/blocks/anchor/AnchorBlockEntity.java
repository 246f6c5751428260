/*
 * Holds the anchor's six tuning values (three doubles and three flags) on a block that sits on a
 * physics body, and exposes them as persistent, UI-synced state that commands can edit. Each
 * server tick it looks up the body it is on and submits one AnchorControl to the physics runtime,
 * keyed by this block's world position. The control reads the values back through method
 * references, and the fields are volatile so those reads see the latest write from whichever
 * thread runs them. Unload and removal hooks withdraw the control so no registration outlives the
 * block.
 */
package com.brabefen.synaxis.content.blocks.anchor;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.control.anchor.AnchorConfig;
import com.brabefen.synaxis.foundation.physics.control.anchor.AnchorControl;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AnchorBlockEntity extends OnPhysicsBodyBlockEntity {
    /**
     * Defaults are 0.0 for the numbers and false for the flags, so a fresh anchor adds no drag or
     * gravity until it is edited.
     */
    public static final StateKey<Double> AIR_RESISTANCE = StateKey.doubleKey(Synaxis.id("anchor/air_resistance"), 0.0D);
    public static final StateKey<Double> EXTRA_GRAVITY = StateKey.doubleKey(Synaxis.id("anchor/extra_gravity"), 0.0D);
    public static final StateKey<Double> ROTATIONAL_RESISTANCE = StateKey.doubleKey(Synaxis.id("anchor/rotational_resistance"), 0.0D);
    public static final StateKey<Boolean> AIR_RESISTANCE_AT_POS = StateKey.bool(Synaxis.id("anchor/air_resistance_at_pos"), false);
    public static final StateKey<Boolean> EXTRA_GRAVITY_AT_POS = StateKey.bool(Synaxis.id("anchor/extra_gravity_at_pos"), false);
    public static final StateKey<Boolean> SQUARE_DRAG = StateKey.bool(Synaxis.id("anchor/square_drag"), false);

    /**
     * Each command is derived from the state key it edits and is paired with that same key when
     * the command is registered below.
     */
    public static final CommandKey<Double> SET_AIR_RESISTANCE = CommandKey.fromState(Synaxis.id("anchor/set_air_resistance"), AIR_RESISTANCE);
    public static final CommandKey<Double> SET_EXTRA_GRAVITY = CommandKey.fromState(Synaxis.id("anchor/set_extra_gravity"), EXTRA_GRAVITY);
    public static final CommandKey<Double> SET_ROTATIONAL_RESISTANCE = CommandKey.fromState(Synaxis.id("anchor/set_rotational_resistance"), ROTATIONAL_RESISTANCE);
    public static final CommandKey<Boolean> SET_AIR_RESISTANCE_AT_POS = CommandKey.fromState(Synaxis.id("anchor/set_air_resistance_at_pos"), AIR_RESISTANCE_AT_POS);
    public static final CommandKey<Boolean> SET_EXTRA_GRAVITY_AT_POS = CommandKey.fromState(Synaxis.id("anchor/set_extra_gravity_at_pos"), EXTRA_GRAVITY_AT_POS);
    public static final CommandKey<Boolean> SET_SQUARE_DRAG = CommandKey.fromState(Synaxis.id("anchor/set_square_drag"), SQUARE_DRAG);

    /**
     * Written only by the apply methods bound in the schema, which clamp or zero bad input before
     * storing it.
     */
    private volatile double airResistance;
    private volatile double extraGravity;
    private volatile double rotationalResistance;
    private volatile boolean airResistanceAtPos;
    private volatile boolean extraGravityAtPos;
    private volatile boolean squareDrag;

    /**
     * Starts disabled and is rebuilt on every tick that finds a valid body; the control reads it
     * through a supplier rather than holding a copy.
     */
    private volatile AnchorConfig physicsConfig = AnchorConfig.disabled();
    /**
     * Built once, so the same instance is submitted every tick; it sees the field values current
     * at each read.
     */
    private final AnchorControl anchorControl = new AnchorControl(
            () -> physicsConfig,
            this::airResistance,
            this::extraGravity,
            this::rotationalResistance,
            this::airResistanceAtPos,
            this::extraGravityAtPos,
            this::squareDrag
    );
    /**
     * Body the control is registered on, or null if none; it lets a change of body remove the
     * stale registration.
     */
    private BodyId submittedBody;

    public AnchorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Convenience constructor that supplies the registered anchor block entity type.
     */
    public AnchorBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.ANCHOR.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Anchor";
    }

    @Override
    protected void defineBodyState(StateSchema.Builder schema) {
        // The numeric fields reject null, NaN and infinities in validation before any apply method
        // runs; the boolean fields have no validator.
        schema.field(AIR_RESISTANCE).persistent().editable().sync(SyncTarget.UI).validate(this::isFinite)
                .bind(this::airResistance, this::applyAirResistance);
        schema.field(EXTRA_GRAVITY).persistent().editable().sync(SyncTarget.UI).validate(this::isFinite)
                .bind(this::extraGravity, this::applyExtraGravity);
        schema.field(ROTATIONAL_RESISTANCE).persistent().editable().sync(SyncTarget.UI).validate(this::isFinite)
                .bind(this::rotationalResistance, this::applyRotationalResistance);
        schema.field(AIR_RESISTANCE_AT_POS).persistent().editable().sync(SyncTarget.UI)
                .bind(this::airResistanceAtPos, this::applyAirResistanceAtPos);
        schema.field(EXTRA_GRAVITY_AT_POS).persistent().editable().sync(SyncTarget.UI)
                .bind(this::extraGravityAtPos, this::applyExtraGravityAtPos);
        schema.field(SQUARE_DRAG).persistent().editable().sync(SyncTarget.UI)
                .bind(this::squareDrag, this::applySquareDrag);
    }

    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        commands.registerSetField(SET_AIR_RESISTANCE, AIR_RESISTANCE);
        commands.registerSetField(SET_EXTRA_GRAVITY, EXTRA_GRAVITY);
        commands.registerSetField(SET_ROTATIONAL_RESISTANCE, ROTATIONAL_RESISTANCE);
        commands.registerSetField(SET_AIR_RESISTANCE_AT_POS, AIR_RESISTANCE_AT_POS);
        commands.registerSetField(SET_EXTRA_GRAVITY_AT_POS, EXTRA_GRAVITY_AT_POS);
        commands.registerSetField(SET_SQUARE_DRAG, SQUARE_DRAG);
    }

    @Override
    protected void defineUi(UiSchema.Builder ui) {
        // The first page starts with an identity group, and addDeviceNameUi continues from that
        // same builder.
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        // The ranges shown here bound the UI widgets only; in this class only the apply methods
        // clamp, and they clamp air and rotational resistance but keep any finite extra gravity,
        // such as 250.0.
        addDeviceNameUi(ui)
                .group("control", SynaxisUiText.text("common.group.control"))
                .number(AIR_RESISTANCE).id("air_resistance")
                .label(SynaxisUiText.text("anchor.field.air_resistance"))
                .labelTooltipKey("anchor.field.air_resistance.label_tooltip")
                .valueTooltipKey("anchor.field.air_resistance.value_tooltip")
                .range(0.0D, 1.0D).format("%.4f")
                .command(SET_AIR_RESISTANCE)
                .number(EXTRA_GRAVITY).id("extra_gravity")
                .label(SynaxisUiText.text("anchor.field.extra_gravity"))
                .labelTooltipKey("anchor.field.extra_gravity.label_tooltip")
                .valueTooltipKey("anchor.field.extra_gravity.value_tooltip")
                .range(-100.0D, 100.0D).format("%.4f")
                .command(SET_EXTRA_GRAVITY)
                .number(ROTATIONAL_RESISTANCE).id("rotational_resistance")
                .label(SynaxisUiText.text("anchor.field.rot_resistance"))
                .labelTooltipKey("anchor.field.rotational_resistance.label_tooltip")
                .valueTooltipKey("anchor.field.rotational_resistance.value_tooltip")
                .range(0.0D, 1.0D).format("%.4f")
                .command(SET_ROTATIONAL_RESISTANCE);
        // The second page holds the three flags that choose how forces are applied.
        ui.page("behavior", SynaxisUiText.text("anchor.page.behavior"))
                .group("force_application", SynaxisUiText.text("anchor.group.force_application"))
                .toggle(AIR_RESISTANCE_AT_POS).id("air_resistance_at_pos")
                .label(SynaxisUiText.text("anchor.field.air_at_position"))
                .labelTooltipKey("anchor.field.air_resistance_at_pos.label_tooltip")
                .valueTooltipKey("anchor.field.air_resistance_at_pos.value_tooltip")
                .command(SET_AIR_RESISTANCE_AT_POS)
                .toggle(EXTRA_GRAVITY_AT_POS).id("extra_gravity_at_pos")
                .label(SynaxisUiText.text("anchor.field.gravity_at_position"))
                .labelTooltipKey("anchor.field.extra_gravity_at_pos.label_tooltip")
                .valueTooltipKey("anchor.field.extra_gravity_at_pos.value_tooltip")
                .command(SET_EXTRA_GRAVITY_AT_POS)
                .toggle(SQUARE_DRAG).id("square_drag")
                .label(SynaxisUiText.text("anchor.field.square_drag"))
                .labelTooltipKey("anchor.field.square_drag.label_tooltip")
                .valueTooltipKey("anchor.field.square_drag.value_tooltip")
                .command(SET_SQUARE_DRAG);
    }

    @Override
    protected void serverTick() {
        // Re-evaluated every tick so that a move to a different body, or onto ground, takes effect
        // within one tick.
        refreshPhysicsConfig();
    }

    /**
     * These getters are the suppliers handed to the control, so they must stay cheap and
     * side-effect free.
     */
    public double airResistance() {
        return airResistance;
    }

    public double extraGravity() {
        return extraGravity;
    }

    public double rotationalResistance() {
        return rotationalResistance;
    }

    public boolean airResistanceAtPos() {
        return airResistanceAtPos;
    }

    public boolean extraGravityAtPos() {
        return extraGravityAtPos;
    }

    public boolean squareDrag() {
        return squareDrag;
    }

    @Override
    public void invalidate() {
        // Each teardown hook withdraws the control before calling the superclass, while level is
        // normally still set, because removal needs the level to build the owner position.
        disablePhysicsControl();
        super.invalidate();
    }

    @Override
    public void remove() {
        disablePhysicsControl();
        super.remove();
    }

    @Override
    public void destroy() {
        disablePhysicsControl();
        super.destroy();
    }

    /**
     * Any tick without a level or a non-ground body disables the control, so a stale registration
     * is never left in place.
     */
    private void refreshPhysicsConfig() {
        if (level == null) {
            disablePhysicsControl();
            return;
        }
        BodyId bodyId = physicsBodyId().orElse(null);
        // A ground body gets no anchor forces, so it is treated the same as having no body.
        if (bodyId == null || bodyId.isGround()) {
            disablePhysicsControl();
            return;
        }
        WorldBlockPos owner = WorldBlockPos.of(level, getBlockPos());
        // The config is switched on with the current position model from the superclass, and it is
        // replaced whole so readers never see a partly updated config.
        physicsConfig = new AnchorConfig(true, positionModel());
        // If the block moved from body A to body B, the registration on A is removed before the
        // control is submitted to B, so only one body carries this anchor.
        if (submittedBody != null && !submittedBody.equals(bodyId)) {
            SynaxisPhysics.runtime().removeControl(submittedBody, owner);
        }
        // Submitted on every tick even when the body is unchanged; the owner position is the key
        // that ties the registration to this block.
        SynaxisPhysics.runtime().submitControl(bodyId, owner, anchorControl);
        submittedBody = bodyId;
    }

    private void disablePhysicsControl() {
        physicsConfig = AnchorConfig.disabled();
        // Without a level the owner position cannot be built, so the body reference is only
        // forgotten and no remove call is made.
        if (submittedBody != null && level != null) {
            SynaxisPhysics.runtime().removeControl(submittedBody, WorldBlockPos.of(level, getBlockPos()));
            submittedBody = null;
            return;
        }
        submittedBody = null;
    }

    /**
     * Validator for the double fields; null fails here before the value could be unboxed.
     */
    private boolean isFinite(Double value) {
        return value != null && Double.isFinite(value);
    }

    private void applyAirResistance(double value) {
        // Clamped into [0, 1], for example 1.5 becomes 1.0, -0.2 becomes 0.0 and NaN becomes 0.0.
        airResistance = sanitize01(value);
    }

    private void applyExtraGravity(double value) {
        // Not clamped, and negative values are allowed; only NaN and infinities are replaced by
        // 0.0.
        extraGravity = finiteOrZero(value);
    }

    // Effective range is [0, 0.25]
    private void applyRotationalResistance(double value) {
        // Scaling by four, clamping, then dividing back keeps the input's units; for example 0.1
        // becomes 0.4, stays 0.4 and returns 0.1, while 0.5 becomes 2.0, clamps to 1.0 and returns
        // 0.25.
        rotationalResistance = sanitize01(value * 4.0D) / 4.0D;
    }

    private void applyAirResistanceAtPos(boolean value) {
        airResistanceAtPos = value;
    }

    private void applyExtraGravityAtPos(boolean value) {
        extraGravityAtPos = value;
    }

    private void applySquareDrag(boolean value) {
        squareDrag = value;
    }

    /**
     * Checks finiteness first because Math.min and Math.max pass NaN through rather than clamping
     * it.
     */
    private static double sanitize01(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Guards the unclamped gravity value so a non-finite input becomes 0.0 instead of reaching the
     * physics control.
     */
    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
