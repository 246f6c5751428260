/*
 * Fills a ComponentRegistry with the built-in component types, including several from the game
 * packages, and adds a circuit type last. Callers can pass an existing registry to registerAll or
 * let createRegistry build a fresh one.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitCompiler;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.PlantProxyComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitComponent;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitComponent;

public final class CoreComponentTypes {

    private CoreComponentTypes() {
    }

    /**
     * Registers every type on the given registry and returns that same registry object.
     */
    public static ComponentRegistry registerAll(ComponentRegistry registry) {
        registry
                .register(new ConstantComponent())
                .register(new RealConstantComponent())
                .register(new RealInputPortComponent())
                .register(new RealOutputPortComponent())
                .register(new InputPortComponent())
                .register(new OutputPortComponent())
                .register(new BoolConstantComponent())
                .register(new WeightedSumComponent())
                .register(new FunctionDispatchComponent())
                .register(new LowPassFilterComponent())
                .register(new PidControllerComponent())
                .register(new RealComparatorComponent())
                .register(new LogicGateComponent())
                .register(new FlexibleBooleanComponent())
                .register(new FlipFlopComponent())
                .register(new ShifterComponent())
                .register(new Mux2Component())
                .register(new VectorAdapterComponent())
                .register(new ComposeVec3Component())
                .register(new SplitVec3Component())
                .register(new InertiaMeasurementUnitComponent())
                .register(new PlantProxyComponent())
                .register(new BusComponent())
                .register(new LuacuitComponent());
        // Added after all other types, in its own statement. Its CircuitCompiler is given this
        // same registry, so the registry both contains the circuit type and is the one its
        // compiler is built with.
        registry.register(new CircuitComponentType(new CircuitCompiler(registry)));
        return registry;
    }

    /**
     * Creates a new, empty ComponentRegistry and fills it through registerAll.
     */
    public static ComponentRegistry createRegistry() {
        return registerAll(new ComponentRegistry());
    }
}
