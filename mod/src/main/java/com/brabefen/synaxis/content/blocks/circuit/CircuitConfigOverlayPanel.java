/*
 * Edits the configuration of whichever circuit component the shared CircuitEditorState has open
 * for configuration, as a fixed-size overlay panel placed absolutely on the editor canvas. The
 * constructor builds every possible row once: each widget's change callback turns its new value
 * into a fresh immutable config and passes it to the state. It then registers refreshFromState
 * with the state and runs it once. Each refresh hides all rows, shows the name row plus only the
 * rows that match the open component's kind or config type, and fills the widgets while the
 * syncing flag is set so that filling does not echo back as edits. Public input and output
 * components get a signal type selector instead of config rows, and any other config type shows a
 * single message row.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BooleanReduceMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ClockMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComparisonMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.DFlipFlopConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionKind;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Config;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ShifterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;

import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

/**
 * Rows are never added or removed after construction. Switching components only toggles row
 * visibility and rewrites widget values, so every widget and its callback lives as long as the
 * panel.
 */
final class CircuitConfigOverlayPanel extends UIElement {
    /**
     * WIDTH and HEIGHT set the panel size in layoutBase and also the room kept free when
     * refreshFromState clamps the panel inside the canvas.
     */
    private static final float WIDTH = 162f;
    private static final float HEIGHT = 190f;
    private static final float ROW_HEIGHT = 13f;
    private static final float LABEL_WIDTH = 50f;
    /**
     * A row needs LABEL_WIDTH 50 plus gap 2 plus FIELD_WIDTH 96, which is 148. That fits the 154
     * left inside WIDTH 162 after 4 of padding on each side.
     */
    private static final float FIELD_WIDTH = 96f;
    /**
     * Sets how many weight rows and input-invert rows are built, and is the upper bound given to
     * the weighted, function and boolean input count fields.
     */
    private static final int MAX_INDEXED_FIELDS = 6;

    private final CircuitEditorState state;
    /**
     * Used as the canvas size when the panel has no parent yet, or when the parent has not been
     * laid out (size of 1 or less).
     */
    private final float fallbackCanvasWidth;
    private final float fallbackCanvasHeight;

    private final Label title = label(Horizontal.LEFT);
    /**
     * Holds every ConfigRow in the order it was added, so refreshFromState can hide them all
     * before showing the ones the current config needs.
     */
    private final List<ConfigRow> rows = new ArrayList<>();

    /**
     * Edits rename the component whose id configComponentId reports at the moment of the edit, not
     * the id captured at refresh time.
     */
    private final TextField componentName = textField("circuit_config_component_name");
    /**
     * Only these four types are offered for public ports. signalTypeLabel can also label other
     * kinds.
     */
    private final Selector<SignalType> publicSignalType = selector(
        List.of(SignalType.REAL, SignalType.BOOLEAN, SignalType.VEC3, SignalType.QUATERNION),
        CircuitConfigOverlayPanel::signalTypeLabel
    );
    private final TextField realValue = doubleField("circuit_config_real_value");
    private final Selector<Boolean> boolValue = booleanSelector();
    private final Selector<GenericSignalMode> constantMode = enumSelector(GenericSignalMode.values(), CircuitConfigOverlayPanel::signalModeLabel);
    private final TextField constantRealValue = doubleField("circuit_config_constant_real");
    private final Selector<Boolean> constantBoolValue = booleanSelector();
    private final TextField constantX = doubleField("circuit_config_constant_x");
    private final TextField constantY = doubleField("circuit_config_constant_y");
    private final TextField constantZ = doubleField("circuit_config_constant_z");
    private final TextField constantW = doubleField("circuit_config_constant_w");
    private final Button constantNormalize = button(SynaxisUiText.text("cimulink.common.action.normalize"));
    private final Selector<WeightedSignalMode> weightedMode = enumSelector(WeightedSignalMode.values(), CircuitConfigOverlayPanel::signalModeLabel);
    private final TextField weightedInputCount = intField("circuit_config_weighted_inputs", 1, MAX_INDEXED_FIELDS);
    /**
     * Parallel to weightRows: index i in both lists belongs to weight i of a WeightedSumConfig.
     */
    private final List<TextField> weightFields = new ArrayList<>();
    private final Selector<FunctionKind> functionKind = enumSelector(FunctionKind.values(), kind -> SynaxisUiText.text("cimulink.function_dispatch.option.kind." + kind.name().toLowerCase(Locale.ROOT)));
    private final TextField functionInputCount = intField("circuit_config_function_inputs", 1, MAX_INDEXED_FIELDS);
    private final Selector<ComparisonMode> comparisonMode = enumSelector(ComparisonMode.values(), CircuitConfigOverlayPanel::comparisonModeLabel);
    private final TextField epsilon = doubleField("circuit_config_comparator_epsilon");
    private final Selector<BooleanReduceMode> reduceMode = enumSelector(BooleanReduceMode.values(), CircuitConfigOverlayPanel::reduceModeLabel);
    private final TextField booleanInputCount = intField("circuit_config_boolean_inputs", 2, MAX_INDEXED_FIELDS);
    private final Selector<Boolean> outputInvert = booleanSelector();
    /**
     * Parallel to inputInvertRows: index i in both lists belongs to input i of a
     * FlexibleBooleanConfig.
     */
    private final List<Selector<Boolean>> inputInvert = new ArrayList<>();
    private final Selector<GenericSignalMode> genericMode = enumSelector(GenericSignalMode.values(), CircuitConfigOverlayPanel::signalModeLabel);
    /**
     * The shifter delay field accepts integers from 0 to 64.
     */
    private final TextField delay = intField("circuit_config_shifter_delay", 0, 64);
    private final Selector<ClockMode> clockMode = enumSelector(ClockMode.values(), CircuitConfigOverlayPanel::clockModeLabel);
    private final Selector<FlipFlopMode> flipFlopMode = enumSelector(FlipFlopMode.values(), CircuitConfigOverlayPanel::flipFlopModeLabel);
    private final Selector<Boolean> initialValue = booleanSelector();
    private final Selector<VectorAdapterMode> vectorAdapterMode = enumSelector(VectorAdapterMode.values(), CircuitConfigOverlayPanel::vectorAdapterModeLabel);

    private final ConfigRow nameRow;
    private final ConfigRow publicSignalTypeRow;
    private final ConfigRow realRow;
    private final ConfigRow boolRow;
    private final ConfigRow constantModeRow;
    private final ConfigRow constantRealRow;
    private final ConfigRow constantBoolRow;
    private final ConfigRow constantXRow;
    private final ConfigRow constantYRow;
    private final ConfigRow constantZRow;
    private final ConfigRow constantWRow;
    private final ConfigRow constantNormalizeRow;
    private final ConfigRow weightedModeRow;
    private final ConfigRow weightedCountRow;
    private final List<ConfigRow> weightRows = new ArrayList<>();
    private final ConfigRow functionKindRow;
    private final ConfigRow functionCountRow;
    private final ConfigRow comparisonModeRow;
    private final ConfigRow epsilonRow;
    private final ConfigRow reduceModeRow;
    private final ConfigRow booleanCountRow;
    private final ConfigRow outputInvertRow;
    private final List<ConfigRow> inputInvertRows = new ArrayList<>();
    private final ConfigRow genericModeRow;
    private final ConfigRow delayRow;
    private final ConfigRow clockModeRow;
    private final ConfigRow flipFlopModeRow;
    private final ConfigRow initialValueRow;
    private final ConfigRow vectorAdapterModeRow;
    /**
     * Shown only by the default branch of refreshConfig, for config types this panel has no editor
     * for.
     */
    private final ConfigRow unsupportedRow;
    // Set while widgets are filled from state so their change callbacks do not write back.
    private boolean syncing;

    /**
     * Callbacks are wired before the rows are added, and rows are added in their display order,
     * because the panel is a column and children stack top to bottom. Refresh is registered last
     * and then run once, so the first visibility and position already match the state.
     */
    CircuitConfigOverlayPanel(CircuitEditorState state, float canvasWidth, float canvasHeight) {
        this.state = state;
        this.fallbackCanvasWidth = canvasWidth;
        this.fallbackCanvasHeight = canvasHeight;

        setId("circuit_config_overlay");
        // This is a placeholder position. Every refresh with an open component moves the panel
        // next to the state's anchor.
        layoutBase(8f, 8f);
        style(style -> style.backgroundTexture(panelBackground()));

        title.layout(layout -> {
            layout.widthPercent(100);
            layout.height(ROW_HEIGHT);
        });
        addChild(title);

        // Text responders fire on each keystroke, so renames and numeric edits reach the state
        // while the user is still typing.
        componentName.setTextResponder(value -> {
            if (!syncing) {
                state.renameComponent(state.configComponentId(), value);
            }
        });
        publicSignalType.setOnValueChanged(type -> {
            if (!syncing && type != null) {
                state.updatePublicPortType(state.configComponentId(), type);
            }
        });
        realValue.setTextResponder(value -> {
            if (!syncing) {
                // Text that does not parse yet, such as an empty field or a lone minus sign, is
                // skipped. The stored value stays as it was until the text parses.
                parseDouble(value).ifPresent(next -> updateConfig(new RealConstantConfig(next)));
            }
        });
        boolValue.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                updateConfig(new BoolConstantConfig(value));
            }
        });
        constantMode.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                // updateConstant applies the change only while the open component still holds a
                // ConstantConfig, and withSignalMode derives the new config from that current one.
                updateConstant(config -> config.withSignalMode(value));
            }
        });
        constantRealValue.setTextResponder(value -> {
            if (!syncing) {
                parseDouble(value).ifPresent(next -> updateConstant(config -> config.withRealValue(next)));
            }
        });
        constantBoolValue.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                updateConstant(config -> config.withBoolValue(value));
            }
        });
        constantX.setTextResponder(value -> {
            if (!syncing) {
                parseDouble(value).ifPresent(next -> updateConstant(config -> config.withX(next)));
            }
        });
        constantY.setTextResponder(value -> {
            if (!syncing) {
                parseDouble(value).ifPresent(next -> updateConstant(config -> config.withY(next)));
            }
        });
        constantZ.setTextResponder(value -> {
            if (!syncing) {
                parseDouble(value).ifPresent(next -> updateConstant(config -> config.withZ(next)));
            }
        });
        constantW.setTextResponder(value -> {
            if (!syncing) {
                parseDouble(value).ifPresent(next -> updateConstant(config -> config.withW(next)));
            }
        });
        // Normalize derives the new config from the current ConstantConfig with
        // ConstantConfig::normalized. The normalize row is shown only for VEC3 and QUATERNION
        // modes.
        constantNormalize.setOnClick(event -> {
            if (!syncing) {
                updateConstant(ConstantConfig::normalized);
            }
        });

        weightedMode.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                // The weighted sum config is rebuilt with the new mode while keeping the current
                // input count and weights list.
                updateWeighted(config -> new WeightedSumConfig(value, config.inputCount(), config.weights()));
            }
        });
        weightedInputCount.setTextResponder(value -> {
            if (!syncing) {
                // Changing the input count keeps the weights list as it is. refreshWeighted then
                // shows weight rows 0 to count minus 1, so lowering the count hides trailing
                // weights without removing them.
                parseInt(value).ifPresent(next -> updateWeighted(config -> new WeightedSumConfig(config.signalMode(), next, config.weights())));
            }
        });
        functionKind.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                // The current input count is carried over when the function kind changes, even for
                // kinds whose count row is hidden.
                updateFunction(config -> new FunctionDispatchConfig(value, config.inputCount()));
            }
        });
        functionInputCount.setTextResponder(value -> {
            if (!syncing) {
                parseInt(value).ifPresent(next -> updateFunction(config -> new FunctionDispatchConfig(config.kind(), next)));
            }
        });
        comparisonMode.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                updateComparator(config -> new RealComparatorConfig(value, config.epsilon()));
            }
        });
        epsilon.setTextResponder(value -> {
            if (!syncing) {
                parseDouble(value).ifPresent(next -> updateComparator(config -> new RealComparatorConfig(config.mode(), next)));
            }
        });
        reduceMode.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                // Each flexible boolean edit builds a new FlexibleBooleanConfig from the current
                // one, replacing only the field this widget controls.
                updateFlexibleBoolean(config -> new FlexibleBooleanConfig(config.inputCount(), value, config.inputInvert(), config.outputInvert()));
            }
        });
        booleanInputCount.setTextResponder(value -> {
            if (!syncing) {
                parseInt(value).ifPresent(next -> updateFlexibleBoolean(config -> new FlexibleBooleanConfig(next, config.reduceMode(), config.inputInvert(), config.outputInvert())));
            }
        });
        outputInvert.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                updateFlexibleBoolean(config -> new FlexibleBooleanConfig(config.inputCount(), config.reduceMode(), config.inputInvert(), value));
            }
        });
        // One signal selector serves both shifters and two-way multiplexers. The edit is
        // dispatched on the current config's type, and any other type ignores it.
        genericMode.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                ComponentConfig config = config();
                if (config instanceof ShifterConfig shifter) {
                    updateConfig(new ShifterConfig(value, shifter.delay(), shifter.clockMode()));
                } else if (config instanceof Mux2Config) {
                    updateConfig(new Mux2Config(value));
                }
            }
        });
        delay.setTextResponder(value -> {
            if (!syncing) {
                parseInt(value).ifPresent(next -> updateShifter(config -> new ShifterConfig(config.signalMode(), next, config.clockMode())));
            }
        });
        // The clock selector is shared by shifters and flip-flops. Each branch rebuilds its own
        // config type with the other fields copied from the current one.
        clockMode.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                ComponentConfig config = config();
                if (config instanceof ShifterConfig shifter) {
                    updateConfig(new ShifterConfig(shifter.signalMode(), shifter.delay(), value));
                } else if (config instanceof FlipFlopConfig flipFlop) {
                    updateConfig(new FlipFlopConfig(flipFlop.mode(), value, flipFlop.initialValue()));
                }
            }
        });
        flipFlopMode.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                updateFlipFlop(config -> new FlipFlopConfig(value, config.clockMode(), config.initialValue()));
            }
        });
        // The initial value selector is shared by D flip-flops and the general flip-flop config.
        // DFlipFlopConfig is tested first, matching its order in refreshConfig.
        initialValue.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                ComponentConfig config = config();
                if (config instanceof DFlipFlopConfig) {
                    updateConfig(new DFlipFlopConfig(value));
                } else if (config instanceof FlipFlopConfig flipFlop) {
                    updateConfig(new FlipFlopConfig(flipFlop.mode(), flipFlop.clockMode(), value));
                }
            }
        });
        vectorAdapterMode.setOnValueChanged(value -> {
            if (!syncing && value != null) {
                updateConfig(new VectorAdapterConfig(value));
            }
        });

        // Each addRow call appends a row both to rows and to the panel's children, so the order of
        // these calls is the vertical order on screen.
        nameRow = addRow(SynaxisUiText.text("common.field.name"), componentName);
        publicSignalTypeRow = addRow(SynaxisUiText.text("circuit.config.field.signal"), publicSignalType);
        realRow = addRow(SynaxisUiText.text("circuit.field.value"), realValue);
        boolRow = addRow(SynaxisUiText.text("circuit.field.value"), boolValue);
        constantModeRow = addRow(SynaxisUiText.text("cimulink.common.field.type"), constantMode);
        constantRealRow = addRow(SynaxisUiText.text("circuit.field.value"), constantRealValue);
        constantBoolRow = addRow(SynaxisUiText.text("circuit.field.value"), constantBoolValue);
        constantXRow = addRow(Component.literal("X"), constantX);
        constantYRow = addRow(Component.literal("Y"), constantY);
        constantZRow = addRow(Component.literal("Z"), constantZ);
        constantWRow = addRow(Component.literal("W"), constantW);
        constantNormalizeRow = addRow(Component.empty(), constantNormalize);
        weightedModeRow = addRow(SynaxisUiText.text("cimulink.common.field.mode"), weightedMode);
        weightedCountRow = addRow(SynaxisUiText.text("cimulink.common.field.inputs"), weightedInputCount);
        // Builds MAX_INDEXED_FIELDS weight fields up front. The loop copies i into index because
        // the responder lambda can only capture an effectively final variable.
        for (int i = 0; i < MAX_INDEXED_FIELDS; i++) {
            TextField weightField = doubleField("circuit_config_weight_" + i);
            int index = i;
            weightField.setTextResponder(value -> {
                if (!syncing) {
                    // withDouble pads any missing weights with 1.0, so editing weight 3 of a
                    // two-entry list also creates default entries for weights 2 and 3.
                    parseDouble(value).ifPresent(next -> updateWeighted(config -> new WeightedSumConfig(
                        config.signalMode(),
                        config.inputCount(),
                        withDouble(config.weights(), index, next)
                    )));
                }
            });
            weightFields.add(weightField);
            // The row label text key receives the zero-based index i as its argument.
            weightRows.add(addRow(SynaxisUiText.text("circuit.config.field.weight", i), weightField));
        }
        functionKindRow = addRow(SynaxisUiText.text("circuit.config.field.kind"), functionKind);
        functionCountRow = addRow(SynaxisUiText.text("cimulink.common.field.inputs"), functionInputCount);
        comparisonModeRow = addRow(SynaxisUiText.text("cimulink.common.field.mode"), comparisonMode);
        epsilonRow = addRow(SynaxisUiText.text("cimulink.real_comparator.field.epsilon"), epsilon);
        reduceModeRow = addRow(SynaxisUiText.text("circuit.config.field.reduce"), reduceMode);
        booleanCountRow = addRow(SynaxisUiText.text("cimulink.common.field.inputs"), booleanInputCount);
        outputInvertRow = addRow(SynaxisUiText.text("circuit.config.field.output_invert"), outputInvert);
        // Builds MAX_INDEXED_FIELDS input-invert selectors. withBoolean pads missing entries with
        // false before setting the chosen index.
        for (int i = 0; i < MAX_INDEXED_FIELDS; i++) {
            Selector<Boolean> inputInvertSelector = booleanSelector();
            int index = i;
            inputInvertSelector.setOnValueChanged(value -> {
                if (!syncing && value != null) {
                    updateFlexibleBoolean(config -> new FlexibleBooleanConfig(
                        config.inputCount(),
                        config.reduceMode(),
                        withBoolean(config.inputInvert(), index, value),
                        config.outputInvert()
                    ));
                }
            });
            inputInvert.add(inputInvertSelector);
            inputInvertRows.add(addRow(SynaxisUiText.text("circuit.config.field.input_invert", i), inputInvertSelector));
        }
        genericModeRow = addRow(SynaxisUiText.text("circuit.config.field.signal"), genericMode);
        delayRow = addRow(SynaxisUiText.text("cimulink.shifter.field.delay"), delay);
        clockModeRow = addRow(SynaxisUiText.text("cimulink.common.field.clock"), clockMode);
        flipFlopModeRow = addRow(SynaxisUiText.text("cimulink.common.field.mode"), flipFlopMode);
        initialValueRow = addRow(SynaxisUiText.text("circuit.config.field.initial"), initialValue);
        vectorAdapterModeRow = addRow(SynaxisUiText.text("cimulink.common.field.mode"), vectorAdapterMode);
        // The unsupported row has an empty label and a centred message in place of an input
        // widget.
        unsupportedRow = addRow(Component.empty(), messageLabel(SynaxisUiText.text("circuit.config.empty.no_editable_config")));

        Button close = button(SynaxisUiText.text("common.action.close"));
        close.layout(layout -> {
            layout.width(FIELD_WIDTH);
            layout.height(ROW_HEIGHT);
        });
        // Closing is handed to the state. The panel hides itself on the next refreshFromState that
        // finds no config component.
        close.setOnClick(event -> state.closeConfig());
        addChild(close);

        // Registered before the first direct call, so every later refresh the state runs
        // repositions and refills the panel.
        state.addRefresh(this::refreshFromState);
        refreshFromState();
    }

    /**
     * Hides the panel when the state has no component open for configuration. Otherwise it places
     * the panel 8 units right of and below the state's anchor, clamped so it stays 4 units inside
     * the canvas. Example: canvas 400 by 300 with anchor (380, 50) gives x = 388, clamped to 400 -
     * 162 - 4 = 234, and y = 58, which lies within [4, 106]. On a canvas narrower than the panel,
     * the Math.max keeps the left edge at 4.
     */
    private void refreshFromState() {
        CanvasComponent component = state.configComponent().orElse(null);
        boolean open = component != null;
        setVisible(open);
        // Visibility and display are both switched, in the same way ConfigRow.visible does for
        // rows.
        setDisplay(open);
        if (!open) {
            return;
        }

        float canvasWidth = currentCanvasWidth();
        float canvasHeight = currentCanvasHeight();
        layoutBase(
            clamp(state.configAnchorX() + 8f, 4f, Math.max(4f, canvasWidth - WIDTH - 4f)),
            clamp(state.configAnchorY() + 8f, 4f, Math.max(4f, canvasHeight - HEIGHT - 4f))
        );

        // The finally block clears syncing even on the early return for public ports, or if
        // filling a widget throws. Otherwise every later edit would be ignored.
        syncing = true;
        try {
            title.setText(component.title());
            // Every row is hidden first, so rows left from the previously shown component or
            // config type cannot stay visible.
            rows.forEach(row -> row.visible(false));
            nameRow.visible(true);
            componentName.setText(component.id, false);

            // Public input and output components show only the name and port type rows, and return
            // before their component config is read.
            if (component.kind == ComponentKind.PUBLIC_INPUT || component.kind == ComponentKind.PUBLIC_OUTPUT) {
                publicSignalTypeRow.visible(true);
                publicSignalType.setSelected(publicPortType(component), false);
                return;
            }

            ComponentConfig config = component.config();
            refreshConfig(config);
        } finally {
            syncing = false;
        }
    }

    /**
     * A pattern switch over the config type that shows the rows for that type and fills their
     * widgets. Types without a case fall to default and show the unsupported message.
     */
    private void refreshConfig(ComponentConfig config) {
        switch (config) {
            case ConstantConfig constant -> refreshConstant(constant);
            case RealConstantConfig real -> {
                realRow.visible(true);
                realValue.setText(format(real.value()), false);
            }
            case BoolConstantConfig bool -> {
                boolRow.visible(true);
                boolValue.setSelected(bool.value(), false);
            }
            case WeightedSumConfig weighted -> refreshWeighted(weighted);
            case FunctionDispatchConfig function -> {
                functionKindRow.visible(true);
                // The input count row is shown only when the selected function kind reports that
                // it supports a variable input count. The field is filled either way.
                functionCountRow.visible(function.kind().supportsVariableInputCount());
                functionKind.setSelected(function.kind(), false);
                functionInputCount.setText(Integer.toString(function.inputCount()), false);
            }
            case RealComparatorConfig comparator -> {
                comparisonModeRow.visible(true);
                epsilonRow.visible(true);
                comparisonMode.setSelected(comparator.mode(), false);
                epsilon.setText(format(comparator.epsilon()), false);
            }
            case FlexibleBooleanConfig flexible -> refreshFlexibleBoolean(flexible);
            case ShifterConfig shifter -> {
                genericModeRow.visible(true);
                delayRow.visible(true);
                clockModeRow.visible(true);
                genericMode.setSelected(shifter.signalMode(), false);
                delay.setText(Integer.toString(shifter.delay()), false);
                clockMode.setSelected(shifter.clockMode(), false);
            }
            case Mux2Config mux -> {
                genericModeRow.visible(true);
                genericMode.setSelected(mux.signalMode(), false);
            }
            case DFlipFlopConfig dFlipFlop -> {
                initialValueRow.visible(true);
                initialValue.setSelected(dFlipFlop.initialValue(), false);
            }
            case FlipFlopConfig flipFlop -> {
                flipFlopModeRow.visible(true);
                clockModeRow.visible(true);
                initialValueRow.visible(true);
                flipFlopMode.setSelected(flipFlop.mode(), false);
                clockMode.setSelected(flipFlop.clockMode(), false);
                initialValue.setSelected(flipFlop.initialValue(), false);
            }
            case VectorAdapterConfig adapter -> {
                vectorAdapterModeRow.visible(true);
                vectorAdapterMode.setSelected(adapter.mode(), false);
            }
            default -> unsupportedRow.visible(true);
        }
    }

    /**
     * Row visibility follows the constant's mode. REAL shows the value field and BOOLEAN shows the
     * true/false selector. VEC3 shows X, Y, Z and normalize, while QUATERNION adds W. All widgets
     * are filled whatever the mode, so switching modes shows the values the config already holds.
     */
    private void refreshConstant(ConstantConfig constant) {
        GenericSignalMode mode = constant.signalMode();
        constantModeRow.visible(true);
        constantRealRow.visible(mode == GenericSignalMode.REAL);
        constantBoolRow.visible(mode == GenericSignalMode.BOOLEAN);
        boolean vectorLike = mode == GenericSignalMode.VEC3 || mode == GenericSignalMode.QUATERNION;
        constantXRow.visible(vectorLike);
        constantYRow.visible(vectorLike);
        constantZRow.visible(vectorLike);
        constantWRow.visible(mode == GenericSignalMode.QUATERNION);
        constantNormalizeRow.visible(vectorLike);

        // Filling happens while syncing is set, so writing these formatted texts does not store
        // the three-decimal rounding back into the config.
        constantMode.setSelected(mode, false);
        constantRealValue.setText(format(constant.realValue()), false);
        constantBoolValue.setSelected(constant.boolValue(), false);
        constantX.setText(format(constant.x()), false);
        constantY.setText(format(constant.y()), false);
        constantZ.setText(format(constant.z()), false);
        constantW.setText(format(constant.w()), false);
    }

    /**
     * Shows weight rows below the input count and fills all six weight fields, hidden ones
     * included. Example: an input count of 3 makes rows 0, 1 and 2 visible and hides rows 3 to 5.
     */
    private void refreshWeighted(WeightedSumConfig weighted) {
        weightedModeRow.visible(true);
        weightedCountRow.visible(true);
        weightedMode.setSelected(weighted.signalMode(), false);
        weightedInputCount.setText(Integer.toString(weighted.inputCount()), false);
        for (int i = 0; i < weightRows.size(); i++) {
            boolean visible = i < weighted.inputCount();
            weightRows.get(i).visible(visible);
            weightFields.get(i).setText(format(weighted.weight(i)), false);
        }
    }

    /**
     * Shows the reduce mode, count and output invert rows, plus one input-invert row per input up
     * to six. Every selector, hidden or not, is set from flexible.inputInvert(i).
     */
    private void refreshFlexibleBoolean(FlexibleBooleanConfig flexible) {
        reduceModeRow.visible(true);
        booleanCountRow.visible(true);
        outputInvertRow.visible(true);
        reduceMode.setSelected(flexible.reduceMode(), false);
        booleanInputCount.setText(Integer.toString(flexible.inputCount()), false);
        outputInvert.setSelected(flexible.outputInvert(), false);
        for (int i = 0; i < inputInvertRows.size(); i++) {
            boolean visible = i < flexible.inputCount();
            inputInvertRows.get(i).visible(visible);
            inputInvert.get(i).setSelected(flexible.inputInvert(i), false);
        }
    }

    /**
     * These typed wrappers only fix the class used by updateTyped, so each callback's updater
     * receives its config already cast.
     */
    private void updateWeighted(UnaryOperator<WeightedSumConfig> updater) {
        updateTyped(WeightedSumConfig.class, updater);
    }

    private void updateConstant(UnaryOperator<ConstantConfig> updater) {
        updateTyped(ConstantConfig.class, updater);
    }

    private void updateFunction(UnaryOperator<FunctionDispatchConfig> updater) {
        updateTyped(FunctionDispatchConfig.class, updater);
    }

    private void updateComparator(UnaryOperator<RealComparatorConfig> updater) {
        updateTyped(RealComparatorConfig.class, updater);
    }

    private void updateFlexibleBoolean(UnaryOperator<FlexibleBooleanConfig> updater) {
        updateTyped(FlexibleBooleanConfig.class, updater);
    }

    private void updateShifter(UnaryOperator<ShifterConfig> updater) {
        updateTyped(ShifterConfig.class, updater);
    }

    private void updateFlipFlop(UnaryOperator<FlipFlopConfig> updater) {
        updateTyped(FlipFlopConfig.class, updater);
    }

    /**
     * Reads the current config at the moment of the edit and applies the updater only if the
     * config is of the expected type. An edit that arrives after the open component changed to
     * another config type is dropped.
     */
    private <T extends ComponentConfig> void updateTyped(Class<T> type, UnaryOperator<T> updater) {
        ComponentConfig current = config();
        if (type.isInstance(current)) {
            updateConfig(updater.apply(type.cast(current)));
        }
    }

    /**
     * Returns null when no component is open, and updateTyped's isInstance check then rejects it.
     */
    private ComponentConfig config() {
        return state.configComponent().map(CanvasComponent::config).orElse(null);
    }

    /**
     * Does nothing when no component is open. Otherwise the new config is stored under the open
     * component's id.
     */
    private void updateConfig(ComponentConfig config) {
        state.configComponent().ifPresent(component -> state.updateComponentConfig(component.id, config));
    }

    private ConfigRow addRow(Component labelText, UIElement field) {
        ConfigRow row = new ConfigRow(labelText, field);
        rows.add(row);
        addChild(row.element());
        return row;
    }

    /**
     * Reapplies the whole layout, not just the position, each time the panel moves. This keeps the
     * fixed size, 4 of padding, a centred column and a gap of 2 between children.
     */
    private void layoutBase(float left, float top) {
        layout(layout -> {
            layout.positionType(TaffyPosition.ABSOLUTE);
            layout.left(left);
            layout.top(top);
            layout.width(WIDTH);
            layout.height(HEIGHT);
            layout.paddingAll(4);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(2);
        });
    }

    /**
     * A parent width of 1 or less is treated as not yet laid out and replaced by the size given to
     * the constructor, as is the case with no parent.
     */
    private float currentCanvasWidth() {
        UIElement parent = getParent();
        return parent == null || parent.getSizeWidth() <= 1 ? fallbackCanvasWidth : parent.getSizeWidth();
    }

    private float currentCanvasHeight() {
        UIElement parent = getParent();
        return parent == null || parent.getSizeHeight() <= 1 ? fallbackCanvasHeight : parent.getSizeHeight();
    }

    /**
     * The allowed range spans all finite doubles, negatives included.
     */
    private static TextField doubleField(String id) {
        TextField field = textField(id);
        field.setNumbersOnlyDouble(-Double.MAX_VALUE, Double.MAX_VALUE);
        return field;
    }

    /**
     * min and max bound the accepted integers, for example 2 to 6 for boolean inputs and 0 to 64
     * for the shifter delay.
     */
    private static TextField intField(String id, int min, int max) {
        TextField field = textField(id);
        field.setNumbersOnlyInt(min, max);
        return field;
    }

    private static TextField textField(String id) {
        TextField textField = new TextField();
        textField.setId(id);
        textField.style(style -> style.backgroundTexture(fieldBackground()));
        textField.textFieldStyle(style -> style
            .textColor(0x3D4966)
            .cursorColor(0x3D4966)
            .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
            .textShadow(false)
            .fontSize(8));
        return textField;
    }

    /**
     * FALSE comes first, so selector() preselects false until a refresh sets the real value.
     */
    private static Selector<Boolean> booleanSelector() {
        return selector(List.of(Boolean.FALSE, Boolean.TRUE), value -> value
            ? SynaxisUiText.text("common.option.true")
            : SynaxisUiText.text("common.option.false"));
    }

    private static <T extends Enum<T>> Selector<T> enumSelector(T[] values, Function<T, Component> labeler) {
        return selector(Arrays.asList(values), labeler);
    }

    /**
     * Each candidate is drawn as a centred label one row high, and a null candidate gets empty
     * text. The first candidate is preselected, and an empty list leaves nothing selected. The
     * dropdown shows up to eight items within a 96-high scroll view and closes after a choice.
     */
    private static <T> Selector<T> selector(List<T> values, Function<T, Component> labeler) {
        Selector<T> selector = new Selector<>();
        selector.setCandidates(values);
        selector.setCandidateUIProvider(value -> {
            Label label = label(Horizontal.CENTER);
            label.setText(value == null ? Component.empty() : labeler.apply(value));
            label.layout(layout -> {
                layout.widthPercent(100);
                layout.height(ROW_HEIGHT);
            });
            return label;
        });
        selector.style(style -> style.backgroundTexture(fieldBackground()));
        selector.selectorStyle(style -> style
            .focusOverlay(SynaxisGuiTextures.selectorFocusOverlay())
            .maxItemCount(8)
            .scrollerViewHeight(96)
            .closeAfterSelect(true));
        if (!values.isEmpty()) {
            selector.setSelected(values.getFirst(), false);
        }
        return selector;
    }

    /**
     * Base, hover and pressed states share one shape and differ only in fill and border colours.
     */
    private static Button button(Component text) {
        Button button = new Button();
        button.setText(text);
        button.buttonStyle(style -> style
            .baseTexture(buttonTexture(0xFFE6EBF3, 0xFF76839F))
            .hoverTexture(buttonTexture(0xFFF1F5FB, 0xFF8A99B4))
            .pressedTexture(buttonTexture(0xFFD6DEE9, 0xFF62708A)));
        button.textStyle(style -> style
            .textColor(0x3D4966)
            .textShadow(false)
            .fontSize(8)
            .textAlignHorizontal(Horizontal.CENTER)
            .textAlignVertical(Vertical.CENTER));
        return button;
    }

    /**
     * Used for the unsupported row, where a centred message stands in for an input widget.
     */
    private static Label messageLabel(Component text) {
        Label label = label(Horizontal.CENTER);
        label.setText(text);
        return label;
    }

    private static Label label(Horizontal align) {
        Label label = new Label();
        label.textStyle(style -> style
            .textColor(0x3D4966)
            .textShadow(false)
            .fontSize(8)
            .textAlignHorizontal(align)
            .textAlignVertical(Vertical.CENTER));
        return label;
    }

    private static IGuiTexture panelBackground() {
        return SDFRectTexture.of(0xF8F2F5FA).setBorderColor(0xFF64708B).setRadius(2).setStroke(1);
    }

    private static IGuiTexture fieldBackground() {
        return SDFRectTexture.of(0xFFFFFFFF).setBorderColor(0xFF66718D).setRadius(2).setStroke(1);
    }

    private static IGuiTexture buttonTexture(int fill, int border) {
        return SDFRectTexture.of(fill).setBorderColor(border).setRadius(2).setStroke(1);
    }

    /**
     * Returns an unmodifiable copy with one entry replaced, padding with 1.0 when the list is
     * shorter than index + 1, and treating a null source as empty. Example: [0.5] with index 3 and
     * value 2.0 gives [0.5, 1.0, 1.0, 2.0].
     */
    private static List<Double> withDouble(List<Double> source, int index, double value) {
        List<Double> values = new ArrayList<>(source == null ? List.of() : source);
        while (values.size() <= index) {
            values.add(1.0);
        }
        values.set(index, value);
        return List.copyOf(values);
    }

    /**
     * Works like withDouble but pads with false. Example: [true] with index 2 and value true gives
     * [true, false, true].
     */
    private static List<Boolean> withBoolean(List<Boolean> source, int index, boolean value) {
        List<Boolean> values = new ArrayList<>(source == null ? List.of() : source);
        while (values.size() <= index) {
            values.add(false);
        }
        values.set(index, value);
        return List.copyOf(values);
    }

    /**
     * Locale.ROOT keeps the decimal point a period whatever the user's locale, so parseDouble can
     * read the text back. Example: 1.23456 shows as "1.235".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Takes any enum and builds the text key from its lowercased name. It is shared by
     * GenericSignalMode and WeightedSignalMode.
     */
    private static Component signalModeLabel(Enum<?> value) {
        return value == null
            ? Component.empty()
            : SynaxisUiText.text("cimulink.common.option." + value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * PUBLIC_OUTPUT components report their output type. Any other kind reports its input type,
     * and a null component gives REAL.
     */
    private static SignalType publicPortType(CanvasComponent component) {
        if (component == null) {
            return SignalType.REAL;
        }
        return component.kind == ComponentKind.PUBLIC_OUTPUT
            ? component.publicOutputType()
            : component.publicInputType();
    }

    /**
     * The switch runs on the type's kind(). Real, boolean, vector and quaternion use translated
     * text, while the remaining kinds use fixed English literals.
     */
    private static Component signalTypeLabel(SignalType value) {
        if (value == null) {
            return Component.empty();
        }
        return switch (value.kind()) {
            case REAL -> SynaxisUiText.text("cimulink.common.option.real");
            case BOOLEAN -> SynaxisUiText.text("cimulink.common.option.boolean");
            case VEC3 -> SynaxisUiText.text("cimulink.common.option.vec3");
            case QUATERNION -> SynaxisUiText.text("cimulink.common.option.quaternion");
            case POSE -> Component.literal("Pose");
            case TWIST -> Component.literal("Twist");
            case BUNDLE -> Component.literal("Bundle");
        };
    }

    private static Component comparisonModeLabel(ComparisonMode value) {
        return value == null
            ? Component.empty()
            : SynaxisUiText.text("cimulink.real_comparator.option." + value.name().toLowerCase(Locale.ROOT));
    }

    private static Component clockModeLabel(ClockMode value) {
        return value == null
            ? Component.empty()
            : SynaxisUiText.text("cimulink.common.option." + value.name().toLowerCase(Locale.ROOT));
    }

    private static Component reduceModeLabel(BooleanReduceMode value) {
        return value == null
            ? Component.empty()
            : SynaxisUiText.text("cimulink.common.option." + value.name().toLowerCase(Locale.ROOT));
    }

    private static Component flipFlopModeLabel(FlipFlopMode value) {
        return value == null
            ? Component.empty()
            : SynaxisUiText.text("cimulink.flip_flop.option." + value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Each mode gets a fixed English literal rather than translated text.
     */
    private static Component vectorAdapterModeLabel(VectorAdapterMode value) {
        return value == null ? Component.empty() : switch (value) {
            case COMPOSE_VEC3 -> Component.literal("Compose Vec3");
            case SPLIT_VEC3 -> Component.literal("Split Vec3");
            case COMPOSE_QUATERNION -> Component.literal("Compose Quaternion");
            case SPLIT_QUATERNION -> Component.literal("Split Quaternion");
        };
    }

    /**
     * Text that is not a number gives an empty Optional, so callers skip the update instead of
     * failing. Example: "2.5" gives 2.5, and "" gives empty.
     */
    private static Optional<Double> parseDouble(String value) {
        try {
            return Optional.of(Double.parseDouble(value));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Works like parseDouble for integers. Example: "4" gives 4, and "4.0" gives empty.
     */
    private static Optional<Integer> parseInt(String value) {
        try {
            return Optional.of(Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * The max is applied last, so when min is above max the result is min. refreshFromState guards
     * against this case with Math.max before calling.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Wraps one label-plus-field row element. visible switches display as well as visibility, so a
     * hidden row takes no space in the column and the shown rows close up.
     */
    private record ConfigRow(UIElement element) {
        ConfigRow(Component labelText, UIElement field) {
            this(rowElement(labelText, field));
        }

        void visible(boolean visible) {
            element.setVisible(visible);
            element.setDisplay(visible);
        }

        /**
         * Both children have fixed widths and flexShrink 0, so neither is squeezed when the row is
         * narrower than their combined width. A null label text becomes empty text.
         */
        private static UIElement rowElement(Component labelText, UIElement field) {
            UIElement row = new UIElement().layout(layout -> {
                layout.widthPercent(100);
                layout.height(ROW_HEIGHT);
                layout.flexDirection(FlexDirection.ROW);
                layout.alignItems(AlignItems.CENTER);
                layout.gapAll(2);
            });
            Label label = label(Horizontal.LEFT);
            label.setText(labelText == null ? Component.empty() : labelText);
            label.layout(layout -> {
                layout.width(LABEL_WIDTH);
                layout.height(ROW_HEIGHT);
                layout.flexShrink(0);
            });
            field.layout(layout -> {
                layout.width(FIELD_WIDTH);
                layout.height(ROW_HEIGHT);
                layout.flexShrink(0);
            });
            row.addChildren(label, field);
            return row;
        }
    }
}
