/*
 * Brings an external REAL value into a circuit through per-instance memory. createMemory gives
 * each instance its own RealInputPortMemory, and step() calls publishPending() on it before
 * reading published(). The output therefore changes only when step runs, not on a combinational
 * evaluate pass. If the memory passed in has another class, the component still produces a defined
 * output.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;

/**
 * Source component whose REAL output is the value that the outside world handed to its
 * RealInputPortMemory; declared temporal because the output is read from memory.
 */
public final class RealInputPortComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:real/input_port");
    public static final OutputPort OUT = new OutputPort("out");

    private static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(),
            List.of(PortDef.output(OUT.name(), SignalType.REAL))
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
        // The component has no settings, so it uses the shared empty config.
        return EmptyComponentConfig.INSTANCE;
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        // Each instance gets a new memory object, so two input ports never share a pending or
        // published value.
        return new RealInputPortMemory();
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        return ComponentSemantics.temporal(SCHEMA);
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        // Memory of another type has nothing pending, so the output is then 0.0.
        if (memory instanceof RealInputPortMemory port) {
            // publishPending() is called before published() is read, so the value this step
            // outputs is the one the publish call leaves in place. Reversing the two calls would
            // change which value appears.
            port.publishPending();
            out.real(OUT, port.published());
            // Returning here keeps the fallback write below from overwriting the port with 0.0.
            return;
        }
        out.real(OUT, 0.0D);
    }
}
