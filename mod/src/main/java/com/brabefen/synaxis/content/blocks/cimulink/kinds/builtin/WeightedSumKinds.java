/*
 * Defines the weighted-sum endpoint block kind. It declares state keys for a signal mode, an input
 * count and six weights, plus one set-command per key and two commands that step the count by one.
 * The four callbacks passed to CimulinkKindSupport.configurable work together: state definition
 * registers every key as persistent, editable, UI-synced config bound to the entity; command
 * definition wires the set and step commands; UI definition lays out a control page and a ports
 * page; and the config callback reads the current state into a WeightedSumConfig. The weight state
 * list and weight command list are index-aligned, so entry i of one always pairs with entry i of
 * the other.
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

public final class WeightedSumKinds {

    /**
     * Number of active inputs, default 1; the validator, the UI range and the add/remove commands
     * all keep it between 1 and 6.
     */
    public static final StateKey<Integer> WEIGHTED_SUM_INPUT_COUNT =
            StateKey.integer(Synaxis.id("cimulink/weighted_sum/input_count"), 1);
    public static final CommandKey<Integer> SET_WEIGHTED_SUM_INPUT_COUNT =
            CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_input_count"), WEIGHTED_SUM_INPUT_COUNT);
    /**
     * Weights 0 to 5 all default to 1.0, so a freshly placed block sums its inputs unscaled until
     * edited.
     */
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_0 =
            StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_0"), 1.0D);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_0 =
            CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_0"), WEIGHTED_SUM_WEIGHT_0);
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_1 =
            StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_1"), 1.0D);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_1 =
            CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_1"), WEIGHTED_SUM_WEIGHT_1);
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_2 =
            StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_2"), 1.0D);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_2 =
            CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_2"), WEIGHTED_SUM_WEIGHT_2);
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_3 =
            StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_3"), 1.0D);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_3 =
            CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_3"), WEIGHTED_SUM_WEIGHT_3);
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_4 =
            StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_4"), 1.0D);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_4 =
            CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_4"), WEIGHTED_SUM_WEIGHT_4);
    public static final StateKey<Double> WEIGHTED_SUM_WEIGHT_5 =
            StateKey.doubleKey(Synaxis.id("cimulink/weighted_sum/weight_5"), 1.0D);
    public static final CommandKey<Double> SET_WEIGHTED_SUM_WEIGHT_5 =
            CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_weight_5"), WEIGHTED_SUM_WEIGHT_5);
    /**
     * The callbacks read WEIGHTED_SUM_MODE, WEIGHTED_SUM_WEIGHTS and SET_WEIGHTED_SUM_WEIGHTS,
     * which are declared further down and assigned only after this line during static
     * initialization, so they depend on being invoked after class initialization finishes.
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
     * Must keep the same order and length as WEIGHTED_SUM_WEIGHTS, because command registration
     * and the UI loop pair entry i of this list with entry i of that one.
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
     * These carry a Unit payload because they take no value; their handlers step the stored count
     * up or down by one instead.
     */
    public static final CommandKey<Unit> ADD_WEIGHTED_SUM_INPUT =
            CommandKey.of(Synaxis.id("cimulink/weighted_sum/add_input"), SynaxisCodecs.UNIT);
    public static final CommandKey<Unit> REMOVE_WEIGHTED_SUM_INPUT =
            CommandKey.of(Synaxis.id("cimulink/weighted_sum/remove_input"), SynaxisCodecs.UNIT);

    private static final List<StateKey<Double>> WEIGHTED_SUM_WEIGHTS = List.of(
            WEIGHTED_SUM_WEIGHT_0,
            WEIGHTED_SUM_WEIGHT_1,
            WEIGHTED_SUM_WEIGHT_2,
            WEIGHTED_SUM_WEIGHT_3,
            WEIGHTED_SUM_WEIGHT_4,
            WEIGHTED_SUM_WEIGHT_5
    );

    /**
     * Built by CimulinkKindSupport.enumCodec with REAL, which is also the default of the mode
     * state key below.
     */
    private static final Codec<WeightedSignalMode> WEIGHTED_SIGNAL_MODE_CODEC =
            CimulinkKindSupport.enumCodec(WeightedSignalMode.class, WeightedSignalMode.REAL);

    public static final StateKey<WeightedSignalMode> WEIGHTED_SUM_MODE =
            StateKey.codec(Synaxis.id("cimulink/weighted_sum/mode"), WEIGHTED_SIGNAL_MODE_CODEC, WeightedSignalMode.REAL);
    public static final CommandKey<WeightedSignalMode> SET_WEIGHTED_SUM_MODE =
            CommandKey.fromState(Synaxis.id("cimulink/weighted_sum/set_mode"), WEIGHTED_SUM_MODE);

    private WeightedSumKinds() {
    }

    /**
     * Snapshots current state in the order mode, count, weights. The weight list always holds all
     * six values in index order, whatever the count; with a count of 2 it still contains weights 0
     * through 5, and only the count says how many apply.
     */
    private static WeightedSumConfig weightedSumConfig(CimulinkEndpointBlockEntity entity) {
        return new WeightedSumConfig(
                entity.getState(WEIGHTED_SUM_MODE),
                entity.getState(WEIGHTED_SUM_INPUT_COUNT),
                WEIGHTED_SUM_WEIGHTS.stream().map(entity::getState).toList()
        );
    }

    /**
     * Each field is bound with bindConfig under its own key, so editing the state also updates the
     * bound config.
     */
    private static void defineWeightedSumState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(builder.field(WEIGHTED_SUM_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI), WEIGHTED_SUM_MODE);
        // The validator rejects null and anything outside 1 to 6, so values such as 0 or 7 are
        // refused.
        entity.bindConfig(builder.field(WEIGHTED_SUM_INPUT_COUNT)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && value >= 1 && value <= 6), WEIGHTED_SUM_INPUT_COUNT);
        // Every weight gets the same treatment; the validator rejects null, NaN and both
        // infinities, while negative and zero weights pass.
        for (StateKey<Double> weight : WEIGHTED_SUM_WEIGHTS) {
            entity.bindConfig(builder.field(weight)
                    .persistent()
                    .editable()
                    .sync(SyncTarget.UI)
                    .validate(value -> value != null && Double.isFinite(value)), weight);
        }
    }

    /**
     * Registers a plain set-command for the mode, the count and each weight, then the two step
     * commands for the count.
     */
    private static void defineWeightedSumCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_WEIGHTED_SUM_MODE, WEIGHTED_SUM_MODE);
        commands.registerSetField(SET_WEIGHTED_SUM_INPUT_COUNT, WEIGHTED_SUM_INPUT_COUNT);
        // Relies on the two weight lists being index-aligned; a mismatch would bind a command to
        // the wrong weight.
        for (int i = 0; i < WEIGHTED_SUM_WEIGHTS.size(); i++) {
            commands.registerSetField(SET_WEIGHTED_SUM_WEIGHTS.get(i), WEIGHTED_SUM_WEIGHTS.get(i));
        }
        commands.register(ADD_WEIGHTED_SUM_INPUT, (context, ignored) -> {
            // Checked before writing, so a non-editable count refuses the step rather than
            // changing it.
            context.requireEditable(WEIGHTED_SUM_INPUT_COUNT);
            // Math.min caps the result at the validator's upper bound, so 3 becomes 4 while 6
            // stays 6 instead of reaching 7.
            context.blockEntity().state().set(
                    WEIGHTED_SUM_INPUT_COUNT,
                    Math.min(6, context.blockEntity().state().get(WEIGHTED_SUM_INPUT_COUNT) + 1)
            );
        });
        commands.register(REMOVE_WEIGHTED_SUM_INPUT, (context, ignored) -> {
            context.requireEditable(WEIGHTED_SUM_INPUT_COUNT);
            // Math.max keeps the count from falling below 1, so 2 becomes 1 and 1 stays 1.
            context.blockEntity().state().set(
                    WEIGHTED_SUM_INPUT_COUNT,
                    Math.max(1, context.blockEntity().state().get(WEIGHTED_SUM_INPUT_COUNT) - 1)
            );
        });
    }

    /**
     * Widgets attach to the most recently opened page and group, so the call order here decides
     * where each widget appears.
     */
    private static void defineWeightedSumUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("weighted_sum", SynaxisUiText.text("cimulink.weighted_sum.group.weighted_sum"));
        ui.option(WEIGHTED_SUM_MODE, WeightedSignalMode.class)
                .id("mode")
                .label(SynaxisUiText.text("cimulink.common.field.signal_mode"))
                .labelTooltipKey("cimulink.weighted_sum.field.mode.label_tooltip")
                .valueTooltipKey("cimulink.weighted_sum.field.mode.value_tooltip")
                .optionLabel(WeightedSignalMode.REAL, SynaxisUiText.text("cimulink.common.option.real"))
                .optionTooltipKey(WeightedSignalMode.REAL, "cimulink.common.option.real.tooltip")
                .optionLabel(WeightedSignalMode.VEC3, SynaxisUiText.text("cimulink.common.option.vec3"))
                .optionTooltipKey(WeightedSignalMode.VEC3, "cimulink.common.option.vec3.tooltip")
                .command(SET_WEIGHTED_SUM_MODE);
        ui.group("weights", SynaxisUiText.text("cimulink.weighted_sum.group.weights"));
        for (int i = 0; i < WEIGHTED_SUM_WEIGHTS.size(); i++) {
            // Each weight field gets the id "weight_" plus its index, and the same ids are
            // referenced by the visibility and gap behaviors below, so renaming one requires
            // renaming the others.
            ui.number(WEIGHTED_SUM_WEIGHTS.get(i))
                    .id("weight_" + i)
                    .label(SynaxisUiText.text("cimulink.weighted_sum.field.weight", i))
                    .labelTooltipKey("cimulink.weighted_sum.field.weight.label_tooltip", i)
                    .valueTooltipKey("cimulink.weighted_sum.field.weight.value_tooltip", i)
                    .format("%.3f")
                    .command(SET_WEIGHTED_SUM_WEIGHTS.get(i));
        }
        ui.page("ports", SynaxisUiText.text("cimulink.common.page.ports"))
                .group("inputs", SynaxisUiText.text("cimulink.common.group.inputs"));
        // The widget's 1 to 6 range matches the state validator's bounds.
        ui.number(WEIGHTED_SUM_INPUT_COUNT)
                .id("input_count")
                .label(SynaxisUiText.text("cimulink.common.field.inputs"))
                .labelTooltipKey("cimulink.weighted_sum.field.input_count.label_tooltip")
                .valueTooltipKey("cimulink.weighted_sum.field.input_count.value_tooltip")
                .range(1.0D, 6.0D)
                .command(SET_WEIGHTED_SUM_INPUT_COUNT);
        ui.action("add_input")
                .label(SynaxisUiText.text("cimulink.common.action.add_input"))
                .labelTooltipKey("cimulink.common.action.add_input.label_tooltip")
                .valueTooltipKey("cimulink.common.action.add_input.value_tooltip")
                .command(ADD_WEIGHTED_SUM_INPUT);
        ui.action("remove_input")
                .label(SynaxisUiText.text("cimulink.common.action.remove_input"))
                .labelTooltipKey("cimulink.common.action.remove_input.label_tooltip")
                .valueTooltipKey("cimulink.common.action.remove_input.value_tooltip")
                .command(REMOVE_WEIGHTED_SUM_INPUT);
        // Weight i is shown only while the count is at least i + 1; with a count of 3, weight_0 to
        // weight_2 are visible and weight_3 to weight_5 are hidden.
        for (int i = 0; i < WEIGHTED_SUM_WEIGHTS.size(); i++) {
            ui.behavior(LdLibUiBehaviors.showWhenAtLeast(WEIGHTED_SUM_INPUT_COUNT, i + 1, "weight_" + i));
        }
        // Targets the weights group by its id, built from the page and group names, along with the
        // six weight field ids; these strings must match the ids assigned above.
        ui.behavior(LdLibUiBehaviors.setGap(2.0F,
                "page_control_group_weights",
                "weight_0",
                "weight_1",
                "weight_2",
                "weight_3",
                "weight_4",
                "weight_5"
        ));
    }
}
