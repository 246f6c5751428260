/*
 * Component with one boolean "value" input and one boolean "out" output. On each step it stores
 * the input in a DFlipFlopMemory and writes the stored bit out. The memory starts from the
 * config's initial value. The schema is fixed whatever the config, and the component is declared
 * temporal.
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

public final class DFlipFlopComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:bool/d_flip_flop");
    public static final InputPort VALUE = new InputPort("value");
    public static final OutputPort OUT = new OutputPort("out");

    private static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(
                    PortDef.input(VALUE.name(), SignalType.BOOLEAN)
            ),
            List.of(
                    PortDef.output(OUT.name(), SignalType.BOOLEAN)
            )
    );

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        return SCHEMA;
    }

    @Override
    public ComponentConfig defaultConfig() {
        // By default the stored bit starts at false.
        return new DFlipFlopConfig(false);
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        // A missing or foreign config starts the memory at false.
        return new DFlipFlopMemory(config(config).initialValue());
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Declared temporal, because the component carries a bit in its memory from one step to
        // the next.
        return ComponentSemantics.temporal(SCHEMA);
    }

    @Override
    public void step(
            EvalContext ctx,
            ComponentConfig config,
            ComponentMemory memory,
            SignalReader in,
            SignalWriter out
    ) {
        DFlipFlopMemory flipFlop = memory(memory);
        // The memory is overwritten before the output is written, so out carries this step's
        // input: a true input gives a true output on the same step.
        flipFlop.value(in.bool(VALUE));
        out.bool(OUT, flipFlop.value());
    }

    private static DFlipFlopConfig config(ComponentConfig config) {
        // Any config that is not a DFlipFlopConfig, null included, falls back to an initial value
        // of false.
        return config instanceof DFlipFlopConfig flipFlopConfig ? flipFlopConfig : new DFlipFlopConfig(false);
    }

    /**
     * Unlike config(), this has no fallback and any other memory type throws. A null memory throws
     * NullPointerException from getClass while the message is built.
     */
    private static DFlipFlopMemory memory(ComponentMemory memory) {
        if (memory instanceof DFlipFlopMemory flipFlopMemory) {
            return flipFlopMemory;
        }
        throw new IllegalArgumentException("Expected DFlipFlopMemory, got " + memory.getClass().getSimpleName());
    }
}
