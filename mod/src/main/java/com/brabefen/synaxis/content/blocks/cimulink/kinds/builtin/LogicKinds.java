/*
 * Defines two configurable Cimulink endpoint block kinds. The first is a logic gate with one
 * selectable mode. The second is a flexible gate that combines two to six inputs with AND or OR
 * and can invert each input and the output. For each kind, the state and command keys held in the
 * static fields are wired through callbacks given to CimulinkKindSupport.configurable. One
 * callback builds the component config from the block entity, one declares persistent UI-synced
 * fields, one registers commands that write those fields, and one lays out the control page. On
 * the server, the logic gate also mirrors its mode into the block state's GATE property.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkLogicGateBlock;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BooleanReduceMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateMode;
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

import net.minecraft.world.level.block.state.BlockState;

public final class LogicKinds {
    /**
     * Mode of the logic gate, stored with LogicGateMode.CODEC. AND is the default, and both
     * logicGateConfig and syncLogicGateBlockState fall back to it when no value is stored.
     */
    public static final StateKey<LogicGateMode> LOGIC_GATE_MODE = StateKey.codec(
            Synaxis.id("cimulink/logic_gate/mode"),
            LogicGateMode.CODEC,
            LogicGateMode.AND
    );
    /**
     * Command that writes LOGIC_GATE_MODE. defineLogicGateCommands links the two with
     * registerSetField, and the mode selector in the UI sends it.
     */
    public static final CommandKey<LogicGateMode> SET_LOGIC_GATE_MODE = CommandKey.fromState(
            Synaxis.id("cimulink/logic_gate/set_mode"),
            LOGIC_GATE_MODE
    );

    /**
     * Besides the config, state, command and UI callbacks, this kind passes
     * syncLogicGateBlockState as a further callback. The flexible gate kind passes none.
     */
    public static final CimulinkEndpointBlockKind LOGIC_GATE = CimulinkKindSupport.configurable(
            "cimulink_logic_gate",
            "Logic Gate",
            Synaxis.id("block/cimulink/logic_gates/model"),
            LogicGateComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            LogicKinds::logicGateConfig,
            LogicKinds::defineLogicGateState,
            LogicKinds::defineLogicGateCommands,
            LogicKinds::defineLogicGateUi,
            LogicKinds::syncLogicGateBlockState
    );

    /**
     * Number of active inputs on the flexible gate, defaulting to 2. The schema validator accepts
     * only 2 to 6, and the add and remove commands clamp to that same range.
     */
    public static final StateKey<Integer> FLEXIBLE_BOOLEAN_INPUT_COUNT = StateKey.integer(
            Synaxis.id("cimulink/flexible_boolean/input_count"),
            2
    );
    public static final CommandKey<Integer> SET_FLEXIBLE_BOOLEAN_INPUT_COUNT = CommandKey.fromState(
            Synaxis.id("cimulink/flexible_boolean/set_input_count"),
            FLEXIBLE_BOOLEAN_INPUT_COUNT
    );
    /**
     * Per-input invert flags, one for each of the six possible inputs, all false by default.
     */
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_0 = StateKey.bool(
            Synaxis.id("cimulink/flexible_boolean/input_invert_0"),
            false
    );
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_0 = CommandKey.fromState(
            Synaxis.id("cimulink/flexible_boolean/set_input_invert_0"),
            FLEXIBLE_BOOLEAN_INPUT_INVERT_0
    );
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_1 = StateKey.bool(
            Synaxis.id("cimulink/flexible_boolean/input_invert_1"),
            false
    );
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_1 = CommandKey.fromState(
            Synaxis.id("cimulink/flexible_boolean/set_input_invert_1"),
            FLEXIBLE_BOOLEAN_INPUT_INVERT_1
    );
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_2 = StateKey.bool(
            Synaxis.id("cimulink/flexible_boolean/input_invert_2"),
            false
    );
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_2 = CommandKey.fromState(
            Synaxis.id("cimulink/flexible_boolean/set_input_invert_2"),
            FLEXIBLE_BOOLEAN_INPUT_INVERT_2
    );
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_3 = StateKey.bool(
            Synaxis.id("cimulink/flexible_boolean/input_invert_3"),
            false
    );
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_3 = CommandKey.fromState(
            Synaxis.id("cimulink/flexible_boolean/set_input_invert_3"),
            FLEXIBLE_BOOLEAN_INPUT_INVERT_3
    );
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_4 = StateKey.bool(
            Synaxis.id("cimulink/flexible_boolean/input_invert_4"),
            false
    );
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_4 = CommandKey.fromState(
            Synaxis.id("cimulink/flexible_boolean/set_input_invert_4"),
            FLEXIBLE_BOOLEAN_INPUT_INVERT_4
    );
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_INPUT_INVERT_5 = StateKey.bool(
            Synaxis.id("cimulink/flexible_boolean/input_invert_5"),
            false
    );
    /**
     * Index i of this list must line up with index i of SET_FLEXIBLE_BOOLEAN_INPUT_INVERTS. The
     * command and UI loops run over this list's size and fetch the command at the same index, so
     * both lists need equal length and order. All six flags are kept even when fewer inputs are
     * active.
     */
    public static final List<StateKey<Boolean>> FLEXIBLE_BOOLEAN_INPUT_INVERTS = List.of(
            FLEXIBLE_BOOLEAN_INPUT_INVERT_0,
            FLEXIBLE_BOOLEAN_INPUT_INVERT_1,
            FLEXIBLE_BOOLEAN_INPUT_INVERT_2,
            FLEXIBLE_BOOLEAN_INPUT_INVERT_3,
            FLEXIBLE_BOOLEAN_INPUT_INVERT_4,
            FLEXIBLE_BOOLEAN_INPUT_INVERT_5
    );
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_5 = CommandKey.fromState(
            Synaxis.id("cimulink/flexible_boolean/set_input_invert_5"),
            FLEXIBLE_BOOLEAN_INPUT_INVERT_5
    );
    public static final List<CommandKey<Boolean>> SET_FLEXIBLE_BOOLEAN_INPUT_INVERTS = List.of(
            SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_0,
            SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_1,
            SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_2,
            SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_3,
            SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_4,
            SET_FLEXIBLE_BOOLEAN_INPUT_INVERT_5
    );
    public static final StateKey<Boolean> FLEXIBLE_BOOLEAN_OUTPUT_INVERT = StateKey.bool(
            Synaxis.id("cimulink/flexible_boolean/output_invert"),
            false
    );
    public static final CommandKey<Boolean> SET_FLEXIBLE_BOOLEAN_OUTPUT_INVERT = CommandKey.fromState(
            Synaxis.id("cimulink/flexible_boolean/set_output_invert"),
            FLEXIBLE_BOOLEAN_OUTPUT_INVERT
    );
    /**
     * Carries no value. Its handler in defineFlexibleBooleanCommands raises the input count by
     * one.
     */
    public static final CommandKey<Unit> ADD_FLEXIBLE_BOOLEAN_INPUT = CommandKey.of(
            Synaxis.id("cimulink/flexible_boolean/add_input"),
            SynaxisCodecs.UNIT
    );
    public static final CommandKey<Unit> REMOVE_FLEXIBLE_BOOLEAN_INPUT = CommandKey.of(
            Synaxis.id("cimulink/flexible_boolean/remove_input"),
            SynaxisCodecs.UNIT
    );

    /**
     * Uses the vanilla tinted glass texture rather than a dedicated model, and registers no
     * block-state sync callback.
     */
    public static final CimulinkEndpointBlockKind FLEXIBLE_BOOLEAN = CimulinkKindSupport.configurable(
            "cimulink_flexible_boolean",
            "Flexible Gate",
            CimulinkKindSupport.minecraftTexture("block/tinted_glass"),
            FlexibleBooleanComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            LogicKinds::flexibleBooleanConfig,
            LogicKinds::defineFlexibleBooleanState,
            LogicKinds::defineFlexibleBooleanCommands,
            LogicKinds::defineFlexibleBooleanUi
    );

    private LogicKinds() {
    }

    /**
     * Reads the stored mode, or AND when none is set, and wraps it as the component's config.
     */
    private static LogicGateConfig logicGateConfig(CimulinkEndpointBlockEntity entity) {
        return new LogicGateConfig(entity.configValueOr(LOGIC_GATE_MODE, LOGIC_GATE_MODE.fallback()));
    }

    /**
     * Declares the mode as a persistent, editable, UI-synced field that rejects null. It uses an
     * explicit getter and setter instead of bindConfig, so writes can also reach the block state.
     */
    private static void defineLogicGateState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        builder
                .field(LOGIC_GATE_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null)
                .bind(
                        () -> entity.configValue(LOGIC_GATE_MODE),
                        value -> {
                            entity.setConfigValue(LOGIC_GATE_MODE, value);
                            // Pushes the new mode to the block state right after storing it.
                            // Without this, the block's GATE property would keep showing the old
                            // mode.
                            syncLogicGateBlockState(entity);
                        }
                );
        // Runs once when the schema is built, so a stored mode that disagrees with the GATE
        // property is applied without waiting for a change.
        syncLogicGateBlockState(entity);
    }

    /**
     * Registers a single command, which writes LOGIC_GATE_MODE through the field declared in
     * defineLogicGateState.
     */
    private static void defineLogicGateCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_LOGIC_GATE_MODE, LOGIC_GATE_MODE);
    }

    /**
     * Builds a control page with one option selector listing the four modes AND, OR, NOT and XOR,
     * each with its own label and tooltip. Choosing one sends SET_LOGIC_GATE_MODE.
     */
    private static void defineLogicGateUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("logic_gate", SynaxisUiText.text("cimulink.logic_gate.group.logic_gate"))
                .option(LOGIC_GATE_MODE, LogicGateMode.class)
                    .id("mode")
                    .label(SynaxisUiText.text("cimulink.common.field.mode"))
                    .labelTooltipKey("cimulink.logic_gate.field.mode.label_tooltip")
                    .valueTooltipKey("cimulink.logic_gate.field.mode.value_tooltip")
                    .optionLabel(LogicGateMode.AND, SynaxisUiText.text("cimulink.logic_gate.option.and"))
                    .optionTooltipKey(LogicGateMode.AND, "cimulink.logic_gate.option.and.tooltip")
                    .optionLabel(LogicGateMode.OR, SynaxisUiText.text("cimulink.logic_gate.option.or"))
                    .optionTooltipKey(LogicGateMode.OR, "cimulink.logic_gate.option.or.tooltip")
                    .optionLabel(LogicGateMode.NOT, SynaxisUiText.text("cimulink.logic_gate.option.not"))
                    .optionTooltipKey(LogicGateMode.NOT, "cimulink.logic_gate.option.not.tooltip")
                    .optionLabel(LogicGateMode.XOR, SynaxisUiText.text("cimulink.logic_gate.option.xor"))
                    .optionTooltipKey(LogicGateMode.XOR, "cimulink.logic_gate.option.xor.tooltip")
                    .command(SET_LOGIC_GATE_MODE);
    }

    /**
     * Copies the stored mode, or AND when none is set, into the block state's GATE property.
     */
    private static void syncLogicGateBlockState(CimulinkEndpointBlockEntity entity) {
        // Only the server writes block state. With no level yet, or on the client, the method
        // returns without doing anything.
        if (entity.getLevel() == null || entity.getLevel().isClientSide()) {
            return;
        }
        BlockState state = entity.getBlockState();
        // Returns early for a block state without a GATE property, since getValue and setValue
        // need the property to be present.
        if (!state.hasProperty(CimulinkLogicGateBlock.GATE)) {
            return;
        }
        LogicGateMode mode = entity.configValueOr(LOGIC_GATE_MODE, LOGIC_GATE_MODE.fallback());
        // Writes only when the value differs, using flag 3, which in Minecraft notifies neighbours
        // and sends the update to clients. Skipping equal values avoids a block update each time
        // the schema is built.
        if (state.getValue(CimulinkLogicGateBlock.GATE) != mode) {
            entity.getLevel().setBlock(entity.getBlockPos(), state.setValue(CimulinkLogicGateBlock.GATE, mode), 3);
        }
    }

    /**
     * Builds the component config from live state: the input count, the reduce mode, all six
     * invert flags in index order, and the output invert. The invert list always has six entries,
     * whatever the input count.
     */
    private static FlexibleBooleanConfig flexibleBooleanConfig(CimulinkEndpointBlockEntity entity) {
        return new FlexibleBooleanConfig(
                entity.getState(FLEXIBLE_BOOLEAN_INPUT_COUNT),
                entity.getState(FLEXIBLE_BOOLEAN_REDUCE_MODE),
                FLEXIBLE_BOOLEAN_INPUT_INVERTS.stream().map(entity::getState).toList(),
                entity.getState(FLEXIBLE_BOOLEAN_OUTPUT_INVERT)
        );
    }

    /**
     * Each field is declared persistent, editable and UI-synced, then passed to entity.bindConfig
     * under the same key. Only the input count has a validator (non-null, 2 to 6), so setting it
     * to 1 or 7 fails validation. The other fields carry no validator.
     */
    private static void defineFlexibleBooleanState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(builder
                .field(FLEXIBLE_BOOLEAN_INPUT_COUNT)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && value >= 2 && value <= 6), FLEXIBLE_BOOLEAN_INPUT_COUNT);
        entity.bindConfig(builder
                .field(FLEXIBLE_BOOLEAN_REDUCE_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI), FLEXIBLE_BOOLEAN_REDUCE_MODE);
        // One field per invert key, in list order, so field i matches input i.
        for (StateKey<Boolean> invert : FLEXIBLE_BOOLEAN_INPUT_INVERTS) {
            entity.bindConfig(builder.field(invert).persistent().editable().sync(SyncTarget.UI), invert);
        }
        entity.bindConfig(builder.field(FLEXIBLE_BOOLEAN_OUTPUT_INVERT).persistent().editable().sync(SyncTarget.UI), FLEXIBLE_BOOLEAN_OUTPUT_INVERT);
    }

    /**
     * Registers a set command for every field, pairing the invert commands with their keys by
     * index. It also adds handlers that step the input count up or down by one.
     */
    private static void defineFlexibleBooleanCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_FLEXIBLE_BOOLEAN_INPUT_COUNT, FLEXIBLE_BOOLEAN_INPUT_COUNT);
        commands.registerSetField(SET_FLEXIBLE_BOOLEAN_REDUCE_MODE, FLEXIBLE_BOOLEAN_REDUCE_MODE);
        for (int i = 0; i < FLEXIBLE_BOOLEAN_INPUT_INVERTS.size(); i++) {
            commands.registerSetField(SET_FLEXIBLE_BOOLEAN_INPUT_INVERTS.get(i), FLEXIBLE_BOOLEAN_INPUT_INVERTS.get(i));
        }
        commands.registerSetField(SET_FLEXIBLE_BOOLEAN_OUTPUT_INVERT, FLEXIBLE_BOOLEAN_OUTPUT_INVERT);
        commands.register(ADD_FLEXIBLE_BOOLEAN_INPUT, (context, argument) -> {
            // Checks that the count is editable before reading or writing it.
            context.requireEditable(FLEXIBLE_BOOLEAN_INPUT_COUNT);
            // Adds one but never exceeds 6. A count of 3 becomes 4, and a count of 6 stays 6, so
            // the value stays inside the validator's range.
            context.blockEntity().state().set(
                    FLEXIBLE_BOOLEAN_INPUT_COUNT,
                    Math.min(6, context.blockEntity().state().get(FLEXIBLE_BOOLEAN_INPUT_COUNT) + 1)
            );
        });
        commands.register(REMOVE_FLEXIBLE_BOOLEAN_INPUT, (context, argument) -> {
            context.requireEditable(FLEXIBLE_BOOLEAN_INPUT_COUNT);
            // Subtracts one but never goes below 2. A count of 5 becomes 4, and 2 stays 2. The
            // invert flags of inputs that become inactive keep their values.
            context.blockEntity().state().set(
                    FLEXIBLE_BOOLEAN_INPUT_COUNT,
                    Math.max(2, context.blockEntity().state().get(FLEXIBLE_BOOLEAN_INPUT_COUNT) - 1)
            );
        });
    }

    /**
     * Lays out the flexible gate controls in this order: a reduce mode selector, an input count
     * field with add and remove buttons, an output invert toggle, then one invert toggle for each
     * possible input.
     */
    private static void defineFlexibleBooleanUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("flexible_gate", SynaxisUiText.text("cimulink.flexible_boolean.group.flexible_gate"));
        // Only AND and OR receive labels and tooltips here, and they use the common option texts
        // rather than gate-specific ones.
        ui.option(FLEXIBLE_BOOLEAN_REDUCE_MODE, BooleanReduceMode.class)
                .id("reduce_mode")
                .label(SynaxisUiText.text("cimulink.flexible_boolean.field.reduce_mode"))
                .labelTooltipKey("cimulink.flexible_boolean.field.reduce_mode.label_tooltip")
                .valueTooltipKey("cimulink.flexible_boolean.field.reduce_mode.value_tooltip")
                .optionLabel(BooleanReduceMode.AND, SynaxisUiText.text("cimulink.common.option.and"))
                .optionTooltipKey(BooleanReduceMode.AND, "cimulink.common.option.and.tooltip")
                .optionLabel(BooleanReduceMode.OR, SynaxisUiText.text("cimulink.common.option.or"))
                .optionTooltipKey(BooleanReduceMode.OR, "cimulink.common.option.or.tooltip")
                .command(SET_FLEXIBLE_BOOLEAN_REDUCE_MODE);
        ui.number(FLEXIBLE_BOOLEAN_INPUT_COUNT)
                .id("input_count")
                .label(SynaxisUiText.text("cimulink.common.field.inputs"))
                .labelTooltipKey("cimulink.flexible_boolean.field.input_count.label_tooltip")
                .valueTooltipKey("cimulink.flexible_boolean.field.input_count.value_tooltip")
                .command(SET_FLEXIBLE_BOOLEAN_INPUT_COUNT);
        ui.action("add_input")
                .label(SynaxisUiText.text("cimulink.common.action.add_input"))
                .labelTooltipKey("cimulink.common.action.add_input.label_tooltip")
                .valueTooltipKey("cimulink.common.action.add_input.value_tooltip")
                .command(ADD_FLEXIBLE_BOOLEAN_INPUT);
        ui.action("remove_input")
                .label(SynaxisUiText.text("cimulink.common.action.remove_input"))
                .labelTooltipKey("cimulink.common.action.remove_input.label_tooltip")
                .valueTooltipKey("cimulink.common.action.remove_input.value_tooltip")
                .command(REMOVE_FLEXIBLE_BOOLEAN_INPUT);
        ui.toggle(FLEXIBLE_BOOLEAN_OUTPUT_INVERT)
                .id("output_invert")
                .label(SynaxisUiText.text("cimulink.flexible_boolean.field.invert_output"))
                .labelTooltipKey("cimulink.flexible_boolean.field.output_invert.label_tooltip")
                .valueTooltipKey("cimulink.flexible_boolean.field.output_invert.value_tooltip")
                .command(SET_FLEXIBLE_BOOLEAN_OUTPUT_INVERT);
        // A second group is opened before the input invert toggles are added.
        ui.group("input_invert", SynaxisUiText.text("cimulink.flexible_boolean.group.input_invert"));
        // All six toggles are always added. Which ones are visible is decided by the behavior
        // below, not by adding or removing widgets.
        for (int i = 0; i < FLEXIBLE_BOOLEAN_INPUT_INVERTS.size(); i++) {
            // The zero-based index i is passed as an argument to the label and tooltip texts, and
            // also forms the widget id input_invert_i.
            ui.toggle(FLEXIBLE_BOOLEAN_INPUT_INVERTS.get(i))
                    .id("input_invert_" + i)
                    .label(SynaxisUiText.text("cimulink.flexible_boolean.field.invert_input", i))
                    .labelTooltipKey("cimulink.flexible_boolean.field.input_invert.label_tooltip", i)
                    .valueTooltipKey("cimulink.flexible_boolean.field.input_invert.value_tooltip", i)
                    .command(SET_FLEXIBLE_BOOLEAN_INPUT_INVERTS.get(i));
            // Shows toggle i only while the input count is at least i + 1. With 3 inputs, toggles
            // 0, 1 and 2 are shown and 3 to 5 are hidden. The id given here must match the
            // toggle's id above.
            ui.behavior(LdLibUiBehaviors.showWhenAtLeast(FLEXIBLE_BOOLEAN_INPUT_COUNT, i + 1, "input_invert_" + i));
        }
    }

    /**
     * Enum codec for the reduce mode, with AND given as its fallback value.
     */
    private static final Codec<BooleanReduceMode> BOOLEAN_REDUCE_MODE_CODEC =
            CimulinkKindSupport.enumCodec(BooleanReduceMode.class, BooleanReduceMode.AND);
    /**
     * These reduce-mode fields sit below the methods that read them. Static initializers run in
     * textual order, so these fields hold values only after class initialization has passed these
     * lines.
     */
    public static final StateKey<BooleanReduceMode> FLEXIBLE_BOOLEAN_REDUCE_MODE = StateKey.codec(
            Synaxis.id("cimulink/flexible_boolean/reduce_mode"),
            BOOLEAN_REDUCE_MODE_CODEC,
            BooleanReduceMode.AND
    );
    /**
     * Command that writes FLEXIBLE_BOOLEAN_REDUCE_MODE. It is registered in
     * defineFlexibleBooleanCommands and sent by the reduce mode selector.
     */
    public static final CommandKey<BooleanReduceMode> SET_FLEXIBLE_BOOLEAN_REDUCE_MODE = CommandKey.fromState(
            Synaxis.id("cimulink/flexible_boolean/set_reduce_mode"),
            FLEXIBLE_BOOLEAN_REDUCE_MODE
    );
}
