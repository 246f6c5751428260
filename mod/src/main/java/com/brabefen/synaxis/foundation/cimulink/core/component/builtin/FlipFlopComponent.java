/*
 * Implements a one-bit boolean memory component that works either as a D flip-flop or as a T
 * flip-flop. It can sample its input on every step or only on a rising edge of a clk input. The
 * config sets the ports and the behaviour. The FlipFlopMemory object keeps the stored bit and the
 * clock level from the previous step, and step reads and updates both on each call. If the config
 * is not a FlipFlopConfig, the component falls back to D mode, every-tick sampling and a false
 * initial value.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;

public final class FlipFlopComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:bool/flip_flop");
    public static final InputPort VALUE = new InputPort("value");
    public static final InputPort CLK = new InputPort("clk");
    public static final OutputPort OUT = new OutputPort("out");

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        FlipFlopConfig c = config(config);
        // The clk port exists only in RISING_EDGE mode, so in EVERY_TICK mode the value input is
        // the only input.
        List<PortDef> inputs = c.clockMode() == ClockMode.RISING_EDGE
                ? List.of(PortDef.input(VALUE.name(), SignalType.BOOLEAN), PortDef.input(CLK.name(), SignalType.BOOLEAN))
                : List.of(PortDef.input(VALUE.name(), SignalType.BOOLEAN));
        return ComponentSchema.of(inputs, List.of(PortDef.output(OUT.name(), SignalType.BOOLEAN)));
    }

    @Override
    public ComponentConfig defaultConfig() {
        return new FlipFlopConfig(FlipFlopMode.D, ClockMode.EVERY_TICK, false);
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return new FlipFlopMemory(config(config).initialValue());
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Marked temporal because the output comes from state carried between steps, not only from
        // the current inputs.
        return ComponentSemantics.temporal(schema(config));
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        FlipFlopConfig c = config(config);
        FlipFlopMemory mem = memory(memory);
        boolean state = mem.value();
        // This call also records the current clock level, so it has to run on every step, sampled
        // or not.
        boolean sample = shouldSample(c.clockMode(), mem, in);
        if (sample) {
            // D copies the input. T toggles only when the input is true, so three sampled steps
            // with value true, starting from false, output true, false, true.
            state = switch (c.mode()) {
                case D -> in.bool(VALUE);
                case T -> in.bool(VALUE) ? !state : state;
            };
        }
        // The state is written back even on unsampled steps, and in that case it is unchanged.
        mem.value(state);
        out.bool(OUT, state);
    }

    private static boolean shouldSample(ClockMode clockMode, FlipFlopMemory memory, SignalReader in) {
        if (clockMode != ClockMode.RISING_EDGE) {
            return true;
        }
        boolean currentClock = in.bool(CLK);
        // This fires only on a low-to-high transition. For example, the clk sequence false, true,
        // true, false, true samples on the second and fifth steps.
        boolean sample = currentClock && !memory.lastClock();
        // The level is stored after the comparison, so the next step compares against this step's
        // level.
        memory.lastClock(currentClock);
        return sample;
    }

    private static FlipFlopConfig config(ComponentConfig config) {
        // This fallback matches defaultConfig.
        return config instanceof FlipFlopConfig value ? value : new FlipFlopConfig(FlipFlopMode.D, ClockMode.EVERY_TICK, false);
    }

    private static FlipFlopMemory memory(ComponentMemory memory) {
        if (memory instanceof FlipFlopMemory value) {
            return value;
        }
        throw new IllegalArgumentException("Expected FlipFlopMemory, got " + memory.getClass().getSimpleName());
    }
}
