/*
 * Describes a kind of component: its id, and, for a given config, its ports, default config, fresh
 * instance memory and semantics, plus evaluate and step hooks that read inputs and write outputs.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

public interface ComponentType {
    ComponentTypeId id();

    ComponentSchema schema(ComponentConfig config);

    ComponentConfig defaultConfig();

    ComponentMemory createMemory(ComponentConfig config);

    ComponentSemantics semantics(ComponentConfig config);

    /**
     * Both hooks default to doing nothing, so a type overrides only the phase it uses.
     */
    default void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
    }

    default void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
    }
}
