/*
 * Declares two clocked cimulink block kinds, a flip-flop and a shifter, with the persistent
 * settings, commands and UI controls that configure them. Each setting is a StateKey with a
 * default, plus a CommandKey derived from it. The state definers mark each field persistent,
 * editable and UI-synced, the command definers pair each command with its field, and the UI
 * definers attach those commands to controls. flipFlopConfig and shifterConfig read the current
 * values back by the same keys to build component configs. Enum settings serialize through codecs
 * from CimulinkKindSupport.enumCodec, and RoutingKinds reuses the public signal-mode codec.
 */
package com.brabefen.synaxis.content.blocks.cimulink.kinds.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockKind;
import com.brabefen.synaxis.content.blocks.cimulink.kinds.support.CimulinkKindSupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ClockMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ShifterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ShifterConfig;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;
import com.brabefen.synaxis.foundation.ui.UiSchema;

public final class TemporalKinds {
    /**
     * Starting output value of the flip-flop, false by default. The UI shows it as a toggle
     * labelled with the initial Q key.
     */
    public static final StateKey<Boolean> FLIP_FLOP_INITIAL = StateKey.bool(Synaxis.id("cimulink/flip_flop/initial"), false);
    public static final CommandKey<Boolean> SET_FLIP_FLOP_INITIAL = CommandKey.fromState(
        Synaxis.id("cimulink/flip_flop/set_initial"),
        FLIP_FLOP_INITIAL
    );
    /**
     * Shifter delay, default 0. defineShifterState accepts only 0 to 64 inclusive, and the UI
     * number control uses the same range.
     */
    public static final StateKey<Integer> SHIFTER_DELAY = StateKey.integer(Synaxis.id("cimulink/shifter/delay"), 0);
    public static final CommandKey<Integer> SET_SHIFTER_DELAY = CommandKey.fromState(
        Synaxis.id("cimulink/shifter/set_delay"),
        SHIFTER_DELAY
    );

    /**
     * Flip-flop kind wired to FlipFlopComponent. Its callbacks are method references, so declaring
     * it here runs none of them.
     */
    public static final CimulinkEndpointBlockKind FLIP_FLOP = CimulinkKindSupport.configurable(
        "cimulink_flip_flop",
        "Flip-Flop",
        CimulinkKindSupport.minecraftTexture("block/obsidian"),
        FlipFlopComponent.ID,
        CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
        TemporalKinds::flipFlopConfig,
        TemporalKinds::defineFlipFlopState,
        TemporalKinds::defineFlipFlopCommands,
        TemporalKinds::defineFlipFlopUi
    );

    /**
     * Shifter kind wired to ShifterComponent, with the same argument layout as FLIP_FLOP.
     */
    public static final CimulinkEndpointBlockKind SHIFTER = CimulinkKindSupport.configurable(
        "cimulink_shifter",
        "Shifter",
        CimulinkKindSupport.minecraftTexture("block/iron_block"),
        ShifterComponent.ID,
        CimulinkKindSupport.PHYSICS_CONTROL_BINDING,
        TemporalKinds::shifterConfig,
        TemporalKinds::defineShifterState,
        TemporalKinds::defineShifterCommands,
        TemporalKinds::defineShifterUi
    );

    /**
     * Built from the enum class and D, the same value that FLIP_FLOP_MODE uses as its default.
     */
    private static final Codec<FlipFlopMode> FLIP_FLOP_MODE_CODEC = CimulinkKindSupport.enumCodec(
        FlipFlopMode.class,
        FlipFlopMode.D
    );
    /**
     * Flip-flop mode; the UI offers D and T.
     */
    public static final StateKey<FlipFlopMode> FLIP_FLOP_MODE = StateKey.codec(
        Synaxis.id("cimulink/flip_flop/mode"),
        FLIP_FLOP_MODE_CODEC,
        FlipFlopMode.D
    );
    public static final CommandKey<FlipFlopMode> SET_FLIP_FLOP_MODE = CommandKey.fromState(
        Synaxis.id("cimulink/flip_flop/set_mode"),
        FLIP_FLOP_MODE
    );

    /**
     * A single clock-mode codec used by both the shifter and flip-flop clock keys. EVERY_TICK
     * matches the default of both keys.
     */
    private static final Codec<ClockMode> CLOCK_MODE_CODEC = CimulinkKindSupport.enumCodec(
        ClockMode.class,
        ClockMode.EVERY_TICK
    );
    public static final StateKey<ClockMode> SHIFTER_CLOCK_MODE = StateKey.codec(
        Synaxis.id("cimulink/shifter/clock_mode"),
        CLOCK_MODE_CODEC,
        ClockMode.EVERY_TICK
    );
    public static final CommandKey<ClockMode> SET_SHIFTER_CLOCK_MODE = CommandKey.fromState(
        Synaxis.id("cimulink/shifter/set_clock_mode"),
        SHIFTER_CLOCK_MODE
    );

    /**
     * Stored under its own id, separate from the shifter's clock mode, though it uses the same
     * codec and default.
     */
    public static final StateKey<ClockMode> FLIP_FLOP_CLOCK_MODE = StateKey.codec(
        Synaxis.id("cimulink/flip_flop/clock_mode"),
        CLOCK_MODE_CODEC,
        ClockMode.EVERY_TICK
    );
    public static final CommandKey<ClockMode> SET_FLIP_FLOP_CLOCK_MODE = CommandKey.fromState(
        Synaxis.id("cimulink/flip_flop/set_clock_mode"),
        FLIP_FLOP_CLOCK_MODE
    );

    /**
     * Public so that RoutingKinds can build the mux signal-mode key with it; REAL matches the
     * defaults of both signal-mode keys.
     */
    public static final Codec<GenericSignalMode> GENERIC_SIGNAL_MODE_CODEC = CimulinkKindSupport.enumCodec(
        GenericSignalMode.class,
        GenericSignalMode.REAL
    );
    /**
     * Shifter signal mode; the UI offers real, boolean, vec3 and quaternion.
     */
    public static final StateKey<GenericSignalMode> SHIFTER_SIGNAL_MODE = StateKey.codec(
        Synaxis.id("cimulink/shifter/signal_mode"),
        GENERIC_SIGNAL_MODE_CODEC,
        GenericSignalMode.REAL
    );
    public static final CommandKey<GenericSignalMode> SET_SHIFTER_SIGNAL_MODE = CommandKey.fromState(
        Synaxis.id("cimulink/shifter/set_signal_mode"),
        SHIFTER_SIGNAL_MODE
    );

    private TemporalKinds() {
    }

    /**
     * Argument order follows FlipFlopConfig's constructor (mode, clock mode, initial value), not
     * the order in which the keys are declared above.
     */
    private static FlipFlopConfig flipFlopConfig(CimulinkEndpointBlockEntity entity) {
        return new FlipFlopConfig(
            entity.getState(FLIP_FLOP_MODE),
            entity.getState(FLIP_FLOP_CLOCK_MODE),
            entity.getState(FLIP_FLOP_INITIAL)
        );
    }

    /**
     * Reads signal mode, delay and clock mode in ShifterConfig's parameter order. The delay comes
     * from a field whose validator limits it to 0..64.
     */
    private static ShifterConfig shifterConfig(CimulinkEndpointBlockEntity entity) {
        return new ShifterConfig(
            entity.getState(SHIFTER_SIGNAL_MODE),
            entity.getState(SHIFTER_DELAY),
            entity.getState(SHIFTER_CLOCK_MODE)
        );
    }

    /**
     * Declares three flip-flop fields, each persistent, editable and UI-synced. Each is bound to
     * the entity's config under the key it was built from, and these are the keys flipFlopConfig
     * reads.
     */
    private static void defineFlipFlopState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(
            builder.field(FLIP_FLOP_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI),
            FLIP_FLOP_MODE
        );
        entity.bindConfig(
            builder.field(FLIP_FLOP_CLOCK_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI),
            FLIP_FLOP_CLOCK_MODE
        );
        entity.bindConfig(
            builder.field(FLIP_FLOP_INITIAL)
                .persistent()
                .editable()
                .sync(SyncTarget.UI),
            FLIP_FLOP_INITIAL
        );
    }

    /**
     * One registration per field declared in defineFlipFlopState, matching the command that each
     * UI control below sends.
     */
    private static void defineFlipFlopCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_FLIP_FLOP_MODE, FLIP_FLOP_MODE);
        commands.registerSetField(SET_FLIP_FLOP_CLOCK_MODE, FLIP_FLOP_CLOCK_MODE);
        commands.registerSetField(SET_FLIP_FLOP_INITIAL, FLIP_FLOP_INITIAL);
    }

    /**
     * Adds the flip-flop group on the control page, then three controls: a mode option (D or T), a
     * clock option (every tick or rising edge), and a toggle for the initial value. Each control
     * sends its own set command.
     */
    private static void defineFlipFlopUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
            .group("flip_flop", SynaxisUiText.text("cimulink.flip_flop.group.flip_flop"));
        ui.option(FLIP_FLOP_MODE, FlipFlopMode.class)
            .id("mode")
            .label(SynaxisUiText.text("cimulink.common.field.mode"))
            .labelTooltipKey("cimulink.flip_flop.field.mode.label_tooltip")
            .valueTooltipKey("cimulink.flip_flop.field.mode.value_tooltip")
            .optionLabel(FlipFlopMode.D, SynaxisUiText.text("cimulink.flip_flop.option.d"))
            .optionTooltipKey(FlipFlopMode.D, "cimulink.flip_flop.option.d.tooltip")
            .optionLabel(FlipFlopMode.T, SynaxisUiText.text("cimulink.flip_flop.option.t"))
            .optionTooltipKey(FlipFlopMode.T, "cimulink.flip_flop.option.t.tooltip")
            .command(SET_FLIP_FLOP_MODE);
        ui.option(FLIP_FLOP_CLOCK_MODE, ClockMode.class)
            .id("clock_mode")
            .label(SynaxisUiText.text("cimulink.common.field.clock"))
            .labelTooltipKey("cimulink.flip_flop.field.clock_mode.label_tooltip")
            .valueTooltipKey("cimulink.flip_flop.field.clock_mode.value_tooltip")
            .optionLabel(ClockMode.EVERY_TICK, SynaxisUiText.text("cimulink.common.option.every_tick"))
            .optionTooltipKey(ClockMode.EVERY_TICK, "cimulink.common.option.every_tick.tooltip")
            .optionLabel(ClockMode.RISING_EDGE, SynaxisUiText.text("cimulink.common.option.rising_edge"))
            .optionTooltipKey(ClockMode.RISING_EDGE, "cimulink.common.option.rising_edge.tooltip")
            .command(SET_FLIP_FLOP_CLOCK_MODE);
        ui.toggle(FLIP_FLOP_INITIAL)
            .id("initial")
            .label(SynaxisUiText.text("cimulink.flip_flop.field.initial_q"))
            .labelTooltipKey("cimulink.flip_flop.field.initial.label_tooltip")
            .valueTooltipKey("cimulink.flip_flop.field.initial.value_tooltip")
            .command(SET_FLIP_FLOP_INITIAL);
    }

    /**
     * Same pattern as the flip-flop's state definer; only the delay field adds a validator.
     */
    private static void defineShifterState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(
            builder.field(SHIFTER_SIGNAL_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI),
            SHIFTER_SIGNAL_MODE
        );
        // The validator rejects null and anything outside 0 to 64 inclusive, so 0 and 64 pass
        // while -1 and 65 fail. The default 0 passes. This bound is kept in step with the UI range
        // in defineShifterUi.
        entity.bindConfig(
            builder.field(SHIFTER_DELAY)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && value >= 0 && value <= 64),
            SHIFTER_DELAY
        );
        entity.bindConfig(
            builder.field(SHIFTER_CLOCK_MODE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI),
            SHIFTER_CLOCK_MODE
        );
    }

    /**
     * One registration per shifter field, in the same order the fields are declared.
     */
    private static void defineShifterCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_SHIFTER_SIGNAL_MODE, SHIFTER_SIGNAL_MODE);
        commands.registerSetField(SET_SHIFTER_DELAY, SHIFTER_DELAY);
        commands.registerSetField(SET_SHIFTER_CLOCK_MODE, SHIFTER_CLOCK_MODE);
    }

    /**
     * Adds the shifter group, then a signal-mode option, a delay number field and a clock-mode
     * option, each sending its own set command.
     */
    private static void defineShifterUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control"))
            .group("shifter", SynaxisUiText.text("cimulink.shifter.group.shifter"));
        ui.option(SHIFTER_SIGNAL_MODE, GenericSignalMode.class)
            .id("signal_mode")
            .label(SynaxisUiText.text("cimulink.common.field.signal_mode"))
            .labelTooltipKey("cimulink.shifter.field.signal_mode.label_tooltip")
            .valueTooltipKey("cimulink.shifter.field.signal_mode.value_tooltip")
            .optionLabel(GenericSignalMode.REAL, SynaxisUiText.text("cimulink.common.option.real"))
            .optionTooltipKey(GenericSignalMode.REAL, "cimulink.common.option.real.tooltip")
            .optionLabel(GenericSignalMode.BOOLEAN, SynaxisUiText.text("cimulink.common.option.boolean"))
            .optionTooltipKey(GenericSignalMode.BOOLEAN, "cimulink.common.option.boolean.tooltip")
            .optionLabel(GenericSignalMode.VEC3, SynaxisUiText.text("cimulink.common.option.vec3"))
            .optionTooltipKey(GenericSignalMode.VEC3, "cimulink.common.option.vec3.tooltip")
            .optionLabel(GenericSignalMode.QUATERNION, SynaxisUiText.text("cimulink.common.option.quaternion"))
            .optionTooltipKey(GenericSignalMode.QUATERNION, "cimulink.common.option.quaternion.tooltip")
            .command(SET_SHIFTER_SIGNAL_MODE);
        // The range 0.0 to 64.0 is given as doubles and mirrors the validator in
        // defineShifterState, while the field itself holds an Integer.
        ui.number(SHIFTER_DELAY)
            .id("delay")
            .label(SynaxisUiText.text("cimulink.shifter.field.delay"))
            .labelTooltipKey("cimulink.shifter.field.delay.label_tooltip")
            .valueTooltipKey("cimulink.shifter.field.delay.value_tooltip")
            .range(0.0D, 64.0D)
            .command(SET_SHIFTER_DELAY);
        // Same two clock choices as the flip-flop, but stored under the shifter's own key and
        // command.
        ui.option(SHIFTER_CLOCK_MODE, ClockMode.class)
            .id("clock_mode")
            .label(SynaxisUiText.text("cimulink.common.field.clock"))
            .labelTooltipKey("cimulink.shifter.field.clock_mode.label_tooltip")
            .valueTooltipKey("cimulink.shifter.field.clock_mode.value_tooltip")
            .optionLabel(ClockMode.EVERY_TICK, SynaxisUiText.text("cimulink.common.option.every_tick"))
            .optionTooltipKey(ClockMode.EVERY_TICK, "cimulink.common.option.every_tick.tooltip")
            .optionLabel(ClockMode.RISING_EDGE, SynaxisUiText.text("cimulink.common.option.rising_edge"))
            .optionTooltipKey(ClockMode.RISING_EDGE, "cimulink.common.option.rising_edge.tooltip")
            .command(SET_SHIFTER_CLOCK_MODE);
    }
}
