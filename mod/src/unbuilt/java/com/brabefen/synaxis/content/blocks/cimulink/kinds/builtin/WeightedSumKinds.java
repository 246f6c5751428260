/*
 * Defines the weighted-sum Cimulink endpoint kind: one state key for the signal mode, one for the
 * active input count and six for per-input weights, each paired with a command key that sets it.
 * defineWeightedSumState registers these fields on a block entity as persistent, editable and
 * synced to the UI. defineWeightedSumCommands wires the set commands plus add/remove steppers that
 * write those same fields. weightedSumConfig reads the stored values back into a WeightedSumConfig
 * for the component. defineWeightedSumUi builds a weights page and a ports page whose controls
 * send those commands, and hides weight rows above the input count.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumConfig;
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
 * Holder for static keys and the kind; the private constructor keeps it from being instantiated.
 */
public final class WeightedSumKinds {
    /**
     * Defaults to one input; the validator, the UI range and the add/remove clamps all keep it
     * between 1 and 6.
     */
    public static final StateKey<Integer> WEIGHTED_SUM_INPUT_COUNT = StateKey.integer(Synaxis.id("cimulink/weighted_sum/input_count"), 1);
    public static final CommandKey<Integer> SET_WEIGHTED_SUM_INPUT_COUNT = CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_input_count"), WEIGHTED_SUM_INPUT_COUNT);
    /**
     * Six weight slots exist whatever the input count, each defaulting to 1.0; slot number matches
     * its index in WEIGHTED_SUM_WEIGHTS.
     */
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_0 = StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_0"), 1.0);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_0 = CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_0"), WEIGHTED_SUM_WEIGHT_0);
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_1 = StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_1"), 1.0);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_1 = CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_1"), WEIGHTED_SUM_WEIGHT_1);
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_2 = StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_2"), 1.0);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_2 = CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_2"), WEIGHTED_SUM_WEIGHT_2);
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_3 = StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_3"), 1.0);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_3 = CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_3"), WEIGHTED_SUM_WEIGHT_3);
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_4 = StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_4"), 1.0);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_4 = CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_4"), WEIGHTED_SUM_WEIGHT_4);
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_5 = StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_5"), 1.0);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_5 = CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_5"), WEIGHTED_SUM_WEIGHT_5);

    /**
     * Passes the callbacks below to the kind: one for the config snapshot, then one each for state
     * schema, command registry and UI schema.
     */
    public static final CimulinkEndpointBlockKind WEIGHTED_SUM = CimulinkKindSupport.configurable(
            "cimulink_weighted_sum",
            "Weighted Sum",
            CimulinkKindSupport.minecraftTexture("block/smooth_stone"),
            WeightedSumComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            WeightedSumKinds::weightedSumConfig,
            WeightedSumKinds::defineWeightedSumState,
            WeightedSumKinds::defineWeightedSumCommands,
            WeightedSumKinds::defineWeightedSumUi
    );
    /**
     * Parallel to WEIGHTED_SUM_WEIGHTS: entry i sets weight i. The loops in
     * defineWeightedSumCommands and defineWeightedSumUi index both lists with the same i, so order
     * and length must stay matched.
     */
    private static final List<CommandKey<Double>> SET_WEIGHTED_SUM_WEIGHTS = List.of(
            SET_WEIGHTED_SUM_WEIGHT_0,
            SET_WEIGHTED_SUM_WEIGHT_1,
            SET_WEIGHTED_SUM_WEIGHT_2,
            SET_WEIGHTED_SUM_WEIGHT_3,
            SET_WEIGHTED_SUM_WEIGHT_4,
            SET_WEIGHTED_SUM_WEIGHT_5
    );
    /**
     * Unit-payload commands that move the input count by one; their handlers clamp the result to
     * 1..6.
     */
    public static final CommandKey<Unit> ADD_WEIGHTED_SUM_INPUT = CommandKey.of(Synaxis.id("cimulink/weighted_sum/add_input"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> REMOVE_WEIGHTED_SUM_INPUT = CommandKey.of(Synaxis.id("cimulink/weighted_sum/remove_input"), SynaxisCodecs.UNIT);
    /**
     * Order defines weight order in the config, so entry 0 becomes the first weight in the list
     * handed to WeightedSumConfig.
     */
    private static final List<StateKey<Double>> WEIGHTED_SUM_WEIGHTS = List.of(
            WEIGHTED_SUM_WEIGHT_0,
            WEIGHTED_SUM_WEIGHT_1,
            WEIGHTED_SUM_WEIGHT_2,
            WEIGHTED_SUM_WEIGHT_3,
            WEIGHTED_SUM_WEIGHT_4,
            WEIGHTED_SUM_WEIGHT_5
    );
    /**
     * The enum codec is given REAL, the same value used as the mode state's default below.
     */
    private static final Codec<WeightedSignalMode> WEIGHTED_SIGNAL_MODE_CODEC =
            CimulinkKindSupport.enumCodec(WeightedSignalMode.class, WeightedSignalMode.REAL);

    public static final StateKey<WeightedSignalMode> WEIGHTED_SUM_MODE = StateKey.codec(Synaxis.id("cimulink/weighted_sum/mode"), WEIGHTED_SIGNAL_MODE_CODEC, WeightedSignalMode.REAL);
    public static final CommandKey<WeightedSignalMode> SET_WEIGHTED_SUM_MODE = CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_mode"), WEIGHTED_SUM_MODE);

    private WeightedSumKinds() {
    }

    /**
     * Snapshots the current state into a config. All six weights are always read, so an input
     * count of 2 still yields a six-element weight list.
     */
    private static WeightedSumConfig weightedSumConfig(CimulinkEndpointBlockEntity blockEntity) {
        return new WeightedSumConfig(
                blockEntity.getState(WEIGHTED_SUM_MODE),
                blockEntity.getState(WEIGHTED_SUM_INPUT_COUNT),
                WEIGHTED_SUM_WEIGHTS.stream().map(blockEntity::getState).toList()
        );
    }

    /**
     * Every field is bound as persistent, editable and UI-synced. Validators reject null, an input
     * count outside 1..6, and weights that are NaN or infinite; the mode field has no validator.
     */
    private static void defineWeightedSumState(CimulinkEndpointBlockEntity blockEntity, StateSchema.Builder state) {
        blockEntity.bindConfig(state.field(WEIGHTED_SUM_MODE).persistent().editable().sync(SyncTarget.UI), WEIGHTED_SUM_MODE);
        blockEntity.bindConfig(state.field(WEIGHTED_SUM_INPUT_COUNT)
                .persistent().editable().sync(SyncTarget.UI)
                .validate(value -> value != null && value >= 1 && value <= 6), WEIGHTED_SUM_INPUT_COUNT);
        // One binding per weight slot, each with its own finiteness check.
        for (StateKey<Double> weight : WEIGHTED_SUM_WEIGHTS) {
            blockEntity.bindConfig(state.field(weight)
                    .persistent().editable().sync(SyncTarget.UI)
                    .validate(value -> value != null && Double.isFinite(value)), weight);
        }
    }

    /**
     * Plain set commands map one-to-one to fields; add and remove compute the new count from the
     * current value instead of taking it from the payload.
     */
    private static void defineWeightedSumCommands(CimulinkEndpointBlockEntity block, CommandRegistry commands) {
        commands.registerSetField(SET_WEIGHTED_SUM_MODE, WEIGHTED_SUM_MODE);
        commands.registerSetField(SET_WEIGHTED_SUM_INPUT_COUNT, WEIGHTED_SUM_INPUT_COUNT);
        // Index i pairs the setter and field at the same position in the two parallel lists.
        for (int i = 0; i < WEIGHTED_SUM_WEIGHTS.size(); i++) {
            commands.registerSetField(SET_WEIGHTED_SUM_WEIGHTS.get(i), WEIGHTED_SUM_WEIGHTS.get(i));
        }
        commands.register(ADD_WEIGHTED_SUM_INPUT, (context, payload) -> {
            // Checks that the count field is editable before writing, matching the check on the
            // plain set command's field.
            context.requireEditable(WEIGHTED_SUM_INPUT_COUNT);
            // Caps at 6: a count of 3 becomes 4, while 6 stays 6.
            context.blockEntity().state().set(
                    WEIGHTED_SUM_INPUT_COUNT,
                    Math.min(6, context.blockEntity().state().get(WEIGHTED_SUM_INPUT_COUNT) + 1)
            );
        });
        commands.register(REMOVE_WEIGHTED_SUM_INPUT, (context, payload) -> {
            context.requireEditable(WEIGHTED_SUM_INPUT_COUNT);
            // Floors at 1: a count of 4 becomes 3, while 1 stays 1.
            context.blockEntity().state().set(
                    WEIGHTED_SUM_INPUT_COUNT,
                    Math.max(1, context.blockEntity().state().get(WEIGHTED_SUM_INPUT_COUNT) - 1)
            );
        });
    }

    /**
     * Weights page first, ports page second; widget ids given here are referenced by the behaviors
     * at the end.
     */
    private static void defineWeightedSumUi(CimulinkEndpointBlockEntity block, UiSchema.Builder ui) {
        ui.page("weights", SynaxisUiText.text("cimulink.weighted_sum.page.weights"))
                .group("weighted_sum", SynaxisUiText.text("cimulink.weighted_sum.group.weighted_sum"));
        // Mode dropdown with a label for each of the two enum values, REAL and VEC3, sending
        // SET_WEIGHTED_SUM_MODE.
        ui.option(WEIGHTED_SUM_MODE, WeightedSignalMode.class)
                .id("mode")
                .label(SynaxisUiText.text("cimulink.common.field.signal_mode"))
                .optionLabel(WeightedSignalMode.REAL, SynaxisUiText.text("cimulink.common.option.real"))
                .optionLabel(WeightedSignalMode.VEC3, SynaxisUiText.text("cimulink.common.option.vec3"))
                .command(SET_WEIGHTED_SUM_MODE);
        ui.group("weights", SynaxisUiText.text("cimulink.weighted_sum.group.weights"));
        // One number row per weight slot with id "weight_i", shown to three decimals; the label
        // text receives the slot index as an argument.
        for (int i = 0; i < WEIGHTED_SUM_WEIGHTS.size(); i++) {
            ui.number(WEIGHTED_SUM_WEIGHTS.get(i))
                    .id("weight_" + i)
                    .label(SynaxisUiText.text("cimulink.weighted_sum.field.weight", i))
                    .format("%.3f")
                    .command(SET_WEIGHTED_SUM_WEIGHTS.get(i));
        }
        ui.page("ports", SynaxisUiText.text("cimulink.common.page.ports"))
                .group("inputs", SynaxisUiText.text("cimulink.common.group.inputs"));
        // The editor range of 1 to 6 matches the count validator and the add/remove clamps.
        ui.number(WEIGHTED_SUM_INPUT_COUNT)
                .id("input_count")
                .label(SynaxisUiText.text("cimulink.common.field.inputs"))
                .range(1.0, 6.0)
                .command(SET_WEIGHTED_SUM_INPUT_COUNT);
        // Buttons send unit commands; the handlers apply the clamping, not the UI.
        ui.action("add_input").label(SynaxisUiText.text("cimulink.common.action.add_input"))
                .command(ADD_WEIGHTED_SUM_INPUT);
        ui.action("remove_input").label(SynaxisUiText.text("cimulink.common.action.remove_input"))
                .command(REMOVE_WEIGHTED_SUM_INPUT);
        // Row weight_i shows only when the count is at least i + 1: with a count of 3, weight_0 to
        // weight_2 show and weight_3 to weight_5 stay hidden.
        for (int i = 0; i < WEIGHTED_SUM_WEIGHTS.size(); i++) {
            ui.behavior(LdLibUiBehaviors.showWhenAtLeast(WEIGHTED_SUM_INPUT_COUNT, i + 1, "weight_" + i));
        }
        // Sets a 2-unit gap on the group and the six weight rows; these hard-coded ids must change
        // with the row ids if the slot count changes.
        ui.behavior(LdLibUiBehaviors.setGap(2F,
                "page_weights_group_weights", "weight_0", "weight_1", "weight_2", "weight_3", "weight_4", "weight_5"));
    }
}
