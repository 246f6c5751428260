/*
 * Computes a weighted sum over a configurable number of inputs, which are either real numbers or
 * VEC3 vectors. The WeightedSumConfig fixes the input count, the weights and the signal type
 * shared by every input and the single out port. The schema takes its indexed input ports from
 * BoundedFamilySupport, and evaluation reads ports by the names from
 * BoundedFamilySupport.inputName, so the two must agree. There is no memory, and the semantics are
 * pure combinational.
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
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.List;

import org.joml.Vector3d;

public final class WeightedSumComponent implements ComponentType {

    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:weighted_sum");

    private static final OutputPort OUT = new OutputPort("out");

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        WeightedSumConfig weighted = config(config);
        List<PortDef> inputs = BoundedFamilySupport.indexedInputs(weighted.inputCount(), weighted.signalType());
        return ComponentSchema.of(inputs, List.of(PortDef.output(OUT.name(), weighted.signalType())));
    }

    @Override
    public ComponentConfig defaultConfig() {
        return new WeightedSumConfig(WeightedSignalMode.REAL, 1, List.of(1.0D, 1.0D));
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        return ComponentSemantics.pureCombinational(schema(config));
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        WeightedSumConfig weighted = config(config);
        // The mode picks the writer: the real sum is written as a double and the vector sum as a
        // Vector3d.
        switch (weighted.signalMode()) {
            case REAL -> out.real(OUT, evaluateReal(weighted, in));
            case VEC3 -> out.vec3(OUT, evaluateVec3(weighted, in));
        }
    }

    private static double evaluateReal(WeightedSumConfig config, SignalReader in) {
        double sum = 0.0D;
        // Adds input i times weight i across all inputs; for example, inputs 2 and 3 with weights
        // 0.5 and 2 give 1 + 6 = 7. With zero inputs the result is 0.0.
        for (int i = 0; i < config.inputCount(); i++) {
            sum += in.real(new InputPort(BoundedFamilySupport.inputName(i))) * config.weight(i);
        }
        return sum;
    }

    private static Vector3d evaluateVec3(WeightedSumConfig config, SignalReader in) {
        Vector3d sum = new Vector3d();
        for (int i = 0; i < config.inputCount(); i++) {
            // A fresh vector is passed for each input, and the returned value is scaled in place
            // by mul before add accumulates it into sum; for example, (1, 0, 2) with weight 3 adds
            // (3, 0, 6).
            Vector3d value = in.vec3(new InputPort(BoundedFamilySupport.inputName(i)), new Vector3d());
            sum.add(value.mul(config.weight(i)));
        }
        return sum;
    }

    private static WeightedSumConfig config(ComponentConfig config) {
        // Any other config type is replaced by the same settings that defaultConfig returns
        // instead of being rejected.
        return config instanceof WeightedSumConfig weighted
                ? weighted
                : new WeightedSumConfig(WeightedSignalMode.REAL, 1, List.of(1.0D, 1.0D));
    }
}
