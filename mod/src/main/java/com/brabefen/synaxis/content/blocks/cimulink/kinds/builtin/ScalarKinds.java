/*
 * Defines six Cimulink endpoint block kinds: a multi-type constant, a real constant, a bool
 * constant, an input port, an output port and a real comparator. Each kind is built by
 * CimulinkKindSupport.configurable from a component id, a runtime binding, a factory that turns
 * block state into a component config, and callbacks that declare persistent state fields,
 * register set-field commands and lay out the control UI. StateKey constants name every setting,
 * and CommandKey constants derived from them let the UI write those settings. The two port kinds
 * also push their settings into the block entity after every field write and once when state is
 * defined. Their runtime bindings hand input memory to the entity before each circuit tick and
 * publish the output signal after it.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComparisonMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericInputPortMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.InputPortComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.InputPortConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.OutputPortComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.OutputPortConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointContext;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointRuntimeBinding;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.redstone.RedstoneSideMask;
import com.brabefen.synaxis.foundation.state.StateField;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SynaxisCodecs;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.Unit;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibUiBehaviors;

import java.util.Locale;

/**
 * Holds only static kind definitions and helpers, so it is never instantiated.
 */
public final class ScalarKinds {
    /**
     * Shared by the input and output port side keys, so both store a side the same way; NONE is
     * given to enumCodec as its fallback constant.
     */
    private static final Codec<RedstoneSideMask> REDSTONE_SIDE_CODEC =
        CimulinkKindSupport.enumCodec(RedstoneSideMask.class, RedstoneSideMask.NONE);
    /**
     * GREATER_THAN is the codec's fallback and also the default of COMPARISON_MODE below.
     */
    private static final Codec<ComparisonMode> COMPARISON_MODE_CODEC =
        CimulinkKindSupport.enumCodec(ComparisonMode.class, ComparisonMode.GREATER_THAN);

    /**
     * Selects which of the constant's value fields the component uses and which UI fields are
     * visible; starts as REAL.
     */
    public static final StateKey<GenericSignalMode> CONSTANT_TYPE =
        StateKey.codec(Synaxis.id("cimulink/constant/type"), GenericSignalMode.CODEC, GenericSignalMode.REAL);
    /**
     * fromState ties the command's payload type to the key's type; the command only takes effect
     * once defineConstantCommands registers it with registerSetField.
     */
    public static final CommandKey<GenericSignalMode> SET_CONSTANT_TYPE =
        CommandKey.fromState(Synaxis.id("cimulink/constant/set_type"), CONSTANT_TYPE);
    /**
     * Used when the constant's type is REAL; validated as finite in defineConstantState.
     */
    public static final StateKey<Double> CONSTANT_REAL_VALUE =
        StateKey.doubleKey(Synaxis.id("cimulink/constant/real"), 0.0D);
    public static final CommandKey<Double> SET_CONSTANT_REAL_VALUE =
        CommandKey.fromState(Synaxis.id("cimulink/constant/set_real"), CONSTANT_REAL_VALUE);
    /**
     * Used when the constant's type is BOOLEAN; it has no validator because a boolean has no
     * invalid values.
     */
    public static final StateKey<Boolean> CONSTANT_BOOL_VALUE =
        StateKey.bool(Synaxis.id("cimulink/constant/bool"), false);
    public static final CommandKey<Boolean> SET_CONSTANT_BOOL_VALUE =
        CommandKey.fromState(Synaxis.id("cimulink/constant/set_bool"), CONSTANT_BOOL_VALUE);
    /**
     * X, Y and Z are shown for VEC3 and QUATERNION types; each is bound through
     * bindConstantCoordinate with the same finite check.
     */
    public static final StateKey<Double> CONSTANT_X =
        StateKey.doubleKey(Synaxis.id("cimulink/constant/x"), 0.0D);
    public static final CommandKey<Double> SET_CONSTANT_X =
        CommandKey.fromState(Synaxis.id("cimulink/constant/set_x"), CONSTANT_X);
    public static final StateKey<Double> CONSTANT_Y =
        StateKey.doubleKey(Synaxis.id("cimulink/constant/y"), 0.0D);
    public static final CommandKey<Double> SET_CONSTANT_Y =
        CommandKey.fromState(Synaxis.id("cimulink/constant/set_y"), CONSTANT_Y);
    public static final StateKey<Double> CONSTANT_Z =
        StateKey.doubleKey(Synaxis.id("cimulink/constant/z"), 0.0D);
    public static final CommandKey<Double> SET_CONSTANT_Z =
        CommandKey.fromState(Synaxis.id("cimulink/constant/set_z"), CONSTANT_Z);
    /**
     * W alone defaults to 1.0. With x, y and z at 0, a new quaternion constant is (0, 0, 0, 1), a
     * unit quaternion with zero vector part, instead of an all-zero one.
     */
    public static final StateKey<Double> CONSTANT_W =
        StateKey.doubleKey(Synaxis.id("cimulink/constant/w"), 1.0D);
    public static final CommandKey<Double> SET_CONSTANT_W =
        CommandKey.fromState(Synaxis.id("cimulink/constant/set_w"), CONSTANT_W);
    /**
     * Carries no data (Unit payload); its handler in defineConstantCommands rewrites x, y, z and w
     * from ConstantConfig.normalized().
     */
    public static final CommandKey<Unit> NORMALIZE_CONSTANT =
        CommandKey.of(Synaxis.id("cimulink/constant/normalize"), SynaxisCodecs.UNIT);
    /**
     * The constant kind shares PHYSICS_CONTROL_BINDING with the other constant kinds and the
     * comparator. Its config is read from state by constantConfig, and its UI has a normalize
     * action in addition to the value fields.
     */
    public static final CimulinkEndpointBlockKind CONSTANT =
        CimulinkKindSupport.configurable(
            "cimulink_constant",
            "Constant",
            CimulinkKindSupport.minecraftTexture("block/redstone_block"),
            ConstantComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            ScalarKinds::constantConfig,
            ScalarKinds::defineConstantState,
            ScalarKinds::defineConstantCommands,
            ScalarKinds::defineConstantUi
        );
    /**
     * The same key object is reused as INPUT_REAL_VALUE, so both kinds store this value under this
     * one id.
     */
    public static final StateKey<Double> REAL_VALUE =
        StateKey.doubleKey(Synaxis.id("cimulink/real_constant/value"), 0.0D);
    /**
     * Command for the real constant only; the input port writes the same key through its own
     * SET_INPUT_REAL_VALUE id.
     */
    public static final CommandKey<Double> SET_REAL_VALUE =
        CommandKey.fromState(Synaxis.id("cimulink/real_constant/set_value"), REAL_VALUE);
    /**
     * Signal type of the input port; it decides which fallback fields feed InputPortConfig and
     * which UI fields are shown.
     */
    public static final StateKey<GenericSignalMode> INPUT_TYPE =
        StateKey.codec(Synaxis.id("cimulink/input_port/type"), GenericSignalMode.CODEC, GenericSignalMode.REAL);
    public static final CommandKey<GenericSignalMode> SET_INPUT_TYPE =
        CommandKey.fromState(Synaxis.id("cimulink/input_port/set_type"), INPUT_TYPE);
    /**
     * Alias, not a new key: an input port's real fallback is persisted and synced under the real
     * constant's id. Changing REAL_VALUE's id therefore also moves where input ports keep this
     * value.
     */
    public static final StateKey<Double> INPUT_REAL_VALUE =
        REAL_VALUE;
    public static final CommandKey<Double> SET_INPUT_REAL_VALUE =
        CommandKey.fromState(Synaxis.id("cimulink/input_port/set_real"), INPUT_REAL_VALUE);
    /**
     * Fallback value used when the input port type is BOOLEAN.
     */
    public static final StateKey<Boolean> INPUT_BOOL_VALUE =
        StateKey.bool(Synaxis.id("cimulink/input_port/bool"), false);
    public static final CommandKey<Boolean> SET_INPUT_BOOL_VALUE =
        CommandKey.fromState(Synaxis.id("cimulink/input_port/set_bool"), INPUT_BOOL_VALUE);
    /**
     * Coordinate fallbacks for VEC3 and QUATERNION input types; each is bound by
     * bindInputCoordinate, so every write re-syncs the port.
     */
    public static final StateKey<Double> INPUT_X =
        StateKey.doubleKey(Synaxis.id("cimulink/input_port/x"), 0.0D);
    public static final CommandKey<Double> SET_INPUT_X =
        CommandKey.fromState(Synaxis.id("cimulink/input_port/set_x"), INPUT_X);
    public static final StateKey<Double> INPUT_Y =
        StateKey.doubleKey(Synaxis.id("cimulink/input_port/y"), 0.0D);
    public static final CommandKey<Double> SET_INPUT_Y =
        CommandKey.fromState(Synaxis.id("cimulink/input_port/set_y"), INPUT_Y);
    public static final StateKey<Double> INPUT_Z =
        StateKey.doubleKey(Synaxis.id("cimulink/input_port/z"), 0.0D);
    public static final CommandKey<Double> SET_INPUT_Z =
        CommandKey.fromState(Synaxis.id("cimulink/input_port/set_z"), INPUT_Z);
    /**
     * As with the constant, W defaults to 1.0 so the default quaternion fallback is (0, 0, 0, 1).
     */
    public static final StateKey<Double> INPUT_W =
        StateKey.doubleKey(Synaxis.id("cimulink/input_port/w"), 1.0D);
    public static final CommandKey<Double> SET_INPUT_W =
        CommandKey.fromState(Synaxis.id("cimulink/input_port/set_w"), INPUT_W);
    /**
     * Stored as a local value rather than a config value, so it reaches the entity through
     * configureCimulinkInputPort's separate arguments and is not part of InputPortConfig.
     */
    public static final StateKey<RedstoneSideMask> INPUT_REDSTONE_SIDE =
        StateKey.codec(Synaxis.id("cimulink/input_port/redstone_side"), REDSTONE_SIDE_CODEC, RedstoneSideMask.NONE);
    public static final CommandKey<RedstoneSideMask> SET_INPUT_REDSTONE_SIDE =
        CommandKey.fromState(Synaxis.id("cimulink/input_port/set_redstone_side"), INPUT_REDSTONE_SIDE);
    /**
     * Min and max default to 0 and 15, the span of vanilla redstone signal strength; both are
     * local values passed alongside the side mask.
     */
    public static final StateKey<Double> INPUT_REDSTONE_MIN =
        StateKey.doubleKey(Synaxis.id("cimulink/input_port/redstone_min"), 0.0D);
    public static final CommandKey<Double> SET_INPUT_REDSTONE_MIN =
        CommandKey.fromState(Synaxis.id("cimulink/input_port/set_redstone_min"), INPUT_REDSTONE_MIN);
    public static final StateKey<Double> INPUT_REDSTONE_MAX =
        StateKey.doubleKey(Synaxis.id("cimulink/input_port/redstone_max"), 15.0D);
    public static final CommandKey<Double> SET_INPUT_REDSTONE_MAX =
        CommandKey.fromState(Synaxis.id("cimulink/input_port/set_redstone_max"), INPUT_REDSTONE_MAX);
    /**
     * Unlike the output port, this kind uses its own binding that supplies input memory before
     * each tick. It also passes one extra trailing argument, the entity's
     * refreshCimulinkRedstoneInputFromWorld method.
     */
    public static final CimulinkEndpointBlockKind INPUT_PORT =
        CimulinkKindSupport.configurable(
            "cimulink_input_port",
            "Input Port",
            CimulinkKindSupport.minecraftTexture("block/white_concrete"),
            InputPortComponent.ID,
            ScalarKinds::inputPortBinding,
            ScalarKinds::inputPortConfig,
            ScalarKinds::defineInputPortState,
            ScalarKinds::defineInputPortCommands,
            ScalarKinds::defineInputPortUi,
            CimulinkEndpointBlockEntity::refreshCimulinkRedstoneInputFromWorld
        );
    /**
     * Defined inline because it has a single field. It uses the entity's own bindConfig rather
     * than this class's helper, so no sync callback runs after a write; the component config is
     * rebuilt from getState by the factory lambda.
     */
    public static final CimulinkEndpointBlockKind REAL_CONSTANT =
        CimulinkKindSupport.configurable(
            "cimulink_real_constant",
            "Real Constant",
            CimulinkKindSupport.minecraftTexture("block/redstone_block"),
            RealConstantComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            entity -> new RealConstantConfig(entity.getState(REAL_VALUE)),
            (entity, schema) -> entity.bindConfig(schema.field(REAL_VALUE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && Double.isFinite(value)), REAL_VALUE),
            (entity, commands) -> commands.registerSetField(SET_REAL_VALUE, REAL_VALUE),
            (entity, ui) -> ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("source", SynaxisUiText.text("cimulink.common.group.source"))
                .number(REAL_VALUE)
                .id("value")
                .label(SynaxisUiText.text("cimulink.common.field.value"))
                .labelTooltipKey("cimulink.real_constant.field.value.label_tooltip")
                .valueTooltipKey("cimulink.real_constant.field.value.value_tooltip")
                .format("%.3f")
                .command(SET_REAL_VALUE)
        );
    /**
     * Single persisted flag for the bool constant kind.
     */
    public static final StateKey<Boolean> BOOL_VALUE =
        StateKey.bool(Synaxis.id("cimulink/bool_constant/value"), false);
    public static final CommandKey<Boolean> SET_BOOL_VALUE =
        CommandKey.fromState(Synaxis.id("cimulink/bool_constant/set_value"), BOOL_VALUE);
    /**
     * Same shape as REAL_CONSTANT but with a toggle and no validator, since any boolean is
     * accepted.
     */
    public static final CimulinkEndpointBlockKind BOOL_CONSTANT =
        CimulinkKindSupport.configurable(
            "cimulink_bool_constant",
            "Bool Constant",
            CimulinkKindSupport.minecraftTexture("block/emerald_block"),
            BoolConstantComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            entity -> new BoolConstantConfig(entity.getState(BOOL_VALUE)),
            (entity, schema) -> entity.bindConfig(schema.field(BOOL_VALUE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI), BOOL_VALUE),
            (entity, commands) -> commands.registerSetField(SET_BOOL_VALUE, BOOL_VALUE),
            (entity, ui) -> ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("source", SynaxisUiText.text("cimulink.common.group.source"))
                .toggle(BOOL_VALUE)
                .id("value")
                .label(SynaxisUiText.text("cimulink.common.field.value"))
                .labelTooltipKey("cimulink.bool_constant.field.value.label_tooltip")
                .valueTooltipKey("cimulink.bool_constant.field.value.value_tooltip")
                .command(SET_BOOL_VALUE)
        );
    /**
     * Declared here but used only by REAL_COMPARATOR below. Its validator accepts finite values of
     * 0 or more, so 0.0 and 0.5 pass while -0.1, NaN and infinity are rejected.
     */
    public static final StateKey<Double> COMPARISON_EPSILON =
        StateKey.doubleKey(Synaxis.id("cimulink/real_comparator/epsilon"), 0.0D);
    public static final CommandKey<Double> SET_COMPARISON_EPSILON =
        CommandKey.fromState(Synaxis.id("cimulink/real_comparator/set_epsilon"), COMPARISON_EPSILON);
    /**
     * The output type is a config value. It feeds both OutputPortConfig and the mode that
     * outputPortBinding passes when publishing each tick.
     */
    public static final StateKey<GenericSignalMode> OUTPUT_TYPE =
        StateKey.codec(Synaxis.id("cimulink/output_port/type"), GenericSignalMode.CODEC, GenericSignalMode.REAL);
    public static final CommandKey<GenericSignalMode> SET_OUTPUT_TYPE =
        CommandKey.fromState(Synaxis.id("cimulink/output_port/set_type"), OUTPUT_TYPE);
    /**
     * As on the input port, side, min and max are local values that reach the entity only through
     * syncOutputPortSettings.
     */
    public static final StateKey<RedstoneSideMask> OUTPUT_REDSTONE_SIDE =
        StateKey.codec(Synaxis.id("cimulink/output_port/redstone_side"), REDSTONE_SIDE_CODEC, RedstoneSideMask.NONE);
    public static final CommandKey<RedstoneSideMask> SET_OUTPUT_REDSTONE_SIDE =
        CommandKey.fromState(Synaxis.id("cimulink/output_port/set_redstone_side"), OUTPUT_REDSTONE_SIDE);
    public static final StateKey<Double> OUTPUT_REDSTONE_MIN =
        StateKey.doubleKey(Synaxis.id("cimulink/output_port/redstone_min"), 0.0D);
    public static final CommandKey<Double> SET_OUTPUT_REDSTONE_MIN =
        CommandKey.fromState(Synaxis.id("cimulink/output_port/set_redstone_min"), OUTPUT_REDSTONE_MIN);
    public static final StateKey<Double> OUTPUT_REDSTONE_MAX =
        StateKey.doubleKey(Synaxis.id("cimulink/output_port/redstone_max"), 15.0D);
    public static final CommandKey<Double> SET_OUTPUT_REDSTONE_MAX =
        CommandKey.fromState(Synaxis.id("cimulink/output_port/set_redstone_max"), OUTPUT_REDSTONE_MAX);
    /**
     * Uses its own binding, which publishes after each tick and is limited to two execution
     * domains. It passes no trailing refresh callback.
     */
    public static final CimulinkEndpointBlockKind OUTPUT_PORT =
        CimulinkKindSupport.configurable(
            "cimulink_output_port",
            "Output Port",
            CimulinkKindSupport.minecraftTexture("block/light_gray_concrete"),
            OutputPortComponent.ID,
            ScalarKinds::outputPortBinding,
            ScalarKinds::outputPortConfig,
            ScalarKinds::defineOutputPortState,
            ScalarKinds::defineOutputPortCommands,
            ScalarKinds::defineOutputPortUi
        );
    /**
     * Default GREATER_THAN matches the codec fallback defined at the top of the class.
     */
    public static final StateKey<ComparisonMode> COMPARISON_MODE =
        StateKey.codec(Synaxis.id("cimulink/real_comparator/mode"), COMPARISON_MODE_CODEC, ComparisonMode.GREATER_THAN);
    public static final CommandKey<ComparisonMode> SET_COMPARISON_MODE =
        CommandKey.fromState(Synaxis.id("cimulink/real_comparator/set_mode"), COMPARISON_MODE);
    /**
     * Its config pairs the mode with the epsilon. The UI lists one label and tooltip per mode; a
     * ComparisonMode constant added later would need its own optionLabel and optionTooltipKey
     * entries here.
     */
    public static final CimulinkEndpointBlockKind REAL_COMPARATOR =
        CimulinkKindSupport.configurable(
            "cimulink_real_comparator",
            "Real Comparator",
            CimulinkKindSupport.minecraftTexture("block/quartz_bricks"),
            RealComparatorComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            entity -> new RealComparatorConfig(
                entity.getState(COMPARISON_MODE),
                entity.getState(COMPARISON_EPSILON)
            ),
            (entity, schema) -> {
                // The mode has no validator; the codec's fallback covers decoding.
                entity.bindConfig(schema.field(COMPARISON_MODE)
                    .persistent()
                    .editable()
                    .sync(SyncTarget.UI), COMPARISON_MODE);
                // The only validator in this class that also requires a value of 0 or more, on top
                // of the finite check.
                entity.bindConfig(schema.field(COMPARISON_EPSILON)
                    .persistent()
                    .editable()
                    .sync(SyncTarget.UI)
                    .validate(value -> value != null && Double.isFinite(value) && value >= 0.0D), COMPARISON_EPSILON);
            },
            (entity, commands) -> {
                // One set-field command per bound field; a field with no command here cannot be
                // changed through the UI's command.
                commands.registerSetField(SET_COMPARISON_MODE, COMPARISON_MODE);
                commands.registerSetField(SET_COMPARISON_EPSILON, COMPARISON_EPSILON);
            },
            (entity, ui) -> ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("comparator", SynaxisUiText.text("cimulink.real_comparator.group.comparator"))
                .option(COMPARISON_MODE, ComparisonMode.class)
                .id("mode")
                .label(SynaxisUiText.text("cimulink.common.field.mode"))
                .labelTooltipKey("cimulink.real_comparator.field.mode.label_tooltip")
                .valueTooltipKey("cimulink.real_comparator.field.mode.value_tooltip")
                .optionLabel(ComparisonMode.GREATER_THAN, SynaxisUiText.text("cimulink.real_comparator.option.greater_than"))
                .optionTooltipKey(ComparisonMode.GREATER_THAN, "cimulink.real_comparator.option.greater_than.tooltip")
                .optionLabel(ComparisonMode.LESS_THAN, SynaxisUiText.text("cimulink.real_comparator.option.less_than"))
                .optionTooltipKey(ComparisonMode.LESS_THAN, "cimulink.real_comparator.option.less_than.tooltip")
                .optionLabel(ComparisonMode.EQUAL, SynaxisUiText.text("cimulink.real_comparator.option.equal"))
                .optionTooltipKey(ComparisonMode.EQUAL, "cimulink.real_comparator.option.equal.tooltip")
                .optionLabel(ComparisonMode.GREATER_OR_EQUAL, SynaxisUiText.text("cimulink.real_comparator.option.greater_or_equal"))
                .optionTooltipKey(ComparisonMode.GREATER_OR_EQUAL, "cimulink.real_comparator.option.greater_or_equal.tooltip")
                .optionLabel(ComparisonMode.LESS_OR_EQUAL, SynaxisUiText.text("cimulink.real_comparator.option.less_or_equal"))
                .optionTooltipKey(ComparisonMode.LESS_OR_EQUAL, "cimulink.real_comparator.option.less_or_equal.tooltip")
                .optionLabel(ComparisonMode.NOT_EQUAL, SynaxisUiText.text("cimulink.real_comparator.option.not_equal"))
                .optionTooltipKey(ComparisonMode.NOT_EQUAL, "cimulink.real_comparator.option.not_equal.tooltip")
                .command(SET_COMPARISON_MODE)
                .number(COMPARISON_EPSILON)
                .id("epsilon")
                .label(SynaxisUiText.text("cimulink.real_comparator.field.epsilon"))
                .labelTooltipKey("cimulink.real_comparator.field.epsilon.label_tooltip")
                .valueTooltipKey("cimulink.real_comparator.field.epsilon.value_tooltip")
                .format("%.4f")
                .command(SET_COMPARISON_EPSILON)
        );

    /**
     * Private so the class stays a static holder.
     */
    private ScalarKinds() {
    }

    /**
     * Builds a fresh binding per entity, capturing that entity so the callbacks can reach it
     * without a lookup.
     */
    private static EndpointRuntimeBinding inputPortBinding(CimulinkEndpointBlockEntity entity) {
        return new EndpointRuntimeBinding() {
            @Override
            public void beforeCircuitTick(CimulinkEndpointContext ctx) {
                // Before each circuit tick the entity gets the component's GenericInputPortMemory
                // when the signals provide one. Otherwise it gets null, so
                // bindCimulinkInputPortMemory must accept null.
                entity.bindCimulinkInputPortMemory(ctx.signals().memory(GenericInputPortMemory.class).orElse(null));
            }

            @Override
            public boolean allowDomain(ExecutionDomain domain) {
                // Accepts every domain, including null, unlike the output port binding below.
                return true;
            }
        };
    }

    /**
     * Publishing runs after the tick, so the value read is the one the circuit has just delivered
     * to the port's input.
     */
    private static EndpointRuntimeBinding outputPortBinding(CimulinkEndpointBlockEntity entity) {
        return new EndpointRuntimeBinding() {
            @Override
            public void afterCircuitTick(CimulinkEndpointContext ctx) {
                // Reads the type again on each tick, so a type change applies from the next
                // publish without rebuilding the binding; it falls back to REAL when no config
                // value exists.
                GenericSignalMode mode = entity.configValueOr(OUTPUT_TYPE, OUTPUT_TYPE.fallback());
                // The input is looked up by the component's IN port name, so renaming that port
                // changes what is read here.
                SignalValue value = ctx.signals().input(OutputPortComponent.IN.name());
                entity.publishCimulinkRedstoneOutputValue(value, mode);
            }

            @Override
            public boolean allowDomain(ExecutionDomain domain) {
                // A null domain is treated as GAME_TICK and so allowed. For example null gives
                // GAME_TICK and true, PHYSICS_SUBSTEP_CONTROL gives true, and any other domain
                // gives false.
                ExecutionDomain resolved = domain == null ? ExecutionDomain.GAME_TICK : domain;
                return resolved == ExecutionDomain.GAME_TICK
                    || resolved == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
            }
        };
    }

    /**
     * Every field is bound through this class's bindConfig or bindLocal with syncInputPortSettings
     * as the after-change callback, so any single write rebuilds the entity's whole input-port
     * setup. Type, fallback values and coordinates are config values that go into InputPortConfig;
     * the redstone side and bounds are local values passed separately.
     */
    private static void defineInputPortState(final CimulinkEndpointBlockEntity entity, final StateSchema.Builder schema) {
        // The type only has to be non-null; the enum codec limits the possible values.
        bindConfig(entity, schema.field(INPUT_TYPE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> value != null), INPUT_TYPE, () -> syncInputPortSettings(entity));
        // Bound under the shared REAL_VALUE key, with the same finite check the real constant
        // uses.
        bindConfig(entity, schema.field(INPUT_REAL_VALUE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(ScalarKinds::finite), INPUT_REAL_VALUE, () -> syncInputPortSettings(entity));
        // Booleans need no validator, but a write still re-syncs the port.
        bindConfig(entity, schema.field(INPUT_BOOL_VALUE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI), INPUT_BOOL_VALUE, () -> syncInputPortSettings(entity));
        // The four coordinates go through one helper so they share the same validation and sync
        // callback.
        bindInputCoordinate(entity, schema, INPUT_X);
        bindInputCoordinate(entity, schema, INPUT_Y);
        bindInputCoordinate(entity, schema, INPUT_Z);
        bindInputCoordinate(entity, schema, INPUT_W);
        // Bound with bindLocal, so it is read and written through the entity's local values, not
        // its config values.
        bindLocal(entity, schema.field(INPUT_REDSTONE_SIDE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI), INPUT_REDSTONE_SIDE, () -> syncInputPortSettings(entity));
        // Each bound is only checked for finiteness on its own; this method does not compare min
        // against max.
        bindLocal(entity, schema.field(INPUT_REDSTONE_MIN)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(ScalarKinds::finite), INPUT_REDSTONE_MIN, () -> syncInputPortSettings(entity));
        bindLocal(entity, schema.field(INPUT_REDSTONE_MAX)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(ScalarKinds::finite), INPUT_REDSTONE_MAX, () -> syncInputPortSettings(entity));
        // Pushes the current settings once at definition time, so the entity is configured even if
        // no field is ever written afterward.
        syncInputPortSettings(entity);
    }

    /**
     * Registers one set-field command per input-port field, ten in all, pairing each CommandKey
     * with the StateKey it was derived from.
     */
    private static void defineInputPortCommands(final CimulinkEndpointBlockEntity entity, final CommandRegistry commands) {
        commands.registerSetField(SET_INPUT_TYPE, INPUT_TYPE);
        commands.registerSetField(SET_INPUT_REAL_VALUE, INPUT_REAL_VALUE);
        commands.registerSetField(SET_INPUT_BOOL_VALUE, INPUT_BOOL_VALUE);
        commands.registerSetField(SET_INPUT_X, INPUT_X);
        commands.registerSetField(SET_INPUT_Y, INPUT_Y);
        commands.registerSetField(SET_INPUT_Z, INPUT_Z);
        commands.registerSetField(SET_INPUT_W, INPUT_W);
        commands.registerSetField(SET_INPUT_REDSTONE_SIDE, INPUT_REDSTONE_SIDE);
        commands.registerSetField(SET_INPUT_REDSTONE_MIN, INPUT_REDSTONE_MIN);
        commands.registerSetField(SET_INPUT_REDSTONE_MAX, INPUT_REDSTONE_MAX);
    }

    /**
     * Field ids set here ("real_value", "x", "input_redstone_min" and so on) are the strings the
     * showWhen behaviors at the end refer to. Renaming an id requires the matching behavior to
     * change too. The type and coordinate fields reuse the constant's tooltip keys.
     */
    private static void defineInputPortUi(final CimulinkEndpointBlockEntity entity, final UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
            .group("input", SynaxisUiText.text("cimulink.input_port.group.input"))
            .option(INPUT_TYPE, GenericSignalMode.class)
            .id("type")
            .label(SynaxisUiText.text("cimulink.common.field.type"))
            .labelTooltipKey("cimulink.constant.field.type.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.type.value_tooltip")
            .optionLabel(GenericSignalMode.REAL, SynaxisUiText.text("cimulink.common.option.real"))
            .optionTooltipKey(GenericSignalMode.REAL, "cimulink.common.option.real.tooltip")
            .optionLabel(GenericSignalMode.BOOLEAN, SynaxisUiText.text("cimulink.common.option.boolean"))
            .optionTooltipKey(GenericSignalMode.BOOLEAN, "cimulink.common.option.boolean.tooltip")
            .optionLabel(GenericSignalMode.VEC3, SynaxisUiText.text("cimulink.common.option.vec3"))
            .optionTooltipKey(GenericSignalMode.VEC3, "cimulink.common.option.vec3.tooltip")
            .optionLabel(GenericSignalMode.QUATERNION, SynaxisUiText.text("cimulink.common.option.quaternion"))
            .optionTooltipKey(GenericSignalMode.QUATERNION, "cimulink.common.option.quaternion.tooltip")
            .command(SET_INPUT_TYPE)
            .number(INPUT_REAL_VALUE)
            .id("real_value")
            .label(SynaxisUiText.text("cimulink.input_port.field.fallback_signal"))
            .labelTooltipKey("cimulink.input_port.field.value.label_tooltip")
            .valueTooltipKey("cimulink.input_port.field.value.value_tooltip")
            .format("%.3f")
            .command(SET_INPUT_REAL_VALUE)
            .toggle(INPUT_BOOL_VALUE)
            .id("bool_value")
            .label(SynaxisUiText.text("cimulink.input_port.field.fallback_signal"))
            .labelTooltipKey("cimulink.input_port.field.value.label_tooltip")
            .valueTooltipKey("cimulink.input_port.field.value.value_tooltip")
            .command(SET_INPUT_BOOL_VALUE)
            .number(INPUT_X)
            .id("x")
            .label(SynaxisUiText.text("cimulink.common.field.x"))
            .labelTooltipKey("cimulink.constant.field.x.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.x.value_tooltip")
            .format("%.3f")
            .command(SET_INPUT_X)
            .number(INPUT_Y)
            .id("y")
            .label(SynaxisUiText.text("cimulink.common.field.y"))
            .labelTooltipKey("cimulink.constant.field.y.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.y.value_tooltip")
            .format("%.3f")
            .command(SET_INPUT_Y)
            .number(INPUT_Z)
            .id("z")
            .label(SynaxisUiText.text("cimulink.common.field.z"))
            .labelTooltipKey("cimulink.constant.field.z.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.z.value_tooltip")
            .format("%.3f")
            .command(SET_INPUT_Z)
            .number(INPUT_W)
            .id("w")
            .label(SynaxisUiText.text("cimulink.common.field.w"))
            .labelTooltipKey("cimulink.constant.field.w.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.w.value_tooltip")
            .format("%.3f")
            .command(SET_INPUT_W)
            .group("redstone", SynaxisUiText.text("cimulink.common.group.redstone"));
        // redstoneSideLabels adds a label and tooltip for every RedstoneSideMask constant and
        // returns the same builder, so the chain continues with the side's command and the min and
        // max fields.
        redstoneSideLabels(ui.option(INPUT_REDSTONE_SIDE, RedstoneSideMask.class).id("input_redstone_side")
            .label(SynaxisUiText.text("redstone.field.side"))
            .labelTooltipKey("cimulink.input_port.field.input_redstone_side.label_tooltip")
            .valueTooltipKey("cimulink.input_port.field.input_redstone_side.value_tooltip"))
            .command(SET_INPUT_REDSTONE_SIDE)
            .number(INPUT_REDSTONE_MIN)
            .id("input_redstone_min")
            .label(SynaxisUiText.text("cimulink.common.field.min_signal"))
            .labelTooltipKey("cimulink.input_port.field.input_redstone_min.label_tooltip")
            .valueTooltipKey("cimulink.input_port.field.input_redstone_min.value_tooltip")
            .format("%.3f")
            .command(SET_INPUT_REDSTONE_MIN)
            .number(INPUT_REDSTONE_MAX)
            .id("input_redstone_max")
            .label(SynaxisUiText.text("cimulink.common.field.max_signal"))
            .labelTooltipKey("cimulink.input_port.field.input_redstone_max.label_tooltip")
            .valueTooltipKey("cimulink.input_port.field.input_redstone_max.value_tooltip")
            .format("%.3f")
            .command(SET_INPUT_REDSTONE_MAX);
        // The min and max bounds are shown only for REAL, while the side is also shown for BOOLEAN
        // (next behavior). So a boolean input picks a side but exposes no bounds.
        ui.behavior(LdLibUiBehaviors.showWhen(
            INPUT_TYPE,
            mode -> mode == GenericSignalMode.REAL,
            "real_value",
            "input_redstone_min",
            "input_redstone_max"
        ));
        ui.behavior(LdLibUiBehaviors.showWhen(
            INPUT_TYPE,
            mode -> mode == GenericSignalMode.BOOLEAN,
            "bool_value"
        ));
        // For example VEC3 shows x, y and z but hides w, both fallbacks and every redstone field.
        ui.behavior(LdLibUiBehaviors.showWhen(
            INPUT_TYPE,
            mode -> mode == GenericSignalMode.REAL || mode == GenericSignalMode.BOOLEAN,
            "input_redstone_side"
        ));
        // Listed ids must match those declared above; QUATERNION shows these three plus w from the
        // next behavior.
        ui.behavior(LdLibUiBehaviors.showWhen(
            INPUT_TYPE,
            mode -> mode == GenericSignalMode.VEC3 || mode == GenericSignalMode.QUATERNION,
            "x", "y", "z"
        ));
        ui.behavior(LdLibUiBehaviors.showWhen(
            INPUT_TYPE,
            mode -> mode == GenericSignalMode.QUATERNION,
            "w"
        ));
    }

    /**
     * Mirrors the input port: the type is a config value, while the side and bounds are local
     * values, and every write calls syncOutputPortSettings.
     */
    private static void defineOutputPortState(final CimulinkEndpointBlockEntity entity, final StateSchema.Builder schema) {
        bindConfig(entity, schema.field(OUTPUT_TYPE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(value -> value != null), OUTPUT_TYPE, () -> syncOutputPortSettings(entity));
        // The side needs no validator; its codec falls back to NONE.
        bindLocal(entity, schema.field(OUTPUT_REDSTONE_SIDE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI), OUTPUT_REDSTONE_SIDE, () -> syncOutputPortSettings(entity));
        // Bounds must be finite. They are shown in the UI only for the REAL type.
        bindLocal(entity, schema.field(OUTPUT_REDSTONE_MIN)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(ScalarKinds::finite), OUTPUT_REDSTONE_MIN, () -> syncOutputPortSettings(entity));
        bindLocal(entity, schema.field(OUTPUT_REDSTONE_MAX)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(ScalarKinds::finite), OUTPUT_REDSTONE_MAX, () -> syncOutputPortSettings(entity));
        // Initial push so the entity's redstone output is configured before any field changes.
        syncOutputPortSettings(entity);
    }

    /**
     * Registers one set-field command for each of the four output-port fields.
     */
    private static void defineOutputPortCommands(final CimulinkEndpointBlockEntity entity, final CommandRegistry commands) {
        commands.registerSetField(SET_OUTPUT_TYPE, OUTPUT_TYPE);
        commands.registerSetField(SET_OUTPUT_REDSTONE_SIDE, OUTPUT_REDSTONE_SIDE);
        commands.registerSetField(SET_OUTPUT_REDSTONE_MIN, OUTPUT_REDSTONE_MIN);
        commands.registerSetField(SET_OUTPUT_REDSTONE_MAX, OUTPUT_REDSTONE_MAX);
    }

    /**
     * The ids declared here must match the strings in the two showWhen behaviors at the end of
     * this method.
     */
    private static void defineOutputPortUi(final CimulinkEndpointBlockEntity entity, final UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
            .group("output", SynaxisUiText.text("cimulink.output_port.group.output"))
            .option(OUTPUT_TYPE, GenericSignalMode.class)
            .id("output_type")
            .label(SynaxisUiText.text("cimulink.common.field.type"))
            .labelTooltipKey("cimulink.output_port.field.type.label_tooltip")
            .valueTooltipKey("cimulink.output_port.field.type.value_tooltip")
            .optionLabel(GenericSignalMode.REAL, SynaxisUiText.text("cimulink.common.option.real"))
            .optionTooltipKey(GenericSignalMode.REAL, "cimulink.common.option.real.tooltip")
            .optionLabel(GenericSignalMode.BOOLEAN, SynaxisUiText.text("cimulink.common.option.boolean"))
            .optionTooltipKey(GenericSignalMode.BOOLEAN, "cimulink.common.option.boolean.tooltip")
            .optionLabel(GenericSignalMode.VEC3, SynaxisUiText.text("cimulink.common.option.vec3"))
            .optionTooltipKey(GenericSignalMode.VEC3, "cimulink.common.option.vec3.tooltip")
            .optionLabel(GenericSignalMode.QUATERNION, SynaxisUiText.text("cimulink.common.option.quaternion"))
            .optionTooltipKey(GenericSignalMode.QUATERNION, "cimulink.common.option.quaternion.tooltip")
            .command(SET_OUTPUT_TYPE)
            .group("redstone", SynaxisUiText.text("cimulink.common.group.redstone"));
        redstoneSideLabels(ui.option(OUTPUT_REDSTONE_SIDE, RedstoneSideMask.class).id("output_redstone_side")
            .label(SynaxisUiText.text("redstone.field.side"))
            .labelTooltipKey("cimulink.output_port.field.output_redstone_side.label_tooltip")
            .valueTooltipKey("cimulink.output_port.field.output_redstone_side.value_tooltip"))
            .command(SET_OUTPUT_REDSTONE_SIDE)
            .number(OUTPUT_REDSTONE_MIN)
            .id("output_redstone_min")
            .label(SynaxisUiText.text("cimulink.common.field.min_signal"))
            .labelTooltipKey("cimulink.output_port.field.output_redstone_min.label_tooltip")
            .valueTooltipKey("cimulink.output_port.field.output_redstone_min.value_tooltip")
            .format("%.3f")
            .command(SET_OUTPUT_REDSTONE_MIN)
            .number(OUTPUT_REDSTONE_MAX)
            .id("output_redstone_max")
            .label(SynaxisUiText.text("cimulink.common.field.max_signal"))
            .labelTooltipKey("cimulink.output_port.field.output_redstone_max.label_tooltip")
            .valueTooltipKey("cimulink.output_port.field.output_redstone_max.value_tooltip")
            .format("%.3f")
            .command(SET_OUTPUT_REDSTONE_MAX);
        // The side is shown for REAL and BOOLEAN; VEC3 and QUATERNION hide all redstone fields.
        ui.behavior(LdLibUiBehaviors.showWhen(
            OUTPUT_TYPE,
            mode -> mode == GenericSignalMode.REAL || mode == GenericSignalMode.BOOLEAN,
            "output_redstone_side"
        ));
        // Bounds are shown only for REAL, the same rule the input port uses.
        ui.behavior(LdLibUiBehaviors.showWhen(
            OUTPUT_TYPE,
            mode -> mode == GenericSignalMode.REAL,
            "output_redstone_min",
            "output_redstone_max"
        ));
    }

    /**
     * Binds a field to the entity's local values. The getter reads localValue, and the setter
     * stores the value and then runs afterChange.
     */
    private static <T> void bindLocal(final CimulinkEndpointBlockEntity entity,
                                      final StateField.Builder<T> field,
                                      final StateKey<T> key,
                                      final Runnable afterChange) {
        field.bind(
            () -> entity.localValue(key),
            value -> {
                // Stored before the callback runs, so a sync reading localValueOr sees the new
                // value.
                entity.setLocalValue(key, value);
                afterChange.run();
            }
        );
    }

    /**
     * Same as bindLocal but backed by config values. It differs from the entity's own bindConfig,
     * which the constant kinds use, in that it takes an after-change callback.
     */
    private static <T> void bindConfig(final CimulinkEndpointBlockEntity entity,
                                       final StateField.Builder<T> field,
                                       final StateKey<T> key,
                                       final Runnable afterChange) {
        field.bind(
            () -> entity.configValue(key),
            value -> {
                // Write first, then sync, so inputPortConfig or outputPortConfig built in the
                // callback includes this value.
                entity.setConfigValue(key, value);
                afterChange.run();
            }
        );
    }

    /**
     * Gives each input coordinate the same persistent, editable, UI-synced, finite-checked binding
     * with the input-port sync.
     */
    private static void bindInputCoordinate(final CimulinkEndpointBlockEntity entity,
                                            final StateSchema.Builder schema,
                                            final StateKey<Double> key) {
        bindConfig(entity, schema.field(key)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(ScalarKinds::finite), key, () -> syncInputPortSettings(entity));
    }

    /**
     * Rebuilds all input settings from current values. Each read falls back to its key's default,
     * so an unset port gets side NONE, min 0.0 and max 15.0.
     */
    private static void syncInputPortSettings(final CimulinkEndpointBlockEntity entity) {
        entity.configureCimulinkInputPort(
            inputPortConfig(entity),
            entity.localValueOr(INPUT_REDSTONE_SIDE, INPUT_REDSTONE_SIDE.fallback()),
            entity.localValueOr(INPUT_REDSTONE_MIN, INPUT_REDSTONE_MIN.fallback()),
            entity.localValueOr(INPUT_REDSTONE_MAX, INPUT_REDSTONE_MAX.fallback())
        );
    }

    /**
     * The type comes from config values and the side and bounds from local values, each with its
     * key's fallback. For example an untouched port is configured as REAL with NONE, 0.0 and 15.0.
     */
    private static void syncOutputPortSettings(final CimulinkEndpointBlockEntity entity) {
        entity.configureCimulinkRedstoneOutput(
            entity.configValueOr(OUTPUT_TYPE, OUTPUT_TYPE.fallback()),
            entity.localValueOr(OUTPUT_REDSTONE_SIDE, OUTPUT_REDSTONE_SIDE.fallback()),
            entity.localValueOr(OUTPUT_REDSTONE_MIN, OUTPUT_REDSTONE_MIN.fallback()),
            entity.localValueOr(OUTPUT_REDSTONE_MAX, OUTPUT_REDSTONE_MAX.fallback())
        );
    }

    /**
     * Builds translation keys from each enum name, e.g. NONE gives "redstone.option.side.none" and
     * "redstone.option.side.none.tooltip". The same builder is returned for chaining.
     */
    private static UiSchema.FieldBuilder redstoneSideLabels(final UiSchema.FieldBuilder field) {
        for (RedstoneSideMask side : RedstoneSideMask.values()) {
            String key = side.name().toLowerCase(Locale.ROOT);
            field.optionLabel(side, SynaxisUiText.text("redstone.option.side." + key))
                .optionTooltipKey(side, "redstone.option.side." + key + ".tooltip");
        }
        return field;
    }

    /**
     * Output port config carries only the type; the redstone settings go to the entity through
     * syncOutputPortSettings instead.
     */
    private static OutputPortConfig outputPortConfig(final CimulinkEndpointBlockEntity entity) {
        return new OutputPortConfig(entity.configValueOr(OUTPUT_TYPE, OUTPUT_TYPE.fallback()));
    }

    /**
     * Argument order is type, real, bool, x, y, z, w, matching ConstantConfig's order. Each value
     * falls back to its key's default when no config value is present.
     */
    private static InputPortConfig inputPortConfig(final CimulinkEndpointBlockEntity entity) {
        return new InputPortConfig(
            entity.configValueOr(INPUT_TYPE, INPUT_TYPE.fallback()),
            entity.configValueOr(INPUT_REAL_VALUE, INPUT_REAL_VALUE.fallback()),
            entity.configValueOr(INPUT_BOOL_VALUE, INPUT_BOOL_VALUE.fallback()),
            entity.configValueOr(INPUT_X, INPUT_X.fallback()),
            entity.configValueOr(INPUT_Y, INPUT_Y.fallback()),
            entity.configValueOr(INPUT_Z, INPUT_Z.fallback()),
            entity.configValueOr(INPUT_W, INPUT_W.fallback())
        );
    }

    /**
     * Reads through getState with no explicit fallbacks, unlike the port config builders above.
     */
    private static ConstantConfig constantConfig(final CimulinkEndpointBlockEntity entity) {
        return new ConstantConfig(
            entity.getState(CONSTANT_TYPE),
            entity.getState(CONSTANT_REAL_VALUE),
            entity.getState(CONSTANT_BOOL_VALUE),
            entity.getState(CONSTANT_X),
            entity.getState(CONSTANT_Y),
            entity.getState(CONSTANT_Z),
            entity.getState(CONSTANT_W)
        );
    }

    /**
     * Fields are bound with the entity's own bindConfig, so no after-change callback runs here;
     * the component's config is produced separately by constantConfig.
     */
    private static void defineConstantState(final CimulinkEndpointBlockEntity entity, final StateSchema.Builder schema) {
        // Unlike INPUT_TYPE, this type field is bound without a non-null validator.
        entity.bindConfig(schema.field(CONSTANT_TYPE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI), CONSTANT_TYPE);
        // Rejects null, NaN and infinities through finite.
        entity.bindConfig(schema.field(CONSTANT_REAL_VALUE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(ScalarKinds::finite), CONSTANT_REAL_VALUE);
        entity.bindConfig(schema.field(CONSTANT_BOOL_VALUE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI), CONSTANT_BOOL_VALUE);
        // The four coordinates share one helper so their validation stays identical.
        bindConstantCoordinate(entity, schema, CONSTANT_X);
        bindConstantCoordinate(entity, schema, CONSTANT_Y);
        bindConstantCoordinate(entity, schema, CONSTANT_Z);
        bindConstantCoordinate(entity, schema, CONSTANT_W);
    }

    /**
     * Constant counterpart of bindInputCoordinate, minus the sync callback.
     */
    private static void bindConstantCoordinate(final CimulinkEndpointBlockEntity entity,
                                               final StateSchema.Builder schema,
                                               final StateKey<Double> key) {
        entity.bindConfig(schema.field(key)
            .persistent()
            .editable()
            .sync(SyncTarget.UI)
            .validate(ScalarKinds::finite), key);
    }

    /**
     * Seven set-field commands plus the normalize action.
     */
    private static void defineConstantCommands(final CimulinkEndpointBlockEntity entity, final CommandRegistry commands) {
        commands.registerSetField(SET_CONSTANT_TYPE, CONSTANT_TYPE);
        commands.registerSetField(SET_CONSTANT_REAL_VALUE, CONSTANT_REAL_VALUE);
        commands.registerSetField(SET_CONSTANT_BOOL_VALUE, CONSTANT_BOOL_VALUE);
        commands.registerSetField(SET_CONSTANT_X, CONSTANT_X);
        commands.registerSetField(SET_CONSTANT_Y, CONSTANT_Y);
        commands.registerSetField(SET_CONSTANT_Z, CONSTANT_Z);
        commands.registerSetField(SET_CONSTANT_W, CONSTANT_W);
        // The Unit payload is ignored. The handler reads all seven values from the block entity's
        // state and writes back only x, y, z and w, so the type, real value and bool value are
        // never changed.
        commands.register(NORMALIZE_CONSTANT, (context, ignored) -> {
            // All editability checks come before any state is read or written; the real and bool
            // values are not checked because they are not written.
            context.requireEditable(CONSTANT_TYPE);
            context.requireEditable(CONSTANT_X);
            context.requireEditable(CONSTANT_Y);
            context.requireEditable(CONSTANT_Z);
            context.requireEditable(CONSTANT_W);
            // The real and bool values are passed only to build a complete ConstantConfig; only
            // the four coordinates of the normalized result are used.
            ConstantConfig normalized = new ConstantConfig(
                context.blockEntity().state().get(CONSTANT_TYPE),
                context.blockEntity().state().get(CONSTANT_REAL_VALUE),
                context.blockEntity().state().get(CONSTANT_BOOL_VALUE),
                context.blockEntity().state().get(CONSTANT_X),
                context.blockEntity().state().get(CONSTANT_Y),
                context.blockEntity().state().get(CONSTANT_Z),
                context.blockEntity().state().get(CONSTANT_W)
            ).normalized();
            // Four separate writes through state().set; the type is left as it was.
            context.blockEntity().state().set(CONSTANT_X, normalized.x());
            context.blockEntity().state().set(CONSTANT_Y, normalized.y());
            context.blockEntity().state().set(CONSTANT_Z, normalized.z());
            context.blockEntity().state().set(CONSTANT_W, normalized.w());
        });
    }

    /**
     * The "normalize" action id is grouped with x, y and z in the showWhen behaviors below, so it
     * appears for VEC3 and QUATERNION.
     */
    private static void defineConstantUi(final CimulinkEndpointBlockEntity entity, final UiSchema.Builder schema) {
        schema.page("control", SynaxisUiText.text("common.page.control"))
            .group("source", SynaxisUiText.text("cimulink.common.group.source"))
            .option(CONSTANT_TYPE, GenericSignalMode.class)
            .id("type")
            .label(SynaxisUiText.text("cimulink.common.field.type"))
            .labelTooltipKey("cimulink.constant.field.type.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.type.value_tooltip")
            .optionLabel(GenericSignalMode.REAL, SynaxisUiText.text("cimulink.common.option.real"))
            .optionTooltipKey(GenericSignalMode.REAL, "cimulink.common.option.real.tooltip")
            .optionLabel(GenericSignalMode.BOOLEAN, SynaxisUiText.text("cimulink.common.option.boolean"))
            .optionTooltipKey(GenericSignalMode.BOOLEAN, "cimulink.common.option.boolean.tooltip")
            .optionLabel(GenericSignalMode.VEC3, SynaxisUiText.text("cimulink.common.option.vec3"))
            .optionTooltipKey(GenericSignalMode.VEC3, "cimulink.common.option.vec3.tooltip")
            .optionLabel(GenericSignalMode.QUATERNION, SynaxisUiText.text("cimulink.common.option.quaternion"))
            .optionTooltipKey(GenericSignalMode.QUATERNION, "cimulink.common.option.quaternion.tooltip")
            .command(SET_CONSTANT_TYPE)
            .number(CONSTANT_REAL_VALUE)
            .id("real_value")
            .label(SynaxisUiText.text("cimulink.common.field.value"))
            .labelTooltipKey("cimulink.constant.field.real_value.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.real_value.value_tooltip")
            .format("%.3f")
            .command(SET_CONSTANT_REAL_VALUE)
            .toggle(CONSTANT_BOOL_VALUE)
            .id("bool_value")
            .label(SynaxisUiText.text("cimulink.common.field.value"))
            .labelTooltipKey("cimulink.constant.field.bool_value.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.bool_value.value_tooltip")
            .command(SET_CONSTANT_BOOL_VALUE)
            .number(CONSTANT_X)
            .id("x")
            .label(SynaxisUiText.text("cimulink.common.field.x"))
            .labelTooltipKey("cimulink.constant.field.x.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.x.value_tooltip")
            .format("%.3f")
            .command(SET_CONSTANT_X)
            .number(CONSTANT_Y)
            .id("y")
            .label(SynaxisUiText.text("cimulink.common.field.y"))
            .labelTooltipKey("cimulink.constant.field.y.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.y.value_tooltip")
            .format("%.3f")
            .command(SET_CONSTANT_Y)
            .number(CONSTANT_Z)
            .id("z")
            .label(SynaxisUiText.text("cimulink.common.field.z"))
            .labelTooltipKey("cimulink.constant.field.z.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.z.value_tooltip")
            .format("%.3f")
            .command(SET_CONSTANT_Z)
            .number(CONSTANT_W)
            .id("w")
            .label(SynaxisUiText.text("cimulink.common.field.w"))
            .labelTooltipKey("cimulink.constant.field.w.label_tooltip")
            .valueTooltipKey("cimulink.constant.field.w.value_tooltip")
            .format("%.3f")
            .command(SET_CONSTANT_W)
            .action("normalize")
            .label(SynaxisUiText.text("cimulink.common.action.normalize"))
            .labelTooltipKey("cimulink.constant.action.normalize.label_tooltip")
            .valueTooltipKey("cimulink.constant.action.normalize.value_tooltip")
            .command(NORMALIZE_CONSTANT);
        // REAL shows only "real_value", and BOOLEAN shows only "bool_value" in the next behavior.
        schema.behavior(LdLibUiBehaviors.showWhen(
            CONSTANT_TYPE,
            mode -> mode == GenericSignalMode.REAL,
            "real_value"
        ));
        schema.behavior(LdLibUiBehaviors.showWhen(
            CONSTANT_TYPE,
            mode -> mode == GenericSignalMode.BOOLEAN,
            "bool_value"
        ));
        // For example VEC3 shows x, y, z and normalize, while QUATERNION additionally shows w from
        // the next behavior.
        schema.behavior(LdLibUiBehaviors.showWhen(
            CONSTANT_TYPE,
            mode -> mode == GenericSignalMode.VEC3 || mode == GenericSignalMode.QUATERNION,
            "x", "y", "z", "normalize"
        ));
        schema.behavior(LdLibUiBehaviors.showWhen(
            CONSTANT_TYPE,
            mode -> mode == GenericSignalMode.QUATERNION,
            "w"
        ));
    }

    /**
     * Shared validator: null, NaN and either infinity fail, while any other double passes, e.g.
     * -3.5 or 1e308.
     */
    private static boolean finite(final Double value) {
        return value != null && Double.isFinite(value);
    }
}
