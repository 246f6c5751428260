/*
 * Selects between two inputs: a BOOLEAN select input picks a or b and copies the chosen value to
 * out. The Mux2Config signal mode sets the data type of a, b and out, so schema, semantics and
 * evaluation all depend on the config. The component keeps no memory and is pure combinational, so
 * the output depends only on the current inputs.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;

public final class Mux2Component implements ComponentType {
    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:mux2");

    public static final InputPort SEL = new InputPort("sel");
    public static final InputPort A = new InputPort("a");
    public static final InputPort B = new InputPort("b");
    public static final OutputPort OUT = new OutputPort("out");

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        // A config that is not a Mux2Config is treated as REAL mode, so a foreign config still
        // gets the REAL-typed ports.
        Mux2Config mux = config(config);
        return ComponentSchema.of(
                List.of(
                        PortDef.input(SEL.name(), SignalType.BOOLEAN),
                        PortDef.input(A.name(), mux.signalMode().signalType()),
                        PortDef.input(B.name(), mux.signalMode().signalType())
                ),
                List.of(PortDef.output(OUT.name(), mux.signalMode().signalType()))
        );
    }

    @Override
    public ComponentConfig defaultConfig() {
        return new Mux2Config(GenericSignalMode.REAL);
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Semantics are built from the config-dependent schema, so changing the signal mode also
        // changes the port types declared here.
        return ComponentSemantics.pureCombinational(schema(config));
    }

    @Override
    public void evaluate(
            EvalContext ctx,
            ComponentConfig config,
            ComponentMemory memory,
            SignalReader in,
            SignalWriter out
    ) {
        // A true sel forwards b and a false sel forwards a; the generic read and write calls let
        // this one line serve every signal mode.
        out.write(OUT, in.bool(SEL) ? in.read(B) : in.read(A));
    }

    private static Mux2Config config(ComponentConfig config) {
        // Any other config type behaves exactly like defaultConfig's REAL mode.
        return config instanceof Mux2Config mux ? mux : new Mux2Config(GenericSignalMode.REAL);
    }
}
