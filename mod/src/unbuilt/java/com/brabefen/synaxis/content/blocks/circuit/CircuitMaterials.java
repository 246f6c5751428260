/*
 * Builds the default CircuitMaterialRegistry, which pairs fifteen component ids with the
 * SynaxisBlocks block registered for each. It also names the blocks used for public input and
 * public output ports. The registry is created on the first defaults() call and that same instance
 * is returned on later calls. Its contents come only from the register, publicInput and
 * publicOutput chain in createDefaults.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComposeVec3Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealOutputPortComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ShifterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SplitVec3Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumComponent;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitMaterialRegistry;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitComponent;
import com.brabefen.synaxis.registry.SynaxisBlocks;

public final class CircuitMaterials {
    /**
     * Null until the first defaults() call fills it.
     */
    private static CircuitMaterialRegistry defaults;

    private CircuitMaterials() {
    }

    /**
     * Deferring creation means the SynaxisBlocks entries are read when defaults() is first called,
     * not when this class loads.
     */
    public static CircuitMaterialRegistry defaults() {
        if (defaults == null) {
            defaults = createDefaults();
        }
        return defaults;
    }

    private static CircuitMaterialRegistry createDefaults() {
        // Each call in the chain returns the registry for the next. The output-port block is
        // registered twice: once under RealOutputPortComponent.ID and once as the public output.
        // Fourteen ids come from builtin core components, and the inertia measurement unit comes
        // from the game component package.
        return new CircuitMaterialRegistry()
                .register(ConstantComponent.ID, SynaxisBlocks.CIMULINK_CONSTANT.get())
                .register(RealConstantComponent.ID, SynaxisBlocks.CIMULINK_REAL_CONSTANT.get())
                .register(BoolConstantComponent.ID, SynaxisBlocks.CIMULINK_BOOL_CONSTANT.get())
                .register(WeightedSumComponent.ID, SynaxisBlocks.CIMULINK_WEIGHTED_SUM.get())
                .register(FunctionDispatchComponent.ID, SynaxisBlocks.CIMULINK_FUNCTION_DISPATCH.get())
                .register(RealComparatorComponent.ID, SynaxisBlocks.CIMULINK_REAL_COMPARATOR.get())
                .register(FlexibleBooleanComponent.ID, SynaxisBlocks.CIMULINK_FLEXIBLE_BOOLEAN.get())
                .register(FlipFlopComponent.ID, SynaxisBlocks.CIMULINK_FLIP_FLOP.get())
                .register(ShifterComponent.ID, SynaxisBlocks.CIMULINK_SHIFTER.get())
                .register(Mux2Component.ID, SynaxisBlocks.CIMULINK_MUX2.get())
                .register(VectorAdapterComponent.ID, SynaxisBlocks.CIMULINK_VECTOR_ADAPTER.get())
                .register(ComposeVec3Component.ID, SynaxisBlocks.CIMULINK_COMPOSE_VEC3.get())
                .register(SplitVec3Component.ID, SynaxisBlocks.CIMULINK_SPLIT_VEC3.get())
                .register(InertiaMeasurementUnitComponent.ID, SynaxisBlocks.CIMULINK_IMU.get())
                .register(RealOutputPortComponent.ID, SynaxisBlocks.CIMULINK_OUTPUT_PORT.get())
                .publicInput(SynaxisBlocks.CIMULINK_INPUT_PORT.get())
                .publicOutput(SynaxisBlocks.CIMULINK_OUTPUT_PORT.get());
    }
}
