/*
 * Pairs a node definition with the component type, schema and semantics resolved for it, which the
 * formatter and the runtime read when describing or running the node.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;

public record NodeExecution(
    NodeDef node,
    ComponentType type,
    ComponentSchema schema,
    ComponentSemantics semantics
) {
}
