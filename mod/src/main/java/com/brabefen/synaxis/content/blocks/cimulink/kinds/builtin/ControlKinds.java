/*
 * Declares two configurable Cimulink endpoint block kinds, a low-pass filter and a PID controller,
 * each wired to a built-in simulation component by its component ID. Every tunable parameter is a
 * StateKey with a default, paired with a CommandKey built from it, and both kinds get four
 * callbacks that all work from those same key constants. The state callback declares each field as
 * persistent, editable and synced to the UI, with a validator, and the command callback maps each
 * set-command to its field. The UI callback lays the fields out on pages and groups, and the
 * config callback reads the current values back into a component config record.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LowPassFilterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LowPassFilterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidAntiWindupMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidDerivativeMode;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;

/**
 * Static holder for the key constants and kind definitions; all callbacks are private and reached
 * only through the method references passed in the kind definitions.
 */
public final class ControlKinds {

    /**
     * Filter time constant, default 0.25; defineLowPassState accepts only finite values of zero or
     * more.
     */
    public static final StateKey<Double> LOW_PASS_TAU = StateKey.doubleKey(Synaxis.id("cimulink/low_pass/tau"), 0.25D);
    /**
     * Built from the state key, so the command's value type is always the field's type, Double
     * here.
     */
    public static final CommandKey<Double> SET_LOW_PASS_TAU = CommandKey.fromState(Synaxis.id("cimulink/low_pass/set_tau"), LOW_PASS_TAU);
    /**
     * Starting value for the filter, default 0.0; it only has to be finite.
     */
    public static final StateKey<Double> LOW_PASS_INITIAL = StateKey.doubleKey(Synaxis.id("cimulink/low_pass/initial"), 0.0D);
    public static final CommandKey<Double> SET_LOW_PASS_INITIAL = CommandKey.fromState(Synaxis.id("cimulink/low_pass/set_initial"), LOW_PASS_INITIAL);

    /**
     * With the defaults Kp 1.0, Ki 0.0 and Kd 0.0, a new controller starts out purely
     * proportional.
     */
    public static final StateKey<Double> PID_KP = StateKey.doubleKey(Synaxis.id("cimulink/pid/kp"), 1.0D);
    public static final CommandKey<Double> SET_PID_KP = CommandKey.fromState(Synaxis.id("cimulink/pid/set_kp"), PID_KP);
    public static final StateKey<Double> PID_KI = StateKey.doubleKey(Synaxis.id("cimulink/pid/ki"), 0.0D);
    public static final CommandKey<Double> SET_PID_KI = CommandKey.fromState(Synaxis.id("cimulink/pid/set_ki"), PID_KI);
    public static final StateKey<Double> PID_KD = StateKey.doubleKey(Synaxis.id("cimulink/pid/kd"), 0.0D);
    public static final CommandKey<Double> SET_PID_KD = CommandKey.fromState(Synaxis.id("cimulink/pid/set_kd"), PID_KD);
    /**
     * Output bounds default to -1.0 and 1.0; each bound is checked only for being finite, in
     * bindPidDouble.
     */
    public static final StateKey<Double> PID_OUTPUT_MIN = StateKey.doubleKey(Synaxis.id("cimulink/pid/output_min"), -1.0D);
    public static final CommandKey<Double> SET_PID_OUTPUT_MIN = CommandKey.fromState(Synaxis.id("cimulink/pid/set_output_min"), PID_OUTPUT_MIN);
    public static final StateKey<Double> PID_OUTPUT_MAX = StateKey.doubleKey(Synaxis.id("cimulink/pid/output_max"), 1.0D);
    public static final CommandKey<Double> SET_PID_OUTPUT_MAX = CommandKey.fromState(Synaxis.id("cimulink/pid/set_output_max"), PID_OUTPUT_MAX);
    /**
     * Integral bounds, default -1.0 to 1.0, also checked only for being finite.
     */
    public static final StateKey<Double> PID_INTEGRAL_MIN = StateKey.doubleKey(Synaxis.id("cimulink/pid/integral_min"), -1.0D);
    public static final CommandKey<Double> SET_PID_INTEGRAL_MIN = CommandKey.fromState(Synaxis.id("cimulink/pid/set_integral_min"), PID_INTEGRAL_MIN);
    public static final StateKey<Double> PID_INTEGRAL_MAX = StateKey.doubleKey(Synaxis.id("cimulink/pid/integral_max"), 1.0D);
    public static final CommandKey<Double> SET_PID_INTEGRAL_MAX = CommandKey.fromState(Synaxis.id("cimulink/pid/set_integral_max"), PID_INTEGRAL_MAX);
    /**
     * Deadband, default 0.0; bound through bindPidNonNegative, so values below zero are rejected.
     */
    public static final StateKey<Double> PID_DEADBAND = StateKey.doubleKey(Synaxis.id("cimulink/pid/deadband"), 0.0D);
    public static final CommandKey<Double> SET_PID_DEADBAND = CommandKey.fromState(Synaxis.id("cimulink/pid/set_deadband"), PID_DEADBAND);
    /**
     * Enum field stored through PidDerivativeMode.CODEC; its default comes from
     * PidControllerConfig, so the block and the component share one default.
     */
    public static final StateKey<PidDerivativeMode> PID_DERIVATIVE_MODE = StateKey.codec(
            Synaxis.id("cimulink/pid/derivative_mode"),
            PidDerivativeMode.CODEC,
            PidControllerConfig.DEFAULT_DERIVATIVE_MODE
    );
    /**
     * Lets a client command set the derivative mode; the value type is PidDerivativeMode because
     * the key is built from the state key.
     */
    public static final CommandKey<PidDerivativeMode> SET_PID_DERIVATIVE_MODE = CommandKey.fromState(Synaxis.id("cimulink/pid/set_derivative_mode"), PID_DERIVATIVE_MODE);
    /**
     * Anti-windup mode, stored through its codec, with its default also taken from
     * PidControllerConfig.
     */
    public static final StateKey<PidAntiWindupMode> PID_ANTI_WINDUP = StateKey.codec(
            Synaxis.id("cimulink/pid/anti_windup"),
            PidAntiWindupMode.CODEC,
            PidControllerConfig.DEFAULT_ANTI_WINDUP_MODE
    );
    /**
     * Set-command for the anti-windup mode, typed by its state key.
     */
    public static final CommandKey<PidAntiWindupMode> SET_PID_ANTI_WINDUP = CommandKey.fromState(Synaxis.id("cimulink/pid/set_anti_windup"), PID_ANTI_WINDUP);
    /**
     * Derivative filter time constant, default 0.0; bound as non-negative.
     */
    public static final StateKey<Double> PID_DERIVATIVE_FILTER_TAU = StateKey.doubleKey(Synaxis.id("cimulink/pid/derivative_filter_tau"), 0.0D);
    public static final CommandKey<Double> SET_PID_DERIVATIVE_FILTER_TAU = CommandKey.fromState(Synaxis.id("cimulink/pid/set_derivative_filter_tau"), PID_DERIVATIVE_FILTER_TAU);
    /**
     * Output rate limit, default 0.0; bound as non-negative like the deadband and the filter tau.
     */
    public static final StateKey<Double> PID_OUTPUT_RATE_LIMIT = StateKey.doubleKey(Synaxis.id("cimulink/pid/output_rate_limit"), 0.0D);
    public static final CommandKey<Double> SET_PID_OUTPUT_RATE_LIMIT = CommandKey.fromState(Synaxis.id("cimulink/pid/set_output_rate_limit"), PID_OUTPUT_RATE_LIMIT);
    /**
     * Integral value passed to the config, default 0.0; it only has to be finite.
     */
    public static final StateKey<Double> PID_INITIAL_INTEGRAL = StateKey.doubleKey(Synaxis.id("cimulink/pid/initial_integral"), 0.0D);
    public static final CommandKey<Double> SET_PID_INITIAL_INTEGRAL = CommandKey.fromState(Synaxis.id("cimulink/pid/set_initial_integral"), PID_INITIAL_INTEGRAL);

    /**
     * Arguments in order: registry name, display name, block texture, simulation component ID,
     * shared physics-control binding, then the config, state, command and UI callbacks.
     */
    public static final CimulinkEndpointBlockKind LOW_PASS = CimulinkKindSupport.configurable(
            "cimulink_low_pass",
            "Low Pass",
            CimulinkKindSupport.minecraftTexture("block/iron_block"),
            LowPassFilterComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            ControlKinds::lowPassConfig,
            ControlKinds::defineLowPassState,
            ControlKinds::defineLowPassCommands,
            ControlKinds::defineLowPassUi
    );

    /**
     * Same shape as LOW_PASS, with the copper block texture and the PID component; its callbacks
     * must cover all thirteen PID keys.
     */
    public static final CimulinkEndpointBlockKind PID_CONTROLLER = CimulinkKindSupport.configurable(
            "cimulink_pid_controller",
            "PID Controller",
            CimulinkKindSupport.minecraftTexture("block/copper_block"),
            PidControllerComponent.ID,
            CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
            ControlKinds::pidConfig,
            ControlKinds::definePidState,
            ControlKinds::definePidCommands,
            ControlKinds::definePidUi
    );

    /**
     * Private constructor so the holder cannot be instantiated.
     */
    private ControlKinds() {
    }

    /**
     * Reads the two fields from the block entity at call time, so the config reflects the latest
     * values. Tau comes first and the initial value second, matching the positional order of the
     * constructor arguments.
     */
    private static LowPassFilterConfig lowPassConfig(CimulinkEndpointBlockEntity be) {
        return new LowPassFilterConfig(
                be.getState(LOW_PASS_TAU),
                be.getState(LOW_PASS_INITIAL)
        );
    }

    /**
     * Passes thirteen values by position. Most of them are Double, so swapping two of them, for
     * example OUTPUT_MIN and INTEGRAL_MIN, would still compile but would feed the wrong limit to
     * the controller; the order must match the PidControllerConfig parameters.
     */
    private static PidControllerConfig pidConfig(CimulinkEndpointBlockEntity be) {
        return new PidControllerConfig(
                be.getState(PID_KP),
                be.getState(PID_KI),
                be.getState(PID_KD),
                be.getState(PID_OUTPUT_MIN),
                be.getState(PID_OUTPUT_MAX),
                be.getState(PID_INTEGRAL_MIN),
                be.getState(PID_INTEGRAL_MAX),
                be.getState(PID_DEADBAND),
                be.getState(PID_DERIVATIVE_MODE),
                be.getState(PID_ANTI_WINDUP),
                be.getState(PID_DERIVATIVE_FILTER_TAU),
                be.getState(PID_OUTPUT_RATE_LIMIT),
                be.getState(PID_INITIAL_INTEGRAL)
        );
    }

    /**
     * The key is passed twice, once to build the schema field and once to bindConfig, which ties
     * the field to the block entity's config. Tau must be finite and zero or more, so 0.0 passes
     * and -0.1 or NaN fails. The initial value only has to be finite.
     */
    private static void defineLowPassState(CimulinkEndpointBlockEntity be, StateSchema.Builder s) {
        be.bindConfig(s.field(LOW_PASS_TAU)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(v -> finite(v) && v >= 0.0D), LOW_PASS_TAU);
        be.bindConfig(s.field(LOW_PASS_INITIAL)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ControlKinds::finite), LOW_PASS_INITIAL);
    }

    /**
     * Each registerSetField pairs a set-command with the field it writes. A field without a
     * registration here cannot be changed by command, even though the UI lists that command for
     * it.
     */
    private static void defineLowPassCommands(CimulinkEndpointBlockEntity be, CommandRegistry commands) {
        commands.registerSetField(SET_LOW_PASS_TAU, LOW_PASS_TAU);
        commands.registerSetField(SET_LOW_PASS_INITIAL, LOW_PASS_INITIAL);
    }

    /**
     * A single control page with a "filter" group holding both number fields, each shown to three
     * decimals and bound to its own set-command. Each .number call starts a new field within the
     * same group.
     */
    private static void defineLowPassUi(CimulinkEndpointBlockEntity be, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("filter", SynaxisUiText.text("cimulink.low_pass.group.filter"))
                .number(LOW_PASS_TAU)
                .id("tau")
                .label(SynaxisUiText.text("cimulink.low_pass.field.tau"))
                .labelTooltipKey("cimulink.low_pass.field.tau.label_tooltip")
                .valueTooltipKey("cimulink.low_pass.field.tau.value_tooltip")
                .format("%.3f")
                .command(SET_LOW_PASS_TAU)
                .number(LOW_PASS_INITIAL)
                .id("initial")
                .label(SynaxisUiText.text("cimulink.common.field.initial"))
                .labelTooltipKey("cimulink.low_pass.field.initial.label_tooltip")
                .valueTooltipKey("cimulink.low_pass.field.initial.value_tooltip")
                .format("%.3f")
                .command(SET_LOW_PASS_INITIAL);
    }

    /**
     * The seven gain, limit and initial-integral doubles only have to be finite. The deadband,
     * derivative filter tau and rate limit must also be zero or more. The two enum fields get no
     * validator, so the values they accept are whatever their codecs decode.
     */
    private static void definePidState(CimulinkEndpointBlockEntity be, StateSchema.Builder s) {
        bindPidDouble(be, s, PID_KP);
        bindPidDouble(be, s, PID_KI);
        bindPidDouble(be, s, PID_KD);
        bindPidDouble(be, s, PID_OUTPUT_MIN);
        bindPidDouble(be, s, PID_OUTPUT_MAX);
        bindPidDouble(be, s, PID_INTEGRAL_MIN);
        bindPidDouble(be, s, PID_INTEGRAL_MAX);
        // Non-negative group: a deadband of 0.0 is accepted and -0.01 is rejected.
        bindPidNonNegative(be, s, PID_DEADBAND);
        bindPidNonNegative(be, s, PID_DERIVATIVE_FILTER_TAU);
        bindPidNonNegative(be, s, PID_OUTPUT_RATE_LIMIT);
        bindPidDouble(be, s, PID_INITIAL_INTEGRAL);
        // Enum fields are bound directly rather than through a helper because the helpers take
        // only StateKey<Double>.
        be.bindConfig(s.field(PID_DERIVATIVE_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI), PID_DERIVATIVE_MODE);
        be.bindConfig(s.field(PID_ANTI_WINDUP)
                .persistent()
                .editable()
                .sync(SyncTarget.UI), PID_ANTI_WINDUP);
    }

    /**
     * Thirteen registrations, one per state key declared in definePidState; both lists must stay
     * in step when a parameter is added.
     */
    private static void definePidCommands(CimulinkEndpointBlockEntity be, CommandRegistry commands) {
        commands.registerSetField(SET_PID_KP, PID_KP);
        commands.registerSetField(SET_PID_KI, PID_KI);
        commands.registerSetField(SET_PID_KD, PID_KD);
        commands.registerSetField(SET_PID_OUTPUT_MIN, PID_OUTPUT_MIN);
        commands.registerSetField(SET_PID_OUTPUT_MAX, PID_OUTPUT_MAX);
        commands.registerSetField(SET_PID_INTEGRAL_MIN, PID_INTEGRAL_MIN);
        commands.registerSetField(SET_PID_INTEGRAL_MAX, PID_INTEGRAL_MAX);
        commands.registerSetField(SET_PID_DEADBAND, PID_DEADBAND);
        commands.registerSetField(SET_PID_DERIVATIVE_MODE, PID_DERIVATIVE_MODE);
        commands.registerSetField(SET_PID_ANTI_WINDUP, PID_ANTI_WINDUP);
        commands.registerSetField(SET_PID_DERIVATIVE_FILTER_TAU, PID_DERIVATIVE_FILTER_TAU);
        commands.registerSetField(SET_PID_OUTPUT_RATE_LIMIT, PID_OUTPUT_RATE_LIMIT);
        commands.registerSetField(SET_PID_INITIAL_INTEGRAL, PID_INITIAL_INTEGRAL);
    }

    /**
     * The chain puts the three gains in a "gains" group on the control page. Calling
     * .page("details") starts a second page with a "limits" group for the output and integral
     * bounds and a "behavior" group for the deadband. The deadband is shown to four decimals
     * because it is often much smaller than the gains.
     */
    private static void definePidUi(CimulinkEndpointBlockEntity be, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
                .group("gains", SynaxisUiText.text("cimulink.pid.group.gains"))
                .number(PID_KP)
                .id("kp")
                .label(SynaxisUiText.text("cimulink.pid.field.kp"))
                .labelTooltipKey("cimulink.pid.field.kp.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.kp.value_tooltip")
                .format("%.3f")
                .command(SET_PID_KP)
                .number(PID_KI)
                .id("ki")
                .label(SynaxisUiText.text("cimulink.pid.field.ki"))
                .labelTooltipKey("cimulink.pid.field.ki.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.ki.value_tooltip")
                .format("%.3f")
                .command(SET_PID_KI)
                .number(PID_KD)
                .id("kd")
                .label(SynaxisUiText.text("cimulink.pid.field.kd"))
                .labelTooltipKey("cimulink.pid.field.kd.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.kd.value_tooltip")
                .format("%.3f")
                .command(SET_PID_KD)
                .page("details", SynaxisUiText.text("cimulink.pid.page.details"))
                .group("limits", SynaxisUiText.text("cimulink.pid.group.limits"))
                .number(PID_OUTPUT_MIN)
                .id("output_min")
                .label(SynaxisUiText.text("cimulink.pid.field.output_min"))
                .labelTooltipKey("cimulink.pid.field.output_min.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.output_min.value_tooltip")
                .format("%.3f")
                .command(SET_PID_OUTPUT_MIN)
                .number(PID_OUTPUT_MAX)
                .id("output_max")
                .label(SynaxisUiText.text("cimulink.pid.field.output_max"))
                .labelTooltipKey("cimulink.pid.field.output_max.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.output_max.value_tooltip")
                .format("%.3f")
                .command(SET_PID_OUTPUT_MAX)
                .number(PID_INTEGRAL_MIN)
                .id("integral_min")
                .label(SynaxisUiText.text("cimulink.pid.field.integral_min"))
                .labelTooltipKey("cimulink.pid.field.integral_min.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.integral_min.value_tooltip")
                .format("%.3f")
                .command(SET_PID_INTEGRAL_MIN)
                .number(PID_INTEGRAL_MAX)
                .id("integral_max")
                .label(SynaxisUiText.text("cimulink.pid.field.integral_max"))
                .labelTooltipKey("cimulink.pid.field.integral_max.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.integral_max.value_tooltip")
                .format("%.3f")
                .command(SET_PID_INTEGRAL_MAX)
                .group("behavior", SynaxisUiText.text("cimulink.pid.group.behavior"))
                .number(PID_DEADBAND)
                .id("deadband")
                .label(SynaxisUiText.text("cimulink.pid.field.deadband"))
                .labelTooltipKey("cimulink.pid.field.deadband.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.deadband.value_tooltip")
                .format("%.4f")
                .command(SET_PID_DEADBAND);

        // Selector over the two derivative modes, ERROR and MEASUREMENT, each with its own label
        // and tooltip key. The chosen enum value is sent through SET_PID_DERIVATIVE_MODE.
        ui.option(PID_DERIVATIVE_MODE, PidDerivativeMode.class)
                .id("derivative_mode")
                .label(SynaxisUiText.text("cimulink.pid.field.derivative_mode"))
                .labelTooltipKey("cimulink.pid.field.derivative_mode.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.derivative_mode.value_tooltip")
                .optionLabel(PidDerivativeMode.ERROR, SynaxisUiText.text("cimulink.pid.option.derivative.error"))
                .optionTooltipKey(PidDerivativeMode.ERROR, "cimulink.pid.option.derivative.error.tooltip")
                .optionLabel(PidDerivativeMode.MEASUREMENT, SynaxisUiText.text("cimulink.pid.option.derivative.measurement"))
                .optionTooltipKey(PidDerivativeMode.MEASUREMENT, "cimulink.pid.option.derivative.measurement.tooltip")
                .command(SET_PID_DERIVATIVE_MODE);

        // Selector over the three anti-windup modes, NONE, CLAMP and CONDITIONAL; every enum value
        // offered here needs both an optionLabel and an optionTooltipKey entry.
        ui.option(PID_ANTI_WINDUP, PidAntiWindupMode.class)
                .id("anti_windup")
                .label(SynaxisUiText.text("cimulink.pid.field.anti_windup"))
                .labelTooltipKey("cimulink.pid.field.anti_windup.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.anti_windup.value_tooltip")
                .optionLabel(PidAntiWindupMode.NONE, SynaxisUiText.text("cimulink.pid.option.anti_windup.none"))
                .optionTooltipKey(PidAntiWindupMode.NONE, "cimulink.pid.option.anti_windup.none.tooltip")
                .optionLabel(PidAntiWindupMode.CLAMP, SynaxisUiText.text("cimulink.pid.option.anti_windup.clamp"))
                .optionTooltipKey(PidAntiWindupMode.CLAMP, "cimulink.pid.option.anti_windup.clamp.tooltip")
                .optionLabel(PidAntiWindupMode.CONDITIONAL, SynaxisUiText.text("cimulink.pid.option.anti_windup.conditional"))
                .optionTooltipKey(PidAntiWindupMode.CONDITIONAL, "cimulink.pid.option.anti_windup.conditional.tooltip")
                .command(SET_PID_ANTI_WINDUP);

        // Number field for the derivative filter tau, shown to three decimals. Its non-negative
        // rule comes from the state schema, not from the UI.
        ui.number(PID_DERIVATIVE_FILTER_TAU)
                .id("derivative_filter_tau")
                .label(SynaxisUiText.text("cimulink.pid.field.derivative_filter_tau"))
                .labelTooltipKey("cimulink.pid.field.derivative_filter_tau.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.derivative_filter_tau.value_tooltip")
                .format("%.3f")
                .command(SET_PID_DERIVATIVE_FILTER_TAU);

        // Number field for the output rate limit, shown to three decimals and set through its own
        // command.
        ui.number(PID_OUTPUT_RATE_LIMIT)
                .id("output_rate_limit")
                .label(SynaxisUiText.text("cimulink.pid.field.output_rate_limit"))
                .labelTooltipKey("cimulink.pid.field.output_rate_limit.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.output_rate_limit.value_tooltip")
                .format("%.3f")
                .command(SET_PID_OUTPUT_RATE_LIMIT);

        // Number field for the initial integral, the last PID parameter shown; it is set through
        // SET_PID_INITIAL_INTEGRAL.
        ui.number(PID_INITIAL_INTEGRAL)
                .id("initial_integral")
                .label(SynaxisUiText.text("cimulink.pid.field.initial_integral"))
                .labelTooltipKey("cimulink.pid.field.initial_integral.label_tooltip")
                .valueTooltipKey("cimulink.pid.field.initial_integral.value_tooltip")
                .format("%.3f")
                .command(SET_PID_INITIAL_INTEGRAL);
    }

    /**
     * Shared binding for PID doubles that accept any finite value: persistent, editable, synced to
     * the UI, and rejecting null, NaN and both infinities.
     */
    private static void bindPidDouble(CimulinkEndpointBlockEntity be, StateSchema.Builder s, StateKey<Double> key) {
        be.bindConfig(s.field(key)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ControlKinds::finite), key);
    }

    /**
     * Same binding as bindPidDouble plus a lower bound of zero. For example, 0.0 and 2.5 pass,
     * while -0.5 and positive infinity fail.
     */
    private static void bindPidNonNegative(CimulinkEndpointBlockEntity be, StateSchema.Builder s, StateKey<Double> key) {
        be.bindConfig(s.field(key)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(v -> finite(v) && v >= 0.0D), key);
    }

    /**
     * The null check comes first, so the Double is unboxed only when it is present and a null
     * value returns false instead of throwing. Double.isFinite then rejects NaN and both
     * infinities.
     */
    private static boolean finite(Double value) {
        return value != null && Double.isFinite(value);
    }
}
