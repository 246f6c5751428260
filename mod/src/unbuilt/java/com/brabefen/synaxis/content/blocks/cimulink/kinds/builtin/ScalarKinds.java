package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComparisonMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealInputPortComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealInputPortMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealOutputPortComponent;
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

import net.minecraft.network.chat.Component;

/**
 * Static holder for the kind definitions and their keys. The private constructor at 227 stops
 * instances from being made.
 */
public final class ScalarKinds {
    /**
     * Selects which signal the general constant emits. It defaults to REAL, so a new block shows
     * only the real value field (see 427).
     */
    public static final StateKey<GenericSignalMode> CONSTANT_TYPE =
            StateKey.codec(Synaxis.id("cimulink/constant/type"), GenericSignalMode.CODEC, GenericSignalMode.REAL);
    /**
     * Registered at 382. Because it is built with fromState, a set command carries a
     * GenericSignalMode that is written to CONSTANT_TYPE.
     */
    public static final CommandKey<GenericSignalMode> SET_CONSTANT_TYPE =
            CommandKey.fromState(Synaxis.id("cimulink/constant/set_type"), CONSTANT_TYPE);
    public static final StateKey<Double> CONSTANT_REAL_VALUE =
            StateKey.doubleKey(Synaxis.id("cimulink/constant/real"), 0.0);
    public static final CommandKey<Double> SET_CONSTANT_REAL_VALUE =
            CommandKey.fromState(Synaxis.id("cimulink/constant/set_real"), CONSTANT_REAL_VALUE);
    public static final StateKey<Boolean> CONSTANT_BOOL_VALUE =
            StateKey.bool(Synaxis.id("cimulink/constant/bool"), false);
    public static final CommandKey<Boolean> SET_CONSTANT_BOOL_VALUE =
            CommandKey.fromState(Synaxis.id("cimulink/constant/set_bool"), CONSTANT_BOOL_VALUE);
    /**
     * X, Y and Z default to 0.0 while W defaults to 1.0, so a fresh vector or quaternion constant
     * starts as (0, 0, 0, 1).
     */
    public static final StateKey<Double> CONSTANT_X =
            StateKey.doubleKey(Synaxis.id("cimulink/constant/x"), 0.0);
    public static final CommandKey<Double> SET_CONSTANT_X =
            CommandKey.fromState(Synaxis.id("cimulink/constant/set_x"), CONSTANT_X);
    public static final StateKey<Double> CONSTANT_Y =
            StateKey.doubleKey(Synaxis.id("cimulink/constant/y"), 0.0);
    public static final CommandKey<Double> SET_CONSTANT_Y =
            CommandKey.fromState(Synaxis.id("cimulink/constant/set_y"), CONSTANT_Y);
    public static final StateKey<Double> CONSTANT_Z =
            StateKey.doubleKey(Synaxis.id("cimulink/constant/z"), 0.0);
    public static final CommandKey<Double> SET_CONSTANT_Z =
            CommandKey.fromState(Synaxis.id("cimulink/constant/set_z"), CONSTANT_Z);
    /**
     * W is the only coordinate not zero by default. The UI shows it only in QUATERNION mode (see
     * 430).
     */
    public static final StateKey<Double> CONSTANT_W =
            StateKey.doubleKey(Synaxis.id("cimulink/constant/w"), 1.0);
    public static final CommandKey<Double> SET_CONSTANT_W =
            CommandKey.fromState(Synaxis.id("cimulink/constant/set_w"), CONSTANT_W);
    /**
     * Carries a Unit payload because the action needs no value. The handler at 389 ignores the
     * argument and works only from stored state.
     */
    public static final CommandKey<Unit> NORMALIZE_CONSTANT =
            CommandKey.of(Synaxis.id("cimulink/constant/normalize"), SynaxisCodecs.UNIT);

    /**
     * The arguments are passed in this order: registry name, display name, texture, component id,
     * runtime binding, config factory, then state, command and UI callbacks. The other kinds
     * follow the same order.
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
     * Shared by two kinds. REAL_CONSTANT stores it with bindConfig (130), while INPUT_PORT stores
     * it as an entity local value (265) and labels it as the fallback signal.
     */
    public static final StateKey<Double> REAL_VALUE =
            StateKey.doubleKey(Synaxis.id("cimulink/real_constant/value"), 0.0);
    public static final CommandKey<Double> SET_REAL_VALUE =
            CommandKey.fromState(Synaxis.id("cimulink/real_constant/set_value"), REAL_VALUE);
    /**
     * Shared by the input and output side keys. It is built with NONE as its second argument,
     * which is also the default of both keys.
     */
    private static final Codec<RedstoneSideMask> REDSTONE_SIDE_CODEC =
            CimulinkKindSupport.enumCodec(RedstoneSideMask.class, RedstoneSideMask.NONE);
    public static final StateKey<RedstoneSideMask> INPUT_REDSTONE_SIDE =
            StateKey.codec(Synaxis.id("cimulink/input_port/redstone_side"), REDSTONE_SIDE_CODEC, RedstoneSideMask.NONE);
    public static final CommandKey<RedstoneSideMask> SET_INPUT_REDSTONE_SIDE =
            CommandKey.fromState(Synaxis.id("cimulink/input_port/set_redstone_side"), INPUT_REDSTONE_SIDE);
    /**
     * Together with INPUT_REDSTONE_MAX, this defaults to the span 0..15, the vanilla redstone
     * power range. The state fields check only that each bound is finite, not how min and max
     * relate.
     */
    public static final StateKey<Double> INPUT_REDSTONE_MIN =
            StateKey.doubleKey(Synaxis.id("cimulink/input_port/redstone_min"), 0.0);
    public static final CommandKey<Double> SET_INPUT_REDSTONE_MIN =
            CommandKey.fromState(Synaxis.id("cimulink/input_port/set_redstone_min"), INPUT_REDSTONE_MIN);
    public static final StateKey<Double> INPUT_REDSTONE_MAX =
            StateKey.doubleKey(Synaxis.id("cimulink/input_port/redstone_max"), 15.0);
    public static final CommandKey<Double> SET_INPUT_REDSTONE_MAX =
            CommandKey.fromState(Synaxis.id("cimulink/input_port/set_redstone_max"), INPUT_REDSTONE_MAX);

    /**
     * Uses an empty component config because its settings reach the entity through
     * configureCimulinkRedstoneInput rather than through the component. It is the only kind here
     * that passes an extra final argument, the entity's refreshCimulinkRedstoneInputFromWorld
     * method.
     */
    public static final CimulinkEndpointBlockKind INPUT_PORT =
            CimulinkKindSupport.configurable(
                    "cimulink_input_port",
                    "Input Port",
                    CimulinkKindSupport.minecraftTexture("block/white_concrete"),
                    RealInputPortComponent.ID,
                    ScalarKinds::inputPortBinding,
                    entity -> EmptyComponentConfig.INSTANCE,
                    ScalarKinds::defineInputPortState,
                    ScalarKinds::defineInputPortCommands,
                    ScalarKinds::defineInputPortUi,
                    CimulinkEndpointBlockEntity::refreshCimulinkRedstoneInputFromWorld
            );

    /**
     * Every callback is inline. The config factory rebuilds RealConstantConfig from the stored
     * REAL_VALUE each time it is asked, and the validator rejects null, NaN and both infinities.
     */
    public static final CimulinkEndpointBlockKind REAL_CONSTANT =
            CimulinkKindSupport.configurable(
                    "cimulink_real_constant",
                    "Real Constant",
                    CimulinkKindSupport.minecraftTexture("block/redstone_block"),
                    RealConstantComponent.ID,
                    CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
                    entity -> new RealConstantConfig(entity.getState(REAL_VALUE)),
                    (entity, builder) -> entity.bindConfig(builder.field(REAL_VALUE).persistent().editable().sync(SyncTarget.UI).validate(value -> value != null && Double.isFinite(value)), REAL_VALUE),
                    (entity, commands) -> commands.registerSetField(SET_REAL_VALUE, REAL_VALUE),
                    (entity, ui) -> ui.page("control", SynaxisUiText.text("common.page.control"))
                            .group("source", SynaxisUiText.text("cimulink.common.group.source"))
                            .number(REAL_VALUE).id("value").label(SynaxisUiText.text("cimulink.common.field.value")).format("%.3f")
                            .command(SET_REAL_VALUE)
            );

    public static final StateKey<Boolean> BOOL_VALUE =
            StateKey.bool(Synaxis.id("cimulink/bool_constant/value"), false);
    public static final CommandKey<Boolean> SET_BOOL_VALUE =
            CommandKey.fromState(Synaxis.id("cimulink/bool_constant/set_value"), BOOL_VALUE);

    /**
     * Same shape as REAL_CONSTANT, with a toggle instead of a number field. A boolean field has no
     * validator since any non-null value is valid.
     */
    public static final CimulinkEndpointBlockKind BOOL_CONSTANT =
            CimulinkKindSupport.configurable(
                    "cimulink_bool_constant",
                    "Bool Constant",
                    CimulinkKindSupport.minecraftTexture("block/emerald_block"),
                    BoolConstantComponent.ID,
                    CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
                    entity -> new BoolConstantConfig(entity.getState(BOOL_VALUE)),
                    (entity, builder) -> entity.bindConfig(builder.field(BOOL_VALUE).persistent().editable().sync(SyncTarget.UI), BOOL_VALUE),
                    (entity, commands) -> commands.registerSetField(SET_BOOL_VALUE, BOOL_VALUE),
                    (entity, ui) -> ui.page("control", SynaxisUiText.text("common.page.control"))
                            .group("source", SynaxisUiText.text("cimulink.common.group.source"))
                            .toggle(BOOL_VALUE).id("value").label(SynaxisUiText.text("cimulink.common.field.value"))
                            .command(SET_BOOL_VALUE)
            );

    /**
     * Belongs to REAL_COMPARATOR even though it is declared earlier. The field at 207 accepts only
     * finite values of 0.0 or more, so 0.0 is the smallest allowed tolerance.
     */
    public static final StateKey<Double> COMPARISON_EPSILON =
            StateKey.doubleKey(Synaxis.id("cimulink/real_comparator/epsilon"), 0.0);
    public static final CommandKey<Double> SET_COMPARISON_EPSILON =
            CommandKey.fromState(Synaxis.id("cimulink/real_comparator/set_epsilon"), COMPARISON_EPSILON);

    /**
     * Mirrors the input side keys but uses distinct ids, so an input port and an output port each
     * keep their own settings under separate identifiers.
     */
    public static final StateKey<RedstoneSideMask> OUTPUT_REDSTONE_SIDE =
            StateKey.codec(Synaxis.id("cimulink/output_port/redstone_side"), REDSTONE_SIDE_CODEC, RedstoneSideMask.NONE);
    public static final CommandKey<RedstoneSideMask> SET_OUTPUT_REDSTONE_SIDE =
            CommandKey.fromState(Synaxis.id("cimulink/output_port/set_redstone_side"), OUTPUT_REDSTONE_SIDE);
    /**
     * Defaults 0.0 and 15.0 match the input port bounds. Like those, they are checked only for
     * finiteness.
     */
    public static final StateKey<Double> OUTPUT_REDSTONE_MIN =
            StateKey.doubleKey(Synaxis.id("cimulink/output_port/redstone_min"), 0.0);
    public static final CommandKey<Double> SET_OUTPUT_REDSTONE_MIN =
            CommandKey.fromState(Synaxis.id("cimulink/output_port/set_redstone_min"), OUTPUT_REDSTONE_MIN);
    public static final StateKey<Double> OUTPUT_REDSTONE_MAX =
            StateKey.doubleKey(Synaxis.id("cimulink/output_port/redstone_max"), 15.0);
    public static final CommandKey<Double> SET_OUTPUT_REDSTONE_MAX =
            CommandKey.fromState(Synaxis.id("cimulink/output_port/set_redstone_max"), OUTPUT_REDSTONE_MAX);

    /**
     * Uses an empty config and its own binding, like INPUT_PORT, but passes no refresh hook. Its
     * settings reach the entity through configureCimulinkRedstoneOutput.
     */
    public static final CimulinkEndpointBlockKind OUTPUT_PORT =
            CimulinkKindSupport.configurable(
                    "cimulink_output_port",
                    "Output Port",
                    CimulinkKindSupport.minecraftTexture("block/light_gray_concrete"),
                    RealOutputPortComponent.ID,
                    ScalarKinds::outputPortBinding,
                    entity -> EmptyComponentConfig.INSTANCE,
                    ScalarKinds::defineOutputPortState,
                    ScalarKinds::defineOutputPortCommands,
                    ScalarKinds::defineOutputPortUi
            );

    /**
     * Built with GREATER_THAN as its second argument, which is also the default of
     * COMPARISON_MODE.
     */
    private static final Codec<ComparisonMode> COMPARISON_MODE_CODEC =
            CimulinkKindSupport.enumCodec(ComparisonMode.class, ComparisonMode.GREATER_THAN);
    public static final StateKey<ComparisonMode> COMPARISON_MODE =
            StateKey.codec(Synaxis.id("cimulink/real_comparator/mode"), COMPARISON_MODE_CODEC, ComparisonMode.GREATER_THAN);
    public static final CommandKey<ComparisonMode> SET_COMPARISON_MODE =
            CommandKey.fromState(Synaxis.id("cimulink/real_comparator/set_mode"), COMPARISON_MODE);

    /**
     * The config pairs the selected mode with the epsilon. Both are read fresh from state each
     * time the factory runs.
     */
    public static final CimulinkEndpointBlockKind REAL_COMPARATOR =
            CimulinkKindSupport.configurable(
                    "cimulink_real_comparator",
                    "Real Comparator",
                    CimulinkKindSupport.minecraftTexture("block/quartz_bricks"),
                    RealComparatorComponent.ID,
                    CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
                    entity -> new RealComparatorConfig(entity.getState(COMPARISON_MODE), entity.getState(COMPARISON_EPSILON)),
                    (entity, builder) -> {
                        // The mode is an enum, so it needs no validator. The epsilon on the next
                        // line must be finite and not negative.
                        entity.bindConfig(builder.field(COMPARISON_MODE).persistent().editable().sync(SyncTarget.UI), COMPARISON_MODE);
                        entity.bindConfig(builder.field(COMPARISON_EPSILON).persistent().editable().sync(SyncTarget.UI).validate(value -> value != null && Double.isFinite(value) && value >= 0.0), COMPARISON_EPSILON);
                    },
                    (entity, commands) -> {
                        // One set command per field. Each is paired with its UI widget by the
                        // .command calls at 223 and 225.
                        commands.registerSetField(SET_COMPARISON_MODE, COMPARISON_MODE);
                        commands.registerSetField(SET_COMPARISON_EPSILON, COMPARISON_EPSILON);
                    },
                    (entity, ui) -> ui.page("control", SynaxisUiText.text("common.page.control"))
                            .group("comparator", SynaxisUiText.text("cimulink.real_comparator.group.comparator"))
                            .option(COMPARISON_MODE, ComparisonMode.class).id("mode").label(SynaxisUiText.text("cimulink.common.field.mode"))
                            .optionLabel(ComparisonMode.GREATER_THAN, SynaxisUiText.text("cimulink.real_comparator.option.greater_than"))
                            .optionLabel(ComparisonMode.LESS_THAN, SynaxisUiText.text("cimulink.real_comparator.option.less_than"))
                            .optionLabel(ComparisonMode.EQUAL, SynaxisUiText.text("cimulink.real_comparator.option.equal"))
                            .optionLabel(ComparisonMode.GREATER_OR_EQUAL, SynaxisUiText.text("cimulink.real_comparator.option.greater_or_equal"))
                            .optionLabel(ComparisonMode.LESS_OR_EQUAL, SynaxisUiText.text("cimulink.real_comparator.option.less_or_equal"))
                            .optionLabel(ComparisonMode.NOT_EQUAL, SynaxisUiText.text("cimulink.real_comparator.option.not_equal"))
                            .command(SET_COMPARISON_MODE)
                            .number(COMPARISON_EPSILON).id("epsilon").label(SynaxisUiText.text("cimulink.real_comparator.field.epsilon")).format("%.4f")
                            .command(SET_COMPARISON_EPSILON)
            );

    /**
     * Blocks instantiation; everything here is static.
     */
    private ScalarKinds() {
    }

    /**
     * Builds a fresh anonymous binding for each entity, capturing that entity. allowDomain returns
     * true for every domain, including null.
     */
    private static EndpointRuntimeBinding inputPortBinding(CimulinkEndpointBlockEntity entity) {
        return new EndpointRuntimeBinding() {
            @Override
            public void beforeCircuitTick(CimulinkEndpointContext ctx) {
                // Runs before each tick. It looks up the RealInputPortMemory among the circuit
                // signals and hands it to the entity; if none is present, the entity is given
                // null.
                entity.bindCimulinkInputPortMemory(ctx.signals().memory(RealInputPortMemory.class).orElse(null));
            }

            @Override
            public boolean allowDomain(ExecutionDomain domain) {
                return true;
            }
        };
    }

    /**
     * Builds a per-entity binding that forwards the value on the component's IN input to the
     * entity's redstone output after each circuit tick.
     */
    private static EndpointRuntimeBinding outputPortBinding(CimulinkEndpointBlockEntity entity) {
        return new EndpointRuntimeBinding() {
            @Override
            public void afterCircuitTick(CimulinkEndpointContext ctx) {
                // The input is looked up by the name of RealOutputPortComponent.IN, so it must
                // match the name the component declares.
                SignalValue value = ctx.signals().input(RealOutputPortComponent.IN.name());
                // Only a Real signal is forwarded. A null or any other signal kind fails the
                // pattern and publishes 0.0: a Real of 7.5 publishes 7.5, while a boolean signal
                // publishes 0.0.
                if (value instanceof SignalValue.Real realValue) {
                    entity.publishCimulinkRedstoneOutputValue(realValue.value());
                } else {
                    entity.publishCimulinkRedstoneOutputValue(0.0);
                }
            }

            @Override
            public boolean allowDomain(ExecutionDomain domain) {
                // A null domain is treated as GAME_TICK and so is allowed. Only GAME_TICK and
                // PHYSICS_SUBSTEP_CONTROL pass; any other domain returns false.
                ExecutionDomain resolved = domain == null ? ExecutionDomain.GAME_TICK : domain;
                return resolved == ExecutionDomain.GAME_TICK || resolved == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
            }
        };
    }

    /**
     * Binds each port setting to an entity local value through bindLocal. Every accepted write
     * re-sends all four settings. The closing call at 269 configures the entity once even if
     * nothing is ever edited.
     */
    private static void defineInputPortState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        // Unlike REAL_CONSTANT, REAL_VALUE is stored here as a local value, and it is passed as
        // the first argument of configureCimulinkRedstoneInput.
        bindLocal(entity, builder.field(REAL_VALUE).persistent().editable().sync(SyncTarget.UI).validate(ScalarKinds::finite), REAL_VALUE, () -> syncInputPortSettings(entity));
        bindLocal(entity, builder.field(INPUT_REDSTONE_SIDE).persistent().editable().sync(SyncTarget.UI), INPUT_REDSTONE_SIDE, () -> syncInputPortSettings(entity));
        bindLocal(entity, builder.field(INPUT_REDSTONE_MIN).persistent().editable().sync(SyncTarget.UI).validate(ScalarKinds::finite), INPUT_REDSTONE_MIN, () -> syncInputPortSettings(entity));
        bindLocal(entity, builder.field(INPUT_REDSTONE_MAX).persistent().editable().sync(SyncTarget.UI).validate(ScalarKinds::finite), INPUT_REDSTONE_MAX, () -> syncInputPortSettings(entity));
        // Must come after the four binds. On a fresh entity it pushes the defaults (0.0, NONE,
        // 0.0, 15.0).
        syncInputPortSettings(entity);
    }

    /**
     * Registers one set command per input setting. There is no command beyond plain field writes.
     */
    private static void defineInputPortCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_REAL_VALUE, REAL_VALUE);
        commands.registerSetField(SET_INPUT_REDSTONE_SIDE, INPUT_REDSTONE_SIDE);
        commands.registerSetField(SET_INPUT_REDSTONE_MIN, INPUT_REDSTONE_MIN);
        commands.registerSetField(SET_INPUT_REDSTONE_MAX, INPUT_REDSTONE_MAX);
    }

    /**
     * Lays out a control page with an input group for the fallback value, then a redstone group.
     * Because the side option needs its labels added by a helper, the chain breaks and resumes at
     * 284.
     */
    private static void defineInputPortUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("input", SynaxisUiText.text("cimulink.input_port.group.input"))
                .number(REAL_VALUE).id("value").label(SynaxisUiText.text("cimulink.input_port.field.fallback_signal")).format("%.3f").command(SET_REAL_VALUE)
                .group("redstone", SynaxisUiText.text("cimulink.common.group.redstone"));
        // redstoneSideLabels returns the same field builder it receives, so the chain continues
        // with the side command and the min and max fields.
        redstoneSideLabels(ui.option(INPUT_REDSTONE_SIDE, RedstoneSideMask.class)
                .id("input_redstone_side")
                .label(SynaxisUiText.text("redstone.field.side")))
                .command(SET_INPUT_REDSTONE_SIDE)
                .number(INPUT_REDSTONE_MIN).id("input_redstone_min").label(SynaxisUiText.text("cimulink.common.field.min_signal")).format("%.3f").command(SET_INPUT_REDSTONE_MIN)
                .number(INPUT_REDSTONE_MAX).id("input_redstone_max").label(SynaxisUiText.text("cimulink.common.field.max_signal")).format("%.3f").command(SET_INPUT_REDSTONE_MAX);
    }

    /**
     * Same pattern as the input port without a value field. The call at 296 pushes (NONE, 0.0,
     * 15.0) on a fresh entity.
     */
    private static void defineOutputPortState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        bindLocal(entity, builder.field(OUTPUT_REDSTONE_SIDE).persistent().editable().sync(SyncTarget.UI), OUTPUT_REDSTONE_SIDE, () -> syncOutputPortSettings(entity));
        bindLocal(entity, builder.field(OUTPUT_REDSTONE_MIN).persistent().editable().sync(SyncTarget.UI).validate(ScalarKinds::finite), OUTPUT_REDSTONE_MIN, () -> syncOutputPortSettings(entity));
        bindLocal(entity, builder.field(OUTPUT_REDSTONE_MAX).persistent().editable().sync(SyncTarget.UI).validate(ScalarKinds::finite), OUTPUT_REDSTONE_MAX, () -> syncOutputPortSettings(entity));
        syncOutputPortSettings(entity);
    }

    /**
     * Registers one set command per output setting.
     */
    private static void defineOutputPortCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_OUTPUT_REDSTONE_SIDE, OUTPUT_REDSTONE_SIDE);
        commands.registerSetField(SET_OUTPUT_REDSTONE_MIN, OUTPUT_REDSTONE_MIN);
        commands.registerSetField(SET_OUTPUT_REDSTONE_MAX, OUTPUT_REDSTONE_MAX);
    }

    /**
     * Output port UI: a single redstone group holding the side option and the min and max numbers.
     */
    private static void defineOutputPortUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("redstone", SynaxisUiText.text("cimulink.common.group.redstone"));
        redstoneSideLabels(ui.option(OUTPUT_REDSTONE_SIDE, RedstoneSideMask.class)
                .id("output_redstone_side")
                .label(SynaxisUiText.text("redstone.field.side")))
                .command(SET_OUTPUT_REDSTONE_SIDE)
                .number(OUTPUT_REDSTONE_MIN).id("output_redstone_min").label(SynaxisUiText.text("cimulink.common.field.min_signal")).format("%.3f").command(SET_OUTPUT_REDSTONE_MIN)
                .number(OUTPUT_REDSTONE_MAX).id("output_redstone_max").label(SynaxisUiText.text("cimulink.common.field.max_signal")).format("%.3f").command(SET_OUTPUT_REDSTONE_MAX);
    }

    /**
     * Routes a schema field to the entity's local value store instead of bindConfig. The getter
     * reads localValue(key); the setter stores the value and then runs the caller's hook.
     */
    private static <T> void bindLocal(
            CimulinkEndpointBlockEntity entity,
            StateField.Builder<T> field,
            StateKey<T> key,
            Runnable afterChange
    ) {
        field.bind(
                () -> entity.localValue(key),
                value -> {
                    // Storing first matters: the hook reads every setting back through
                    // localValueOr, so it must see the new value.
                    entity.setLocalValue(key, value);
                    afterChange.run();
                }
        );
    }

    /**
     * Reads the four input settings, replacing any unset local value with its key's fallback, and
     * passes them to the entity in a fixed order: value, side, min, max.
     */
    private static void syncInputPortSettings(CimulinkEndpointBlockEntity entity) {
        entity.configureCimulinkRedstoneInput(
                entity.localValueOr(REAL_VALUE, REAL_VALUE.fallback()),
                entity.localValueOr(INPUT_REDSTONE_SIDE, INPUT_REDSTONE_SIDE.fallback()),
                entity.localValueOr(INPUT_REDSTONE_MIN, INPUT_REDSTONE_MIN.fallback()),
                entity.localValueOr(INPUT_REDSTONE_MAX, INPUT_REDSTONE_MAX.fallback())
        );
    }

    /**
     * Output counterpart of syncInputPortSettings, with the order side, min, max and the same
     * fallback handling.
     */
    private static void syncOutputPortSettings(CimulinkEndpointBlockEntity entity) {
        entity.configureCimulinkRedstoneOutput(
                entity.localValueOr(OUTPUT_REDSTONE_SIDE, OUTPUT_REDSTONE_SIDE.fallback()),
                entity.localValueOr(OUTPUT_REDSTONE_MIN, OUTPUT_REDSTONE_MIN.fallback()),
                entity.localValueOr(OUTPUT_REDSTONE_MAX, OUTPUT_REDSTONE_MAX.fallback())
        );
    }

    /**
     * Gives every RedstoneSideMask constant a label whose key is built from its lowercase name;
     * for example, NONE maps to redstone.option.side.none. Locale.ROOT keeps the lowercase form
     * the same whatever the default locale is.
     */
    private static UiSchema.FieldBuilder redstoneSideLabels(UiSchema.FieldBuilder field) {
        for (RedstoneSideMask side : RedstoneSideMask.values()) {
            field.optionLabel(side, SynaxisUiText.text("redstone.option.side." + side.name().toLowerCase(Locale.ROOT)));
        }
        return field;
    }

    /**
     * Passes the type and all six values whatever type is selected, so switching type keeps the
     * values entered for other types.
     */
    private static ConstantConfig constantConfig(CimulinkEndpointBlockEntity entity) {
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
     * Type and boolean fields take any value. The real value and the four coordinates must be
     * finite. All seven are stored with bindConfig, so constantConfig reads them back with
     * getState.
     */
    private static void defineConstantState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(builder.field(CONSTANT_TYPE).persistent().editable().sync(SyncTarget.UI), CONSTANT_TYPE);
        entity.bindConfig(builder.field(CONSTANT_REAL_VALUE).persistent().editable().sync(SyncTarget.UI).validate(ScalarKinds::finite), CONSTANT_REAL_VALUE);
        entity.bindConfig(builder.field(CONSTANT_BOOL_VALUE).persistent().editable().sync(SyncTarget.UI), CONSTANT_BOOL_VALUE);
        bindConstantCoordinate(entity, builder, CONSTANT_X);
        bindConstantCoordinate(entity, builder, CONSTANT_Y);
        bindConstantCoordinate(entity, builder, CONSTANT_Z);
        bindConstantCoordinate(entity, builder, CONSTANT_W);
    }

    /**
     * Applies the same persistent, editable, UI-synced, finite-checked field setup to a coordinate
     * key.
     */
    private static void bindConstantCoordinate(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder, StateKey<Double> key) {
        entity.bindConfig(builder.field(key).persistent().editable().sync(SyncTarget.UI).validate(ScalarKinds::finite), key);
    }

    /**
     * Seven plain set commands, plus one normalize action that rewrites the coordinates.
     */
    private static void defineConstantCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_CONSTANT_TYPE, CONSTANT_TYPE);
        commands.registerSetField(SET_CONSTANT_REAL_VALUE, CONSTANT_REAL_VALUE);
        commands.registerSetField(SET_CONSTANT_BOOL_VALUE, CONSTANT_BOOL_VALUE);
        commands.registerSetField(SET_CONSTANT_X, CONSTANT_X);
        commands.registerSetField(SET_CONSTANT_Y, CONSTANT_Y);
        commands.registerSetField(SET_CONSTANT_Z, CONSTANT_Z);
        commands.registerSetField(SET_CONSTANT_W, CONSTANT_W);
        // Checks that the type and all four coordinates are editable before reading anything. Real
        // and bool values are read only to build the config and are never written back.
        commands.register(NORMALIZE_CONSTANT, (context, ignored) -> {
            context.requireEditable(CONSTANT_TYPE);
            context.requireEditable(CONSTANT_X);
            context.requireEditable(CONSTANT_Y);
            context.requireEditable(CONSTANT_Z);
            context.requireEditable(CONSTANT_W);
            // Reads through context.blockEntity().state() rather than getState. It builds a full
            // ConstantConfig from current state so that normalized() sees the selected type with
            // the coordinates.
            ConstantConfig normalized = new ConstantConfig(
                    context.blockEntity().state().get(CONSTANT_TYPE),
                    context.blockEntity().state().get(CONSTANT_REAL_VALUE),
                    context.blockEntity().state().get(CONSTANT_BOOL_VALUE),
                    context.blockEntity().state().get(CONSTANT_X),
                    context.blockEntity().state().get(CONSTANT_Y),
                    context.blockEntity().state().get(CONSTANT_Z),
                    context.blockEntity().state().get(CONSTANT_W)
            ).normalized();
            // Writes back only X, Y, Z and W. The type, real value and boolean value stay as they
            // were.
            context.blockEntity().state().set(CONSTANT_X, normalized.x());
            context.blockEntity().state().set(CONSTANT_Y, normalized.y());
            context.blockEntity().state().set(CONSTANT_Z, normalized.z());
            context.blockEntity().state().set(CONSTANT_W, normalized.w());
        });
    }

    /**
     * Declares every field for all types at once. The showWhen behaviors below hide the ones that
     * do not match CONSTANT_TYPE; each refers to fields by the id strings given here.
     */
    private static void defineConstantUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("source", SynaxisUiText.text("cimulink.common.group.source"))
                .option(CONSTANT_TYPE, GenericSignalMode.class).id("type").label(SynaxisUiText.text("cimulink.common.field.type"))
                .optionLabel(GenericSignalMode.REAL, SynaxisUiText.text("cimulink.common.option.real"))
                .optionLabel(GenericSignalMode.BOOLEAN, SynaxisUiText.text("cimulink.common.option.boolean"))
                .optionLabel(GenericSignalMode.VEC3, SynaxisUiText.text("cimulink.common.option.vec3"))
                .optionLabel(GenericSignalMode.QUATERNION, SynaxisUiText.text("cimulink.common.option.quaternion"))
                .command(SET_CONSTANT_TYPE)
                .number(CONSTANT_REAL_VALUE).id("real_value").label(SynaxisUiText.text("cimulink.common.field.value")).format("%.3f").command(SET_CONSTANT_REAL_VALUE)
                .toggle(CONSTANT_BOOL_VALUE).id("bool_value").label(SynaxisUiText.text("cimulink.common.field.value")).command(SET_CONSTANT_BOOL_VALUE)
                .number(CONSTANT_X).id("x").label(Component.literal("X")).format("%.3f").command(SET_CONSTANT_X)
                .number(CONSTANT_Y).id("y").label(Component.literal("Y")).format("%.3f").command(SET_CONSTANT_Y)
                .number(CONSTANT_Z).id("z").label(Component.literal("Z")).format("%.3f").command(SET_CONSTANT_Z)
                .number(CONSTANT_W).id("w").label(Component.literal("W")).format("%.3f").command(SET_CONSTANT_W)
                .action("normalize").label(SynaxisUiText.text("cimulink.common.action.normalize")).command(NORMALIZE_CONSTANT);
        // Visibility by mode: REAL shows real_value, BOOLEAN shows bool_value, VEC3 shows x, y, z
        // and normalize, and QUATERNION shows those plus w.
        ui.behavior(LdLibUiBehaviors.showWhen(CONSTANT_TYPE, mode -> mode == GenericSignalMode.REAL, "real_value"));
        ui.behavior(LdLibUiBehaviors.showWhen(CONSTANT_TYPE, mode -> mode == GenericSignalMode.BOOLEAN, "bool_value"));
        ui.behavior(LdLibUiBehaviors.showWhen(CONSTANT_TYPE, mode -> mode == GenericSignalMode.VEC3 || mode == GenericSignalMode.QUATERNION, "x", "y", "z", "normalize"));
        ui.behavior(LdLibUiBehaviors.showWhen(CONSTANT_TYPE, mode -> mode == GenericSignalMode.QUATERNION, "w"));
    }

    /**
     * Shared validator. The null check comes first because Double.isFinite unboxes its argument;
     * NaN and both infinities return false.
     */
    private static boolean finite(Double value) {
        return value != null && Double.isFinite(value);
    }
}
