/*
 * Defines the configurable "Flexible Gate" Cimulink endpoint kind: a boolean gate with two to six
 * inputs, an AND/OR reduce mode, an invert flag for each input and one for the output. Each
 * setting is a static state key, and each key is paired with a set command built from it. The kind
 * is given callbacks that build a FlexibleBooleanConfig from a block entity's state, declare the
 * keys as persistent, editable, UI-synced fields, register the commands, and lay out the control
 * page. The input count is read by all of them: the validator, the add/remove actions and the
 * visibility of the invert toggles.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BooleanReduceMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanConfig;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibUiBehaviors;

import java.util.List;

/**
 * Holds only static keys and the callbacks handed to the kind; the private constructor prevents
 * instances.
 */
public final class LogicKinds {
    // flexible boolean
    public static final StateKey<Integer> FLEXIBLE_BOOLEAN_INPUT_COUNT = StateKey.integer(Synaxis.id("cimulink/flexible_boolean/input_count"), 2);
    /**
     * Set command for the input count. The count key defaults to 2, the smallest value the
     * validator in defineFlexibleBooleanState accepts.
     */
    public static final CommandKey<Integer> SET_FLEXIBLE_BOOLEAN_INPUT_COUNT = CommandKey.fromState(Synaxis.id("cimulink/flexible_boolean/set_input_count"), FLEXIBLE_BOOLEAN_INPUT_COUNT);
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_0 = StateKey.bool(Synaxis.id("cimulink/flexible_boolean/input_invert_0"), false);
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_0 = CommandKey.fromState(Synaxis.id("cimulink/flexible_boolean/set_input_invert_0"), FLEXIBLE_BOOLEAN_INPUT_INVERT_0);
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_1 = StateKey.bool(Synaxis.id("cimulink/flexible_boolean/input_invert_1"), false);
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_1 = CommandKey.fromState(Synaxis.id("cimulink/flexible_boolean/set_input_invert_1"), FLEXIBLE_BOOLEAN_INPUT_INVERT_1);
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_2 = StateKey.bool(Synaxis.id("cimulink/flexible_boolean/input_invert_2"), false);
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_2 = CommandKey.fromState(Synaxis.id("cimulink/flexible_boolean/set_input_invert_2"), FLEXIBLE_BOOLEAN_INPUT_INVERT_2);
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_3 = StateKey.bool(Synaxis.id("cimulink/flexible_boolean/input_invert_3"), false);
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_3 = CommandKey.fromState(Synaxis.id("cimulink/flexible_boolean/set_input_invert_3"), FLEXIBLE_BOOLEAN_INPUT_INVERT_3);
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_4 = StateKey.bool(Synaxis.id("cimulink/flexible_boolean/input_invert_4"), false);
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_4 = CommandKey.fromState(Synaxis.id("cimulink/flexible_boolean/set_input_invert_4"), FLEXIBLE_BOOLEAN_INPUT_INVERT_4);
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_5 = StateKey.bool(Synaxis.id("cimulink/flexible_boolean/input_invert_5"), false);
    /**
     * Six invert keys, one per possible input, and list position is the input index. The list must
     * stay aligned element for element with SET_FLEXIBLE_BOOLEAN_INPUT_INVERTS, because the
     * command and UI loops pair the two lists by the same index.
     */
    public static final List<StateKey<Boolean>> FLEXIBLE_BOOLEAN_INPUT_INVERTS = List.of(FLEXIBLE_BOOLEAN_INPUT_INVERT_0, FLEXIBLE_BOOLEAN_INPUT_INVERT_1, FLEXIBLE_BOOLEAN_INPUT_INVERT_2, FLEXIBLE_BOOLEAN_INPUT_INVERT_3, FLEXIBLE_BOOLEAN_INPUT_INVERT_4, FLEXIBLE_BOOLEAN_INPUT_INVERT_5);
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_5 = CommandKey.fromState(Synaxis.id("cimulink/flexible_boolean/set_input_invert_5"), FLEXIBLE_BOOLEAN_INPUT_INVERT_5);
    /**
     * Declared after SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_5, so all six commands are already assigned
     * when this list is built during static initialization.
     */
    public static final List<CommandKey<Boolean>> SET_FLEXIBLE_BOOLEAN_INPUT_INVERTS = List.of(SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_0, SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_1, SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_2, SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_3, SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_4, SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_5);
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_OUTPUT_INVERT = StateKey.bool(Synaxis.id("cimulink/flexible_boolean/output_invert"), false);
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_OUTPUT_INVERT = CommandKey.fromState(Synaxis.id("cimulink/flexible_boolean/set_output_invert"), FLEXIBLE_BOOLEAN_OUTPUT_INVERT);
    /**
     * Carries a Unit payload with no value; its handler steps the stored count instead of
     * replacing it.
     */
    public static final CommandKey<Unit> ADD_FLEXIBLE_BOOLEAN_INPUT = CommandKey.of(Synaxis.id("cimulink/flexible_boolean/add_input"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> REMOVE_FLEXIBLE_BOOLEAN_INPUT = CommandKey.of(Synaxis.id("cimulink/flexible_boolean/remove_input"), SynaxisCodecs.UNIT);
    /**
     * The config lambda and the three method references are stored as callbacks. Static keys they
     * use that are declared below, such as FLEXIBLE_BOOLEAN_REDUCE_MODE, are read when a callback
     * runs, not when this field is built.
     */
    public static final CimulinkEndpointBlockKind FLEXIBLE_BOOLEAN = CimulinkKindSupport.configurable(
            "cimulink_flexible_boolean",
            "Flexible Gate",
            CimulinkKindSupport.minecraftTexture("block/tinted_glass"),
            FlexibleBooleanComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            plan -> flexibleBooleanConfig(plan),
            LogicKinds::defineFlexibleBooleanState,
            LogicKinds::defineFlexibleBooleanCommands,
            LogicKinds::defineFlexibleBooleanUi
    );
    /**
     * Enum codec built by CimulinkKindSupport.enumCodec, with AND passed as its second argument.
     * AND is also the reduce mode key's default.
     */
    private static final Codec<BooleanReduceMode> BOOLEAN_REDUCE_MODE_CODEC = CimulinkKindSupport.enumCodec(BooleanReduceMode.class, BooleanReduceMode.AND);
    public static final StateKey<BooleanReduceMode> FLEXIBLE_BOOLEAN_REDUCE_MODE = StateKey.codec(Synaxis.id("cimulink/flexible_boolean/reduce_mode"), BOOLEAN_REDUCE_MODE_CODEC, BooleanReduceMode.AND);
    public static final CommandKey<BooleanReduceMode> SET_FLEXIBLE_BOOLEAN_REDUCE_MODE = CommandKey.fromState(Synaxis.id("cimulink/flexible_boolean/set_reduce_mode"), FLEXIBLE_BOOLEAN_REDUCE_MODE);

    private LogicKinds() {}

    /**
     * Builds a config from the block entity's current state. The invert flags come from mapping
     * each key in list order through be.getState, so the config always receives all six flags
     * whatever the input count is.
     */
    private static FlexibleBooleanConfig flexibleBooleanConfig(CimulinkEndpointBlockEntity be) {
        return new FlexibleBooleanConfig(
                be.getState(FLEXIBLE_BOOLEAN_INPUT_COUNT),
                be.getState(FLEXIBLE_BOOLEAN_REDUCE_MODE),
                FLEXIBLE_BOOLEAN_INPUT_INVERTS.stream().map(be::getState).toList(),
                be.getState(FLEXIBLE_BOOLEAN_OUTPUT_INVERT)
        );
    }

    /**
     * Every setting is bound through be.bindConfig under its own key as a persistent, editable
     * field synced to the UI. Only the count has a validator: it rejects null and anything outside
     * 2 to 6 inclusive, so 1 or 7 fails while 2 and 6 pass.
     */
    private static void defineFlexibleBooleanState(CimulinkEndpointBlockEntity be, StateSchema.Builder builder) {
        be.bindConfig(builder.field(FLEXIBLE_BOOLEAN_INPUT_COUNT).persistent().editable().sync(SyncTarget.UI)
                .validate(v -> v != null && v >= 2 && v <= 6), FLEXIBLE_BOOLEAN_INPUT_COUNT);
        be.bindConfig(builder.field(FLEXIBLE_BOOLEAN_REDUCE_MODE).persistent().editable().sync(SyncTarget.UI), FLEXIBLE_BOOLEAN_REDUCE_MODE);
        // All six invert fields are declared, so their values exist even when fewer inputs are
        // active.
        for (var invert : FLEXIBLE_BOOLEAN_INPUT_INVERTS) {
            be.bindConfig(builder.field(invert).persistent().editable().sync(SyncTarget.UI), invert);
        }
        be.bindConfig(builder.field(FLEXIBLE_BOOLEAN_OUTPUT_INVERT).persistent().editable().sync(SyncTarget.UI), FLEXIBLE_BOOLEAN_OUTPUT_INVERT);
    }

    /**
     * Each state key gets a plain set command through registerSetField. The add and remove
     * handlers below read the current count and write a new one.
     */
    private static void defineFlexibleBooleanCommands(CimulinkEndpointBlockEntity be, CommandRegistry commands) {
        commands.registerSetField(SET_FLEXIBLE_BOOLEAN_INPUT_COUNT, FLEXIBLE_BOOLEAN_INPUT_COUNT);
        commands.registerSetField(SET_FLEXIBLE_BOOLEAN_REDUCE_MODE, FLEXIBLE_BOOLEAN_REDUCE_MODE);
        // Pairs each invert command with its state key by index, relying on the two lists having
        // the same order and length.
        for (int i = 0; i < FLEXIBLE_BOOLEAN_INPUT_INVERTS.size(); i++) {
            commands.registerSetField(SET_FLEXIBLE_BOOLEAN_INPUT_INVERTS.get(i), FLEXIBLE_BOOLEAN_INPUT_INVERTS.get(i));
        }
        commands.registerSetField(SET_FLEXIBLE_BOOLEAN_OUTPUT_INVERT, FLEXIBLE_BOOLEAN_OUTPUT_INVERT);
        commands.register(ADD_FLEXIBLE_BOOLEAN_INPUT, (ctx, ignored) -> {
            // Checks the count field's editability before writing, since this handler writes state
            // directly instead of going through registerSetField.
            ctx.requireEditable(FLEXIBLE_BOOLEAN_INPUT_COUNT);
            // Increments the count and caps it at 6. For example, 4 becomes 5, while 6 gives
            // min(6, 7) = 6 and stays at the validator's upper bound.
            ctx.blockEntity().state().set(FLEXIBLE_BOOLEAN_INPUT_COUNT, Math.min(6, ctx.blockEntity().state().get(FLEXIBLE_BOOLEAN_INPUT_COUNT) + 1));
        });
        commands.register(REMOVE_FLEXIBLE_BOOLEAN_INPUT, (ctx, ignored) -> {
            ctx.requireEditable(FLEXIBLE_BOOLEAN_INPUT_COUNT);
            // Decrements the count with a floor of 2. For example, 5 becomes 4, while 2 gives
            // max(2, 1) = 2 and stays at the validator's lower bound.
            ctx.blockEntity().state().set(FLEXIBLE_BOOLEAN_INPUT_COUNT, Math.max(2, ctx.blockEntity().state().get(FLEXIBLE_BOOLEAN_INPUT_COUNT) - 1));
        });
    }

    /**
     * Builds the control page. The reduce mode, input count, add/remove actions and output toggle
     * go in the flexible_gate group, and the per-input toggles go in a second group.
     */
    private static void defineFlexibleBooleanUi(CimulinkEndpointBlockEntity be, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("flexible_gate", SynaxisUiText.text("cimulink.flexible_boolean.group.flexible_gate"));
        // Offers only AND and OR labels; the command sends the chosen enum value to the reduce
        // mode field.
        ui.option(FLEXIBLE_BOOLEAN_REDUCE_MODE, BooleanReduceMode.class)
                .id("reduce_mode")
                .label(SynaxisUiText.text("cimulink.flexible_boolean.field.reduce_mode"))
                .optionLabel(BooleanReduceMode.AND, SynaxisUiText.text("cimulink.common.option.and"))
                .optionLabel(BooleanReduceMode.OR, SynaxisUiText.text("cimulink.common.option.or"))
                .command(SET_FLEXIBLE_BOOLEAN_REDUCE_MODE);
        // Direct number entry sends the set command, so the 2 to 6 validator applies to typed
        // values as well as to the add and remove actions.
        ui.number(FLEXIBLE_BOOLEAN_INPUT_COUNT).id("input_count")
                .label(SynaxisUiText.text("cimulink.common.field.inputs"))
                .command(SET_FLEXIBLE_BOOLEAN_INPUT_COUNT);
        ui.action("add_input").label(SynaxisUiText.text("cimulink.common.action.add_input")).command(ADD_FLEXIBLE_BOOLEAN_INPUT);
        ui.action("remove_input").label(SynaxisUiText.text("cimulink.common.action.remove_input")).command(REMOVE_FLEXIBLE_BOOLEAN_INPUT);
        ui.toggle(FLEXIBLE_BOOLEAN_OUTPUT_INVERT)
                .id("output_invert")
                .label(SynaxisUiText.text("cimulink.flexible_boolean.field.invert_output"))
                .command(SET_FLEXIBLE_BOOLEAN_OUTPUT_INVERT);
        // Starts the group that holds the input invert toggles created by the loop below.
        ui.group("input_invert", SynaxisUiText.text("cimulink.flexible_boolean.group.input_invert"));
        // Declares a toggle for all six inputs, each with its own id and command, and passes the
        // zero-based index i to the label text.
        for (int i = 0; i < FLEXIBLE_BOOLEAN_INPUT_INVERTS.size(); i++) {
            ui.toggle(FLEXIBLE_BOOLEAN_INPUT_INVERTS.get(i))
                    .id("input_invert_" + i)
                    .label(SynaxisUiText.text("cimulink.flexible_boolean.field.invert_input", i))
                    .command(SET_FLEXIBLE_BOOLEAN_INPUT_INVERTS.get(i));
            // Shows toggle i only while the count is at least i + 1. With a count of 3, toggles 0
            // to 2 need counts of 1 to 3 and are shown, while toggle 3 needs 4 and is hidden.
            ui.behavior(LdLibUiBehaviors.showWhenAtLeast(FLEXIBLE_BOOLEAN_INPUT_COUNT, i + 1, "input_invert_" + i));
        }
    }
}
