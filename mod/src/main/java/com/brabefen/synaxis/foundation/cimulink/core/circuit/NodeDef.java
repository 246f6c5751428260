/*
 * One component instance placed by the user: its id, component type and configuration. The
 * reserved system ids are refused, and a null config becomes EmptyComponentConfig.INSTANCE, so a
 * constructed NodeDef never holds a null config.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentConfig;

public record NodeDef(NodeId id, ComponentTypeId type, ComponentConfig config) {
    public NodeDef {
        if (id == null || id.isSystem()) {
            throw new IllegalArgumentException("Node id must be a user node id");
        }
        if (type == null) {
            throw new IllegalArgumentException("Node " + id + " has no component type");
        }
        config = config == null ? EmptyComponentConfig.INSTANCE : config;
    }
}
