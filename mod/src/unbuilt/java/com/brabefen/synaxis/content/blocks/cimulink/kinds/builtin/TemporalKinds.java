/*
 * Declares the time-dependent block kinds: a flip-flop with mode, clock mode and initial-flag
 * settings, and a shifter with signal mode, delay and clock mode settings. Each setting is a
 * StateKey with a default, plus a CommandKey derived from it. For each kind, a config callback
 * reads the keys into the component config, and a state callback adds them as persistent,
 * editable, UI-synced fields. A command callback then registers a setter per field, and a UI
 * callback adds one control per field tied to that setter. Static fields initialize from top to
 * bottom, which matters because the kinds are declared before several of the keys their callbacks
 * read.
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
     * Holds the flip-flop's initial flag, false by default. defineFlipFlopUi shows it as a toggle.
     */
    public static final StateKey<Boolean> FLIP_FLOP_INITIAL = StateKey.bool(Synaxis.id("cimulink/flip_flop/initial"), false);
    public static final CommandKey<Boolean> SET_FLIP_FLOP_INITIAL = CommandKey.fromState(Synaxis.id("cimulink/flip_flop/set_initial"), FLIP_FLOP_INITIAL);
    /**
     * The shifter delay defaults to 0. defineShifterState accepts only values from 0 through 64,
     * and the UI number control uses the same bounds.
     */
    public static final StateKey<Integer> SHIFTER_DELAY = StateKey.integer(Synaxis.id("cimulink/shifter/delay"), 0);
    public static final CommandKey<Integer> SET_SHIFTER_DELAY = CommandKey.fromState(Synaxis.id("cimulink/shifter/set_delay"), SHIFTER_DELAY);
    /**
     * The method references read FLIP_FLOP_MODE, both clock mode keys and SHIFTER_SIGNAL_MODE only
     * when invoked. Those fields are declared further down and stay null until the initializer
     * reaches them, so these callbacks must not run before class initialization finishes.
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
     * Builds the codec for the flip-flop mode with D, the same value the key below uses as its
     * default.
     */
    private static final Codec<FlipFlopMode> FLIP_FLOP_MODE_CODEC = CimulinkKindSupport.enumCodec(FlipFlopMode.class, FlipFlopMode.D);
    public static final StateKey<FlipFlopMode> FLIP_FLOP_MODE = StateKey.codec(
            Synaxis.id("cimulink/flip_flop/mode"),
            FLIP_FLOP_MODE_CODEC,
            FlipFlopMode.D
    );
    public static final CommandKey<FlipFlopMode> SET_FLIP_FLOP_MODE = CommandKey.fromState(Synaxis.id("cimulink/flip_flop/set_mode"), FLIP_FLOP_MODE);

    /**
     * One clock mode codec serves both SHIFTER_CLOCK_MODE and FLIP_FLOP_CLOCK_MODE. Each key
     * defaults to EVERY_TICK but is stored under its own id, so the two settings change
     * independently.
     */
    private static final Codec<ClockMode> CLOCK_MODE_CODEC = CimulinkKindSupport.enumCodec(ClockMode.class, ClockMode.EVERY_TICK);
    public static final StateKey<ClockMode> SHIFTER_CLOCK_MODE = StateKey.codec(
            Synaxis.id("cimulink/shifter/clock_mode"),
            CLOCK_MODE_CODEC,
            ClockMode.EVERY_TICK
    );
    public static final CommandKey<ClockMode> SET_SHIFTER_CLOCK_MODE = CommandKey.fromState(Synaxis.id("cimulink/shifter/set_clock_mode"), SHIFTER_CLOCK_MODE);

    public static final StateKey<ClockMode> FLIP_FLOP_CLOCK_MODE = StateKey.codec(
            Synaxis.id("cimulink/flip_flop/clock_mode"),
            CLOCK_MODE_CODEC,
            ClockMode.EVERY_TICK
    );
    public static final CommandKey<ClockMode> SET_FLIP_FLOP_CLOCK_MODE = CommandKey.fromState(Synaxis.id("cimulink/flip_flop/set_clock_mode"), FLIP_FLOP_CLOCK_MODE);
    /**
     * This field is public because RoutingKinds builds MUX2_SIGNAL_MODE from it. It must stay
     * above SHIFTER_SIGNAL_MODE, whose initializer reads it by simple name.
     */
    public static final Codec<GenericSignalMode> GENERIC_SIGNAL_MODE_CODEC = CimulinkKindSupport.enumCodec(GenericSignalMode.class, GenericSignalMode.REAL);
    public static final StateKey<GenericSignalMode> SHIFTER_SIGNAL_MODE = StateKey.codec(
            Synaxis.id("cimulink/shifter/signal_mode"),
            GENERIC_SIGNAL_MODE_CODEC,
            GenericSignalMode.REAL
    );
    public static final CommandKey<GenericSignalMode> SET_SHIFTER_SIGNAL_MODE = CommandKey.fromState(Synaxis.id("cimulink/shifter/set_signal_mode"), SHIFTER_SIGNAL_MODE);

    private TemporalKinds() {
    }

    /**
     * Passes mode, clock mode and the initial flag in the order FlipFlopConfig's constructor takes
     * them, reading each from the entity at call time.
     */
    private static FlipFlopConfig flipFlopConfig(CimulinkEndpointBlockEntity entity) {
        return new FlipFlopConfig(entity.getState(FLIP_FLOP_MODE), entity.getState(FLIP_FLOP_CLOCK_MODE), entity.getState(FLIP_FLOP_INITIAL));
    }

    /**
     * ShifterConfig takes signal mode, delay and clock mode in that order, and the delay is passed
     * as the stored Integer state value.
     */
    private static ShifterConfig shifterConfig(CimulinkEndpointBlockEntity entity) {
        return new ShifterConfig(entity.getState(SHIFTER_SIGNAL_MODE), entity.getState(SHIFTER_DELAY), entity.getState(SHIFTER_CLOCK_MODE));
    }

    /**
     * Each of the three flip-flop fields is persistent, editable and synced to the UI, and each is
     * bound under the same key that flipFlopConfig reads.
     */
    private static void defineFlipFlopState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(builder.field(FLIP_FLOP_MODE).persistent().editable().sync(SyncTarget.UI), FLIP_FLOP_MODE);
        entity.bindConfig(builder.field(FLIP_FLOP_CLOCK_MODE).persistent().editable().sync(SyncTarget.UI), FLIP_FLOP_CLOCK_MODE);
        entity.bindConfig(builder.field(FLIP_FLOP_INITIAL).persistent().editable().sync(SyncTarget.UI), FLIP_FLOP_INITIAL);
    }

    /**
     * Registers each command key against the state key it was derived from, one setter for each of
     * the three fields bound in defineFlipFlopState.
     */
    private static void defineFlipFlopCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_FLIP_FLOP_MODE, FLIP_FLOP_MODE);
        commands.registerSetField(SET_FLIP_FLOP_CLOCK_MODE, FLIP_FLOP_CLOCK_MODE);
        commands.registerSetField(SET_FLIP_FLOP_INITIAL, FLIP_FLOP_INITIAL);
    }

    /**
     * Adds the page and group, then three controls in order. First comes the mode option with D
     * and T labels, then the clock option with EVERY_TICK and RISING_EDGE labels, then the toggle
     * for the initial flag. Each control sends the command for its own field.
     */
    private static void defineFlipFlopUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control")).group("flip_flop", SynaxisUiText.text("cimulink.flip_flop.group.flip_flop"));
        ui.option(FLIP_FLOP_MODE, FlipFlopMode.class).id("mode").label(SynaxisUiText.text("cimulink.common.field.mode"))
                .optionLabel(FlipFlopMode.D, SynaxisUiText.text("cimulink.flip_flop.option.d")).optionLabel(FlipFlopMode.T, SynaxisUiText.text("cimulink.flip_flop.option.t"))
                .command(SET_FLIP_FLOP_MODE);
        ui.option(FLIP_FLOP_CLOCK_MODE, ClockMode.class).id("clock_mode").label(SynaxisUiText.text("cimulink.common.field.clock"))
                .optionLabel(ClockMode.EVERY_TICK, SynaxisUiText.text("cimulink.common.option.every_tick")).optionLabel(ClockMode.RISING_EDGE, SynaxisUiText.text("cimulink.common.option.rising_edge"))
                .command(SET_FLIP_FLOP_CLOCK_MODE);
        ui.toggle(FLIP_FLOP_INITIAL).id("initial").label(SynaxisUiText.text("cimulink.flip_flop.field.initial_q")).command(SET_FLIP_FLOP_INITIAL);
    }

    private static void defineShifterState(CimulinkEndpointBlockEntity entity, StateSchema.Builder builder) {
        entity.bindConfig(builder.field(SHIFTER_SIGNAL_MODE).persistent().editable().sync(SyncTarget.UI), SHIFTER_SIGNAL_MODE);
        // The validator rejects null and anything outside 0 through 64 inclusive. For example, 0
        // and 64 pass, while -1 and 65 fail.
        entity.bindConfig(
                builder.field(SHIFTER_DELAY).persistent().editable().sync(SyncTarget.UI).validate(delay -> delay != null && delay >= 0 && delay <= 64),
                SHIFTER_DELAY
        );
        entity.bindConfig(builder.field(SHIFTER_CLOCK_MODE).persistent().editable().sync(SyncTarget.UI), SHIFTER_CLOCK_MODE);
    }

    /**
     * Registers setters for signal mode, delay and clock mode, the same three fields that
     * defineShifterState binds.
     */
    private static void defineShifterCommands(CimulinkEndpointBlockEntity entity, CommandRegistry commands) {
        commands.registerSetField(SET_SHIFTER_SIGNAL_MODE, SHIFTER_SIGNAL_MODE);
        commands.registerSetField(SET_SHIFTER_DELAY, SHIFTER_DELAY);
        commands.registerSetField(SET_SHIFTER_CLOCK_MODE, SHIFTER_CLOCK_MODE);
    }

    /**
     * Lays out the shifter group with three controls in field order: the signal mode option with
     * four labels, the delay number, and the clock mode option.
     */
    private static void defineShifterUi(CimulinkEndpointBlockEntity entity, UiSchema.Builder ui) {
        ui.page("control", SynaxisUiText.text("common.page.control")).group("shifter", SynaxisUiText.text("cimulink.shifter.group.shifter"));
        ui.option(SHIFTER_SIGNAL_MODE, GenericSignalMode.class).id("signal_mode").label(SynaxisUiText.text("cimulink.common.field.signal_mode"))
                .optionLabel(GenericSignalMode.REAL, SynaxisUiText.text("cimulink.common.option.real")).optionLabel(GenericSignalMode.BOOLEAN, SynaxisUiText.text("cimulink.common.option.boolean"))
                .optionLabel(GenericSignalMode.VEC3, SynaxisUiText.text("cimulink.common.option.vec3")).optionLabel(GenericSignalMode.QUATERNION, SynaxisUiText.text("cimulink.common.option.quaternion"))
                .command(SET_SHIFTER_SIGNAL_MODE);
        // The bounds 0.0 to 64.0 match the validator in defineShifterState, so changing one
        // without the other makes the control and the validation disagree.
        ui.number(SHIFTER_DELAY).id("delay").label(SynaxisUiText.text("cimulink.shifter.field.delay")).range(0.0D, 64.0D).command(SET_SHIFTER_DELAY);
        ui.option(SHIFTER_CLOCK_MODE, ClockMode.class).id("clock_mode").label(SynaxisUiText.text("cimulink.common.field.clock"))
                .optionLabel(ClockMode.EVERY_TICK, SynaxisUiText.text("cimulink.common.option.every_tick")).optionLabel(ClockMode.RISING_EDGE, SynaxisUiText.text("cimulink.common.option.rising_edge"))
                .command(SET_SHIFTER_CLOCK_MODE);
    }
}
