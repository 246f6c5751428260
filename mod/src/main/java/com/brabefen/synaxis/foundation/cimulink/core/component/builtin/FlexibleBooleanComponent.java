/*
 * Combinational gate that combines between two and six boolean inputs named "in0", "in1", and so
 * on, using AND or OR. Each input can be inverted first, and the result can be inverted at the
 * end. The schema and the evaluation both take the input count from the same config, so the ports
 * read match the ports declared. It has no memory, and a config of another type acts as a
 * two-input AND with no inversion.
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

public final class FlexibleBooleanComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:flexible_boolean");
    private static final OutputPort OUT = new OutputPort("out");

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        FlexibleBooleanConfig flexible = config(config);
        // The count arrives already clamped to 2 through 6 by FlexibleBooleanConfig.
        List<PortDef> inputs = BoundedFamilySupport.indexedInputs(flexible.inputCount(), SignalType.BOOLEAN);
        return ComponentSchema.of(inputs, List.of(PortDef.output(OUT.name(), SignalType.BOOLEAN)));
    }

    @Override
    public ComponentConfig defaultConfig() {
        // Two inputs, AND, and no inversion anywhere; config() uses the same values as a fallback.
        return new FlexibleBooleanConfig(
                2,
                BooleanReduceMode.AND,
                List.of(false, false),
                false
        );
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        // Declared pure combinational, with the same config-dependent schema that sizes the
        // inputs.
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
        FlexibleBooleanConfig flexible = config(config);
        // Starts from the neutral value of the reduction, true for AND and false for OR, so the
        // result depends only on the inputs.
        boolean value = switch (flexible.reduceMode()) {
            case AND -> true;
            case OR -> false;
        };
        for (int i = 0; i < flexible.inputCount(); i++) {
            // The port name is rebuilt with the same inputName helper the schema uses, so reads
            // line up with declared ports.
            boolean next = in.bool(new InputPort(BoundedFamilySupport.inputName(i)));
            // Inversion is applied before combining. With AND, in0 = true, in1 = false and flags
            // [false, true], the result is true && true = true.
            if (flexible.inputInvert(i)) {
                next = !next;
            }
            value = switch (flexible.reduceMode()) {
                case AND -> value && next;
                case OR -> value || next;
            };
        }
        // The output flag inverts the reduced result once, so AND with outputInvert acts as NAND:
        // inputs true and true give false.
        out.bool(OUT, flexible.outputInvert() ? !value : value);
    }

    /**
     * A null or foreign config does not throw; it evaluates as the same two-input AND that
     * defaultConfig returns.
     */
    private static FlexibleBooleanConfig config(ComponentConfig config) {
        return config instanceof FlexibleBooleanConfig flexible
                ? flexible
                : new FlexibleBooleanConfig(2, BooleanReduceMode.AND, List.of(false, false), false);
    }
}
