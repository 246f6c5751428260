/*
 * Block entity that exposes three numeric and three boolean anchor settings and passes them to a
 * physics control attached to the body the block stands on. Each setting has a state key, a set
 * command built from that key, a schema binding whose setter sanitizes the value into a volatile
 * field, and a UI widget. The AnchorControl is built once with suppliers that read those fields,
 * so later edits reach it without rebuilding it. Every server tick resubmits the control for the
 * current body, and invalidate, remove and destroy withdraw it.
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
     * State keys name each setting for the schema, the commands and the UI. The second argument is
     * the default, so a fresh anchor starts with all three numbers at 0.0 and all three flags
     * false.
     */
    public static final StateKey<Double> AIR_RESISTANCE = StateKey.doubleKey(
            Synaxis.id("anchor/air_resistance"), 0.0
    );
    public static final StateKey<Double> EXTRA_GRAVITY = StateKey.doubleKey(
            Synaxis.id("anchor/extra_gravity"), 0.0
    );
    public static final StateKey<Double> ROTATIONAL_RESISTANCE = StateKey.doubleKey(
            Synaxis.id("anchor/rotational_resistance"), 0.0
    );
    public static final StateKey<Boolean> AIR_RESISTANCE_AT_POS = StateKey.bool(
            Synaxis.id("anchor/air_resistance_at_pos"), false
    );
    public static final StateKey<Boolean> EXTRA_GRAVITY_AT_POS = StateKey.bool(
            Synaxis.id("anchor/extra_gravity_at_pos"), false
    );
    public static final StateKey<Boolean> SQUARE_DRAG = StateKey.bool(
            Synaxis.id("anchor/square_drag"), false
    );

    /**
     * Each command is derived from its state key and is wired in defineBodyCommands with
     * registerSetField, so sending it writes the matching field through the schema binding.
     */
    public static final CommandKey<Double> SET_AIR_RESISTANCE = CommandKey.fromState(
            Synaxis.id("anchor/set_air_resistance"), AIR_RESISTANCE
    );
    public static final CommandKey<Double> SET_EXTRA_GRAVITY = CommandKey.fromState(
            Synaxis.id("anchor/set_extra_gravity"), EXTRA_GRAVITY
    );
    public static final CommandKey<Double> SET_ROTATIONAL_RESISTANCE = CommandKey.fromState(
            Synaxis.id("anchor/set_rotational_resistance"), ROTATIONAL_RESISTANCE
    );
    public static final CommandKey<Boolean> SET_AIR_RESISTANCE_AT_POS = CommandKey.fromState(
            Synaxis.id("anchor/set_air_resistance_at_pos"), AIR_RESISTANCE_AT_POS
    );
    public static final CommandKey<Boolean> SET_EXTRA_GRAVITY_AT_POS = CommandKey.fromState(
            Synaxis.id("anchor/set_extra_gravity_at_pos"), EXTRA_GRAVITY_AT_POS
    );
    public static final CommandKey<Boolean> SET_SQUARE_DRAG = CommandKey.fromState(
            Synaxis.id("anchor/set_square_drag"), SQUARE_DRAG
    );

    /**
     * Volatile so that reads through AnchorControl's suppliers see the latest value stored by the
     * apply methods, whichever thread performs the read.
     */
    private volatile double airResistance;
    private volatile double extraGravity;
    private volatile double rotationalResistance;
    private volatile boolean airResistanceAtPos;
    private volatile boolean extraGravityAtPos;
    private volatile boolean squareDrag;
    /**
     * Starts disabled. refreshPhysicsConfig replaces it with an enabled config while the block is
     * on a non-ground body, and disablePhysicsControl resets it.
     */
    private volatile AnchorConfig physicsConfig = AnchorConfig.disabled();
    /**
     * The suppliers read the fields at call time rather than copying them, so one control instance
     * serves for the block entity's whole life and can be resubmitted as is.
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
     * Body the control was last submitted to, or null. It lets a body change remove the control
     * from the old body, and it lets repeated disable calls skip the runtime once cleared.
     */
    private BodyId submittedBody;

    public AnchorBlockEntity(BlockEntityType<?> pType, BlockPos pPos, BlockState pBlockState) {
        super(pType, pPos, pBlockState);
    }

    /**
     * Convenience constructor that uses the registered anchor block entity type.
     */
    public AnchorBlockEntity(BlockPos pPos, BlockState pBlockState) {
        this(SynaxisBlockEntities.ANCHOR.get(), pPos, pBlockState);
    }

    @Override
    protected String defaultDeviceName() {
        return "Anchor";
    }

    @Override
    protected void defineBodyState(StateSchema.Builder state) {
        // Each numeric field has a finite check through validate. Its bound setter also clamps or
        // zeroes the value, so the stored number is kept in range either way.
        state.field(AIR_RESISTANCE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::airResistance, this::applyAirResistance);

        state.field(EXTRA_GRAVITY)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::extraGravity, this::applyExtraGravity);

        state.field(ROTATIONAL_RESISTANCE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(this::isFinite)
                .bind(this::rotationalResistance, this::applyRotationalResistance);

        // The flags have no validation; their setters store the value unchanged.
        state.field(AIR_RESISTANCE_AT_POS)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::airResistanceAtPos, this::applyAirResistanceAtPos);

        state.field(EXTRA_GRAVITY_AT_POS)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::extraGravityAtPos, this::applyExtraGravityAtPos);

        state.field(SQUARE_DRAG)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(this::squareDrag, this::applySquareDrag);
    }

    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        // Each command writes only the field it was built from.
        commands.registerSetField(SET_AIR_RESISTANCE, AIR_RESISTANCE);
        commands.registerSetField(SET_EXTRA_GRAVITY, EXTRA_GRAVITY);
        commands.registerSetField(SET_ROTATIONAL_RESISTANCE, ROTATIONAL_RESISTANCE);
        commands.registerSetField(SET_AIR_RESISTANCE_AT_POS, AIR_RESISTANCE_AT_POS);
        commands.registerSetField(SET_EXTRA_GRAVITY_AT_POS, EXTRA_GRAVITY_AT_POS);
        commands.registerSetField(SET_SQUARE_DRAG, SQUARE_DRAG);
    }

    @Override
    protected void defineUi(UiSchema.Builder ui) {
        // The control page holds the identity group, with the device name added by
        // addDeviceNameUi, followed by the three number inputs shown with four decimals. Air and
        // rotational resistance are offered on 0.0–1.0, and extra gravity on −100 to 100.
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("identity", SynaxisUiText.text("common.group.identity"));
        addDeviceNameUi(ui)
                .group("control", SynaxisUiText.text("common.group.control"))
                .number(AIR_RESISTANCE)
                        .id("air_resistance")
                        .label(SynaxisUiText.text("anchor.field.air_resistance"))
                        .range(0.0, 1.0)
                        .format("%.4f")
                        .command(SET_AIR_RESISTANCE)
                .number(EXTRA_GRAVITY)
                        .id("extra_gravity")
                        .label(SynaxisUiText.text("anchor.field.extra_gravity"))
                        .range(-100.0, 100.0)
                        .format("%.4f")
                        .command(SET_EXTRA_GRAVITY)
                .number(ROTATIONAL_RESISTANCE)
                        .id("rotational_resistance")
                        .label(SynaxisUiText.text("anchor.field.rot_resistance"))
                        .range(0.0, 1.0)
                        .format("%.4f")
                        .command(SET_ROTATIONAL_RESISTANCE);

        // The behavior page holds the three toggles, each bound to its flag and its set command.
        ui.page("behavior", SynaxisUiText.text("anchor.page.behavior"))
                .group("force_application", SynaxisUiText.text("anchor.group.force_application"))
                .toggle(AIR_RESISTANCE_AT_POS)
                        .id("air_resistance_at_pos")
                        .label(SynaxisUiText.text("anchor.field.air_at_position"))
                        .command(SET_AIR_RESISTANCE_AT_POS)
                .toggle(EXTRA_GRAVITY_AT_POS)
                        .id("extra_gravity_at_pos")
                        .label(SynaxisUiText.text("anchor.field.gravity_at_position"))
                        .command(SET_EXTRA_GRAVITY_AT_POS)
                .toggle(SQUARE_DRAG)
                        .id("square_drag")
                        .label(SynaxisUiText.text("anchor.field.square_drag"))
                        .command(SET_SQUARE_DRAG);
    }

    /**
     * Runs once per server tick, so body changes and loss of the body are picked up within one
     * tick.
     */
    @Override
    protected void serverTick() {
        refreshPhysicsConfig();
    }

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

    /**
     * Withdraws the control before delegating. Repeating the call from remove or destroy does
     * nothing more, because submittedBody is already null after the first call.
     */
    @Override
    public void invalidate() {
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
     * Without a level or a non-ground body there is nothing to steer, so the control is withdrawn.
     * Otherwise the config is rebuilt with the current position model, and the control is
     * submitted under an owner key made of this level and block position.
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
        var owner = WorldBlockPos.of(level, getBlockPos());
        physicsConfig = new AnchorConfig(
                true,
                positionModel()
        );
        // When the block has moved to a different body since the last submission, the old body's
        // control is removed first. For example, with submittedBody A and a current body B, the
        // control is removed from A, submitted to B, and B is recorded.
        if (submittedBody != null && !submittedBody.equals(bodyId)) {
            SynaxisPhysics.runtime().removeControl(submittedBody, owner);
        }
        SynaxisPhysics.runtime().submitControl(bodyId, owner, anchorControl);
        submittedBody = bodyId;
    }

    /**
     * The config is set to disabled before the runtime call, so the supplier already reports
     * disabled if the control is queried in between. Without a submission there is nothing to
     * remove. Without a level no owner key can be built, so the record is only cleared.
     */
    private void disablePhysicsControl() {
        physicsConfig = AnchorConfig.disabled();
        if (submittedBody == null || level == null) {
            submittedBody = null;
            return;
        }
        SynaxisPhysics.runtime().removeControl(submittedBody, WorldBlockPos.of(level, getBlockPos()));
        submittedBody = null;
    }

    /**
     * Null counts as invalid, as do NaN and both infinities.
     */
    private boolean isFinite(Double value) {
        return value != null && Double.isFinite(value);
    }

    /**
     * Clamps to [0, 1] and maps NaN or infinity to 0. For example, 1.7 becomes 1.0 and −0.2
     * becomes 0.0.
     */
    private void applyAirResistance(double value) {
        airResistance = sanitize01(value);
    }

    /**
     * Any finite value is kept unclamped, and only NaN or infinity becomes 0.
     */
    private void applyExtraGravity(double value) {
        extraGravity = finiteOrZero(value);
    }

    /**
     * Scaling by 4 before clamping and dividing by 4 afterwards limits the stored value to [0,
     * 0.25]. For example, 0.1 becomes 0.4 then 0.1, 0.5 becomes 2.0, then 1.0, then 0.25, and
     * infinity becomes 0.
     */
    private void applyRotationalResistance(double value) {
        rotationalResistance = sanitize01(value * 4.0) / 4.0;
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

    private static double sanitize01(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

}
