/*
 * Compares two REAL inputs and writes a BOOLEAN result, using the mode and tolerance from
 * RealComparatorConfig. The port layout never changes, so one shared schema serves every config,
 * and the component keeps no memory between evaluations. The equality-based modes treat values
 * within epsilon as equal, while GREATER_THAN and LESS_THAN are strict comparisons.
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

public final class RealComparatorComponent implements ComponentType {
    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:real/comparator");

    public static final InputPort A = new InputPort("a");
    public static final InputPort B = new InputPort("b");
    public static final OutputPort OUT = new OutputPort("out");

    /**
     * Built once because no config changes the ports; schema and semantics both return this
     * instance.
     */
    private static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(
                    PortDef.input(A.name(), SignalType.REAL),
                    PortDef.input(B.name(), SignalType.REAL)
            ),
            List.of(PortDef.output(OUT.name(), SignalType.BOOLEAN))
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
        // The default is a strict greater-than test with a 1e-9 equality tolerance.
        return new RealComparatorConfig(ComparisonMode.GREATER_THAN, 1.0E-9);
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        return ComponentSemantics.pureCombinational(SCHEMA);
    }

    @Override
    public void evaluate(
            EvalContext ctx,
            ComponentConfig config,
            ComponentMemory memory,
            SignalReader in,
            SignalWriter out
    ) {
        RealComparatorConfig cfg = config(config);
        double a = in.real(A);
        double b = in.real(B);
        // Example with epsilon 1e-9, a = 1.0 and b = 1.0 + 5e-10: EQUAL, GREATER_OR_EQUAL and
        // LESS_OR_EQUAL are true, NOT_EQUAL and GREATER_THAN are false, and LESS_THAN is true
        // because it ignores the tolerance. If either input is NaN, every branch yields false,
        // including NOT_EQUAL.
        boolean result = switch (cfg.mode()) {
            case GREATER_THAN -> a > b;
            case LESS_THAN -> a < b;
            case EQUAL -> Math.abs(a - b) <= cfg.epsilon();
            // The or-form keeps the tolerance band inclusive, so a lying just below b but within
            // epsilon still counts as greater or equal.
            case GREATER_OR_EQUAL -> a > b || Math.abs(a - b) <= cfg.epsilon();
            case LESS_OR_EQUAL -> a < b || Math.abs(a - b) <= cfg.epsilon();
            case NOT_EQUAL -> Math.abs(a - b) > cfg.epsilon();
        };
        out.bool(OUT, result);
    }

    private static RealComparatorConfig config(ComponentConfig config) {
        // A config of any other type gets the same values as defaultConfig.
        return config instanceof RealComparatorConfig c ? c : new RealComparatorConfig(ComparisonMode.GREATER_THAN, 1.0E-9);
    }
}
