/*
 * Delays a signal by a configured number of shifts: on each step it may push the VALUE input into
 * a ShifterMemory queue, and it then always writes the queue's head to OUT. The ShifterConfig sets
 * the signal type of both ports and the delay. It also decides whether shifting happens on every
 * step or only on a rising edge of a boolean CLK input, which the schema declares only in that
 * mode. Each instance's memory is prefilled with the signal type's default value, so OUT shows
 * that default until enough shifts have pushed real input through.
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

public final class ShifterComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:shifter");

    public static final InputPort VALUE = new InputPort("value");
    public static final InputPort CLK = new InputPort("clk");
    public static final OutputPort OUT = new OutputPort("out");

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        // In RISING_EDGE mode the schema has two inputs, VALUE and CLK; in any other mode it has
        // only VALUE, and shouldShift reads CLK only when it is declared.
        ShifterConfig shifter = config(config);
        List<PortDef> inputs = shifter.clockMode() == ClockMode.RISING_EDGE
                ? List.of(
                    PortDef.input(VALUE.name(), shifter.signalMode().signalType()),
                    PortDef.input(CLK.name(), SignalType.BOOLEAN)
                )
                : List.of(PortDef.input(VALUE.name(), shifter.signalMode().signalType()));
        return ComponentSchema.of(inputs, List.of(PortDef.output(OUT.name(), shifter.signalMode().signalType())));
    }

    @Override
    public ComponentConfig defaultConfig() {
        return new ShifterConfig(GenericSignalMode.REAL, 0, ClockMode.EVERY_TICK);
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        ShifterConfig shifter = config(config);
        return new ShifterMemory(shifter.delay(), shifter.signalMode().signalType().defaultValue());
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        return ComponentSemantics.temporal(schema(config));
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        ShifterConfig shifter = config(config);
        ShifterMemory state = memory(memory);
        // The shift happens before the write, so with delay 0 the value read on this step appears
        // on OUT on the same step; with delay 2 it appears after two further shifts.
        if (shouldShift(shifter.clockMode(), state, in)) {
            state.shift(in.read(VALUE));
        }
        out.write(OUT, state.output());
    }

    private static boolean shouldShift(ClockMode clockMode, ShifterMemory memory, SignalReader in) {
        if (clockMode != ClockMode.RISING_EDGE) {
            return true;
        }
        // The clock level is recorded on every step, whether or not a shift happens, so a CLK held
        // true shifts once and must go false before it can trigger again.
        boolean currentClock = in.bool(CLK);
        boolean risingEdge = currentClock && !memory.lastClock();
        memory.lastClock(currentClock);
        return risingEdge;
    }

    private static ShifterConfig config(ComponentConfig config) {
        // A config of any other type is replaced by the default settings instead of being
        // rejected.
        return config instanceof ShifterConfig shifter
                ? shifter
                : new ShifterConfig(GenericSignalMode.REAL, 0, ClockMode.EVERY_TICK);
    }

    private static ShifterMemory memory(ComponentMemory memory) {
        if (memory instanceof ShifterMemory shifterMemory) {
            return shifterMemory;
        }
        throw new IllegalArgumentException("Expected ShifterMemory, got " + memory.getClass().getSimpleName());
    }
}
